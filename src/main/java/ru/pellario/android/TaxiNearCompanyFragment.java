/*
 * Loads up to 30 companies through VAPIServer, sorted by distance from the current location, and
 * lists them with CompanyAdapter. The loaded list lives in the companies field. When the view is
 * rebuilt, as after returning from the back stack, the list is shown again without a new request;
 * only an empty list triggers a reload. Tapping a company opens a dialog whose two choices open
 * TaxiCreateFragment with the company id signed by direction.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.adapters.CompanyAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.VerticalAlertDialogBuilder;
import ru.pellario.android.entity.CompanyItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * The companies nearest to the location that a taxi can be ordered to or from (companylistv3
 * with the filter WithTaxi). A chosen company becomes the start ("from") or the destination
 * ("here") of a new order: TaxiCreateFragment takes its id positive or negative.
 */
public class TaxiNearCompanyFragment extends Fragment implements IFragmentMenu {
    public static final String TAG = "TaxiNearCompanyFragment";

    /**
     * Sent as limit together with page 0, so only the first 30 nearest companies are listed.
     */
    private static final int LIMIT = 30;

    VApplication app;
    ListView lvCompanies;
    View pbLoading;
    View tvEmpty;
    /**
     * Kept across view recreation. It is typed as Object to match the list CompanyAdapter takes,
     * and only rows that are CompanyItem react to taps.
     */
    List<Object> companies = new ArrayList<>();

    public static Fragment newInstance() {
        return new TaxiNearCompanyFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();
        View view = inflater.inflate(R.layout.taxi_near_company_layout, container, false);
        app = (VApplication) getActivity().getApplication();

        pbLoading = view.findViewById(R.id.pbLoading);
        lvCompanies = (ListView) view.findViewById(R.id.lvCompanies);
        tvEmpty = view.findViewById(R.id.tvEmpty);
        // Hidden, and not yet set as the list's empty view, while loading. This way the empty text
        // cannot show before the first answer arrives; it becomes the empty view only once data is
        // there.
        tvEmpty.setVisibility(View.GONE);
        lvCompanies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof CompanyItem)
                    selectCompany((CompanyItem) item);
            }
        });

        // A non-empty list from an earlier load is reused. An empty one, whether it was never
        // loaded or came back empty, sends the request again.
        if (companies.size() > 0) {
            pbLoading.setVisibility(View.GONE);
            lvCompanies.setEmptyView(tvEmpty);
            lvCompanies.setAdapter(new CompanyAdapter(getActivity(), companies, 0, false, null));
        } else {
            refreshInternal();
        }
        return view;
    }

    private void selectCompany(final CompanyItem company) {
        VerticalAlertDialogBuilder builder = new VerticalAlertDialogBuilder(getActivity());
        builder.setTitle(company.getName());
        builder.setPositiveButton(R.string.from, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // from passes the id as it is and here passes its negation: company 42 opens an
                // order with 42 or with -42.
                openOrder(company.getId());
            }
        });
        builder.setNeutralButton(R.string.here, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openOrder(-company.getId());
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void openOrder(int companyId) {
        // The order screen goes on the back stack, so going back rebuilds this view from the kept
        // companies.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, TaxiCreateFragment.newInstance(companyId))
                .addToBackStack(null)
                .commit();
    }

    private void refreshInternal() {
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            // Filled by onPrepare from the response's CompanyList array. onCompleted then
            // publishes it, and companies is replaced only there, so a failed load leaves the
            // earlier list untouched.
            List<Object> loaded = new ArrayList<>();

            @Override
            public JsonObject getRequest() {
                GeoPoint location = VApplication.getLocation();
                JsonArray parameters = new JsonArray();
                parameters.add(new JsonPrimitive("catlist:"));
                parameters.add(new JsonPrimitive("cmplist:"));
                parameters.add(new JsonPrimitive("city:" + app.getCurrentCityId()));
                // Without a location, both coordinates go out as 0 while the sort stays Distance.
                parameters.add(new JsonPrimitive("lat:" + (location != null ? location.getLat() : 0)));
                parameters.add(new JsonPrimitive("lon:" + (location != null ? location.getLon() : 0)));
                parameters.add(new JsonPrimitive("name_like:"));
                parameters.add(new JsonPrimitive("add_routine:0"));
                parameters.add(new JsonPrimitive("filter:WithLocation;WithTaxi"));
                parameters.add(new JsonPrimitive("limit:" + LIMIT));
                parameters.add(new JsonPrimitive("page:0"));
                parameters.add(new JsonPrimitive("sort:Distance"));
                parameters.add(new JsonPrimitive("addcase:0"));
                parameters.add(new JsonPrimitive("casecity:0"));

                JsonObject request = new JsonObject();
                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Request", "companylistv3");
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", parameters);
                request.addProperty("ApplicationType", 0);
                return request;
            }

            @Override
            protected boolean needPrepare() {
                return true;
            }

            @Override
            protected void onPrepare(JsonObject response) throws Exception {
                // Each element of CompanyList becomes one CompanyItem, in the order the server
                // sent, which the request asks to be by distance.
                JsonArray list = response.get("CompanyList").getAsJsonArray();
                for (int i = 0; i < list.size(); i++)
                    loaded.add(new CompanyItem(list.get(i).getAsJsonObject()));
            }

            @Override
            public void onCompleted(JsonObject response) {
                // The fragment may have been detached by the time the answer comes; then its views
                // are no longer shown and are left alone.
                if (getActivity() == null)
                    return;
                pbLoading.setVisibility(View.GONE);
                lvCompanies.setEmptyView(tvEmpty);
                companies = loaded;
                lvCompanies.setAdapter(new CompanyAdapter(getActivity(), companies, 0, false, null));
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null)
                    return;
                // On error the spinner hides but no empty view is attached, so the list stays
                // blank and the message appears as a toast.
                pbLoading.setVisibility(View.GONE);
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public String getName() {
        return "Такси от заведения";
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public boolean doSearch(String query) {
        return false;
    }
}
