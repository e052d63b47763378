/*
 * Shows the user's saved taxi addresses for the current city and lets them pick or delete one.
 * onCreateView reads the city and the stored credentials, wires up the list and calls
 * refreshInternal. refreshInternal fetches rows from the city's ruTaxiUrl and parses them through
 * TaxiAuthFragment.TaxiCallback, and dataLoaded then binds a new TaxiAddressAdapter. With a
 * positive path_id the fragment acts as a picker: a tapped address goes back to the target
 * fragment through onActivityResult and the fragment pops itself. With path_id 0 a dialog opens
 * TaxiCreateFragment with the address as index 0 or 1, and each row's delete icon asks for
 * confirmation before calling deleteAddress.
 */
package ru.pellario.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.VerticalAlertDialogBuilder;
import ru.pellario.android.entity.CityItem;

/**
 * Implements the swipe listener so a pull on swlAddress calls onRefresh, and IFragmentMenu for its
 * fixed name and title.
 */
public class TaxiAddressFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu {
    private static final String ARG_TO_PATH = "to_path";

    public static final String TAG = "TaxiAddressFragment";

    VApplication app;
    CityItem city;

    /**
     * Decoded once in onCreateView and sent as the l and p query values of every request.
     */
    String login, pass;
    /**
     * Zero means browse mode; a positive value is stored under index in the address handed back to
     * the target fragment.
     */
    int path_id;

    ListView lvAddress;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Backs the first adapter; dataLoaded later points this field at the fetched list.
     */
    List<TaxiAddressItem> addressList = new ArrayList<>();

    /**
     * Stores path_id in the arguments that onCreateView requires. The target is set only when one
     * is given, so the picker branch of the click handler has somewhere to send the result, and
     * requestCode comes back through getTargetRequestCode.
     */
    public static Fragment newInstance(int path_id, Fragment returnTarget, int requestCode) {
        Fragment fragment = new TaxiAddressFragment();
        Bundle reviewsBundle = new Bundle();
        reviewsBundle.putInt(ARG_TO_PATH, path_id);
        fragment.setArguments(reviewsBundle);

        if (returnTarget != null)
            fragment.setTargetFragment(returnTarget, requestCode);

        return fragment;
    }

    /**
     * Browse mode: no path id and no target.
     */
    public static Fragment newInstance() {
        return newInstance(0, null, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container already holds; the layout is then inflated unattached.
        container.removeAllViews();
        View v = inflater.inflate(R.layout.taxi_address_layout, container, false);

        // Both newInstance overloads set arguments, so this read relies on the fragment being
        // built through them.
        path_id = getArguments().getInt(ARG_TO_PATH);

        app = ((VApplication) getActivity().getApplication());

        city = SqlHelper.getCity(getActivity(), app.getCurrentCityId());

        // pref_taxi_phone and pref_taxi_pass are the keys TaxiAuthFragment.doCheckPass writes
        // through VUtils.enc; an empty string goes to VUtils.dec when nothing is stored.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        login = VUtils.dec(preferences.getString("pref_taxi_phone", ""));
        pass = VUtils.dec(preferences.getString("pref_taxi_pass", ""));

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swlAddress);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);

        lvAddress = (ListView) v.findViewById(R.id.lvAddress);

        // The footer is added with isSelectable false, so clicks never land on it and every
        // clicked position maps to a TaxiAddressItem.
        View footerView = inflater.inflate(R.layout.empty_list_view, null, false);
        lvAddress.addFooterView(footerView, null, false);

        lvAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v(TAG, "onItemClick " + position + " " + parent.getItemAtPosition(position));
                final TaxiAddressItem item= (TaxiAddressItem) parent.getItemAtPosition(position);

                // Picker mode: the address, tagged with path_id under index, goes to the target
                // fragment as the path extra with RESULT_OK, then the back stack is popped; with
                // no target it only pops.
                if (path_id > 0) {
                    Fragment fragment = getTargetFragment();
                    if (fragment != null) {
                        Intent data = new Intent();
                        data.putExtra("path", item.toValues(path_id));
                        fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                    }
                    getFragmentManager().popBackStack();
                } else {
                    // Browse mode: the from button passes index 0 and the here button index 1 to
                    // TaxiCreateFragment, each as a new back-stack entry; cancel only dismisses
                    // the dialog.
                    VerticalAlertDialogBuilder dialogBuilder = new VerticalAlertDialogBuilder(view.getContext());
                    dialogBuilder.setTitle(R.string.call_taxi);
                    dialogBuilder.setPositiveButton(R.string.from, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.container, TaxiCreateFragment.newInstance(item.toValues(0)))
                                        .addToBackStack(null)
                                    .commit();
                        }
                    });
                    dialogBuilder.setNeutralButton(R.string.here, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.container, TaxiCreateFragment.newInstance(item.toValues(1)))
                                        .addToBackStack(null)
                                    .commit();
                        }
                    });

                    dialogBuilder.setNegativeButton(R.string.cancel, null);

                    dialogBuilder.show();
                }
            }
        });

        // Starts with the empty addressList so the list has an adapter before the first reply
        // arrives.
        lvAddress.setAdapter(new TaxiAddressAdapter(getActivity(), addressList));

        refreshInternal();

        return v;
    }

    @Override
    public void onRefresh() {
        // Waits 1000 ms on a Handler, then shows the spinner and refetches; the callbacks in
        // refreshInternal turn the spinner off again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                refreshInternal();
            }
        }, 1000);
    }

    private void refreshInternal() {
        // Called from the delayed runnable too, when the fragment may already be detached.
        if (getActivity() == null)
            return;

        // Requests the saved objects with t=myobjs. TaxiCallback sends connection failures and
        // single code-and-message replies to onResult, and line-by-line records to
        // onResultObjects.
        Ion.with(this).load("http://" + city.ruTaxiUrl + "/a.php")
                .addQuery("t", "myobjs")
                .addQuery("l", login)
                .addQuery("p", pass)
                .addQuery("enc", "utf8")
                .asString()
                .setCallback(new TaxiAuthFragment.TaxiCallback() {
                    @Override
                    public void onResult(Exception ex, String result) {
                        // The reply arrives asynchronously, so detachment is checked again before
                        // views are touched.
                        if (getActivity() == null)
                            return;

                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResultObjects(ArrayList<ContentValues> data) {
                        Log.v(TAG, "onResultObjects " + data.size());

                        if (getActivity() == null)
                            return;

                        swipeRefreshLayout.setRefreshing(false);

                        // The first record carries the result key: 0 (RESULT_ERROR) toasts its
                        // error value, and 2 (RESULT_EMPTY) shows an empty list. Any other value
                        // means rows follow, e.g. lines result=1 then
                        // id=7|title=Home|o=12|type=s|n=Lenina|h=5|e=2 give one item with id 7 and
                        // title Home.
                        ContentValues first = data.get(0);
                        if (RESULT_ERROR.equals(first.getAsString("result"))) {
                            Toast.makeText(getActivity(), first.getAsString("error"), Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            if (RESULT_EMPTY.equals(first.getAsString("result"))) {
                                dataLoaded(new ArrayList<TaxiAddressItem>());
                                return;
                            }
                        }

                        List<TaxiAddressItem> list = new ArrayList<>();
                        // Starts at 1 to skip the result record; the short keys o, type, n, h and
                        // e fill the fields that toValues later sends on.
                        for (int i = 1; i < data.size(); i++) {
                            ContentValues item = data.get(i);

                            TaxiAddressItem addressItem = new TaxiAddressItem();
                            addressItem.id = item.getAsString("id");
                            addressItem.title = item.getAsString("title");
                            addressItem.object_id = item.getAsString("o");
                            addressItem.object_type = item.getAsString("type");
                            addressItem.object_name = item.getAsString("n");
                            addressItem.house = item.getAsString("h");
                            addressItem.porch = item.getAsString("e");
                            list.add(addressItem);
                        }
                        dataLoaded(list);
                    }
                });
    }

    private void dataLoaded(List<TaxiAddressItem> data) {
        if (getActivity() == null)
            return;

        // Empties the old list, then points the field at the new one and binds a fresh adapter to
        // it; data may be empty.
        addressList.clear();
        addressList = data;

        lvAddress.setAdapter(new TaxiAddressAdapter(getActivity(), data));
    }

    private void deleteAddress(String id) {
        // Sends t=9 with the address id in i.
        Ion.with(this).load("http://" + city.ruTaxiUrl + "/a.php")
                .addQuery("t", "9")
                .addQuery("l", login)
                .addQuery("p", pass)
                .addQuery("enc", "utf8")
                .addQuery("i", id)
                .asString()
                .setCallback(new TaxiAuthFragment.TaxiCallback() {
                    @Override
                    public void onResult(Exception ex, String result) {
                        // Only this path reloads the list, a second later. A bare 1 arrives here
                        // unchanged and passes silently, while a code-and-message reply delivers
                        // only its message text, which is toasted.
                        onRefresh();
                        if (RESULT_EMPTY.equals(result) || RESULT_OK.equals(result))
                            return;

                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResultObjects(ArrayList<ContentValues> data) {
                    }
                });
    }

    /**
     * Shared by every row's delete icon; the row's item arrives in the view tag set by getView,
     * and deleteAddress runs only after the yes button.
     */
    View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final TaxiAddressItem item = (TaxiAddressItem) v.getTag();

            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.AppAlertDialogStyle);
            builder.setMessage(R.string.delete_fav_address);

            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int which) {
                    deleteAddress(item.id);
                }
            });

            builder.setNegativeButton(R.string.no, null);

            builder.show();
        }
    };

    /**
     * One saved address as parsed in refreshInternal; id is what deleteAddress sends, and the
     * other fields go out through toValues.
     */
    private class TaxiAddressItem {
        String id;
        String title;
        String object_id;
        String object_type;
        String object_name;
        String house;
        String porch;

        /**
         * The argument is stored under index and is 0 or 1 from the dialog buttons, or the
         * caller's path_id in picker mode; the object fields are renamed to id, type, name,
         * building and porch.
         */
        public ContentValues toValues(int isNow) {
            ContentValues values = new ContentValues();
            values.put("index", isNow);
            values.put("id", object_id);
            values.put("type", object_type);
            values.put("name", object_name);
            values.put("building", house);
            values.put("porch", porch);
            return values;
        }
    }

    private class TaxiAddressAdapter extends ArrayAdapter<TaxiAddressItem> {
        public TaxiAddressAdapter(Context context, List<TaxiAddressItem> events) {
            super(context, R.layout.taxi_address_item, events);
        }

        /**
         * Reuses convertView when given; the tag and listener are set on every call because a
         * recycled row may have shown another item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TaxiAddressItem item = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.taxi_address_item, parent, false);
            }

            TextView tvName = (TextView) convertView.findViewById(R.id.tvAddressName);
            View ivDelete = convertView.findViewById(R.id.ivDelete);

            tvName.setText(item.title);

            ivDelete.setTag(item);
            ivDelete.setOnClickListener(deleteListener);

            return convertView;
        }
    }

    @Override
    public String getName() {
        // Fixed label for IFragmentMenu; getTitle returns the same text.
        return "Любимый адрес";
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public boolean doSearch(String search) {
        // No search is done here; every query returns false.
        return false;
    }
}
