/*
 * Fetches the option list for one brand from the city's taxi service and shows it as a
 * multiple-choice list. Options already in the caller's list are pre-checked. optionIds holds each
 * row's id at the same position as its label, and the click handler uses it to keep
 * selectedOptions in step with the checks. The Done button pops the back stack; because the list
 * object is shared with the caller, no result needs to be passed back.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.entity.CityItem;

/**
 * The extra options of a taxi order (t=opts of the city's taxi service: "id", "n" name,
 * "price"). Checking an option adds its id to the list the order screen passed, unchecking
 * removes it; the order sends each id of that list.
 */
public class TaxiOptionsFragment extends Fragment implements IFragmentMenu {
    public static final String TAG = "TaxiOptionsFragment";

    /**
     * Only the brand id goes into the arguments; newInstance hands selectedOptions over as a
     * field.
     */
    private static final String ARG_BRAND_ID = "brand_id";

    /**
     * The caller's list, edited in place.
     */
    ArrayList<String> selectedOptions = new ArrayList<>();
    /**
     * Position i of the list shows the option whose id is optionIds.get(i). Both lists grow
     * together in the response loop.
     */
    List<String> optionIds = new ArrayList<>();

    ListView lvOptions;
    ProgressBar pbLoading;

    public static Fragment newInstance(int brandId, ArrayList<String> selectedOptions) {
        TaxiOptionsFragment fragment = new TaxiOptionsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_BRAND_ID, brandId);
        fragment.setArguments(args);
        fragment.selectedOptions = selectedOptions;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();
        View view = inflater.inflate(R.layout.taxi_options_layout, container, false);

        lvOptions = (ListView) view.findViewById(R.id.lvOptions);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        lvOptions.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String option = optionIds.get(position);
                // The id is removed first and added back only when the row is checked, so repeated
                // taps never add a second copy. Tapping option 7 on adds 7, and tapping it again
                // removes 7.
                selectedOptions.remove(option);
                if (lvOptions.isItemChecked(position))
                    selectedOptions.add(option);
            }
        });
        view.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        refreshInternal();
        return view;
    }

    private void refreshInternal() {
        VApplication app = (VApplication) getActivity().getApplication();
        CityItem city = SqlHelper.getCity(getActivity(), app.getCurrentCityId());

        // The brand query is the int argument turned into text, and the city supplies the host.
        Ion.with(this).load("http://" + city.ruTaxiUrl + "/a.php")
                .addQuery("t", "opts")
                .addQuery("brand", String.valueOf(getArguments().getInt(ARG_BRAND_ID)))
                .addQuery("enc", "utf8")
                .asString()
                .setCallback(new TaxiAuthFragment.TaxiCallback() {
                    @Override
                    public void onResult(Exception ex, String result) {
                        // Answers that arrive after the fragment is detached are dropped.
                        if (getActivity() == null)
                            return;
                        pbLoading.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResultObjects(ArrayList<ContentValues> data) {
                        if (getActivity() == null)
                            return;
                        pbLoading.setVisibility(View.GONE);
                        Log.v(TAG, "onResultObjects " + data.size());

                        ContentValues first = data.get(0);
                        // The first row holds the status. Only an error status stops here, leaving
                        // the list without an adapter; any other status is treated as success.
                        if (RESULT_ERROR.equals(first.getAsString("result"))) {
                            Toast.makeText(getActivity(), first.getAsString("error"), Toast.LENGTH_LONG).show();
                            return;
                        }
                        optionIds.clear();
                        List<String> names = new ArrayList<>();
                        for (int i = 1; i < data.size(); i++) {
                            ContentValues item = data.get(i);
                            // Rows without an id are skipped in both lists, which keeps labels and
                            // ids aligned.
                            if (item.getAsString("id") == null)
                                continue;
                            optionIds.add(item.getAsString("id"));
                            // Each label reads name (+price руб.): a row with n A and price 50
                            // shows A (+50 руб.).
                            names.add(item.getAsString("n") + " (+" + item.getAsString("price") + " руб.)");
                        }
                        lvOptions.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
                        // Checks are restored from the shared list after the adapter is set, so
                        // options chosen on an earlier visit show as checked.
                        for (int i = 0; i < optionIds.size(); i++)
                            lvOptions.setItemChecked(i, selectedOptions.contains(optionIds.get(i)));
                    }
                });
    }

    @Override
    public String getName() {
        return "Дополнительно";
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
