/*
 * A feedback screen where the user picks a category from a dialog, writes a comment, optionally
 * adds an e-mail and an image attachment, and submits it through BackgroundSender. Categories of
 * type 1 open a dialog that offers either a camera photo or a form that fills in the comment text.
 * Categories of type 2 need a VK or Facebook session, and also an attachment when sending. The
 * attachment path in photoFile is shared by the gallery pick, the camera capture, the saved
 * instance state and sendReport, and it is cleared after each send. A successful camera capture
 * submits a report at once, with an address resolved first by the platform Geocoder and then by a
 * web geocoder.
 */
package ru.pellario.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.vk.sdk.VKSdk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import ru.pellario.android.classes.BackgroundSender;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.VerticalAlertDialogBuilder;
import ru.pellario.android.entity.FeedbackCategory;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Besides the fragment lifecycle, it supplies the name, title and search hook that IFragmentMenu
 * requires; doSearch always returns false.
 */
public class FeedbackFragment extends Fragment implements IFragmentMenu {
    public static final String TAG = "FeedbackFragment";

    /**
     * Argument key for the launch mode: 1 preselects the first type-1 category and opens the
     * new-company dialog straight away, and any other value does nothing extra.
     */
    private static final String ARG_TYPE = "type";
    /**
     * Bundle key that carries photoFile across recreation; it is written in onSaveInstanceState
     * and read back in onCreate.
     */
    private static final String STATE_PHOTO_FILE = "photo_file";
    /**
     * Both request codes are passed to the activity's startActivityForResult and are matched in
     * onActivityResult below.
     */
    static final int REQUEST_GALLERY_PHOTO = 2;
    static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Index into categotyList of the chosen category, used to look up its type when sending; it
     * starts at 0.
     */
    int selectedPosition = 0;
    TextView etCategory;
    ProgressDialog dialogWait;
    TextView etEmail;
    TextView etComment;
    ProgressBar pbSend;
    Button btnSend;
    /**
     * Absolute path of the attachment, or null when there is none.
     */
    String photoFile = null;
    TextView tvAttach;
    ImageView ivCancel;
    VApplication app;
    /**
     * Replaced in onCreateView by the categories stored in the database, or by a built-in default
     * list when that list is empty.
     */
    List<FeedbackCategory> categotyList = new ArrayList<FeedbackCategory>();

    /**
     * Type 0 means no category is preselected and no dialog opens.
     */
    public static Fragment newInstance() {
        return newInstance(0);
    }

    public static Fragment newInstance(int type) {
        Fragment fragment = new FeedbackFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public String getName() {
        return "Улучшайзер";
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public boolean doSearch(String search) {

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lets the host activity's options menu include this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // photoFile is passed as the default, so a bundle without the key keeps it null.
        if (savedInstanceState != null) photoFile = savedInstanceState.getString(STATE_PHOTO_FILE, photoFile);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PHOTO_FILE, photoFile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container already holds; the new view is inflated without attaching,
        // and the framework adds it.
        container.removeAllViews();
        View view = inflater.inflate(R.layout.feedback_layout, container, false);
        Bundle args = getArguments();

        // Requires arguments, so the fragment must be built through newInstance; getInt on null
        // arguments would throw.
        final int type = args.getInt(ARG_TYPE);

        app = (VApplication) getActivity().getApplication();
        etEmail = (TextView) view.findViewById(R.id.etEmail);
        etComment = (TextView) view.findViewById(R.id.etComment);
        tvAttach = (TextView) view.findViewById(R.id.tvAttach);
        ivCancel = (ImageView) view.findViewById(R.id.ivCancel);
        btnSend = (Button) view.findViewById(R.id.btnSend);
        pbSend = (ProgressBar) view.findViewById(R.id.pbSend);

        etCategory = (TextView) view.findViewById(R.id.etCategory);

        // Non-cancelable spinner shown only while the company form resolves the current address.
        dialogWait = new ProgressDialog(getActivity());
        dialogWait.setMessage(getString(R.string.getting_location));
        dialogWait.setIndeterminate(true);
        dialogWait.setCancelable(false);

        // In the default list only the second entry has type 1 and none has type 2, so the social
        // check never applies to it.
        categotyList = SqlHelper.getFeedbackCategory(getActivity());
        if (categotyList.size() == 0){
            categotyList.add(new FeedbackCategory(0, "Пожелание"));
            categotyList.add(new FeedbackCategory(1, "Нет компании в базе"));
            categotyList.add(new FeedbackCategory(0, "Ошибка в программе"));
            categotyList.add(new FeedbackCategory(0, "Орфографическая ошибка"));
            categotyList.add(new FeedbackCategory(0, "Вылетело приложение"));
            categotyList.add(new FeedbackCategory(0, "Неверная информация"));
        }

        etCategory.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on ACTION_UP; returning false lets the view still handle the touch
                // itself.
                if (event.getAction() != MotionEvent.ACTION_UP)
                    return false;

                ArrayAdapter adapterCityList = new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_list_item_1, categotyList);
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogStyle);
                // The current selectedPosition is shown as the checked row.
                builderSingle.setSingleChoiceItems(adapterCityList, selectedPosition, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The position is stored before the type checks, so a failed social check
                        // leaves the new index set while the text stays unchanged and the dialog
                        // stays open.
                        selectedPosition = which;
                        FeedbackCategory category = categotyList.get(which);

                        // type 1: missing company, type 2: requires social login
                        if (category.type == 1){
                            // The company dialog opens on top, and the code below still sets the
                            // text and closes this list.
                            newCompanyAction();
                        } else if (category.type == 2){
                            if (!checkSocial(false))
                                return;
                        }

                        etCategory.setText(category.name);

                        dialog.dismiss();
                    }
                });
                builderSingle.setNegativeButton(R.string.cancel, null);

                builderSingle.show();
                return false;

            }
        });


        // If no category has type 1, nothing is preselected but the company dialog opens anyway.
        if (type == 1) {
            for (int i = 0; i < categotyList.size(); i++) {
                FeedbackCategory item = categotyList.get(i);
                if (item.type == 1) {
                    selectedPosition = i;
                    etCategory.setText(item.name);
                    break;
                }
            }

            newCompanyAction();
        }

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VUtils.hideKeyboard(getActivity());
                final String email = etEmail.getText().toString();
                final String category = etCategory.getText().toString();
                final String comment = etComment.getText().toString();

                // Checks run in order: category text, then comment, then for type 2 a social
                // session plus an attachment.
                if (category.length() == 0) {
                    Toast.makeText(getActivity(), R.string.category_not_select, Toast.LENGTH_LONG).show();
                    return;
                }
                if (comment.length() == 0) {
                    Toast.makeText(getActivity(), R.string.input_feedback, Toast.LENGTH_LONG).show();
                    return;
                }

                if (categotyList.get(selectedPosition).type == 2){
                    if (!checkSocial(true))
                        return;
                }

                Log.v(TAG, "onClick " + email + " " + category + " " + comment);

                // Inputs stay disabled and the progress bar stays shown until the delayed reset in
                // sendReport runs.
                etEmail.setEnabled(false);
                etCategory.setEnabled(false);
                etComment.setEnabled(false);
                tvAttach.setEnabled(false);
                ivCancel.setEnabled(false);
                btnSend.setVisibility(View.GONE);
                pbSend.setVisibility(View.VISIBLE);

                sendReport(email, category, comment);

            }

        });

        tvAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an attachment, a tap opens it in an image viewer; without one, it starts a
                // gallery pick.
                if (photoFile != null) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(photoFile)), "image/*");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    getActivity().startActivityForResult(intent, REQUEST_GALLERY_PHOTO);
                }

            }
        });

        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only forgets the path; the file on disk is left alone.
                photoFile = null;
                tvAttach.setText("Добавить вложение");
                ivCancel.setVisibility(View.GONE);

            }
        });
        // Restores the attachment UI when photoFile came back from the saved state.
        if (photoFile != null) {
            tvAttach.setText("Посмотреть вложение");
            ivCancel.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Returns false with a toast when neither a VK nor a Facebook session exists, or when
     * askAttach is true and no attachment is set; the category dialog passes false and the send
     * button passes true.
     */
    private boolean checkSocial(boolean askAttach) {
        if (!VKSdk.isLoggedIn() && AccessToken.getCurrentAccessToken() == null) {
            Toast.makeText(getActivity(), R.string.need_social_vk_or_fb, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (askAttach && photoFile == null) {
            Toast.makeText(getActivity(), R.string.need_attach, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        // Dismisses the wait dialog so it does not outlive the view that owns its window.
        dialogWait.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult requestCode "+requestCode+" resultCode "+resultCode);

        // Reads the file path from the MediaStore DATA column; if the column is missing or the
        // cursor is empty, photoFile keeps its previous value.
        if (requestCode == REQUEST_GALLERY_PHOTO) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri selectedImage = data.getData();

                if (selectedImage != null) {

                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    if (cursor != null) {
                        try {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            if (columnIndex >= 0 && cursor.moveToFirst()) {
                                photoFile = cursor.getString(columnIndex);
                                Log.v(TAG, "REQUEST_GALLERY_PHOTO " + photoFile);

                                tvAttach.setText("Посмотреть вложение");
                                ivCancel.setVisibility(View.VISIBLE);
                            }
                        } finally {
                            cursor.close();
                        }
                    }


                }

            }

            // The gallery branch returns here, so super.onActivityResult runs only for other
            // request codes.
            return;

        } else if (requestCode == REQUEST_TAKE_PHOTO) {
            // photoFile was set in newCompanyAction before the camera was launched, so this report
            // sends that file with an empty e-mail and a fixed category.
            if (resultCode == Activity.RESULT_OK) {
                Log.v(TAG, "REQUEST_TAKE_PHOTO " + photoFile);

                etEmail.setEnabled(false);
                etCategory.setEnabled(false);
                etComment.setEnabled(false);
                tvAttach.setEnabled(false);
                ivCancel.setEnabled(false);
                btnSend.setVisibility(View.GONE);
                pbSend.setVisibility(View.VISIBLE);

                // Geocoding runs off the main thread because both lookups in geoCoder can block. A
                // null location makes geoCoder return null, since each stage catches the resulting
                // exception, and the report is then sent without an address.
                new AsyncTask<GeoPoint, Integer, Boolean>() {
                    String geoAddress = "";

                    @Override
                    protected Boolean doInBackground(GeoPoint... geoPoints) {
                        geoAddress = geoCoder(getActivity(), geoPoints[0]);
                        return !TextUtils.isEmpty(geoAddress);
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        // On failure the message ends right after the colon, for example "Добавьте
                        // компанию по адресу:".
                        sendReport("", "Нет компании в базе", "Добавьте компанию по адресу:" + (aBoolean ? geoAddress : ""));
                    }
                }.execute(VApplication.getLocation());

            } else {
                // A cancelled or failed capture discards the path that was prepared before
                // launching the camera.
                photoFile = null;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Добавить новую компанию в базу
     */
    private void newCompanyAction() {

        // Offers three choices: take a photo, which leads to an automatic report; fill in a form;
        // or cancel.
        VerticalAlertDialogBuilder alertDialog = new VerticalAlertDialogBuilder(getActivity());
        alertDialog.setTitle(R.string.no_company);
        alertDialog.setPositiveButton(R.string.takephoto_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String baseFolder = VUtils.getFilePath(getActivity());
                // The random UUID keeps each capture's file name unique, and the name is appended
                // directly to the folder string.
                photoFile = baseFolder + "photo_" + UUID.randomUUID().toString() + ".jpg";
                File appFolder = new File(baseFolder);
                // Creates the folder so the camera app has somewhere to write the output file.
                if (!appFolder.exists())
                    appFolder.mkdirs();

                Uri outputFileUri = Uri.fromFile(new File(photoFile));

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                try {
                    // A chooser wraps the capture intent; any exception while starting it only
                    // shows a toast, and photoFile stays set.
                    getActivity().startActivityForResult(Intent.createChooser(takePictureIntent, "Выберите источник"), REQUEST_TAKE_PHOTO);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.app_camera_not_install, Toast.LENGTH_LONG).show();
                }

            }
        });

        alertDialog.setNeutralButton(R.string.fill_form, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The form only fills the comment field; the user still presses send.
                newCompanyForm();
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, null);

        alertDialog.show();
    }

    private void newCompanyForm() {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.feedback_company_layout, null);

        View ivAddress = layout.findViewById(R.id.ivAddress);
        final TextView etComName = (TextView) layout.findViewById(R.id.etComName);
        final TextView etComAddress = (TextView) layout.findViewById(R.id.etComAddress);
        final Spinner spinComCategory = (Spinner) layout.findViewById(R.id.spinComCategory);
        final TextView etComComment = (TextView) layout.findViewById(R.id.etComComment);
        // Fixed list of company kinds for the spinner, independent of the feedback categories.
        List<String> categoryList = new ArrayList<String>();
        categoryList.add("Кино");
        categoryList.add("Еда");
        categoryList.add("Клубы");
        categoryList.add("Активный отдых");
        categoryList.add("Прочее");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, categoryList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinComCategory.setAdapter(dataAdapter);

        ivAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lookup needs a known position, so it stops here with a toast when there is
                // none.
                if (VApplication.getLocation() == null) {
                    Toast.makeText(v.getContext(), R.string.not_location, Toast.LENGTH_SHORT).show();
                    return;
                }

                new AsyncTask<GeoPoint, Integer, Boolean>() {
                    String geoAddress = "";

                    @Override
                    protected void onPreExecute() {
                        // Shown in onPreExecute and hidden in onPostExecute, so it covers the
                        // whole lookup.
                        dialogWait.show();
                    }

                    @Override
                    protected Boolean doInBackground(GeoPoint... geoPoints) {
                        geoAddress = geoCoder(getActivity(), geoPoints[0]);
                        return !TextUtils.isEmpty(geoAddress);
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        // The activity may be gone by the time the lookup finishes, so the toast
                        // is skipped then.
                        if (!aBoolean && getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.location_not_find, Toast.LENGTH_SHORT).show();
                        }
                        // Only hidden here; the actual dismiss happens in onDestroyView.
                        dialogWait.hide();
                        // A failed lookup returns null, which leaves the address field empty.
                        etComAddress.setText(geoAddress);
                    }
                }.execute(VApplication.getLocation());
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogStyle);
        dialogBuilder.setTitle(R.string.add_company);
        dialogBuilder.setView(layout);
        dialogBuilder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Builds a multi-line comment, for example name "A", address "B", kind "Еда" and
                // comment "C" give four lines, one for each field.
                String comComment = String.format("Добавьте в базу компанию \"%s\"\nАдрес: %s\nКатегория: \"%s\"\nКомментарий: %s", etComName.getText(), etComAddress.getText(), spinComCategory.getSelectedItem(), etComComment.getText());
                etComment.setText(comComment);
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, null);

        dialogBuilder.show();
    }

    private void sendReport(String email, String category, String comment) {

        // photoFile is read into the publish object now, before the delayed reset clears it.
        BackgroundSender.getInstance(getActivity()).send(
                new BackgroundSender.FeedbackPublish(comment, email, category, photoFile, getInfoString(getActivity())));

        // The toast only tells the user the feedback will go later; the report is queued either
        // way.
        if (VApplication.isOffline(getActivity()))
            Toast.makeText(getActivity(), R.string.feedback_add_soon, Toast.LENGTH_SHORT).show();

        // After 1000 ms it clears the text, re-enables the inputs and removes the attachment. The
        // Handler is built on the calling thread, which is the UI thread for both callers.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                etEmail.setText("");
                etComment.setText("");

                etEmail.setEnabled(true);
                etCategory.setEnabled(true);
                etComment.setEnabled(true);
                tvAttach.setEnabled(true);
                ivCancel.setEnabled(true);
                btnSend.setVisibility(View.VISIBLE);
                pbSend.setVisibility(View.GONE);

                photoFile = null;
                tvAttach.setText("Добавить вложение");
                ivCancel.setVisibility(View.GONE);
            }
        }, 1000);

    }

    private String getInfoString(Context context) {
        // Example result: "2.1 [12] OS Android:REL 9 Device: x", since CODENAME is "REL" on
        // release builds.
        return getAppVerison(context) + " OS Android:" + Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE + " Device: " + Build.DEVICE;
    }

    private String getAppVerison(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Formatted as versionName [versionCode], with "1.0" returned when the package lookup
            // fails.
            return pInfo.versionName + " [" + pInfo.versionCode + "]";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "1.0";
        }
    }

    private String geoCoder(Context context, GeoPoint geoCenter) {
        // Runs two stages: the platform Geocoder first, then a web geocoder if that yields
        // nothing; the result is null when both fail.
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        String city = null;
        try {
            List<Address> addresses = geocoder.getFromLocation(geoCenter.getLat(), geoCenter.getLon(), 5);
            for (Address address : addresses) {

                if (address.getMaxAddressLineIndex() > 1) {
                    city = address.getAddressLine(1) + ", " + address.getAddressLine(0);
                    break;
                }

            }
            if (TextUtils.isEmpty(city)) {
                // Throwing here sends control to the catch and on to the web fallback when no
                // address qualifies.
                throw new Exception("cant get location");
            }
            return city;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback to the Yandex geocoder web service
        try {

            // The query puts longitude before latitude, and get blocks for at most 5 seconds, so
            // this must run on a background thread.
            JsonObject result = Ion.with(context)
                    .load(VApplication.getServiceUrl(context, R.string.geocoder_url) + "/1.x/?format=json&geocode=" + geoCenter.getLon() + "," + geoCenter.getLat())
                    .asJsonObject().get(5, TimeUnit.SECONDS);

            // Uses the full text of the first matching feature; an empty array or any missing
            // field falls through to return null.
            JsonArray featureMember = result.getAsJsonObject("response").getAsJsonObject("GeoObjectCollection").getAsJsonArray("featureMember");
            if (featureMember.size() > 0) {
                city = featureMember.get(0).getAsJsonObject().getAsJsonObject("GeoObject").
                        getAsJsonObject("metaDataProperty").getAsJsonObject("GeocoderMetaData").get("text").getAsString();
                return city;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
