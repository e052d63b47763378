/*
 * Runs a debounced search against the city's taxi service and lists the places found, so the user
 * can pick one. onCreate reads the start extras and the current city, wires up the search box and
 * the list, and fires an empty search at once. Each text change reschedules searchTask, which
 * calls find with the trimmed text. find replaces any running request, and its callback turns the
 * service's rows into Place items for PlaceAdapter. A tap on a row ends the activity with
 * RESULT_OK and the chosen place.
 */
package ru.pellario.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.entity.CityItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Finds a street or an object of the city's taxi service (t=find): by the typed name, or the
 * nearest ones to the location while nothing is typed. The chosen place goes back to the caller
 * as "id", "type" (1 street, 2 object) and "name", with the extra "index" it was started with.
 * "actionbar_height" (px) is left free above the screen.
 */
public class TaxiFindActivity extends AppCompatActivity {
    public static final String TAG = "TaxiFindActivity";

    /**
     * The number of milliseconds the text must stay unchanged before a search starts.
     */
    private static final long SEARCH_DELAY = 500;
    private static final String TYPE_STREET = "1";

    int index;
    CityItem city;
    EditText etSearch;
    ProgressBar pbSearch;
    ListView lvPlaces;
    TextView tvEmpty;
    /**
     * The search in flight, kept so that a newer search or onDestroy can cancel it.
     */
    Future<String> request;
    /**
     * Created during field initialization on the UI thread, so searchTask runs there and may touch
     * the views.
     */
    final Handler handler = new Handler();

    private final Runnable searchTask = new Runnable() {
        @Override
        public void run() {
            find(etSearch.getText().toString().trim());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_find);
        index = getIntent().getIntExtra("index", 0);
        // Pads the top of the root layout by that many pixels; without the extra the padding is 0.
        findViewById(R.id.llTaxiFind).setPadding(0, getIntent().getIntExtra("actionbar_height", 0), 0, 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // index 0 gets the title Откуда and any other value gets Куда. The same index goes back in
        // the result.
        getSupportActionBar().setTitle(index == 0 ? "Откуда" : "Куда");

        VApplication app = (VApplication) getApplication();
        // The city supplies ruTaxiUrl, the host that every search is sent to.
        city = SqlHelper.getCity(this, app.getCurrentCityId());

        etSearch = (EditText) findViewById(R.id.etSearch);
        pbSearch = (ProgressBar) findViewById(R.id.pbSearch);
        lvPlaces = (ListView) findViewById(R.id.lvPlaces);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        lvPlaces.setEmptyView(tvEmpty);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Searches once typing pauses.
                handler.removeCallbacks(searchTask);
                // Each edit drops the pending search and schedules a new one. Typing three letters
                // less than 500 ms apart therefore sends a single request, for all three letters.
                handler.postDelayed(searchTask, SEARCH_DELAY);
            }
        });

        lvPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Place place = (Place) parent.getItemAtPosition(position);
                Intent data = new Intent()
                        .putExtra("index", index)
                        .putExtra("id", place.id)
                        .putExtra("type", place.type)
                        .putExtra("name", place.name);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // The first search has no q, so the list starts with what the service returns for the
        // location alone, or for no place parameters at all when no location is known.
        find("");
    }

    private void find(String text) {
        // Cancels the previous request, so only the newest search stays in flight.
        if (request != null)
            request.cancel();
        pbSearch.setVisibility(View.VISIBLE);

        Builders.Any.B builder = Ion.with(this)
                .load("http://" + city.ruTaxiUrl + "/a.php")
                .addQuery("t", "find")
                .addQuery("enc", "utf8");
        // Empty text sends no q parameter. lat and lon are added whenever a location is known,
        // whether or not text was typed.
        if (text.length() > 0)
            builder.addQuery("q", text);
        GeoPoint location = VApplication.getLocation();
        if (location != null) {
            builder.addQuery("lat", String.valueOf(location.getLat()));
            builder.addQuery("lon", String.valueOf(location.getLon()));
        }
        request = builder.asString();
        request.setCallback(new TaxiAuthFragment.TaxiCallback() {
            @Override
            public void onResult(Exception ex, String result) {
                // Responses that arrive while the activity is finishing are ignored, since its
                // list is going away.
                if (isFinishing())
                    return;
                pbSearch.setVisibility(View.GONE);
                Toast.makeText(TaxiFindActivity.this, result, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResultObjects(ArrayList<ContentValues> data) {
                if (isFinishing())
                    return;
                pbSearch.setVisibility(View.GONE);
                Log.v(TAG, "onResultObjects " + data.size());

                List<Place> places = new ArrayList<>();
                ContentValues first = data.get(0);
                // The first row carries the status in result, and the places start at index 1. A
                // row without id or n is skipped. On an error status, or on a status matching
                // neither check, the list is replaced with an empty one, so the empty view shows.
                if (RESULT_ERROR.equals(first.getAsString("result"))) {
                    Toast.makeText(TaxiFindActivity.this, first.getAsString("error"), Toast.LENGTH_LONG).show();
                } else if (RESULT_OK.equals(first.getAsString("result"))) {
                    for (int i = 1; i < data.size(); i++) {
                        ContentValues item = data.get(i);
                        Place place = new Place();
                        place.id = item.getAsString("id");
                        place.type = item.getAsString("type");
                        place.name = item.getAsString("n");
                        if (place.id != null && place.name != null)
                            places.add(place);
                    }
                }
                lvPlaces.setAdapter(new PlaceAdapter(TaxiFindActivity.this, places));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops both the pending search and the running request, so neither one reaches a
        // destroyed activity.
        handler.removeCallbacks(searchTask);
        if (request != null)
            request.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * One row of the result. id and name are always set; type may be null, and then it is shown as
     * Объект.
     */
    private static class Place {
        String id;
        String type;
        String name;
    }

    private static class PlaceAdapter extends ArrayAdapter<Place> {
        PlaceAdapter(Context context, List<Place> places) {
            // text1 is passed as the field that ArrayAdapter fills. getView then overwrites it
            // with the name and sets text2 to Улица for type 1 or Объект for anything else.
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1, places);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Place place = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(place.name);
            ((TextView) view.findViewById(android.R.id.text2)).setText(TYPE_STREET.equals(place.type) ? "Улица" : "Объект");
            return view;
        }
    }
}
