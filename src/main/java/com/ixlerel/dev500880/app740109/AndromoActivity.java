package com.ixlerel.dev500880.app740109;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of every screen: it sets the screen's layout and toolbar, shows Up when the home
 * screen lists the screen, and hands the toolbar theme's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent, the home screen of the given style, can be reached: the
     * home screen ("material", {@link Activity_000}) lists the screen's class in
     * {@link #getParentClassNamesArray()}.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String style) {
            return "material".equals(style) && activity instanceof AndromoActivity
                    && Arrays.asList(((AndromoActivity) activity).getParentClassNamesArray())
                    .contains(activity.getClass().getName());
        }
    }

    /** Screen name for analytics; no analytics service exists, so nothing is sent. */
    protected abstract String getActivityTitleForAnalytics();

    /** Screen kind for analytics; nothing is sent. */
    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen colours the system bars itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens the home screen lists. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the screen shows one item of another screen. */
    protected abstract boolean isDetailActivity();

    /** Whether Up is shown and leads to the home screen. */
    protected abstract boolean isParentReachable();

    /** Whether the layout's toolbar ({@code R.id.toolbar}) becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The subclass has built its views by now: hands it the toolbar's background colour
     * (colorPrimary) and the text colour of the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue primary = new TypedValue();
        int color = getTheme().resolveAttribute(R.attr.colorPrimary, primary, true) ? primary.data : -1;
        TypedValue toolbarTheme = new TypedValue();
        getTheme().resolveAttribute(R.attr.toolbar_theme, toolbarTheme, true);
        TypedArray text = new ContextThemeWrapper(this, toolbarTheme.resourceId)
                .obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int textColor = text.getColor(0, -1);
        text.recycle();
        onToolbarSwatchReady(color, textColor);
    }

    /** Called once the toolbar colours are known; -1 means none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called when ads may load later; the ad stand-in never delays, so nothing calls it. */
    public void onDelayedAdLoad() {
    }

    /**
     * The end of the screens' onCreateOptionsMenu: the base adds no items of its own, so
     * extraItems changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up goes back to the home screen, which is below this screen when the home screen opened it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(this, Activity_000.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
