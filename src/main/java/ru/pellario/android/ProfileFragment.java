/*
 * Shows one user's profile as a single list whose rows are built from the server's "userprofile"
 * response and dispatched to other screens by row class and action id. The response is kept in
 * lastResponse, so when the view is recreated the list is rebuilt without a new request. Opening
 * the edit screen clears that cache, and swipe-to-refresh also forces a fetch. On the user's own
 * profile the list adds subscription rows, one row per social network and a logout row. Connecting
 * a network goes through the inherited tryConnectSocial, which reports back through
 * socialAuthorized. Following sends a "followuser" request and then reloads the profile.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.vk.sdk.VKSdk;

import java.util.ArrayList;
import java.util.List;

import me.grantland.twitter.TwitterHelper;

import ru.ok.android.sdk.Odnoklassniki;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.auth.AuthSocialFragment;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.ImgSize;
import ru.pellario.android.entity.ProfileData;

/**
 * Acts both as the pull-to-refresh listener for its own SwipeRefreshLayout and as an IFragmentMenu
 * that supplies a name and title and declines search.
 */
public class ProfileFragment extends AuthSocialFragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu {

    public static final String TAG = "ProfileFragment";

    /**
     * Bundle key under which newInstance stores the profile owner's id, read back in onCreateView.
     */
    private static final String ARG_USER_ID = "user_id";

    /**
     * Row ids carried by the list items and compared in the click handlers and in the adapter. The
     * four ids 4, 5, 6 and 11 mark the social-network rows. The other ids mark action rows, photo
     * rows or the logout row.
     */
    private static final int ACTION_REVIEW = 1;
    private static final int ACTION_CHEKIN = 2;
    private static final int ACTION_PHOTOS = 3;
    private static final int ACTION_FFB = 4;
    private static final int ACTION_FVK = 5;
    private static final int ACTION_FTW = 6;
    private static final int ACTION_FOLLOWS = 7;
    private static final int ACTION_FOLLOWERS = 8;
    private static final int ACTION_COMPANY_SUBSCRIPTION = 9;
    private static final int ACTION_EVENT_SUBSCRIPTION = 10;
    private static final int ACTION_FOK = 11;
    private static final int ACTION_LOGOUT = 12;

    VApplication app;

    /**
     * Last profile response, cached for the life of this fragment instance, so a recreated view
     * can rebuild the list with no network call. It is cleared when the edit screen opens, so the
     * edits are fetched on return.
     */
    JsonObject lastResponse = null;

    String imagesUrl;
    /**
     * currentUserType and currentUserId describe the signed-in user and come from preferences,
     * with 0 when absent. userId is the profile being shown. Comparing currentUserId with userId
     * decides whether own-profile rows, the edit menu and the follow button appear.
     */
    int currentUserType, currentUserId, userId, displayWidth;

    ListView lvProfile;
    ProgressBar pbLoading;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Factory that stores the user id in the arguments. onCreateView reads it from there, so
     * fragments should be created through this method.
     */
    public static Fragment newInstance(int userId) {
        Fragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Without this flag onCreateOptionsMenu is never called, and the edit menu could not
        // appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Reads the signed-in id from preferences here instead of using the field. userId is only
        // set in onCreateView, so it stays 0 if the menu is built before the view.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int currentUserId = preferences.getInt("pref_user_id", 0);

        // The edit menu is inflated only for the user's own profile.
        if (currentUserId == userId) {

            inflater.inflate(R.menu.profile_menu, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.itEdit) {

            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, ProfileEditFragment.newInstance())
                    .addToBackStack(null)
                    .commit();

            // Clearing the cache makes onCreateView call refreshInternal when the user comes back
            // from editing, instead of redrawing the old data.
            lastResponse = null;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Empties the container of any views still in it before inflating. Passing attachToRoot
        // false lets the fragment system attach the returned view.
        container.removeAllViews();
        View rootView = inflater.inflate(R.layout.profile_layout, container, false);

        Bundle bundle = this.getArguments();
        // Must be set before refreshInternal or dataLoaded runs, because the request parameter and
        // the own-profile checks both use it.
        userId = bundle.getInt(ARG_USER_ID);

        app = (VApplication) getActivity().getApplication();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Base address for photo URLs, passed to VUtils.getImageUrl. It is an empty string when
        // the preference is missing.
        imagesUrl = preferences.getString("pref_images_url", "");
        currentUserType = preferences.getInt("pref_user_type", 0);
        currentUserId = preferences.getInt("pref_user_id", 0);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swlProfile);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);

        lvProfile = (ListView) rootView.findViewById(R.id.lvProfile);
        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Screen width in pixels. The adapter uses it to decide how many photo thumbnails fit in
        // one row.
        displayWidth = displaymetrics.widthPixels;

        View vListSpace = inflater.inflate(R.layout.empty_list_view, null, false);
        // Spacer footer added as not selectable. Its position is past the adapter's items, so
        // clicks on it reach no row class below.
        lvProfile.addFooterView(vListSpace, null, false);

        // Dispatches a tap by the class of the row object: a photo strip, a social-network row or
        // an action row. Header and label rows match none of the branches and do nothing.
        lvProfile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentManager fragmentManager = getFragmentManager();
                Object item = parent.getItemAtPosition(position);

                // A photo row opens the gallery only when it has photos. It passes a JSON object
                // shaped as {"Images":[{"ImageId":id,"Description":""},…]}, with one entry per
                // photo id in server order.
                if (item instanceof CommonClasses.UserPhotos) {

                    CommonClasses.UserPhotos userPhotos = (CommonClasses.UserPhotos) item;
                    if (userPhotos.getCount() > 0) {

                        JsonObject jsonObject = new JsonObject();
                        JsonArray jsonArray = new JsonArray();

                        int[] imageIds = userPhotos.getImages();

                        for (int i = 0; i < imageIds.length; i++) {

                            JsonObject child = new JsonObject();
                            child.addProperty("ImageId", imageIds[i]);
                            child.addProperty("Description", "");

                            jsonArray.add(child);
                        }

                        jsonObject.add("Images", jsonArray);

                        fragmentManager.beginTransaction()
                                .replace(R.id.container, GalleryFragment.newInstance(jsonObject))
                                .addToBackStack(null)
                                .commit();
                    }
                } else if (item instanceof CommonClasses.UserFriends) {

                    CommonClasses.UserFriends userFriends = (CommonClasses.UserFriends) item;

                    // Each network row first checks whether that SDK has a session. If not, it
                    // starts the connect flow with the network's method number (Facebook 3, VK 1,
                    // Twitter 2, Odnoklassniki 4) and returns. The flow ends in socialAuthorized.
                    if (userFriends.getId() == ACTION_FFB && AccessToken.getCurrentAccessToken() == null) {
                        tryConnectSocial(3, "Facebook");
                        return;
                    }
                    if (userFriends.getId() == ACTION_FVK && !VKSdk.isLoggedIn()) {
                        tryConnectSocial(1, "ВКонтакте");
                        return;
                    }
                    if (userFriends.getId() == ACTION_FTW && !TwitterHelper.getInstance().isSessionValid()) {
                        tryConnectSocial(2, "Twitter");
                        return;
                    }
                    if (userFriends.getId() == ACTION_FOK && !VApplication.isOdnoklassnikiLoginIn(getActivity())) {
                        tryConnectSocial(4, "Одноклассники");
                        return;
                    }

                    // Once connected, the Facebook, VK and Odnoklassniki rows open the friends
                    // list for their method number. The Twitter row has no navigation branch, so a
                    // tap on a connected Twitter row does nothing.
                    if (userFriends.getId() == ACTION_FFB) {
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, FriendsSocialFragment.newInstance(3))
                                .addToBackStack(null)
                                .commit();
                    }

                    if (userFriends.getId() == ACTION_FVK) {
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, FriendsSocialFragment.newInstance(1))
                                .addToBackStack(null)
                                .commit();
                    }

                    if (userFriends.getId() == ACTION_FOK) {
                        fragmentManager.beginTransaction()
                                .replace(R.id.container, FriendsSocialFragment.newInstance(4))
                                .addToBackStack(null)
                                .commit();
                    }
                } else if (item instanceof CommonClasses.UserActions) {

                    CommonClasses.UserActions userActions = (CommonClasses.UserActions) item;

                    // Reviews and check-ins open only when their count is above zero. The check-in
                    // screen receives the whole cached response serialized as a string, not just
                    // the check-in array.
                    if (userActions.getCount() > 0) {

                        if (userActions.getId() == ACTION_REVIEW) {

                            fragmentManager.beginTransaction()
                                    .replace(R.id.container, ReviewListFragment.newInstance(userId))
                                    .addToBackStack(null)
                                    .commit();
                        } else if (userActions.getId() == ACTION_CHEKIN) {

                            fragmentManager.beginTransaction()
                                    .replace(R.id.container, CheckinListFragment.newInstance(lastResponse.toString()))
                                    .addToBackStack(null)
                                    .commit();
                        }
                    }

                    // These rows navigate whatever their count is, including the -1 subscription
                    // rows and zero follow counts.
                    if (userActions.getId() == ACTION_FOLLOWS) {

                        fragmentManager.beginTransaction()
                                .replace(R.id.container, FollowsListFragment.newInstance())
                                .addToBackStack(null)
                                .commit();
                    } else if (userActions.getId() == ACTION_FOLLOWERS) {

                        fragmentManager.beginTransaction()
                                .replace(R.id.container, FollowersListFragment.newInstance())
                                .addToBackStack(null)
                                .commit();
                    } else if (userActions.getId() == ACTION_COMPANY_SUBSCRIPTION) {

                        fragmentManager.beginTransaction()
                                .replace(R.id.container, CompanySubscriptionsFragment.newInstance())
                                .addToBackStack(null)
                                .commit();
                    } else if (userActions.getId() == ACTION_EVENT_SUBSCRIPTION) {

                        fragmentManager.beginTransaction()
                                .replace(R.id.container, EventsReminderFragment.newInstance())
                                .addToBackStack(null)
                                .commit();
                    } else if (userActions.getId() == ACTION_LOGOUT) {

                        // Logout asks for confirmation first. On "yes" it calls
                        // MainActivity.doLogout and then pops the back stack to leave this profile
                        // screen.
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogStyle);
                        alert.setMessage(R.string.do_logout);
                        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                MainActivity.doLogout(getActivity());
                                getFragmentManager().popBackStack();
                            }
                        });

                        alert.setNegativeButton(R.string.no, null);
                        alert.show();
                    }
                }
            }
        });

        // A long press on a connected network row offers to disconnect it. If the stored user type
        // equals that network's method number, a press_exit toast appears instead of the dialog.
        // Returning true consumes the press. Any other row returns false and gets default
        // handling.
        lvProfile.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                Object item = parent.getItemAtPosition(position);
                if (item instanceof CommonClasses.UserFriends) {

                    CommonClasses.UserFriends userFriends = (CommonClasses.UserFriends) item;

                    if (userFriends.getId() == ACTION_FFB && AccessToken.getCurrentAccessToken() != null) {

                        if (currentUserType == 3)
                            Toast.makeText(getActivity(), R.string.press_exit, Toast.LENGTH_LONG).show();
                        else doDisableSocial(3, "Facebook");

                        return true;
                    }
                    if (userFriends.getId() == ACTION_FVK && VKSdk.isLoggedIn()) {

                        if (currentUserType == 1)
                            Toast.makeText(getActivity(), R.string.press_exit, Toast.LENGTH_LONG).show();
                        else doDisableSocial(1, "ВКонтакте");

                        return true;
                    }
                    if (userFriends.getId() == ACTION_FTW && TwitterHelper.getInstance().isSessionValid()) {

                        if (currentUserType == 2)
                            Toast.makeText(getActivity(), R.string.press_exit, Toast.LENGTH_LONG).show();
                        else doDisableSocial(2, "Twitter");

                        return true;
                    }
                    if (userFriends.getId() == ACTION_FOK && VApplication.isOdnoklassnikiLoginIn(getActivity())) {

                        if (currentUserType == 4)
                            Toast.makeText(getActivity(), R.string.press_exit, Toast.LENGTH_LONG).show();
                        else doDisableSocial(4, "Одноклассники");

                        return true;
                    }
                }

                return false;
            }
        });


        // This method runs again whenever the fragment returns from the back stack. The cache
        // avoids a refetch unless it was cleared by the edit menu or never filled.
        if (lastResponse != null) {

            dataLoaded(lastResponse);
        } else {
            refreshInternal();
        }

        return rootView;
    }

    /**
     * Adapter over a fixed array of mixed row objects. The class of each object picks the layout
     * and the binding.
     */
    private class ProfileAdapter extends BaseAdapter {

        Context context;
        LayoutInflater inflater;
        Object[] itemsArray;

        ProfileAdapter(Context context, Object[] itemsArray) {

            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.itemsArray = itemsArray;
        }

        @Override
        public int getCount() {

            // The count covers only the array. The spacer footer is added by the ListView outside
            // this adapter.
            return itemsArray.length;
        }

        @Override
        public Object getItem(int position) {

            return itemsArray[position];
        }

        @Override
        public long getItemId(int position) {

            // The row position doubles as its id, because the rows have no stable ids of their
            // own.
            return position;
        }

        /**
         * Inflates a new view on every call and never reuses convertView, because the layout
         * changes with the row class.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Object item = getItem(position);

            View view;

            // Header row with the name, city, sex, avatar and follow toggle.
            if (item instanceof ProfileData) {

                ProfileData profileData = (ProfileData) item;

                view = inflater.inflate(R.layout.profile_item, parent, false);

                TextView tvCity = (TextView) view.findViewById(R.id.tvCityName);
                TextView tvFullName = (TextView) view.findViewById(R.id.tvFullName);
                TextView tvSex = (TextView) view.findViewById(R.id.tvSex);
                ImageView imgProfile = (ImageView) view.findViewById(R.id.imgProfile);
                TextView tvFollowed = (TextView) view.findViewById(R.id.tvFollowed);

                tvCity.setText(String.format("Город:\n%s", profileData.getCity()));
                tvFullName.setText(profileData.getFullName());
                tvSex.setText(String.format("Пол:\n%s", profileData.getSexLabel()));

                // User types 1 and 2 hide the city and sex lines entirely.
                if (profileData.getType() == 1 || profileData.getType() == 2) {

                    tvCity.setVisibility(View.GONE);
                    tvSex.setVisibility(View.GONE);
                }

                // The follow toggle is hidden on the user's own profile. Otherwise its label
                // follows isFollowed, and a tap calls doFollowUser, which flips the state on the
                // server and reloads.
                if (currentUserId == userId) {

                    tvFollowed.setVisibility(View.GONE);
                } else {

                    tvFollowed.setVisibility(View.VISIBLE);
                    tvFollowed.setText(profileData.isFollowed() ? "Отписаться" : "Подписаться");

                    tvFollowed.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            doFollowUser();
                        }
                    });
                }

                // Type 4 always shows a fixed drawable. A positive avatar id loads the remote
                // image, with a placeholder picked by sex (2 gives the female drawable, anything
                // else the male one). Otherwise only that placeholder is shown.
                if (profileData.getType() == 4) {
                    imgProfile.setImageResource(R.drawable.ic_redaktor_photo);
                } else if (profileData.getAvatar() > 0) {

                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageOnLoading(profileData.getSex() == 2 ? R.drawable.ic_female_photo : R.drawable.ic_male_photo)
                            .showImageForEmptyUri(profileData.getSex() == 2 ? R.drawable.ic_female_photo : R.drawable.ic_male_photo)
                            .showImageOnFail(profileData.getSex() == 2 ? R.drawable.ic_female_photo : R.drawable.ic_male_photo)
                            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .cacheInMemory(true).cacheOnDisk(true)
                            .displayer(new RoundedBitmapDisplayer(1000))
                            .build();

                    ImageLoader.getInstance().displayImage(profileData.getImgUrl(), imgProfile, options);
                } else {
                    imgProfile.setImageResource(profileData.getSex() == 2 ? R.drawable.ic_female_photo : R.drawable.ic_male_photo);
                }

            } else if (item instanceof CommonClasses.UserPhotos) {

                CommonClasses.UserPhotos userPhotos = (CommonClasses.UserPhotos) item;

                view = inflater.inflate(R.layout.user_photos_item, parent, false);

                TextView tvActionName = (TextView) view.findViewById(R.id.tvActionName);
                TextView tvActionCount = (TextView) view.findViewById(R.id.tvActionsCount);
                ImageView imgArrow = (ImageView) view.findViewById(R.id.imgRightArrow);
                LinearLayout llPhotos = (LinearLayout) view.findViewById(R.id.llPhotosLayout);

                tvActionName.setText(userPhotos.getName());
                tvActionCount.setText(String.format("Количество: %d", userPhotos.getCount()));
                imgArrow.setVisibility(userPhotos.getCount() > 0 ? View.VISIBLE : View.GONE);

                int[] userPhotoIds = userPhotos.getImages();

                // Thumbnails are 100 px with 10 px allowed between them. On a 1080 px screen, 1080
                // / 110 gives 9 slots, then the count is capped at the number of photos. With 4
                // photos, 4 thumbnails are drawn, and with none the loop is skipped.
                int itemSize = 100;
                int itemsOnRow = displayWidth / (itemSize + 10);

                if (itemsOnRow > userPhotoIds.length)
                    itemsOnRow = userPhotoIds.length;

                int userImageId;
                for (int index = 0; index < itemsOnRow; index++) {
                    userImageId = userPhotoIds[index];

                    ImageView stImage = new ImageView(context);
                    // The 5 px padding on each side leaves a 90 px image inside each 100 px
                    // square.
                    stImage.setPadding(5, 5, 5, 5);
                    stImage.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));

                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.ic_image_loading)
                            .showImageForEmptyUri(R.drawable.ic_image_fail)
                            .showImageOnFail(R.drawable.ic_image_fail)
                            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .cacheInMemory(true).cacheOnDisk(true)
                            .displayer(new RoundedBitmapDisplayer(1000))
                            .build();

                    // Each thumbnail URL is built from the stored base address, the photo id and
                    // ImgSize.S100.
                    ImageLoader.getInstance().displayImage(VUtils.getImageUrl(imagesUrl, userImageId, ImgSize.S100), stImage, options);

                    llPhotos.addView(stImage);
                }
            } else if (item instanceof CommonClasses.UserFriends) {

                CommonClasses.UserFriends userFriends = (CommonClasses.UserFriends) item;

                view = inflater.inflate(R.layout.user_friends_item, parent, false);

                TextView tvActionName = (TextView) view.findViewById(R.id.tvActionName);
                View imgArrow = view.findViewById(R.id.imgRightArrow);
                ImageView ivChecked = (ImageView) view.findViewById(R.id.ivChecked);

                tvActionName.setText(userFriends.getName());
                // The arrow appears only on the three network rows that can open a friends list.
                // INVISIBLE keeps the Twitter row's layout aligned with the others.
                imgArrow.setVisibility(userFriends.getId() == ACTION_FFB || userFriends.getId() == ACTION_FVK || userFriends.getId() == ACTION_FOK ? View.VISIBLE : View.INVISIBLE);
                // The check mark reflects getCount() > 0, which dataLoaded fills from each SDK's
                // session state at list-build time.
                ivChecked.setImageResource(userFriends.getCount() > 0 ? R.drawable.ic_loadbase_selected : R.drawable.ic_loadbase_open);
            } else if (item instanceof CommonClasses.UserLabel) {

                CommonClasses.UserLabel userActions = (CommonClasses.UserLabel) item;

                // The label layout's root view is itself the TextView, hence the direct cast.
                view = inflater.inflate(R.layout.user_label_item, parent, false);
                ((TextView) view).setText(userActions.getName());
            } else {

                // Every row not matched above is cast to UserActions, so any new row class needs
                // its own branch before this one.
                CommonClasses.UserActions userActions = (CommonClasses.UserActions) item;

                view = inflater.inflate(R.layout.user_actions_item, parent, false);

                TextView tvActionName = (TextView) view.findViewById(R.id.tvActionName);
                TextView tvActionCount = (TextView) view.findViewById(R.id.tvActionsCount);
                ImageView imgArrow = (ImageView) view.findViewById(R.id.imgRightArrow);

                tvActionName.setText(userActions.getName());

                // Count -2 marks a row with no counter and no arrow, used by logout. Count -1
                // marks the subscription rows, which show an arrow but no counter. Both get 7dp of
                // top and bottom padding in place of the hidden count line, for example 14 px at
                // density 2.0.
                if (userActions.getCount() == -2) {

                    tvActionName.setPadding(tvActionName.getPaddingLeft(), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, context.getResources().getDisplayMetrics())
                            , 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, context.getResources().getDisplayMetrics()));

                    tvActionCount.setVisibility(View.GONE);
                    imgArrow.setVisibility(View.GONE);
                } else if (userActions.getCount() == -1) { // Блок подписки на компании

                    tvActionName.setPadding(tvActionName.getPaddingLeft(), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, context.getResources().getDisplayMetrics())
                            , 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, context.getResources().getDisplayMetrics()));

                    tvActionCount.setVisibility(View.GONE);
                    imgArrow.setVisibility(View.VISIBLE);
                } else {
                    tvActionCount.setText(String.format("Количество: %d", userActions.getCount()));
                    // The arrow appears whenever the row can be opened, which matches the click
                    // handler's rules. That means a positive count, or the follows and followers
                    // rows even when their count is 0.
                    imgArrow.setVisibility(userActions.getCount() > 0 || userActions.getId() == ACTION_FOLLOWS || userActions.getId() == ACTION_FOLLOWERS ? View.VISIBLE : View.GONE);
                }
            }

            return view;
        }
    }

    /**
     * Waits 1000 ms on a Handler bound to the calling thread before re-showing the spinner and
     * reloading. The spinner is cleared in onError or at the end of dataLoaded.
     */
    @Override
    public void onRefresh() {

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                swipeRefreshLayout.setRefreshing(true);
                refreshInternal();
            }
        }, 1000);
    }

    /**
     * Called when a connect flow started from this screen succeeds. Twitter (2) only redraws the
     * list so its row shows as connected. VK (1), Facebook (3) and Odnoklassniki (4) go straight
     * to that network's friends list. The superclass is notified last.
     */
    @Override
    protected void socialAuthorized(int method) {

        if (method == 2) {

            if (lastResponse != null) {

                dataLoaded(lastResponse);
            } else {

                refreshInternal();
            }
        } else if (method == 1) {

            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, FriendsSocialFragment.newInstance(method))
                    .addToBackStack(null)
                    .commit();
        } else if (method == 3) {

            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, FriendsSocialFragment.newInstance(method))
                    .addToBackStack(null)
                    .commit();
        } else if (method == 4) {

            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, FriendsSocialFragment.newInstance(method))
                    .addToBackStack(null)
                    .commit();
        }

        super.socialAuthorized(method);
    }

    /**
     * Asks the server for the profile with one parameter, "uid:<userId>". needResult returns true,
     * so a result is expected, and the response goes to dataLoaded.
     */
    private void refreshInternal() {

        VAPIServer.request(new AsyncConnectCallback(getActivity()) {

            @Override
            public JsonObject getRequest() {

                JsonObject request = new JsonObject();

                JsonArray parameters = new JsonArray();
                parameters.add(new JsonPrimitive("uid:" + userId));

                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Request", "userprofile");
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", parameters);
                request.addProperty("ApplicationType", 0);

                return request;
            }

            @Override
            protected boolean needResult() {
                return true;
            }

            @Override
            public void onError(String errorMessage) {

                // The callback may arrive after the fragment is detached. Without an activity, the
                // toast and the view changes are skipped.
                if (getActivity() == null) return;

                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                pbLoading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onCompleted(JsonObject response) {

                if (getActivity() == null) return;

                dataLoaded(response);
            }
        });
    }

    /**
     * Stores the response before the detach check, so a reply that arrives while no view exists
     * still fills the cache for the next onCreateView.
     */
    private void dataLoaded(JsonObject response) {

        lastResponse = response;

        if (getActivity() == null) return;

        // Every field read here must be present and non-null except CityName, which turns JSON
        // null into an empty string. A missing key makes get return null, and the next call on it
        // throws.
        int avatar = response.get("Avatar").getAsInt();
        String city = response.get("CityName").isJsonNull() ? "" : response.get("CityName").getAsString();
        int sex = response.get("Sex").getAsInt();
        String nickName = response.get("Nick").getAsString();
        JsonArray reviews = response.get("Reviews").getAsJsonArray();
        JsonArray chekins = response.get("Chekins").getAsJsonArray();
        JsonArray images = response.get("Images").getAsJsonArray();
        int type = response.get("UserType").getAsInt();
        boolean isFollowed = response.get("Followed").getAsBoolean();
        int followsCount = response.get("FollowsCount").getAsInt();
        int followersCount = response.get("FollowsOnMeCount").getAsInt();

        // Copies the image id array into an int array, in server order, for the photo row and the
        // gallery.
        int[] userPhotos = new int[images.size()];
        for (int j = 0; j < images.size(); j++) {

            userPhotos[j] = images.get(j).getAsInt();
        }

        // Row order is header, reviews, check-ins, photos. Someone else's profile ends there with
        // four rows. The own profile appends a subscriptions label, four subscription rows, a
        // networks label, four network rows and, when signed in, a blank label and logout.
        List<Object> list = new ArrayList<>();
        list.add(new ProfileData(userId, city, sex, type, avatar, VUtils.getImageUrl(imagesUrl, avatar, ImgSize.S100x100), nickName, isFollowed));
        list.add(new CommonClasses.UserActions(ACTION_REVIEW, "Отзывы", reviews.size()));
        list.add(new CommonClasses.UserActions(ACTION_CHEKIN, "Чекины", chekins.size()));
        list.add(new CommonClasses.UserPhotos(ACTION_PHOTOS, "Фотографии", images.size(), userPhotos));
        if(currentUserId == userId) {
            list.add(new CommonClasses.UserLabel("Подписки"));
            list.add(new CommonClasses.UserActions(ACTION_FOLLOWS, "Мои подписки", followsCount));
            list.add(new CommonClasses.UserActions(ACTION_FOLLOWERS, "Мои подписчики", followersCount));
            // -1 tells the adapter to hide the counter and keep the arrow on these rows.
            list.add(new CommonClasses.UserActions(ACTION_COMPANY_SUBSCRIPTION, "Подписки на компании", -1));
            list.add(new CommonClasses.UserActions(ACTION_EVENT_SUBSCRIPTION, "Подписки на события", -1));

            list.add(new CommonClasses.UserLabel("Социальные сети"));
            // Each network's connected state is read live from its SDK on every rebuild. That is
            // why redrawing from the cache after connecting or disconnecting updates the check
            // marks.
            list.add(new CommonClasses.UserFriends(ACTION_FVK, "Друзья в Вконтакте", VKSdk.isLoggedIn()));
            list.add(new CommonClasses.UserFriends(ACTION_FFB, "Друзья в Facebook", AccessToken.getCurrentAccessToken() != null));
            list.add(new CommonClasses.UserFriends(ACTION_FTW, "Друзья в Twitter", TwitterHelper.getInstance().isSessionValid()));
            list.add(new CommonClasses.UserFriends(ACTION_FOK, "Друзья в OK", VApplication.isOdnoklassnikiLoginIn(getActivity())));

            // The logout row, and the blank label above it, appear only when the application
            // reports a signed-in user.
            if(app.isUserLoggedIn()) {

                list.add(new CommonClasses.UserLabel(""));
                list.add(new CommonClasses.UserActions(ACTION_LOGOUT, "Выход", -2));
            }
        }

        if(getActivity() == null) return;
        // Each load installs a new adapter and replaces the whole list. The scroll position resets
        // as a result.
        lvProfile.setAdapter(new ProfileAdapter(getActivity(), list.toArray()));

        pbLoading.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Confirms a disconnect in a dialog that cannot be dismissed by back or an outside tap. Only
     * the positive button calls disableSocial.
     */
    private void doDisableSocial(final int method, String socialLabel) {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogStyle);
        alert.setTitle(socialLabel);
        alert.setMessage(R.string.disconnect_social);
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                disableSocial(method);
            }
        });

        alert.setNegativeButton(R.string.cancel, null);
        alert.show();
    }

    /**
     * Ends the chosen SDK session: 2 Twitter, 1 VK, 3 Facebook, 4 Odnoklassniki. Any exception
     * from the Twitter logout is printed and the redraw still runs.
     */
    private void disableSocial(int method) {

        if (method == 2) {
            try {
                TwitterHelper.getInstance().logout(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (method == 1) {
            VKSdk.logout();
        } else if (method == 3) {
            LoginManager.getInstance().logOut();
        } else if (method == 4) {
            Odnoklassniki.getInstance().clearTokens();
        }

        // Redrawing rebuilds the network rows from live SDK state, so the disconnected network
        // loses its check mark. A fetch is needed only if no response is cached.
        if (lastResponse != null) {

            dataLoaded(lastResponse);
        } else {

            refreshInternal();
        }
    }

    /**
     * The early return for the user's own profile matches the hidden follow button. A signed-out
     * user gets the need_login toast and no request. Otherwise a spinner shows while the request
     * is sent.
     */
    private void doFollowUser() {

        if (currentUserId == userId) {

            return;
        }


        if (!app.isUserLoggedIn()) {

            Toast.makeText(getActivity(), R.string.need_login, Toast.LENGTH_LONG).show();
            return;
        }

        pbLoading.setVisibility(View.VISIBLE);

        VAPIServer.request(new AsyncConnectCallback(getActivity()) {

            @Override
            public JsonObject getRequest() {

                JsonObject request = new JsonObject();

                JsonArray parameters = new JsonArray();
                // The target user is passed as a single "to_user_id:<id>" parameter, in the same
                // prefix:value form as the profile request.
                parameters.add(new JsonPrimitive("to_user_id:" + userId));

                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Request", "followuser");
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", parameters);
                request.addProperty("ApplicationType", 0);

                return request;
            }

            @Override
            public void onError(String errorMessage) {

                if (getActivity() == null) return;

                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                pbLoading.setVisibility(View.GONE);
            }

            @Override
            public void onCompleted(JsonObject response) {

                if (getActivity() == null) return;

                pbLoading.setVisibility(View.GONE);

                // Records the follow as an analytics event whose value is the followed user's id.
                app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Функции")
                        .setAction("followuser")
                        .setLabel("Подписка на пользователя")
                        .setValue(userId)
                        .build());

                // Reloads the profile, so the new Followed flag flips the button label and the
                // follow counts update.
                refreshInternal();
            }
        });
    }

    /**
     * Screen name for the host's menu. getTitle returns the same string.
     */
    @Override
    public String getName() {

        return "Профиль";
    }

    @Override
    public String getTitle() {
        return getName();
    }

    /**
     * This screen offers no search. Returning false reports that the text was not handled.
     */
    @Override
    public boolean doSearch(String text) {
        return false;
    }
}
