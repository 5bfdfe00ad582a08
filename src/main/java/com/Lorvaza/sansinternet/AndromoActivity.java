package com.Lorvaza.sansinternet;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the playlist screens: it sets the screen's content and its toolbar (the theme's action
 * bar), and calls the hooks a screen overrides once the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Tells whether one of a screen's parent screens is declared in this app. */
    static class ParentChecker
    {
        /** The style names the navigation look; reachability does not depend on it. */
        boolean isReachable(AndromoActivity activity, String style)
        {
            for (String className : activity.getParentClassNamesArray())
            {
                try
                {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Not a declared activity: look at the next one.
                }
            }
            return false;
        }
    }

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    /**
     * Called with the toolbar's background and foreground colours; -1 for either means the theme's
     * colours.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /** Called once the screen has been created and shown, to fill its ad container. */
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null)
        {
            if (isToolbarEnabled())
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                toolbar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    /** The menu is already inflated by the screen; the base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        return super.onCreateOptionsMenu(menu);
    }
}
