/*
 * Hosts city selection: reads the isNew, geoCityId and geoCity extras and places either a one-city
 * confirmation fragment or the full city list into R.id.dblayer.
 */
package ru.pellario.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.appsee.Appsee;

public class DatabaseActivity extends AppCompatActivity {
	public static final String TAG = "DatabaseActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_database);

		Appsee.start("YOUR_APPSEE_API_KEY");

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		boolean isNew = getIntent().getBooleanExtra("isNew", false);
		int cityId = getIntent().getIntExtra("geoCityId", 0);
		String cityName = getIntent().getStringExtra("geoCity");

		// isNew shows a yes/no prompt for the given city; otherwise the list opens with
		// settings=false, so picking a city sets RESULT_OK and finishes this activity.
		if (isNew) {
			getFragmentManager().beginTransaction().replace(R.id.dblayer, DatabaseNewCityFragment.newInstance(cityId, cityName)).commit();
		}
		else {
			getFragmentManager().beginTransaction().replace(R.id.dblayer, DatabaseFragment.newInstance(false)).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setTitle("Города");

		return super.onCreateOptionsMenu(menu);
	}

}
