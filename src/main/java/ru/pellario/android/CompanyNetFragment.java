/*
 * Shows one network company's card: a header with rating, address, branches and a special offer,
 * above a list of review rows. onCreateView wires the views, then either replays the cached
 * lastResponse through dataLoaded or calls refreshInternal to request "netcompanyinfo_v1".
 * onPrepare builds the shared company field from the reply, and dataLoaded reads that field and
 * the raw JSON to fill the header and the review adapter. The header and dashboard button stay
 * hidden until dataLoaded reveals them, so the click handlers that read company only run after a
 * load. onPause saves the list's scroll position, which dataLoaded restores.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.calendar.ExpandableTextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.adapters.ReviewListAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.ImgSize;
import ru.pellario.android.classes.ReportAction;
import ru.pellario.android.entity.CompanyInfo;
import ru.pellario.android.entity.FirmInfo;
import ru.pellario.android.entity.ReviewListItem;
import ru.pellario.android.entity.ShowcaseListItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class CompanyNetFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu {
    public static final String TAG = "CompanyNetFragment";
    private static final String ARG_NET_COMPANY_ID = "net_company_id";
    /**
     * Rows behind the review adapter. A row's index is its list position minus the header count.
     * It is replaced on a real reload, or holds one placeholder row when the reply has no review
     * ids.
     */
    List<ReviewListItem> reviewItems = new ArrayList<ReviewListItem>();
    /**
     * First visible list position, saved in onPause and passed to setSelectionFromTop at the end
     * of dataLoaded.
     */
    int selectedIndex;
    /**
     * Pixel offset of that first visible row's top from the list's top padding; 0 when the list
     * had no children.
     */
    int selectedTop;
    /**
     * Company name set by dataLoaded. It is used as the action bar title, by getTitle, and as the
     * label when the company is added to the dashboard.
     */
    String label;
    /**
     * When true, dataLoaded rebuilds reviewItems from the reply's ids. It is set by the
     * constructor and by refreshInternal, and cleared at the end of dataLoaded, so replaying
     * lastResponse keeps the existing rows.
     */
    boolean reloadReviews;
    /**
     * Last reply handed to dataLoaded. It is kept on the fragment instance, so a recreated view
     * can be filled again without a network request.
     */
    JsonObject lastResponse = null;
    VApplication app;

    /**
     * Base for image URLs, read from preferences with an empty default; passed to
     * VUtils.getImageUrl and to each ReviewListItem.
     */
    String imagesUrl;
    int netcompanyId;
    CompanyInfo company;
    /**
     * Location captured when the view is created. When it is null, no distance is computed or
     * shown.
     */
    GeoPoint location;

    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout companyLayout;
    RatingBar ratingCompany;
    TextView tvReviewCount;
    TextView tvDistance;
    TextView tvCompanyName;
    TextView tvAddress;
    TextView btnDashboard;
    View btnShowOnMap;
    TextView tvWeb;
    ExpandableTextView tvDescription;
    Button btnShowPhotos;
    FrameLayout showcaseFrame;
    ListView lvCompanyInfoList;
    View pbLoading;
    Button btnBranch;
    LinearLayout layoutBranch;

    /**
     * The id travels in the arguments bundle, and onCreateView reads it back into netcompanyId
     * each time the view is built.
     */
    public static Fragment newInstance(final int netcompanyId) {
        final Fragment fragment = new CompanyNetFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_NET_COMPANY_ID, netcompanyId);
        fragment.setArguments(args);

        return fragment;
    }

    public CompanyNetFragment() {
        reloadReviews = true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // The application object must be a VApplication; its tracker is used by the website click
        // handler.
        app = (VApplication) getActivity().getApplication();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.event_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Any expanded search view is collapsed whenever the menu is prepared for this screen.
        final MenuItem menuItemSearch = menu.findItem(R.id.search);
        if (menuItemSearch != null) {
            menuItemSearch.collapseActionView();
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Clears whatever the container holds before this screen's view is inflated; with
        // attachToRoot false, the returned view is attached by the framework.
        container.removeAllViews();
        final View view = inflater.inflate(R.layout.company_and_review_layuot, container, false);

        netcompanyId = getArguments().getInt(ARG_NET_COMPANY_ID);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        imagesUrl = sharedPref.getString("pref_images_url", "");

        location = VApplication.getLocation();
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swlCompany);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);

        lvCompanyInfoList = (ListView) view.findViewById(R.id.lvCompanyInfoList);
        pbLoading = view.findViewById(R.id.pbLoading);

        // The header is inflated without a parent and becomes a list header view, so the company
        // details scroll together with the reviews.
        final View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.company_net_layout, null);

        companyLayout = (LinearLayout) contentView;
        ratingCompany = (RatingBar) contentView.findViewById(R.id.ratingCompany);
        tvReviewCount = (TextView) contentView.findViewById(R.id.tvReviewCount);
        tvDistance = (TextView) contentView.findViewById(R.id.tvDistance);
        tvCompanyName = (TextView) contentView.findViewById(R.id.tvCompanyName);
        tvAddress = (TextView) contentView.findViewById(R.id.tvAddress);
        btnDashboard = (TextView) contentView.findViewById(R.id.btnDashboard);
        btnShowOnMap = contentView.findViewById(R.id.btnShowOnMap);
        tvWeb = (TextView) contentView.findViewById(R.id.tvWeb);
        tvDescription = (ExpandableTextView) contentView.findViewById(R.id.tvDescription);
        btnShowPhotos = (Button) contentView.findViewById(R.id.btnShowPhotos);
        btnBranch = (Button) contentView.findViewById(R.id.btnBranch);
        layoutBranch = (LinearLayout) contentView.findViewById(R.id.layoutBranch);
        showcaseFrame = (FrameLayout) contentView.findViewById(R.id.showcaseFrame);

        lvCompanyInfoList.addHeaderView(contentView);
        // The footer is added as not selectable with null data. Headers shift positions by
        // getHeaderViewsCount, which the item click handler subtracts.
        lvCompanyInfoList.addFooterView(inflater.inflate(R.layout.empty_list_view, null, false), null, false);

        // The rating bar only displays the company rating.
        ratingCompany.setClickable(false);

        tvWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // One analytics event and one profile report are sent before the company's site
                // opens in WebViewActivity. tvWeb is visible only when dataLoaded found a
                // non-empty address.
                app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Функции")
                                .setAction("go_to_website")
                        .setLabel("Переход на сайт")
                        .build()
                );

                VApplication.profileReport(view.getContext(), company.getName(), netcompanyId, ReportAction.URL, company.getWww());
                startActivity(WebViewActivity.newInstance(view.getContext(), company.getWww(), company.getName()));
            }
        });

        btnBranch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the branch list and swaps the arrow icon to match: down while collapsed,
                // up while expanded.
                if(layoutBranch.getVisibility() == View.VISIBLE) {
                    layoutBranch.setVisibility(View.GONE);
                    btnBranch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
                } else {
                    layoutBranch.setVisibility(View.VISIBLE);
                    btnBranch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0);
                }
            }
        });

        tvAddress.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Copies the address to the clipboard. Returning true consumes the long press.
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("addressClipData", company.getAddress());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), R.string.address_copy_clipboard, Toast.LENGTH_LONG).show();
                return true;
            }
        });

        btnShowOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Passes the ids of all branches, in list order, to the map. For example, three
                // branches with ids 7, 9 and 12 give the array {7, 9, 12}.
                final int[] ncids = new int[company.getFilials().size()];
                int i=0;
                for(FirmInfo f: company.getFilials()) {
                    ncids[i++] = f.getId();
                }
                getFragmentManager().beginTransaction().replace(R.id.container, MapFragment.newInstance(ncids)).addToBackStack(null).commit();
            }
        });

        // Hidden until dataLoaded finds that the company has photos.
        btnShowPhotos.setVisibility(View.GONE);
        btnShowPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                getFragmentManager().beginTransaction().replace(R.id.container, GalleryListFragment.newInstance(netcompanyId, company.getName())).addToBackStack(null).commit();
            }
        });

        lvCompanyInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long arg) {
                // Taps on the header are ignored. With one header, position 1 maps to
                // reviewItems[0].
                if (position < lvCompanyInfoList.getHeaderViewsCount()) {
                    return;
                }
                final ReviewListItem item = reviewItems.get(position - lvCompanyInfoList.getHeaderViewsCount());
                // Only rows with a non-zero id open a review, together with the row's parentId.
                if (item.id != 0) {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, ReviewFragment.newInstance(item.id, item.parentId)).addToBackStack(null).commit();
                }
            }
        });

        // The dashboard state is read from the local database once, when the view is built; the
        // click handler below keeps the icon and text in step afterwards.
        final boolean isInDashboard = SqlHelper.inDashboard(getActivity(), netcompanyId);
        btnDashboard.setCompoundDrawablesWithIntrinsicBounds(isInDashboard ? R.drawable.ic_dashboard : R.drawable.ic_dashboard_disable, 0, 0, 0);
        btnDashboard.setText(isInDashboard ? R.string.from_dashboard : R.string.in_dashboard);


        btnDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing changes unless VApplication.isUserLoggedIn returns true.
                if (!VApplication.isUserLoggedIn(getActivity(), getFragmentManager())) {
                    return;
                }

                final String presetItemGuid = SqlHelper.getPresetItemGuid(getActivity(), netcompanyId);
                // An empty guid means the company is not on the dashboard, so a preset item is
                // created with the loaded name. Otherwise the existing item is removed by its
                // guid.
                if (TextUtils.isEmpty(presetItemGuid)) {
                    SqlHelper.createPresetItem(getActivity(), netcompanyId, label);
                    btnDashboard.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dashboard, 0, 0, 0);
                    btnDashboard.setText(R.string.from_dashboard);
                } else {
                    SqlHelper.removePresetItems(getActivity(), presetItemGuid);
                    btnDashboard.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dashboard_disable, 0, 0, 0);
                    btnDashboard.setText(R.string.in_dashboard);
                }
            }
        });
        // Both stay hidden until dataLoaded has data to show.
        btnDashboard.setVisibility(View.GONE);
        companyLayout.setVisibility(View.GONE);

        // A cached reply is redrawn at once; otherwise a request starts, and its reply reaches
        // dataLoaded.
        if (lastResponse != null) {
            dataLoaded(lastResponse);
        } else {
            refreshInternal();
        }

        return view;
    }

    @Override
    public void onRefresh() {
        final Handler handler = new Handler();
        // The reload starts one second after the swipe. The spinner is turned off when the reply
        // or an error arrives, or at once when refreshInternal throws.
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
    public void onPause() {
        // Saves the scroll state for dataLoaded. If the first visible row's top is at -40 px with
        // 0 padding, selectedTop becomes -40 and the row is restored partly scrolled off.
        selectedIndex = lvCompanyInfoList.getFirstVisiblePosition();
        final View v = lvCompanyInfoList.getChildAt(0);
        selectedTop = (v == null) ? 0 : (v.getTop() - lvCompanyInfoList.getPaddingTop());

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // Sharing is skipped until a company has loaded. The call still falls through to super,
        // which returns its own result.
        if (id == R.id.itShare) {
            if (company != null) {
                final Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, VApplication.getRecomendedText(company.getName(), netcompanyId));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshInternal() {
        // Makes the next dataLoaded rebuild the review rows from the new reply instead of reusing
        // the old ones.
        reloadReviews = true;
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {
                final JsonArray params = new JsonArray();
                // Parameters are "key:value" strings; for id 42 the first one is "ncid:42".
                params.add(new JsonPrimitive("ncid:" + netcompanyId));
                params.add(new JsonPrimitive("review_count:0"));

                final JsonObject req = new JsonObject();
                req.addProperty("IdAuth", getAuthId());
                req.addProperty("Request", "netcompanyinfo_v1");
                req.addProperty("Platform", getPlatform());
                req.add("Parameters", params);
                req.addProperty("ApplicationType", 0);
                return req;
            }

            @Override
            public void onError(final String message) {
                // A reply that arrives after the fragment has detached is dropped. Otherwise the
                // error is shown and both loading indicators are stopped.
                if (getActivity() == null) {
                    return;
                }

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                pbLoading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onCompleted(final JsonObject result) {
                // A detached fragment ignores the reply, so lastResponse is not updated in that
                // case.
                if (getActivity() == null) {
                    return;
                }

                dataLoaded(result);
            }

            @Override
            protected void onPrepare(final JsonObject jsonObject) throws Exception {
                // Builds the shared company from the reply. The return of getDistanceFor is not
                // used here; dataLoaded later shows company.getDistance().
                company = new CompanyInfo(jsonObject);
                if(location != null) {
                    company.getDistanceFor(location);
                }
            }

            @Override
            protected boolean needPrepare() {
                return true;
            }
        });
    }

    private void dataLoaded(final JsonObject result) {
        // The reply is cached before the detach check, so a later onCreateView can replay it.
        lastResponse = result;

        if (getActivity() == null) {
            return;
        }

        // dataLoaded relies on company having been set by onPrepare, and on replay it reuses that
        // same object.
        label = company.getName();
        // A failed cast or a missing support action bar is caught and only printed, so the rest of
        // the card still fills in.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(label);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Distance is shown only when a location was known at view creation.
        if (location != null) {
            tvDistance.setVisibility(View.VISIBLE);
            tvDistance.setText(company.getDistance());
        } else {
            tvDistance.setVisibility(View.GONE);
            tvDistance.setText("Неизвестно");
        }

        tvCompanyName.setText(company.getName());
        if(!TextUtils.isEmpty(company.getAddress())) {
            tvAddress.setVisibility(View.VISIBLE);
            tvAddress.setText(company.getAddress());
        } else {
            tvAddress.setVisibility(View.GONE);
        }

        // Description text is rendered from HTML.
        if(!TextUtils.isEmpty(company.getDescription())) {
            tvDescription.setText(Html.fromHtml(company.getDescription()));
        } else {
            tvDescription.setVisibility(View.GONE);
        }

        if(TextUtils.isEmpty(company.getWww())) {
            tvWeb.setVisibility(View.GONE);
        } else {
            tvWeb.setVisibility(View.VISIBLE);
            tvWeb.setText(company.getWww());
        }

        // The map button appears only when both coordinates are strictly positive; latitude 55.7
        // with longitude 0 hides it.
        btnShowOnMap.setVisibility(company.getLatitude() > 0 && company.getLongitude() > 0 ? View.VISIBLE : View.GONE);

        // Branches are rebuilt on every load, drop the previous ones
        layoutBranch.removeAllViews();
        // Inside this loop, tvCompanyName and tvAddress are locals of each branch row and hide the
        // header fields of the same names. Each row's tag carries the branch id, which
        // branchClickListener matches against company.getFilials().
        for(FirmInfo f: company.getFilials()) {
            final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.company_branch_item, null);

            TextView tvCompanyName = (TextView) layout.findViewById(R.id.tvCompanyName);
            TextView tvAddress = (TextView) layout.findViewById(R.id.tvAddress);
            TextView tvSpecial = (TextView) layout.findViewById(R.id.tvSpecial);
            tvCompanyName.setText(f.getName());
            tvAddress.setText(f.getAddress());
            // The marker is shown when the local database has a showcase entry for that branch.
            tvSpecial.setVisibility(SqlHelper.hasShowcaseCompany(getActivity(), f.getId()) ? View.VISIBLE : View.GONE);

            layout.setTag(f.getId());
            layout.setOnClickListener(branchClickListener);
            layoutBranch.addView(layout);
        }

        // The reply must carry both arrays. A missing key makes get return null and the call below
        // throw.
        final JsonArray reviews = result.get("ReviewIds").getAsJsonArray();
        final JsonArray showCaseInfos = result.get("ShowCaseInfos").getAsJsonArray();

        ratingCompany.setRating(company.getRating());
        // The count shown is the number of review ids in the reply.
        tvReviewCount.setText(String.valueOf(reviews.size()));
        btnShowPhotos.setVisibility(company.isPhotoExists() ? View.VISIBLE : View.GONE);

        if (getActivity() == null) {
            return;
        }

        // The frame is emptied on every load and refilled only when there is exactly one offer, so
        // zero or several offers leave it empty.
        showcaseFrame.removeAllViews();

        ShowcaseListItem scitem;
        View v;

        if(showCaseInfos.size() == 1) {
            final JsonObject item = showCaseInfos.get(0).getAsJsonObject();
            scitem = new ShowcaseListItem();
            // Every listed key must be present with a suitable type, or the getAs call throws and
            // the rest of dataLoaded is skipped.
            scitem.id = item.get("Id").getAsInt();
            scitem.name = item.get("Name").getAsString();
            scitem.imageId = item.get("ImageId").getAsInt();
            scitem.companyId = item.get("Company").getAsInt();
            scitem.price = item.get("Price").getAsString();
            scitem.oldPrice = item.get("OldPrice").getAsInt();
            scitem.brief = item.get("Brief").getAsString();
            scitem.text = item.get("Text").getAsString();
            scitem.companyName = item.get("CompanyName").getAsString();
            scitem.forNetCompany = item.get("ForNetCompany").getAsBoolean();

            // A view is reported each time the offer is drawn, including replays of the cached
            // reply.
            VApplication.profileReport(getActivity(), company.getName(), netcompanyId, ReportAction.SPECIALVIEW, String.valueOf(scitem.id));

            v = LayoutInflater.from(getActivity()).inflate(R.layout.showcase_list_item, null);
            // The parsed item rides on the view's tag, and the click handler reads it back from
            // there.
            v.setTag(scitem);
            v.setBackgroundResource(R.drawable.custom_selector);

            TextView tvLabel = (TextView) v.findViewById(R.id.tvLabel);
            TextView tvMark = (TextView) v.findViewById(R.id.tvMark);

            ImageView ivPhoto = (ImageView) v.findViewById(R.id.ivPhoto);
            TextView tvPlace = (TextView) v.findViewById(R.id.tvPlace);
            TextView tvPrice = (TextView) v.findViewById(R.id.tvPrice);
            TextView tvOldPrice = (TextView) v.findViewById(R.id.tvOldPrice);
            TextView tvDescription = (TextView) v.findViewById(R.id.tvDescription);

            tvLabel.setText(scitem.name);
            tvMark.setVisibility(scitem.isNew ? View.VISIBLE : View.GONE);

            tvPlace.setText("Спецпредложение компании:");
            // A whole-number price is formatted with a currency suffix, so "1500" becomes "1500
            // руб.". Any text that does not parse, such as a range, is shown as sent.
            try {
                final int price = Integer.parseInt(scitem.price);
                tvPrice.setText(String.format("%d руб.", price));
            } catch (Exception e) {
                tvPrice.setText(scitem.price);
            }
            // The old price is shown only when positive, always struck through.
            tvOldPrice.setText(scitem.oldPrice > 0 ? (scitem.oldPrice + " руб"):"");
            tvOldPrice.setPaintFlags(tvOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tvDescription.setText(scitem.brief);

            // Shows placeholders while loading and on failure, caches the image in memory and on
            // disk, and draws it with a corner radius of 1000 px.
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

            final ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.cancelDisplayTask(ivPhoto);
            // The URL combines the preference base, the offer's image id and the 100x100 size.
            final String photoUrl = VUtils.getImageUrl(imagesUrl, scitem.imageId, ImgSize.S100x100);
            imageLoader.displayImage(photoUrl, ivPhoto, options);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowcaseListItem item = (ShowcaseListItem) view.getTag();
                    VApplication.profileReport(view.getContext(), company.getName(), netcompanyId, ReportAction.SPECIALCLICK, String.valueOf(item.id));
                    // The offer id and the full parsed item are passed to ShowcaseFragment.
                    getFragmentManager().beginTransaction().replace(R.id.container, ShowcaseFragment.newInstance(item.id, item)).addToBackStack(null).commit();
                }
            });

            showcaseFrame.addView(v);
        }

        // On a reload each row gets only a review id. Without reloadReviews, a new adapter is
        // built over the rows already held, for instance when the view is recreated from
        // lastResponse.
        if (reloadReviews) {
            if (reviews.size() > 0) {
                final List<ReviewListItem> items = new ArrayList<ReviewListItem>();

                final int size = reviews.size();
                for (int i = 0; i < size; i++) {
                    final ReviewListItem item = new ReviewListItem(getActivity(), imagesUrl);
                    item.id = reviews.get(i).getAsInt();

                    items.add(item);
                }
                reviewItems = items;
                lvCompanyInfoList.setAdapter(new ReviewListAdapter(getActivity(), reviewItems));
            } else {
                // With no ids, the existing list is cleared in place and one placeholder row built
                // with ReviewListItem(true) is added.
                reviewItems.clear();
                reviewItems.add(new ReviewListItem(true));
                lvCompanyInfoList.setAdapter(new ReviewListAdapter(getActivity(), reviewItems));
            }
        } else {
            lvCompanyInfoList.setAdapter(new ReviewListAdapter(getActivity(), reviewItems));
        }

        // Cleared so the next replay of the cached reply keeps the current rows unless
        // refreshInternal sets it again.
        reloadReviews = false;
        // Restores the position saved in onPause; before any pause both values are 0, the top of
        // the list.
        lvCompanyInfoList.setSelectionFromTop(selectedIndex, selectedTop);

        // Only now do the header and dashboard button appear and the loading indicators stop.
        companyLayout.setVisibility(View.VISIBLE);
        btnDashboard.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public String getTitle() {
        // Until a name has loaded, a fixed fallback title is returned.
        return TextUtils.isEmpty(label) ? "Карточка компании" : label;
    }

    @Override
    public boolean doSearch(String query) {
        // This screen handles no search and returns false for any query.
        return false;
    }

    @Override
    public String getName() {
        return "Карточка сетевой компании";
    }

    /**
     * Opens a branch's own card. The id comes from the row's tag and is only acted on if a branch
     * with that id is still in company.getFilials().
     */
    View.OnClickListener branchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int id = (Integer) view.getTag();
            for(FirmInfo f : company.getFilials()) {
                if(f.getId() == id) {
                    getFragmentManager().beginTransaction().replace(R.id.container, CompanyFragment.newInstance(f.getId(), 0)).addToBackStack(null).commit();
                    break;
                }
            }
        }
    };
}
