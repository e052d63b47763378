/*
 * Lets the signed-in user change their nickname, city, sex and avatar. onCreateView reads the
 * current values from the default shared preferences and fills the form. The city and sex text
 * fields open their spinners on tap, and the spinner listeners keep selectedCity and selectedSex
 * in step with what is shown. Save sends an "editprofile" request through VAPIServer. When that
 * succeeds, a second "userprofile" request reloads the profile, writes avatar, nick and sex back
 * to the preferences and pops the back stack. If either request fails, the error is shown and the
 * form is unlocked again.
 */
package ru.pellario.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.ImagePickUpUtil;
import ru.pellario.android.classes.ImgSize;
import ru.pellario.android.entity.CityItem;

public class ProfileEditFragment extends Fragment implements IFragmentMenu {
    public static final String TAG = "ProfileEditFragment";

    /**
     * Base address for avatar images, read from preferences and combined with an avatar id by
     * VUtils.getImageUrl.
     */
    String imagesUrl;
    int userId;
    /**
     * Sex stored in preferences, default 1. It sets the initial sex spinner position, and the
     * avatar placeholder is female for 2 and male for any other value.
     */
    int userSex;

    ImageView imgProfile;
    EditText etCity, etName, etSex;
    Spinner spinCity, spinSex;
    ProgressBar pbRegister;
    View btnSave;

    /**
     * Local path of the picked image. While it is null, save sends "image:" with an empty value,
     * and the server is given no new avatar.
     */
    String selectedImage = null;
    /**
     * selectedCity stays -1 until the city spinner reports a selection. selectedSex is the sex
     * spinner position plus one, so it is 1 or 2.
     */
    int selectedCity = -1, selectedSex = 1;

    /**
     * Replaced by the list SqlHelper.getCities returns in onCreateView. City spinner positions
     * index straight into it.
     */
    List<CityItem> cityList = new ArrayList<CityItem>();
    /**
     * The order of entries fixes the mapping: index 0 is sex 1 and index 1 is sex 2.
     */
    ArrayList<String> sexList = new ArrayList<String>();

    public static Fragment newInstance() {
        return new ProfileEditFragment();
    }

    public ProfileEditFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever is still in the container, then inflates without attaching, so the
        // fragment manager adds the root view itself.
        container.removeAllViews();

        View rootView = inflater.inflate(R.layout.profile_edit_layout, container, false);
        VApplication app = (VApplication) getActivity().getApplication();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        imagesUrl = prefs.getString("pref_images_url", "");
        userId = prefs.getInt("pref_user_id", 0);
        String userName = prefs.getString("pref_user_name", "...");
        int userAvatar = prefs.getInt("pref_user_avatar", 0);
        userSex = prefs.getInt("pref_user_sex", 1);

        imgProfile = (ImageView) rootView.findViewById(R.id.imgProfile);
        etCity = (EditText) rootView.findViewById(R.id.etCity);
        spinCity = (Spinner) rootView.findViewById(R.id.spinCity);
        etName = (EditText) rootView.findViewById(R.id.etName);
        etSex = (EditText) rootView.findViewById(R.id.etSex);
        spinSex = (Spinner) rootView.findViewById(R.id.spinSex);
        pbRegister = (ProgressBar) rootView.findViewById(R.id.pbRegister);
        btnSave = rootView.findViewById(R.id.btnSave);

        cityList.clear();
        // The list is reassigned here, before the adapter is built, so the adapter wraps the
        // loaded cities rather than the old list.
        cityList = SqlHelper.getCities(getActivity());
        int citySel = 0;
        // Finds the position of the application's current city, for example ids [5, 7, 9] with
        // current city 7 give citySel 1. If the city is not in the list, the first entry stays
        // selected.
        for (int i=0; i<cityList.size(); i++)
            if (cityList.get(i).id == app.getCurrentCityId()) { citySel = i; break; }
        sexList.clear();
        // Male first, female second, matching the position-plus-one rule in the sex listener.
        sexList.add("Мужской"); sexList.add("Женский");

        ArrayAdapter<CityItem> cityAdapter = new ArrayAdapter<CityItem>(getActivity(), android.R.layout.simple_spinner_item, cityList);
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinCity.setAdapter(cityAdapter);

        ArrayAdapter<String> sexAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, sexList);
        sexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinSex.setAdapter(sexAdapter);

        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePickUpUtil.openMediaSelector(getActivity());
            }
        });
        // On ACTION_UP the field opens the city dropdown instead of typing. Returning false still
        // lets the EditText handle the touch. With no cities loaded, only a toast is shown.
        etCity.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (cityList.size() == 0) {
                        Toast.makeText(getActivity(), R.string.cities_not_loaded, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    spinCity.performClick();
                }
                return false;
            }
        });
        etSex.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) spinSex.performClick();
                return false;
            }
        });

        // Each selection stores the city id for save and mirrors the city's toString in the
        // read-only-style field.
        spinCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedCity = cityList.get(position).id;
                Log.v(TAG, "onItemSelected city "+selectedCity);
                etCity.setText(cityList.get(position).toString());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Set after the listener is registered, so the reported selection also fills etCity and
        // selectedCity.
        spinCity.setSelection(citySel);
        spinSex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 gives sex 1 and position 1 gives sex 2, which is the value sent to
                // the server.
                selectedSex = position + 1;
                Log.v(TAG, "onItemSelected sex "+selectedSex);
                etSex.setText(sexList.get(position));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Sex 1 selects position 0, and any other stored value selects position 1.
        spinSex.setSelection(userSex == 1 ? 0 : 1);
        etName.setText(userName);

        // Blocks an empty nickname, then locks the form and swaps the button for the progress bar
        // before save. onError in either request undoes this, and on success the fragment is
        // popped.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etName.getText().toString().length() == 0) {
                    Toast.makeText(getActivity(), R.string.select_name, Toast.LENGTH_LONG).show();
                    return;
                }
                if (selectedSex < 1) {
                    Toast.makeText(getActivity(), R.string.select_sex, Toast.LENGTH_LONG).show();
                    return;
                }
                VUtils.hideKeyboard(getActivity());
                pbRegister.setVisibility(View.VISIBLE);
                btnSave.setVisibility(View.GONE);
                etName.setEnabled(false); etCity.setEnabled(false); etSex.setEnabled(false);
                save();
            }
        });

        // The initial avatar uses the id from preferences at the 100x100 size, with a sex-based
        // placeholder if it is missing or fails.
        displayUserImage(VUtils.getImageUrl(imagesUrl, userAvatar, ImgSize.S100x100));

        return rootView;
    }

    /**
     * Only REQUEST_IMAGE is handled, and only when the result is OK with data. The picked image is
     * resolved to a local path and previewed as a file URL. A null path shows a copy-failure toast
     * and keeps any earlier selection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult requestCode "+requestCode+" resultCode "+resultCode);

        if (requestCode == ImagePickUpUtil.REQUEST_IMAGE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                selectedImage = ImagePickUpUtil.getImage(getActivity(), data);
                if (selectedImage != null) displayUserImage("file:///"+selectedImage);
                else Toast.makeText(getActivity(), R.string.filed_copy_file, Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same sex-based placeholder covers loading, empty and failed loads. A corner radius of
     * 1000 rounds the bitmap into a circle at avatar sizes. Cancelling the view's pending task
     * first keeps an older, slower load from overwriting the new picture.
     */
    private void displayUserImage(String url) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(userSex == 2 ? R.drawable.ic_female_photo : R.drawable.ic_male_photo)
                .showImageForEmptyUri(userSex == 2 ? R.drawable.ic_female_photo : R.drawable.ic_male_photo)
                .showImageOnFail(userSex == 2 ? R.drawable.ic_female_photo : R.drawable.ic_male_photo)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(1000))
                .build();

        ImageLoader.getInstance().cancelDisplayTask(imgProfile);
        ImageLoader.getInstance().displayImage(url, imgProfile, options);
    }

    /**
     * Parameters go as "key:value" strings. The image is sent Base64-encoded when one was picked,
     * and as an empty value otherwise.
     */
    private void save() {
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {

            @Override
            public JsonObject getRequest() {
                JsonArray parameters = new JsonArray();
                parameters.add(new JsonPrimitive("city:"+selectedCity));
                parameters.add(new JsonPrimitive("nick:"+etName.getText().toString()));
                parameters.add(new JsonPrimitive("sex:"+selectedSex));
                parameters.add(new JsonPrimitive("image:"+(selectedImage != null ? VUtils.convertImageToBase64(selectedImage) : "")));

                JsonObject request = new JsonObject();
                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Request", "editprofile");
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", parameters);
                request.addProperty("ApplicationType", 0);

                return request;
            }

            @Override
            public void onError(String error) {
                // The fragment may be detached by the time the response arrives, and then there is
                // no UI to restore.
                if (ProfileEditFragment.this.getActivity() == null) return;

                Toast.makeText(ProfileEditFragment.this.getActivity(), error, Toast.LENGTH_LONG).show();
                pbRegister.setVisibility(View.GONE);
                btnSave.setVisibility(View.VISIBLE);
                etName.setEnabled(true); etCity.setEnabled(true); etSex.setEnabled(true);
            }

            @Override
            public void onCompleted(JsonObject o) {
                // проверяем данные о пользователе
                updateUserData(userId);
            }
        });
    }

    /**
     * userId is the one read from preferences in onCreateView, and the default 0 is sent if none
     * was stored.
     */
    private void updateUserData(final int userId) {
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {

            @Override
            public JsonObject getRequest() {
                JsonArray parameters = new JsonArray();
                parameters.add(new JsonPrimitive("uid:"+userId));

                JsonObject request = new JsonObject();
                request.addProperty("IdAuth", getAuthId());
                request.addProperty("Request", "userprofile");
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", parameters);
                request.addProperty("ApplicationType", 0);

                return request;
            }

            @Override
            public void onError(String error) {
                if (ProfileEditFragment.this.getActivity() == null) return;

                Toast.makeText(ProfileEditFragment.this.getActivity(), error, Toast.LENGTH_LONG).show();
                pbRegister.setVisibility(View.GONE);
                btnSave.setVisibility(View.VISIBLE);
                etName.setEnabled(true); etCity.setEnabled(true); etSex.setEnabled(true);
            }

            @Override
            public void onCompleted(JsonObject o) {
                setUserData(o);
            }
        });
    }

    private void setUserData(JsonObject o) {
        // Returns without saving if the fragment is already detached, because preferences need a
        // Context.
        if (getActivity() == null) return;

        // Expects Avatar, Nick and Sex in the response, as these are written back to the keys
        // onCreateView reads.
        int avatarId = o.get("Avatar").getAsInt();
        String name = o.get("Nick").getAsString();
        int sex = o.get("Sex").getAsInt();

        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putInt("pref_user_avatar", avatarId)
                .putString("pref_user_name", name)
                .putInt("pref_user_sex", sex)
                .apply();

        // Returns to the previous screen, so the form stays locked until it is removed.
        getFragmentManager().popBackStack();
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public boolean doSearch(String searchString) {
        // Search is not supported on this screen.
        return false;
    }

    @Override
    public String getName() {
        return "Редактирование профиля";
    }
}
