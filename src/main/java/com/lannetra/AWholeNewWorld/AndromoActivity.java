/*
 * Gives every screen one setup path. onCreate sets the subclass's layout and, when the toolbar is
 * enabled and present, makes it the action bar, with Up shown only if a parent is reachable.
 * onPostCreate then passes the toolbar's primary and title colours to onToolbarSwatchReady and
 * posts onDelayedAdLoad to the window. Up is handled in onOptionsItemSelected, which finds the
 * parent by checking the subclass's class-name array against the activities the package manager
 * knows. The toolbar field is the only state these steps share.
 */
package com.lannetra.AWholeNewWorld;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's content, puts its toolbar up as the action
 * bar with Up to the parent screen, tells the screen the toolbar's colours, and asks it to load
 * its ad once the screen has been created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Whether a screen's parent (the first class named in its parent-class array that this app
     * declares) is another activity of this app. Each screen class keeps one and asks it once.
     */
    public static class ParentReachability {
        /**
         * Null until the first isReachable call; after that the cached answer is returned for
         * whatever activity and theme family are passed.
         */
        private Boolean reachable;

        /** The theme family names the set of screens the parent array was made for; this app has one. */
        public boolean isReachable(final AndromoActivity activity, final String themeFamily) {
            // Example: a parent array whose first entry is the screen's own class makes
            // getParentClassName return null, so false is cached.
            if (reachable == null) {
                reachable = activity.getParentClassName() != null;
            }
            return reachable;
        }
    }

    /**
     * Set only in onCreate, and only when the toolbar is enabled and the layout has one. It stays
     * null otherwise, which skips the colour callback in onPostCreate.
     */
    private Toolbar toolbar;

    /** Sets the screen's layout, which holds a Toolbar with id toolbar when the toolbar is enabled. */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    /** The class names of the screen's parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, since the toolbar lookup below searches the layout set
        // here.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // Up is shown only when onOptionsItemSelected will act on it.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has built its views by now: it gets the toolbar's colours, and its ad is
        // loaded once the first frame is under way.
        if (toolbar != null) {
            // 0 when the theme has no toolbar_theme attribute; then no themed title colour is
            // looked up and -1 is passed.
            final int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                    theme != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme)) : -1);
        }
        // The runnable waits in the view's message queue, so it runs after the current creation
        // work has returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // A screen finished during creation does not load its ad.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(final int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Shows the menu the screen has inflated. The screens pass false for withAppItems: the base
     * class adds no items of its own to their menus.
     */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean withAppItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called once the toolbar's colours are known: its background and its title colour (-1 for none). */
    protected void onToolbarSwatchReady(final int swatchRgb, final int titleColor) {
    }

    /** Called once the screen has been created, for loading its ad. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The Up arrow. Other items, and Up when no parent is reachable, go to the default
        // handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            final Intent intent = new Intent().setClassName(this, getParentClassName());
            // With CLEAR_TOP and SINGLE_TOP, a parent instance already in the task is brought back
            // and the screens above it are closed, rather than a second parent being started;
            // finish then closes this screen too.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent class that this app declares as an activity, unless it is this screen's own. */
    private String getParentClassName() {
        // Example: for {"x.Missing", "x.Home"} the package manager throws for x.Missing, so x.Home
        // is returned. Reaching this screen's own class first gives null, so a screen never treats
        // itself, or a name after it, as its parent.
        for (final String name : getParentClassNamesArray()) {
            if (name.equals(getClass().getName())) {
                return null;
            }
            try {
                getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // Not a screen of this app: try the next name.
            }
        }
        // Also null when the array is empty or no name is a declared activity.
        return null;
    }
}
