package com.mivorio.dev546104.app969775;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every screen: sets the screen's content, makes its toolbar the action bar with an Up
 * arrow to the first reachable parent screen, reports the toolbar colours once the screen is
 * built, and retries the screen's ad once some time after creation.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long DELAYED_AD_LOAD_MILLIS = 3000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether one of an activity's parent screens is an activity of this app. */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String style) {
            return findParent(activity) != null;
        }

        static String findParent(MivorioActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                if (name.equals(activity.getClass().getName()))
                    continue;
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app: try the next one
                }
            }
            return null;
        }
    }

    public abstract String[] getParentClassNamesArray();
    protected abstract boolean isParentReachable();
    protected abstract boolean isToolbarEnabled();
    protected abstract void setContentView();
    protected abstract boolean isDetailActivity();
    protected abstract boolean getHandleCustomWindowColor();
    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();

    /** Called once, some time after creation, so a screen can retry its ad. */
    public void onDelayedAdLoad() {
    }

    /** Toolbar background and foreground colours; -1 when unknown. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected void setToolbarTitle(@StringRes int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleRes);
        else
            setTitle(titleRes);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                if (isParentReachable())
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(resolveToolbarColor(R.attr.colorPrimary),
                resolveToolbarColor(android.R.attr.textColorPrimary));
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    private int resolveToolbarColor(int attr) {
        TypedValue style = new TypedValue();
        if (!getTheme().resolveAttribute(R.attr.toolbar_theme, style, true))
            return -1;
        android.content.res.TypedArray a = obtainStyledAttributes(style.resourceId, new int[] { attr });
        try {
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    @Override public Intent getSupportParentActivityIntent() {
        String parent = ParentChecker.findParent(this);
        return parent == null ? null : new Intent().setClassName(this, parent);
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
}
