/*
 * Keeps the app's local SQLite data in step with server payloads and user actions, and reads it
 * back as entity objects, primitives or strings. onUpgrade builds and migrates the schema against
 * a SqlManager handed in by its caller. Each other public method that touches the database creates
 * its own SqlManager, opens it, and works inside a block synchronized on SqlManager.class, so
 * these calls run one at a time within the process. The methods close the manager in a finally
 * block. Writers wrap their statements in a transaction that only commits when
 * setTransactionSuccessful is reached, so a thrown exception rolls back every row written in that
 * call. Exceptions are caught and printed, so readers return their starting default (empty list,
 * 0, false, "" or null) when anything fails. Many methods scope rows by the current city id read
 * from VApplication; that cast runs before the try block, so a failure there reaches the caller.
 */
package ru.pellario.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import ru.pellario.android.entity.Banner;
import ru.pellario.android.entity.CityItem;
import ru.pellario.android.entity.CountryItem;
import ru.pellario.android.entity.EventCategory;
import ru.pellario.android.entity.FeedbackCategory;
import ru.pellario.android.entity.GenreItem;
import ru.pellario.android.entity.TaxiBrandItem;

public class SqlHelper {
	/**
	 * Log tag, used only by the verbose message at the end of onUpgrade.
	 */
	private static final String TAG = "SqlHelper";
	
	/**
	 * Brings the schema up to the current layout whatever state it is in. Each step is guarded by
	 * a table or column existence check, so the method can run again on an up-to-date database
	 * without changing it. A fresh install takes the CREATE branches, whose column lists already
	 * hold the later columns, so the ALTER blocks after them find their marker column present and
	 * are skipped. The order matters: each table must exist before its columns are probed.
	 */
	public static void onUpgrade(SqlManager sql) {
		if (!sql.isTableExists("event_categories"))
			sql.exec("CREATE TABLE event_categories ( id INT(10) PRIMARY KEY NOT NULL, name VARCHAR(128) NOT NULL );");
		
		if (!sql.isTableExists("genres"))
			sql.exec("CREATE TABLE genres ( id INT(10) PRIMARY KEY NOT NULL, name VARCHAR(128) NOT NULL );");

		if (!sql.isTableExists("sys_params_table"))
			sql.exec("CREATE TABLE sys_params_table ( param VARCHAR(50) PRIMARY KEY UNIQUE, value VARCHAR(100) );");

		if (!sql.isTableExists("booking_history"))
			sql.exec("CREATE TABLE booking_history ( id INTEGER NOT NULL, token VARCHAR(128) NOT NULL, datetime DATETIME, canceled INT NOT NULL DEFAULT 0 );");

		// Only datetime is probed, but canceled is added in the same block, so the two columns are
		// expected to be missing or present together. Running this block when canceled already
		// exists would make the second ALTER fail.
		if (!sql.isFieldExists("booking_history", "datetime"))
		{
			sql.exec("ALTER TABLE booking_history ADD COLUMN datetime DATETIME;");
			sql.exec("ALTER TABLE booking_history ADD COLUMN canceled INT NOT NULL DEFAULT 0;");
		}

		if (!sql.isTableExists("cities"))
			sql.exec("CREATE TABLE cities ( id INT(10) PRIMARY KEY NOT NULL, name VARCHAR(128) NOT NULL, country INT(10) NOT NULL DEFAULT 0, kinohodId INT(10) NOT NULL DEFAULT 0, longitude FLOAT(15,8) NOT NULL DEFAULT 0, latitude FLOAT(15,8) NOT NULL DEFAULT 0, ramblerId INT(10) NOT NULL DEFAULT 0, ruTaxiUrl VARCHAR(128) );");

		// country is the marker for six columns added together. A cities table that has country
		// but lacks one of the other five would not be repaired here.
		if (!sql.isFieldExists("cities", "country"))
		{
			// SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given, which
			// is why each NOT NULL column added here carries DEFAULT 0.
			sql.exec("ALTER TABLE cities ADD COLUMN country INT(10) NOT NULL DEFAULT 0;");
			sql.exec("ALTER TABLE cities ADD COLUMN kinohodId INT(10) NOT NULL DEFAULT 0;");
			sql.exec("ALTER TABLE cities ADD COLUMN longitude FLOAT(15,8) NOT NULL DEFAULT 0;");
			sql.exec("ALTER TABLE cities ADD COLUMN latitude FLOAT(15,8) NOT NULL DEFAULT 0;");
			sql.exec("ALTER TABLE cities ADD COLUMN ramblerId INT(10) NOT NULL DEFAULT 0;");
			sql.exec("ALTER TABLE cities ADD COLUMN ruTaxiUrl VARCHAR(128);");
		}

		// banerBottomUrl stands for both banner columns; they are nullable, so no default is
		// needed when existing rows gain them.
		if (!sql.isFieldExists("cities", "banerBottomUrl"))
		{
			sql.exec("ALTER TABLE cities ADD COLUMN banerBottomUrl VARCHAR(256);");
			sql.exec("ALTER TABLE cities ADD COLUMN banerStartUrl VARCHAR(256);");
		}

		if (!sql.isFieldExists("cities", "metroExist"))
		{
			sql.exec("ALTER TABLE cities ADD COLUMN metroExist INT(10);");
		}

		if (!sql.isTableExists("favorites"))
			sql.exec("CREATE TABLE favorites ( id INT(10) PRIMARY KEY NOT NULL, type INT(10) NOT NULL );");

		if (!sql.isTableExists("showcases"))
			sql.exec("CREATE TABLE showcases ( type INT(10) NOT NULL, id INT(10) NOT NULL, read INT NOT NULL DEFAULT 0, city INT NOT NULL DEFAULT 0, parent_id INT(10) NOT NULL DEFAULT 0 );");

		// Older showcases tables get city and parent_id one at a time. Both use DEFAULT 0 so
		// existing rows stay valid under NOT NULL.
		if (!sql.isFieldExists("showcases", "city"))
		{
			sql.exec("ALTER TABLE showcases ADD COLUMN city INT NOT NULL DEFAULT 0;");
		}

		if (!sql.isFieldExists("showcases", "parent_id"))
		{
			sql.exec("ALTER TABLE showcases ADD COLUMN parent_id INT NOT NULL DEFAULT 0;");
		}
		
		if (!sql.isTableExists("taxi_brand"))
			sql.exec("CREATE TABLE taxi_brand ( city INT(10) NOT NULL, id INT(10) NOT NULL DEFAULT 0, title VARCHAR(128) NOT NULL, phone VARCHAR(128) );");
		
		if (!sql.isTableExists("taxi_orders"))
			sql.exec("CREATE TABLE taxi_orders ( id INT(10) NOT NULL, brand_id INT(10) NOT NULL DEFAULT 0 );");

		if (!sql.isTableExists("city_banners"))
			sql.exec("CREATE TABLE city_banners ( id INT(10) PRIMARY KEY NOT NULL, name VARCHAR(128) NOT NULL DEFAULT '', timeout INT(10) NOT NULL DEFAULT 0 );");

		if (!sql.isTableExists("breakfast"))
			sql.exec("CREATE TABLE breakfast ( id INT(10) NOT NULL, read INT NOT NULL DEFAULT 0, city INT NOT NULL DEFAULT 0, parent_id INT(10) NOT NULL DEFAULT 0 );");

		if (!sql.isTableExists("businesslunch"))
			sql.exec("CREATE TABLE businesslunch ( id INT(10) NOT NULL, read INT NOT NULL DEFAULT 0, city INT NOT NULL DEFAULT 0, parent_id INT(10) NOT NULL DEFAULT 0 );");

		// Runs only while articles is absent, so the copy and drops below happen once. Rows from
		// specialprojects become type 0 and rows from newcompanies become type 1. Their id, read
		// and city values are carried over, and the two old tables are then dropped.
		if (!sql.isTableExists("articles"))
		{
			sql.exec("CREATE TABLE articles ( id INT(10) NOT NULL, type INT NOT NULL DEFAULT 0, read INT NOT NULL DEFAULT 0, city INT NOT NULL DEFAULT 0 );");

			// One ContentValues is reused for every copied row and cleared first, so no key from
			// the previous row leaks into the next insert.
			ContentValues cv = new ContentValues();

			if (sql.isTableExists("specialprojects"))
			{
				// The old rows are read through column names, so each source table must have id,
				// read and city columns for the copy to carry real values.
				Cursor cursor = sql.db.query("specialprojects", new String[] { "*" }, null, null, null, null, null);
				while (cursor.moveToNext())
				{
					cv.clear();
					cv.put("type", 0);
					cv.put("id", cursor.getInt(cursor.getColumnIndex("id")));
					cv.put("read", cursor.getInt(cursor.getColumnIndex("read")));
					cv.put("city", cursor.getInt(cursor.getColumnIndex("city")));
					sql.db.insert("articles", null, cv);
				}
				cursor.close();
			}

			if (sql.isTableExists("newcompanies"))
			{
				Cursor cursor = sql.db.query("newcompanies", new String[] { "*" }, null, null, null, null, null);
				while (cursor.moveToNext())
				{
					cv.clear();
					cv.put("type", 1);
					cv.put("id", cursor.getInt(cursor.getColumnIndex("id")));
					cv.put("read", cursor.getInt(cursor.getColumnIndex("read")));
					cv.put("city", cursor.getInt(cursor.getColumnIndex("city")));
					sql.db.insert("articles", null, cv);
				}
				cursor.close();
			}

			// DROP IF EXISTS makes these a no-op when the old tables never existed. By this point
			// their rows are already in articles.
			sql.exec("DROP TABLE IF EXISTS specialprojects");
			sql.exec("DROP TABLE IF EXISTS newcompanies");
		}

		if (!sql.isTableExists("publish_objects"))
			sql.exec("CREATE TABLE publish_objects ( guid CHAR(36) PRIMARY KEY NOT NULL, method CHAR(36) NOT NULL, object_id INT(10) NOT NULL, value1 VARCHAR(512), value2 VARCHAR(512), value3 VARCHAR(512), value4 VARCHAR(512), value_default VARCHAR(512), social INT NOT NULL DEFAULT 0 );");

		if (!sql.isTableExists("countries"))
			sql.exec("CREATE TABLE countries ( id INT(10) PRIMARY KEY NOT NULL, name VARCHAR(128) NOT NULL, phonePrefix VARCHAR(10) NOT NULL );");

		// Older countries tables gain phonePrefix with an empty-string default, because the column
		// is NOT NULL and existing rows need a value.
		if (!sql.isFieldExists("countries", "phonePrefix"))
		{
			sql.exec("ALTER TABLE countries ADD COLUMN phonePrefix VARCHAR(10) NOT NULL DEFAULT '';");
		}

		if (!sql.isTableExists("feedback_categoty"))
			sql.exec("CREATE TABLE feedback_categoty ( name VARCHAR(128) NOT NULL, type INT NOT NULL DEFAULT 0 );");

		if (!sql.isTableExists("presets"))
			sql.exec("CREATE TABLE presets ( guid CHAR(36) PRIMARY KEY NOT NULL, bgImageId INT NOT NULL, imageId INT NOT NULL, title VARCHAR(512) );");
		// description1 is the marker for both description columns; they are added together as
		// nullable text.
		if (!sql.isFieldExists("presets", "description1"))
		{
			sql.exec("ALTER TABLE presets ADD COLUMN description1 VARCHAR(512);");
			sql.exec("ALTER TABLE presets ADD COLUMN description2 VARCHAR(512);");
		}

		if (!sql.isTableExists("presets_data"))
			sql.exec("CREATE TABLE presets_data ( guid CHAR(36) PRIMARY KEY NOT NULL, parent CHAR(36) NOT NULL, globalGuid CHAR(36) NOT NULL, imageId INT NOT NULL, title VARCHAR(512), size INT NOT NULL DEFAULT 1, type VARCHAR(128) NOT NULL, value VARCHAR(128) );");
		// prefillImageId defaults to 0 so existing preset items satisfy NOT NULL; setPresetsData
		// and the other writers below fill it explicitly.
		if (!sql.isFieldExists("presets_data", "prefillImageId"))
		{
			sql.exec("ALTER TABLE presets_data ADD COLUMN prefillImageId INT NOT NULL DEFAULT 0;");
		}

		// Runs on every call, not behind a check. IF EXISTS keeps it harmless once the table is
		// gone.
		sql.exec("DROP TABLE IF EXISTS showcases_by_company");

		Log.v(TAG, "onUpgrade");
	}

	/**
	 * Upserts one key in sys_params_table. The query runs first to learn whether the key exists,
	 * then the value is converted by classOfT. Booleans are stored as 1 or 0, and the other
	 * numeric classes and String are stored as given. Only these seven classes put a value, so any
	 * other class leaves cv without one. An existing key is updated in place. A new key gets a row
	 * holding both param and value. getParam reads the row back with the same class switch.
	 */
	public static <T> void setParam(Context context, String param, Object value, Class<T> classOfT) {
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();
				
				ContentValues cv = new ContentValues();

				Cursor cursor = sql.db.query("sys_params_table", new String[] { "value" }, "param=?", new String[] { param }, null, null, null);
				// value is cast to the class named by classOfT. A mismatch, such as an Integer
				// passed with Long.class, throws ClassCastException here, which is caught and
				// rolls the transaction back.
				if (classOfT.equals(Boolean.class))
					cv.put("value", (Boolean)value ? 1 : 0);
				else if (classOfT.equals(Short.class))
					cv.put("value", (Short)value);
				else if (classOfT.equals(Integer.class))
					cv.put("value", (Integer)value);
				else if (classOfT.equals(Long.class))
					cv.put("value", (Long)value);
				else if (classOfT.equals(Float.class))
					cv.put("value", (Float)value);
				else if (classOfT.equals(Double.class))
					cv.put("value", (Double)value);
				else if (classOfT.equals(String.class))
					cv.put("value", value.toString());

				// The cursor from the earlier query decides between update and insert. param is
				// added to cv only on insert, since the update already targets the row by its key.
				if (cursor.moveToFirst())
					sql.db.update("sys_params_table", cv, "param=?", new String[] { param });
				else
				{
					cv.put("param", param);
					sql.db.insert("sys_params_table", null, cv);
				}
				cursor.close();
				// Marks the write for commit; endTransaction in finally then commits. If an
				// exception skips this line, the upsert is rolled back.
				sql.setTransactionSuccessful();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Picks a default per type: "" for String, false for Boolean, 0L for Long, and a zero of the
	 * matching type for Short, Float and Double. Every other class gets the Integer 0 as its default.
	 */
	public static <T> T getParam(Context context, String param, Class<T> classOfT) {
		if (classOfT.equals(String.class))
			return getParam(context, param, "", classOfT);
		else if (classOfT.equals(Boolean.class))
			return getParam(context, param, false, classOfT);
		else if (classOfT.equals(Long.class))
			return getParam(context, param, 0L, classOfT);
		else if (classOfT.equals(Short.class))
			return getParam(context, param, (short) 0, classOfT);
		else if (classOfT.equals(Float.class))
			return getParam(context, param, 0f, classOfT);
		else if (classOfT.equals(Double.class))
			return getParam(context, param, 0d, classOfT);

		// Reached for Integer and for every class not matched above. The Integer 0 default is then
		// cast to classOfT in the four-argument overload. That cast is outside its try block, so a
		// class that Integer cannot be cast to throws ClassCastException to the caller.
		return getParam(context, param, 0, classOfT);
	}

	/**
	 * Returns the stored value of param converted to classOfT, or def when the key is missing, its
	 * value is NULL or the read fails. def is cast first and outside the try, so it must already
	 * be of type classOfT. Booleans come back true only for a stored 1. Any other number reads as
	 * false, so a value written by setParam with true is read back as true. Classes not in the
	 * numeric list are read as strings and cast, so classOfT must accept a String there.
	 */
	public static <T> T getParam(Context context, String param, Object def, Class<T> classOfT) {
		T result = classOfT.cast(def);
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("sys_params_table", new String[] { "value" }, "param=?", new String[] { param }, null, null, null);
				// The NULL check keeps def in place, so a NULL is not read back as a zero or an
				// empty string.
				if (cursor.moveToFirst() && !cursor.isNull(0))
				{
					if (classOfT.equals(Boolean.class))
						result = classOfT.cast(cursor.getInt(0) == 1 ? true : false);
					else if (classOfT.equals(Short.class))
						result = classOfT.cast(cursor.getShort(0));
					else if (classOfT.equals(Integer.class))
						result = classOfT.cast(cursor.getInt(0));
					else if (classOfT.equals(Long.class))
						result = classOfT.cast(cursor.getLong(0));
					else if (classOfT.equals(Float.class))
						result = classOfT.cast(cursor.getFloat(0));
					else if (classOfT.equals(Double.class))
						result = classOfT.cast(cursor.getDouble(0));
					else
						result = classOfT.cast(cursor.getString(0));
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Inserts the caller's ContentValues as they stand into publish_objects. The keys must be
	 * column names of that table, and guid, method and object_id are NOT NULL. Because guid is the
	 * primary key, SQLiteDatabase.insert returns -1 without throwing for a guid that is already
	 * stored. The row is then not added, and the transaction still commits.
	 */
	public static void savePublishObject(Context context, ContentValues val) {
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();
				sql.db.insert("publish_objects", null, val);
				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Deletes the publish_objects row with this guid; an unknown guid deletes nothing and still
	 * commits.
	 */
	public static void removePublishObject(Context context, String guid) {
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();
				sql.db.delete("publish_objects", "guid=?", new String[] { guid });
				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Looks up one category name by id; returns "" when no row matches or the query fails.
	 */
	public static String getEventCategories(Context context, int id) {
		String result = "";
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("event_categories", new String[] { "name" }, "id=?", new String[] { String.valueOf(id) }, null, null, null, "1");
				if (cursor.moveToFirst())
					result = cursor.getString(cursor.getColumnIndex("name"));
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Lists all stored categories except the row with id 0. No ORDER BY is given, so the list
	 * follows the table's own row order.
	 */
	public static List<EventCategory> getEventCategories(Context context) {
		List<EventCategory> result = new ArrayList<EventCategory>();
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("event_categories", new String[] { "*" }, "id!=0", null, null, null, null);
				while (cursor.moveToNext()) {
					EventCategory item = new EventCategory();
					item.id = cursor.getInt(cursor.getColumnIndex("id"));
					item.name = cursor.getString(cursor.getColumnIndex("name"));
					result.add(item);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Upserts each element of a server array into event_categories; elements need "Id" and "Name"
	 * members. A missing member, or one that cannot convert, throws inside the loop. That skips
	 * setTransactionSuccessful, so none of the array is saved. Categories not in the array are
	 * left in the table.
	 */
	public static void setEventCategories(Context context, JsonArray arr) {
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				ContentValues cv = new ContentValues();

				// cv is cleared per element, and id is put only on the insert path, because the
				// update already targets the row by id.
				for (int i = 0; i < arr.size(); i++) {
					cv.clear();

					JsonObject ob = arr.get(i).getAsJsonObject();

					int id = ob.get("Id").getAsInt();
					cv.put("name", ob.get("Name").getAsString());

					Cursor cursor = sql.db.query("event_categories", new String[] { "*" }, "id=?", new String[] { String.valueOf(id) }, null, null, null);
					if (cursor.moveToFirst())
						sql.db.update("event_categories", cv, "id=?", new String[] { String.valueOf(id) });
					else {
						cv.put("id", id);
						sql.db.insert("event_categories", null, cv);
					}
					cursor.close();
				}
				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Same upsert as setEventCategories, writing the array's Id and Name pairs into genres. Genres
	 * absent from the array stay stored.
	 */
	public static void setGenres(Context context, JsonArray arr) {
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				ContentValues cv = new ContentValues();

				for (int i = 0; i < arr.size(); i++) {
					cv.clear();

					JsonObject ob = arr.get(i).getAsJsonObject();

					int id = ob.get("Id").getAsInt();
					cv.put("name", ob.get("Name").getAsString());

					Cursor cursor = sql.db.query("genres", new String[] { "*" }, "id=?", new String[] { String.valueOf(id) }, null, null, null);
					if (cursor.moveToFirst())
						sql.db.update("genres", cv, "id=?", new String[] { String.valueOf(id) });
					else {
						cv.put("id", id);
						sql.db.insert("genres", null, cv);
					}
					cursor.close();
				}
				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Unlike getEventCategories, this keeps every row, including any with id 0, in table order.
	 */
	public static List<GenreItem> getGenres(Context context) {
		List<GenreItem> result = new ArrayList<GenreItem>();
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("genres", new String[] { "*" }, null, null, null, null, null);
				while (cursor.moveToNext()) {
					GenreItem item = new GenreItem();
					item.id = cursor.getInt(cursor.getColumnIndex("id"));
					item.name = cursor.getString(cursor.getColumnIndex("name"));
					result.add(item);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Returns the number of stored genres via COUNT(*); 0 also means the query failed.
	 */
	public static int getGenresCount(Context context) {
		int result = 0;

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("genres", new String[] { "COUNT(*)" }, null, null, null, null, null);
				if (cursor.moveToFirst())
					result = cursor.getInt(0);
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Appends each element's Name and Type to feedback_categoty with plain inserts. The table has
	 * no key, so saving the same array twice stores every entry twice. clearFeedbackCats is the
	 * way to empty the table first. A bad element rolls back the whole batch.
	 */
	public static void setFeedbackCats(Context context, JsonArray arr) {
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				ContentValues cv = new ContentValues();

				for (int i = 0; i < arr.size(); i++) {
					cv.clear();

					JsonObject ob = arr.get(i).getAsJsonObject();

					String name = ob.get("Name").getAsString();
					int type = ob.get("Type").getAsInt();

					cv.put("name", name);
					cv.put("type", type);
					sql.db.insert("feedback_categoty", null, cv);
				}
				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Maps every feedback_categoty row to a FeedbackCategory, in table order.
	 */
	public static List<FeedbackCategory> getFeedbackCategory(Context context) {
		List<FeedbackCategory> result = new ArrayList<FeedbackCategory>();
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("feedback_categoty", new String[] { "*" }, null, null, null, null, null);
				while (cursor.moveToNext()) {
					FeedbackCategory item = new FeedbackCategory();
					item.name = cursor.getString(cursor.getColumnIndex("name"));
					item.type = cursor.getInt(cursor.getColumnIndex("type"));
					result.add(item);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Deletes all feedback_categoty rows in one committed transaction.
	 */
	public static void clearFeedbackCats(Context context) {
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();
				sql.db.delete("feedback_categoty", null, null);
				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Records a booking as a new row; canceled takes its default 0. Neither id nor token is
	 * unique, so repeated calls add repeated rows. datetime is compared as text in
	 * getBookingTimes, so it should use the same "yyyy-MM-dd HH:mm" layout.
	 */
	public static void setBooking(Context context, int id, String token, String datetime) {
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				ContentValues cv = new ContentValues();
				cv.put("id", id);
				cv.put("token", token);
				cv.put("datetime", datetime);
				sql.db.insert("booking_history", null, cv);

				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Sets canceled to 1 on every booking_history row with this token; an unknown token changes
	 * nothing.
	 */
	public static void setBookingCancel(Context context, String token) {
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				ContentValues cv = new ContentValues();
				cv.put("canceled", 1);
				sql.db.update("booking_history", cv, "token=?", new String[] { token });

				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Returns the token of every booking row, canceled ones included, in table order. A token
	 * stored twice appears twice.
	 */
	public static ArrayList<String> getBookingTokens(Context context) {
		ArrayList<String> result = new ArrayList<String>();
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("booking_history", new String[] { "*" }, null, null, null, null, null);
				while (cursor.moveToNext())
					result.add(cursor.getString(cursor.getColumnIndex("token")));
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Returns the datetimes of future, non-canceled bookings for one id, ordered by datetime. The
	 * comparison and the ordering are on text, against now formatted as "yyyy-MM-dd HH:mm". This
	 * works because that layout is zero-padded and runs from year down to minute, so text order
	 * matches time order. The test is strict, so a booking at the current minute is left out. A
	 * stored value in another layout would compare by its characters, not by its time.
	 */
	public static ArrayList<String> getBookingTimes(Context context, int id) {
		ArrayList<String> result = new ArrayList<String>();
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("booking_history",
						new String[] { "datetime" },
						"id=? AND datetime>? AND canceled=0",
						new String[] { String.valueOf(id), VUtils.calendarToString(Calendar.getInstance(), "yyyy-MM-dd HH:mm") },
						null, null,
						"datetime");
				while (cursor.moveToNext())
					result.add(cursor.getString(cursor.getColumnIndex("datetime")));
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Returns the id stored with the first booking row carrying this token, or 0 when none
	 * matches.
	 */
	public static int getCompanyByToken(Context context, String token) {
		int result = 0;

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("booking_history", new String[] { "id" }, "token=?", new String[] { token }, null, null, null, "1");
				if (cursor.moveToFirst())
					result = cursor.getInt(cursor.getColumnIndex("id"));
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Upserts each element's Id, Name and PhonePrefix into countries. PhonePrefix is required
	 * here, since the column is NOT NULL and getAsString needs a member. Any bad element rolls
	 * back the whole array, and countries missing from it stay stored.
	 */
	public static void setCountries(Context context, JsonArray arr) {
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				ContentValues cv = new ContentValues();

				for (int i = 0; i < arr.size(); i++) {
					cv.clear();

					JsonObject ob = arr.get(i).getAsJsonObject();

					int id = ob.get("Id").getAsInt();
					String name = ob.get("Name").getAsString();
					String phonePrefix = ob.get("PhonePrefix").getAsString();

					cv.put("name", name);
					cv.put("phonePrefix", phonePrefix);

					Cursor cursor = sql.db.query("countries", new String[] { "id" }, "id=?", new String[] { String.valueOf(id) }, null, null, null, "1");
					if (cursor.moveToFirst())
						sql.db.update("countries", cv, "id=?", new String[] { String.valueOf(id) });
					else {
						cv.put("id", id);
						sql.db.insert("countries", null, cv);
					}
					cursor.close();
				}
				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Deletes every row of countries; cities keep their country ids.
	 */
	public static void clearCountries(Context context) {
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();
				sql.db.delete("countries", null, null);
				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Maps every countries row to a CountryItem, in table order.
	 */
	public static List<CountryItem> getCountries(Context context) {
		List<CountryItem> result = new ArrayList<CountryItem>();
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("countries", new String[] { "*" }, null, null, null, null, null);
				while (cursor.moveToNext()) {
					CountryItem item = new CountryItem();
					item.id = cursor.getInt(cursor.getColumnIndex("id"));
					item.name = cursor.getString(cursor.getColumnIndex("name"));
					item.phonePrefix = cursor.getString(cursor.getColumnIndex("phonePrefix"));
					result.add(item);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Fills a new CountryItem from the row with this id. When nothing matches, the item is
	 * returned without these fields set. getPhonePrefix tells that case apart by checking id > 0.
	 */
	public static CountryItem getCountry(Context context, int id) {
		CountryItem result = new CountryItem();
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("countries", new String[] { "*" }, "id=?", new String[] { String.valueOf(id) }, null, null, null);
				if (cursor.moveToFirst())
				{
					result.id = cursor.getInt(cursor.getColumnIndex("id"));
					result.name = cursor.getString(cursor.getColumnIndex("name"));
					result.phonePrefix = cursor.getString(cursor.getColumnIndex("phonePrefix"));
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Saves the server's city list. For each element it first stores that city's RuTaxiBrands
	 * through setTaxiBrand, then upserts the city row keyed by Id. All listed members must be
	 * present and convertible, or the loop throws and every city and brand written so far in this
	 * call is rolled back. Cities and brands absent from the array are not deleted.
	 */
	public static void setCities(Context context, JsonArray arr) {
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				ContentValues cv = new ContentValues();

				for (int i = 0; i < arr.size(); i++) {
					cv.clear();

					JsonObject ob = arr.get(i).getAsJsonObject();

					int id = ob.get("Id").getAsInt();
					String name = ob.get("Name").getAsString();
					int country = ob.get("Country").getAsInt();
					int kinohodId = ob.get("KinohodId").getAsInt();
					double latitude = ob.get("Latitude").getAsDouble();
					double longitude = ob.get("Longitude").getAsDouble();
					int ramblerId = ob.get("RamblerId").getAsInt();
					String ruTaxiUrl = ob.get("RuTaxiUrl").getAsString();
					JsonArray taxiBrands = ob.get("RuTaxiBrands").getAsJsonArray();
					String banerBottomUrl = ob.get("BanerBottomMainViewUrl").getAsString();
					String banerStartUrl = ob.get("BanerStartUrl").getAsString();
					int metroExist = ob.get("MetroExist").getAsInt();

					// Runs on the same SqlManager and inside this transaction. An exception it
					// throws lands in the catch below and undoes the whole batch.
					setTaxiBrand(sql, id, taxiBrands);

					cv.put("name", name);
					cv.put("country", country);
					cv.put("kinohodId", kinohodId);
					cv.put("longitude", longitude);
					cv.put("latitude", latitude);
					cv.put("ramblerId", ramblerId);
					cv.put("ruTaxiUrl", ruTaxiUrl);
					cv.put("banerBottomUrl", banerBottomUrl);
					cv.put("banerStartUrl", banerStartUrl);
					cv.put("metroExist", metroExist);

					// The probe selects only id with LIMIT 1, since it only decides between update
					// and insert.
					Cursor cursor = sql.db.query("cities", new String[] { "id" }, "id=?", new String[] { String.valueOf(id) }, null, null, null, "1");
					if (cursor.moveToFirst())
						sql.db.update("cities", cv, "id=?", new String[] { String.valueOf(id) });
					else {
						cv.put("id", id);
						sql.db.insert("cities", null, cv);
					}
					cursor.close();
				}
				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Deletes every cities row; taxi_brand rows for those cities stay in place.
	 */
	public static void clearCities(Context context) {
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();
				sql.db.delete("cities", null, null);
				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Maps every cities row to a CityItem, in table order.
	 */
	public static List<CityItem> getCities(Context context) {
		List<CityItem> result = new ArrayList<CityItem>();
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("cities", new String[] { "*" }, null, null, null, null, null);
				while (cursor.moveToNext()) {
					CityItem item = new CityItem();
					item.id = cursor.getInt(cursor.getColumnIndex("id"));
					item.name = cursor.getString(cursor.getColumnIndex("name"));
					item.country = cursor.getInt(cursor.getColumnIndex("country"));
					item.kinohodId = cursor.getInt(cursor.getColumnIndex("kinohodId"));
					item.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
					item.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
					item.ramblerId = cursor.getInt(cursor.getColumnIndex("ramblerId"));
					item.ruTaxiUrl = cursor.getString(cursor.getColumnIndex("ruTaxiUrl"));
					item.banerBottomUrl = cursor.getString(cursor.getColumnIndex("banerBottomUrl"));
					item.banerStartUrl = cursor.getString(cursor.getColumnIndex("banerStartUrl"));
					result.add(item);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Fills a new CityItem from the row with this id, or returns it unfilled when the id is
	 * unknown. metroExist becomes true for any stored value above 0, so 1 gives true and 0 gives
	 * false.
	 */
	public static CityItem getCity(Context context, int id) {
		CityItem result = new CityItem();
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("cities", new String[] { "*" }, "id=?", new String[] { String.valueOf(id) }, null, null, null, "1");
				if (cursor.moveToFirst())
				{
					result.id = cursor.getInt(cursor.getColumnIndex("id"));
					result.name = cursor.getString(cursor.getColumnIndex("name"));
					result.country = cursor.getInt(cursor.getColumnIndex("country"));
					result.kinohodId = cursor.getInt(cursor.getColumnIndex("kinohodId"));
					result.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
					result.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
					result.ramblerId = cursor.getInt(cursor.getColumnIndex("ramblerId"));
					result.ruTaxiUrl = cursor.getString(cursor.getColumnIndex("ruTaxiUrl"));
					result.banerBottomUrl = cursor.getString(cursor.getColumnIndex("banerBottomUrl"));
					result.banerStartUrl = cursor.getString(cursor.getColumnIndex("banerStartUrl"));
					result.metroExist = cursor.getInt(cursor.getColumnIndex("metroExist")) > 0;
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Answers for the current city only. It returns false when the city has no row or the query
	 * fails, as well as when metroExist is 0.
	 */
	public static boolean getMetroExist(Context context) {
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();
		boolean result = false;
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("cities", new String[] { "metroExist" }, "id=?", new String[] { String.valueOf(cityId) }, null, null, null, "1");
				if (cursor.moveToFirst())
					result = cursor.getInt(0) > 0;
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Finds a city whose name contains the given text, by wrapping it in % for LIKE. With LIMIT 1
	 * and no ORDER BY, the first match in table order wins, and 0 is returned when nothing
	 * matches. SQLite's LIKE ignores case only for ASCII letters, and a % or _ inside name acts as
	 * a wildcard.
	 */
	public static int getCityByName(Context context, String name) {
		int result = 0;
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("cities", new String[] { "*" }, "name LIKE ?", new String[] { "%" + name + "%" }, null, null, null, "1");
				if (cursor.moveToFirst())
					result = cursor.getInt(cursor.getColumnIndex("id"));
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * True when any favorites row has this id, whatever its type.
	 */
	public static boolean inFavorites(Context context, int id)
	{
		boolean result = false;
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("favorites", new String[] { "*" }, "id=?", new String[] { String.valueOf(id) }, null, null, null, "1");
				result = cursor.moveToFirst();
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Upserts one favorite, keyed by id, with its type; calling it again for the same id only
	 * changes the type.
	 */
	public static void setFavorites(Context context, int id, int type)
	{
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				ContentValues cv = new ContentValues();
				cv.put("type", type);

				Cursor cursor = sql.db.query("favorites", new String[] { "*" }, "id=?", new String[] { String.valueOf(id) }, null, null, null);
				if (cursor.moveToFirst())
					sql.db.update("favorites", cv, "id=?", new String[] { String.valueOf(id) });
				else {
					cv.put("id", id);
					sql.db.insert("favorites", null, cv);
				}
				cursor.close();

				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Deletes the favorite with this id, if present.
	 */
	public static void removeFavorites(Context context, int id)
	{
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();
				sql.db.delete("favorites", "id=?", new String[] { String.valueOf(id) });
				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Deletes every favorite stored under this type.
	 */
	public static void removeFavoritesByType(Context context, int type)
	{
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();
				sql.db.delete("favorites", "type=?", new String[] { String.valueOf(type) });
				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Syncs stored showcases of one type in the current city with the server list. Rows of that
	 * type and city whose id is not in showcaseIds are deleted. Each listed id is then inserted
	 * when missing, or has parent_id and type rewritten when present. Kept rows keep their read
	 * flag, so only new rows start unread. companyIds is read in step with showcaseIds, so it
	 * needs at least as many entries. A shorter array throws inside the loop, and the whole sync
	 * rolls back.
	 */
	public static void saveShowcases(Context context, int type, Integer[] showcaseIds, Integer[] companyIds) {
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				ContentValues cv = new ContentValues();
				// The joined ids are spliced into the IN(...) text, while type and city go in as
				// bound arguments.
				sql.db.delete("showcases", "type=? AND city=? AND id NOT IN(" + VUtils.joinArrayToString(showcaseIds) + ")", new String[] { String.valueOf(type), String.valueOf(cityId) });
				
				for (int i = 0; i < showcaseIds.length; i++) {
					int id = showcaseIds[i];
					int parentId = companyIds[i];

					cv.clear();

					// The existence check matches id and city but not type. A row stored under
					// another type with the same id is therefore updated, which moves it to this
					// type.
					Cursor cursor = sql.db.query("showcases", new String[] { "*" }, "id=? AND city=?", new String[] { String.valueOf(id), String.valueOf(cityId) }, null, null, null);
					cv.put("parent_id", parentId);
					cv.put("type", type);
					if (!cursor.moveToFirst()) {
						cv.put("id", id);
						cv.put("city", cityId);
						cv.put("type", type);
						sql.db.insert("showcases", null, cv);
					} else
						sql.db.update("showcases", cv, "id=? AND city=?", new String[] { String.valueOf(id), String.valueOf(cityId) });
					cursor.close();
				}

				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Counts showcases of one type in the current city, read or not.
	 */
	public static int getShowcaseCount(Context context, int type) {
		int result = 0;

		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("showcases", new String[] { "COUNT(*)" }, "type=? AND city=?", new String[] { String.valueOf(type), String.valueOf(cityId) }, null, null, null);
				if (cursor.moveToFirst())
					result = cursor.getInt(0);
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Counts unread showcases in the current city. type 0 switches to counting the listed ids
	 * whatever their type; any other type ignores showcaseIds and counts that type. For example,
	 * with type 2 the array is not used at all.
	 */
	public static int getNewShowcaseCount(Context context, int type, Integer[] showcaseIds) {
		int result = 0;
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor;
				if (type == 0)
					cursor = sql.db.query("showcases", new String[] { "COUNT(*)" }, "id IN(" + VUtils.joinArrayToString(showcaseIds) + ") AND city=? AND read=0", new String[] { String.valueOf(cityId) }, null, null, null);
				else
					cursor = sql.db.query("showcases", new String[] { "COUNT(*)" }, "type=? AND city=? AND read=0", new String[] { String.valueOf(type), String.valueOf(cityId) }, null, null, null);
				if (cursor.moveToFirst())
					result = cursor.getInt(0);
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * True only when the current city has a row for this id with read 0. An id with no row counts
	 * as not new.
	 */
	public static boolean isNewShowcase(Context context, int id) {

		boolean result = false;
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();
		
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("showcases", new String[] { "read" }, "id=? AND city=?", new String[] { String.valueOf(id), String.valueOf(cityId) }, null, null, null, "1");
				if (cursor.moveToFirst())
					result = cursor.getInt(0) == 0;
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Sets read to 1 in the current city. A positive companyId marks the single row whose id
	 * column equals it. Otherwise every row in showcaseIds is marked. Rows are matched by id and
	 * city only, not by type.
	 */
	public static void setReadShowcases(Context context, int companyId, Integer[] showcaseIds) {
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				ContentValues cv = new ContentValues();
				cv.put("read", 1);
				if (companyId > 0)
					sql.db.update("showcases", cv, "id=? AND city=?", new String[] { String.valueOf(companyId), String.valueOf(cityId) });
				else
					sql.db.update("showcases", cv, "id IN(" + VUtils.joinArrayToString(showcaseIds) + ") AND city=?", new String[] { String.valueOf(cityId) });

				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * True when any showcase row has this parent_id. There is no city filter, so rows from every
	 * city count.
	 */
	public static boolean hasShowcaseCompany(Context context, int companyId) {

		boolean result = false;

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("showcases", new String[] { "id" }, "parent_id=?", new String[] { String.valueOf(companyId) }, null, null, null, "1");
				result = cursor.moveToFirst();
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Same sync as saveShowcases for the breakfast table, without a type. Stale ids in the current
	 * city are deleted and missing ids inserted unread. Rows that already exist are left as they
	 * are, so their parent_id is not refreshed. companyIds must be at least as long as
	 * breakfastIds.
	 */
	public static void saveBreakfasts(Context context, Integer[] breakfastIds, Integer[] companyIds) {
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				ContentValues cv = new ContentValues();
				sql.db.delete("breakfast", "city=? AND id NOT IN(" + VUtils.joinArrayToString(breakfastIds) + ")", new String[] { String.valueOf(cityId) });
				for (int i = 0; i < breakfastIds.length; i++) {
					int id = breakfastIds[i];
					int parentId = companyIds[i];

					cv.clear();

					Cursor cursor = sql.db.query("breakfast", new String[] { "*" }, "id=? AND city=?", new String[] { String.valueOf(id), String.valueOf(cityId) }, null, null, null);
					if (!cursor.moveToFirst()) {
						cv.put("id", id);
						cv.put("city", cityId);
						cv.put("parent_id", parentId);
						sql.db.insert("breakfast", null, cv);
					}
					cursor.close();
				}

				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Counts unread breakfasts in the current city. When breakfastIds is given, only those ids are
	 * counted. A null array counts all of them.
	 */
	public static int getNewBreakfastsCount(Context context, Integer[] breakfastIds) {
		int result = 0;
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor;

				if (breakfastIds != null)
					cursor = sql.db.query("breakfast", new String[] { "COUNT(*)" }, "id IN(" + VUtils.joinArrayToString(breakfastIds) + ") AND city=? AND read=0", new String[] { String.valueOf(cityId) }, null, null, null);
				else
					cursor = sql.db.query("breakfast", new String[] { "COUNT(*)" }, "city=? AND read=0", new String[] { String.valueOf(cityId) }, null, null, null);

				if (cursor.moveToFirst())
					result = cursor.getInt(0);
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Counts breakfast rows for the current city, read or not.
	 */
	public static int getBreakfastsCount(Context context) {
		int result = 0;
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("breakfast", new String[] { "COUNT(*)" }, "city=?", new String[] { String.valueOf(cityId) }, null, null, null);
				if (cursor.moveToFirst())
					result = cursor.getInt(0);
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * True only when the current city has a breakfast row for this id that is still unread; a
	 * missing row gives false.
	 */
	public static boolean isNewBreakfast(Context context, int id)
	{
		boolean result = false;
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();
		
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("breakfast", new String[] { "read" }, "id=? AND city=?", new String[] { String.valueOf(id), String.valueOf(cityId) }, null, null, null, "1");
				if (cursor.moveToFirst())
					result = cursor.getInt(0) == 0;
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Marks breakfasts read in the current city. A positive companyId is matched against the id
	 * column as a single row; otherwise the listed breakfastIds are marked.
	 */
	public static void setReadBreakfasts(Context context, int companyId, Integer[] breakfastIds) {
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				ContentValues cv = new ContentValues();
				cv.put("read", 1);

				if (companyId > 0)
					sql.db.update("breakfast", cv, "id=? AND city=?", new String[] { String.valueOf(companyId), String.valueOf(cityId) });
				else
					sql.db.update("breakfast", cv, "id IN(" + VUtils.joinArrayToString(breakfastIds) + ") AND city=?", new String[] { String.valueOf(cityId) });

				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Same sync as saveBreakfasts for businesslunch: stale ids in the current city are removed and
	 * new ones inserted unread. Existing rows keep read and parent_id untouched.
	 */
	public static void saveBusinessLunchs(Context context, Integer[] lunchIds, Integer[] companyIds) {
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				ContentValues cv = new ContentValues();
				sql.db.delete("businesslunch", "city=? AND id NOT IN(" + VUtils.joinArrayToString(lunchIds) + ")", new String[] { String.valueOf(cityId) });
				for (int i = 0; i < lunchIds.length; i++) {
					int id = lunchIds[i];
					int parentId = companyIds[i];

					cv.clear();

					Cursor cursor = sql.db.query("businesslunch", new String[] { "*" }, "id=? AND city=?", new String[] { String.valueOf(id), String.valueOf(cityId) }, null, null, null);
					if (!cursor.moveToFirst()) {
						cv.put("id", id);
						cv.put("city", cityId);
						cv.put("parent_id", parentId);
						sql.db.insert("businesslunch", null, cv);
					}
					cursor.close();
				}

				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Counts unread business lunches in the current city, limited to lunchIds when given, or
	 * across all of them for a null array.
	 */
	public static int getNewBusinessLunchsCount(Context context, Integer[] lunchIds) {
		int result = 0;
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor;

				if (lunchIds != null)
					cursor = sql.db.query("businesslunch", new String[] { "COUNT(*)" }, "id IN(" + VUtils.joinArrayToString(lunchIds) + ") AND city=? AND read=0", new String[] { String.valueOf(cityId) }, null, null, null);
				else
					cursor = sql.db.query("businesslunch", new String[] { "COUNT(*)" }, "city=? AND read=0", new String[] { String.valueOf(cityId) }, null, null, null);

				if (cursor.moveToFirst())
					result = cursor.getInt(0);
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Counts businesslunch rows for the current city, read or not.
	 */
	public static int getBusinessLunchsCount(Context context) {
		int result = 0;
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("businesslunch", new String[] { "COUNT(*)" }, "city=?", new String[] { String.valueOf(cityId) }, null, null, null);
				if (cursor.moveToFirst())
					result = cursor.getInt(0);
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * True only when the current city holds this lunch id with read 0.
	 */
	public static boolean isNewBusinessLunch(Context context, int id)
	{
		boolean result = false;
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("businesslunch", new String[] { "read" }, "id=? AND city=?", new String[] { String.valueOf(id), String.valueOf(cityId) }, null, null, null, "1");
				if (cursor.moveToFirst())
					result = cursor.getInt(0) == 0;
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Marks business lunches read in the current city: the single row with id equal to companyId
	 * when it is positive, else the listed lunchIds.
	 */
	public static void setReadBusinessLunchs(Context context, int companyId, Integer[] lunchIds) {
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();
		
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				ContentValues cv = new ContentValues();
				cv.put("read", 1);

				if (companyId > 0)
					sql.db.update("businesslunch", cv, "id=? AND city=?", new String[] { String.valueOf(companyId), String.valueOf(cityId) });
				else
					sql.db.update("businesslunch", cv, "id IN(" + VUtils.joinArrayToString(lunchIds) + ") AND city=?", new String[] { String.valueOf(cityId) });

				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Syncs articles of one type in the current city. Rows of that type and city not in articleIds
	 * are deleted, and listed ids without a row are inserted with read 0. Existing rows are
	 * untouched, so their read flag survives the sync. Here type is part of both the delete and
	 * the existence check.
	 */
	public static void saveArticles(Context context, Integer[] articleIds, int type) {
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				ContentValues cv = new ContentValues();
				sql.db.delete("articles", "city=? AND type=? AND id NOT IN(" + VUtils.joinArrayToString(articleIds) + ")", new String[] { String.valueOf(cityId), String.valueOf(type) });
				for (Integer id : articleIds) {
					cv.clear();

					Cursor cursor = sql.db.query("articles", new String[] { "*" }, "id=? AND city=? AND type=?", new String[] { String.valueOf(id), String.valueOf(cityId), String.valueOf(type) }, null, null, null);
					if (!cursor.moveToFirst()) {
						cv.put("id", id);
						cv.put("city", cityId);
						cv.put("type", type);
						sql.db.insert("articles", null, cv);
					}
					cursor.close();
				}

				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Counts unread articles of one type in the current city, restricted to articleIds when the
	 * array is not null.
	 */
	public static int getNewArticlesCount(Context context, Integer[] articleIds, int type) {
		int result = 0;
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor;
				if (articleIds != null)
					cursor = sql.db.query("articles", new String[] { "COUNT(*)" }, "id IN(" + VUtils.joinArrayToString(articleIds) + ") AND city=? AND type=? AND read=0", new String[] { String.valueOf(cityId), String.valueOf(type) }, null, null, null);
				else
					cursor = sql.db.query("articles", new String[] { "COUNT(*)" }, "city=? AND type=? AND read=0", new String[] { String.valueOf(cityId), String.valueOf(type) }, null, null, null);
				if (cursor.moveToFirst())
					result = cursor.getInt(0);
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Counts articles of one type in the current city, read or not.
	 */
	public static int getArticlesCount(Context context, int type) {
		int result = 0;
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("articles", new String[] { "COUNT(*)" }, "city=? AND type=?", new String[] { String.valueOf(cityId), String.valueOf(type) }, null, null, null);
				if (cursor.moveToFirst())
					result = cursor.getInt(0);
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Matches id and city but not type. When the same id is stored under both article types, the
	 * first row found decides the answer.
	 */
	public static boolean isNewArticle(Context context, int id) {
		boolean result = false;
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("articles", new String[] { "read" }, "id=? AND city=?", new String[] { String.valueOf(id), String.valueOf(cityId) }, null, null, null, "1");
				if (cursor.moveToFirst())
					result = cursor.getInt(0) == 0;
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Marks articles read in the current city across both types. It marks the single articleId
	 * when it is positive, else every id in articleIds.
	 */
	public static void setReadArticle(Context context, int articleId, Integer[] articleIds) {
		int cityId = ((VApplication)context.getApplicationContext()).getCurrentCityId();

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				ContentValues cv = new ContentValues();
				cv.put("read", 1);

				if (articleId > 0)
					sql.db.update("articles", cv, "id=? AND city=?", new String[] { String.valueOf(articleId), String.valueOf(cityId) });
				else
					sql.db.update("articles", cv, "id IN(" + VUtils.joinArrayToString(articleIds) + ") AND city=?", new String[] { String.valueOf(cityId) });

				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Upserts one city's taxi brands keyed by the pair (city, id). It runs only inside the
	 * caller's open SqlManager and transaction, and takes no lock or close of its own. Each brand
	 * needs Id, Phone and Title. A failure throws out to setCities, which rolls back the whole
	 * city batch.
	 */
	private static void setTaxiBrand(SqlManager sql, int cityId, JsonArray brands) throws Exception {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < brands.size(); i++) {
			JsonObject ob = brands.get(i).getAsJsonObject();
			
			int id = ob.get("Id").getAsInt();
			String phone = ob.get("Phone").getAsString();
			String title = ob.get("Title").getAsString();

			cv.clear();
			cv.put("title", title);
			cv.put("phone", phone);

			Cursor cursor = sql.db.query("taxi_brand", new String[] { "*" }, "city=? AND id=?", new String[] { String.valueOf(cityId), String.valueOf(id) }, null, null, null);
			if (cursor.moveToFirst())
				sql.db.update("taxi_brand", cv, "city=? AND id=?", new String[] { String.valueOf(cityId), String.valueOf(id) });
			else {
				cv.put("city", cityId);
				cv.put("id", id);
				sql.db.insert("taxi_brand", null, cv);
			}
			cursor.close();
		}
	}
	
	/**
	 * Lists the stored brands of one city, copying the title column into the item's name field.
	 */
	public static List<TaxiBrandItem> getTaxiBrands(Context context, int cityId) {
		List<TaxiBrandItem> result = new ArrayList<TaxiBrandItem>();
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("taxi_brand", new String[] { "*" }, "city=?", new String[] { String.valueOf(cityId) }, null, null, null);
				while (cursor.moveToNext()) {
					TaxiBrandItem item = new TaxiBrandItem();
					item.id = cursor.getInt(cursor.getColumnIndex("id"));
					item.name = cursor.getString(cursor.getColumnIndex("title"));
					item.phone = cursor.getString(cursor.getColumnIndex("phone"));
					result.add(item);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}
	
	/**
	 * Returns the phone of the brand with this city and id, or null when none matches. id is bound
	 * as text, and SQLite's integer affinity on the id column lets a numeric string such as "3"
	 * still match.
	 */
	public static String getTaxiBrandPhone(Context context, int cityId, String id) {
		String result = null;
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("taxi_brand", new String[] { "phone" }, "city=? AND id=?", new String[] { String.valueOf(cityId), id }, null, null, null, "1");
				if (cursor.moveToFirst())
					result = cursor.getString(0);
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}
	
	/**
	 * Records which brand an order went to. Both values are strings written into INT columns,
	 * where SQLite stores numeric text as integers. Each call inserts a new row, because id is not
	 * unique here.
	 */
	public static void setTaxiOrder(Context context, String orderId, String brandId) {
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				ContentValues cv = new ContentValues();
				cv.put("id", orderId);
				cv.put("brand_id", brandId);
				sql.db.insert("taxi_orders", null, cv);
					
				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}
	
	/**
	 * Returns the brand_id of the first taxi_orders row with this order id as a string, or null
	 * when the order is unknown.
	 */
	public static String getTaxiBrandByOrder(Context context, String orderId) {
		String result = null;
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("taxi_orders", new String[] { "brand_id" }, "id=?", new String[] { orderId }, null, null, null, "1");
				if (cursor.moveToFirst())
					result = cursor.getString(0);
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}
	
	/**
	 * city_banners is keyed by city id, and its name column holds the banner's url. A city with no
	 * row returns a Banner with no fields set here.
	 */
	public static Banner getCityBanner(Context context, int cityId) {
		Banner result = new Banner();
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("city_banners", new String[] { "*" }, "id=?", new String[] { String.valueOf(cityId) }, null, null, null, "1");
				if (cursor.moveToFirst()) {
					result.url = cursor.getString(cursor.getColumnIndex("name"));
					result.timeout = cursor.getInt(cursor.getColumnIndex("timeout"));
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Writes one column of a city's banner row. field names the column, such as name or timeout,
	 * and value is its text. A missing row is inserted with just id and that column, so the other
	 * column takes its default. For example, setCityBanner(ctx, 5, "timeout", "10") on a new city
	 * stores id 5, timeout 10 and name ''.
	 */
	public static void setCityBanner(Context context, int cityId, String field, String value) {
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				ContentValues cv = new ContentValues();
				cv.put(field, value);

				Cursor cursor = sql.db.query("city_banners", new String[] { "*" }, "id=?", new String[] { String.valueOf(cityId) }, null, null, null);
				if (cursor.moveToFirst()) {
					sql.db.update("city_banners", cv, "id=?", new String[] { String.valueOf(cityId) });
				} else {
					cv.put("id", cityId);
					sql.db.insert("city_banners", null, cv);
				}
				cursor.close();

				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Builds the phone prefix for the current city by looking up its city row and then its
	 * country. A stored phonePrefix of "44" returns "+44". If either row is missing, the id > 0
	 * checks fail and the "+7" fallback is returned.
	 */
	public static String getPhonePrefix(Context context) {
		String result = "+7";

		CityItem city = SqlHelper.getCity(context, ((VApplication)context.getApplicationContext()).getCurrentCityId());
		if (city.id > 0)
		{
			CountryItem country = SqlHelper.getCountry(context, city.country);
			if (country.id > 0)
				result = "+" + country.phonePrefix;
		}

		return result;
	}

	/**
	 * Replaces all presets. Both presets and presets_data are emptied first, then each preset is
	 * written and its item tree stored under its guid. All of this happens in one transaction, so
	 * a failure restores the previous presets. replace is used so two entries sharing a guid leave
	 * only the later one.
	 */
	public static void setPresets(Context context, List<CommonClasses.Preset> presets) {
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();
				sql.db.delete("presets", null, null);
				sql.db.delete("presets_data", null, null);

				ContentValues cv = new ContentValues();
				for (CommonClasses.Preset preset : presets) {
					cv.clear();
					cv.put("guid", preset.guid);
					cv.put("bgImageId", preset.bgImageId);
					cv.put("description1", preset.description1);
					cv.put("description2", preset.description2);
					cv.put("imageId", preset.imageId);
					cv.put("title", preset.title);
					sql.db.replace("presets", null, cv);

					// A preset without items is stored on its own; presets_data then holds no rows
					// for it.
					if (preset.items != null)
						setPresetsData(sql, preset.guid, preset.items);
				}
				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Writes a preset's items depth first. Each row is stored before its group_value children, and
	 * every row in the tree gets the same globalGuid, the preset's guid. Each row's parent comes
	 * from the item itself, not from its place in the tree. It runs inside setPresets' transaction
	 * and has no lock or close of its own.
	 */
	private static void setPresetsData(SqlManager sql, String globalGuid, List<CommonClasses.PresetItem> items) {
		ContentValues cv = new ContentValues();

		for (CommonClasses.PresetItem item : items) {
			cv.clear();
			cv.put("guid", item.guid);
			cv.put("parent", item.parent);
			cv.put("globalGuid", globalGuid);
			cv.put("imageId", item.imageId);
			cv.put("prefillImageId", item.prefillImageId);
			cv.put("title", item.title);
			cv.put("size", item.size);
			cv.put("type", item.type);
			cv.put("value", item.value);
			sql.db.replace("presets_data", null, cv);

			if (item.group_value != null)
				setPresetsData(sql, globalGuid, item.group_value);
		}
	}

	/**
	 * Reads the preset headers only; their items are fetched separately per parent with
	 * getPresetData.
	 */
	public static List<CommonClasses.Preset> getPresets(Context context) {
		List<CommonClasses.Preset> result = new ArrayList<CommonClasses.Preset>();
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("presets", new String[] { "*" }, null, null, null, null, null);
				while (cursor.moveToNext()) {
					CommonClasses.Preset item = new CommonClasses.Preset();
					item.guid = cursor.getString(cursor.getColumnIndex("guid"));
					item.bgImageId = cursor.getInt(cursor.getColumnIndex("bgImageId"));
					item.description1 = cursor.getString(cursor.getColumnIndex("description1"));
					item.description2 = cursor.getString(cursor.getColumnIndex("description2"));
					item.imageId = cursor.getInt(cursor.getColumnIndex("imageId"));
					item.title = cursor.getString(cursor.getColumnIndex("title"));
					result.add(item);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Returns only the direct children of parent. Nested groups need one call per level, passing a
	 * child's guid as the next parent.
	 */
	public static List<CommonClasses.PresetItem> getPresetData(Context context, String parent) {
		List<CommonClasses.PresetItem> result = new ArrayList<CommonClasses.PresetItem>();
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				Cursor cursor = sql.db.query("presets_data", new String[] { "*" }, "parent=?", new String[] { parent }, null, null, null);
				while (cursor.moveToNext()) {
					CommonClasses.PresetItem item = new CommonClasses.PresetItem();
					item.guid = cursor.getString(cursor.getColumnIndex("guid"));
					item.parent = cursor.getString(cursor.getColumnIndex("parent"));
					item.globalGuid = cursor.getString(cursor.getColumnIndex("globalGuid"));
					item.imageId = cursor.getInt(cursor.getColumnIndex("imageId"));
					item.prefillImageId = cursor.getInt(cursor.getColumnIndex("prefillImageId"));
					item.title = cursor.getString(cursor.getColumnIndex("title"));
					item.size = cursor.getInt(cursor.getColumnIndex("size"));
					item.imageId = cursor.getInt(cursor.getColumnIndex("imageId"));
					item.type = cursor.getString(cursor.getColumnIndex("type"));
					item.value = cursor.getString(cursor.getColumnIndex("value"));
					result.add(item);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Rewrites the rows under one parent from view data. Rows whose parent equals globalGuid are
	 * deleted, then each ViewData's source item is written with replace. Each item keeps its own
	 * parent and globalGuid fields, so only items whose parent equals the argument take the place
	 * of the deleted rows. The delete and writes share one transaction.
	 */
	public static void setPresetData(Context context, String globalGuid, List<CommonClasses.ViewData> data) {
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				sql.db.delete("presets_data", "parent=?", new String[] { globalGuid });

				ContentValues cv = new ContentValues();
				for (CommonClasses.ViewData d : data) {
					cv.clear();

					CommonClasses.PresetItem item = d.getSource();

					cv.put("guid", item.guid);
					cv.put("parent", item.parent);
					cv.put("globalGuid", item.globalGuid);
					cv.put("imageId", item.imageId);
					cv.put("prefillImageId", item.prefillImageId);
					cv.put("title", item.title);
					cv.put("size", item.size);
					cv.put("type", item.type);
					cv.put("value", item.value);

					sql.db.replace("presets_data", null, cv);
				}

				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Same rewrite as setPresetData, but takes PresetItem objects directly instead of unwrapping
	 * ViewData.
	 */
	public static void setPresetItems(Context context, String globalGuid, List<CommonClasses.PresetItem> data) {
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();
				sql.db.delete("presets_data", "parent=?", new String[] { globalGuid });

				ContentValues cv = new ContentValues();
				for (CommonClasses.PresetItem item : data) {
					cv.clear();
					cv.put("guid", item.guid);
					cv.put("parent", item.parent);
					cv.put("globalGuid", item.globalGuid);
					cv.put("imageId", item.imageId);
					cv.put("prefillImageId", item.prefillImageId);
					cv.put("title", item.title);
					cv.put("size", item.size);
					cv.put("type", item.type);
					cv.put("value", item.value);

					sql.db.replace("presets_data", null, cv);
				}

				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * True when getPresetItemGuid finds a row, so it depends on the same dashboard preference.
	 */
	public static boolean inDashboard(Context context, int id) {
		return !TextUtils.isEmpty(getPresetItemGuid(context, id));
	}

	/**
	 * Finds the guid of the item whose value equals this id among the children of the dashboard.
	 * The dashboard parent guid comes from the "pref_dashboard_guid" preference, or "" when that
	 * is unset. The id is compared as text, matching how createPresetItem stores it. It returns
	 * null when nothing matches.
	 */
	public static String getPresetItemGuid(Context context, int id) {
		String parent = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_dashboard_guid", "");
		String result = null;

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();

				Cursor cursor = sql.db.query("presets_data", new String[] { "guid" }, "parent=? AND value=?", new String[] { parent, String.valueOf(id) }, null, null, null, "1");
				if (cursor.moveToFirst())
					result = cursor.getString(0);
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.close();
			}
		}

		return result;
	}

	/**
	 * Deletes only the presets_data row with this guid; rows whose parent is this guid are not
	 * touched.
	 */
	public static void removePresetItems(Context context, String guid) {
		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();
				sql.beginTransaction();

				sql.db.delete("presets_data", "guid=?", new String[] { guid });
				
				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}

	/**
	 * Adds a "company" item of size 2 for this id under the dashboard parent. Parent and
	 * globalGuid come from the "pref_dashboard_guid" and "pref_dashboard_preset_guid" preferences.
	 * A fresh random UUID makes replace always insert. The method does not check inDashboard
	 * first, so two calls for the same id store two items, and getPresetItemGuid returns only one
	 * of them.
	 */
	public static void createPresetItem(Context context, int id, String title) {
		String parent, globalGuid;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		parent = preferences.getString("pref_dashboard_guid", "");
		globalGuid = preferences.getString("pref_dashboard_preset_guid", "");

		SqlManager sql = new SqlManager(context);
		synchronized (SqlManager.class) {
			try {
				sql.openDataBase();

				sql.beginTransaction();
				ContentValues cv = new ContentValues();
				cv.put("guid", UUID.randomUUID().toString());
				cv.put("parent", parent);
				cv.put("globalGuid", globalGuid);
				cv.put("imageId", 0);
				cv.put("prefillImageId", 0);
				cv.put("title", title);
				cv.put("size", 2);
				cv.put("type", "company");
				cv.put("value", String.valueOf(id));
				sql.db.replace("presets_data", null, cv);

				sql.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sql.endTransaction();
				sql.close();
			}
		}
	}
}
