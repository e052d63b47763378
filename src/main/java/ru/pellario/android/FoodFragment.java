/*
 * Shows the card of one food item, picked by the id passed to newInstance, with its photo, name,
 * place, price, cooking time and serving hours. onCreateView reads the arguments, binds the views
 * and hides the content until data arrives, then either reuses lastResponse or sends a
 * getactualfood request through refreshInternal. dataLoaded parses the Info object into foodItem
 * and fills the views. The photo and place click handlers read that foodItem to open a picture
 * view or a company screen. Pull-to-refresh reaches refreshInternal after a delay, and each
 * response replaces lastResponse.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import ru.pellario.android.entity.FirmInfo;
import ru.pellario.android.entity.FoodListItem;

public class FoodFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu {
    public static final String TAG = "FoodFragment";

    VApplication app;

    SwipeRefreshLayout swipeRefreshLayout;
    ProgressBar pbLoading;
    View rootView;
    ImageView ivPhoto;
    TextView tvName, tvPlace, tvPrice, tvOldPrice, tvDescription, tvTime;

    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    private static final String ARG_ID = "id";
    private static final String ARG_LABEL = "label";

    public static Fragment newInstance(int id, String label) {
        Fragment fragment = new FoodFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putString(ARG_LABEL, label);
        fragment.setArguments(args);
        return fragment;
    }

    int foodId;
    /**
     * Built by dataLoaded; the click handlers on tvPlace and ivPhoto read it, so they expect a
     * response to have been parsed.
     */
    FoodListItem foodItem;
    JsonObject lastResponse = null;
    String imagesUrl;
    /**
     * Title used before data arrives; dataLoaded replaces it with the food's brief text.
     */
    String label;

    public FoodFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();

        View view = inflater.inflate(R.layout.showcase_layout, container, false);

        this.app = (VApplication) getActivity().getApplication();
        this.imagesUrl = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_images_url", "");

        foodId = getArguments().getInt(ARG_ID);
        label = getArguments().getString(ARG_LABEL);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swlShowcase);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);

        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        rootView = view.findViewById(R.id.scrollView1);
        ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
        tvName = (TextView) view.findViewById(R.id.tvName);
        tvPlace = (TextView) view.findViewById(R.id.tvPlace);
        tvPrice = (TextView) view.findViewById(R.id.tvPrice);
        tvOldPrice = (TextView) view.findViewById(R.id.tvOldPrice);
        tvDescription = (TextView) view.findViewById(R.id.tvDescription);
        tvTime = (TextView) view.findViewById(R.id.tvTime);

        // Content stays hidden until dataLoaded shows it; onError keeps it hidden.
        rootView.setVisibility(View.GONE);

        tvPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When forNetCompany is set, CompanyNetFragment opens; otherwise CompanyFragment
                // opens with a second argument of 0. Both add to the back stack.
                if (foodItem.forNetCompany) {
                    getFragmentManager().beginTransaction().replace(R.id.container, CompanyNetFragment.newInstance(foodItem.companyId)).addToBackStack(null).commit();
                } else {
                    getFragmentManager().beginTransaction().replace(R.id.container, CompanyFragment.newInstance(foodItem.companyId, 0)).addToBackStack(null).commit();
                }
            }
        });

        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().beginTransaction().replace(R.id.container, PictureViewFragment.newInstance(foodItem.imageId, null)).addToBackStack(null).commit();
            }
        });

        // A cached response is reused when the view is rebuilt, so coming back from the back stack
        // does not request again.
        if (lastResponse != null) {
            dataLoaded(lastResponse);
        } else {
            refreshInternal();
        }

        return view;
    }

    @Override
    public void onRefresh() {
        // The reload starts after a 1000 ms delay on a Handler of the calling thread. If
        // refreshInternal throws, the spinner is stopped before the exception is passed on.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);

                try {
                    refreshInternal();
                } catch (RuntimeException e) {
                    swipeRefreshLayout.setRefreshing(false);
                    throw e;
                }
            }
        }, 1000);
    }

    private void refreshInternal() {
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {
                JsonArray args = new JsonArray();
                // The food is requested by a single id: parameter; id 15 is sent as id:15.
                args.add(new JsonPrimitive("id:" + foodId));

                JsonObject request = new JsonObject();
                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Request", "getactualfood");
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", args);
                request.addProperty("ApplicationType", 0);

                return request;
            }

            @Override
            public void onError(String message) {
                if (FoodFragment.this.getActivity() == null) return;

                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(FoodFragment.this.getActivity(), message, Toast.LENGTH_LONG).show();
                pbLoading.setVisibility(View.GONE);
                // On failure the content is hidden, even if an earlier response was shown.
                rootView.setVisibility(View.GONE);
            }

            @Override
            public void onCompleted(JsonObject response) {
                if (FoodFragment.this.getActivity() == null) return;

                swipeRefreshLayout.setRefreshing(false);
                dataLoaded(response);
            }
        });
    }

    private void dataLoaded(JsonObject response) {
        lastResponse = response;

        if (getActivity() == null)
            return;

        // Every key read below must be present in Info and Firm; a missing one makes get return
        // null and the conversion throw.
        JsonObject food = response.get("Info").getAsJsonObject();

        foodItem = new FoodListItem();
        foodItem.id = food.get("Id").getAsInt();
        foodItem.imageId = food.get("ImageId").getAsInt();
        foodItem.companyId = food.get("CompanyId").getAsInt();
        foodItem.price = food.get("Price").getAsString();
        foodItem.brief = food.get("Brief").getAsString();
        foodItem.text = food.get("Text").getAsString();
        foodItem.cookingTime = food.get("CookingTime").getAsInt();
        foodItem.timeFrom = food.get("TimeFrom").getAsString();
        foodItem.timeTo = food.get("TimeTo").getAsString();
        foodItem.forNetCompany = food.get("ForNetCompany").getAsBoolean();

        JsonObject firm = food.get("Firm").getAsJsonObject();
        foodItem.firmInfo = new FirmInfo(firm);

        // From here getTitle returns the brief text rather than the label passed in.
        label = foodItem.brief;

        if (getActivity() == null)
            return;

        tvName.setText(foodItem.brief);
        tvPlace.setText(foodItem.firmInfo.getName());

        // A price that parses as an integer, such as 250, goes through the price string resource.
        // Anything else, such as 250.50 or an empty string, throws in parseInt and is shown as
        // received.
        try {
            tvPrice.setText(getString(R.string.price, Integer.parseInt(foodItem.price)));
        } catch (Exception e) {
            tvPrice.setText(foodItem.price);
        }

        tvDescription.setText(foodItem.text);

        // tvOldPrice carries the cooking time here: a value such as 30 is shown with the minutes
        // text, and 0 hides the view.
        if (foodItem.cookingTime != 0) {
            tvOldPrice.setVisibility(View.VISIBLE);
            tvOldPrice.setText(String.format("До %d минут", foodItem.cookingTime));
        } else {
            tvOldPrice.setVisibility(View.GONE);
        }

        // Hours are shown only when both ends are non-empty and neither is 00:00:00. For example,
        // 09:00:00 and 18:00:00 are converted from HH:mm:ss to HH:mm, giving 09:00 and 18:00.
        if (TextUtils.isEmpty(foodItem.timeFrom) || TextUtils.isEmpty(foodItem.timeTo) ||
                "00:00:00".equals(foodItem.timeFrom) || "00:00:00".equals(foodItem.timeTo)) {
            tvTime.setVisibility(View.GONE);
        } else {
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText(String.format("С %s по %s",
                    VUtils.convertDateFormat(foodItem.timeFrom, "HH:mm:ss", "HH:mm"),
                    VUtils.convertDateFormat(foodItem.timeTo, "HH:mm:ss", "HH:mm")));
        }

        // The photo URL is built from the images base address, the image id and the SSlider size.
        ImageLoader.getInstance().displayImage(VUtils.getImageUrl(imagesUrl, foodItem.imageId, ImgSize.SSlider), ivPhoto);

        pbLoading.setVisibility(View.GONE);
        rootView.setVisibility(View.VISIBLE);
    }

    @Override
    public String getTitle() {
        // Falls back to a fixed title when label is null or empty.
        return !TextUtils.isEmpty(label) ? label : "Еда";
    }

    @Override
    public boolean doSearch(String query) {
        return false;
    }

    @Override
    public String getName() {
        return "Карточка еды";
    }
}
