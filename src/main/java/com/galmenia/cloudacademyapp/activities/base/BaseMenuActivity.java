package com.galmenia.cloudacademyapp.activities.base;

import android.os.Bundle;
import android.view.Menu;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galmenia.cloudacademyapp.views.CustomViewPager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qa.application.R;

/**
 * The tabbed main menu: a bottom navigation over a pager of sections. The subclass fills the
 * navigation menu, finds the pager (R.id.container), gives it its adapter and adds this activity
 * as its page listener. A tab picks the page at its menu position; a new page checks its tab and
 * titles the screen.
 */
public class BaseMenuActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    protected BottomNavigationView bottomNavigation;
    protected PagerAdapter pagerAdapter;
    protected CustomViewPager viewPager;
    protected String primaryKey;
    protected String secondaryKey;
    protected String selectedSection;
    @Nullable
    protected String pendingSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnItemSelectedListener(item -> {
            Menu menu = bottomNavigation.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i) == item && viewPager != null) viewPager.setCurrentItem(i, false);
            }
            return true;
        });
    }

    public CustomViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        Menu menu = bottomNavigation.getMenu();
        if (position < menu.size()) menu.getItem(position).setChecked(true);
        if (pagerAdapter != null) setTitle(pagerAdapter.getPageTitle(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
