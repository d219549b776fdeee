/*
 * Shows a swipeable pager of pricing content inside tabs and reports the visible screen to
 * analytics. onCreate builds the PricingPagerAdapter from two boolean intent extras, links the
 * TabLayout to the pager and shows the tabs only to anonymous users. The shared screenName field
 * is set on each tab change and logged again on every onResume. Activity results go to the visible
 * fragments and also refresh tab visibility. The close icon finishes the activity.
 */
package com.galmenia.cloudacademyapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.galmenia.cloudacademyapp.activities.base.BaseActivity;
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper;
import com.galmenia.cloudacademyapp.views.CustomViewPager;
import com.google.android.material.tabs.TabLayout;
import com.qa.application.R;

import app.common.core.ui.adapters.PricingPagerAdapter;
import app.core.common.analytics.Analytics;
import app.core.common.analytics.DashboardTrackingEvent;

public class PricingActivity extends BaseActivity implements
        View.OnClickListener,
        TabLayout.OnTabSelectedListener {

    /**
     * Starts as the pricing value, so the first onResume logs pricing; after a tab change, a later
     * onResume logs the tab last selected.
     */
    private String screenName = DashboardTrackingEvent.PRICING.getValue();

    private CustomViewPager viewPager;
    private TabLayout tabLayout;
    private PricingPagerAdapter pagerAdapter;

    /**
     * Sets only "extra-restore"; "isPaywallProtected" is not set here, so onCreate reads it as
     * false unless the caller adds it.
     */
    public static Intent createIntent(final Context context, boolean shouldRestorePremium) {
        final Intent intent = new Intent(context, PricingActivity.class);
        intent.putExtra("extra-restore", shouldRestorePremium);
        return intent;
    }

    private void trackScreen() {
        Analytics.logScreen(this, screenName);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // First tab is the pricing page, the other one is the login page
        if (tab.getPosition() == 0)
        {
            // Assigned before trackScreen because trackScreen logs whatever screenName holds.
            screenName = DashboardTrackingEvent.PRICING.getValue();
            trackScreen();
        }

        else
        {
            screenName = DashboardTrackingEvent.LOGIN.getValue();
            trackScreen();
        }

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rechecked here so the tab bar matches any change in anonymous status made while the
        // other screen was open.
        tabLayout.setVisibility(PreferencesHelper.INSTANCE.isUserAnonymous() ? View.VISIBLE : View.INVISIBLE);
        // Forward the result to the fragments currently shown by the pager
        for (final Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Hidden fragments are skipped, so only what the pager currently shows gets the
            // result.
            if (fragment != null && fragment.isVisible())
                fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(final View view) {
        // Only nav_close registers this listener, so any click it receives closes the screen.
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (!isTablet()) {
            // Requested before super.onCreate and setContentView, so the layout is first built in
            // the locked orientation; tablets keep free rotation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pricing);
        // Both flags default to false when the intent or the extra is absent.
        pagerAdapter = new PricingPagerAdapter(getIntent() != null &&
                getIntent().getBooleanExtra("extra-restore", false),
                getIntent() != null && getIntent().getBooleanExtra("isPaywallProtected", false),
                getSupportFragmentManager());
        viewPager = findViewById(R.id.activity_pricing_content);
        tabLayout = findViewById(R.id.tabs);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setSwipeable(true);
        tabLayout.setupWithViewPager(viewPager);
        // INVISIBLE hides the tabs but keeps their space in the layout; the pager itself stays
        // swipeable either way.
        tabLayout.setVisibility(PreferencesHelper.INSTANCE.isUserAnonymous() ? View.VISIBLE : View.INVISIBLE);
        // Registered after setupWithViewPager; this listener only drives the analytics in
        // onTabSelected.
        tabLayout.addOnTabSelectedListener(this);
        setTitle("");

        final ImageView navClose = findViewById(R.id.nav_close);
        navClose.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the current screenName on every return to the foreground, not only on first start.
        trackScreen();
    }

}
