/*
 * Builds a taxi order screen with a list of up to ten stops, a tariff chosen from the city's
 * stored brands, an optional pre-order time and extra options, plus a live price and an order
 * button. On first display it may fetch one company from the app server and fill the first or
 * second stop from it, or from a stop passed in the arguments. Most changes to stops, tariff or
 * time call recalculatePrice, which asks the city's taxi endpoint for a cost. The order button
 * sends the same query with the send action and the stored login. Stops live both in taxiPathList
 * and as rows of llPath in the same order, matched by a viewId counter, and address pickers report
 * back through onActivityResult.
 */
package ru.pellario.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.calendar.TimePicker5;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.VerticalAlertDialogBuilder;
import ru.pellario.android.entity.CityItem;
import ru.pellario.android.entity.CompanyItem;
import ru.pellario.android.entity.TaxiBrandItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class TaxiCreateFragment extends Fragment implements IFragmentMenu {
	
	public static final String TAG = "TaxiCreateFragment";
	private static final String ARG_COMPANY_ID = "company_id";
	private static final String ARG_PATH = "path";
	/**
	 * Request codes passed to the address pickers. onActivityResult tells their results apart by
	 * these codes: REQUEST_PATH results carry a list position, REQUEST_FAV results carry a row
	 * viewId.
	 */
	private static final int REQUEST_PATH = 100;
	private static final int REQUEST_FAV = 101;
	/**
	 * Counter for row ids. It is pre-incremented in addPath, so the first row gets 101 and every
	 * new row gets a larger id. Ids are never reused after a removal, so a viewId keeps pointing
	 * at one stop.
	 */
	int VIEW_NUMBER = 100;
	CityItem city;
	String login;
	String pass;
	
	/**
	 * The sign sets where the fetched company goes: positive fills the first stop and negative
	 * fills the second. Zero means no company is fetched at all.
	 */
	int companyId;
	CompanyItem companyItem;
	/**
	 * Set only by newInstance(ContentValues). Its "index" key, 0 or 1, places the passed stop as
	 * the first or the second row.
	 */
	ContentValues pathArg;
	VApplication app;
	
	ViewGroup llPath;
	CompoundButton togglePreOrder;
	TextView tvBrand;
	TextView tvToTime;
	Spinner spinBrand;
	EditText etComment;
	ProgressBar progressUpdate;
	TextView tvPrice;
	View btnOrder;
	
	String orderToTime;
	/**
	 * Replaced in onCreateView by the brands stored for the current city. Spinner positions index
	 * straight into this list, so it must stay in step with the adapter.
	 */
	List<TaxiBrandItem> brandsList = new ArrayList<TaxiBrandItem>();
	List<TaxiPath> taxiPathList = new ArrayList<TaxiPath>();
	/**
	 * Each entry is sent as an extra query key with the value "1" on both cost and order requests.
	 */
	ArrayList<String> optionsList = new ArrayList<String>();
	
	/**
	 * Kept across view recreation. A view rebuilt from the back stack therefore reuses the first
	 * load and does not fetch again.
	 */
	JsonObject lastResponse = null;
	
	public static Fragment newInstance(int companyId) {
		Fragment fragment = new TaxiCreateFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_COMPANY_ID, companyId);
		fragment.setArguments(b);
		return fragment;
	}
	
	public static Fragment newInstance() {
		return newInstance(0);
	}
	
	/**
	 * The ContentValues needs id, type, name, building, porch and an integer "index". No company
	 * id is stored, so getInt returns 0 and onCreateView skips the company fetch.
	 */
	public static Fragment newInstance(ContentValues cv) {
		Fragment fragment = new TaxiCreateFragment();
		Bundle b = new Bundle();
		b.putParcelable(ARG_PATH, cv);
		fragment.setArguments(b);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Clears whatever views the container still holds before this layout is inflated into it
		// with attachToRoot false.
		container.removeAllViews();
		View rootView = inflater.inflate(R.layout.taxi_create_layout, container, false);
		
		companyId = getArguments().getInt(ARG_COMPANY_ID);
		pathArg = getArguments().getParcelable(ARG_PATH);
		
		app = (VApplication) getActivity().getApplication();
		city = SqlHelper.getCity(getActivity(), app.getCurrentCityId());
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Both values are passed through VUtils.dec after reading. Only requestOrder uses them,
		// and only when it places a real order.
		login = VUtils.dec(sp.getString("pref_taxi_phone", ""));
		pass = VUtils.dec(sp.getString("pref_taxi_pass", ""));
		
		brandsList = SqlHelper.getTaxiBrands(getActivity(), app.getCurrentCityId());
		llPath = (ViewGroup) rootView.findViewById(R.id.llPath);
		View ivNewPath = rootView.findViewById(R.id.ivNewPath);
		togglePreOrder = (CompoundButton) rootView.findViewById(R.id.togglePreOrder);
		tvToTime = (TextView) rootView.findViewById(R.id.tvToTime);
		tvBrand = (TextView) rootView.findViewById(R.id.tvBrand);
		spinBrand = (Spinner)rootView.findViewById(R.id.spinBrand);
		View btnAdditionally = rootView.findViewById(R.id.btnAdditionally);
		etComment = (EditText) rootView.findViewById(R.id.etComment);
		progressUpdate = (ProgressBar) rootView.findViewById(R.id.progressUpdate);
		tvPrice = (TextView) rootView.findViewById(R.id.tvPrice);
		btnOrder = rootView.findViewById(R.id.btnOrder);
		
		// Adds a stop only while fewer than ten exist and every existing stop has a name. This
		// stops empty rows from piling up before the price can be computed.
		ivNewPath.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(taxiPathList.size() >= 10) {
					Toast.makeText(getActivity(), R.string.more_path, Toast.LENGTH_SHORT).show();
					return;
				}
				for(TaxiPath p : taxiPathList)
					if(TextUtils.isEmpty(p.name)){
						Toast.makeText(getActivity(), R.string.fill_all_address, Toast.LENGTH_SHORT).show();
						return;
					}
				addPath(new TaxiPath());
				recalculatePrice();
			}
		});
		tvToTime.setVisibility(togglePreOrder.isChecked() ? View.VISIBLE : View.GONE);
		tvToTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This row is visible only while pre-order is on, and turning pre-order on always
				// sets orderToTime first. The stored string is parsed back with the same pattern
				// that setTime writes.
				Calendar ordTo = VUtils.stringToCalendar(orderToTime, "yyyy-MM-dd HH:mm");
				final int year = ordTo.get(Calendar.YEAR);
				final int month = ordTo.get(Calendar.MONTH);
				final int day = ordTo.get(Calendar.DAY_OF_MONTH);
				final int hour = ordTo.get(Calendar.HOUR_OF_DAY);
				final int minute = ordTo.get(Calendar.MINUTE);
				LinearLayout ll = new LinearLayout(getActivity());
				ll.setOrientation(LinearLayout.VERTICAL);
				// The date picker runs from now until 23:59 of tomorrow, so only today and
				// tomorrow can be chosen. The five-argument set keeps seconds and milliseconds,
				// which leaves min at the current instant.
				Calendar min = Calendar.getInstance();
				min.set(
						min.get(Calendar.YEAR),
						min.get(Calendar.MONTH),
						min.get(Calendar.DAY_OF_MONTH),
						min.get(Calendar.HOUR_OF_DAY),
						min.get(Calendar.MINUTE));
				Calendar max = Calendar.getInstance();
				max.add(Calendar.DAY_OF_MONTH, 1);
				max.set(
						max.get(Calendar.YEAR),
						max.get(Calendar.MONTH),
						max.get(Calendar.DAY_OF_MONTH),
						23, 59);
				final DatePicker datePicker = new DatePicker(getActivity());
				datePicker.setCalendarViewShown(false);
				datePicker.init(year, month, day, null);
				datePicker.setMinDate(min.getTimeInMillis());
				datePicker.setMaxDate(max.getTimeInMillis());
				final TimePicker5 timePicker = new TimePicker5(getActivity());
				timePicker.setIs24HourView(true);
				timePicker.setCurrentHour(hour);
				timePicker.setCurrentMinute(minute);
				
				LinearLayout.LayoutParams layoutParams =
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER;
				timePicker.setLayoutParams(layoutParams);
				
				ll.addView(datePicker);
				ll.addView(timePicker);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogStyle);
				builder.setTitle(R.string.select_date_and_time);
				
				builder.setView(ll);
				
				builder.setPositiveButton(R.string.setup, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The chosen date and time must be strictly later than now. Otherwise
						// nothing is stored and a toast is shown. A time earlier today passes the
						// date picker's bounds but fails here.
						Calendar cal = Calendar.getInstance();
						Calendar selectedCal = Calendar.getInstance();
						selectedCal.set(
								datePicker.getYear(),
								datePicker.getMonth(),
								datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(),
								timePicker.getCurrentMinute());
						if(cal.before(selectedCal)) {
							setTime(selectedCal);
							recalculatePrice();
						} else
							Toast.makeText(getActivity(), R.string.time_low, Toast.LENGTH_LONG).show();
					}
				});
				
				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
			}
		});
		togglePreOrder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean on) {
				tvToTime.setVisibility(on ? View.VISIBLE : View.GONE);
				if(on)
					if(TextUtils.isEmpty(orderToTime)) {
						// default pre-order time: about an hour ahead, aligned to 5 minutes
						Calendar cal = Calendar.getInstance();
						// For example, at 12:37 the minute remainder is 2, so 63 minutes are added
						// and the result is 13:40. At 12:40 the remainder is 0, so 65 minutes are
						// added and the result is 13:45.
						cal.add(Calendar.MINUTE,
								-(cal.get(Calendar.MINUTE)%5) + 5 +60);
						setTime(cal);
					} else
						setTime(VUtils.stringToCalendar(orderToTime, "yyyy-MM-dd HH:mm"));
				// the price depends on the order time, as after the time dialog
				recalculatePrice();
			}
		});
		togglePreOrder.setChecked(togglePreOrder.isChecked());
		// Opens the hidden spinner's dropdown by tapping it through code, after checking that
		// brands exist. Without the check an empty dropdown would open.
		tvBrand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(brandsList.size() == 0) {
					Toast.makeText(getActivity(), R.string.brand_not_loaded, Toast.LENGTH_SHORT).show();
					return;
				}
				spinBrand.performClick();
			}
		});
		// The visible label is the text view, not the spinner. Each selection rewrites that label
		// and reprices, because the brand id is part of the cost query.
		spinBrand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TaxiBrandItem item = (TaxiBrandItem) parent.getItemAtPosition(position);
				tvBrand.setText(String.format("Тариф: %s", item.name));
				recalculatePrice();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			
			}
		});
		ArrayAdapter<TaxiBrandItem> adapter = new ArrayAdapter<TaxiBrandItem>(getActivity(), android.R.layout.simple_spinner_item, brandsList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinBrand.setAdapter(adapter);
		// Selecting position 0 makes the first brand the default. Later code reads the selected
		// position straight out of brandsList.
		spinBrand.setSelection(0);
		btnAdditionally.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(brandsList.size() == 0) {
					Toast.makeText(getActivity(), R.string.brand_not_loaded, Toast.LENGTH_SHORT).show();
					return;
				}
				// Passes the chosen brand id and the shared options list. requestOrder later sends
				// every entry of that list as a flag.
				TaxiBrandItem bi = brandsList.get(spinBrand.getSelectedItemPosition());
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.container,
								TaxiOptionsFragment.newInstance(bi.id, optionsList))
						.addToBackStack(null)
						.commit();
			}
		});
		btnOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestOrder(false);
			}
		});
		
		// A fetch happens only on the first display with a company id. Otherwise dataLoaded runs
		// at once with the kept response, which may be null. In that case it still builds the
		// default rows, or rebuilds the saved ones.
		if(lastResponse == null && companyId != 0)
			refreshInternal();
		else
			dataLoaded(lastResponse);
		return rootView;
	}
	
	/**
	 * Asks the app server for at most one company near the current location, with the
	 * "companylistv3" request. Parameters go as "key:value" strings, the company id is sent
	 * without its sign, and the coordinates become 0 when no location is known.
	 */
	private void refreshInternal() {
		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			@Override
			public JsonObject getRequest() {
				GeoPoint locationGeoPoint = VApplication.getLocation();
				
				JsonArray jarr = new JsonArray();
				JsonObject jobj = new JsonObject();
				
				jarr.add(new JsonPrimitive("catlist:"));
				jarr.add(new JsonPrimitive("cmplist:" + Math.abs(companyId)));
				jarr.add(new JsonPrimitive("city:" + app.getCurrentCityId()));
				if(locationGeoPoint != null) {
					jarr.add(new JsonPrimitive("lat:" + locationGeoPoint.getLat()));
					jarr.add(new JsonPrimitive("lon:" + locationGeoPoint.getLon()));
				} else {
					jarr.add(new JsonPrimitive("lat:0"));
					jarr.add(new JsonPrimitive("lon:0"));
				}
				jarr.add(new JsonPrimitive("name_like:"));
				jarr.add(new JsonPrimitive("add_routine:0"));
				jarr.add(new JsonPrimitive("filter:WithLocation;WithTaxi"));
				jarr.add(new JsonPrimitive("limit:1"));
				jarr.add(new JsonPrimitive("page:0"));
				jarr.add(new JsonPrimitive("sort:Distance"));
				jarr.add(new JsonPrimitive("addcase:0"));
				jarr.add(new JsonPrimitive("casecity:0"));
				
				jobj.addProperty("IdAuth", getAuthId());
				jobj.addProperty("Request", "companylistv3");
				jobj.addProperty("Platform", getPlatform());
				jobj.add("Parameters", jarr);
				jobj.addProperty("ApplicationType", 0);
				
				return jobj;
			}
			
			@Override
			protected void onPrepare(JsonObject jsonObject) throws Exception {
				JsonArray jArr = jsonObject.get("CompanyList").getAsJsonArray();
				JsonArray netCompanies = jsonObject.get("NetCompanyList").getAsJsonArray();
				if(jArr.size() > 0)
					companyItem = new CompanyItem(jArr.get(0).getAsJsonObject());
				else if(netCompanies.size() > 0)
					companyItem = new CompanyItem(netCompanies.get(0).getAsJsonObject());
			}
			
			@Override
			protected boolean needPrepare() {
				return true;
			}
			
			@Override
			public void onError(String message) {
				// Errors also end in dataLoaded with null, so the screen still gets its empty rows
				// and an empty comment.
				if(getActivity() == null)
					return;
				onCompleted(null);
			}
			
			@Override
			public void onCompleted(JsonObject jsonObject) {
				if(getActivity() == null)
					return;
				
				dataLoaded(jsonObject);
			}
		});
	}
	
	/**
	 * The response is stored before the activity check, so a later view can reuse it even if this
	 * one is gone. On first load it always adds exactly two rows, for the start and the first
	 * destination. On a rebuilt view it re-inflates the kept stops without renumbering them.
	 */
	private void dataLoaded(JsonObject jsonObject) {
		lastResponse = jsonObject;
		
		if(getActivity() == null)
			return;
		
		etComment.setText(
				companyItem != null ?
						"Подъехать к " + companyItem.getName() :
						"");
		
		if(taxiPathList.size() == 0) {
			// A stop passed in the arguments takes priority over the company for its slot. For
			// example, a pathArg with index 1 and companyId 7 puts the company first and the
			// passed stop second.
			if(pathArg != null && pathArg.getAsInteger("index") == 0) {
				TaxiPath path = new TaxiPath();
				path.id = pathArg.getAsString("id");
				path.type = pathArg.getAsString("type");
				path.name = pathArg.getAsString("name");
				path.building = pathArg.getAsString("building");
				path.porch = pathArg.getAsString("porch");
				addPath(path);
			} else if(companyId > 0 && companyItem != null) {
				TaxiPath path = new TaxiPath();
				path.id = String.valueOf(companyItem.getRuTaxiId());
				path.name = companyItem.getRuTaxiStreet();
				path.building = companyItem.getRuTaxiBuilding();
				addPath(path);
			} else
				addPath(new TaxiPath());
			
			if(pathArg != null && pathArg.getAsInteger("index") == 1) {
				TaxiPath path = new TaxiPath();
				path.id = pathArg.getAsString("id");
				path.type = pathArg.getAsString("type");
				path.name = pathArg.getAsString("name");
				path.building = pathArg.getAsString("building");
				path.porch = pathArg.getAsString("porch");
				addPath(path);
			} else if(companyId < 0 && companyItem != null) {
				TaxiPath path = new TaxiPath();
				path.id = String.valueOf(companyItem.getRuTaxiId());
				path.name = companyItem.getRuTaxiStreet();
				path.building = companyItem.getRuTaxiBuilding();
				addPath(path);
			} else
				addPath(new TaxiPath());
		} else for(TaxiPath tp : taxiPathList)
			addPath(tp, false);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);
		// For this request code, the returned "index" is the list position that editPath handed to
		// TaxiPathFragment. The matching row in llPath sits at the same position because both keep
		// the same order.
		if(requestCode == REQUEST_PATH && resultCode == Activity.RESULT_OK && data != null) {
			int index = data.getIntExtra("index", 0);
			// A screen made anew while the address was picked has no rows yet to take it.
			if(index >= taxiPathList.size())
				return;
			TaxiPath tp = taxiPathList.get(index);
			tp.id = data.getStringExtra("id");
			tp.type = data.getStringExtra("type");
			tp.name = data.getStringExtra("name");
			tp.building = data.getStringExtra("building");
			tp.porch = data.getStringExtra("porch");
			
			View vg = llPath.getChildAt(index);
			TextView tvLabel = (TextView) vg.findViewById(R.id.tvLabel);
			if(TextUtils.isEmpty(tp.name)) {
				tvLabel.setText(index == 0 ? "Откуда" : "Куда");
				tvLabel.setTextColor(getResources().getColor(R.color.v_gray_text));
			} else {
				tvLabel.setText(tp.toString());
				tvLabel.setTextColor(getResources().getColor(R.color.v_black));
			}
			recalculatePrice();
		}
		if(requestCode == REQUEST_FAV && resultCode == Activity.RESULT_OK && data != null) {
			ContentValues cv = data.getParcelableExtra("path");
			// For this request code, "index" holds the row's viewId, as given to
			// TaxiAddressFragment. The loop finds its position, and ends with index equal to the
			// list size when the viewId is not found.
			int viewId = cv.getAsInteger("index");
			int index = 0;
			for(TaxiPath tp : taxiPathList)
				if(tp.viewId == viewId)
					break;
				else
					index++;
			if(index >= taxiPathList.size())
				return;
			TaxiPath tp = taxiPathList.get(index);
			tp.id = cv.getAsString("id");
			tp.type = cv.getAsString("type");
			tp.name = cv.getAsString("name");
			tp.building = cv.getAsString("building");
			tp.porch = cv.getAsString("porch");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void addPath(TaxiPath tp) {
		addPath(tp, true);
	}
	
	/**
	 * Builds one row for the stop and, when isNewToList is true, gives it a fresh viewId and
	 * appends it to taxiPathList. The viewId also becomes the row's tag and view id, and every
	 * listener looks stops up by it rather than by position.
	 */
	private void addPath(final TaxiPath tp, boolean isNewToList) {
		if(isNewToList)
			tp.viewId = ++VIEW_NUMBER;
		View path = LayoutInflater.from(getActivity()).inflate(R.layout.taxi_path_item, null);
		TextView tvLabel = (TextView) path.findViewById(R.id.tvLabel);
		View ivClose = path.findViewById(R.id.ivClose);
		if(TextUtils.isEmpty(tp.name)) {
			// The placeholder depends on how many rows already exist. The first row reads "Откуда"
			// and every later one reads "Куда".
			tvLabel.setText(llPath.getChildCount() == 0 ? "Откуда" : "Куда");
			tvLabel.setTextColor(getResources().getColor(R.color.v_gray_text));
		} else {
			tvLabel.setText(tp.toString());
			tvLabel.setTextColor(getResources().getColor(R.color.v_black));
		}
		
		// The close button on the first two rows is only made invisible, not gone, so the row
		// layout keeps the same width. The start and the first destination can never be removed.
		ivClose.setVisibility(llPath.getChildCount() < 2 ? View.INVISIBLE : View.VISIBLE);
		ivClose.setTag(tp.viewId);
		path.setTag(tp.viewId);
		path.setId(tp.viewId);
		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "onClick close path " + v.getTag());
				// Finds the stop's current position by viewId, because earlier removals shift the
				// positions. It then removes the same position from both the list and llPath so
				// they stay aligned.
				int viewId = (int) v.getTag();
				int index = 0;
				for(TaxiPath tp : taxiPathList)
					if(tp.viewId == viewId)
						break;
					else
						index++;
				taxiPathList.remove(index);
				llPath.removeViewAt(index);
				recalculatePrice();
			}
		});
		path.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				VerticalAlertDialogBuilder builder = new VerticalAlertDialogBuilder(v.getContext());
				builder.setTitle(R.string.address);
				// The first button opens address search through editPath. The second opens saved
				// addresses with the row's viewId and REQUEST_FAV.
				builder.setPositiveButton(R.string.find, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editPath((Integer) v.getTag());
					}
				});
				builder.setNeutralButton(R.string.fav_address, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getFragmentManager()
								.beginTransaction()
								.replace(R.id.container,
										TaxiAddressFragment.newInstance((int) v.getTag(), TaxiCreateFragment.this, REQUEST_FAV))
								.addToBackStack(null)
								.commit();
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
			}
		});
		if(isNewToList)
			taxiPathList.add(tp);
		llPath.addView(path);
	}
	
	/**
	 * Turns a viewId into a list position and opens TaxiPathFragment with that position and the
	 * stop's current fields. The result later comes back to onActivityResult under REQUEST_PATH.
	 */
	private void editPath(int viewId) {
		Log.v(TAG, "editPath " + viewId);
		int index = 0;
		for(TaxiPath tp : taxiPathList)
			if(tp.viewId == viewId)
				break;
			else
				index++;
		TaxiPath tp = taxiPathList.get(index);
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.container,
						TaxiPathFragment.newInstance(
								index, tp.id, tp.type, tp.name, tp.building, tp.porch,
								this, REQUEST_PATH))
				.addToBackStack(null)
				.commit();
	}
	
	/**
	 * Shows "0 рублей" without any network call while there are no stops or any stop lacks a name.
	 * Otherwise it hides the price behind the progress bar until the cost callback shows it again.
	 */
	private void recalculatePrice() {
		if(taxiPathList.size() == 0) {
			tvPrice.setText("0 рублей");
			return;
		}
		for(TaxiPath p : taxiPathList)
			if(TextUtils.isEmpty(p.name)) {
				tvPrice.setText("0 рублей");
				return;
			}
		progressUpdate.setVisibility(View.VISIBLE);
		tvPrice.setVisibility(View.GONE);
		requestOrder(true);
	}
	
	/**
	 * Builds one query for both cases: the action is "cost" when isCalc is true and "send"
	 * otherwise, and only "send" adds l and p. Stops are numbered from 1, and pn is the stop count
	 * minus one. For example, three stops give pn=2 and ob1, ob2, ob3, with each h or e key added
	 * only when that field is non-empty.
	 */
	private void requestOrder(boolean isCalc) {
		if(taxiPathList.size() == 0)
			return;
		for(TaxiPath p : taxiPathList)
			if(TextUtils.isEmpty(p.name)) {
				Toast.makeText(getActivity(), R.string.fill_all_address, Toast.LENGTH_SHORT).show();
				return;
			}
		if(brandsList.size() == 0) {
			// Resets the progress and price views here, because recalculatePrice has already
			// hidden the price before calling this method.
			progressUpdate.setVisibility(View.GONE);
			tvPrice.setVisibility(View.VISIBLE);
			Toast.makeText(getActivity(), R.string.brand_not_loaded, Toast.LENGTH_SHORT).show();
			return;
		}
		TaxiBrandItem bi = brandsList.get(spinBrand.getSelectedItemPosition());
		if(getActivity() == null)
			return;
		Builders.Any.B requestBuilder = Ion.with(this)
				.load("http://" + city.ruTaxiUrl + "/a.php")
				.setLogging("TaxiApi", Log.DEBUG);
		requestBuilder
				.addQuery("t", "order")
				.addQuery("a", isCalc ? "cost" : "send")
				.addQuery("enc", "utf8")
				.addQuery("ho", "0");
		
		requestBuilder.addQuery("pn", String.valueOf(taxiPathList.size() - 1));
		requestBuilder.addQuery("brand", String.valueOf(bi.id));
		requestBuilder.addQuery("com1", etComment.getText().toString());
		if(!isCalc) {
			requestBuilder.addQuery("l", login);
			requestBuilder.addQuery("p", pass);
		}
		// When pre-order is on, no=0 is sent together with dt in the "yyyy-MM-dd HH:mm" form from
		// setTime. When it is off, no=1 is sent with no time.
		if(togglePreOrder.isChecked()) {
			requestBuilder.addQuery("no", "0");
			requestBuilder.addQuery("dt", orderToTime);
		} else
			requestBuilder.addQuery("no", "1");
		
		int pathNumber = 0;
		for(TaxiPath path : taxiPathList) {
			pathNumber++;
			requestBuilder.addQuery("ob" + pathNumber, path.id);
			if(!TextUtils.isEmpty(path.building))
				requestBuilder.addQuery("h" + pathNumber, path.building);
			if(!TextUtils.isEmpty(path.porch))
				requestBuilder.addQuery("e" + pathNumber, path.porch);
		}
		
		for(String option : optionsList)
			requestBuilder.addQuery(option, "1");
		
		if(isCalc) {
			requestBuilder
					.asString()
					.setCallback(new TaxiAuthFragment.TaxiCallback() {
						@Override
						public void onResult(Exception e, String result) {
							// Either callback restores the price view. Only onResult with no
							// exception writes the returned text followed by "рублей".
							if(getActivity() == null)
								return;
							progressUpdate.setVisibility(View.GONE);
							tvPrice.setVisibility(View.VISIBLE);
							
							if(e != null) {
								e.printStackTrace();
								Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
								return;
							}
							tvPrice.setText(String.format("%s рублей", result));
						}
	
						@Override
						public void onResultObjects(ArrayList<ContentValues> objects) {
							if(getActivity() == null)
								return;
							progressUpdate.setVisibility(View.GONE);
							tvPrice.setVisibility(View.VISIBLE);
						}
					});
		} else {
			// The order button stays disabled until a callback runs, so a second tap cannot send
			// the order twice while one is in flight.
			btnOrder.setEnabled(false);
			requestBuilder
					.asString()
					.setCallback(new TaxiAuthFragment.TaxiCallback() {
						@Override
						public void onResult(Exception e, String result) {
							if(getActivity() == null)
								return;
							btnOrder.setEnabled(true);
							
							if(e != null) {
								e.printStackTrace();
								Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
								return;
							}
							Log.v(TAG, "onResult order " + result);
							// The second space-separated token of the reply is stored as the order
							// id, together with the currently selected brand id. The screen then
							// logs an analytics event and leaves by popping the back stack.
							String id[] = result.split(" ");
							TaxiBrandItem bi = brandsList.get(spinBrand.getSelectedItemPosition());
							SqlHelper.setTaxiOrder(getActivity(), id[1], String.valueOf(bi.id));
							
							app.getDefaultTracker().send(new HitBuilders.EventBuilder()
									.setCategory("Функции")
									.setAction("Вызов такси").build());
							
							Toast.makeText(getActivity(), R.string.ordered, Toast.LENGTH_LONG).show();
							getFragmentManager().popBackStack();
						}
						
						@Override
						public void onResultObjects(ArrayList<ContentValues> objects) {
							if(getActivity() == null)
								return;
							btnOrder.setEnabled(true);
						}
					});
		}
	}
	
	/**
	 * Supplies month names in the form used after a day number, for the "MMMM" field of the
	 * display pattern in setTime. It is shared by every instance of this fragment.
	 */
	private static DateFormatSymbols myDateFormatSymbols = new DateFormatSymbols(){
		private static final long serialVersionUID = -4548915564378061278L;
		@Override
		public String[] getMonths() {
			return new String[] {
					"января", "февраля", "марта", "апреля",
					"мая", "июня", "июля", "августа",
					"сентября", "октября", "ноября", "декабря",
			};
		}
	};
	
	/**
	 * Keeps two forms of one instant: orderToTime in the "yyyy-MM-dd HH:mm" form that is sent as
	 * dt and parsed back by the time dialog, and a longer readable text with a month name shown in
	 * tvToTime.
	 */
	private void setTime(Calendar toCal) {
		Date toDate = toCal.getTime();
		SimpleDateFormat serverSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		orderToTime = serverSDF.format(toDate);
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy в HH:mm", myDateFormatSymbols);
		tvToTime.setText(sdf.format(toDate));
	}
	
	@Override
	public String getTitle() {
		return getName();
	}
	
	@Override
	public boolean doSearch(String text) {
		return false;
	}
	
	@Override
	public String getName() {
		return "Заказать такси";
	}
	
	/**
	 * One stop. viewId ties it to its row in llPath, and an empty name marks it as unfilled, which
	 * blocks pricing, ordering and adding more stops. toString gives "name, building", or just the
	 * name when building is empty.
	 */
	private class TaxiPath {
		int viewId;
		String id;
		String type;
		String name;
		String building;
		String porch;
		
		@Override
		public String toString() {
			return !TextUtils.isEmpty(building) ? name + ", " + building : name;
		}
	}
}
