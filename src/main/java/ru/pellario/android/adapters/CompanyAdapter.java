/*
 * Renders a mixed list in which a null entry shows an empty placeholder, a CompanyItem shows a
 * company row and a ShowcasesItem shows a paged slider. The images base URL is read once from
 * default shared preferences and is used only by the slider. categoryId decides whether the
 * address line shows a price, and searchMode replaces the rating with the search tree name. Those
 * three cases inflate a new view on every call; an item of any other type returns convertView
 * unchanged.
 */
package ru.pellario.android.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;

import ru.pellario.android.R;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.entity.CompanyItem;
import ru.pellario.android.entity.ShowcasesItem;

public class CompanyAdapter extends ArrayAdapter<Object> {
    private int categoryId;
    private boolean searchMode;
    private String imagesUrl;
    private OnItemInfoListener aListener;

    public CompanyAdapter(Context context, List<Object> objects, int categoryId, boolean searchMode, OnItemInfoListener aListener) {
        super(context, R.layout.company_item, objects);
        this.categoryId = categoryId;
        this.searchMode = searchMode;
        this.aListener = aListener;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The value is read once per adapter, so a later change to the preference is not seen
        // until a new adapter is made; if the key is absent, the empty default is used.
        imagesUrl = sp.getString("pref_images_url", "");
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        Object i = getItem(position);

        View v = convertView;
        if (i == null) {
            v = View.inflate(getContext(), R.layout.empty_list_view, null);
        } else if (i instanceof CompanyItem) {
            v = View.inflate(getContext(), R.layout.company_item, null);
            CompanyItem company = (CompanyItem)i;
            ImageView ivCrown = (ImageView)v.findViewById(R.id.ivCrown);
            ImageView ivWifi = (ImageView)v.findViewById(R.id.ivWifi);
            TextView tvCompanyName = (TextView) v.findViewById(R.id.tvCompanyName);
            TextView tvAddress = (TextView) v.findViewById(R.id.tvAddress);
            TextView tvDistance = (TextView) v.findViewById(R.id.tvDistance);
            TextView tvTreeName = (TextView) v.findViewById(R.id.tvTreeName);
            RatingBar ratingBar = (RatingBar)v.findViewById(R.id.ratingCompany);
            ivWifi.setVisibility(company.hasWifi() ? View.VISIBLE : View.GONE);
            // A rank above zero gives a crown, a brown pin and a semi-transparent background
            // color; rank 0 or less clears the background with color 0.
            ivCrown.setVisibility(company.getRank() > 0 ? View.VISIBLE : View.GONE);
            tvDistance.setCompoundDrawablesWithIntrinsicBounds(company.getRank() > 0
                    ? R.drawable.map_pin2_brown : R.drawable.map_pin2_dark, 0, 0, 0);
            v.setBackgroundColor(company.getRank() > 0 ? 0x40FFCB00 : 0);
            tvCompanyName.setText(company.getName());
            // A distance of -1 hides the distance text but keeps its space.
            if (company.getDistanceVal() == -1)
                tvDistance.setVisibility(View.INVISIBLE);
            else {
                tvDistance.setText(company.getDistance());
                tvDistance.setVisibility(View.VISIBLE);
            }
            // The address line checks these cases in order: a network company with filials shows
            // the count and hides distance; a non-group company in one of the listed categories
            // shows its price segment, so categoryId 50 with an empty segment shows
            // "Цена:Неизвестно"; otherwise it shows the address, or "Нет адреса" when there is
            // none.
            if (company.isNetcompany() && company.getFilialsCount() > 0) {
                tvDistance.setVisibility(View.GONE);
                tvAddress.setText(String.format("Количество компаний: %d", company.getFilialsCount()));
            } else if (!company.isGroup() && ArrayUtils.indexOf(new int[]{18, 50, 350, 351, 352, 353}, categoryId, 0) > -1) {
                tvAddress.setText(String.format("Цена:%s", !TextUtils.isEmpty(company.getPriceSegment())
                        ? company.getPriceSegment() : "Неизвестно"));
                tvDistance.setVisibility(View.GONE);
            } else if (null != company.getAddress() && !company.getAddress().isEmpty())
                tvAddress.setText(company.getAddress());
            else
                tvAddress.setText("Нет адреса");
            // The rating is hidden when it is -1 or the company is a network company.
            if (company.getRating() == -1 || company.isNetcompany()) {
                ratingBar.setVisibility(View.INVISIBLE);
            } else {
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setRating(company.getRating());
            }
            // This must stay after the rating block, because it overrides the rating's visibility
            // with GONE.
            if (searchMode) {
                tvTreeName.setVisibility(View.VISIBLE);
                ratingBar.setVisibility(View.GONE);
                tvTreeName.setText(company.getSearchTreeName());
            }
        } else if (i instanceof ShowcasesItem) {
            v = View.inflate(getContext(), R.layout.showcases_pager_item, null);
            ShowcasesItem si = (ShowcasesItem)i;
            ViewPager pager = (ViewPager)v.findViewById(R.id.showcasePager);
            // A new slider adapter is built on each bind, and the pager is then moved back to the
            // index the ShowcasesItem keeps.
            pager.setAdapter(new ShowcaseSliderAdapter(getContext(), si, imagesUrl, aListener));
            pager.setCurrentItem(si.selectedIndex);
        }
        return v;
    }

}
