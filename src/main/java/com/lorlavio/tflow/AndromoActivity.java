package com.lorlavio.tflow;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets up the screen's layout (setContentView hook) with its
 * toolbar, Up to the parent screen, the toolbar's colours (onToolbarSwatchReady) and the delayed ad
 * load (onDelayedAdLoad).
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    private static final long AD_DELAY_MS = 2000;

    private final Handler handler = new Handler();

    /** Whether a screen's parent can be reached by Up in a navigation style. */
    public static class ParentChecker
    {
        /** With the "material" style, a screen that names a parent can go Up to it. */
        public boolean isReachable(Activity activity, String navigationStyle)
        {
            return "material".equals(navigationStyle) && activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    /** Sets the screen's layout; it holds a Toolbar with id toolbar when isToolbarEnabled. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screen's parents, nearest first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The toolbar's background and text colours, after onCreate; -1 is "none". */
    protected abstract void onToolbarSwatchReady(int background, int foreground);

    /** Called once, some time after the screen is created. */
    public void onDelayedAdLoad()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
                int background = colors.getColor(0, -1);
                colors.recycle();
                onToolbarSwatchReady(background, -1);
            }
        });
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        }, AD_DELAY_MS);
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    /** The screens' menu is inflated; this adds nothing and tells whether a menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up returns to the parent screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
