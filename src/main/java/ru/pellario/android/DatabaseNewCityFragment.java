/*
 * Asks whether the user is in one given city and reuses DatabaseFragment's selection logic.
 * onCreateView reads the city id and name from the arguments and puts them into a question. Yes
 * passes them to databaseSelected, which saves the city and, because ARG_SETTINGS is false here,
 * finishes the activity with RESULT_OK; No just finishes it.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class DatabaseNewCityFragment extends DatabaseFragment {
	public final static String TAG = "DatabaseNewCityFragment";

	int force_city_id;
	String force_city_name;

	public static Fragment newInstance(int cityId, String cityName){
		Fragment fragment = new DatabaseNewCityFragment();

		Bundle args = new Bundle();
		args.putBoolean(ARG_SETTINGS, false);
		args.putInt(ARG_FORCE_CITY_ID, cityId);
		args.putString(ARG_FORCE_CITY_NAME, cityName);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		container.removeAllViews();
		View rootView = inflater.inflate(R.layout.database_newcity_layout, container, false);

		app = (VApplication) getActivity().getApplication();
		fromSettings = getArguments().getBoolean(ARG_SETTINGS);
		force_city_id = getArguments().getInt(ARG_FORCE_CITY_ID);
		force_city_name = getArguments().getString(ARG_FORCE_CITY_NAME);

		TextView tvLabelCity = (TextView) rootView.findViewById(R.id.tvLabelCity);
		View btnYes = rootView.findViewById(R.id.btnYes);
		View btnNo = rootView.findViewById(R.id.btnNo);

		tvLabelCity.setText("Вы находитесь в городе " + force_city_name + "?");

		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				databaseSelected(force_city_id, force_city_name);
			}
		});

		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCancelSelect();
			}
		});

		return rootView;
	}

	/**
	 * Left empty, so the parent's local or network loading never runs; this layout has no list,
	 * and the parent's list views are not assigned here.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	}

	/**
	 * Finishes without setting a result or changing the saved city, and does nothing once
	 * detached.
	 */
	protected void doCancelSelect() {
		if (getActivity() == null) {
			return;
		}
		getActivity().finish();
	}

}
