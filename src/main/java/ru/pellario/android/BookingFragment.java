package ru.pellario.android;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Calendar;

import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;

/**
 * Books a table at a company (its user id, as CompanyInfo.getUserId gives it): date and time,
 * number of guests, name, phone and a wish go to the API server ("booking"); the booking's
 * "Token" from the answer is kept with SqlHelper.setBooking, and the company's screen then shows
 * the booked time.
 */
public class BookingFragment extends Fragment implements IFragmentMenu {
    public static final String TAG = "BookingFragment";

    private static final String ARG_COMPANY_USER_ID = "company_user_id";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    int companyUserId;
    final Calendar bookingTime = Calendar.getInstance();

    TextView tvDate, tvTime;
    EditText etPersons, etName, etPhone, etComment;
    View btnBook;
    ProgressBar pbBook;

    public static Fragment newInstance(int companyUserId) {
        Fragment fragment = new BookingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COMPANY_USER_ID, companyUserId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        companyUserId = getArguments().getInt(ARG_COMPANY_USER_ID);
        // Two hours ahead on the hour by default.
        bookingTime.add(Calendar.HOUR_OF_DAY, 2);
        bookingTime.set(Calendar.MINUTE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();
        View view = inflater.inflate(R.layout.booking_layout, container, false);

        tvDate = (TextView) view.findViewById(R.id.tvDate);
        tvTime = (TextView) view.findViewById(R.id.tvTime);
        etPersons = (EditText) view.findViewById(R.id.etPersons);
        etName = (EditText) view.findViewById(R.id.etName);
        etPhone = (EditText) view.findViewById(R.id.etPhone);
        etComment = (EditText) view.findViewById(R.id.etComment);
        btnBook = view.findViewById(R.id.btnBook);
        pbBook = (ProgressBar) view.findViewById(R.id.pbBook);

        etName.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_user_name", ""));
        updateTime();

        tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        bookingTime.set(year, month, day);
                        updateTime();
                    }
                }, bookingTime.get(Calendar.YEAR), bookingTime.get(Calendar.MONTH), bookingTime.get(Calendar.DAY_OF_MONTH));
                dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                dialog.show();
            }
        });
        tvTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker picker, int hour, int minute) {
                        bookingTime.set(Calendar.HOUR_OF_DAY, hour);
                        bookingTime.set(Calendar.MINUTE, minute);
                        updateTime();
                    }
                }, bookingTime.get(Calendar.HOUR_OF_DAY), bookingTime.get(Calendar.MINUTE), true).show();
            }
        });
        btnBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInput())
                    sendBooking();
            }
        });
        return view;
    }

    private void updateTime() {
        tvDate.setText(VUtils.calendarToString(bookingTime, "dd.MM.yyyy"));
        tvTime.setText(VUtils.calendarToString(bookingTime, "HH:mm"));
    }

    private boolean checkInput() {
        if (!bookingTime.after(Calendar.getInstance())) {
            Toast.makeText(getActivity(), R.string.time_low, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (VUtils.tryParseInt(etPersons.getText().toString()) <= 0) {
            Toast.makeText(getActivity(), R.string.booking_persons, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(etName.getText().toString().trim())) {
            Toast.makeText(getActivity(), R.string.booking_name, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(etPhone.getText().toString().trim())) {
            Toast.makeText(getActivity(), R.string.input_tel, Toast.LENGTH_SHORT).show();
            return false;
        }
        return !VApplication.checkOffline(getActivity());
    }

    private void sendBooking() {
        VUtils.hideKeyboard(getActivity());
        btnBook.setVisibility(View.GONE);
        pbBook.setVisibility(View.VISIBLE);
        final String datetime = VUtils.calendarToString(bookingTime, DATE_FORMAT);

        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {
                JsonArray parameters = new JsonArray();
                parameters.add(new JsonPrimitive("company:" + companyUserId));
                parameters.add(new JsonPrimitive("date:" + datetime));
                parameters.add(new JsonPrimitive("persons:" + VUtils.tryParseInt(etPersons.getText().toString())));
                parameters.add(new JsonPrimitive("name:" + etName.getText().toString().trim()));
                parameters.add(new JsonPrimitive("phone:" + etPhone.getText().toString().trim()));
                parameters.add(new JsonPrimitive("comment:" + etComment.getText().toString()));

                JsonObject request = new JsonObject();
                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Request", "booking");
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", parameters);
                request.addProperty("ApplicationType", 0);
                return request;
            }

            @Override
            public void onCompleted(JsonObject response) {
                if (getActivity() == null)
                    return;
                SqlHelper.setBooking(getActivity(), companyUserId, response.get("Token").getAsString(), datetime);
                Toast.makeText(getActivity(), R.string.booking_done, Toast.LENGTH_LONG).show();
                getFragmentManager().popBackStack();
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null)
                    return;
                pbBook.setVisibility(View.GONE);
                btnBook.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public String getName() {
        return "Бронирование столика";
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
