/*
 * Measures AspectRatioImageView built from attribute sets, as a layout inflates them, each showing
 * a 2:1 drawable. It checks the size that each aspect mode gives under exact and at-most measure
 * specs, with padding and a reference ancestor.
 */
package com.lannetra.AWholeNewWorld;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * One activity per test instance gives the views a real themed context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with the given attributes, as a layout gives them, showing a 200x100 drawable. */
    private AspectRatioImageView view(String mode, String widthRatio, String referenceView) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode);
        if (widthRatio != null) builder.addAttribute(R.attr.widthRatio, widthRatio);
        if (referenceView != null) builder.addAttribute(R.attr.referenceView, referenceView);
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void widthModeGivesHeightFromDrawableRatioPlusPadding() {
        AspectRatioImageView view = view("width", null, null);
        view.setPadding(5, 10, 5, 10);
        // Width 310 less the 5+5 padding leaves 300. At 2:1 the content is 150 high, and the 10+10
        // padding makes 170.
        view.measure(exactly(310), atMost(1000));
        assertEquals(310, view.getMeasuredWidth());
        assertEquals(170, view.getMeasuredHeight());
    }

    @Test
    public void heightModeGivesWidthFromDrawableRatio() {
        AspectRatioImageView view = view("height", null, null);
        // Height 120 is fixed with no padding, so the width is 120 × 2 = 240, inside the 1000
        // limit.
        view.measure(atMost(1000), exactly(120));
        assertEquals(240, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }

    @Test
    public void bothModesFitTheDrawableInsideTheSpace() {
        AspectRatioImageView view = view("width|height", null, null);
        // With both limits at 300, the 2:1 drawable is bound by width, giving 300 wide and 150
        // high.
        view.measure(atMost(300), atMost(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void referenceAncestorWithFixedWidthShrinksTheLimit() {
        // A widthRatio of 0.5 on the reference's 400 px width gives a 200 limit, below the 300
        // spec. At 2:1 that gives the expected height of 100.
        AspectRatioImageView view = view("width", "0.5", "@android:id/content");
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The view sits inside an extra layout, so the reference is an ancestor rather than its
        // direct parent.
        FrameLayout inner = new FrameLayout(activity);
        reference.addView(inner);
        inner.addView(view);
        view.measure(exactly(300), atMost(1000));
        assertEquals(100, view.getMeasuredHeight());
    }
}
