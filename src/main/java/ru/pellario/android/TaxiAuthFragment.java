/*
 * Signs the user in to the city's taxi service by phone number and password. The phone field
 * accepts only digits, plus, hyphen and space, and both buttons strip the separators and require
 * at least 10 remaining characters. Get password sends the phone with t=13 and toasts the reply,
 * while activate, by button or Enter in the password field, sends phone and password with t=15. A
 * successful check stores the VUtils.enc forms of both in default preferences, where
 * TaxiAddressFragment reads them, then opens TaxiCreateFragment for a nonzero companyId or
 * TaxiOrdersFragment otherwise. TaxiCallback, nested here, parses the replies for these requests
 * and for TaxiAddressFragment.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.entity.CityItem;

public class TaxiAuthFragment extends Fragment implements IFragmentMenu {

    private static final String ARG_COMPANY_ID = "company_id";

    public static final String TAG = "TaxiAuthFragment";

    VApplication app;
    CityItem city;

    EditText etPhone, etPassword;
    View btnActivate;
    ProgressBar pbActivate;

    /**
     * Zero unless newInstance was given a company; picks the screen opened after a successful
     * login.
     */
    int companyId = 0;

    public static TaxiAuthFragment newInstance(int companyId) {
        TaxiAuthFragment fragment = new TaxiAuthFragment();
        Bundle reviewsBundle = new Bundle();
        reviewsBundle.putInt(ARG_COMPANY_ID, companyId);
        fragment.setArguments(reviewsBundle);
        return fragment;
    }

    public static TaxiAuthFragment newInstance() {
        return newInstance(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();
        View v = inflater.inflate(R.layout.taxi_auth_layout, container, false);

        app = ((VApplication)getActivity().getApplication());

        companyId = getArguments().getInt(ARG_COMPANY_ID);

        etPhone = (EditText) v.findViewById(R.id.etPhone);
        View btnGetPass = v.findViewById(R.id.btnGetPass);

        etPassword = (EditText) v.findViewById(R.id.etPassword);
        pbActivate = (ProgressBar) v.findViewById(R.id.pbActivate);
        btnActivate = v.findViewById(R.id.btnActivate);

        city = SqlHelper.getCity(getActivity(), app.getCurrentCityId());

        etPhone.setKeyListener(DigitsKeyListener.getInstance("0123456789+- "));
        etPhone.addTextChangedListener(new CommonClasses.TelephoneWatcher("", etPhone));
        // When the field is empty on any focus change, setting the text again fires the
        // TelephoneWatcher added above.
        etPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (etPhone.getText().toString().length() == 0) {
                    etPhone.setText("");
                }
            }
        });

        etPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key-down only, so one press activates once; returning false lets the key
                // go on to default handling.
                if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    beginActivate();
                }
                return false;
            }
        });

        btnGetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = etPhone.getText().toString();

                if (phone.length() == 0) {
                    Toast.makeText(getActivity(), R.string.input_tel, Toast.LENGTH_LONG).show();
                    return;
                }

                // Example: +7 912-345-67-89 becomes 79123456789, 11 characters, which passes the
                // 10-character minimum.
                String phone_replaced = phone.replace(" ", "").replace("-", "").replace("+", "");

                if (phone_replaced.length() < 10) {
                    Toast.makeText(getActivity(), R.string.incorrect_tel, Toast.LENGTH_LONG).show();
                    return;
                }

                doAuth(phone_replaced);
                // Focus moves to the password field at once, without waiting for the reply.
                etPassword.requestFocus();
            }
        });


        btnActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginActivate();
            }
        });

        return v;
    }

    @Override
    public String getName() {
        return "Такси";
    }

    @Override
    public String getTitle() {
        return getName();
    }

    /**
     * Repeats the get-password phone checks, adds a non-empty password check, then calls
     * doCheckPass with the stripped phone.
     */
    private void beginActivate() {
        String phone = etPhone.getText().toString();

        if (phone.length() == 0) {
            Toast.makeText(getActivity(), R.string.input_tel, Toast.LENGTH_LONG).show();
            return;
        }

        String phone_replaced = phone.replace(" ", "").replace("-", "").replace("+", "");

        if (phone_replaced.length() < 10) {
            Toast.makeText(getActivity(), R.string.incorrect_tel, Toast.LENGTH_LONG).show();
            return;
        }

        String pass = etPassword.getText().toString();
        if (pass.length() == 0) {
            Toast.makeText(getActivity(), R.string.input_pass, Toast.LENGTH_LONG).show();
            return;
        }

        doCheckPass(phone_replaced, pass);
    }

    private void doAuth(final String userPhone) {
        if (getActivity() == null)
            return;

        // Sends t=13 with version 2 and the phone, and Ion logs the exchange under TaxiApi at
        // debug level. Any onResult text, success or failure, is toasted, and list-form replies
        // are ignored.
        Ion.with(this).load("http://" + city.ruTaxiUrl + "/a.php")
                .setLogging("TaxiApi", Log.DEBUG)
                .addQuery("t", "13")
                .addQuery("version", "2")
                .addQuery("l", userPhone)
                .addQuery("enc", "utf8")
                .asString()
                .setCallback(new TaxiCallback() {
                    @Override
                    public void onResult(Exception ex, String result) {
                        if (getActivity() == null)
                            return;

                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResultObjects(ArrayList<ContentValues> data) {

                    }
                });
    }

    private void doCheckPass(final String phone, final String pass) {
        // The button is swapped for the progress bar before the request. Failing replies swap them
        // back, and success leaves this screen instead.
        pbActivate.setVisibility(View.VISIBLE);
        btnActivate.setVisibility(View.GONE);

        if (getActivity() == null)
            return;

        Ion.with(this).load("http://" + city.ruTaxiUrl + "/a.php")
                .addQuery("t", "15")
                .addQuery("l", phone)
                .addQuery("p", pass)
                .addQuery("enc", "utf8")
                .progressBar(pbActivate)
                .asString()
                .setCallback(new TaxiCallback() {
                    @Override
                    public void onResult(Exception ex, String result) {
                        if (getActivity() == null)
                            return;

                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();

                        // A connection failure or a reply code other than 1 arrives with ex set.
                        // Only a bare 1 or a code-1 message reaches the save step.
                        if (ex != null) {
                            pbActivate.setVisibility(View.GONE);
                            btnActivate.setVisibility(View.VISIBLE);
                            return;
                        }

                        // Stored encoded under the keys that TaxiAddressFragment reads back with
                        // VUtils.dec; apply writes asynchronously.
                        String enc_phone = VUtils.enc(phone);
                        String enc_pass = VUtils.enc(pass);

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                        editor.putString("pref_taxi_phone", enc_phone);
                        editor.putString("pref_taxi_pass", enc_pass);
                        editor.apply();

                        VUtils.hideKeyboard(getActivity());

                        FragmentManager fm = getFragmentManager();
                        // Pops the top back-stack entry, then adds the next screen as a new entry.
                        fm.popBackStack();

                        if (companyId != 0) {
                            fm.beginTransaction().replace(R.id.container, TaxiCreateFragment.newInstance(companyId))
                                    .addToBackStack(null)
                                    .commit();
                        } else {
                            fm.beginTransaction().replace(R.id.container, TaxiOrdersFragment.newInstance())
                                    .addToBackStack(null)
                                    .commit();
                        }
                    }

                    @Override
                    public void onResultObjects(ArrayList<ContentValues> data) {
                        if (getActivity() == null)
                            return;

                        pbActivate.setVisibility(View.GONE);
                        btnActivate.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public boolean doSearch(String search) {
        return false;
    }

    /**
     * Turns the service's plain-text replies into one of two calls. onResult receives a connection
     * failure or a single code with its message, and onResultObjects receives lists of records.
     * Being static, it is used by both fragments, and each instance compiles its own patterns.
     */
    public static abstract class TaxiCallback implements FutureCallback<String> {
        /**
         * patternSuccess matches a number, a space and text up to a newline or brace, as in 1
         * Done. patternResult finds result= followed by digits, patternObject reads key=value
         * pairs whose value stops at ] or |, and patternList takes each run between | separators.
         */
        Pattern patternSuccess = Pattern.compile("([0-9]+) ([^\n}]+)");
        Pattern patternResult = Pattern.compile("result=([0-9]+)");
        Pattern patternObject = Pattern.compile("([a-zA-Z_0-9]+)=([^]|]+)");
        Pattern patternList = Pattern.compile("([^|]+)");

        /**
         * Subclasses compare these with the result value of a first record or with onResult text.
         */
        protected String RESULT_ERROR = "0";
        protected String RESULT_OK = "1";
        protected String RESULT_EMPTY = "2";

        public abstract void onResult(Exception ex, String result);
        public abstract void onResultObjects(ArrayList<ContentValues> data);

        @Override
        public void onCompleted(Exception ex, String data) {
            // Connection errors reach onResult with a fixed message and the original exception.
            if (ex != null) {
                ex.printStackTrace();
                onResult(ex, "Не удалось подключиться");
                return;
            }

            Log.v(TAG, "onCompleted " + data);

            // A bare 1 is passed on as success, with the text 1 as its message.
            if (data.equals("1")) {
                onResult(null, data);
                return;
            }

            Matcher matchResult = patternResult.matcher(data);
            Matcher matchSuccess = patternSuccess.matcher(data);

            // The list path is taken when no number-space-text match exists, when result= appears,
            // or when the reply begins with {1}. Example: result=0|error=Bad login gives one
            // record with result 0 and error Bad login.
            if (!matchSuccess.find() || matchResult.find() || data.startsWith("{1}")) {
                ArrayList<ContentValues> objects = new ArrayList<>();

                // One record per line, in order, so the first line becomes data.get(0) for
                // callers. A line with = is read as key=value pairs, and any other line has its
                // |-separated parts stored under 0, 1, 2 and so on, e.g. a|b becomes 0=a, 1=b. An
                // empty line adds an empty record.
                String[] items = data.split("\n");
                for (String item : items) {
                    Log.v(TAG, "line " + item);

                    ContentValues values = new ContentValues();

                    if (item.contains("=")) {
                        Matcher matchObject = patternObject.matcher(item);

                        while (matchObject.find()) {
                            values.put(matchObject.group(1), matchObject.group(2));
                        }
                    } else {
                        Matcher matchList = patternList.matcher(item);

                        int i = 0;
                        while (matchList.find()) {
                            values.put(String.valueOf(i), matchList.group());
                            i++;
                        }
                    }

                    objects.add(values);
                }

                onResultObjects(objects);

                return;
            }

            // Example: 1 Saved gives onResult(null, "Saved"), while 0 Wrong password gives
            // onResult with a new Exception carrying that message.
            String code = matchSuccess.group(1);
            String message = matchSuccess.group(2);

            if (code.equals("1"))
                onResult(null, message);
            else
                onResult(new Exception(message), message);
        }
    }
}
