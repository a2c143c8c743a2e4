/*
 * Supplies the tabs of a settings pager. addPage registers pages in order, storing each title and
 * menu item id at the same index of two parallel lists. getPageTitle reads the title, and getItem
 * maps the menu item id to a settings fragment class and creates an instance. getMenuItemId and
 * getMenuItemPosition convert between a page index and its menu item id.
 */
package en.ensotech.swaveapp.Adapters;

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
import en.ensotech.swaveapp.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsPagerAdapter extends FragmentStatePagerAdapter {

    private final List<String> mTabTextList = new ArrayList<>();
    private final List<Integer> mMenuItemIdList = new ArrayList<>();

    public SettingsPagerAdapter(FragmentManager fragmentManager) {
        // With this behaviour only the visible fragment is resumed, and the others go no further
        // than started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Doesn't call notifyDataSetChanged, so pages added after the adapter is attached need the
     * caller to notify.
     */
    public void addPage(String title, int menuItemId) {
        mTabTextList.add(title);
        mMenuItemIdList.add(menuItemId);
    }

    @Override
    public int getCount() {
        return mMenuItemIdList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabTextList.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        int menuItemId = getMenuItemId(position);
        Class clazz = null;
        if (menuItemId == R.id.drawer_item_settings_mode) {
            clazz = SettingsModeFragment.class;
        }
        else if (menuItemId == R.id.drawer_item_settings_punch) {
            clazz = SettingsPunchFragment.class;
        }
        else if (menuItemId == R.id.drawer_item_settings_cutoff) {
            clazz = SettingsCutoffFragment.class;
        }
        else if (menuItemId == R.id.drawer_item_settings_protection) {
            clazz = SettingsProtectionFragment.class;
        }
        else if (menuItemId == R.id.drawer_item_settings_boost) {
            clazz = SettingsBoostFragment.class;
        }
        else if (menuItemId == R.id.drawer_item_settings_turbo) {
            clazz = SettingsTurboFragment.class;
        }
        else if (menuItemId == R.id.drawer_item_settings_additional) {
            clazz = SettingsAdditionalFragment.class;
        }
        Fragment fragment = null;
        // The fragment is created by reflection through its no-argument constructor; an unknown
        // menu item id or a failed creation makes getItem return null.
        if (clazz != null) {
            try {
                fragment = (Fragment) clazz.newInstance();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fragment;
    }

    public int getMenuItemId(int position) {
        return mMenuItemIdList.get(position);
    }

    public int getMenuItemPosition(int itemId) {
        // Returns -1 when the id was never added, and the first position if it was added twice.
        return mMenuItemIdList.indexOf(itemId);
    }
}
