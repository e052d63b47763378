/*
 * A metro station read from JSON with its coordinates, able to format its distance to a point.
 * getDistance(lat, lon) measures and caches the distance, while the no-argument getDistance,
 * createView and MetroComparator read that cache, so the measuring call must come first.
 */
package ru.pellario.android.entity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.Locale;

import ru.pellario.android.R;
import ru.yandex.yandexmapkit.utils.CoordConversion;

public class MetroItem {
	/**
	 * -1 until measured, in which case the no-argument getDistance formats it as "-1 м".
	 */
	private double distance = -1;
	private int id;
	private String name;
	private double latitude;
	private double longitude;

	public MetroItem(){

	}

	/**
	 * A missing or non-numeric key throws inside the try, the trace is printed, and the fields
	 * after it keep their defaults.
	 */
	public MetroItem(JsonObject json){
		try{
			this.id = json.get("Id").getAsInt();
			this.name = json.get("Name").getAsString();
			this.latitude = json.get("Lat").getAsDouble();
			this.longitude = json.get("Lon").getAsDouble();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public int getId(){
		return this.id;
	}

	public String getName(){
		return this.name;
	}
	
	public double getLatitude() {
		return this.latitude;
	}
	
	public double getLongitude() {
		return this.longitude;
	}

	public double getDistanceVal(){
		return distance;
	}

	public String getDistance(double latitude, double longitude) {
		this.distance = CoordConversion.getDistance(latitude, longitude, this.latitude, this.longitude);
		return getDistance();
	}

	/**
	 * Same rule as for firms: 2500 gives "2.50 км" and 512.4 gives "512 м".
	 */
	public String getDistance() {
		String km = (this.distance > 1000) ? "км" : "м";
		String format = (this.distance > 1000) ? "%2.2f" : "%2.0f";
		
		return String.format(Locale.US, format, (this.distance > 1000) ? this.distance / 1000 : this.distance) + " " + km;
	}

	public View createView(Context ctx) {
		// Inflated with no parent, so the caller has to add the view to a container.
		View view = LayoutInflater.from(ctx).inflate(R.layout.metro_compact_item, null);
		TextView tvMetroName = (TextView) view.findViewById(R.id.tvMetroName);
		TextView tvDistance = (TextView) view.findViewById(R.id.tvDistance);

		tvMetroName.setText(this.getName());
		tvDistance.setText(this.getDistance());

		return view;
	}

	public static class MetroComparator implements Comparator<MetroItem> {
		public int compare(MetroItem lhs, MetroItem rhs) {
			// Scaled by 1000 and cut to long before comparing; an unmeasured -1 sorts before every
			// measured station.
			long lhsDistance = (long) (lhs.distance * 1000l);
			long rhsDistance = (long) (rhs.distance * 1000l);
			return lhsDistance < rhsDistance ? -1 : (lhsDistance > rhsDistance ? 1 : 0);
		}
	}
}
