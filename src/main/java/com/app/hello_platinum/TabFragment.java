/*
 * Hosts a three-page swipeable tab screen (call logs, dialpad and contacts) and routes call
 * requests from the other pages into the dialpad. onCreateView reads the launching intent for a
 * search query and a number to prefill. It then builds the pager adapter, which creates each page
 * from those values, and attaches icon-only tabs once the layout has run. The adapter records each
 * live page in a sparse array owned by the fragment, and that array is how the page-change
 * listener refreshes call logs and how onCallRequest reaches the dialpad. Those lookups return
 * null for a page the pager has not instantiated or has destroyed.
 */
package com.app.hello_platinum;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TabFragment extends Fragment implements ContactsFragment.OnCallListener, CallLogsFragment.OnCallListener {

    /**
     * Static, so they are shared by every instance of this fragment; onCallRequest checks
     * viewPager for null because it is unset until onCreateView runs.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * Page count returned by getCount; it must not exceed the length of tabIconsList, since the
     * posted runnable indexes that array by tab position.
     */
    public static int int_items = 3;
    ContactsFragment.OnCallListener mCallRequestListener;
    Dialpad mDialpadFragment;
    /**
     * Position-to-page map filled by instantiateItem and emptied by destroyItem; because it
     * belongs to the fragment rather than to an adapter, every adapter instance reads the same
     * entries.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<>();
    CallLogsFragment mCallLogsFragment;
    /**
     * Defaults to empty so ContactsFragment.newInstance gets a non-null value when the activity
     * was not started by a search.
     */
    String mSearchString = "";
    SectionsPagerAdapter mSectionsPagerAdapter;
    private Drawable drawable;
    private String numberToDial;
    /**
     * Ordered by page position: 0 call logs, 1 dialpad, 2 contacts, matching getItem.
     */
    private int[] tabIconsList = {R.drawable.calllog_icon, R.drawable.dialpad_icon, R.drawable.contacts_icon};
    public static SharedPreferences sharedpreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tab_layout, null);
        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.pager);
        Log.d("HP-LOGS", "onCreateView: 1");
        sharedpreferences=PreferenceManager.getDefaultSharedPreferences(getActivity());
        Log.d("HP-LOGS", "onCreateView: 2");
        Intent intent = getActivity().getIntent();
        // Only search intents carry a query; any other launch keeps the empty default.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            mSearchString = intent.getStringExtra(SearchManager.QUERY);
        }
        // Kept for getRegisteredFragment lookups while the pager itself is given a second instance
        // below; both see the same pages because registeredFragments belongs to this fragment.
        mSectionsPagerAdapter = new TabFragment.SectionsPagerAdapter(getChildFragmentManager());
        Log.d("HP-LOGS", "onCreateView: 3");
        numberToDial = intent.getStringExtra("number_to_dial");
        // Substituting an empty string means Dialpad.newInstance always receives a string, even
        // when the intent has no number.
        if (numberToDial == null) {
            numberToDial = "";
        }
        //Set an Apater for the View Pager
        viewPager.setAdapter(new TabFragment.SectionsPagerAdapter(getChildFragmentManager()));
        Log.d("HP-LOGS", "onCreateView: 4");
        // The screen opens on the dialpad page rather than the first tab.
        int fragmentNumberToOpen = 1;
        viewPager.setCurrentItem(fragmentNumberToOpen);

        // Deferred until after layout; setupWithViewPager rebuilds the tabs from the adapter, one
        // per page, and because every page title is null the icons set here are the tabs' only
        // labels.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    tab.setIcon(tabIconsList[i]);
                }
            }
        });
        Log.d("HP-LOGS", "onCreateView: 5");
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                viewPager.setCurrentItem(position);
                // Each time the call-log page is shown it re-runs its query and ends its action
                // mode if one is open; if that page is not instantiated nothing happens.
                if (position == 0) {
                    mCallLogsFragment = (CallLogsFragment) mSectionsPagerAdapter.getRegisteredFragment(0);
                    if (mCallLogsFragment != null) {
                        mCallLogsFragment.queryDB();
                        if (mCallLogsFragment.mMode != null)
                            mCallLogsFragment.mMode.finish();
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return view;
    }

    /**
     * Switches to the dialpad and fills it with the number, doing nothing if the pager or the
     * dialpad page does not exist yet. A number equal to the saved pref_key_ivr value is passed
     * through unchanged; any other loses a leading '+' and then every character other than digits,
     * '#' and '*'.
     */
    @Override
    public void onCallRequest(String phoneNumber) {
        if (viewPager != null) {
            mDialpadFragment = (Dialpad) mSectionsPagerAdapter.getRegisteredFragment(1);
            if (mDialpadFragment != null) {
                viewPager.setCurrentItem(1);
                if (!sharedpreferences.getString("pref_key_ivr","").equals(phoneNumber)) {
                    if (phoneNumber.startsWith("+")) {
                        phoneNumber = phoneNumber.substring(1, phoneNumber.length());
                    }
                    String number = phoneNumber;
                    for (int i = 0; i < number.length(); i++) {
                        // Removing a character shifts the next one into index i, so i-- makes the
                        // loop test it too; e.g. "+1 (555) 010-22" becomes "1 (555) 010-22" and
                        // then "155501022".
                        if ((Character.isDigit(number.charAt(i)) == false) && (number.charAt(i) != '#') && (number.charAt(i) != '*')) {
                            number = number.substring(0, i) + number.substring(i + 1, number.length());
                            i--;
                        }
                    }
                    phoneNumber = number;
                }
                mDialpadFragment.setDialText(phoneNumber);
            }
        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {


        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            Log.d("HP-LOGS", "onCreateView: 6");
        }

        @Override
        public Fragment getItem(int position) {
            /**
             * Return The Fragment
             */
            Log.d("HP-LOGS", "onCreateView: 7");
            // Position 1 is the dialpad and 2 is contacts; 0 and any other value give call logs,
            // each built from the intent values read in onCreateView.
            if (position == 1) {
                return Dialpad.newInstance(numberToDial);
            } else if (position == 2) {
                return ContactsFragment.newInstance(mSearchString);
            }
            return CallLogsFragment.newInstance();
        }

        public CharSequence getPageTitle(int position) {
            /**
             * Return The Tittle
             * */
            Log.d("HP-LOGS", "onCreateView: 8");
            // The cases fall through into the single return, so every position, listed or not,
            // gets a null title.
            switch (position) {
                case 0:
                    Log.d("GW-LOGS", "getPageTitle: " + position);
                case 1:
                    Log.d("GW-LOGS", "getPageTitle: " + position);
                case 2:
                    Log.d("GW-LOGS", "getPageTitle: " + position);
                    return null;

            }
            return null;
        }

        @Override
        public int getCount() {
            return int_items;
        }

        /**
         * The page is recorded whether the manager created it or reused an existing one, so
         * lookups stay valid after the pager recreates its views.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the entry makes getRegisteredFragment return null for this position, which
            // its callers check before use.
            registeredFragments.remove(position);
            Log.e("Aparna", "destroy Iem position  " + position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }
}
