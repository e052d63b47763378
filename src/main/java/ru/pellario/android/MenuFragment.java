/*
 * Builds the navigation drawer list and turns taps on its rows into screen changes, dialogs and
 * preference toggles. On every resume, getNaviagationItems reads the default shared preferences
 * and the login state. It assembles a flat array of group headers and clickable entries and hands
 * it to NavigationListAdapter, which draws headers, the signed-in user row and plain rows with
 * different layouts. A tap resolves the row's item, and selectItem dispatches on its numeric id,
 * mostly by replacing the contents of R.id.container and pushing the change onto the back stack.
 * The largeFont and useGps fields mirror two preferences and are flipped in place when their rows
 * are tapped.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

import ru.pellario.android.auth.AuthFragment;
import ru.pellario.android.classes.IFragmentMenu;

/**
 * Also meets the IFragmentMenu contract through getTitle, getName and doSearch at the end of the
 * class.
 */
public class MenuFragment extends Fragment implements IFragmentMenu {
    public static final String TAG = "MenuFragment";
    /**
     * Set in onCreateView and used by onResume and the GPS toggle, so both of those assume the
     * view has already been created.
     */
    ListView lvObjects;
    /**
     * Cached copies of pref_large_font and pref_use_gps, reloaded with the same defaults each time
     * the list is built; their values choose the selected or open icon of the two option rows.
     */
    boolean largeFont = false;
    boolean useGps = true;
    VApplication app;

    public static Fragment newInstance(){
        return new MenuFragment();
    }

    @Override
    public void onCreate(Bundle savedState) {
        setHasOptionsMenu(true);
        app = (VApplication) getActivity().getApplication();
        super.onCreate(savedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container already holds before this fragment's own view is attached
        // to it.
        container.removeAllViews();
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        lvObjects = (ListView) view.findViewById(R.id.lvObjects);
        // The footer is added with isSelectable false, so taps on it are ignored; its presence
        // also makes the ListView wrap any adapter in a HeaderViewListAdapter, which the GPS
        // toggle relies on.
        lvObjects.addFooterView(inflater.inflate(R.layout.empty_list_view, null, false), null, false);
        lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Group rows never get here because the adapter reports them as disabled, so the
                // cast always sees a clickable item.
                VNavigationItem item = (VNavigationItem) parent.getItemAtPosition(position);
                selectItem(item);
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter is built on every resume, so a login or preference change made on another
        // screen shows up when the drawer comes back to the foreground.
        lvObjects.setAdapter(new NavigationListAdapter(getNaviagationItems()));
    }

    /**
     * Returns the rows in display order. Entries with id 0 and isGroup true are section headers;
     * each other id has its own case in selectItem.
     */
    private VNavigationItem[] getNaviagationItems(){
        ArrayList<VNavigationItem> items = new ArrayList<VNavigationItem>();

        app = (VApplication) getActivity().getApplication();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        useGps = preferences.getBoolean("pref_use_gps", true);
        largeFont = preferences.getBoolean("pref_large_font", false);

        // Both the user row and the login row carry id 1, so either one leads to case 1 in
        // selectItem.
        items.add(new VNavigationItem(0, "Профиль", 0, true));
        if (app.isUserLoggedIn()){

            // pref_user_avatar becomes the icon field; the adapter treats a value above 0 as a
            // remote picture and 0 as a request for the placeholder chosen by pref_user_sex, where
            // 2 selects the female picture and any other value the male one.
            items.add(new UserNavigationItem(
                    preferences.getString("pref_images_url", ""),
                    preferences.getString("pref_user_name", "..."),
                    preferences.getInt("pref_user_avatar", 0),
                    preferences.getInt("pref_user_sex", 1)
            ));
        } else {
            items.add(new VNavigationItem(1, "Войти", R.drawable.ic_action_login, false));
        }

        items.add(new VNavigationItem(0, "Основное", 0, true));
        items.add(new VNavigationItem(13, "Сменить город", R.drawable.ic_action_catalog, false));
        items.add(new VNavigationItem(18, getString(R.string.dashboard), R.drawable.ic_dashboard, false));
        items.add(new VNavigationItem(8, "Избранное", R.drawable.ic_action_favorites, false));
        items.add(new VNavigationItem(7, "Бронирование столиков", R.drawable.ic_booking, false));
        items.add(new VNavigationItem(10, "Уведомления", R.drawable.ic_action_notification, false));
        items.add(new VNavigationItem(2, "Помощь", R.drawable.ic_action_help, false));
        items.add(new VNavigationItem(14, "Пригласить друзей", R.drawable.ic_action_invite_friend, false));
        items.add(new VNavigationItem(17, getString(R.string.our_apps), R.drawable.ic_launcher, false));
        items.add(new VNavigationItem(15, "Не нашли компанию?", R.drawable.ic_action_new_company, false));
        items.add(new VNavigationItem(9, "Улучшайзер", R.drawable.ic_action_develop, false));

        items.add(new VNavigationItem(0, "Опции", 0, true));
        // State is shown through the icon: with pref_large_font false the row gets
        // ic_loadbase_open, and after one tap it gets ic_loadbase_selected.
        items.add(new VNavigationItem(5, "Крупный шрифт", largeFont ? R.drawable.ic_loadbase_selected : R.drawable.ic_loadbase_open, false));
        items.add(new VNavigationItem(6, "Использовать GPS", useGps ? R.drawable.ic_loadbase_selected : R.drawable.ic_loadbase_open, false));

        // A header with an empty name separates the agreement and about rows from the options.
        items.add(new VNavigationItem(0, "", 0, true));
        items.add(new VNavigationItem(3, "Соглашение с пользователем", 0, false));
        items.add(new VNavigationItem(4, "О приложении", 0, false));

        return  items.toArray(new VNavigationItem[items.size()]);
    }

    /**
     * Dispatches on the item id only; both id 1 rows land in the same case.
     */
    private void selectItem(VNavigationItem item) {
        switch (item.getId()) {
            case 1:
                // Without a chosen city, checkCity shows its prompt and returns false, so neither
                // the profile nor the sign-in screen opens.
                if (!checkCity())
                    return;

                // A stored user id above 0 opens that user's profile; 0, the default when the key
                // is missing, opens the sign-in screen instead.
                int id = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("pref_user_id", 0);
                if (id > 0) {
                    getFragmentManager().beginTransaction().replace(R.id.container, ProfileFragment.newInstance(id)).addToBackStack(null).commit();
                } else {
                    Fragment f = AuthFragment.newInstance();
                    getFragmentManager().beginTransaction().replace(R.id.container, f).addToBackStack(null).commit();
                }
                break;

            case 2:
                Intent intent = new Intent(getActivity(), TutorialActivity.class);
                startActivity(intent);
                break;

            case 3: //Соглашение
                getFragmentManager().beginTransaction().replace(R.id.container, LicenceFragment.newInstance()).addToBackStack(null).commit();
                break;

            case 4: //О приложении
                // Fallback shown when the package lookup throws; otherwise it is replaced by the
                // installed versionName.
                String v = "1.0.0";
                try {
                    v =  getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogStyle);
                builder
                    .setTitle(R.string.app_name)
                    .setMessage(getString(R.string.version, v))
                    .setCancelable(true)
                    .setPositiveButton(R.string.close, null)
                .show();
                break;

            case 5: //Крупный шрифт
                largeFont = !largeFont;
                // apply updates the in-memory preferences at once, so the recreated activity
                // already reads the flipped value.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pref_large_font", largeFont).apply();
                // Recreating the activity rebuilds its views, including this drawer list through
                // onResume.
                getActivity().recreate();
                break;

            case 6: //GPS
                useGps = !useGps;
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pref_use_gps", useGps).apply();
                // The stop and the restart come after the save, so location requests start again
                // with the updated preference already stored.
                app.stopRequestLocation();
                app.startRequestLocation();
                // The tapped item's icon is changed in place instead of rebuilding the list.
                // Because of the footer, getAdapter returns the HeaderViewListAdapter wrapper, so
                // the inner adapter is unwrapped to call notifyDataSetChanged.
                item.icon = useGps ? R.drawable.ic_loadbase_selected : R.drawable.ic_loadbase_open;
                ((BaseAdapter) ((HeaderViewListAdapter)lvObjects.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                break;

            case 7:
                if (!checkCity())
                    return;

                // After the city check, a true result from checkOffline also cancels opening
                // StolikiFragment.
                if (VApplication.checkOffline(getActivity()))
                    return;

                getFragmentManager().beginTransaction().replace(R.id.container, StolikiFragment.newInstance()).addToBackStack(null).commit();
                break;

            case 8:
                getFragmentManager().beginTransaction().replace(R.id.container, FavoritesFragment.newInstance()).addToBackStack(null).commit();
                break;

            case 9:
                getFragmentManager().beginTransaction().replace(R.id.container, FeedbackFragment.newInstance()).addToBackStack(null).commit();
                break;

            case 10:
                getFragmentManager().beginTransaction().replace(R.id.container, NotificationsFragment.newInstance()).addToBackStack(null).commit();
                break;

            case 13:
                // This is the same DatabaseFragment call with true that the checkCity dialog uses
                // to pick a city.
                getFragmentManager().beginTransaction().replace(R.id.container, DatabaseFragment.newInstance(true)).addToBackStack(null).commit();
                break;

            case 14:
                // Shares a fixed plain-text invitation through the system chooser, titled with
                // R.string.invite_friends.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Установи классное приложение Выбирай, будь в курсе событий твоего города, покупай билеты, следи за акциями, выбирай лучшее!" + " \nhttp://app.city-guide.example/");
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.invite_friends)));
                break;

            case 15:
                // FeedbackFragment is reused here with argument 1, while id 9 uses its no-argument
                // form.
                getFragmentManager().beginTransaction().replace(R.id.container, FeedbackFragment.newInstance(1)).addToBackStack(null).commit();
                break;

            case 17:
                getFragmentManager().beginTransaction().replace(R.id.container, OurAppsFragment.newInstance()).addToBackStack(null).commit();
                break;

            case 18:
                Intent i = new Intent(getActivity(), DashboardActivity.class);
                i.putExtra("reset", false);
                i.putExtra("loadExist", true);
                // Started through the activity rather than the fragment, so the result returns to
                // the activity's onActivityResult under MainActivity.REQUEST_DASHBOARD.
                getActivity().startActivityForResult(i, MainActivity.REQUEST_DASHBOARD);
                break;
        }
    }

    /**
     * Reports whether pref_database_id holds a value above 0. When it does not, it shows a dialog
     * and returns false at once, without waiting for the user; the positive button later opens the
     * city picker by itself.
     */
    private boolean checkCity(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean citySelected = preferences.getInt("pref_database_id", 0) > 0;
        if (!citySelected){
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(R.string.city_not_select);
            dialog.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    getFragmentManager().beginTransaction().replace(R.id.container, DatabaseFragment.newInstance(true)).addToBackStack(null).commit();
                }
            });
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
        }
        return citySelected;
    }

    /**
     * Holds a fixed array that is replaced, not edited, when the list is rebuilt; the only
     * in-place change is the icon swap in the GPS toggle.
     */
    private class NavigationListAdapter extends BaseAdapter{
        private VNavigationItem[] mVNaviagationItems;

        NavigationListAdapter(VNavigationItem[] vi){
            mVNaviagationItems = vi;
        }

        @Override
        public int getCount() {
            return mVNaviagationItems.length;
        }

        @Override
        public Object getItem(int position) {
            return mVNaviagationItems[position];
        }

        @Override
        public long getItemId(int position) {  return 0;    }

        @Override
        public boolean isEnabled(int position){
            // Header rows are disabled, so clicks on them never reach selectItem.
            return !mVNaviagationItems[position].getIsGroup();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VNavigationItem item = mVNaviagationItems[position];
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView;
            if (item.getIsGroup()){
                rowView = inflater.inflate(R.layout.nav_group_item, parent, false);
                TextView textView = (TextView) rowView.findViewById(R.id.tvGroupName);
                textView.setText(item.getName());
            } else if (item.getIsUser()){
                UserNavigationItem unItem = (UserNavigationItem)item;
                rowView = inflater.inflate(R.layout.navigation_user_item, parent, false);
                TextView nameTextView = (TextView) rowView.findViewById(R.id.tvNavName);
                ImageView imageView = (ImageView) rowView.findViewById(R.id.imgNav);
                nameTextView.setText(item.getName());
                // An avatar number above 0 loads a remote image, and the placeholder for the sex
                // value shows while loading, for an empty URI and on failure.
                if (unItem.getIcon() > 0) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageOnLoading(unItem.getSex() == 2 ? R.drawable.ic_female_photo : R.drawable.ic_male_photo) // resource or drawable
                            .showImageForEmptyUri(unItem.getSex() == 2 ? R.drawable.ic_female_photo : R.drawable.ic_male_photo) // resource or drawable
                            .showImageOnFail(unItem.getSex() == 2 ? R.drawable.ic_female_photo : R.drawable.ic_male_photo) // resource or drawable
                            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .displayer(new RoundedBitmapDisplayer(1000))
                            .build();
                    ImageLoader.getInstance().displayImage(VUtils.getImageUrl(unItem.getUrl(), unItem.getIcon(), ".70x70"), imageView, options);
                } else
                    imageView.setImageResource(unItem.getSex() == 2 ? R.drawable.ic_female_photo : R.drawable.ic_male_photo);
            } else {
                rowView = inflater.inflate(R.layout.navigation_list_item, parent, false);
                TextView nameTextView = (TextView) rowView.findViewById(R.id.tvNavName);
                ImageView imageView = (ImageView) rowView.findViewById(R.id.imgNav);
                nameTextView.setText(item.getName());
                // Items with icon 0, such as the agreement and about rows, hide the image view
                // with GONE, which removes it from the layout.
                if (item.getIcon()>0){
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(item.getIcon());
                }else
                    imageView.setVisibility(View.GONE);

            }
            return rowView;
        }
    }

    /**
     * Plain row model: id drives selectItem, icon is a drawable resource or 0 for none, and
     * isGroup marks section headers.
     */
    private class VNavigationItem {
        private boolean isGroup = false;
        private int id;
        private String name;
        private int icon;

        VNavigationItem (int id, String name, int icon, boolean isGroup){
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.isGroup = isGroup;
        }

        public int getId(){
            return id;
        }

        public boolean getIsGroup(){
            return this.isGroup;
        }

        public String getName(){
            return this.name;
        }

        public int getIcon(){
            return this.icon;
        }

        /**
         * The adapter picks the user layout through this method; only UserNavigationItem overrides
         * it to return true.
         */
        public boolean getIsUser() { return false; };
    }

    /**
     * Signed-in user row: icon holds the avatar number from preferences rather than a drawable,
     * and imageUrl is the base passed to VUtils.getImageUrl.
     */
    private class UserNavigationItem extends VNavigationItem{
        private int sex;//1 - male; 2 - female
        private String imageUrl;

        UserNavigationItem(String imageUrl, String name, int icon, int sex){
            super(1, name, icon, false);
            this.sex = sex;
            this.imageUrl = imageUrl;
        }

        public int getSex(){
            return this.sex;
        }
        public String getUrl(){
            return this.imageUrl;
        }

        @Override
        public boolean getIsUser() { return true; };
    }


    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public boolean doSearch(String text) {
        // Search is not supported; any text returns false.
        return false;
    }

    @Override
    public String getName() {
        return "Меню";
    }

}
