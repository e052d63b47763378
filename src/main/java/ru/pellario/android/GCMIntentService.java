/*
 * Handles Google Cloud Messaging callbacks. Registration events pass the device id to
 * GCMUtilities, which sends it to the server along with the saved database and user ids. Each
 * incoming message with non-empty "message" text becomes a system notification that opens
 * MainActivity. The push extras go to MainActivity both as intent extras and as query parameters
 * of a data URI. Error and deleted-message callbacks only log.
 */
package ru.pellario.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // используется, если id отправителя не указан при создании
        super("YOUR_GCM_SENDER_ID");
    }

    
    public GCMIntentService(String senderId) {
        super(senderId);
    }

    /**
     * Returns the same constant as the no-argument constructor and never reads the id passed to
     * the other constructor.
     */
    @Override
	protected String[] getSenderIds(Context context) {
		return new String[]{"YOUR_GCM_SENDER_ID"};
	}

	/**
     * Вызов метода происходит в случае об успешной регистрации устройства
     * */
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.v(TAG, "Device registered: regId = " + registrationId);
        // Both ids default to 0 when not yet saved, and then 0 is sent for them. The
        // registered-on-server flag is set only when GCMUtilities.register gets a completed
        // response.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int dbId = settings.getInt("pref_database_id", 0);
        int userId = settings.getInt("pref_user_id", 0);
        GCMUtilities.register(context, registrationId, dbId, userId);
    }

    /**
     * Вызов метода в случае удаления регистрационного идентификатора устройства.
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.v(TAG, "Device unregistered");
        // GCMUtilities.unregister only clears the local registered-on-server flag, and no request
        // reaches the server.
        GCMUtilities.unregister(context, registrationId);
    }

    /**
     * При получении push уведомления
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.v(TAG, "Received message");
        if (intent == null || context == null)
            return;
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;
        
        String message = extras.getString(GCMUtilities.EXTRA_MESSAGE);
        
        // Every extra is logged, including pushes that are dropped below for lacking message text.
        for (String key : extras.keySet()) {
        	Log.v(TAG, "Extras " + key + " = " + extras.get(key));        	
		}

        if (TextUtils.isEmpty(message))
        	return;
        
        // notifies user
        generateNotification(context, message, extras);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.v(TAG, "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.v(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.v(TAG, "Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Показ уведомлений
     * */
    public static void generateNotification(Context context, String message, Bundle extras) {
        //по нажатию открывается MainActivity с параметрами уведомления
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
        	return;
        
        // A notification is keyed by this tag plus the fixed id R.string.app_name. A push with a
        // new vb_message_id adds a notification. A push with a repeated id replaces the earlier
        // one, and so do any two pushes without an id, since both are tagged with the package
        // name.
        String tag = extras != null ? extras.getString(GCMUtilities.EXTRA_MESSAGE_ID, context.getPackageName()) : context.getPackageName();
        
        CharSequence title = context.getString(R.string.app_name);
        
        //Подготовка bunble для intent
        Uri data = null;
        if (extras != null)
        {
        	Uri.Builder builder = new Uri.Builder(); 
        	// Each extra becomes a query parameter, for example message=Hi. Intent equality
        	// compares the data URI but not extras, so pushes with different extras get separate
        	// PendingIntents under request code 0 instead of rewriting one with
        	// FLAG_UPDATE_CURRENT.
        	builder.scheme("data");
            for (String key : extras.keySet()) {
            	builder.appendQueryParameter(key, extras.get(key).toString());
    		}
            data = builder.build();
        }
        
        Intent appIntent = new Intent(context, MainActivity.class);
        appIntent.setAction(GCMUtilities.ACTION_MESSAGE);
        appIntent.setData(data); //данные из uri 
        if (extras != null)
        	appIntent.putExtras(extras); // данные из bundle
        // If MainActivity is already in the task, the activities above it are closed and that
        // instance receives the intent instead of a new one being created.
        appIntent.setFlags(  
                Intent.FLAG_ACTIVITY_SINGLE_TOP 
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setTicker(message)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true);
        
        notificationManager.notify(tag, R.string.app_name, builder.build());
    }
}
