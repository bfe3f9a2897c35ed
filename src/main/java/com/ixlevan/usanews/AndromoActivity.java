package com.ixlevan.usanews;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens: sets the content view, the title and Up navigation to the parent
 * screen, and calls the screen's toolbar colour and ad hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a screen shows Up to its parent.
     */
    public static class ActivityHelper {

        /**
         * The app's navigation style.
         */
        private static final String NAV_STYLE = "material";

        /**
         * True when the app uses the given navigation style and the screen names a parent.
         */
        boolean isParentReachable(Activity activity, String navStyle) {
            return NAV_STYLE.equals(navStyle)
                    && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isParentReachable()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has built its views by now. -1: no swatch, the screen takes its colours from
        // the toolbar theme.
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the screen at the end of its onCreateOptionsMenu(Menu), after it inflated its items.
     * The base has no items of its own to add (every screen passes false).
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        getSupportActionBar().setTitle(resId);
    }

    /**
     * Loads the screen's ad once its views are built.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Calls setContentView(int) with the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * Colours of the toolbar: its background (swatch) and title text, -1 when not known.
     */
    protected abstract void onToolbarSwatchReady(int swatch, int titleTextColor);

    protected abstract boolean isParentReachable();

    /**
     * Class names of the parent screens; Up goes to the first.
     */
    public abstract String[] getParentClassNamesArray();

    // Every screen answers these; the base uses none of them (no analytics, no detail screens,
    // the window colours are the theme's).
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();
}
