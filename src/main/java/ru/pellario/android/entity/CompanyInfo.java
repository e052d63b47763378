/*
 * Parses a company detail JSON object into fields, after FirmInfo has read its own part. All
 * parsing runs in one try block. A missing required key or a wrong type stops parsing at that
 * point: the error is printed, fields read so far keep their values, and the rest keep their
 * defaults. Weekly routines are merged as they are read, so getCurrentRoutine only scans base
 * entries. Getters return the internal lists themselves, so changes made by callers alter this
 * object.
 */
package ru.pellario.android.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.VUtils;

public class CompanyInfo extends FirmInfo
{
	private int rank;
	private int ruTaxiId;
	private String ruTaxiStreet;
	private String ruTaxiBuilding;
	private int stolikiId;
	private int userGalleryId;
	private int net_company;
	private boolean eventsExists;
	private String www;
	private String description;
	private String announcement;
	private boolean followed;
	private boolean photoExists;

	/**
	 * Initialised at declaration, so these getters never return null even when parsing stops early
	 * or the no-argument constructor is used.
	 */
	private List<Routine> routines = new ArrayList<Routine>();
	private List<Integer> bestPhotos = new ArrayList<Integer>();
	private List<FirmInfo> filials = new ArrayList<FirmInfo>();	
	private List<String> phones = new ArrayList<String>();
	private List<Integer> sliderImages = new ArrayList<Integer>();
	private List<Category> categories = new ArrayList<Category>();


	public CompanyInfo() {}
	public CompanyInfo(JsonObject o)
	{
		super(o);

		// Gson's get returns null for an absent key, so each unguarded get below makes its key
		// required; reading one that is absent throws and skips every later field.
		try
		{
			announcement = o.has("Announcement") 
					? o.get("Announcement").getAsString() 
					: "";
			// Fills the rating field inherited from FirmInfo.
			rating = o.get("AvgRating").getAsFloat();
			net_company = o.get("NetCompany").getAsInt();
			eventsExists = o.has("EventsExists") 
					&& o.get("EventsExists").getAsBoolean();

			followed = o.has("Followed") 
					&& o.get("Followed").getAsBoolean();

            description = o.get("Descr").getAsString();
            photoExists = o.get("PhotoExists").getAsBoolean();
            rank = o.get("Rank").getAsInt();

            ruTaxiId = o.has("RuTaxiId") ? o.get("RuTaxiId").getAsInt() : 0;

            // Absent and JSON null both end up as "", so this getter never returns null after a
            // successful parse.
            if(o.has("RuTaxiStreet"))
                ruTaxiStreet = !o.get("RuTaxiStreet").isJsonNull()
                        ? o.get("RuTaxiStreet").getAsString() : "";
            else ruTaxiStreet = "";

            if (o.has("RuTaxiBuilding"))
                ruTaxiBuilding = !o.get("RuTaxiBuilding").isJsonNull()
                        ? o.get("RuTaxiBuilding").getAsString() : "";
            else ruTaxiBuilding = "";

            stolikiId = o.has("StolikiId") ? o.get("StolikiId").getAsInt() : 0;
            userGalleryId = o.has("UserGalleryId") ? o.get("UserGalleryId").getAsInt() : 0;
            www = o.get("Www").getAsString();

			JsonArray photos = o.get("BestPhotos").getAsJsonArray();
			for(int i = 0; i < photos.size(); i ++)
				bestPhotos.add(photos.get(i).getAsInt());

			JsonArray fArray = o.get("Filials").getAsJsonArray();
			for(int i = 0; i < fArray.size(); i ++)
				filials.add(new FirmInfo(fArray.get(i).getAsJsonObject()));

			JsonArray pArray = o.get("Phones").getAsJsonArray();
			// Each element is an object whose Phone member holds the number string.
			for(int i = 0; i < pArray.size(); i ++)
				phones.add(pArray.get(i).getAsJsonObject().get("Phone").getAsString());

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

					// Type 1 entries become the day's base entry. Any other type is attached by
					// setDinner to each base entry already listed for the same week day, so it is
					// dropped if it comes first. Example: [{Type 2, WeekDay 3}, {Type 1, WeekDay
					// 3}] gives one routine with no dinner.
					if (r.type == 1)
						routines.add(r);
					else
						for (Routine b : routines)
							if (b.week_day == r.week_day)
								b.setDinner(r);
				}
			}

			JsonArray slArray = o.get("Slider").getAsJsonArray();
			for(int i = 0; i < slArray.size(); i ++)
				sliderImages.add(slArray.get(i).getAsInt());

			// Tags become Category objects with only id and name set, leaving type at 0.
			if(o.has("Tags"))
			{
				JsonArray tagsArray = o.get("Tags").getAsJsonArray();
				for (int i = 0; i < tagsArray.size(); i ++)
				{
					JsonObject tag = tagsArray.get(i).getAsJsonObject();
					Category category = new Category();
					category.id = tag.get("Id").getAsInt();
					category.name = tag.get("Name").getAsString();

					categories.add(category);
				}
			}
		} catch(Exception e) {e.printStackTrace();}
	}

	/**
	 * True when any tag has id 8; the loop stops at the first match.
	 */
	public boolean isCinema()
    {
        boolean result = false;

        for(Category category : categories)
            if(category.id == 8)
            {
                result = true;
                break;
            }

        return result;
    }

	public String getWww()
	{
		return www;
	}

	public int getNetCompany()
	{
		return net_company;
	}

	public List<FirmInfo> getFilials()
	{
		return filials;
	}

	public boolean isEventsExists()
	{
		return eventsExists;
	}

	public List<Category> getCategories()
	{
		return categories;
	}


	public String getDescription()
	{
		return description;
	}

	public List<Routine> getRoutines()
	{
		return routines;
	}

	/**
	 * Compares week_day with VUtils.getDayOfWeek(). Returns null when no base entry exists for
	 * that day, including when routines were never parsed.
	 */
	public Routine getCurrentRoutine()
	{
		int wd = VUtils.getDayOfWeek();
		for(Routine r : routines)
			if(r.week_day == wd && r.type == 1)
				return r;

		return null;		
	}

	public List<String> getPhones()
	{
		return phones;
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

	public boolean isFollowed()
	{
		return followed;
	}

	/**
	 * Changes only the local flag.
	 */
	public void setFollowed(boolean followed)
	{
		this.followed = followed;
	}

	public boolean isPhotoExists()
	{
		return photoExists;
	}

	public List<Integer> getBestPhotos()
	{
		return bestPhotos;
	}

	public List<Integer> getSliderImages()
	{
		return sliderImages;
	}

	public int getStolikiId()
	{
		return stolikiId;
	}

	public String getAnnouncement()
	{
		return announcement;
	}

	public int getRank()
	{
		return rank;
	}

	public int getUserGalleryId()
	{
		return userGalleryId;
	}
}
