/*
 * Shows one event's card and its comments, and lets the user act on that event. onCreateView
 * inflates a header card into the comment list, wires its buttons and then either replays the
 * cached response or asks the server for "event_v1". dataLoaded turns that response into the
 * header fields, the venue buttons, a trailer preview, the poster image and the comment adapter.
 * It also stores companyId, kinohodId, imageId, subscribeId and companies, which the click
 * handlers read later, so those handlers do nothing useful until a response has arrived. The
 * floating menu built in initializeAction mostly opens other fragments in R.id.container on the
 * back stack. Its photo branch runs from quickActionPhoto through onActivityResult to
 * downloadPictureDialog, which queues the uploads.
 */
package ru.pellario.android;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.aldelia.raja.popup.ActionItem;
import com.aldelia.raja.popup.QuickAction;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.callback.CompletedCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import ru.pellario.android.adapters.CommentListAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.BackgroundSender;
import ru.pellario.android.classes.IFragmentAction;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.ImgSize;
import ru.pellario.android.classes.LinkTouchMovementMethod;
import ru.pellario.android.classes.ScaleImageLoadingListener;
import ru.pellario.android.entity.CommentListItem;
import ru.pellario.android.entity.FirmInfo;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class EventFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu, IFragmentAction  {

	/**
	 * Argument keys written by newInstance and read back in onCreateView; STATE_LAST_PHOTO_FILE
	 * instead keys the saved instance state, so that a pending camera path outlives recreation of
	 * the fragment.
	 */
	private static final String ARG_TYPE = "type";
	private static final String ARG_EVENT_ID = "event_id";
	private static final String ARG_EVENT_NAME = "name";
	private static final String ARG_FROM_COMPANY = "from_company";
	private static final String STATE_LAST_PHOTO_FILE = "last_photo_file";

	/**
	 * Request codes that onActivityResult uses to tell the camera result from the gallery picker
	 * result. Both are passed to the hosting activity's startActivityForResult.
	 */
	private static final int REQUEST_TAKE_PHOTO = 1;
	private static final int REQUEST_GALLERY_PHOTO = 2;

	/**
	 * Values of typeId that change the button labels, the third floating-menu item and the
	 * check-in wording. Any other value gets the default texts and the photo item.
	 */
	private static final int TYPE_CINEMA = 1;
	private static final int TYPE_THEATRE = 2;
	private static final int TYPE_CLUB = 3;
	private static final int TYPE_CONCERT = 4;
	private static final int TYPE_EXHIBITION = 6;
	
	public static final String TAG = "EventFragment";

	SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Passed to the first QuickAction built and then cleared, so the main button animates only the
	 * first time initializeAction runs on this instance.
	 */
	boolean animate = true;

	/**
	 * Built at the end of initializeAction and shown by the add-photo menu item, so it exists only
	 * once initializeAction has run with a non-null button.
	 */
	QuickAction quickActionPhoto;

	int typeId;
	int eventId;
	String eventName;
	int fromCompanyId;
	LinearLayout eventLayout;
	TextView tvName;
	TextView tvTime;
	TextView btnSubscribe;
	/**
	 * Reminder id from the last response. 0 means no subscription, and the subscribe button then
	 * adds one; any other value is the id that deleteSubscribe removes.
	 */
	int subscribeId;
	LinearLayout placeLayout;
	TextView tvCompany;
	Button btnSelectedPlaces;
	Button btnShowPlaces;
	LinearLayout layoutSeveralPlaces;
	TextView tvDescription;
	Button btnShowInfo;
	TableLayout layoutInfo;
	TableRow genreRow;
	TableRow directorRow;
	TableRow producersRow;
	TableRow castRow;
	TableRow productionRow;
	TableRow durationRow;
	TableRow scenarioRow;
	TableRow yearRow;
	TableRow ageRestrictionRow;
	TextView tvGenre;
	TextView tvDirector;
	TextView tvProducers;
	TextView tvCast;
	TextView tvProduction;
	TextView tvDuration;
	TextView tvScenario;
	TextView tvYear;
	TextView tvAgeRestriction;
	ImageView ivPhoto;
	ImageView ivPhotoAlt;
	/**
	 * Poster image id from the response. Both image views open the picture viewer and the image is
	 * loaded only when it is above 0.
	 */
	int imageId;
	ListView lvEventInfoList;
	ProgressBar pbLoading;
	YouTubeThumbnailView thumbnailView;
	RelativeLayout rlYoutubePreview;
	TextView tvVideoName;
	ImageView ivStartVideo;
	ProgressBar pbPrepareVideo;
	/**
	 * Kept so that the loader can be released before the thumbnail view is initialized again on a
	 * refresh, and in onDestroy.
	 */
	YouTubeThumbnailLoader thumbnailLoader;

	ImageView menu;
	String imagesUrl;
	VApplication app;
	/**
	 * Seeded from the local SqlHelper store in onCreateView and flipped by the favorite server
	 * callbacks. It decides whether the menu item removes or adds.
	 */
	boolean inFavorites = false;
	/**
	 * Venues from the response's "Firms" array, cleared and refilled on every dataLoaded.
	 * findFirmInfo and the check-in handler search it.
	 */
	List<FirmInfo> companies = new ArrayList<>();

	/**
	 * Single venue the event is bound to. A value above 0 shows that venue's name and makes
	 * tvCompany open it; 0 or less switches dataLoaded to the list of several venues.
	 */
	int companyId;
	int kinohodId;
	/**
	 * Last server response, stored even when the fragment is detached. When the view is created
	 * again on the same instance, onCreateView feeds this to dataLoaded instead of issuing a new
	 * request.
	 */
	JsonObject lastResponse = null;

	/**
	 * Path of the last photo. The camera branch sets it before launching, downloadPictureDialog
	 * overwrites it with the last chosen image, and it is written to and read from the instance
	 * state.
	 */
	String lastPhotoFile;

	/**
	 * Packs the four values into the arguments bundle so that they survive recreation of the
	 * fragment. A fromCompanyId of 0 or less counts as "not opened from a venue", because every
	 * use tests it with > 0.
	 */
	public static EventFragment newInstance(int typeId, int eventId, String eventName, int fromCompanyId) {
		EventFragment fragment = new EventFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TYPE, typeId);
		args.putInt(ARG_EVENT_ID, eventId);
		args.putString(ARG_EVENT_NAME, eventName);
		args.putInt(ARG_FROM_COMPANY, fromCompanyId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Enables the options menu so that onCreateOptionsMenu inflates the share item.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// getString with the current value as default leaves lastPhotoFile unchanged when the
		// saved bundle has no entry.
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
	public void onResume() {
		// The play click hides this icon and shows a spinner before it launches a player. Coming
		// back to the fragment restores the play icon.
		ivStartVideo.setVisibility(View.VISIBLE);
		pbPrepareVideo.setVisibility(View.GONE);
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Empties the container before inflating. The template is inflated with attachToRoot false
		// and returned, so the framework attaches it.
		container.removeAllViews();
		View template = inflater.inflate(R.layout.event_and_review_layout, container, false);

		app = (VApplication) getActivity().getApplication();
		typeId = getArguments().getInt(ARG_TYPE);
		eventId = getArguments().getInt(ARG_EVENT_ID);
		eventName = getArguments().getString(ARG_EVENT_NAME);
		fromCompanyId = getArguments().getInt(ARG_FROM_COMPANY);
		imagesUrl = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_images_url", "");

		swipeRefreshLayout = (SwipeRefreshLayout) template.findViewById(R.id.swlEvent);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);

		pbLoading = (ProgressBar) template.findViewById(R.id.pbLoading);

		lvEventInfoList = (ListView) template.findViewById(R.id.lvEventInfoList);

		// The whole event card becomes the list's header view, so the card scrolls together with
		// the comments below it.
		eventLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.event_layout, null);

		thumbnailView = (YouTubeThumbnailView) eventLayout.findViewById(R.id.youtubeThumbnailView);
		rlYoutubePreview = (RelativeLayout) eventLayout.findViewById(R.id.rlYoutubePreview);
		tvVideoName = (TextView) eventLayout.findViewById(R.id.tvVideoName);
		ivStartVideo = (ImageView) eventLayout.findViewById(R.id.ivStartVideo);
		pbPrepareVideo = (ProgressBar) eventLayout.findViewById(R.id.pbPrepareVideo);

		tvName = (TextView) eventLayout.findViewById(R.id.tvName);
		tvTime = (TextView) eventLayout.findViewById(R.id.tvTime);
		View btnNearCategory = eventLayout.findViewById(R.id.btnNearCategory);
		btnSubscribe = (TextView) eventLayout.findViewById(R.id.btnSubscribe);
		placeLayout = (LinearLayout) eventLayout.findViewById(R.id.placeLayout);
		btnSelectedPlaces = (Button) eventLayout.findViewById(R.id.btnSelectedPlaces);
		btnShowPlaces = (Button) eventLayout.findViewById(R.id.btnShowPlaces);
		layoutSeveralPlaces = (LinearLayout) eventLayout.findViewById(R.id.layoutSeveralPlaces);
		tvCompany = (TextView) eventLayout.findViewById(R.id.tvCompany);
		tvDescription = (TextView) eventLayout.findViewById(R.id.tvDescription);
		btnShowInfo = (Button) eventLayout.findViewById(R.id.btnShowInfo);
		layoutInfo = (TableLayout) eventLayout.findViewById(R.id.layoutInfo);
		genreRow = (TableRow) eventLayout.findViewById(R.id.tableRow1);
		directorRow = (TableRow) eventLayout.findViewById(R.id.tableRow2);
		producersRow = (TableRow) eventLayout.findViewById(R.id.tableRow3);
		castRow = (TableRow) eventLayout.findViewById(R.id.tableRow4);
		productionRow = (TableRow) eventLayout.findViewById(R.id.tableRow5);
		durationRow = (TableRow) eventLayout.findViewById(R.id.tableRow6);
		scenarioRow = (TableRow) eventLayout.findViewById(R.id.tableRow7);
		yearRow = (TableRow) eventLayout.findViewById(R.id.tableRow8);
		ageRestrictionRow = (TableRow) eventLayout.findViewById(R.id.tableRow9);
		tvGenre = (TextView) eventLayout.findViewById(R.id.tvGenre);
		tvDirector = (TextView) eventLayout.findViewById(R.id.tvDirector);
		tvProducers = (TextView) eventLayout.findViewById(R.id.tvProducers);
		tvCast = (TextView) eventLayout.findViewById(R.id.tvCast);
		tvProduction = (TextView) eventLayout.findViewById(R.id.tvProduction);
		tvDuration = (TextView) eventLayout.findViewById(R.id.tvDuration);
		tvScenario = (TextView) eventLayout.findViewById(R.id.tvScenario);
		tvYear = (TextView) eventLayout.findViewById(R.id.tvYear);
		tvAgeRestriction = (TextView) eventLayout.findViewById(R.id.tvAgeRestriction);
		ivPhoto = (ImageView) eventLayout.findViewById(R.id.ivPhoto);
		ivPhotoAlt = (ImageView) eventLayout.findViewById(R.id.ivPhotoAlt);

		lvEventInfoList.addHeaderView(eventLayout);
		// Passing false for isSelectable keeps the empty footer from reacting to clicks.
		lvEventInfoList.addFooterView(inflater.inflate(R.layout.empty_list_view, null, false), null, false);		
		
		inFavorites = SqlHelper.inFavorites(getActivity(), eventId);

		tvDescription.setMovementMethod(new LinkTouchMovementMethod());
		// Stays hidden until dataLoaded fills the header and makes the list visible.
		lvEventInfoList.setVisibility(View.INVISIBLE);

		lvEventInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position includes the header rows, so header clicks are dropped. For
				// position >= getHeaderViewsCount, getItemAtPosition returns the CommentListItem.
				if (position < lvEventInfoList.getHeaderViewsCount())
					return;
				CommentListItem item = (CommentListItem) parent.getItemAtPosition(position);
				getFragmentManager().beginTransaction()
						.replace(R.id.container, CommentFragment.newInstance(item.id, item.parentId, eventName)).addToBackStack(null).commit();
			}
		});

		tvName.setText(eventName);

		tvTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				// Opens the seances with 0 as the last argument, whereas companyClickListener
				// passes a specific venue id there.
				fragmentManager.beginTransaction()
						.replace(R.id.container, SeancesFragment.newInstance(eventId, eventName, kinohodId, 0))
						.addToBackStack(null)
						.commit();
			}
		});

		btnNearCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				fragmentManager.beginTransaction()
						.replace(R.id.container, CompanyListFragment.newInstance(5, getString(R.string.food), true))
						.addToBackStack(null)
						.commit();
			}
		});

		btnSubscribe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Nothing happens unless VApplication.isUserLoggedIn returns true.
				if (!VApplication.isUserLoggedIn(v.getContext(), getFragmentManager())) return;
				// subscribeId chooses the action, for example 0 adds a reminder for this event and
				// 57 deletes reminder 57. Both calls update subscribeId asynchronously when they
				// finish.
				if (subscribeId == 0) {
					addSubscribe(eventName, eventId);
				} else {
					deleteSubscribe(subscribeId);
				}
			}
		});
		
		tvCompany.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// companyId is 0 until a response is loaded, so a tap before that does nothing.
				if (companyId > 0) {
					getFragmentManager().beginTransaction()
							.replace(R.id.container, CompanyFragment.newInstance(companyId, 0)).addToBackStack(null).commit();									
				}
			}
		});

		ivPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imageId > 0) {
					getFragmentManager().beginTransaction()
							.replace(R.id.container, PictureViewFragment.newInstance(imageId, null)).addToBackStack(null).commit();
				}
			}
		});

		ivPhotoAlt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imageId > 0) {
					getFragmentManager().beginTransaction()
							.replace(R.id.container, PictureViewFragment.newInstance(imageId, null)).addToBackStack(null).commit();
				}
			}
		});

		// The info button gets a cinema-specific label; other types keep the label from the
		// layout.
		if (typeId == TYPE_CINEMA) {
			btnShowInfo.setText("О фильме");
		}

		// The details table starts collapsed. Each tap toggles it between GONE and VISIBLE and
		// swaps the arrow icon to match.
		layoutInfo.setVisibility(View.GONE);
		btnShowInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (layoutInfo.getVisibility() == View.GONE) {
					layoutInfo.setVisibility(View.VISIBLE);
					btnShowInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0);
				} else {
					layoutInfo.setVisibility(View.GONE);
					btnShowInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
				}
			}
		});

		// Stays hidden unless dataLoaded finds the originating venue among the firms.
		btnSelectedPlaces.setVisibility(View.GONE);

		// A cinema always gets a label, chosen by whether the card was opened from a venue. Other
		// types change the label only when fromCompanyId is above 0 and otherwise keep the layout
		// text.
		if (typeId == TYPE_CINEMA) {
			btnShowPlaces.setText(fromCompanyId > 0 ? "В других кинотеатрах" : "Кинотеатры");
		} else {
			if (fromCompanyId > 0) {
				btnShowPlaces.setText("В других местах");
			}
		}

		// The venue list button and its panel start hidden; dataLoaded shows the button only when
		// the response has more than one firm.
		btnShowPlaces.setVisibility(View.GONE);
		layoutSeveralPlaces.setVisibility(View.GONE);
		btnShowPlaces.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (layoutSeveralPlaces.getVisibility() == View.GONE) {
					layoutSeveralPlaces.setVisibility(View.VISIBLE);
					btnShowPlaces.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0);
				} else {
					layoutSeveralPlaces.setVisibility(View.GONE);
					btnShowPlaces.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
				}
			}
		});

		// The main round button lives in the coordinator layout around the container.
		// initializeAction returns at once when it is not found.
		ImageView btnMain = (ImageView) VUtils.findInCoordinatorLayout(container, R.id.btnMain);
		initializeAction(btnMain);

		// A cached response is replayed without a request. Otherwise a new load starts, and
		// pbLoading stays up until it finishes.
		if (lastResponse != null) {
			dataLoaded(lastResponse);
		} else {
			refreshInternal();
		}

		return template;
	}

	@Override
	public void initializeAction(ImageView menu) {
		if (menu == null) return;
		this.menu = menu;
		this.menu.setVisibility(View.VISIBLE);
		// Uses the current animate flag and then clears it, so rebuilding the menu after a view
		// recreation does not animate again.
		final QuickAction quickAction = new QuickAction(getActivity(), this.menu, R.drawable.ic_round_button_ok, R.drawable.ic_round_button, animate);
		animate = false;		
		quickAction.addActionItem(new ActionItem(R.drawable.ic_seances_active, "Сеансы", R.drawable.ic_seances_active, 0));
		// The favorites label is chosen once, from inFavorites at build time. The callbacks below
		// update only the item's selected state.
		ActionItem ci = new ActionItem(R.drawable.ic_favorites_active, (inFavorites ? "Из избранного" : "В избранное"), R.drawable.ic_favorites_gold, R.drawable.ic_favorites_active, false, inFavorites);
		quickAction.addActionItem(ci);
		
		// Slot three depends on type: cinemas get ticket buying, every other type gets adding
		// photos.
		if (typeId == TYPE_CINEMA) {
			quickAction.addActionItem(new ActionItem(R.drawable.ic_buy_ticket_active, "Купить билет", R.drawable.ic_buy_ticket_active, 0));
		} else {
			quickAction.addActionItem(new ActionItem(R.drawable.ic_add_photo_active, "Добавить\nфото", R.drawable.ic_add_photo_active, 0));
		}		
				
		quickAction.addActionItem(new ActionItem(R.drawable.ic_checkin, "Чекин", R.drawable.ic_checkin, 0));
		quickAction.addActionItem(new ActionItem(R.drawable.ic_add_review, "Комментарий", R.drawable.ic_add_review, 0));

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(final QuickAction source, int pos, int actionId) {
				final FragmentManager fragmentManager = getFragmentManager();
				
				// The cases match the drawable ids given as the first ActionItem argument when the
				// items were built above.
				switch (actionId) {
					case R.drawable.ic_favorites_active:
						if (!VApplication.isUserLoggedIn(getActivity(), fragmentManager)) return;
						
						if (inFavorites) {
							// When the server call completes, inFavorites flips, the item's
							// selected state follows it and the local SqlHelper store is updated
							// to match.
							VAPIServer.favoriteRemove(getActivity(), eventId, new CompletedCallback() {
								@Override
								public void onCompleted(Exception e) {
									inFavorites = false;
									source.getActionItemById(R.drawable.ic_favorites_active).setSelected(inFavorites);
									SqlHelper.removeFavorites(getActivity(), eventId);
								}
							});
						} else {
							VAPIServer.favoriteAdd(getActivity(), eventId, new CompletedCallback() {
								@Override
								public void onCompleted(Exception e) {
									inFavorites = true;
									source.getActionItemById(R.drawable.ic_favorites_active).setSelected(inFavorites);
									SqlHelper.setFavorites(getActivity(), eventId, 1);
								}
							});
						}
						break;
					case R.drawable.ic_seances_active:
						getFragmentManager().beginTransaction()
								.replace(R.id.container, SeancesFragment.newInstance(eventId, eventName, kinohodId, 0))
								.addToBackStack(null)
								.commit();
						break;		
					case R.drawable.ic_buy_ticket_active:
						// Opens the ticket screen with kinohodId from the last response, which is
						// 0 before any load.
						fragmentManager.beginTransaction()
								.replace(R.id.container, KinohodFragment.newInstance(kinohodId))
								.addToBackStack(null).commit();
						break;
					case R.drawable.ic_checkin:

						if (!VApplication.isUserLoggedIn(getActivity(), fragmentManager)) return;

						GeoPoint geoPoint = VApplication.getLocation();

						// Without a known location the check-in stops with a toast.
						if (geoPoint == null) {
							Toast.makeText(getActivity(), R.string.not_location, Toast.LENGTH_LONG).show();
							return;
						}

						// Bound to one venue: the distance from the user to that venue must be at
						// most 2000, or a toast is shown. For example, 2500 gets the toast and
						// 1500 opens ChekinAddFragment. If the venue is missing from companies,
						// nothing happens.
						if (companyId > 0) {
							FirmInfo info = findFirmInfo(companyId);
							if (info != null) {
								double dist = CoordConversion.getDistance(info.getLatitude(), info.getLongitude(), geoPoint.getLat(), geoPoint.getLon());
								if (dist > 2000) {
									Toast.makeText(getActivity(), R.string.chekin_range, Toast.LENGTH_LONG).show();
								} else {
									fragmentManager.beginTransaction()
											.replace(R.id.container, ChekinAddFragment.newInstance(eventId, eventName, getChekinText(typeId, info.getName(), eventName)))
											.addToBackStack(null)
											.commit();
								}
							}
						} else {
							// Several venues: keeps those whose stored distance is below 2000.
							// dataLoaded calls getDistanceFor on the venues only when there is
							// more than one firm and a location was known at load time.
							final ArrayList<CharSequence> names = new ArrayList<>();
							for (FirmInfo firmInfo : companies) {
								if (firmInfo.getDistanceVal() < 2000) {
									names.add(firmInfo.getName());
								}
							}
							names.trimToSize();
							final CharSequence[] nameArray = names.toArray(new CharSequence[names.size()]);

							// Exactly one nearby venue goes straight to ChekinAddFragment. Zero or
							// several show a chooser; with zero the dialog has no items, only
							// cancel. For example, venues at 500, 1800 and 3000 give two names and
							// the dialog.
							if (names.size() == 1) {

								String chekinText = getChekinText(typeId, names.get(0), eventName);
								getFragmentManager().beginTransaction()
										.replace(R.id.container, ChekinAddFragment.newInstance(eventId, eventName, chekinText))
										.addToBackStack(null)
										.commit();

							} else {
								AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogStyle);
								alert.setTitle(R.string.i_here);
								alert.setItems(nameArray, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// which indexes the same order as nameArray, so
										// names.get(which) is the tapped venue.
										String chekinText = getChekinText(typeId, names.get(which), eventName);
										getFragmentManager().beginTransaction()
												.replace(R.id.container, ChekinAddFragment.newInstance(eventId, eventName, chekinText))
												.addToBackStack(null)
												.commit();
									}
								});
								alert.setNegativeButton(R.string.cancel, null);
								alert.show();
							}
						}

						break;
					case R.drawable.ic_add_photo_active:

						if (!VApplication.isUserLoggedIn(getActivity(), fragmentManager)) return;

						// The camera/gallery chooser is anchored to the same main button as the
						// first menu.
						quickActionPhoto.show(EventFragment.this.menu);
						break;
					case R.drawable.ic_add_review:

						if (!VApplication.isUserLoggedIn(getActivity(), fragmentManager)) return;
						
						getFragmentManager().beginTransaction()
								.replace(R.id.container, CommentAddFragment.newInstance(eventId, eventName))
								.addToBackStack(null).commit();
						break;
				}
			}
		});
		
		quickActionPhoto = new QuickAction(getActivity());
		quickActionPhoto.addActionItem(new ActionItem(R.drawable.ic_add_photo_active, "Сделать фото", R.drawable.ic_add_photo_active, 0));
		quickActionPhoto.addActionItem(new ActionItem(R.drawable.ic_add_from_gallery, "Выбрать из галереи", R.drawable.ic_add_from_gallery, 0));

		quickActionPhoto.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (actionId) {
					case R.drawable.ic_add_photo_active:
						String filePath = VUtils.getFilePath(getActivity());
						// A random UUID gives each capture its own file name inside the directory
						// from VUtils.getFilePath. The directory is created if it is absent,
						// because the camera must write to this path.
						lastPhotoFile = filePath + "photo_" + UUID.randomUUID().toString() + ".jpg";

						File directory = new File(filePath);
						if (!directory.exists()) {
							directory.mkdirs();
						}

						Uri fileUri = Uri.fromFile(new File(lastPhotoFile));

						Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// EXTRA_OUTPUT makes the camera save the image into lastPhotoFile. The
						// REQUEST_TAKE_PHOTO result therefore uses that field and never reads the
						// returned intent.
						captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
						try {
							// A chooser is used, and any exception from launching it, such as no
							// camera app being available, becomes a toast.
							getActivity().startActivityForResult(Intent.createChooser(captureIntent, "Выберите источник"), REQUEST_TAKE_PHOTO);
						} catch (Exception e) {
							Toast.makeText(getActivity(), R.string.app_camera_not_install, Toast.LENGTH_LONG).show();
						}
						break;
					case R.drawable.ic_add_from_gallery:
						Intent galleryIntent = new Intent(getActivity(), PhotoSelectActivity.class);
						// Asks PhotoSelectActivity for several images; onActivityResult reads them
						// back from the "output" string-array extra.
						galleryIntent.putExtra("MULTIPLE", true);

						getActivity().startActivityForResult(galleryIntent, REQUEST_GALLERY_PHOTO);

						break;
				}
			}
		});
	}


	@Override
	public void onDestroy() {
		if (thumbnailLoader != null) thumbnailLoader.release();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Gallery results return before super; camera results and unknown codes fall through to
		// super.onActivityResult.
		Log.v(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);
		if (requestCode == REQUEST_GALLERY_PHOTO) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				String[] images = data.getStringArrayExtra("output");
				// An empty selection opens no dialog; a non-empty one shows all the chosen paths
				// in the upload dialog.
				if (images.length > 0) {
					downloadPictureDialog(images);
				}
			}
			return;
		} else if (requestCode == REQUEST_TAKE_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				Log.v(TAG, "image " + lastPhotoFile);
				// The camera yields one file, which is wrapped in a one-element array for the same
				// dialog as the gallery.
				downloadPictureDialog(new String[] { lastPhotoFile });
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	@Override
	public void onRefresh() {
		// The reload starts one second after the pull gesture. refreshInternal only issues the
		// request, so the refreshing indicator is cleared when the event is shown or fails.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(true);
				refreshInternal();
			}
		}, 1000);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Share sends plain text built by VApplication.getRecomendedText from the event name and
		// id. The item still passes on to super.
		if (item.getItemId() == R.id.itShare) {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_TEXT, VApplication.getRecomendedText(eventName, eventId));
			i.setType("text/plain");
			startActivity(Intent.createChooser(i, getResources().getText(R.string.share)));
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Sends "event_v1" with "key:value" string parameters: the event id, the current city and the
	 * current time as "from". The same request is repeated in refreshSubscribe.
	 */
	private void refreshInternal() {
		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			@Override
			public JsonObject getRequest() {
				JsonArray params = new JsonArray();
				params.add(new JsonPrimitive("eid:" + eventId));
				params.add(new JsonPrimitive("city:" + app.getCurrentCityId()));
				params.add(new JsonPrimitive("from:" + VUtils.calendarToString(Calendar.getInstance())));

				JsonObject object = new JsonObject();
				object.addProperty("IdAuth", getAuthId());
				object.addProperty("Request", "event_v1");
				object.addProperty("Platform", getPlatform());
				object.add("Parameters", params);
				object.addProperty("ApplicationType", 0);

				return object;
			}

			@Override
			public void onError(String message) {
				// The callback can arrive after the fragment has been detached. Without an
				// activity there is nothing to update, so it returns.
				if (getActivity() == null) return;
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				pbLoading.setVisibility(View.GONE);
				swipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onCompleted(JsonObject result) {
				if (getActivity() == null) return;
				// Clears the pull-to-refresh spinner set in onRefresh before the data is applied.
				swipeRefreshLayout.setRefreshing(false);
				dataLoaded(result);
			}
		});
	}

	private void dataLoaded(JsonObject result) {
		// The response is cached before the detach check, so a reply that lands while detached is
		// still replayed by the next onCreateView.
		lastResponse = result;
		if (getActivity() == null) return;

		final List<CommentListItem> commentList = new ArrayList<>();
		// Each key must be present with a non-null value, because every field is read with
		// get(...).getAs... without a check.
		String embeddedCode = result.get("EmbeddedCode").getAsString();
		String seanceString = result.get("SeanceString").getAsString();
		companyId = result.get("CompanyId").getAsInt();
		String descr = result.get("Text").getAsString();
		String genre = result.get("Genre").getAsString();
		String director = result.get("Director").getAsString();
		String producers = result.get("Producers").getAsString();
		String cast = result.get("Cast").getAsString();
		String production = result.get("Production").getAsString();
		String duration = result.get("Duration").getAsString();
		String scenario = result.get("Scenario").getAsString();
		int year = result.get("Year").getAsInt();
		int ageRestriction = result.get("AgeRestriction").getAsInt();
		imageId = result.get("ImageId").getAsInt();
		kinohodId = result.get("KinohodId").getAsInt();
		JsonArray firms = result.get("Firms").getAsJsonArray();
		// Clearing first makes a refresh replace the venue list instead of appending to it.
		companies.clear();
		for (int i = 0; i < firms.size(); i++) {
			companies.add(new FirmInfo(firms.get(i).getAsJsonObject()));
		}

		// When the card was opened without a name, the server title fills it, and the host
		// activity, cast to TabActivity, refreshes the action bar title.
		if (TextUtils.isEmpty(eventName)) {
			eventName = result.get("Title").getAsString();
			tvName.setText(eventName);
			((TabActivity) getActivity()).updateActionBarTitle();
		}

		JsonArray comments = result.get("CommentInfos").getAsJsonArray();
		subscribeId = result.get("SubscribeId").getAsInt();
		for (int i = 0; i < comments.size(); i++) {
			JsonObject oc = comments.get(i).getAsJsonObject();
			CommentListItem ci = new CommentListItem(getActivity(), imagesUrl);
			ci.id = oc.get("CommentId").getAsInt();
			ci.parentId = oc.get("ParentId").getAsInt();
			ci.date = oc.get("Date").getAsString();
			ci.comment = oc.get("Comment").getAsString();
			ci.userId = oc.get("UserId").getAsInt();
			JsonObject userProfile = oc.get("UserProfile").getAsJsonObject();
			// Uses the profile nick, falling back to the comment's own "Nick" when the profile
			// value is JSON null.
			ci.userName = userProfile.get("Nick").isJsonNull() ? oc.get("Nick").getAsString() : userProfile.get("Nick").getAsString();
			ci.userAvatar = userProfile.get("Avatar").getAsInt();
			ci.userSex = userProfile.get("Sex").getAsInt();
			ci.userType = userProfile.get("UserType").getAsInt();
			commentList.add(ci);
		}

		if (embeddedCode.length() > 0) {
			tvVideoName.setText(eventName);
			rlYoutubePreview.setVisibility(View.VISIBLE);

			// the video id follows "embed/" and ends before the query string, or else before the
			// closing quote of the src attribute
			int begin_pos = embeddedCode.indexOf("embed") + 6;
			// For a src such as ".../embed/abc123?rel=0", begin lands just past "embed/" and end
			// at "?", giving "abc123". Without "?" the closing quote ends the id, and failing that
			// the string's end does.
			int end_pos = embeddedCode.indexOf("?", begin_pos);
			if (end_pos < 0) end_pos = embeddedCode.indexOf("\"", begin_pos);
			if (end_pos < 0) end_pos = embeddedCode.length();
			final String videoId = embeddedCode.substring(begin_pos, end_pos);

			// Releases the loader from a previous load before the view is initialized again.
			if (thumbnailLoader != null) thumbnailLoader.release();
			// The id travels as the view's tag, so the success callback loads the id that was set
			// most recently.
			thumbnailView.setTag(videoId);
			thumbnailView.initialize("YOUR_YOUTUBE_API_KEY", new YouTubeThumbnailView.OnInitializedListener() {
				@Override
				public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader thumbnailLoader) {
					thumbnailLoader.setVideo((String) youTubeThumbnailView.getTag());
					EventFragment.this.thumbnailLoader = thumbnailLoader;
				}

				@Override
				public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

				}
			});

			ivStartVideo.setTag(videoId);
			ivStartVideo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Swaps play for the spinner; onResume swaps them back when the user returns.
					ivStartVideo.setVisibility(View.GONE);
					pbPrepareVideo.setVisibility(View.VISIBLE);

					String videoId = (String) v.getTag();
					// Uses the in-app YouTubeActivity when the YouTube API service is available.
					// Otherwise it tries a vnd.youtube URI and, if that launch throws, the web
					// watch URL.
					if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getActivity()) == YouTubeInitializationResult.SUCCESS) {
						Intent intent = new Intent(getActivity(), YouTubeActivity.class);
						intent.putExtra("videoId", videoId);
						intent.putExtra("label", eventName);
						startActivity(intent);
					} else {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoId)));
						} catch (Exception e) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId)));
						}
					}
				}
			});

		} else {
			rlYoutubePreview.setVisibility(View.GONE);
		}

		if (getActivity() == null) return;

		// A bound venue shows its name in placeLayout. Without one, the card instead offers the
		// originating venue and, when there are several firms, a list of the others.
		if (companyId > 0) {
			FirmInfo info = findFirmInfo(companyId);

			if (info != null) {
				placeLayout.setVisibility(View.VISIBLE);
				tvCompany.setText(info.getName());
			}
		} else {

			tvCompany.setText("");
			placeLayout.setVisibility(View.GONE);

			// The originating venue gets its own button, tagged with its id for
			// companyClickListener, so that it is kept out of the list below.
			if (fromCompanyId > 0) {
				FirmInfo info = findFirmInfo(fromCompanyId);
				
				if (info != null) {
					btnSelectedPlaces.setVisibility(fromCompanyId > 0 ? View.VISIBLE : View.GONE);
					btnSelectedPlaces.setText(info.getName());
					btnSelectedPlaces.setTag(info.getId());
					btnSelectedPlaces.setOnClickListener(companyClickListener);
				}
			}

			// With more than one firm, every venue except the originating one becomes a button,
			// and distances are computed first when a location is known. For example, firms A
			// (origin), B and C give buttons B and C in FirmComparator order.
			if (firms.size() > 1) {

				// Old buttons are removed so that a refresh does not duplicate them.
				layoutSeveralPlaces.removeAllViews();
				btnShowPlaces.setVisibility(View.VISIBLE);

				List<FirmInfo> companyList = new ArrayList<>();
			
				GeoPoint geoPoint = VApplication.getLocation();
				
				for (FirmInfo companyInfo : companies) {
					if (fromCompanyId == companyInfo.getId()) continue;
					if (geoPoint != null) {
						companyInfo.getDistanceFor(geoPoint);
					}
					companyList.add(companyInfo);
				}

				Collections.sort(companyList, new FirmInfo.FirmComparator());
			
				for (FirmInfo companyInfo : companyList) {
					Button btn = (Button) LayoutInflater.from(getActivity()).inflate(R.layout.event_place_item, null, false);
					// The Integer tag carries the venue id that companyClickListener unboxes.
					btn.setTag(companyInfo.getId());
					btn.setOnClickListener(companyClickListener);
					btn.setText(companyInfo.getName());
					
					layoutSeveralPlaces.addView(btn);
				}

			} else {
				btnShowPlaces.setVisibility(View.GONE);
				layoutSeveralPlaces.setVisibility(View.GONE);
			}
		}

		tvTime.setText(seanceString);
		// The label follows subscribeId: above 0 offers unsubscribing, otherwise subscribing.
		btnSubscribe.setText(subscribeId > 0 ? "Отписаться" : "Подписаться");

		// The description passes through VUtils.convertHtml and is then rendered by Html.fromHtml;
		// tvDescription's LinkTouchMovementMethod handles the link taps.
		String desc =  VUtils.convertHtml(descr);
		tvDescription.setText(Html.fromHtml(desc));

		// Empty strings hide their rows. A year of 0 hides its row. Age hides only at -1, so 0
		// shows "0+" and 16 shows "16+".
		if (genre.length() > 0) tvGenre.setText(genre); else genreRow.setVisibility(View.GONE);
		if (director.length() > 0) tvDirector.setText(director); else directorRow.setVisibility(View.GONE);
		if (producers.length() > 0) tvProducers.setText(producers); else producersRow.setVisibility(View.GONE);
		if (cast.length() > 0) tvCast.setText(cast); else castRow.setVisibility(View.GONE);
		if (production.length() > 0) tvProduction.setText(production); else productionRow.setVisibility(View.GONE);
		if (duration.length() > 0) tvDuration.setText(duration); else durationRow.setVisibility(View.GONE);
		if (scenario.length() > 0) tvScenario.setText(scenario); else scenarioRow.setVisibility(View.GONE);
		if (year > 0) tvYear.setText(String.valueOf(year)); else yearRow.setVisibility(View.GONE);
		if (ageRestriction > -1) tvAgeRestriction.setText(String.valueOf(ageRestriction) + "+"); else ageRestrictionRow.setVisibility(View.GONE);

		// Without a video the poster goes into ivPhotoAlt, otherwise into ivPhoto next to the
		// trailer.
		ImageView iv = (embeddedCode.length() == 0 ? ivPhotoAlt : ivPhoto);

		if (imageId > 0) {
			iv.setVisibility(View.VISIBLE);
			// The URL comes from imagesUrl, imageId and the SSlider size, and the loaded image is
			// center-cropped.
			ImageLoader.getInstance().displayImage(VUtils.getImageUrl(imagesUrl, imageId, ImgSize.SSlider), iv, new ScaleImageLoadingListener(ImageView.ScaleType.CENTER_CROP));
		}

		// Each load builds a new adapter from the freshly parsed comments.
		lvEventInfoList.setAdapter(new CommentListAdapter(getActivity(), commentList));
		
		// The transition is attached only after the fields are filled, so later toggles of the
		// info table and the venue panel animate.
		eventLayout.setLayoutTransition(new LayoutTransition());
		// Reveals the list that onCreateView hid and removes the initial spinner.
		lvEventInfoList.setVisibility(View.VISIBLE);
		pbLoading.setVisibility(View.GONE);
	}

	/**
	 * Shared by the originating-venue button and every list button. It reads the venue id from the
	 * tag and opens the seances for that venue.
	 */
	View.OnClickListener companyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int companyId = (Integer) v.getTag();
			getFragmentManager().beginTransaction()
					.replace(R.id.container, SeancesFragment.newInstance(eventId, eventName, kinohodId, companyId))
					.addToBackStack(null)
					.commit();	
		}		
	};
	
	/**
	 * Linear search over companies. It returns null when the id is absent, including before the
	 * first response.
	 */
	private FirmInfo findFirmInfo(int id) {
		for (FirmInfo company : companies) {
			if (company.getId() == id) return company;
		}
		return null;
	}

	private void downloadPictureDialog(final String[] images) {

		// The last image becomes lastPhotoFile; for a single camera capture that is the same path.
		lastPhotoFile = images[images.length - 1];

		View dialog = LayoutInflater.from(getActivity()).inflate(R.layout.images_dialog, null);
		ViewPager viewPager = (ViewPager) dialog.findViewById(R.id.vpImages);
		CirclePageIndicator pageIndicator = (CirclePageIndicator) dialog.findViewById(R.id.imagesIndicator);
		final EditText etImgComment = (EditText) dialog.findViewById(R.id.etImgComment);

		// The dialog previews every image in a pager with a dot indicator and takes one comment
		// for all of them.
		viewPager.setAdapter(new CompanyFragment.SliderAdapter2(getActivity(), images));
		pageIndicator.setViewPager(viewPager);

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogStyle);
		alert.setTitle(R.string.upload_photo);
		alert.setView(dialog);
		alert.setPositiveButton(R.string.upload, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Queues one PhotoPublish per image, each with the same comment text, on
				// BackgroundSender. When the device is offline, a toast tells the user the images
				// will be added later.
				for (int i = 0; i < images.length; i++) {
					BackgroundSender.getInstance(getActivity()).send(new BackgroundSender.PhotoPublish(eventId, images[i], etImgComment.getText().toString()));
				}

				if (VApplication.isOffline(getActivity())) {
					Toast.makeText(getActivity(), R.string.images_add_soon, Toast.LENGTH_SHORT).show();
				}
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}

	@Override
	public String getTitle() {
		// Returns null rather than an empty string while the name is unknown.
		return (!TextUtils.isEmpty(eventName) ? eventName : null);
	}

	/**
	 * Shows the spinner and sends "eventreminderadd_v1" with the type, name, city and event id. On
	 * success it logs an analytics event whose value is the event id, then calls refreshSubscribe
	 * to learn the new subscribeId, since this response is not read.
	 */
	private void addSubscribe(final String name, final int id) {
		
		pbLoading.setVisibility(View.VISIBLE);

		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			@Override
			public JsonObject getRequest() {
				JsonArray params = new JsonArray();
				params.add(new JsonPrimitive("event_type:" + typeId));
				params.add(new JsonPrimitive("text:" + name));
				params.add(new JsonPrimitive("city:" + app.getCurrentCityId()));
				params.add(new JsonPrimitive("event_id:" + id));

				JsonObject object = new JsonObject();
				object.addProperty("IdAuth", getAuthId());
				object.addProperty("Request", "eventreminderadd_v1");
				object.addProperty("Platform", getPlatform());
				object.add("Parameters", params);
				object.addProperty("ApplicationType", 0);

				return object;
			}

			@Override
			public void onError(String message) {
				if (getActivity() == null) return;
				pbLoading.setVisibility(View.GONE);
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onCompleted(JsonObject result) {
				if (getActivity() == null) return;
				pbLoading.setVisibility(View.GONE);
				app.getDefaultTracker().send(new HitBuilders.EventBuilder()
						.setCategory("Функции")
						.setAction("eventreminderadd")
						.setLabel("Подписка на событие")
						.setValue(id)
						.build());
				refreshSubscribe();
			}
		});
	}

	/**
	 * Sends "eventreminderremove" for the given reminder id. On success it resets subscribeId to 0
	 * locally and relabels the button, so no reload is needed.
	 */
	private void deleteSubscribe(final int id) {
		
		pbLoading.setVisibility(View.VISIBLE);

		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			@Override
			public JsonObject getRequest() {
				JsonArray params = new JsonArray();
				params.add(new JsonPrimitive("id:" + id));

				JsonObject object = new JsonObject();
				object.addProperty("IdAuth", getAuthId());
				object.addProperty("Request", "eventreminderremove");
				object.addProperty("Platform", getPlatform());
				object.add("Parameters", params);
				object.addProperty("ApplicationType", 0);

				return object;
			}

			@Override
			public void onError(String message) {
				if (getActivity() == null) return;
				pbLoading.setVisibility(View.GONE);
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onCompleted(JsonObject result) {
				if (getActivity() == null) return;
				pbLoading.setVisibility(View.GONE);
				subscribeId = 0;
				btnSubscribe.setText("Подписаться");
			}
		});
	}

	/**
	 * Repeats the "event_v1" request but reads only SubscribeId. The error callback is empty, so
	 * on failure the button keeps its previous label.
	 */
	private void refreshSubscribe() {
		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			@Override
			public JsonObject getRequest() {
				JsonArray params = new JsonArray();
				params.add(new JsonPrimitive("eid:" + eventId));
				params.add(new JsonPrimitive("city:" + app.getCurrentCityId()));
				params.add(new JsonPrimitive("from:" + VUtils.calendarToString(Calendar.getInstance())));

				JsonObject object = new JsonObject();
				object.addProperty("IdAuth", getAuthId());
				object.addProperty("Request", "event_v1");
				object.addProperty("Platform", getPlatform());
				object.add("Parameters", params);
				object.addProperty("ApplicationType", 0);

				return object;
			}

			@Override
			public void onError(String message) {

			}

			@Override
			public void onCompleted(JsonObject result) {
				if (getActivity() == null) return;
				subscribeId = result.get("SubscribeId").getAsInt();
				btnSubscribe.setText(subscribeId > 0 ? "Отписаться" : "Подписаться");
			}
		});
	}

	/**
	 * Builds the check-in sentence. Cinema and theatre name the venue before the event, while
	 * club, concert and exhibition name the event first. For example, type 4 with event "X" at
	 * venue "Y" gives the concert phrase with X and then Y. Any other type mentions only the
	 * venue.
	 */
	public static final String getChekinText(int typeId, CharSequence name, CharSequence eventName) {
		String out;
		switch (typeId) {
			case TYPE_CINEMA:
				out = "Я сейчас в \"" + name + "\" смотрю фильм \"" + eventName + "\"";
				break;
			case TYPE_THEATRE:
				out = "Я сейчас в \"" + name + "\" на спектакле \"" + eventName + "\"";
				break;
			case TYPE_CLUB:
				out = "Я сейчас на вечеринке \"" + eventName + "\" в \"" + name + "\"";
				break;
			case TYPE_CONCERT:
				out = "Я сейчас на концерте \"" + eventName + "\" в \"" + name + "\"";
				break;
			case TYPE_EXHIBITION:
				out = "Я сейчас на выставке \"" + eventName + "\" в \"" + name + "\"";
				break;
			default:
				out = "Я сейчас в \"" + name + "\"";
				break;
		}
		return out;
	}

	/**
	 * Always returns false for every query.
	 */
	@Override
	public boolean doSearch(String query) {
		return false;
	}

	@Override
	public String getName() {
		// Returns a fixed screen name that does not depend on the event.
		return "Карточка события";
	}

}
