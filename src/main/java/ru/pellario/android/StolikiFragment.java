/*
 * Shows the booking times that SqlHelper returns, one row per booked time, and a button that swaps
 * in MapFragment. The list is built each time the view is created, from two lookups: booking
 * tokens to company ids, then each company id to its booking times. When the list is empty,
 * tvEmpty shows instead.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.pellario.android.classes.IFragmentMenu;

/**
 * Table booking: the upcoming, not cancelled tables booked from this device (kept by
 * BookingFragment with SqlHelper.setBooking), and the map of the restaurants to book at.
 */
public class StolikiFragment extends Fragment implements IFragmentMenu {
    public static final String TAG = "StolikiFragment";

    public static Fragment newInstance() {
        return new StolikiFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any views already in the container before this fragment's layout goes in. Inflate
        // is called with attachToRoot false, so the fragment manager attaches the returned view
        // itself.
        container.removeAllViews();
        View view = inflater.inflate(R.layout.stoliki_layout, container, false);

        view.findViewById(R.id.btnStolikiMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map goes on the back stack, so Back or Up returns to this list.
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, MapFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });

        ListView lvBookings = (ListView) view.findViewById(R.id.lvBookings);
        lvBookings.setEmptyView(view.findViewById(R.id.tvEmpty));
        lvBookings.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, getBookings()));
        return view;
    }

    /**
     * The booked times, each as "Столик на dd.MM.yyyy в HH:mm", earliest first per place.
     */
    private List<String> getBookings() {
        // Several tokens can map to one company. The contains check keeps each company id once, in
        // first-seen order: tokens mapping to 5, 5, 8 give [5, 8], so each company's times are
        // fetched and listed only once.
        List<Integer> places = new ArrayList<>();
        for (String token : SqlHelper.getBookingTokens(getActivity())) {
            int id = SqlHelper.getCompanyByToken(getActivity(), token);
            if (!places.contains(id))
                places.add(id);
        }
        List<String> bookings = new ArrayList<>();
        for (int id : places) {
            for (String time : SqlHelper.getBookingTimes(getActivity(), id)) {
                // Stored times are parsed with the pattern yyyy-MM-dd HH:mm and reformatted for
                // display. Rows follow company order, then the order in which getBookingTimes
                // returns the times.
                Calendar date = VUtils.stringToCalendar(time, "yyyy-MM-dd HH:mm");
                bookings.add("Столик на " + VUtils.calendarToString(date, "dd.MM.yyyy в HH:mm"));
            }
        }
        return bookings;
    }

    @Override
    public String getName() {
        return "Бронирование столиков";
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
