/*
 * Shows one taxi order handed in as ContentValues: its status, addresses and price, the driver's
 * position as a taxi marker on a Yandex map, and buttons to call the driver, call the taxi brand
 * or cancel the order. onCreate starts a Timer whose UpdateTask calls updateOrder every ten
 * seconds. updateOrder fetches the user's orders from the city's server with Ion, swaps in the row
 * whose id matches the shown order, and redraws through updateViews. onPause and onResume switch
 * the task's paused flag, and onDestroy cancels the timer. Cancelling sends a request and leaves
 * the screen on success.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.entity.CityItem;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class TaxiOrderFragment extends Fragment implements IFragmentMenu {
    /**
     * Used both as the delay before the first tick and as the period between ticks.
     */
    private static final int UPDATE_PERIOD = 10000; //ms
    /**
     * Bundle key under which newInstance stores the order and onCreateView reads it back.
     */
    private static final String ARG_ORDER = "order";

    VApplication app;
    /**
     * Starts as the order from the arguments and is replaced by the matching row each time
     * updateOrder gets an answer.
     */
    ContentValues order;
    Timer updateTimer = null;
    /**
     * Kept in a field so onPause and onResume can reach the running task.
     */
    UpdateTask updateTask = null;
    CityItem city;
    /**
     * Driver position; a zero latitude or longitude is treated as no known position.
     */
    GeoPoint geoPoint;
    String login;
    String pass;
    String driverphone;
    String brandPhone;

    TextView tvStatus;
    MapView mapView;
    MapController mapController;
    Overlay overlay;

    public static final String TAG = "TaxiOrderFragment";

    /**
     * ContentValues is Parcelable, so the whole order goes into the arguments bundle and survives
     * fragment re-creation.
     */
    public static Fragment newInstance(ContentValues order) {
        Fragment fragment = new TaxiOrderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ORDER, order);
        fragment.setArguments(args);
        return fragment;
    }

    public TaxiOrderFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        updateTimer = new Timer();
        // The timer starts before any view exists; updateOrder reads city, login and pass, which
        // are only set in onCreateView.
        updateTimer.schedule(updateTask = new UpdateTask(), UPDATE_PERIOD, UPDATE_PERIOD);
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container already shows before this layout is inflated.
        container.removeAllViews();
        View v = inflater.inflate(R.layout.taxi_order_layout, container, false);

        order = getArguments().getParcelable(ARG_ORDER);
        app = (VApplication) getActivity().getApplication();
        // The city's ruTaxiUrl is the host used by both the update and cancel requests.
        city = SqlHelper.getCity(getActivity(),app.getCurrentCityId());

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Credentials are read from default shared preferences, with an empty default when unset,
        // and passed through VUtils.dec.
        this.login = VUtils.dec(sharedPref.getString("pref_taxi_phone", ""));
        this.pass = VUtils.dec(sharedPref.getString("pref_taxi_pass", ""));

        // brandPhone stays null when the order has no brand, which hides the call-brand button
        // below.
        String brand = SqlHelper.getTaxiBrandByOrder(getActivity(), order.getAsString("id"));
        if (!TextUtils.isEmpty(brand)) {
            brandPhone = SqlHelper.getTaxiBrandPhone(getActivity(), app.getCurrentCityId(), brand);
        }

        driverphone = order.getAsString("driverphone");
        geoPoint = new GeoPoint(order.getAsDouble("drivergpslat"), order.getAsDouble("drivergpslon"));
        tvStatus = (TextView) v.findViewById(R.id.tvStatus);
        TextView tvAddressFrom = (TextView) v.findViewById(R.id.tvAddressFrom);
        TextView tvAddressTo = (TextView) v.findViewById(R.id.tvAddressTo);
        TextView tvPrice = (TextView) v.findViewById(R.id.tvPrice);
        View btnCallDriver = v.findViewById(R.id.btnCallDriver);
        View btnCallBrand = v.findViewById(R.id.btnCallBrand);
        View btnCancel = v.findViewById(R.id.btnCancel);

        mapView = (MapView) v.findViewById(R.id.map);
        mapController = mapView.getMapController();
        // One overlay is created and registered here; updateViews clears and refills it, so at
        // most one marker is shown.
        OverlayManager overlayManager = mapController.getOverlayManager();
        overlay = new Overlay(mapController);
        overlayManager.addOverlay(overlay);

        tvStatus.setText(order.getAsString("status"));
        tvAddressFrom.setText("От: " + order.getAsString("from"));
        tvAddressTo.setText("До: " + order.getAsString("to"));
        tvPrice.setText("Цена: " + order.getAsString("price") + " рублей");

        // The map starts hidden if either coordinate is zero; updateViews makes it visible again
        // once a position arrives.
        if (geoPoint.getLat() == 0 || geoPoint.getLon() == 0) {
            mapView.setVisibility(View.GONE);
        } else {
            mapView.setVisibility(View.VISIBLE);
            updateViews();
        }

        // The button is hidden when there is no number, and the listener rechecks it anyway.
        btnCallDriver.setVisibility(TextUtils.isEmpty(driverphone) ? View.GONE : View.VISIBLE);
        btnCallDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(driverphone)) {
                    return;
                }
                try {
                    // ACTION_VIEW with a tel: URI opens the dialer with the number filled in; with
                    // no app to handle it a toast is shown instead.
                    getActivity().startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("tel:" + driverphone)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.app_phone_not_install, Toast.LENGTH_LONG).show();
                }
            }
        });

        btnCallBrand.setVisibility(TextUtils.isEmpty(brandPhone) ? View.GONE : View.VISIBLE);
        btnCallBrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(brandPhone)) {
                    return;
                }
                try {
                    getActivity().startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("tel:" + brandPhone)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.app_phone_not_install, Toast.LENGTH_LONG).show();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancelOrder();
            }
        });



        return v;
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer stops every later tick; this is the only place the timer is
        // stopped.
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        updateTimer = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pausing only sets a flag; the timer keeps ticking, and the task skips work while paused.
        if (updateTask != null) {
            updateTask.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (updateTask != null) {
            updateTask.resume();
        }
        super.onResume();
    }

    /**
     * Runs on the timer's thread. Ticks that fire while paused are remembered as one pending
     * update, done on resume. For example, pausing at 0 s skips the ticks at 10 s and 20 s, and
     * resuming at 25 s sends one request at once, with the next regular tick at 30 s.
     */
    private class UpdateTask extends TimerTask {
        private boolean executed = false;
        private boolean paused = false;

        public void resume() {
            paused = false;
            // Only a tick skipped during the pause triggers an immediate update, so resuming
            // before any tick sends nothing extra.
            if (executed ) {
                executed = false;
                preUpdate();
            }
        }
        public void pause() {
            paused = true;
        }

        private void preUpdate() {
            Log.v(TAG, "UpdateTask.preUpdate");
            updateOrder();
        }

        @Override
        public void run() {
            if (paused) {
                executed = true;
                Log.v(TAG, "UpdateTask paused. wait...");
                return;
            }
            preUpdate();
        }
    }

    /**
     * Sends the order id as z together with the login and password; the getActivity check avoids
     * starting a request once the fragment is detached.
     */
    private void doCancelOrder() {
        if (getActivity() == null) {
            return;
        }
        Ion.with(this)
                .load("http://" + city.ruTaxiUrl + "/f.html")
                .addQuery("t", "5")
                .addQuery("l", login)
                .addQuery("p", pass)
                .addQuery("z", order.getAsString("id"))
                .addQuery("enc", "utf8")
                .asString().setCallback(new TaxiAuthFragment.TaxiCallback() {
            @Override
            public void onResult(Exception e, String result) {
                // The answer can arrive after the fragment has left its activity, so callbacks
                // stop early when there is no activity.
                if (getActivity() == null) {
                    return;
                }
                if (e != null) {
                    Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), R.string.cancelled, Toast.LENGTH_LONG).show();
                    // On success the fragment pops itself off the back stack, which leads to
                    // onDestroy and so stops the timer.
                    getFragmentManager().popBackStack();
                }
            }

            @Override
            public void onResultObjects(ArrayList<ContentValues> result) {

            }
        });
    }


    /**
     * Requests the user's order list. A plain string answer from the callback is shown as a toast,
     * while parsed rows go to onResultObjects.
     */
    private void updateOrder() {
        if (getActivity() == null) {
            return;
        }
        Ion.with(this)
                .load("http://" + city.ruTaxiUrl + "/a.php")
                .addQuery("t", "42")
                .addQuery("version", "5")
                .addQuery("l", login)
                .addQuery("p", pass)
                .addQuery("enc", "utf8")
                .asString().setCallback(new TaxiAuthFragment.TaxiCallback() {
            @Override
            public void onResult(Exception e, String result) {
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResultObjects(ArrayList<ContentValues> result) {
                if (getActivity() == null) {
                    return;
                }
                // Row 0 carries the overall result: an error shows its message, and an empty
                // result returns without redrawing.
                ContentValues cv = result.get(0);

                String res = cv.getAsString("result");
                if (RESULT_ERROR.equals(res)) {
                    Toast.makeText(getActivity(), cv.getAsString("error"), Toast.LENGTH_LONG).show();
                    return;
                }
                if (RESULT_EMPTY.equals(res)) {
                    return;
                }

                // The remaining rows are orders. The first whose id matches the shown order
                // replaces it and the loop stops; if none matches, the old order is kept but the
                // views are still refreshed.
                for (int i = 1; i < result.size(); i++) {
                    ContentValues orderUpdate = result.get(i);
                    if (!orderUpdate.getAsString("id").equals(order.getAsString("id"))) {
                        continue;
                    }

                    order = orderUpdate;

                    try {
                        String coordText = order.getAsString("drivergpslat");
                        // Commas are turned into dots before parsing, so "55,75" becomes 55.75,
                        // and an empty value becomes 0. If parsing throws, geoPoint keeps its old
                        // value even though order has already been replaced.
                        double lat = TextUtils.isEmpty(coordText) ? 0 : Double.parseDouble(coordText.replace(',','.'));
                        coordText = order.getAsString("drivergpslon");
                        double lon = TextUtils.isEmpty(coordText) ? 0 : Double.parseDouble(coordText.replace(',','.'));
                        geoPoint = new GeoPoint(lat, lon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
                updateViews();

            }
        });
    }

    /**
     * Always refreshes the status text. The map is only touched when at least one coordinate is
     * non-zero: it is centered on the driver without animation, the old marker is replaced by a
     * single taxi icon with no balloon, and a repaint is requested.
     */
    private void updateViews() {
        if (getActivity() == null) {
            return;
        }

        tvStatus.setText(order.getAsString("status"));
        if (geoPoint.getLat() != 0 || geoPoint.getLon() != 0) {
            mapView.setVisibility(View.VISIBLE);
            mapController.setPositionNoAnimationTo(geoPoint);
            overlay.clearOverlayItems();
            OverlayItem item = new OverlayItem(geoPoint, getResources().getDrawable(R.drawable.ic_maps_local_taxi));
            item.setBalloonItem(null);
            overlay.addOverlayItem(item);
            mapController.notifyRepaint();
        }
    }

    @Override
    public String getTitle() {
        // The menu title is the same fixed name returned by getName.
        return getName();
    }

    @Override
    public boolean doSearch(String q) {
        // This screen has no search, so every query is reported as not handled.
        return false;
    }

    @Override
    public String getName() {
        return "Заказ";
    }
}
