/*
 * Parses a company list entry from JSON, builds its map overlay item, and provides a comparator
 * for sorting entries. Routines are merged the same way as in CompanyInfo. The like bucket set by
 * setLikePercent is one of the comparator's sort keys, so it must be set before sorting by that
 * key. Parsing runs in one try block: a missing required key stops it, the error is printed and
 * later fields keep their defaults.
 */
package ru.pellario.android.entity;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.pellario.android.CommonClasses;
import ru.pellario.android.R;
import ru.pellario.android.VUtils;
import ru.pellario.android.classes.BaseBalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class CompanyItem extends FirmInfo
{
	private int net_company;
	private boolean wifi;
	private int filialsCount;
	private String price_segment;
	private int rank;
	private int ruTaxiId;
	private String ruTaxiStreet;
	private String ruTaxiBuilding;
	private String searchTags;
	private String searchTreeName;

	/**
	 * Holds the bucket 1, 2 or 3 from setLikePercent, not the percentage; stays 0 until that is
	 * called.
	 */
	private int likePercent;

	private List<Routine> routines = new ArrayList<Routine>();

	public CompanyItem() {}
	public CompanyItem(JsonObject o)
	{
		super(o);

		try
		{
            // Fills the distance field inherited from FirmInfo.
            distance = o.get("Distance").getAsDouble();
            filialsCount = o.get("FilialsCount").getAsInt();
            // Any positive IsWiFi value counts as available.
            wifi = o.get("IsWiFi").getAsInt() > 0;
            net_company = o.get("NetCompany").getAsInt();
			price_segment = !o.get("PriceSegment").isJsonNull() 
					? o.get("PriceSegment").getAsString() : "";
            rank = o.get("Rank").getAsInt();
            // Unlike the street and building below, RuTaxiId is read without a has check, so this
            // key is required.
            ruTaxiId = o.get("RuTaxiId").getAsInt();

            if(o.has("RuTaxiStreet"))
                ruTaxiStreet = !o.get("RuTaxiStreet").isJsonNull()
                        ? o.get("RuTaxiStreet").getAsString() : "";
            else ruTaxiStreet = "";

            if (o.has("RuTaxiBuilding"))
                ruTaxiBuilding = !o.get("RuTaxiBuilding").isJsonNull()
                        ? o.get("RuTaxiBuilding").getAsString() : "";
            else ruTaxiBuilding = "";

            // The key must be present; only a JSON null becomes "".
            searchTags = !o.get("SearchTags").isJsonNull()
            		? o.get("SearchTags").getAsString() : "";
            searchTreeName = !o.get("searchTreeName").isJsonNull()
            		? o.get("searchTreeName").getAsString() : "";

			if(o.has("Routines")) {

				JsonArray routinesArray = o.get("Routines").getAsJsonArray();
				for (int i = 0; i < routinesArray.size(); i++) {
					JsonObject routine = routinesArray.get(i).getAsJsonObject();
					Routine r = new Routine(
							routine.get("Start").getAsInt(),
							routine.get("Finish").getAsInt(),
							routine.get("Type").getAsInt(),
							routine.get("WeekDay").getAsInt()
					);

					// Type 1 entries are base entries; other types attach by setDinner to base
					// entries already listed for the same week day, so one that arrives first is
					// dropped.
					if (r.type == 1)
						routines.add(r);
					else
						for (Routine b : routines)
							if (b.week_day == r.week_day)
								b.setDinner(r);
				}
			}

		} catch(Exception e) {e.printStackTrace();}
	}

	public int getFilialsCount()
	{
		return filialsCount;
	}

	public boolean hasWifi()
	{
		return wifi;
	}

	public int getNetCompany()
	{
		return net_company;
	}

	public String getPriceSegment()
	{
		return price_segment;
	}

	public int getRank()
	{
		return rank;
	}

	public void setRank(int rank)
	{
		this.rank = rank;
	}

	public int getRuTaxiId()
	{
		return ruTaxiId;
	}

	public String getRuTaxiStreet()
	{
		return ruTaxiStreet;
	}

	public String getRuTaxiBuilding()
	{
		return ruTaxiBuilding;
	}

	public String getSearchTreeName()
	{
		return searchTreeName;
	}

	public String getSearchTags()
	{
		return searchTags;
	}

	public List<Routine> getRoutines()
	{
		return routines;
	}


	/**
	 * The balloon text is the name, and the description is the formatted distance when
	 * getDistanceVal() is above -1.0, otherwise the address.
	 */
	public CommonClasses.CompanyOverlayItem getOverlayItem(Context context)
	{
		Resources res = context.getResources();

		CommonClasses.CompanyOverlayItem item = new CommonClasses.CompanyOverlayItem(
			getId(), 
			new GeoPoint(latitude, longitude), 
			res.getDrawable(R.drawable.map_point));

		BaseBalloonItem  b = new BaseBalloonItem(context, item.getGeoPoint(), this);
		b.setText(name);
		b.setDescription(getDistanceVal() > -1.0 ? getDistance() : address);
		b.addList(getId());

		item.setBalloonItem(b);

		return item;
	}

	public void setLikePercent(int percent)
	{
		// Percentages map to buckets: 91 and above give 3, 50 to 90 give 2, below 50 give 1. For
		// example, 90 gives 2 and 49 gives 1.
		if (percent > 90) likePercent = 3;
		else if (percent < 50)  likePercent = 1;
		else likePercent = 2;
	}

	@Override
	public String toString()
	{
		return getName();
	}

	public boolean isGroup() {
		return false;
	}


	/**
	 * The flag is tested with VUtils.checkBits against 32, then 1, then 2, and the first match
	 * picks the key; when none match, entries sort by distance. The result is negated when
	 * orderToMax is false, but the early returns skip that negation.
	 */
	public static class CompanyItemComparator implements Comparator<CompanyItem>
	{
		private boolean orderToMax = false;
		private int flag = 4;

		public CompanyItemComparator(int flag)
		{
			this(flag, false);
		}

		public CompanyItemComparator(int flag, boolean orderToMax)
		{
			this.orderToMax = orderToMax;
			this.flag = flag;
		}

		@Override
		public int compare(CompanyItem l, CompanyItem r)
		{
			int result = 0;

			if(VUtils.checkBits(flag, 32))
			{
				// A bucket difference returns at once: ascending when orderToMax is false,
				// descending when true. On a tie, distance order is reversed by the last line, so
				// with orderToMax false, farther comes first.
				int dlp = Integer.valueOf(l.likePercent).compareTo(r.likePercent);
				if(dlp != 0)
					return orderToMax ? -dlp : dlp;
				else
				{
					// Scaling by 1000 and truncating treats distances that differ only below the
					// third decimal as equal; for example, 1.2341 and 1.2344 both give 1234.
					long dl = (long)(l.distance * 1000);
					long dr = (long)(r.distance * 1000);
					result = (dl < dr) ? -1 : ((dl > dr) ? 1 : 0);
				}
			}
			else if(VUtils.checkBits(flag, 1))
			{
				long rl = (long)(l.rating * 1000);
				long rr = (long)(r.rating * 1000);
				// Higher rating yields -1 here, so after the last line orderToMax true puts the
				// highest rating first and false puts the lowest first.
				result = (rl < rr) ? 1 : ((rl > rr) ? -1 : 0);
			}
			else if(VUtils.checkBits(flag, 2))
			{
				// Rank ties fall back to a case-insensitive name comparison, and a null or empty
				// name on either side counts as equal.
				int dlp = Integer.valueOf(l.rank).compareTo(r.rank);
				if(dlp != 0)
					return orderToMax ? -dlp : dlp;
				else
				{
					String nl = l.getName();
					String nr = r.getName();
					result = (TextUtils.isEmpty(nl) || TextUtils.isEmpty(nr)) 
							? 0 : nl.compareToIgnoreCase(nr);
				}
			}
			else
			{
				long dl = (long)(l.distance * 1000);
				long dr = (long)(r.distance * 1000);
				result = (dl < dr) ? -1 : ((dl > dr) ? 1 : 0);
			}

			// With orderToMax false, the sign flips. Example: distances 1.0 and 2.0 give -1 here
			// and return 1, so the nearer entry sorts after the farther one.
			return orderToMax ? result : -result;
		}
	}
}
