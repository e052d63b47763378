/*
 * Fills checkin_item rows with each CheckinItem's name, city name and text, reusing any recycled
 * view.
 */
package ru.pellario.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.pellario.android.R;
import ru.pellario.android.entity.CheckinItem;

public class CheckinListAdapter extends ArrayAdapter<CheckinItem> {

    public CheckinListAdapter(Context context, List<CheckinItem> objects) {
        super(context, R.layout.checkin_item, objects);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        CheckinItem item = getItem(position);

        View v = convertView;
        // Any non-null convertView can be reused, since this adapter only ever inflates
        // checkin_item.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.checkin_item, null);
        }
        // A null item leaves the view as it was, so a recycled view keeps its previous texts.
        if (item != null) {
            TextView tvName = (TextView)v.findViewById(R.id.tvChkName);
            TextView tvCityName = (TextView)v.findViewById(R.id.tvCityName);
            TextView tvText = (TextView)v.findViewById(R.id.tvChkText);
            tvName.setText(item.name);
            tvCityName.setText(item.cityName);
            tvText.setText(item.text);
        }
        return v;
    }

}
