/*
 * Shows one company's profile card as a header above a pull-to-refresh review list. The data comes
 * from one companyinfo_v3 request. onCreateView finds the views and wires their click handlers,
 * then either re-renders the cached lastResponse or calls refreshInternal. The request's prepare
 * step builds companyInfo, and dataLoaded then fills the header, the floating quick-action menu,
 * the sliders and the review adapter from companyInfo and the raw response arrays. Most handlers
 * read companyInfo, so they expect dataLoaded to have run first. Photo capture keeps its target
 * path in lastPhotoFile, which survives saved state until onActivityResult passes the files to the
 * upload dialog.
 */
package ru.pellario.android;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.calendar.ExpandableTextView;
import com.aldelia.raja.popup.ActionItem;
import com.aldelia.raja.popup.QuickAction;
import com.facebook.AccessToken;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.callback.CompletedCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.viewpagerindicator.CirclePageIndicator;
import com.vk.sdk.VKSdk;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import ru.pellario.android.adapters.ReviewListAdapter;
import ru.pellario.android.adapters.SimilarsAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.auth.AuthSocialFragment;
import ru.pellario.android.classes.BackgroundSender;
import ru.pellario.android.classes.IFragmentAction;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.ImgSize;
import ru.pellario.android.classes.InternalURLSpan;
import ru.pellario.android.classes.LinkTouchMovementMethod;
import ru.pellario.android.classes.NestedListView;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.classes.ReportAction;
import ru.pellario.android.classes.ScaleImageLoadingListener;
import ru.pellario.android.classes.SmartViewPager;
import ru.pellario.android.classes.URLSpanNoUnderline;
import ru.pellario.android.classes.VerticalAlertDialogBuilder;
import ru.pellario.android.entity.Category;
import ru.pellario.android.entity.CompanyInfo;
import ru.pellario.android.entity.FirmInfo;
import ru.pellario.android.entity.FoodListItem;
import ru.pellario.android.entity.MetroItem;
import ru.pellario.android.entity.ReviewListItem;
import ru.pellario.android.entity.Routine;
import ru.pellario.android.entity.ShowcaseListItem;
import ru.pellario.android.entity.SimilarCompany;
import ru.pellario.android.entity.SliderItem;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Besides being the swipe layout's refresh listener, the fragment is the OnItemInfoListener handed
 * to SimilarsAdapter, so taps on similar companies arrive in doItemInfo.
 */
public class CompanyFragment extends AuthSocialFragment implements SwipeRefreshLayout.OnRefreshListener, OnItemInfoListener, IFragmentMenu, IFragmentAction {
	public final static String TAG = "CompanyFragment";

	private final static String ARG_COMPANY_ID = "company_id";
	private final static String ARG_CATEGORY_ID = "category_id";
	/**
	 * Bundle key for the camera output path. The path has to outlive a saved-state cycle because
	 * the camera app runs while this fragment's activity may be recreated.
	 */
	private final static String STATE_LAST_PHOTO_FILE = "last_photo_file";

	/**
	 * Both ids are read from the arguments bundle in onCreateView. companyId is also passed
	 * negated to the taxi "here" option and to the events list.
	 */
	int categoryId, companyId;
	/**
	 * Base image URL from shared preferences; every adapter here builds its image URLs from it.
	 */
	String imagesUrl;
	
	View pbLoading;
	RelativeLayout layoutSlider;
	CirclePageIndicator sliderIndicator;
	SmartViewPager vpSlider;
	ViewPager showcasePager;
	TextView btnSubscribe, tvCategories, tvBranchCount, tvReviewCount, tvDistance,
    		 tvCompanyName, tvAddress, btnShowMetro, btnDashboard, tvWorkTime;
	RatingBar ratingCompany;
	ImageButton routineExpand;
	ExpandableTextView tvDescription;
	LinearLayout layoutBranch, layoutBestPhotos, layoutMetro, layoutRoutine,
		layoutRoutineWeek, companyLayout;
    View btnShowOnMap;
	View btnBuildNaviPath;
	TextView btnShowEvents;
	View tvSpecialLabel;
	LinearLayout layoutSimilars;
	SmartViewPager similars;
	CirclePageIndicator similarsIndicator;
	View btnTaxi;
	View btnShowPhotos;
	TextView tvBooking, tvWeb, tvTelephone, tvIsWorkNow, tvAnnouncement;
	SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Company name set by dataLoaded and used as the action bar title, as getTitle's result and as
     * the label of a new dashboard preset; it stays null until the first load, and getTitle falls
     * back to a fixed caption in that case.
     */
    String label;
    CompanyInfo companyInfo;
    /**
     * quickAction is rebuilt by initializeAction on every dataLoaded call; quickActionPhoto is its
     * nested menu for choosing between camera and gallery.
     */
    QuickAction quickAction, quickActionPhoto;
    VApplication app;
    /**
     * List scroll state captured in onPause and applied at the end of dataLoaded, so coming back
     * from another screen keeps the reviews where they were.
     */
    int selectedIndex, selectedTop;
    NestedListView lvCompanyInfoList;
    /**
     * True only until the first QuickAction is built, so later rebuilds after a refresh skip the
     * opening animation.
     */
    boolean animate = true;
	ImageView menu;
	/**
	 * Read once per view creation; it is sent with the request and also decides whether the
	 * distance label is shown.
	 */
	GeoPoint myLocation;
    /**
     * Kept so dataLoaded can search the surrounding coordinator layout for the main action button.
     */
    ViewGroup container;

	private static final int REQUEST_TAKE_PHOTO = 1;
	private static final int REQUEST_GALLERY_PHOTO = 2;
    /**
     * Path of the file the camera app is asked to write, or of the last chosen image once the
     * upload dialog opens.
     */
    String lastPhotoFile;
    
    /**
     * Backing list of the review adapter; list positions map into it after subtracting the header
     * count.
     */
    ArrayList<ReviewListItem> reviewItems = new ArrayList<>();
	/**
	 * Starts from the local database and is flipped by the favorites callbacks; it picks both the
	 * label and the selected state of the favorites action.
	 */
	boolean inFavorites = false;

	/**
	 * Last companyinfo response; on a return from the back stack it lets onCreateView render
	 * without a new request.
	 */
	JsonObject lastResponse = null;
	/**
	 * Set to true by refreshInternal and to false by dataLoaded. When it is false, dataLoaded
	 * rebuilds the adapter over the existing reviewItems instead of parsing the review ids again.
	 */
	boolean reloadReviews = true;
    
    public CompanyFragment() { }

	/**
	 * Stores both ids as arguments, so they outlive fragment recreation and are read back in
	 * onCreateView.
	 */
	public static Fragment newInstance(int companyId, int categoryId) {
		Fragment fragment = new CompanyFragment();
		Bundle args = new Bundle();

		args.putInt(ARG_COMPANY_ID, companyId);
		args.putInt(ARG_CATEGORY_ID, categoryId);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the fragment takes part in the options menu from the
		// start.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// The current value is the fallback, so a bundle without the key leaves lastPhotoFile
		// unchanged.
		if (savedInstanceState != null) lastPhotoFile = savedInstanceState.getString(STATE_LAST_PHOTO_FILE, lastPhotoFile);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_LAST_PHOTO_FILE, lastPhotoFile);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.event_fragment_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Collapses the search action view each time the menu is prepared, so an expanded search
		// field is not carried onto this screen.
		if (menu.findItem(R.id.search) != null)
			menu.findItem(R.id.search).collapseActionView();
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.container = container;
		// Empties the container before inflating. The layout is inflated with attachToRoot false
		// because the fragment manager attaches the returned view.
		container.removeAllViews();
		View layout = inflater.inflate(R.layout.company_and_review_layuot, container, false);
		app = (VApplication) getActivity().getApplication();

        // Arguments are read here rather than in onCreate, so they are reloaded every time the
        // view is recreated.
        companyId = getArguments().getInt(ARG_COMPANY_ID);
        categoryId = getArguments().getInt(ARG_CATEGORY_ID);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		imagesUrl = sp.getString("pref_images_url", "");
		// Captures the location once; later location changes are not seen until the view is
		// rebuilt.
		myLocation = VApplication.getLocation();
		
		swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swlCompany);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(
        		R.color.v_blue_50alpha,
                R.color.v_blue,
                R.color.v_darkblue,
                R.color.v_white);

		lvCompanyInfoList = (NestedListView) layout.findViewById(R.id.lvCompanyInfoList);
		pbLoading = layout.findViewById(R.id.pbLoading);
		
		// Inflated without a parent because it becomes the list header below and scrolls together
		// with the reviews.
		View companyLayout = LayoutInflater.from(getActivity()).inflate(R.layout.company_layout, null);
		this.companyLayout = (LinearLayout) companyLayout;
		layoutSlider = (RelativeLayout) companyLayout.findViewById(R.id.layoutSlider);
		sliderIndicator = (CirclePageIndicator) companyLayout.findViewById(R.id.sliderIndicator);
		vpSlider = (SmartViewPager) companyLayout.findViewById(R.id.vpSlider);
		tvCategories = (TextView) companyLayout.findViewById(R.id.tvCategories);
		ratingCompany = (RatingBar) companyLayout.findViewById(R.id.ratingCompany);
		tvReviewCount = (TextView) companyLayout.findViewById(R.id.tvReviewCount);
		tvDistance = (TextView) companyLayout.findViewById(R.id.tvDistance);
		tvCompanyName = (TextView) companyLayout.findViewById(R.id.tvCompanyName);
		tvAddress = (TextView) companyLayout.findViewById(R.id.tvAddress);
		btnTaxi = companyLayout.findViewById(R.id.btnTaxi);
		tvBooking = (TextView) companyLayout.findViewById(R.id.tvBooking);
		btnDashboard = (TextView) companyLayout.findViewById(R.id.btnDashboard);
		btnShowOnMap = companyLayout.findViewById(R.id.btnShowOnMap);
		btnBuildNaviPath = companyLayout.findViewById(R.id.btnBuildNaviPath);
		View btnDoMeeting = companyLayout.findViewById(R.id.btnDoMeeting);
		btnSubscribe = (TextView) companyLayout.findViewById(R.id.btnSubscribe);
		tvWorkTime = (TextView) companyLayout.findViewById(R.id.tvWorkTime);
		layoutRoutine = (LinearLayout) companyLayout.findViewById(R.id.layoutRoutine);
		routineExpand = (ImageButton) companyLayout.findViewById(R.id.routineExpand);
		layoutRoutineWeek = (LinearLayout) companyLayout.findViewById(R.id.layoutRoutineWeek);
		btnShowMetro = (TextView) companyLayout.findViewById(R.id.btnShowMetro);
		layoutMetro = (LinearLayout) companyLayout.findViewById(R.id.layoutMetro);
		tvIsWorkNow = (TextView) companyLayout.findViewById(R.id.tvIsWorkNow);
		tvTelephone = (TextView) companyLayout.findViewById(R.id.tvTelephone);
		tvSpecialLabel = companyLayout.findViewById(R.id.tvSpecialLabel);
		showcasePager = (ViewPager) companyLayout.findViewById(R.id.showcaseFrame);
		btnShowEvents = (TextView) companyLayout.findViewById(R.id.btnShowEvents);
		tvWeb = (TextView) companyLayout.findViewById(R.id.tvWeb);
		layoutBranch = (LinearLayout) companyLayout.findViewById(R.id.layoutBranch);
		tvBranchCount = (TextView) companyLayout.findViewById(R.id.tvBranchCount);
		btnShowPhotos = companyLayout.findViewById(R.id.btnShowPhotos);
		layoutBestPhotos = (LinearLayout) companyLayout.findViewById(R.id.layoutBestPhotos);
		TextView tvSimilarCompany = (TextView) companyLayout.findViewById(R.id.tvSimilarCompany);
		tvDescription = (ExpandableTextView) companyLayout.findViewById(R.id.tvDescription);
		layoutSimilars = (LinearLayout) companyLayout.findViewById(R.id.layoutSimilars);
		similarsIndicator = (CirclePageIndicator) companyLayout.findViewById(R.id.similarsIndicator);
		similars = (SmartViewPager) companyLayout.findViewById(R.id.similars);
		tvAnnouncement = (TextView) companyLayout.findViewById(R.id.tvAnnouncement);
        
        // The header is added here, before dataLoaded calls setAdapter, which older ListView
        // versions require.
        lvCompanyInfoList.addHeaderView(companyLayout);
		// Added as non-selectable, so taps on the footer never reach the item click listener and
		// never index past reviewItems.
		lvCompanyInfoList.addFooterView(inflater.inflate(R.layout.empty_list_view, null, false), null, false);
		
		// The rating bar only displays the company rating and does not accept input.
		ratingCompany.setClickable(false);
		tvSimilarCompany.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		// Category names become clickable spans in dataLoaded; this movement method makes them
		// react to touch.
		tvCategories.setMovementMethod(new LinkTouchMovementMethod());
		
		// These sections start hidden; dataLoaded shows each one only when the response has
		// content for it.
		layoutSimilars.setVisibility(View.GONE);
		btnShowPhotos.setVisibility(View.GONE);
		layoutSlider.setVisibility(View.GONE);
		tvAnnouncement.setVisibility(View.GONE);
		tvAnnouncement.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Each phone span's tap sends an analytics event and a PHONE profile report before the
		// movement method handles the link.
		tvTelephone.setMovementMethod(new LinkTouchMovementMethod() {
			@Override
			protected boolean onClick(ClickableSpan sp, View view) {
				app.getDefaultTracker().send(new HitBuilders.EventBuilder()
			      	.setCategory("Функции")
			      	.setAction("call_to_company")
			      	.setLabel("Звонок в компанию")
			      	.build());

				// The span URL is "tel:" plus the prefixed number, so the second piece of a split
				// on ":" is the bare number; for example "tel:81234567" gives "81234567".
				String tel = ((URLSpan) sp).getURL().split(":")[1];
				VApplication.profileReport(view.getContext(), companyInfo.getName(), companyId, ReportAction.PHONE, tel);

				return false;
			}
		});
		// Reports the URL visit, then opens the site inside the app's own WebViewActivity with the
		// company name as its title.
		tvWeb.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				app.getDefaultTracker().send(new HitBuilders.EventBuilder()
			      	.setCategory("Функции")
			      	.setAction("go_to_website")
			      	.setLabel("Переход на сайт")
			      	.build());

				VApplication.profileReport(view.getContext(), companyInfo.getName(), companyId, ReportAction.URL, companyInfo.getWww());
				startActivity(WebViewActivity.newInstance(view.getContext(), companyInfo.getWww(), companyInfo.getName()));
			}
		});
		
		inFavorites = SqlHelper.inFavorites(getActivity(), companyId);
		// When the local database has no metro data, the metro toggle is hidden and gets no
		// handler.
		boolean metroExist = SqlHelper.getMetroExist(getActivity());
		
		btnSubscribe.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// Subscribing stops here when isUserLoggedIn returns false.
				if (!VApplication.isUserLoggedIn(view.getContext(), getFragmentManager()))
					return;
				subscribe(companyId);
			}
		});
		showcasePager.setVisibility(View.GONE);
        tvSpecialLabel.setVisibility(View.GONE);
        
        // Each tap toggles the metro list and its arrow icon. The list is fetched only while
        // layoutMetro has no children, so it loads on the first expansion and is reused after
        // that.
        if (!metroExist)
        	btnShowMetro.setVisibility(View.GONE);
        else
        	btnShowMetro.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					if (layoutMetro.getVisibility() == View.VISIBLE) {
						layoutMetro.setVisibility(View.GONE);
						btnShowMetro.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, R.drawable.ic_arrow_down, 0);
					}
					else {
						layoutMetro.setVisibility(View.VISIBLE);
						btnShowMetro.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, R.drawable.ic_arrow_up, 0);

						if (layoutMetro.getChildCount() == 0)
							loadMetroList();
					}
				}
			});

        // A long press copies the address to the clipboard and confirms it with a toast.
        tvAddress.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				VUtils.toClipboard(getActivity(), "addressClipData", companyInfo.getAddress());
				Toast.makeText(getActivity().getApplicationContext(), R.string.address_copy_clipboard, Toast.LENGTH_LONG).show();
				return true;
			}
		});
        
        // The taxi dialog offers two directions. "From" passes the company id as it is, and "here"
        // passes it negated. Each choice opens the orders screen when the taxi login check passes,
        // or the taxi login screen otherwise.
        btnTaxi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				VerticalAlertDialogBuilder adb = new VerticalAlertDialogBuilder(view.getContext());
				adb.setTitle(R.string.call_taxi);
				adb.setPositiveButton(R.string.from, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FragmentManager fragMan = getFragmentManager();
						if (VApplication.isTaxiLoggedIn(getActivity()))
							fragMan.beginTransaction().replace(R.id.container, TaxiOrdersFragment.newInstance(companyId))
								.addToBackStack(null).commit();
						else
							fragMan.beginTransaction().replace(R.id.container, TaxiAuthFragment.newInstance(companyId))
								.addToBackStack(null).commit();
					}
				});
				adb.setNeutralButton(R.string.here, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FragmentManager fragMan = getFragmentManager();
						if (VApplication.isTaxiLoggedIn(getActivity()))
							fragMan.beginTransaction().replace(R.id.container, TaxiOrdersFragment.newInstance(-companyId))
								.addToBackStack(null).commit();
						else
							fragMan.beginTransaction().replace(R.id.container, TaxiAuthFragment.newInstance(-companyId))
								.addToBackStack(null).commit();
					}
				});
				adb.setNegativeButton(R.string.cancel, null);
				adb.show();
			}
		});
        
        // Reports the map view, then opens the map with only this company's id.
        btnShowOnMap.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				VApplication.profileReport(v.getContext(), companyInfo.getName(), companyId, ReportAction.MAP, null);
				getFragmentManager().beginTransaction().replace(R.id.container, MapFragment.newInstance(new int[] { companyId }))
					.addToBackStack(null).commit();
			}
		});
        
        btnBuildNaviPath.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startNewActivity(view.getContext(), "ru.yandex.yandexnavi");
			}
			
			// When the package has a launch intent, the intent is reused with the route action and
			// the company's coordinates as lat_to and lon_to. Otherwise the store page for the
			// package is opened. Any exception is only printed.
			private void startNewActivity(Context context, String packageName) {
				if (context == null) return;

				try {
					Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

					if (intent != null) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
						intent.putExtra("lat_to", companyInfo.getLatitude());
						intent.putExtra("lon_to", companyInfo.getLongitude());

						context.startActivity(intent);
					} else {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse("market://details?id=" + packageName));
						context.startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
        // The meeting dialog offers three channels. VKontakte and Facebook first make sure a
        // social login exists (through tryConnectSocial with ids 1 and 3), and SMS sends the text
        // directly.
        btnDoMeeting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new VerticalAlertDialogBuilder(v.getContext());
				builder.setTitle(R.string.select_social);
				builder.setPositiveButton(R.string.vkontakte, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!VKSdk.isLoggedIn())
							tryConnectSocial(1, getString(R.string.select_social));
						else {
							// Once the VK SDK already holds a login, the friends screen opens with
							// this company's id and name.
							getFragmentManager().beginTransaction().replace(R.id.container, MeetFriendsSocialFragment.newInstance(companyId, companyInfo.getName()))
								.addToBackStack(null).commit();
						}
					}
				});
				builder.setNeutralButton(R.string.facebook, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (AccessToken.getCurrentAccessToken() == null)
							tryConnectSocial(3, getString(R.string.facebook));
						else {
							// When Messenger is missing, the user can open its store page or
							// choose "not now", which still runs doMeeting. In that case doMeeting
							// copies the text but skips the share because Messenger is not
							// installed.
							if (MessengerUtils.hasMessengerInstalled(getActivity()))
								doMeeting();
							else {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(R.string.need_install_fbmsg);
								builder.setPositiveButton(R.string.setup, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										MessengerUtils.openMessengerInPlayStore(getActivity());
									}
								});
								builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										doMeeting();
									}
								});
								builder.show();
							}
						}
					}
					
					// Asks for confirmation, then copies the meeting text to the clipboard. When
					// Messenger is installed it also screenshots the whole window to a JPEG file
					// in the app's file directory and shares that image through Messenger.
					private void doMeeting() {
						AlertDialog.Builder alb = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogStyle);
						alb.setMessage(R.string.info_copy_clipboard);
						alb.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								VUtils.toClipboard(getActivity(), "meetingClipData", getString(R.string.meet_in, companyInfo.getName()));
								if (MessengerUtils.hasMessengerInstalled(getActivity())) {
									File file = VUtils.makeScreenshot(getActivity().getWindow().getDecorView().getRootView(),
																	  VUtils.getFilePath(getActivity()) + "scsreenshot.jpg");
									MessengerUtils.shareToMessenger(
											getActivity(),
											1,
											ShareToMessengerParams.newBuilder(Uri.fromFile(file), "image/jpeg").build());
								}
							}
						});
						alb.show();
					}
				});
				builder.setNegativeButton(R.string.sms, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent sendIntent = new Intent(Intent.ACTION_VIEW);
						// The SMS body is the meeting text followed, on a new line, by the
						// company's object link.
						sendIntent.putExtra("sms_body", getString(R.string.meet_in, companyInfo.getName()) + "\n" + VApplication.getObjectLink(companyId));
						sendIntent.setType("vnd.android-dir/mms-sms");
						// The start is wrapped because the device may have no activity for this
						// SMS intent; the failure becomes a toast.
						try {
							startActivity(sendIntent);
						} catch (Exception e) {
							Toast.makeText(getActivity().getApplicationContext(), R.string.app_sms_not_install, Toast.LENGTH_LONG).show();
						}
					}
				});
				builder.show();
			}
		});
        btnShowEvents.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Same negated-id event list as the quick-action events item.
				getFragmentManager().beginTransaction().replace(R.id.container, EventsListFragment.newInstance(-companyId))
					.addToBackStack(null).commit();
			}
		});
        btnShowPhotos.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				getFragmentManager().beginTransaction().replace(R.id.container, GalleryListFragment.newInstance(companyId, companyInfo.getName()))
					.addToBackStack(null).commit();
			}
		});
        // The best-photos strip and the separate photos button open the same gallery screen;
        // dataLoaded shows only one of them at a time.
        layoutBestPhotos.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				getFragmentManager().beginTransaction().replace(R.id.container, GalleryListFragment.newInstance(companyId, companyInfo.getName()))
					.addToBackStack(null).commit();
			}
		});
        layoutBranch.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Copies the branch ids into an array for the company list screen; for three
				// branches the array holds their three ids in getFilials order.
				int[] ids = new int[companyInfo.getFilials().size()];
				for (int i = 0; i < ids.length; i++)
					ids[i] = companyInfo.getFilials().get(i).getId();
				getFragmentManager().beginTransaction().replace(R.id.container, CompanyListFragment.newInstance(ids, companyInfo.getName()))
					.addToBackStack(null).commit();
			}
		});
        
        lvCompanyInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the company header. With one header, position 1 maps to
				// reviewItems index 0.
				if (position < lvCompanyInfoList.getHeaderViewsCount())
					return;
				ReviewListItem item = reviewItems.get(position - lvCompanyInfoList.getHeaderViewsCount());
				// Items with id 0 open nothing.
				if (item.id == 0)
					return;
				getFragmentManager().beginTransaction().replace(R.id.container, ReviewFragment.newInstance(item.id, companyId))
					.addToBackStack(null).commit();
			}
		});
        
        // The dashboard button's icon and text start from whether the local database already has
        // this company on the dashboard.
        boolean inDashboard = SqlHelper.inDashboard(getActivity(), companyId);
        btnDashboard.setCompoundDrawablesWithIntrinsicBounds(inDashboard ? R.drawable.ic_dashboard : R.drawable.ic_dashboard_disable, 0, 0, 0);
        btnDashboard.setText(inDashboard ? R.string.from_dashboard : R.string.in_dashboard);
        btnDashboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!VApplication.isUserLoggedIn(getActivity(), getFragmentManager()))
					return;
				// An empty preset guid means the company is not on the dashboard: a preset is
				// created under label. Otherwise the preset group is removed. Icon and text are
				// switched to match in both cases.
				String groupGuid = SqlHelper.getPresetItemGuid(getActivity(), companyId);
				if (TextUtils.isEmpty(groupGuid)) {
					SqlHelper.createPresetItem(getActivity(), companyId, label);
					btnDashboard.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dashboard, 0, 0, 0);
					btnDashboard.setText(R.string.from_dashboard);
				}
				else {
					SqlHelper.removePresetItems(getActivity(), groupGuid);
					btnDashboard.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dashboard_disable, 0, 0, 0);
					btnDashboard.setText(R.string.in_dashboard);
				}
			}
		});
        
		btnSubscribe.setVisibility(View.VISIBLE);
		btnDashboard.setVisibility(View.GONE);
		// The whole header stays hidden until dataLoaded fills it and shows it with a layout
		// transition.
		this.companyLayout.setVisibility(View.GONE);

        // если это возврат из другого фрагмента, данные уже есть
        if (lastResponse != null) {
        	dataLoaded(lastResponse);
        }
		else
			refreshInternal();
        
		return layout;
	}
	
	/**
	 * Builds the floating quick-action menu on the main action button. It is called from
	 * dataLoaded, so companyInfo is already set. When no button is found, no menu is built and
	 * quickAction stays as it was.
	 */
	@Override
	public void initializeAction(ImageView btnAction) {
		if (btnAction == null)
			return;
		
		
		this.menu = btnAction;
		menu.setVisibility(View.VISIBLE);
		boolean isCinema = companyInfo.isCinema();
		
		quickAction = new QuickAction(getActivity(), menu, R.drawable.ic_round_button_ok, R.drawable.ic_round_button, animate);
		animate = false;
		ActionItem actionItem;
		// Every action item uses a drawable id as its action id, and the click switch below
		// matches on those same ids.
		quickAction.addActionItem(new ActionItem(R.drawable.ic_checkin, "Чекин", R.drawable.ic_checkin, 0));
		// The favorites item has two icons and starts selected when the company is already a
		// favorite.
		quickAction.addActionItem(actionItem = new ActionItem(R.drawable.ic_favorites_active, (inFavorites ? "Из избранного" : "В избранное"), 
				R.drawable.ic_favorites_gold, R.drawable.ic_favorites_active, false, inFavorites));
		quickAction.addActionItem(new ActionItem(R.drawable.ic_booking, "Забронировать", R.drawable.ic_booking, 0));
		quickAction.addActionItem(new ActionItem(R.drawable.ic_sort_event_active, isCinema ? "Сеансы" : "События", R.drawable.ic_sort_event_active, 0));
		quickAction.addActionItem(new ActionItem(R.drawable.ic_add_photo_active, "Добавить\nфото", R.drawable.ic_add_photo_active, 0));
		quickAction.addActionItem(new ActionItem(R.drawable.ic_add_review, "Добавить\nотзыв", R.drawable.ic_add_review, 0));
		quickAction.addActionItem(new ActionItem(R.drawable.ic_fake, "Это фейк", R.drawable.ic_fake, 0));
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				FragmentManager fragMan = getFragmentManager();
				switch (actionId) {
				case R.drawable.ic_checkin:
					if (!VApplication.isUserLoggedIn(getActivity(), fragMan))
						return;
					// A check-in needs a known location and a getDistance result of at most 2000
					// between the user and the company; otherwise a toast explains why it was
					// refused.
					GeoPoint yourLocation = VApplication.getLocation();
					if (yourLocation == null)
						Toast.makeText(getActivity(), R.string.not_location, Toast.LENGTH_LONG).show();
					else {
						double distance = CoordConversion.getDistance(
								companyInfo.getLatitude(), companyInfo.getLongitude(),
								yourLocation.getLat(), yourLocation.getLon());
						if (distance > 2000)
							Toast.makeText(getActivity(), R.string.chekin_range, Toast.LENGTH_LONG).show();
						else
							fragMan.beginTransaction().replace(R.id.container, ChekinAddFragment.newInstance(companyId, companyInfo.getName()))
								.addToBackStack(null).commit();
					}
					break;
				case R.drawable.ic_favorites_active:
					if (!VApplication.isUserLoggedIn(getActivity(), fragMan))
						return;
					// Calls the server to add or remove the favorite. On completion it flips
					// inFavorites, updates the item's selected state and mirrors the change in the
					// local database. Only removal sends a FAVOURITE report.
					if (inFavorites) {
						VAPIServer.favoriteRemove(getActivity(), companyId, new CompletedCallback() {
							@Override
							public void onCompleted(Exception arg0) {
								inFavorites = false;
								source.getActionItemById(R.drawable.ic_favorites_active).setSelected(inFavorites);
								SqlHelper.removeFavorites(getActivity(), companyId);
								VApplication.profileReport(getActivity(), companyInfo.getName(), companyId, ReportAction.FAVOURITE, null);
							}
						});
					}
					else {
						VAPIServer.favoriteAdd(getActivity(), companyId, new CompletedCallback() {
							@Override
							public void onCompleted(Exception arg0) {
								inFavorites = true;
								source.getActionItemById(R.drawable.ic_favorites_active).setSelected(inFavorites);
								SqlHelper.setFavorites(getActivity(), companyId, 1);
							}
						});
					}
					break;
				case R.drawable.ic_booking:
					// Booking is keyed by the company's user id, not by companyId.
					getFragmentManager().beginTransaction().replace(R.id.container, BookingFragment.newInstance(companyInfo.getUserId()))
						.addToBackStack(null).commit();
					VApplication.profileReport(getActivity(), companyInfo.getName(), companyId, ReportAction.RESERVATION, null);
					break;
				case R.drawable.ic_sort_event_active:
					fragMan.beginTransaction().replace(R.id.container, EventsListFragment.newInstance(-companyId))
						.addToBackStack(null).commit();
					break;
				case R.drawable.ic_add_photo_active:
					if (!VApplication.isUserLoggedIn(getActivity(), fragMan))
						return;
					// Opens the nested photo menu anchored to the same main button.
					quickActionPhoto.show(menu);
					break;
				case R.drawable.ic_add_review:
					if (!VApplication.isUserLoggedIn(getActivity(), fragMan))
						return;
					fragMan.beginTransaction().replace(R.id.container, ReviewAddFragment.newInstance(companyId, companyInfo.getName()))
						.addToBackStack(null).commit();
					break;
				case R.drawable.ic_fake:
					// The fake-company report is sent without a callback, so nothing in the UI
					// changes.
					VAPIServer.companyIsFake(getActivity(), companyId);
					break;
				}
			}
		});
        quickAction.hideItem(R.drawable.ic_booking);			// потом если бронеование поддерживается, показать ее
        quickAction.hideItem(R.drawable.ic_sort_event_active);	// потом если события существуют, показать ее
        
        // Nested menu with two items: camera capture and the in-app multi-photo picker.
        quickActionPhoto = new QuickAction(getActivity());
        quickActionPhoto.addActionItem(new ActionItem(R.drawable.ic_add_photo_active, "Сделать фото", R.drawable.ic_add_photo_active, 0));
        quickActionPhoto.addActionItem(new ActionItem(R.drawable.ic_add_from_gallery, "Выбрать из галереи", R.drawable.ic_add_from_gallery, 0));
        quickActionPhoto.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (actionId) {
				case R.drawable.ic_add_photo_active:
					String path = VUtils.getFilePath(getActivity());
					// Each capture gets a fresh unique name under the app's file path, such as
					// photo_ followed by a random UUID and .jpg, so earlier photos are never
					// overwritten.
					lastPhotoFile = path + "photo_" + UUID.randomUUID().toString() + ".jpg";
					File dir = new File(path);
			        // Creates the directory first so the camera app has a place to write the
			        // output file.
			        if (!dir.exists()) dir.mkdirs();

			        Uri outputFileUri = Uri.fromFile(new File(lastPhotoFile));
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
					try {
						// Started on the activity with a request code, which onActivityResult uses
						// to tell camera results from gallery results. A missing camera app is
						// reported with a toast.
						getActivity().startActivityForResult(Intent.createChooser(intent, "Выберите источник"), REQUEST_TAKE_PHOTO);
					} catch (Exception e) {
						Toast.makeText(getActivity(), R.string.app_camera_not_install, Toast.LENGTH_LONG).show();
					}
					break;
				case R.drawable.ic_add_from_gallery:
        			Intent siMediaChooser = new Intent(getActivity(), PhotoSelectActivity.class);
                    // MULTIPLE asks the picker for several images; they come back as the "output"
                    // string array.
                    siMediaChooser.putExtra("MULTIPLE", true);
                    getActivity().startActivityForResult(siMediaChooser, REQUEST_GALLERY_PHOTO);
                    
					break;
				}
			}
		});
	}
	
	@Override
    public void onPause() {
        // Saves the first visible position and that row's offset from the list padding for
        // setSelectionFromTop in dataLoaded.
        this.selectedIndex = this.lvCompanyInfoList.getFirstVisiblePosition();
        View v= lvCompanyInfoList.getChildAt(0);
        // With no visible child the offset is 0. For example, a first row whose top is -30 in a
        // list with top padding 10 gives selectedTop -40.
        this.selectedTop = (v == null) ? 0 : v.getTop() - lvCompanyInfoList.getPaddingTop();
        super.onPause();
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);
        // Gallery results are handled here and return without calling super. Only a non-empty file
        // array opens the upload dialog.
        if (requestCode == REQUEST_GALLERY_PHOTO) {
            if(resultCode == Activity.RESULT_OK && data != null) {
                String[] files;
                files = data.getStringArrayExtra("output");
                if (files.length > 0)
          	      downloadPictureDialog(files);
            }
            return;
        }
        else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
        	Log.v(TAG, "image " + lastPhotoFile);
        	downloadPictureDialog(new String[] { lastPhotoFile });
        }
        
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onRefresh() {
		// After a one-second delay, the refresh spinner is shown and the reload starts. A runtime
		// failure while starting it turns the spinner off before rethrowing.
		Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        	swipeRefreshLayout.setRefreshing(true);
	        	try {
	        		refreshInternal();
	        	}
	        	catch (RuntimeException e) {
	        		swipeRefreshLayout.setRefreshing(false);
	        		throw e;
	        	}
            }
        }, 1000);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Share works only after companyInfo has loaded; it sends recommended text built from the
		// name and id to a chooser.
		if (item.getItemId() == R.id.itShare && companyInfo != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, VApplication.getRecomendedText(companyInfo.getName(), companyId));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));
        }
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets reloadReviews so the next dataLoaded rebuilds the review list from the new ids, then
	 * sends the companyinfo_v3 request.
	 */
	private void refreshInternal() {
		reloadReviews = true;
		
		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			@Override
			public JsonObject getRequest() {
				// Parameters are "key:value" strings. Company 42 in category 7 gives "cid:42",
				// "cat:7" and "review_count:0", followed by the coordinates.
				JsonArray parameters = new JsonArray();

		        parameters.add(new JsonPrimitive("cid:" + companyId));
		        parameters.add(new JsonPrimitive("cat:" + categoryId));
		        parameters.add(new JsonPrimitive("review_count:0"));
		        if (myLocation != null) {
		        	parameters.add(new JsonPrimitive("lat:" + myLocation.getLat()));
		        	parameters.add(new JsonPrimitive("lng:" + myLocation.getLon()));
		        }
		        else {
		        	// Without a location, zero coordinates are sent.
		        	parameters.add(new JsonPrimitive("lat:0"));
			    	parameters.add(new JsonPrimitive("lng:0"));
		        }
		        
		        JsonObject request = new JsonObject();
		        request.addProperty("IdAuth", getAuthId());
		        request.addProperty("Request", "companyinfo_v3");
		        request.addProperty("Platform", getPlatform());
		        request.add("Parameters", parameters);
		        request.addProperty("ApplicationType", 0);
		        return request;
			}

			@Override
			public void onError(String message) {
				// Callbacks can arrive after the fragment has detached; both of them return early
				// when there is no activity.
				if (getActivity() == null) return;
				
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				pbLoading.setVisibility(View.GONE);
				swipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onCompleted(JsonObject response) {
				if (getActivity() == null) return;
				
				dataLoaded(response);
			}
			
			// Returning true enables onPrepare, which builds companyInfo from the same response
			// that dataLoaded later reads.
			@Override
			protected boolean needPrepare() {
				return true;
			}
			
			@Override
			protected void onPrepare(JsonObject response) throws Exception {
				// Builds companyInfo from the response. When a location is known, getDistanceFor
				// is called with it, and dataLoaded later shows getDistance as the distance text.
				companyInfo = new CompanyInfo(response);
				if (myLocation != null)
					companyInfo.getDistanceFor(myLocation);
			}
		});
	}

	private void dataLoaded(JsonObject response) {
		// The response is cached before the detach check, so a later onCreateView can still render
		// it without a new request.
		lastResponse = response;

		if (getActivity() == null) return;
		
		label = companyInfo.getName();
		// Setting the title is wrapped so that a missing support action bar does not stop the rest
		// of the rendering.
		try {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(label);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Only companies with a positive net-company value show the branch count row; the others
		// hide it.
		if (companyInfo.getNetCompany() > 0)
        	tvBranchCount.setText(String.valueOf(companyInfo.getFilials().size()));
        else
        	layoutBranch.setVisibility(View.GONE);
		
		// The main button lives outside this fragment's layout, so it is looked up in the
		// container's coordinator layout.
		ImageView btnAction = (ImageView) VUtils.findInCoordinatorLayout(container, R.id.btnMain);
		initializeAction(btnAction);
		
        // The events row is hidden first and shown only when events exist, which also reveals the
        // events quick action. Cinemas get different row text.
        btnShowEvents.setVisibility(View.GONE);
        if (companyInfo.isCinema())
        	btnShowEvents.setText("Сейчас в кино");
        if (companyInfo.isEventsExists()) {
        	btnShowEvents.setVisibility(View.VISIBLE);
        	if (quickAction != null)
        		quickAction.showItem(R.drawable.ic_sort_event_active);
        }

        // Each category is appended with a trailing space, and its span covers only the name. For
        // "Cafe" and "Bar" the spans cover ranges 0 to 4 and 5 to 8.
        if (companyInfo.getCategories().size() == 0)
        	tvCategories.setVisibility(View.GONE);
        else {
        	int start, end;
        	SpannableStringBuilder ssb = new SpannableStringBuilder();
        	for (Category cat : companyInfo.getCategories()) {
        		CategorylURLSpan spannable = new CategorylURLSpan(cat);
        		start = ssb.length();
        		end = start + cat.toString().length();
        		ssb.append(cat.toString()).append(" ");
        		ssb.setSpan(spannable, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	}
	        tvCategories.setText(ssb);
        }
        if (myLocation != null) {
	        tvDistance.setVisibility(View.VISIBLE);
        	tvDistance.setText(companyInfo.getDistance());
        }
        else {
        	tvDistance.setVisibility(View.GONE);
        	tvDistance.setText("-");
        }
        tvCompanyName.setText(companyInfo.getName());
        tvAddress.setText(companyInfo.getAddress());
        tvDescription.setText(Html.fromHtml(companyInfo.getDescription()));
        ratingCompany.setRating(companyInfo.getRating());
        btnSubscribe.setText(companyInfo.isFollowed() ? "Отписаться" : "Подписаться");
        // The plain photos button appears only when photos exist but there are no best photos,
        // because a non-empty best-photos strip opens the gallery itself.
        btnShowPhotos.setVisibility(companyInfo.isPhotoExists() && companyInfo.getBestPhotos().size() == 0 ? View.VISIBLE : View.GONE);
        if (companyInfo.getRoutines().size() == 0) {
        	layoutRoutine.setVisibility(View.GONE);
        }
        else {
        	layoutRoutineWeek.setVisibility(View.GONE);
        	// The week rows are built on the first expansion only, while layoutRoutineWeek has no
        	// children; later taps only toggle visibility and the arrow icon.
        	routineExpand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (layoutRoutineWeek.getVisibility() == View.VISIBLE) {
						layoutRoutineWeek.setVisibility(View.GONE);
						routineExpand.setImageResource(R.drawable.ic_arrow_down);
					}
					else {
						layoutRoutineWeek.setVisibility(View.VISIBLE);
						routineExpand.setImageResource(R.drawable.ic_arrow_up);
						if (layoutRoutineWeek.getChildCount() == 0) {
							// Days 1 to 7 each use the first routine whose week matches. A day
							// without one gets a placeholder Routine row.
							for (int i = 1; i <= 7; i++) {
								boolean added = false;
								for (Routine r : companyInfo.getRoutines()) {
									if (r.getWeek() == i) {
										layoutRoutineWeek.addView(r.createView(getActivity()));
										added = true;
										break;
									}
								}
								
								if (!added) {
									// Выходной
									Routine r = new Routine(-1, -1, 1, i);
									layoutRoutineWeek.addView(r.createView(getActivity()));
								}
							}
						}
					}
				}
			});
        	
        	String workText = "";
        	boolean isOpen = false;
        	Routine currentRoutine = companyInfo.getCurrentRoutine();
        	if (currentRoutine != null) {
        		// A current routine whose getDinner reports open makes the company count as
        		// closed; otherwise the routine's own isOpen decides. With no current routine it
        		// is closed.
        		isOpen =  currentRoutine.getDinner() != null && currentRoutine.getDinner().isOpen() == true ? false : currentRoutine.isOpen();
        		workText = currentRoutine.toString();
        	}
        	
        	// An empty work-time text becomes the day-off label.
        	workText = TextUtils.isEmpty(workText) ? "Выходной" : workText;
        	tvWorkTime.setText(workText);
        	tvIsWorkNow.setCompoundDrawablesWithIntrinsicBounds(isOpen ? R.drawable.ic_open : R.drawable.ic_closed, 0, 0, 0);
        	tvIsWorkNow.setText(isOpen ? "Сейчас открыто" : "Сейчас закрыто");
        	tvIsWorkNow.setTextColor(getResources().getColor(isOpen ? R.color.v_green_text : R.color.v_pink_dark_text));
        	
        }
        if (companyInfo.getPhones().size() == 0)
        	tvTelephone.setVisibility(View.GONE);
        else {
        	int start, end; String text;
        	String prefix = SqlHelper.getPhonePrefix(getActivity());
        	SpannableStringBuilder ssb = new SpannableStringBuilder();
			// Every number except the last gets a newline, and each span covers its own newline.
			// With prefix "8" and phones "111" and "222", the text is "8111\n8222" with spans over
			// 0 to 5 and 5 to 9.
			for (int i = 0, l = companyInfo.getPhones().size(); i < l; i++) {
				text = prefix + companyInfo.getPhones().get(i) + ((i + 1) < l ? "\n" : "");
				start = ssb.length(); end = start + text.length();
        		ssb.append(text);
        		ssb.setSpan(new URLSpanNoUnderline("tel:" + prefix + companyInfo.getPhones().get(i)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			tvTelephone.setText(ssb);
        }
       	if (TextUtils.isEmpty(companyInfo.getWww()))
        	tvWeb.setVisibility(View.GONE);
       	else
        	tvWeb.setText(companyInfo.getWww());

       	// The taxi button needs a taxi street value; the map and route buttons need both
       	// coordinates to be greater than zero.
       	btnTaxi.setVisibility(TextUtils.isEmpty(companyInfo.getRuTaxiStreet()) ? View.GONE : View.VISIBLE);
       	btnShowOnMap.setVisibility(companyInfo.getLatitude() > 0 && companyInfo.getLongitude() > 0 ? View.VISIBLE : View.GONE);
       	btnBuildNaviPath.setVisibility(companyInfo.getLatitude() > 0 && companyInfo.getLongitude() > 0 ? View.VISIBLE : View.GONE);
       	
		// Booking times come from the local database under the company's user id. Each one is
		// parsed with "yyyy-MM-dd HH:mm" and added on its own line in the "dd.MM.yyyy на HH:mm"
		// format.
		ArrayList<String> bookingTimes = SqlHelper.getBookingTimes(getActivity(), companyInfo.getUserId());
		if (bookingTimes.size() == 0)
			tvBooking.setVisibility(View.GONE);
		else {
			StringBuilder sb = new StringBuilder("Здесь у вас забронирован столик");
			for (String time : bookingTimes) {
				Calendar date = VUtils.stringToCalendar(time, "yyyy-MM-dd HH:mm");
				sb.append("\n");
				sb.append(VUtils.calendarToString(date, "dd.MM.yyyy на HH:mm"));
			}
			
			tvBooking.setText(sb.toString());
		}
		
        // The response must contain all four arrays under these keys.
        JsonArray array = response.get("ReviewId").getAsJsonArray();
        JsonArray similarsArray = response.get("Semilars").getAsJsonArray();
        JsonArray showcasesArray = response.get("ShowCaseInfos").getAsJsonArray();
        JsonArray foodsArray = response.get("Foods").getAsJsonArray();
        List<SimilarCompany> similarCompanies = new ArrayList<>();
        
		// The loop stops as soon as the fragment detaches. When a similar entry has a non-null
		// CaseInfo, the entry becomes type 1 and takes its name and image id from that info.
		for (int i = 0; i < similarsArray.size(); i++) {
			if (getActivity() == null) return;
			JsonObject o = similarsArray.get(i).getAsJsonObject();
			SimilarCompany sc = new SimilarCompany(o.get("Firm").getAsJsonObject());
			if (!o.get("CaseInfo").isJsonNull()) {
				sc.type = 1;
        		sc.name = o.get("CaseInfo").getAsJsonObject().get("Brief").getAsString();
        		sc.imageId = o.get("CaseInfo").getAsJsonObject().get("ImageId").getAsInt();
			}
			similarCompanies.add(sc);
		}
    	
		if (getActivity() == null) return;
    	// Showcase items and food items share one list, with showcases first, and feed a single
    	// pager.
    	List<SliderItem> items = new ArrayList<>();
        for (int i = 0; i < showcasesArray.size(); i++) {
            if (getActivity() == null) return;
            JsonObject o = showcasesArray.get(i).getAsJsonObject();
	    	ShowcaseListItem sl = new ShowcaseListItem();
			sl.id = o.get("Id").getAsInt();
	    	sl.name = o.get("Name").getAsString();
			sl.imageId = o.get("ImageId").getAsInt();
			sl.companyId = o.get("Company").getAsInt();
			sl.price = o.get("Price").getAsString();
			sl.oldPrice = o.get("OldPrice").getAsInt();
			sl.brief = o.get("Brief").getAsString();
			sl.text = o.get("Text").getAsString();
			sl.companyName = o.get("CompanyName").getAsString();
			sl.forNetCompany = o.get("ForNetCompany").getAsBoolean();
			items.add(sl);
        }

		for (int i = 0; i < foodsArray.size(); i++) {
			if (getActivity() == null) return;
			JsonObject o = foodsArray.get(i).getAsJsonObject();
        	FoodListItem fli = new FoodListItem();
        	fli.id = o.get("Id").getAsInt();
        	fli.imageId = o.get("ImageId").getAsInt();
        	fli.companyId = o.get("CompanyId").getAsInt();
        	fli.price = o.get("Price").getAsString();
        	fli.brief = o.get("Brief").getAsString();
        	fli.text = o.get("Text").getAsString();
        	fli.cookingTime = o.get("CookingTime").getAsInt();
        	fli.timeFrom = o.get("TimeFrom").getAsString();
        	fli.timeTo = o.get("TimeTo").getAsString();
        	fli.forNetCompany = o.get("ForNetCompany").getAsBoolean();
        	fli.firmInfo = new FirmInfo(o.get("Firm").getAsJsonObject());
        	items.add(fli);
        }
	    
		if (getActivity() == null) return;
		// The pager and its label appear only when at least one showcase or food item exists.
		if (items.size() > 0) {
	    	showcasePager.setVisibility(View.VISIBLE);
	    	tvSpecialLabel.setVisibility(View.VISIBLE);
        	showcasePager.setAdapter(new ShowcaseSliderAdapter3(getActivity(), items, imagesUrl, companyInfo));
        }
		
        // The review count shown is the number of review ids in the response.
        tvReviewCount.setText(String.valueOf(array.size()));
        
        if (getActivity() == null) return;
        // The photo slider appears only when there are slider images, and its indicator follows
        // the pager. Taps go to imagePagerClickListener.
        if (companyInfo.getSliderImages().size() == 0)
        	layoutSlider.setVisibility(View.GONE);
        else {
        	layoutSlider.setVisibility(View.VISIBLE);
        	vpSlider.setAdapter(new SliderAdapter(getActivity(), companyInfo.getSliderImages(), imagesUrl, imagePagerClickListener));
        	sliderIndicator.setViewPager(vpSlider);
        }
        
        if (getActivity() == null) return;
        if (similarCompanies.size() == 0)
        	layoutSimilars.setVisibility(View.GONE);
        else {
        	layoutSimilars.setVisibility(View.VISIBLE);
        	// The fragment itself is the adapter's item-info listener, so tapping a similar
        	// company reaches doItemInfo.
        	similars.setAdapter(new SimilarsAdapter(getActivity(), similarCompanies, imagesUrl, this));
            similarsIndicator.setViewPager(similars);
        }
        
        // Booking is offered only when getStolikiId is positive and the menu exists; it was hidden
        // in initializeAction.
        if (companyInfo.getStolikiId() > 0 && quickAction != null)
        	quickAction.showItem(R.drawable.ic_booking);
        
        if (!TextUtils.isEmpty(companyInfo.getAnnouncement())) {
    		tvAnnouncement.setVisibility(View.VISIBLE);
    		// The announcement passes through VUtils.convertHtml and is then rendered as HTML; its
    		// links are clickable because of the movement method set in onCreateView.
    		String announce = VUtils.convertHtml(companyInfo.getAnnouncement());
    		tvAnnouncement.setText(Html.fromHtml(announce));
    	}
    	else
    		tvAnnouncement.setVisibility(View.GONE);
        
        if (getActivity() == null) return;
        if (companyInfo.getBestPhotos().size() == 0)
        	layoutBestPhotos.setVisibility(View.GONE);
        else {
        	layoutBestPhotos.setVisibility(View.VISIBLE);
        	// Old thumbnails are removed first, so repeated loads never duplicate them. Each
        	// thumbnail is a fixed 150 by 150 pixel ImageView.
        	layoutBestPhotos.removeAllViews();
        	for (Integer imageId : companyInfo.getBestPhotos()) {
        		ImageView image = new ImageView(getActivity());
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                image.setPadding(5, 0, 5, 0);
                image.setLayoutParams(new LinearLayout.LayoutParams(150, 150));
                ImageLoader.getInstance().displayImage(VUtils.getImageUrl(imagesUrl, imageId, ImgSize.Sw145), image);
              
        		layoutBestPhotos.addView(image);
        	}
        }

        if (getActivity() == null) return;
        // A new load makes one item per review id, holding only that id, and swaps in the new
        // list. With no ids, the list is cleared and holds a single item made with the true flag.
        // A re-render from the cache reuses the existing list.
        if (reloadReviews) {
        	if (array.size() > 0) {
                ArrayList<ReviewListItem> newReviewItems = new ArrayList<>();
                for (int i = 0; i < array.size(); i++) {
                    ReviewListItem reviewListItem = new ReviewListItem(getActivity(), imagesUrl);
                    reviewListItem.id = array.get(i).getAsInt();
                    newReviewItems.add(reviewListItem);
                }

                reviewItems = newReviewItems;
            	lvCompanyInfoList.setAdapter(new ReviewListAdapter(getActivity(), reviewItems));
            }
            else {
            	reviewItems.clear();
            	reviewItems.add(new ReviewListItem(true));
            	lvCompanyInfoList.setAdapter(new ReviewListAdapter(getActivity(), reviewItems));
            }
        }
        else
        	lvCompanyInfoList.setAdapter(new ReviewListAdapter(getActivity(), reviewItems));
        reloadReviews = false;
		
		// The transition is set before the header becomes visible, so later visibility changes
		// inside it, such as routine and metro toggles, animate.
		this.companyLayout.setLayoutTransition(new LayoutTransition());
		this.companyLayout.setVisibility(View.VISIBLE);
		
		// Auto-scroll starts only for pagers that actually have pages.
		if (similarCompanies.size() > 0)
			similars.setAutoScroll(true);
		if (companyInfo.getSliderImages().size() > 0)
			vpSlider.setAutoScroll(true);
		
		// Only companies with a positive rank send the profile-view analytics event, labelled with
		// the city and "id_name".
		if (companyInfo.getRank() > 0) {
            app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Просмотр платных профилей")
                    .setAction(app.getCurrentCity())
                    .setLabel(companyId + "_" + companyInfo.getName())
                    .build());
        }
		
		// Restores the scroll position saved in onPause; on a first load both values are zero,
		// which means the top of the list.
		lvCompanyInfoList.setSelectionFromTop(selectedIndex, selectedTop);
		
		VApplication.profileReport(getActivity(), companyInfo.getName(), companyId, ReportAction.PROFILEVIEW, null);
		// Both progress indicators are cleared here, at the very end of a successful render.
		swipeRefreshLayout.setRefreshing(false);
		
		pbLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the progress bar and requests the metro list for the app's current city; only an error
	 * or metroLoaded hides it again.
	 */
	private void loadMetroList() {
		pbLoading.setVisibility(View.VISIBLE);
		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			@Override
			public JsonObject getRequest() {
				JsonArray array = new JsonArray();
				JsonObject request = new JsonObject();
		    	array.add(new JsonPrimitive("city:" + app.getCurrentCityId()));
		    	
		        request.addProperty("Request", "metrolist");
		        request.addProperty("IdAuth", getAuthId());
		        request.addProperty("Platform", getPlatform());
		        request.add("Parameters", array);
		        request.addProperty("ApplicationType", 0);
		        return request;
			}

			@Override
			public void onError(String message) {
				if (getActivity() == null) return;
				
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				pbLoading.setVisibility(View.GONE);
			}

			@Override
			public void onCompleted(JsonObject response) {
				if (getActivity() == null) return;
				metroLoaded(response);
			}
		});
	}

	private void metroLoaded(JsonObject response) {
		List<MetroItem> items = new ArrayList<>();
		// Reads the location again instead of using the field, so the stations are sorted by the
		// position at the time of the tap.
		GeoPoint myLocation = VApplication.getLocation();
		
		JsonArray infos = response.get("Infos").getAsJsonArray();
    	for (int i = 0; i < infos.size(); i++) {
    		JsonObject info = infos.get(i).getAsJsonObject();
    		if (getActivity() == null) return;
    		MetroItem item = new MetroItem(info);
    		if (myLocation != null) item.getDistance(myLocation.getLat(), myLocation.getLon());
    		items.add(item);
    	}

		// Without a location the server's order is kept; with one, the items are sorted by
		// MetroComparator after each distance is computed.
		if (myLocation != null)
    		Collections.sort(items, new MetroItem.MetroComparator());
		
		if (getActivity() == null) return;
		// Adds at most four stations: ten results give four rows, two give two.
		for (MetroItem metro : items.subList(0, Math.min(4, items.size()))) {
			layoutMetro.addView(metro.createView(getActivity()));
		}
		
		pbLoading.setVisibility(View.GONE);
	}
	
	@Override
	public void doItemInfo(Object object) {
		Log.v(TAG, "object " + object);
        // Only SimilarCompany objects are expected here. The new card opens with the current
        // categoryId rather than the similar company's own category.
        SimilarCompany similarCompany = (SimilarCompany) object;
        
        getFragmentManager().beginTransaction().replace(R.id.container, newInstance(similarCompany.getId(), categoryId))
			.addToBackStack(null).commit();
	}
	
	private void downloadPictureDialog(String[] imgs) {
		// The last chosen path becomes lastPhotoFile. The dialog previews every local file in a
		// pager and collects one shared comment.
		lastPhotoFile = imgs[imgs.length - 1];
		View ll = LayoutInflater.from(getActivity()).inflate(R.layout.images_dialog, null);
		ViewPager vpImages = (ViewPager) ll.findViewById(R.id.vpImages);
		CirclePageIndicator imgageIndicator = (CirclePageIndicator) ll.findViewById(R.id.imagesIndicator);
		final EditText etImgComment = (EditText) ll.findViewById(R.id.etImgComment);

		vpImages.setAdapter(new SliderAdapter2(getActivity(), imgs));
		imgageIndicator.setViewPager(vpImages);

		final String[] images = imgs;
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogStyle);
		adb.setTitle(R.string.upload_photo);
		adb.setView(ll);
		adb.setPositiveButton(R.string.upload, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each image is queued separately through BackgroundSender with the user gallery
				// id and the same comment. When offline, a toast says the images will be added
				// later.
				for (int i = 0; i < images.length; i++)
					BackgroundSender.getInstance(getActivity()).send(new BackgroundSender.PhotoPublish(companyInfo.getUserGalleryId(), images[i], etImgComment.getText().toString()));
				if (VApplication.isOffline(getActivity()))
					Toast.makeText(getActivity(), R.string.images_add_soon, Toast.LENGTH_SHORT).show();
			}
		});
		adb.setNegativeButton(R.string.cancel, null);
		adb.show();
	}
	
	private void subscribe(final int id) {
		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			@Override
			public JsonObject getRequest() {
				JsonArray parameters = new JsonArray();

		        parameters.add(new JsonPrimitive("to_object_id:" + id));

		        JsonObject request = new JsonObject();
		        request.addProperty("IdAuth", getAuthId());
		        request.addProperty("Request", "followobject");
		        request.addProperty("Platform", getPlatform());
		        request.add("Parameters", parameters);
		        request.addProperty("ApplicationType", 0);
		        return request;
			}

			@Override
			public void onError(String message) {
				if (getActivity() == null) return;
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onCompleted(JsonObject response) {
				if (getActivity() == null) return;
				// The server response is not read; the local followed flag is simply inverted and
				// the button text updated to match.
				boolean following = !companyInfo.isFollowed();
				companyInfo.setFollowed(following);
				btnSubscribe.setText(following ? "Отписаться" : "Подписаться");
			}
		});
	}
	
	/**
	 * Category spans open the company list when the category has no subcategories (cats_count is
	 * 0), and the subcategory screen otherwise.
	 */
	private class CategorylURLSpan extends InternalURLSpan {
		Category item;
		
		CategorylURLSpan(Category item) {
			this.item = item;
		}

		@Override
		public void onClick(View widget) {
			FragmentManager fragMan = getFragmentManager();
			if (item.cats_count == 0) {
				fragMan.beginTransaction().replace(R.id.container, CompanyListFragment.newInstance(item.id, item.name))
					.addToBackStack(null).commit();
			}
			else {
				fragMan.beginTransaction().replace(R.id.container, CategoriesFragment.newInstance(item.id, item.name))
					.addToBackStack(null).commit();
			}
		}
	}
	
	/**
	 * Opens the picture viewer on the image at the slider's current page, with gallery data built
	 * from all slider image ids so the viewer can page through them.
	 */
	View.OnClickListener imagePagerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// показать фотографию
			List<Integer> images = companyInfo.getSliderImages();
			int imageId = images.get(vpSlider.getCurrentItem());
			String galleryDesc = PictureViewFragment.createGalleryData(0, null, images.toArray(new Integer[images.size()]));

			getFragmentManager().beginTransaction()
				.replace(R.id.container, PictureViewFragment.newInstance(imageId, galleryDesc))
				.addToBackStack(null).commit();
		}
	};
	
	/**
	 * Falls back to the generic card caption before the company name is known.
	 */
	public String getTitle() {
		return TextUtils.isEmpty(label) ? "Карточка компании" : label;
	}
	
	/**
	 * Search is not handled on this screen, so false is always returned.
	 */
	@Override public boolean doSearch(String query) {
		return false;
	}

	/**
	 * Pager over slider image ids. Each page is a clickable ImageView loaded at slider size.
	 */
	private static class SliderAdapter extends PagerAdapter {
		Context context;
		List<Integer> list;
		View.OnClickListener clickListener;
		String imagesUrl;
		
		SliderAdapter(Context context, List<Integer> list, String imagesUrl, View.OnClickListener clickListener) {
			this.context = context;
			this.list = list;
			this.imagesUrl = imagesUrl;
			this.clickListener = clickListener;
		}
		
		@Override public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so comparing the view to the key
			// object is enough.
			return view.equals(object);
		}
		
		@Override public int getCount() {
			return list.size();
		}
		
		@Override public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

		@Override public Object instantiateItem(ViewGroup collection, int position) {
		    ImageView iv = new ImageView(context);
		    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		    iv.setOnClickListener(clickListener);
            // A position past the list end yields an empty ImageView rather than an exception.
            Integer imageId = list.size() > position ? list.get(position) : null;
            
            if (imageId != null)
            	ImageLoader.getInstance().displayImage(VUtils.getImageUrl(imagesUrl, imageId, ImgSize.SSlider), iv, new ScaleImageLoadingListener(ImageView.ScaleType.CENTER_CROP));
            	
        	collection.addView(iv, 0);
		    return iv;
		}
	}
	
	/**
	 * Pager over local file paths, used to preview images in the upload dialog.
	 */
	static class SliderAdapter2 extends PagerAdapter {
		Context context;
		String[] list;
		
		SliderAdapter2(Context context, String[] list) {
			this.context = context;
			this.list = list;
		}
		
		@Override public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		
		@Override public int getCount() {
			return list.length;
		}
		
		@Override public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

		@Override public Object instantiateItem(ViewGroup collection, int position) {
		    ImageView iv = new ImageView(context);
		    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            String imageId = list.length > position ? list[position] : null;
            
            if (imageId != null)
            	ImageLoader.getInstance().displayImage("file:///" + imageId, iv, new ScaleImageLoadingListener(ImageView.ScaleType.FIT_CENTER));
            	
        	collection.addView(iv, 0);
		    return iv;
		}
	}

	@Override
	public String getName() {
		return "Карточка компании";
	}
	
	/**
	 * Inner, non-static class because its click handlers use the fragment's getFragmentManager.
	 * Each page is either a showcase or a food item.
	 */
	private class ShowcaseSliderAdapter3 extends PagerAdapter {
		Context context;
		List<SliderItem> list;
		private String imagesUrl;
		private CompanyInfo company;
		
		ShowcaseSliderAdapter3(Context context, List<SliderItem> list, String imagesUrl, CompanyInfo company) {
			this.context = context;
			this.list = list;
			this.imagesUrl = imagesUrl;
			this.company = company;
		}
		
		@Override public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		
		@Override public int getCount() {
			return list.size();
		}
		
		@Override public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

		@Override public Object instantiateItem(ViewGroup collection, int position) {
			SliderItem item = list.size() > position ? list.get(position) : null;
			
		    View iv = LayoutInflater.from(context).inflate(R.layout.showcase_list_item3, null);
		    // The item is stored as the view's tag, and the click handlers read it back from the
		    // clicked view.
		    iv.setTag(item);
		    iv.setBackgroundResource(R.drawable.custom_selector);

			TextView tvLabel = (TextView) iv.findViewById(R.id.tvLabel);
			ImageView ivPhoto = (ImageView) iv.findViewById(R.id.ivPhoto);
			TextView tvPrice = (TextView) iv.findViewById(R.id.tvPrice);
			TextView tvOldPrice = (TextView) iv.findViewById(R.id.tvOldPrice);
			TextView tvDescription = (TextView) iv.findViewById(R.id.tvDescription);

            // An item is null only when the position is past the list end.
            if (item == null) return iv;

            if (item instanceof ShowcaseListItem) {
            	final ShowcaseListItem sl = (ShowcaseListItem) item;
            	
            	// Reports a SPECIALVIEW each time a showcase page is created, so paging back and
            	// forth can report the same item more than once.
            	VApplication.profileReport(context, company.getName(), company.getId(), ReportAction.SPECIALVIEW, String.valueOf(sl.id));
            	
				try {
					// A whole-number price such as "250" is formatted through R.string.price; any
					// other text is shown as received.
					int price = Integer.parseInt(sl.price);
					tvPrice.setText(context.getString(R.string.price, price));
				} catch (Exception e) {
					tvPrice.setText(sl.price);
				}

				// The old price appears only when it is positive, struck through.
				tvOldPrice.setText(sl.oldPrice > 0 ? context.getString(R.string.price, sl.oldPrice) : "");
				tvOldPrice.setPaintFlags(tvOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            	tvDescription.setText(sl.brief);
            	
            	iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ShowcaseListItem sl = (ShowcaseListItem) view.getTag();
						VApplication.profileReport(view.getContext(), company.getName(), company.getId(), ReportAction.SPECIALCLICK, String.valueOf(sl.id));
						getFragmentManager().beginTransaction().replace(R.id.container, ShowcaseFragment.newInstance(sl.id, sl))
							.addToBackStack(null).commit();
					}
				});
            }
            else if (item instanceof FoodListItem) {
            	final FoodListItem fl = (FoodListItem) item;
            	try {
					int price = Integer.parseInt(fl.price);
					tvPrice.setText(context.getString(R.string.price, price));
				} catch (Exception e) {
					tvPrice.setText(fl.price);
				}
            	// Food items have no old price, so that field is hidden and the full text is shown
            	// instead of the brief.
            	tvOldPrice.setVisibility(View.GONE);
            	tvDescription.setText(fl.text);
            	
            	iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						FoodListItem fl = (FoodListItem) view.getTag();
						getFragmentManager().beginTransaction().replace(R.id.container, FoodFragment.newInstance(fl.id, fl.brief))
							.addToBackStack(null).commit();
					}
				});
            }
            
            tvLabel.setText(item.getName());
            
            // Loading and failure placeholders, stretched scaling and RGB_565 bitmaps, with
            // caching both in memory and on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_image_loading)
					.showImageForEmptyUri(R.drawable.ic_image_fail)
					.showImageOnFail(R.drawable.ic_image_fail)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.displayer(new RoundedBitmapDisplayer(1000))
					.build();
            
            ImageLoader imageLoader = ImageLoader.getInstance();
        	// Any pending load on this ImageView is cancelled before the new one starts, so a late
        	// result cannot overwrite it.
        	imageLoader.cancelDisplayTask(ivPhoto);
			imageLoader.displayImage(VUtils.getImageUrl(imagesUrl, item.getImageID(), ImgSize.S100x100), ivPhoto, options);
			
        	collection.addView(iv, 0);
		    return iv;
		}
	}
}
