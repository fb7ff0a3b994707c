/*
 * Gives every screen one start-up order and one options menu. onCreate calls the subclass's
 * setContentView, takes the toolbar as the action bar and turns on Up for a detail screen or one
 * with a reachable parent. It then reports the theme's colours with -1 and posts the delayed ad
 * load. The menu adds About and Settings, and Up either brings the first parent class to the front
 * or just finishes. ParentChecker asks the package manager once whether any parent class is
 * declared, and keeps the answer.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.Activity;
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
 * The base of every screen: toolbar and title, Up navigation to the parent named by
 * {@link #getParentClassNamesArray()}, and the options menu that reaches About and Settings.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Stays null when isToolbarEnabled is false or the layout has no R.id.toolbar view, so a
     * subclass has to check it before use.
     */
    protected Toolbar toolbar;

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets this screen's layout.
     */
    protected abstract void setContentView();

    /**
     * Tells the screen the toolbar's colours; -1 means the theme's colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
    }

    /**
     * True when the screen colours the window itself.
     */
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Runs once the screen is shown, so that ads load after the content.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * The kind of screen, as analytics names it.
     */
    protected String getActivityTypeForAnalytics()
    {
        return getClass().getSimpleName();
    }

    /**
     * The screen's title, as analytics names it.
     */
    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup below, or findViewById finds nothing.
        setContentView();
        if (isToolbarEnabled())
        {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
            }
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // A detail screen shows Up even without a parent; onOptionsItemSelected then only
            // finishes it.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        // This runs inside super.onCreate, so a subclass's views that are inflated after
        // super.onCreate returns do not exist yet when onToolbarSwatchReady is called.
        if (!getHandleCustomWindowColor())
        {
            onToolbarSwatchReady(-1, -1);
        }
        // Posting to the decor view defers the ad load until the main thread has finished its
        // current work, after onCreate returns. The isFinishing check keeps a screen that was
        // closed in the meantime from loading one.
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing())
                {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Adds About and Settings to a screen's options menu, unless hideAppItems is set.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideAppItems)
    {
        if (!hideAppItems)
        {
            inflater.inflate(R.menu.andromo_menu, menu);
        }
        // This super call reaches AppCompatActivity's one-argument method, not a subclass
        // override, so a subclass can call this three-argument form from its own
        // onCreateOptionsMenu without looping.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        if (id == R.id.about)
        {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (id == R.id.settings)
        {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (id == android.R.id.home)
        {
            // Only a non-detail screen with a declared parent starts it. CLEAR_TOP with SINGLE_TOP
            // brings back an instance already on the task instead of stacking a new one. This
            // screen finishes either way.
            if (!isDetailActivity() && isParentReachable())
            {
                final Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
                startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds whether a screen's parent is an activity of this app, once, and keeps the answer.
     */
    public static class ParentChecker
    {
        /**
         * Null until the first isReachable call; after that the stored answer is returned without
         * asking the package manager again. A checker kept in a static field therefore answers for
         * the whole process.
         */
        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String theme)
        {
            if (reachable == null)
            {
                reachable = false;
                // Stops at the first declared class; an empty array, or no declared class, leaves
                // false. Example: names A then B, with only B in the manifest: A throws
                // NameNotFoundException, B succeeds, and the answer is true.
                for (String name : activity.getParentClassNamesArray())
                {
                    try
                    {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        reachable = true;
                        break;
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        // Not declared: try the next one.
                    }
                }
            }
            return reachable;
        }
    }
}
