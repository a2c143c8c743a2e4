/*
 * Supplies the settings fragments for a ViewPager from two parallel lists that addPage fills, one
 * with tab titles and one with drawer menu item IDs. Page order is the order of addPage calls.
 * getItem maps the ID at a position to a fragment class and instantiates it by reflection, and
 * getMenuItemId and getMenuItemPosition translate between pager positions and menu IDs so drawer
 * and pager can be kept in step.
 */
package en.ensotech.swaveapp;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import en.ensotech.swaveapp.Fragments.SettingsAdditionalFragment;
import en.ensotech.swaveapp.Fragments.SettingsBoostFragment;
import en.ensotech.swaveapp.Fragments.SettingsCutoffFragment;
import en.ensotech.swaveapp.Fragments.SettingsModeFragment;
import en.ensotech.swaveapp.Fragments.SettingsProtectionFragment;
import en.ensotech.swaveapp.Fragments.SettingsPunchFragment;
import en.ensotech.swaveapp.Fragments.SettingsTurboFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * FragmentStatePagerAdapter class that serves settings fragments in the ViewPager.
 * Holds data about titles and menu item's id for fragment creation.
 * */
public class SettingsPagerAdapter extends FragmentStatePagerAdapter {

    // Text for the tab title
    private final List<String> mTabTextList;
    // Menu item ID for getting fragment
    private final List<Integer> mMenuItemIdList;

    public SettingsPagerAdapter(FragmentManager fm) {
        super(fm);
        mTabTextList = new ArrayList<>();
        mMenuItemIdList = new ArrayList<>();
    }

    /**
     * Appending to both lists together keeps a title and its ID at the same index.
     */
    public void addPage(String title, int itemId){
        mTabTextList.add(title);
        mMenuItemIdList.add(itemId);
    }

    @Override
    public int getCount() {
        // Equals the title list size, since addPage grows both lists together.
        return mMenuItemIdList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabTextList.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // The pager calls this whenever it needs a fresh fragment, so each call builds a new
        // instance.
        Fragment fragment = null;
        int itemId = getMenuItemId(position);

        Class fragmentClass = null;
        if (itemId == R.id.drawer_item_settings_mode) {
            fragmentClass = SettingsModeFragment.class;
        } else if (itemId == R.id.drawer_item_settings_punch) {
            fragmentClass = SettingsPunchFragment.class;
        } else if (itemId == R.id.drawer_item_settings_cutoff) {
            fragmentClass = SettingsCutoffFragment.class;
        } else if (itemId == R.id.drawer_item_settings_protection) {
            fragmentClass = SettingsProtectionFragment.class;
        } else if (itemId == R.id.drawer_item_settings_boost) {
            fragmentClass = SettingsBoostFragment.class;
        } else if (itemId == R.id.drawer_item_settings_turbo) {
            fragmentClass = SettingsTurboFragment.class;
        } else if (itemId == R.id.drawer_item_settings_additional) {
            fragmentClass = SettingsAdditionalFragment.class;
        }

        try {
            // Reflective creation requires a public no-argument constructor on each fragment
            // class.
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fragment;
    }

    public int getMenuItemId(int position) {
        return mMenuItemIdList.get(position);
    }

    public int getMenuItemPosition(int itemId) {
        // Gives -1 for an ID never added, and the first position when an ID was added twice.
        return mMenuItemIdList.indexOf(itemId);
    }
}
