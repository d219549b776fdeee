/*
 * Shows the main menu to a user who is not signed in. It builds the anonymous bottom navigation
 * and a pager that cannot be swiped, and starts on the library section. After setup finishes, it
 * shows a short snackbar whose action opens the login flow.
 */
package com.galmenia.cloudacademyapp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galmenia.cloudacademyapp.activities.base.BaseMenuActivity;
import com.galmenia.cloudacademyapp.login.ui.LoginFlowActivity;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.google.android.material.snackbar.Snackbar;
import com.qa.application.R;

import adapters.SectionsPagerAdapter;

import navigation.LibrarySlug;

public class AnonymMenuActivity extends BaseMenuActivity implements DefaultHardwareBackBtnHandler {

    /**
     * Runs as the snackbar action. It starts the login flow on top of this activity without
     * finishing it, so going back returns to the anonymous menu.
     */
    private void openLoginFlow(View snackView) {
        Intent loginIntent = new Intent(this, LoginFlowActivity.class);

        startActivity(loginIntent);
    }

    private void showLoginSnackbar() {

        Snackbar loginSnack = Snackbar.make(
                myFindViewById(android.R.id.content),
                R.string.anonym_login_snackbar_title,
                Snackbar.LENGTH_SHORT
        ).setAction(
                R.string.anonym_login_snackbar_button,
                this::openLoginFlow
        );

        // The snackbar text colour is changed through its view because the message colour is set
        // on the inner text view, not on the snackbar.
        View snackView = loginSnack.getView();
        loginSnack.setActionTextColor(ContextCompat.getColor(this, R.color.colorCourseLighterBlue));

        TextView textView = snackView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        loginSnack.show();

    }


    /**
     * onPostCreate runs after onCreate has completed, so the content view that anchors the
     * snackbar is already laid out.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        showLoginSnackbar();
    }

    @Override
    protected void onCreate(
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);

        // The adapter must exist before setAdapter and getPageTitle(0) below use it.
        pagerAdapter = new SectionsPagerAdapter(this, true, this.getSupportFragmentManager());

        bottomNavigation.inflateMenu(R.menu.menu_main_section_anonymous);
        // A null tint list keeps each menu icon's own colours instead of tinting them.
        bottomNavigation.setItemIconTintList(null);

        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        // The pager starts on page 0, so the title is taken from that page.
        setTitle(pagerAdapter.getPageTitle(0));

        // Keeps up to three pages on each side of the current one loaded, so switching sections
        // does not recreate their fragments.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(this);
        viewPager.setSwipeable(false);

        // The starting selection is the library section, with no pending change of selection.
        selectedSection = LibrarySlug.LIBRARY.getSlug();
        pendingSelection = null;
    }

    /**
     * React Native calls this when its JavaScript side does not handle a back press, and it falls
     * back to the normal back behaviour.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }
}
