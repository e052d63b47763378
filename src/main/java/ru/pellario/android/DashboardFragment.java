/*
 * Hosts a two-tab pager, board and showcase list, both built for the preset guid saved in shared
 * preferences, and routes item clicks from those tabs to detail screens. doItemInfo picks the
 * target fragment from the argument's type, or from a plain string, and replaces R.id.container
 * with it on the back stack. Whenever a tab is selected or a page is created, the shared btnMain
 * found in the coordinator layout is either handed to the page's IFragmentAction or hidden.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.pellario.android.classes.IFragmentAction;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.entity.ShowcaseListItem;

public class DashboardFragment extends Fragment implements IFragmentMenu, OnItemInfoListener {
    public static final String TAG = "DashboardFragment";

    /**
     * Order is the tab order: index 0 is the board and index 1 is the showcase list, matching
     * getPageTitle and the tab checks below.
     */
    private Fragment[] fragments;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    VApplication app;
    
    public DashboardFragment() {
        // Required empty public constructor
    }

    public static Fragment newInstance() {
        return new DashboardFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        app = (VApplication) getActivity().getApplication();
        // Null when no preset was ever chosen or DashboardActivity cleared it; the value is passed
        // as-is to both child fragments.
        String selectedPresetGuid = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_dashboard_preset_guid", null);

        // Both children get this fragment as their click listener, so their item clicks come back
        // to doItemInfo. The array is rebuilt on every onCreate.
        fragments = new Fragment[]{
                BoardFragment.newInstance(selectedPresetGuid, "", this),
                ShowcaseListFragment.newInstance(selectedPresetGuid, this)
        };
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews(); // remove previous views from this container

        View view = inflater.inflate(R.layout.dashboard_layout, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        SectionsPagerAdapter spAdapter = new SectionsPagerAdapter(getActivity(), getChildFragmentManager(), fragments, container);
        viewPager.setAdapter(spAdapter);

        tabLayout.setupWithViewPager(viewPager);
        // Runs after setupWithViewPager. IFragmentAction tabs take over btnMain, but only once the
        // fragment is added; other tabs hide it.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Fragment fragment = fragments[tab.getPosition()];
                if (fragment instanceof IFragmentAction) {
                    // container is the parent passed to onCreateView, captured for this listener;
                    // btnMain is looked up through it on each selection.
                    ImageView btnMain = (ImageView) VUtils.findInCoordinatorLayout(container, R.id.btnMain);
                    if (btnMain != null && fragment.isAdded()) {
                        IFragmentAction action = (IFragmentAction) fragment;
                        action.initializeAction(btnMain);
                    }
                } else {
                    ImageView btnMain = (ImageView) VUtils.findInCoordinatorLayout(container, R.id.btnMain);
                    if (btnMain != null) btnMain.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        return view;
    }

    /**
     * Позволяет вызвать внешний связанный слушатель (должен быть связан конкретно с этим Фрагментом)
     *
     * @param arg Object - какой-либо аргумент в зависимости от реализации слушателя
     */
    @Override
    public void doItemInfo(Object arg) {
        Log.v(TAG, "doItemInfo " + arg);
        if (arg instanceof ShowcaseListItem) {
            ShowcaseListItem dataitem = (ShowcaseListItem) arg;
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, ShowcaseFragment.newInstance(dataitem.id, dataitem))
                    .addToBackStack(null)
                    .commit();
        } else if (arg instanceof CommonClasses.ViewData) {
            // Only three source types open a screen: group, company and netcompany. Any other type
            // is ignored.
            CommonClasses.PresetItem item = ((CommonClasses.ViewData) arg).getSource();
            if ("group".equals(item.type)) {
                // A group opens a nested BoardFragment for that item's guid and title with no
                // listener, so clicks inside it do not reach this method.
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, BoardFragment.newInstance(item.guid, item.title, null))
                        .addToBackStack(null)
                        .commit();
            } else if ("company".equals(item.type)) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, CompanyFragment.newInstance(VUtils.tryParseInt(item.value), 0))
                        .addToBackStack(null)
                        .commit();
            } else if ("netcompany".equals(item.type)) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, CompanyNetFragment.newInstance(VUtils.tryParseInt(item.value)))
                        .addToBackStack(null)
                        .commit();
            }

        } else if ("CategoriesFragment".equals(arg)) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, CategoriesFragment.newInstance(1, "Справочник"))
                    .addToBackStack(null).commit();
        } else if ("AuthFragment".equals(arg)) {
            VApplication.isUserLoggedIn(getActivity(), getFragmentManager());
        }
    }

    @Override
    public boolean doSearch(String query) {
        return false;
    }

    @Override
    public String getName() {
        return "Главная форма";
    }

    @Override
    public String getTitle() {
        return "Выбирай";
    }

    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        private Context context;
        private Fragment[] fragments;
        private ViewGroup container;

        SectionsPagerAdapter(Context context, FragmentManager fm, Fragment[] fragments, ViewGroup container) {
            super(fm);
            this.context = context;
            this.fragments = fragments;
            this.container = container;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        /**
         * Only positions 0 and 1 have titles, taken from string resources; any other position gets
         * null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return context.getString(R.string.dashboard);
                case 1:
                    return context.getString(R.string.showcases);
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            Log.v(TAG, tabLayout.getSelectedTabPosition() + " instantiateItem " + item);
            if (tabLayout.getSelectedTabPosition() == 1) {
                if (item instanceof IFragmentAction) {
                    Fragment fragment = (Fragment) item;
                    ImageView btnMain = (ImageView) VUtils.findInCoordinatorLayout(container, R.id.btnMain);
                    if (btnMain != null && fragment.isAdded()) {
                        IFragmentAction action = (IFragmentAction) item;
                        action.initializeAction(btnMain);
                    }
                }
            } else if (tabLayout.getSelectedTabPosition() == 0) {
                ImageView btnMain = (ImageView) VUtils.findInCoordinatorLayout(container, R.id.btnMain);
                if (btnMain != null) btnMain.setVisibility(View.GONE);
            }
            return item;
        }
    }
}
