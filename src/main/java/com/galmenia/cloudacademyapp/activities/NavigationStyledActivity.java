/*
 * Colors the support action bar, an optional view behind it and the status bar from one background
 * color. Every styling overload ends in the six-argument styleNavigationBarWithColor. That method
 * installs the toolbar as the support action bar, paints the bar and the optional view with one
 * shared ColorDrawable, and sets the status bar to a darkened copy of the color. Given a home
 * color resource, it also tints the title and the home-as-up icon; finish later swaps that icon
 * for a white back arrow. Styling looks the toolbar up by id, so it has to run after
 * setContentView.
 */
package com.galmenia.cloudacademyapp.activities;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.galmenia.cloudacademyapp.activities.base.BaseActivity;
import com.qa.application.R;

import display.ColorHelper;

/**
 * Base activity that styles the toolbar, an optional background view and the status bar
 * with a given color.
 *
 * @see BaseActivity
 * @see #styleNavigationBarWithColor(Integer, int, int, boolean)
 * @see #styleNavigationBarWithResource(Integer, int, int, boolean)
 */
public class NavigationStyledActivity extends BaseActivity {

    private boolean contentViewCalled = false;
    private boolean mHasColorHomeButton = false;

    /**
     * Action bar cached by the last styling call and reused by finish; stays null until styling
     * runs or when the activity has no support action bar.
     */
    private ActionBar mBar;

    private int darkerColor(int color) {

        // darkens the color by a factor of 0.5
        return ColorHelper.darken(color, 0.5f);
    }

    /**
     * After finishing, puts back a back arrow tinted white (SRC_ATOP keeps the icon's alpha and
     * replaces its color), but only if styling ran and cached a bar.
     */
    @Override
    public void finish() {
        super.finish();
        if (mBar != null) {
            Drawable originalDrawable = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_black);

            originalDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            mBar.setHomeAsUpIndicator(originalDrawable);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentViewCalled = false;
    }

    @Override
    public void setContentView(int layoutResId) {
        contentViewCalled = true;
        super.setContentView(layoutResId);
    }

    /**
     * Passes null for homeColor, so the title and home icon are left untinted.
     */
    public void styleNavigationBarWithColor(Integer backgroundViewId, int toolbarId, int color, boolean setDisplayHomeAsUpEnabled) {

        styleNavigationBarWithColor(backgroundViewId, toolbarId, color, null, setDisplayHomeAsUpEnabled, null);
    }

    /**
     * Resolves a color resource id to an ARGB int before delegating.
     */
    public void styleNavigationBarWithResource(Integer backgroundViewId, int toolbarId, int resId, boolean setDisplayHomeAsUpEnabled) {

        styleNavigationBarWithColor(backgroundViewId, toolbarId, ContextCompat.getColor(this, resId), setDisplayHomeAsUpEnabled);
    }

    /**
     * homeColor is passed as null, so homeIconDrawableResId has no effect here: the icon branch
     * runs only when homeColor is non-null.
     */
    public void styleNavigationBarWithColor(Integer backgroundViewId, int toolbarId, int backgroundColor, boolean setDisplayHomeAsUpEnabled, Integer homeIconDrawableResId) {

        styleNavigationBarWithColor(backgroundViewId, toolbarId, backgroundColor, null, setDisplayHomeAsUpEnabled, homeIconDrawableResId);
    }

    @Override
    public void setContentView(View view) {

        super.setContentView(view);
        contentViewCalled = true;
    }

    /**
     * homeColor is a color resource id, not an ARGB value, because it goes through
     * ContextCompat.getColor. backgroundViewId may be null to skip the extra view.
     */
    public void styleNavigationBarWithColor(Integer backgroundViewId, int toolbarId, int backgroundColor, Integer homeColor, boolean setDisplayHomeAsUpEnabled, Integer homeIconDrawableResId) {

        Drawable colorDrawable = new ColorDrawable(backgroundColor);
        int darkerColor = darkerColor(backgroundColor);

        // The view under toolbarId must be a Toolbar, or the cast in setSupportActionBar fails.
        setSupportActionBar(findViewById(toolbarId));

        mBar = getSupportActionBar();

        if (mBar != null) {
            mBar.setDisplayHomeAsUpEnabled(setDisplayHomeAsUpEnabled);
            mBar.setBackgroundDrawable(colorDrawable);
        }

        if (backgroundViewId != null)
            findViewById(backgroundViewId).setBackground(colorDrawable);
        Window window = getWindow();
        // The status bar color only shows once translucency is cleared and the window draws system
        // bar backgrounds, so both flags must be set before setStatusBarColor.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(darkerColor);

        if(homeColor != null && mBar != null){
            mHasColorHomeButton = true;

            int textColor = ContextCompat.getColor(this, homeColor);
            // tint the title and the home icon with the given color

            SpannableString text = new SpannableString(mBar.getTitle());
            text.setSpan(new ForegroundColorSpan(textColor), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            // With no icon id given, falls back to the arrow_down drawable; either icon is
            // recolored to the home color.
            Drawable originalDrawable = ContextCompat.getDrawable(this, (homeIconDrawableResId == null ? R.drawable.arrow_down : homeIconDrawableResId));
            originalDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);

            mBar.setHomeAsUpIndicator(originalDrawable);
            mBar.setTitle(text);
        }
    }

    /**
     * homeColor here is also a resource id, forwarded unchanged with no custom icon.
     */
    public void styleNavigationBarWithResource(Integer backgroundViewId, int toolbarId, int resId, int homeColor, boolean setDisplayHomeAsUpEnabled) {

        styleNavigationBarWithColor(backgroundViewId, toolbarId, ContextCompat.getColor(this, resId), homeColor, setDisplayHomeAsUpEnabled, null);
    }
}
