/*
 * Edits one trip endpoint and hands the chosen place back to the fragment that opened it. An index
 * of 0 picks the start-point title, and any other index picks the destination title. newInstance
 * packs the place into arguments and sets the target fragment. onCreateView unpacks them into
 * fields, loads the current city and stored taxi credentials, and wires up the form. Text watchers
 * keep building, porch and favorite in step with the inputs, and tapping the address opens a
 * picker whose result replaces id, type and name. The use button validates with checkPlace, then
 * either saves a favorite over HTTP and continues on success, or goes straight to usePlace, which
 * reports RESULT_OK to the target and pops the back stack.
 */
package ru.pellario.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;

import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.entity.CityItem;

public class TaxiPathFragment extends Fragment implements IFragmentMenu {
	
	public static final String TAG = TaxiPathFragment.class.getSimpleName();

	/**
	 * Place types are compared as strings against type: a street needs a house number, while an
	 * object hides the building row.
	 */
	private static final String TYPE_STREET = "1";
	private static final String TYPE_OBJECT = "2";
	/**
	 * The same request code launches the picker and filters the results in onActivityResult.
	 */
	private static final int REQUEST_PATH = 200;
	
	private static final String ARG_INDEX = "index";
	private static final String ARG_ID = "id";
	private static final String ARG_TYPE = "type";
	private static final String ARG_NAME = "name";
	private static final String ARG_BUILDING = "building";
	private static final String ARG_PORCH = "porch";

	View llBuilding;
	View llPorch;
	View llFavorite;
	EditText etFavorite;
	TextView tvAddress;
	EditText etBuilding;
	EditText etPorch;
	CompoundButton toggleInFav;

	int index;
	String id;
	String type;
	String name;
	String building;
	String porch;
	/**
	 * Only the favorite-name watcher sets this, so it stays null until the user types, and
	 * checkPlace rejects that when the favorite toggle is on.
	 */
	String favorite;

	VApplication app;
	CityItem city;
	String login;
	String pass;
	

	/**
	 * The target is set only when parent is non-null; without it, usePlace reports to nobody and
	 * just pops the back stack. requestPath becomes the request code the target later receives.
	 */
	public static Fragment newInstance(int index, String id, String type, String name, String building, String porch, Fragment parent, int requestPath) {
		TaxiPathFragment fragment = new TaxiPathFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_INDEX, index);
		args.putString(ARG_ID, id);
		args.putString(ARG_TYPE, type);
		args.putString(ARG_NAME, name);
		args.putString(ARG_BUILDING, building);
		args.putString(ARG_PORCH, porch);
        fragment.setArguments(args);
        if (parent != null) {
        	fragment.setTargetFragment(parent, requestPath);
        }
        return fragment;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Empties the container before inflating with attachToRoot false, leaving the fragment
		// manager to add the returned view.
		container.removeAllViews();
		View v = inflater.inflate(R.layout.taxi_path_layout, container, false);
		// Arguments are re-read on every view creation, so any edits held in fields since the last
		// view are replaced by the launch values.
		index = getArguments().getInt(ARG_INDEX);
		id = getArguments().getString(ARG_ID);
		type = getArguments().getString(ARG_TYPE);
		name = getArguments().getString(ARG_NAME);
		building = getArguments().getString(ARG_BUILDING);
		porch = getArguments().getString(ARG_PORCH);

		app = (VApplication) getActivity().getApplication();
		city = SqlHelper.getCity(getActivity(), app.getCurrentCityId());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// These decoded credentials are used only by the favorite request in addToFavorite.
		login = VUtils.dec(prefs.getString("pref_taxi_phone", ""));
		pass = VUtils.dec(prefs.getString("pref_taxi_pass", ""));

		tvAddress = (TextView) v.findViewById(R.id.tvAddress);
		llBuilding = v.findViewById(R.id.llBuilding);
		etBuilding = (EditText) v.findViewById(R.id.etBuilding);
		llPorch  = v.findViewById(R.id.llPorch);
		etPorch  = (EditText) v.findViewById(R.id.etPorch);
		toggleInFav  = (CompoundButton) v.findViewById(R.id.toggleInFav);
		llFavorite  = v.findViewById(R.id.llFavorite);
		etFavorite  = (EditText) v.findViewById(R.id.etFavorite);
		View btnUse = v.findViewById(R.id.btnUse);
		
		// Fills the inputs before the watchers are attached, so these setText calls don't write
		// back into the fields.
		updateView();

		etBuilding.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				building = s.toString();
			}
		});

		etPorch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				porch = s.toString();
			}
		});

		etFavorite.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				favorite = s.toString();
			}
		});

		tvAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pickPlace  = new Intent(v.getContext(), TaxiFindActivity.class);
				pickPlace.putExtra("index", index);
				pickPlace.putExtra("actionbar_height", 0);
				// Launched through the activity, so the result goes to the activity first; the
				// index tells the picker which endpoint is being edited.
				getActivity().startActivityForResult(pickPlace, REQUEST_PATH);
			}
		});

		// Matches the favorite row to the toggle's initial state before listening for changes.
		llFavorite.setVisibility(toggleInFav.isChecked() ? View.VISIBLE : View.GONE);
		toggleInFav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				llFavorite.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});

		btnUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validation runs first, and with the toggle on, usePlace runs only after the
				// server accepts the favorite.
				if (checkPlace()) {
					if (toggleInFav.isChecked()) {
						addToFavorite();
					} else {
						usePlace();
					}
				}
			}
		});
		return v;
	}

	/**
	 * Sends the favorite name and place id, adds the house number only for streets, and adds the
	 * porch only when it is non-empty. The getActivity check skips the request once the fragment
	 * is detached.
	 */
	private void addToFavorite() {
		if (getActivity() == null) return;

		Builders.Any.B urlBuilder = Ion.with(this).load("http://" + city.ruTaxiUrl + "/a.php").setLogging("TaxiApi", Log.DEBUG)
				.addQuery("t", "7")
				.addQuery("l", login)
				.addQuery("p", pass)
				.addQuery("enc", "utf8")
				.addQuery("n", favorite)
				.addQuery("o", id)
				;
		if (TYPE_STREET.equals(type)) 
			urlBuilder.addQuery("h", building);
		if (!TextUtils.isEmpty(porch))
			urlBuilder.addQuery("e", porch);
		urlBuilder.asString().setCallback(new TaxiAuthFragment.TaxiCallback() {
			@Override
			public void onResult(Exception e, String result) {
				if (getActivity() == null) return;
				// Any reply other than RESULT_EMPTY or RESULT_OK is shown verbatim as the error,
				// and the screen stays open so the user can retry.
				if (!RESULT_EMPTY.equals(result) && !RESULT_OK.equals(result)) {
					Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
				} else {
					usePlace();
				}
			}
			
			@Override
			public void onResultObjects(ArrayList<ContentValues> results) {
			}
		});

	}

	/**
	 * Checks the favorite name (only when the toggle is on), then the place name, then the house
	 * number for streets; the first failure shows its toast and returns false. For example, a
	 * street with a name but an empty building fails the third check, while an object with the
	 * same data passes.
	 */
	private boolean checkPlace() {
		if (toggleInFav.isChecked() && TextUtils.isEmpty(favorite)) {
			Toast.makeText(getActivity(), R.string.enter_fav_name_address, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(getActivity(), R.string.enter_street, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if (TextUtils.isEmpty(building) && TYPE_STREET.equals(type)) {
			Toast.makeText(getActivity(), R.string.enter_house, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}

	/**
	 * Delivers the place by calling the target's onActivityResult directly with the stored request
	 * code, then pops this fragment.
	 */
	private void usePlace() {
		Intent data = new Intent()
				.putExtra("index", index)
				.putExtra("id", id)
				.putExtra("type", type)
				.putExtra("name", name)
				.putExtra("building", building)
				.putExtra("porch", porch);

		if (getTargetFragment() != null) {
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
		}

		getFragmentManager().popBackStack();
	}

	private void updateView() {
		// Hides the building row for objects; streets and any other type show it.
		llBuilding.setVisibility(TYPE_OBJECT.equals(type) ? View.GONE : View.VISIBLE);
		tvAddress.setText(name);
		etBuilding.setText(building);
		etPorch.setText(porch);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);
		// Ignores cancelled picks and other request codes. The porch is always kept, and the
		// building is kept unless the new place is an object.
		if (requestCode == REQUEST_PATH && resultCode == Activity.RESULT_OK && data != null) {
			id = data.getStringExtra("id");
			type = data.getStringExtra("type");
			name = data.getStringExtra("name");
			// An object has no house number: a street's one must not go with it.
			if (TYPE_OBJECT.equals(type))
				building = null;
			updateView();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public String getTitle() {
		// Index 0 gives the start-point title, and any other index gives the destination title.
		return index == 0 ? "Откуда поедем" : "Куда поедем";
	}


	@Override
	public boolean doSearch(String query) {
		return false;
	}


	@Override
	public String getName() {
		return "Откуда поедем";
	}
}
