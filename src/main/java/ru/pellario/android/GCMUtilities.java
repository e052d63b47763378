package ru.pellario.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Calendar;

import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;

/**
 * Utilities for device registration.
 */
public class GCMUtilities {
	
    /**
     * Static helpers that set up GCM and tell the server which token belongs to which user and
     * database.
     */
    static final String TAG = "GCMUtilities";

    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_MESSAGE_TYPE = "vb_message_type";
    public static final String EXTRA_MESSAGE_ID = "vb_message_id";
    public static final String ACTION_MESSAGE = "intent.action.gcm.MESSAGE";
    
    
    public static final String EXTRA_TYPE_EVENT = "2";
    public static final String EXTRA_TYPE_COMPANY = "3";
    public static final String EXTRA_TYPE_ARTICLE = "4";

    /**
     * Appended to the package name to form the broadcast action that init's receiver listens for.
     */
    public static final String DISPLAY_MESSAGE_ACTION = ".DISPLAY_MESSAGE";
    
    
    /**
     * Инициализация GCM
     * @param context - контекст
     * @param displayMessageReceiver - приемник сообщений DISPLAY_MESSAGE, может быть null
     */
    public static boolean init(Context context, BroadcastReceiver displayMessageReceiver)
    {
    	// Returns false when no database is chosen (pref_database_id is 0) or the device or
    	// manifest check fails. Once the receiver is registered, it returns true even if GCM
    	// registration then throws.
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    	int dbId = settings.getInt("pref_database_id", 0);
    	int userId = settings.getInt("pref_user_id", 0);
        // Без выбранной базы регистрацию не выполняем
		if (dbId == 0)
			return false;
    		
		//Framework check
        try {
			// Any exception here stops init before the receiver is registered. onDestroy catches
			// the error from unregistering a receiver that was never registered.
			GCMRegistrar.checkDevice(context);
			//Manifest check
            GCMRegistrar.checkManifest(context);
		} catch (Exception e) {
			e.printStackTrace();
			return false; 
		}
        // регистрируем приемник push уведомлений
        if (displayMessageReceiver != null)
        	context.registerReceiver(displayMessageReceiver, new IntentFilter(context.getApplicationInfo().packageName + DISPLAY_MESSAGE_ACTION));
        
        try {
        	final String regId = GCMRegistrar.getRegistrationId(context);
        	Log.v(TAG, "regId " + regId);
        	// An existing token is sent again on every init, so the server gets the current dbId
        	// and userId. A new token reaches the server later, through onRegistered.
        	if (TextUtils.isEmpty(regId)) {
                // Scenario: was never registered
        		GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
        	} else {
                // Scenario: already registered, send the id to the server again
        		GCMUtilities.register(context, regId, dbId, userId);
            }
		} catch (Exception e) {
			// Registration errors are only printed, because the receiver is already registered and
			// the result stays true.
			e.printStackTrace();
		}
		return true;
    }

    /**
     * Дерегестрируем приемник и освобождаемся от GCM
     */
    public static void onDestroy(Context context, BroadcastReceiver displayMessageReceiver) {
    	try {
            // Any exception is logged. If unregisterReceiver throws, GCMRegistrar.onDestroy is
            // skipped.
            if (displayMessageReceiver != null) {
                context.unregisterReceiver(displayMessageReceiver);
            }
            
    		GCMRegistrar.onDestroy(context);
    	}
        catch (Exception ex) {
        	Log.e(TAG, "onDestroy Error" + ex.getMessage());
        }
    }
    /**
     * Регистрация устройства на сервере, чтобы сервер знал куда отправлять push сообщения
     * */
    public static void register(final Context context, final String regId, final int dbId, final int userId) {
		Log.v(TAG, "registering device (regId = " + regId + ")");
        // The request is asynchronous. Only a completed response marks the device as registered on
        // the server. On error the flag is left unchanged.
        VAPIServer.request(new AsyncConnectCallback(context) {

            @Override
            public JsonObject getRequest() {
            	Calendar c = Calendar.getInstance();
                JsonArray params = new JsonArray();
                params.add(new JsonPrimitive("token:" + regId));
                params.add(new JsonPrimitive("user_id:" + userId));
                params.add(new JsonPrimitive("city_id:" + dbId));
                params.add(new JsonPrimitive("gmt:" + (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET))/1000/60/60));

                JsonObject request = new JsonObject();
                request.addProperty("Request", "androidtoken_v1");
                request.addProperty("Platform", getPlatform());
                request.add("Parameters", params);
                request.addProperty("ApplicationType", 0);
                return request;
            }

			@Override
			public void onError(String error) {				
			}

			@Override
			public void onCompleted(JsonObject object) {
				GCMRegistrar.setRegisteredOnServer(getContext(), true);
			}
        });
    }

    /**
     * Дерегистрация устройства от push уведомлений 
     */
    public static void unregister(final Context context, final String regId) {
    	Log.v(TAG, "unregistering device (regId = " + regId + ")");
    	// No request is sent to the server here. Only the local flag is cleared before GCM
    	// unregistration, which is asked for only while an id is held: onUnregistered calls this
    	// after the id is cleared, and asking again would bring another onUnregistered.
    	GCMRegistrar.setRegisteredOnServer(context, false);
    	if (!TextUtils.isEmpty(GCMRegistrar.getRegistrationId(context)))
            GCMRegistrar.unregister(context);
    }
}
