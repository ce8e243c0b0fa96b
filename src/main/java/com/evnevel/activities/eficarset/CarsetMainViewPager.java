/*
 * Builds the detail pages for a Carset service inside CarsetMainActivity. createContent must run
 * before setupTabLayout, since the tab layout reads its pages from the adapter that createContent
 * installs. Three fragments are created or taken from the restored ones, each given the activity's
 * extras. fragmentMap keeps the ones to show in page order: only info, or info, partes and fotos
 * when the stored service is not manual. The adapter is filled from that map, so a page position
 * equals its map key, and selecting a page calls update on its fragment.
 */
package com.evnevel.activities.eficarset;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.evnevel.Global;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CarsetMainViewPager extends ViewPager {
    private static final int INFO_FRAGMENT_PAGE_INDEX = 0;
    private static final int PARTES_FRAGMENT_PAGE_INDEX = 1;
    private static final int PICTURES_FRAGMENT_PAGE_INDEX = 2;
    private EfiViewPagerAdapter adapter;

    private CarsetFragment infoFragment;
    private CarsetFragment parteFragment;
    private CarsetFragment picturesFragment;
    /**
     * Fragment of the page last selected; starts as the info page.
     */
    private CarsetFragment currentFragment;

    /**
     * Insertion-ordered, so createAdapter adds pages in key order and position n maps back to key
     * n in onTabSelected.
     */
    private LinkedHashMap<Integer, CarsetFragment> fragmentMap;

    public CarsetMainViewPager(Context context) {
        super(context);
    }

    public CarsetMainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void createContent(CarsetMainActivity activity) {
        createFragments(activity);
        createAdapter();
    }

    protected void createFragments(CarsetMainActivity activity) {
        // A recreated activity already holds the pages the system restored, and the adapter shows
        // those, so they are the ones kept here.
        infoFragment = restored(activity, INFO_FRAGMENT_PAGE_INDEX, new CarsetInfoFragment(this));
        parteFragment = restored(activity, PARTES_FRAGMENT_PAGE_INDEX, new CarsetPartesFragment(this));
        picturesFragment = restored(activity, PICTURES_FRAGMENT_PAGE_INDEX, new CarsetPicturesFragment(this));

        // All three fragments share this activity's extras; new ones receive them before being
        // attached.
        infoFragment.setArguments(activity.getIntent().getExtras());
        parteFragment.setArguments(activity.getIntent().getExtras());
        picturesFragment.setArguments(activity.getIntent().getExtras());

        fragmentMap = new LinkedHashMap<>();
        fragmentMap.put(INFO_FRAGMENT_PAGE_INDEX, infoFragment);
        // With no stored service, or a manual one, only the info page is shown; the other two
        // fragments still exist and their getters still return them.
        if (Global.business().carsetService != null && !Global.business().carsetService.isManualService()) {
            fragmentMap.put(PARTES_FRAGMENT_PAGE_INDEX, parteFragment);
            fragmentMap.put(PICTURES_FRAGMENT_PAGE_INDEX, picturesFragment);
        }
        currentFragment = infoFragment;
    }

    /**
     * The page restored under the tag FragmentPagerAdapter gives the page at this position, or the
     * new one when there is none.
     */
    private CarsetFragment restored(CarsetMainActivity activity, int position, CarsetFragment created) {
        // FragmentPagerAdapter tags each page with the pager's view id and the item id, which by
        // default is the position. If the pager id differs after recreation, nothing is found and
        // the new fragment is used.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + getId() + ":" + position);
        return fragment != null ? (CarsetFragment) fragment : created;
    }

    private void createAdapter() {
        // The pager's context is cast to FragmentActivity, so the pager must be inflated in one.
        adapter = new EfiViewPagerAdapter(((FragmentActivity) getContext()).getSupportFragmentManager());

        for (Map.Entry<Integer, CarsetFragment> entry : fragmentMap.entrySet()) {
            String title = "";
            // Titles follow the map key, not the loop count, and become the tab labels through
            // setupWithViewPager.
            if (entry.getKey() == INFO_FRAGMENT_PAGE_INDEX) {
                title = "info";
            } else if (entry.getKey() == PARTES_FRAGMENT_PAGE_INDEX) {
                title = "partes";
            } else if (entry.getKey() == PICTURES_FRAGMENT_PAGE_INDEX) {
                title = "fotos";
            }
            adapter.addFragment(entry.getValue(), title);
        }

        setAdapter(adapter);

        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int fragmentIndex) {
                onTabSelected(fragmentIndex);
            }
        });
    }

    private void onTabSelected(int fragmentIndex) {
        currentFragment = fragmentMap.get(fragmentIndex);
        // Every selection of a page calls update on its fragment, so switching back to a tab
        // refreshes it.
        currentFragment.update();
    }

    public void setupTabLayout(TabLayout tabLayout) {
        tabLayout.setupWithViewPager(this);
    }

    public CarsetFragment getInfoFragment() {
        return infoFragment;
    }

    /**
     * Pages are the pre-built fragments in the order added; fragmentList and fragmentTitleList
     * stay index-aligned because addFragment appends to both.
     */
    protected class EfiViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragmentList = new ArrayList<Fragment>();
        private final List<String> fragmentTitleList = new ArrayList<String>();

        public EfiViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same instance each time; FragmentPagerAdapter calls this only when no
            // fragment with the page's tag already exists.
            return fragmentList.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragmentList.add(fragment);
            fragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitleList.get(position);
        }

    }

    public CarsetFragment getParteFragment() {
        return parteFragment;
    }

    public CarsetFragment getPicturesFragment() {
        return picturesFragment;
    }
}
