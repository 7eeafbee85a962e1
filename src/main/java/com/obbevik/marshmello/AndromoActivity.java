package com.obbevik.marshmello;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout through the setContentView() hook, installs
 * the toolbar with its title and Up button, and hands the toolbar colours to the screen once its
 * own onCreate has run.
 */
public class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent screens exist in this app.
     */
    public static class ActivityChecker {
        public ActivityChecker() {
        }

        /**
         * True when one of the activity's parent class names is an activity of this app. The
         * flavour names the look of the parent screens and does not change the answer.
         */
        public boolean isReachable(Activity activity, String flavour) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null) {
                return false;
            }
            PackageManager pm = activity.getPackageManager();
            for (String parent : parents) {
                try {
                    pm.getActivityInfo(new ComponentName(activity, parent), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app: try the next one.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                bar.hide();
            }
        }
    }

    /**
     * Runs after the screen's onCreate, so its controls exist when the colours arrive. No swatch
     * is known, so both colours are -1: the screen takes them from its theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Sets the screen's layout; called by onCreate.
     */
    protected void setContentView() {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names of the screens that Up leads to, the first reachable one first.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * The toolbar colours: a bar colour and a text colour, -1 for none.
     */
    protected void onToolbarSwatchReady(int barColor, int textColor) {
    }

    /**
     * Finishes creating the screen's options menu; true shows it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    /**
     * Called when ads are to be loaded again.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Up starts the first parent screen of this app and closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            for (String parent : getParentClassNamesArray()) {
                Intent intent = new Intent().setComponent(new ComponentName(this, parent));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
