/*
 * Sizes an ImageView from its drawable's own proportions, optionally bounded by a fraction of an
 * ancestor view's size. The constructor reads the mode bits, the two ratios and the ancestor ID
 * from XML attributes into final fields. onMeasure first shrinks the available width and height to
 * that ancestor's size times the ratios. Then, by mode, it replaces one or both measure specs with
 * EXACTLY sizes taken from the drawable's aspect ratio before letting ImageView measure.
 */
package com.lannetra.AWholeNewWorld;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int referenceViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Values come from the XML attributes first and then from the style named by defStyle;
        // recycle() below hands the array back, so every attribute must be read before it.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int mode = a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0);
        // Bit 0 of aspectMode sets matchWidth and bit 1 sets matchHeight, so mode 3 sets both and
        // the default 0 sets neither.
        matchWidth = (mode & 1) == 1;
        matchHeight = (mode & 2) == 2;
        // NO_ID means there is no reference view, and the ancestor search is skipped.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        // Both ratios default to 1.0, and when both stay 1.0 onMeasure ignores the reference
        // ancestor even if one is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.f);

        a.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingHorizontal = getPaddingLeft()+getPaddingRight();
        int paddingVertical = getPaddingTop()+getPaddingBottom();

        // Content space after padding; a spec size of 0 or padding wider than the spec makes this
        // zero or negative.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;
        
        if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
        
            // Walks up the ancestors and uses only the first one whose ID matches; if none
            // matches, the bounds above stay as they are.
            for (View parent = (View)getParent();
                 parent != null; parent = (View)(parent.getParent())) {

                if (parent.getId() == referenceViewId) {
                
                    double refMaxWidth = -1;
                    double refMaxHeight = -1;

                    ViewGroup.LayoutParams lp = parent.getLayoutParams();

                    if (lp != null) {
                        // A positive layout width is an explicit pixel size, while MATCH_PARENT
                        // and WRAP_CONTENT are negative and fall through to the measured width.
                        // E.g. width 400, ratio 0.5 and padding 20 give 400*0.5-20 = 180.
                        if (lp.width > 0) {
                            refMaxWidth = lp.width*widthRatio - paddingHorizontal;
                        }
                        else {
                            // Unknown. Use measured width.
                            refMaxWidth = parent.getMeasuredWidth()*widthRatio - paddingHorizontal;
                        }
                        
                        if (lp.height > 0) {
                            refMaxHeight = lp.height*heightRatio - paddingVertical;
                        }
                        else {
                            // Unknown. Use measured height.
                            refMaxHeight = parent.getMeasuredHeight()*heightRatio - paddingVertical;
                        }
                    }
                    
                    // The reference can only tighten a bound. A result of zero or less is ignored:
                    // for example, a measured size of 0 before the ancestor has been measured, or
                    // the -1 left when LayoutParams is null.
                    if (refMaxWidth > 0 && maxWidth > refMaxWidth) {
                        maxWidth = refMaxWidth;
                    }
                    
                    if (refMaxHeight > 0 && maxHeight > refMaxHeight) {
                        maxHeight = refMaxHeight;
                    }
                    
                    break;
                }

            }
        }

        Drawable d = getDrawable();

        if (d != null) {

            // Fits the whole drawable inside maxWidth by maxHeight using the smaller scale. E.g.
            // bounds of 300x200 and a 100x50 drawable give sx 3 and sy 4, so scale 3 and a size of
            // 300x150 plus padding.
            if (matchWidth && matchHeight) {

                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so in that case ImageView
                // measures with the original specs.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    double sx = Math.abs(maxWidth / drawableWidth);
                    double sy = Math.abs(maxHeight / drawableHeight);

                    double scale = Math.min(sx, sy);

                    // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
                    // added back because the scale applied only to the content area.
                    widthSpecSize = (int)((drawableWidth * scale) + 0.5) + paddingHorizontal;
                    widthSpecMode = MeasureSpec.EXACTLY;

                    heightSpecSize = (int)((drawableHeight * scale) + 0.5) + paddingVertical;
                    heightSpecMode = MeasureSpec.EXACTLY;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSpecSize, widthSpecMode),
                            MeasureSpec.makeMeasureSpec(heightSpecSize, heightSpecMode));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchWidth) {

                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();

                if (drawableWidth > 0) {
                    // The width spec passes through unchanged and only the height follows the
                    // drawable, computed from maxWidth, which may already be capped. E.g. maxWidth
                    // 200 and a 100x50 drawable give 100.5, cast to 100 plus padding.
                    double height = maxWidth * drawableHeight / drawableWidth;

                    height += 0.5;

                    heightSpecSize = (int)height + paddingVertical;
                    heightSpecMode = MeasureSpec.EXACTLY;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(heightSpecSize, heightSpecMode));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchHeight) {

                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    // Mirrors the width case: a 100x50 drawable with maxHeight 80 gives 80*100/50
                    // + 0.5 = 160.5, cast to 160 plus padding.
                    double width = maxHeight * drawableWidth / drawableHeight;

                    width += 0.5;

                    widthSpecSize = (int)width + paddingHorizontal;
                    widthSpecMode = MeasureSpec.EXACTLY;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSpecSize, widthSpecMode),
                            heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // With neither mode bit set, ImageView measures as usual, so the reference bounds
                // have no effect.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

}
