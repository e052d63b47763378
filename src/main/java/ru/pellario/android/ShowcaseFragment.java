/*
 * Shows one special offer: its name, company, price, struck-through old price, description and
 * photo. The arguments carry the offer id and, optionally, a ShowcaseListItem flattened into
 * ContentValues. onCreateView fills the screen from the cached reply if there is one, else from
 * the passed item, else by sending a "showcase" request. dataLoaded rebuilds showItem from the
 * reply's "Info" object, and setupView binds it to the views. Tapping the company name opens a
 * company or company-network screen, tapping the photo opens a picture viewer, and the share menu
 * item sends text about the offer.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.nostra13.universalimageloader.core.ImageLoader;

import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.ImgSize;
import ru.pellario.android.entity.ShowcaseListItem;

public class ShowcaseFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu {
    public static final String TAG = "ShowcaseFragment";
    VApplication app;
    /**
     * Cached last server reply; when the view is recreated it takes priority over the passed item
     * and over a new request.
     */
    JsonObject lastResponse = null;
    ShowcaseListItem showItem;
    String imagesUrl;
    SwipeRefreshLayout swipeRefreshLayout;

    View rootView;
    ProgressBar pbLoading;
    ImageView ivPhoto;
    TextView tvName, tvPlace, tvPrice, tvOldPrice, tvDescription;

    int showcaseId;

    private static final String ARG_ID = "id";
    private static final String ARG_OBJECT = "object";

    public static Fragment newInstance(int id) {
        return newInstance(id, null);
    }

    /**
     * ContentValues is Parcelable, so the item's fields fit in the arguments Bundle and the screen
     * can show them without waiting for the network. When obj is null, only the id is stored.
     */
    public static Fragment newInstance(int id, ShowcaseListItem obj) {
        Fragment f = new ShowcaseFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        if (obj != null) {
            ContentValues cv = new ContentValues();
            cv.put("id", obj.id);
            cv.put("name", obj.name);
            cv.put("imageId", obj.imageId);
            cv.put("companyId", obj.companyId);
            cv.put("companyName", obj.companyName);
            cv.put("price", obj.price);
            cv.put("oldPrice", obj.oldPrice);
            cv.put("brief", obj.brief);
            cv.put("text", obj.text);
            cv.put("forNetCompany", obj.forNetCompany);
            args.putParcelable(ARG_OBJECT, cv);
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers for the options menu before super.onCreate, so onCreateOptionsMenu below is
        // called.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.event_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();
        View view = inflater.inflate(R.layout.showcase_layout, container, false);
        app = (VApplication) getActivity().getApplication();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
                getActivity());
        // Base address for the photo URL built in setupView; it falls back to an empty string when
        // the preference is unset.
        imagesUrl = sharedPref.getString("pref_images_url", "");

        showcaseId = getArguments().getInt(ARG_ID);

        // The keys read here must stay in step with those written in newInstance.
        ContentValues obj = getArguments().getParcelable(ARG_OBJECT);
        if (obj != null) {
            showItem = new ShowcaseListItem();
            showItem.id = obj.getAsInteger("id");
            showItem.name = obj.getAsString("name");
            showItem.imageId = obj.getAsInteger("imageId");
            showItem.companyId = obj.getAsInteger("companyId");
            showItem.companyName = obj.getAsString("companyName");
            showItem.price = obj.getAsString("price");
            showItem.oldPrice = obj.getAsInteger("oldPrice");
            showItem.brief = obj.getAsString("brief");
            showItem.text = obj.getAsString("text");
            showItem.forNetCompany = obj.getAsBoolean("forNetCompany");
        }

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swlShowcase);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue,
                R.color.v_darkblue, R.color.v_white);

        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        rootView = view.findViewById(R.id.scrollView1);
        ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
        tvName = (TextView) view.findViewById(R.id.tvName);
        tvPlace = (TextView) view.findViewById(R.id.tvPlace);
        tvPrice = (TextView) view.findViewById(R.id.tvPrice);
        tvOldPrice = (TextView) view.findViewById(R.id.tvOldPrice);
        tvDescription = (TextView) view.findViewById(R.id.tvDescription);
        // The time row from the layout is hidden on this screen.
        view.findViewById(R.id.tvTime).setVisibility(View.GONE);

        // Content stays hidden until setupView fills it; the error path keeps it hidden.
        rootView.setVisibility(View.GONE);

        // forNetCompany selects the company-network screen or the single-company screen; both
        // replace R.id.container and go on the back stack, so Back returns here.
        tvPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showItem.forNetCompany) {
                    getFragmentManager().beginTransaction().replace(R.id.container,
                            CompanyNetFragment.newInstance(showItem.companyId)).addToBackStack(null).commit();
                } else {
                    getFragmentManager().beginTransaction().replace(R.id.container,
                            CompanyFragment.newInstance(showItem.companyId, 0)).addToBackStack(null).commit();
                }
            }
        });

        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().replace(R.id.container,
                        PictureViewFragment.newInstance(showItem.imageId, null)).addToBackStack(null).commit();
            }
        });

        // With a passed item and no cached reply, no request is sent until the user pulls to
        // refresh.
        if (lastResponse != null) {
            dataLoaded(lastResponse);
        } else if (showItem != null) {
            setupView(showItem);
        } else {
            refreshInternal();
        }

        return view;
    }

    /**
     * Waits 1000 ms on a Handler bound to the calling thread, then shows the spinner and reloads.
     */
    @Override
    public void onRefresh() {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                refreshInternal();
            }
        }, 1000);
    }

    /**
     * Sends the offer id as the single "id:" parameter. Both callbacks return early when the
     * fragment has no activity, and both stop the refresh spinner.
     */
    private void refreshInternal() {
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {
                JsonArray params = new JsonArray();
                params.add(new JsonPrimitive("id:" + showcaseId));

                JsonObject ret = new JsonObject();
                ret.addProperty("IdAuth", getAuthId());
                ret.addProperty("Request", "showcase");
                ret.addProperty("Platform", getPlatform());
                ret.add("Parameters", params);
                ret.addProperty("ApplicationType", 0);
                return ret;
            }

            @Override
            public void onError(String errorText) {
                if (ShowcaseFragment.this.getActivity() == null) return;
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(ShowcaseFragment.this.getActivity(), errorText, Toast.LENGTH_LONG).show();
                pbLoading.setVisibility(View.GONE);
                rootView.setVisibility(View.GONE);
            }

            @Override
            public void onCompleted(JsonObject ret) {
                if (ShowcaseFragment.this.getActivity() == null) return;
                swipeRefreshLayout.setRefreshing(false);
                dataLoaded(ret);
            }
        });
    }

    /**
     * The reply is cached before the activity check, so it is reused later even if it arrived
     * while detached. The new showItem replaces any item passed in the arguments; the server field
     * "Company" maps to companyId.
     */
    private void dataLoaded(JsonObject ret) {
        lastResponse = ret;
        if (getActivity() == null) return;

        JsonObject info = ret.get("Info").getAsJsonObject();
        showItem = new ShowcaseListItem();
        showItem.id = info.get("Id").getAsInt();
        showItem.name = info.get("Name").getAsString();
        showItem.imageId = info.get("ImageId").getAsInt();
        showItem.companyId = info.get("Company").getAsInt();
        showItem.price = info.get("Price").getAsString();
        showItem.oldPrice = info.get("OldPrice").getAsInt();
        showItem.brief = info.get("Brief").getAsString();
        showItem.text = info.get("Text").getAsString();
        showItem.companyName = info.get("CompanyName").getAsString();
        showItem.forNetCompany = info.get("ForNetCompany").getAsBoolean();

        if (getActivity() == null) return;
        setupView(showItem);
    }

    private void setupView(ShowcaseListItem item) {
        tvName.setText(item.name);
        tvPlace.setText(item.companyName);
        // The price is text: if it parses as an integer, " руб." is appended, so "1500" becomes
        // "1500 руб." and "007" becomes "7 руб."; text such as "1500-2000" fails to parse and is
        // shown unchanged.
        try {
            tvPrice.setText(Integer.parseInt(item.price) + " руб.");
        } catch (Exception e) {
            tvPrice.setText(item.price);
        }

        // The old price appears only when it is positive; the strike-through flag is always set
        // and has no visible effect on empty text.
        tvOldPrice.setText(item.oldPrice > 0 ? item.oldPrice + " руб" : "");
        tvOldPrice.setPaintFlags(tvOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        tvDescription.setText(item.text);
        // Universal Image Loader fetches the photo asynchronously at the SSlider size, while the
        // rest of the view is shown straight away.
        ImageLoader.getInstance().displayImage(VUtils.getImageUrl(imagesUrl, item.imageId, ImgSize.SSlider), ivPhoto);

        pbLoading.setVisibility(View.GONE);
        rootView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sharing works only once showItem exists. The text combines the company name and the
        // offer name, and showcaseId goes to getShareText. The super result is returned for every
        // item, including share.
        if (item.getItemId() == R.id.itShare && showItem != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, VApplication.getShareText("Посмотрите предложение от компании \""
                    + showItem.companyName + "\"\n" + showItem.name, showcaseId));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getTitle() {
        // Falls back to a fixed label until an item has been passed in or loaded.
        return showItem != null ? showItem.name : "Спецпредложение";
    }

    @Override
    public boolean doSearch(String query) {
        return false;
    }

    @Override
    public String getName() {
        return "Карточка спецпредложения";
    }
}
