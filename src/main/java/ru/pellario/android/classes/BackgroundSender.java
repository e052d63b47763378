/*
 * Queues publications (comments, check-ins, reviews, photos, shares, feedback) and sends them one
 * at a time on a single background thread. Each item is also stored in the publish_objects table,
 * so restoreTasks can re-queue work that never finished. send stores the item, raises a per-kind
 * batch total and releases waitHandle. run takes one permit per item, waits for a network, shows a
 * progress notification, hands the item to processPublish, then blocks on workHandle. Server
 * requests continue in processPublishSocial, which posts to VK, Twitter and Facebook in turn by
 * bit flags. processPublishComplete then records analytics, deletes the row, collects result
 * messages and releases workHandle.
 */
package ru.pellario.android.classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.Cancellable;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

import me.grantland.twitter.AsyncTwitterRunner;
import me.grantland.twitter.TwitterError;
import me.grantland.twitter.TwitterHelper;

import ru.pellario.android.Notifications;
import ru.pellario.android.SqlHelper;
import ru.pellario.android.SqlManager;
import ru.pellario.android.VApplication;
import ru.pellario.android.VUtils;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;

/**
 * Each construction starts its own worker thread with its own queue, so getInstance is the way to
 * share one sender.
 */
public class BackgroundSender implements Runnable {
	static final String TAG = "BackgroundSender";
	/**
	 * Volatile so the unlocked first check in getInstance sees a fully built instance.
	 */
	private static volatile BackgroundSender instance = null;	
	boolean disposed = false;
	/**
	 * Holds one permit per queued item; zero permits after an item finishes means nothing else is
	 * waiting, which run and processPublishComplete treat as the end of a batch.
	 */
	Semaphore waitHandle=new Semaphore(Integer.MAX_VALUE, true);
	/**
	 * Released once per finished item, by processPublishComplete on success or by onClose when no
	 * response came, so run can take the next item.
	 */
	Semaphore workHandle=new Semaphore(Integer.MAX_VALUE, true);
	/**
	 * Concurrent because send runs on callers' threads while run polls on the worker thread.
	 */
	Queue<PublishClass> sendQueue=new ConcurrentLinkedQueue<>();	
	private Thread sendThread;
	Context context;
	/**
	 * The in-flight server request, kept so dispose can cancel it; cleared when the request
	 * completes.
	 */
	private Cancellable cancellable;
	
	/**
	 * One entry per kind finished in the current batch, turned into broadcasts and emptied by
	 * sendMessages.
	 */
	List<Message> resultMessages = new ArrayList<>();

	/**
	 * Number of items of each kind queued in the current batch, shown as the total in "N of M"
	 * notifications; reset by run when the batch ends. Feedback has no counter.
	 */
	int allCountCOMMENT = 0;
	int allCountCHEKIN = 0;
	int allCountREVIEW = 0;				
	int allCountPHOTO = 0;
	int allCountSHARE = 0;
	
	/**
	 * Both semaphores start at zero so the worker's first acquire blocks until send releases a
	 * permit.
	 */
	public BackgroundSender(Context context) {
		this.context = context;
		waitHandle.drainPermits();
		workHandle.drainPermits();
			
		sendThread = new Thread(this);
		sendThread.start();
	}

	/**
	 * Double-checked creation; only the context of the first call is kept, later context arguments
	 * are ignored.
	 */
	public static BackgroundSender getInstance(Context context) {
		if (instance==null)
		synchronized (BackgroundSender.class) {
			if (instance==null) instance = new BackgroundSender(context);
		}
		
		return instance;
	}

	/**
	 * After this, the next getInstance builds a new sender with a new thread and an empty queue.
	 */
	public static void onDestroy() {
		if (instance!=null) instance.dispose();
		instance = null;
	}


	/**
	 * Re-queues every stored row with addToDb false, so rows are not written a second time.
	 * Because it goes through send, restored items also raise the batch totals. Rows whose method
	 * matches no known kind are skipped. Database access is guarded by the SqlManager class lock;
	 * errors are printed and the database is closed in finally.
	 */
	public void restoreTasks() {
        SqlManager sqlManager = new SqlManager(context);
        
        synchronized (SqlManager.class) {
	        try
	        {
	        	sqlManager.openDataBase();
	        	
	        	// All columns, with no filter or ordering, so the queue follows the order in which
	        	// the table returns rows.
	        	Cursor cr = sqlManager.db.query("publish_objects", new String[]{"*"}, null, null, null, null, null);
	        	
	        	while (cr.moveToNext()) {
	        		
	        		String method = cr.getString(cr.getColumnIndex("method"));
	        		PublishClass pc = null;
	        		
	        		if (CommentPublish.COMMENT.equals(method))
	        			pc = new CommentPublish(cr);
	        		else if (ChekinPublish.CHEKIN.equals(method))
	        			pc = new ChekinPublish(cr);	        		
	        		else if (ReviewPublish.REVIEW.equals(method))
	        			pc = new ReviewPublish(cr);	        		
	        		else if (PhotoPublish.PHOTO.equals(method))
	        			pc = new PhotoPublish(cr);
	        		else if (SharePublish.SHARE.equals(method))
	        			pc = new SharePublish(cr);
	        		else if (FeedbackPublish.FEEDBACK.equals(method))
	        			pc = new FeedbackPublish(cr);
	        		
	        		if (pc!=null) 
	        			send(pc, false);
	        	}
	        	
	        	cr.close();
	        }
	        catch (Exception e) { e.printStackTrace(); }
	        finally { sqlManager.close(); }
        }
	}
	
	/**
	 * Public entry point: the item is always persisted before it is queued.
	 */
	public void send(PublishClass pc){
		send(pc, true);
	}
	
	/**
	 * The database write comes first so a queued item survives a restart. Counting and enqueueing
	 * are synchronized on this, like run's end-of-batch reset; without the lock, an increment
	 * landing between that check and the reset would be zeroed, and its item would show a wrong
	 * total.
	 */
	private void send(PublishClass pc, boolean addToDb){
		if (addToDb) {
	        ContentValues cv = new ContentValues();
	        
	        pc.saveToValues(cv);
			SqlHelper.savePublishObject(context, cv);
		}
		
		synchronized (this) {
		if (CommentPublish.COMMENT.equals(pc.method))
			allCountCOMMENT++;
		else if (ChekinPublish.CHEKIN.equals(pc.method))
			allCountCHEKIN++;
		else if (ReviewPublish.REVIEW.equals(pc.method))
			allCountREVIEW++;
		else if (PhotoPublish.PHOTO.equals(pc.method))
			allCountPHOTO++;
		else if (SharePublish.SHARE.equals(pc.method))
			allCountSHARE++;		
		
		// Added before the permit is released, so the worker's acquire is matched by an item to
		// poll.
		sendQueue.add(pc);
		waitHandle.release();
		}
	}
	
	/**
	 * Queued items dropped here stay in the database, because only processPublishComplete removes
	 * rows. The two releases and the interrupt wake the worker from whichever acquire or sleep it
	 * is blocked in.
	 */
	public void dispose() {
		Log.v(TAG, "dispose");
		this.disposed = true;
		
		try { sendQueue.clear(); } catch (Exception e){ e.printStackTrace(); }
		if (cancellable!=null) {
			cancellable.cancel();
			cancellable = null;
		}
		waitHandle.release();
		workHandle.release();
		try {
			if (sendThread!=null) {
				sendThread.interrupt();
				sendThread = null;
			}
		}catch (Exception e) { e.printStackTrace(); }

	}
	
	/**
	 * The indexes count each kind's position within the current batch. For example, three comments
	 * queued together give allCountCOMMENT 3, and successive items show 1, 2 and 3 of 3.
	 */
	public void run() {		
		int commentIndex = 0;
		int checkinIndex = 0;
		int reviewIndex = 0;				
		int photoIndex = 0;
		int shareIndex = 0;				
        int allCount = 0;
        
        while (!this.disposed) {
        	// Ждём новое событие
        	try {
        		// Interruption is ignored here; the disposed check below decides whether to stop.
        		waitHandle.acquire();
			} catch (InterruptedException e) { }
        	
        	// Проверка - а не вышли ли
        	if (this.disposed) break;
        	
        	// ждём появления соединения
        	while(VApplication.isOffline(context) && !this.disposed) {
        		Log.v(TAG, "wait network...");
        		try {
					Thread.sleep(30000); // усыпим поток, позже проверим ещё
				} catch (InterruptedException e) { e.printStackTrace(); }
			}
        		
        	// Вытаскиваем из очереди 
        	PublishClass pp = sendQueue.poll();
        	
        	Log.v(TAG, "size: " + sendQueue.size() + " " + waitHandle.availablePermits());
        	
        	// проверка - может мы уже проснулись только по dispose()	
        	if (this.disposed) break;
        	        	
        	// Items of another kind (feedback) get index 0 and total 1.
        	if (pp!=null) {
        		if (CommentPublish.COMMENT.equals(pp.method)) {
        			commentIndex++;
        			allCount = allCountCOMMENT;
        		}
        		else
        		if (ChekinPublish.CHEKIN.equals(pp.method)) {
        			checkinIndex++;
        			allCount = allCountCHEKIN;
        		}
        		else
        		if (ReviewPublish.REVIEW.equals(pp.method)) {
        			reviewIndex++;
        			allCount = allCountREVIEW;
        		}
        		else
        		if (PhotoPublish.PHOTO.equals(pp.method)) {
        			photoIndex++;
        			allCount = allCountPHOTO;
        		}
        		else
        		if (SharePublish.SHARE.equals(pp.method)) {
        			shareIndex++;
        			allCount = allCountSHARE;	
        		}
        		else {
        			allCount = 1;
        		}
        		
        		// The same method chain picks which index to pass as the item's position.
        		processPublish(pp, 
        				CommentPublish.COMMENT.equals(pp.method) ? commentIndex
        			  : ChekinPublish.CHEKIN.equals(pp.method) ? checkinIndex
        			  : ReviewPublish.REVIEW.equals(pp.method) ? reviewIndex
        			  : PhotoPublish.PHOTO.equals(pp.method) ? photoIndex
        			  : SharePublish.SHARE.equals(pp.method) ? shareIndex
        			  : 0, allCount);
        		
        		// ждём завершения работы обработчика
            	try {
            		// processPublish returns as soon as the request is started, so this wait is
            		// what keeps items strictly one at a time.
            		workHandle.acquire();
    			} catch (InterruptedException e) { }
            		        	
            	// проверка - может мы уже проснулись только по dispose()	
            	if (this.disposed) break;
            	
            	Log.v(TAG, "process complete");
            	
            	// No permits left on waitHandle means nothing more is queued, so the batch is
            	// over: hide the notification and reset every counter so the next batch numbers
            	// from 1 again. The summaries are broadcast by processPublishComplete, as onClose
            	// may wake this thread before the item's message is counted.
            	synchronized (this) {
            	// Example: with two items queued, waitHandle holds 2 permits. Taking the first
            	// leaves 1, so no reset. Taking the second leaves 0, so after it finishes the
            	// notification is cleared and all counters return to 0.
            	if (waitHandle.availablePermits()==0) {
            		
            		sendStopProcess();

            		allCountCOMMENT = 0;
            		allCountCHEKIN = 0;
            		allCountREVIEW = 0;				
            		allCountPHOTO = 0;
            		allCountSHARE = 0;		
            		
            		commentIndex = 0;
            		checkinIndex = 0;
            		reviewIndex = 0;				
            		photoIndex = 0;
            		shareIndex = 0;	
            	}
            	}
        		
        	}
        	
        	// Задержка в 1 секунду перед следующим запросом к серверу 
        	try {
				// Spaces consecutive items by one second, even after a null poll.
				Thread.sleep(1000);
			} catch (InterruptedException e) { e.printStackTrace(); }
        }
        
        
        Log.v(TAG, "Runnable finish");
	}
	
	/**
	 * Shares skip the API server and go straight to the social networks.
	 */
	private void processPublish(final PublishClass pp, final int index, final int allCount){		
		if (this.disposed) return;
		
		sendStartProcess(pp.method, index, allCount);
		
		// соц. сеть шарит без API сервера
		if (SharePublish.SHARE.equals(pp.method)) {
			processPublishSocial(pp);
			return;
		}		
		
		cancellable = VAPIServer.request(new AsyncConnectCallback(context) {

			@Override
			public JsonObject getRequest() {
                JsonObject result = new JsonObject();
                
                result.addProperty("IdAuth", getAuthId());
                result.addProperty("Platform", getPlatform());
                
                JsonArray parameters = new JsonArray();
                
                if (CommentPublish.COMMENT.equals(pp.method)) {
                	parameters.add(new JsonPrimitive("pid:" + pp.object_id));
                	parameters.add(new JsonPrimitive("text:" + pp.value1));
                	
                    result.addProperty("Request", "putcomment");
                }
                else
                if (ChekinPublish.CHEKIN.equals(pp.method)) {
                	parameters.add(new JsonPrimitive("place:" + pp.object_id));
                	parameters.add(new JsonPrimitive("date:" + pp.value2));
                	parameters.add(new JsonPrimitive("comment:" + pp.value1));
                	
                    result.addProperty("Request", "checkin_v1");
                }
                else
                if (ReviewPublish.REVIEW.equals(pp.method)) {
                	parameters.add(new JsonPrimitive("cid:" + pp.object_id));
                	parameters.add(new JsonPrimitive("mrk:" + pp.value2));
                	parameters.add(new JsonPrimitive("txt:" + pp.value1));
                	
                    result.addProperty("Request", "putcompanyreview");
                }
                else
                if (PhotoPublish.PHOTO.equals(pp.method)) {
                	parameters.add(new JsonPrimitive("id:" + pp.object_id));
                	// The file path in value2 is passed to VUtils.convertImageToBase64Resize with
                	// 640.0, and the result is sent as the img value.
                	parameters.add(new JsonPrimitive("img:" + VUtils.convertImageToBase64Resize(pp.value2, 640.0)));
                	parameters.add(new JsonPrimitive("comment:" + pp.value1));
                	
                    result.addProperty("Request", "putimage_v1");
                }
                else
                if (FeedbackPublish.FEEDBACK.equals(pp.method)) {
                	
                	// The city is read from the application when the request is built, not stored
                	// with the item, so a restored feedback uses the city current at sending time.
                	parameters.add(new JsonPrimitive("city:" + ((VApplication)BackgroundSender.this.context.getApplicationContext()).getCurrentCityId()));
                	parameters.add(new JsonPrimitive("appver:" + pp.value_default));
                	parameters.add(new JsonPrimitive("text:" + pp.value1));
                	parameters.add(new JsonPrimitive("from:" + pp.value2));
                	parameters.add(new JsonPrimitive("cat:" + pp.value3));
                	// An empty attach value is sent when no image path was given.
                	parameters.add(new JsonPrimitive("attach:" + (pp.value4!=null ? VUtils.convertImageToBase64Resize(pp.value4, 640.0) : "")));
                	
                    result.addProperty("Request", "feedback");
                }

                
                result.add("Parameters", parameters);
                result.addProperty("ApplicationType",0);
                
                return result;
			}
			
			// Set when the server answers. onClose releases workHandle only when this is false,
			// because the answered path releases it later in processPublishComplete; releasing in
			// both places would leave an extra permit and let run skip waiting on the next item.
			boolean completed = false;
			
			@Override
			public void callCompleted(JsonObject json) {
				completed = true;
				super.callCompleted(json);
			}
			
			@Override
			protected void onClose() {
				// With no answer, the row stays in the database, no result message is counted, and
				// the worker moves on.
				if (!completed) workHandle.release();
			}
			
			@Override
			public void onError(String error) {
			}
			
			@Override
			public void onCompleted(final JsonObject result) {
				// The server call is done, so dispose has nothing left to cancel.
				cancellable = null;
				processPublishSocial(pp);
			}
		});
	}
	
	/**
	 * Works through the selected networks one per call. Each branch starts one post and returns,
	 * and its callback sets that network's bit in social_processed and calls this method again.
	 * Example: social 6 posts to VK; the callback makes social_processed 2; the next call posts to
	 * Twitter, giving 6; the next finds bit 8 unset and completes. Errors also set the bit, so
	 * each network is tried once. social_processed is not saved or loaded with the row, so a
	 * restored item starts with no network marked.
	 */
	private void processPublishSocial(final PublishClass pp) {
		if (this.disposed) return;
		
		
   		// VK
		boolean mustSend = VUtils.checkBits(pp.social, (int)Math.pow(2,1)); // =2
		boolean processed = VUtils.checkBits(pp.social_processed, (int)Math.pow(2,1));			

		if (mustSend && !processed) {
			Log.v(TAG, "send VK" );

			// The text is value1, or value_default when value1 is empty, followed by a fixed
			// trailer. value4, the object link or the share text, goes in as attachments.
			VKRequest post = VKApi.wall().post(VKParameters.from("message", 
						((!TextUtils.isEmpty(pp.value1))? pp.value1 : pp.value_default) +
						"\n-\nДобавлено с помощью приложения Выбирай\nhttp://app.example/", "attachments",pp.value4));

			post.executeWithListener(new VKRequest.VKRequestListener() {
				private static final long serialVersionUID = 7051420858409553737L;

				@Override
				public void onComplete(VKResponse  response) {
					Log.v(TAG, "onComplete " + response.json.toString());

					pp.social_processed |= (int)Math.pow(2,1);
					processPublishSocial(pp);
				}
				@Override
				public void onError(VKError error) {				
					pp.social_processed |= (int)Math.pow(2,1);
					processPublishSocial(pp);
				}
			});

			return;
		}


   		// Twitter
		mustSend = VUtils.checkBits(pp.social, (int)Math.pow(2,2)); // =4
		processed = VUtils.checkBits(pp.social_processed, (int)Math.pow(2,2));			

		if (mustSend && !processed) {
			Log.v(TAG, "send Twitter" );

			// The tweet is the same chosen text, a space, and value4.
			AsyncTwitterRunner.sendTweet(TwitterHelper.getInstance(), (!TextUtils.isEmpty(pp.value1) ? pp.value1 : pp.value_default) + " " + pp.value4, new AsyncTwitterRunner.RequestListener() {		   			
		   			@Override public void onTwitterError(TwitterError e) { 		   				
		   				pp.social_processed |= (int)Math.pow(2,2);
		   				processPublishSocial(pp);
		   			}
		   	        @Override public void onError(Exception e) { 
		   	        	pp.social_processed |= (int)Math.pow(2,2);
		   				processPublishSocial(pp);
		   			}
		   	        @Override public void onComplete() {
		   				pp.social_processed |= (int)Math.pow(2,2);
		   				processPublishSocial(pp);
		   			}
		   	});
			
			return;
		}
		
		// Facebook
		mustSend = VUtils.checkBits(pp.social, (int)Math.pow(2,3)); // =8
		processed = VUtils.checkBits(pp.social_processed, (int)Math.pow(2,3));			
		
		if (mustSend && !processed) {
			Log.v(TAG, "send Facebook" );
			
			Bundle params = new Bundle();
			params.putString("message", 
					((!TextUtils.isEmpty(pp.value1)) ? pp.value1 : pp.value_default) + 
					"\n-\nДобавлено с помощью приложения Выбирай\nhttp://app.example/");
			
			params.putString("link", pp.value4);
			
			
			// Posts to the feed of the account behind the current Facebook access token.
			GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed", params, HttpMethod.POST, new GraphRequest.Callback() {					
				  @Override
				  public void onCompleted(GraphResponse response) {
					  	pp.social_processed |= (int)Math.pow(2,3);
					  	
				        Log.v(TAG, "fp post " + response);
				        
						try {
							// Only checks that the response has an id; a failure is just logged.
							response.getJSONObject().getString("id");
						} catch (Exception e) {
							Log.i(TAG, "JSON error " + e.getMessage());
						}
						
						FacebookRequestError error = response.getError();
						if (error != null) {
							Log.v(TAG, "fp post error " + error.getErrorMessage());
						}
						
						processPublishSocial(pp);
				    }					
				});
			
			// Runs on the calling thread and returns only after the callback, including its
			// recursive next step, has run.
			request.executeAndWait();
						
			return;
		}	
		
		// Reached once every selected network bit is marked, or at once when social is 0.
		processPublishComplete(pp);
	}
	
	// окончание обработки процесса
	private void processPublishComplete(PublishClass pp) {
		if (this.disposed) return;
		
		sendStopProcess();
		
		VApplication vApp = ((VApplication)context.getApplicationContext());
        
    	// One analytics event per kind, with the object id as value; feedback sends none.
    	if (CommentPublish.COMMENT.equals(pp.method))
    		vApp.getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("Функции").setAction("comment_add").setLabel("Добавление комментария").setValue(pp.object_id).build());
    	else
    	if (ChekinPublish.CHEKIN.equals(pp.method))
			vApp.getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("Функции").setAction("chekin").setLabel("Чекин").setValue(pp.object_id).build());
    	else
    	if (ReviewPublish.REVIEW.equals(pp.method))
			vApp.getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("Функции").setAction("review_add").setLabel("Добавление отзыва").setValue(pp.object_id).build());
    	else
    	if (PhotoPublish.PHOTO.equals(pp.method))
			vApp.getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("Функции").setAction("photo_add").setLabel("Загрузка фотографий").setValue(pp.object_id).build());
    	else
    	if (SharePublish.SHARE.equals(pp.method))
			vApp.getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("Функции").setAction("share").setLabel("Рекоммендация друзьям").setValue(pp.object_id).build());
		
		boolean messageFound = false;
		
		// данные для сообщения
		for (Message message : resultMessages) {
			if (message.method.equals(pp.method)) {
				message.count++;
				message.updateMessage();
				messageFound = true;
				break;
			}
		}
		
		if (!messageFound) resultMessages.add(new Message(pp.method));
		
		SqlHelper.removePublishObject(context, pp.guid); // удаляем задачу из БД
		if (waitHandle.availablePermits()==0) sendMessages(); // the batch is over
		workHandle.release(); // отправляем сигнал обработчику, что можно дальше работать
	}

	// отправка сообщения в бродкаст
	private void sendMessages() {
		if (this.disposed) return;
		
		for (Message message : resultMessages) {
			Intent intent = new Intent(this.context.getPackageName() + ".PUBLISH_BROADCAST");
			intent.putExtra("message", message.message);
			context.sendBroadcast(intent);
		}
		
		resultMessages.clear();
	}	
	
	/**
	 * No text is chosen for feedback, so message stays null for it and is passed on as it is.
	 */
	private void sendStartProcess(String method, int index, int allCount) {
		if (this.disposed) return;
		
		String message = null;
		
		if (CommentPublish.COMMENT.equals(method))
			message = String.format("Отправка комментария (%d из %d)", index, allCount);
		else if (ChekinPublish.CHEKIN.equals(method))
			message = String.format("Отправка чекина (%d из %d)", index, allCount);
		else if (ReviewPublish.REVIEW.equals(method))
			message = String.format("Отправка отзыва (%d из %d)", index, allCount);
		else if (PhotoPublish.PHOTO.equals(method))
			message = String.format("Отправка фотографий (%d из %d)", index, allCount);	
		else if (SharePublish.SHARE.equals(method))
			message = String.format("Отправка рекоммендации друзьям (%d из %d)", index, allCount);	
		
		Notifications.showUpdateNotification(context, message);
	}
	
	private void sendStopProcess() {
		if (this.disposed) return;
		
		Notifications.cancelUpdateNotification(context);
	}	
	
	// ####### Service classes

	private static class Message {
		String method;
		int count = 1;
		String message = "";
		
		public Message(String method, String message) {
			this.method = method;
			this.message = message;
		}
		
		public Message(String method) {
			this(method, ""); 
			updateMessage();
		}

		// текст сообщения зависит от количества опубликованных объектов
		void updateMessage() {
			if (CommentPublish.COMMENT.equals(method))
				message = (count > 1 ? "Ваши комментарии добавлены" : "Ваш комментарий добавлен");
			else if (ChekinPublish.CHEKIN.equals(method))
				message = (count > 1 ? "Ваши чекины добавлены" : "Ваш чекин добавлен");
			else if (ReviewPublish.REVIEW.equals(method))
				message = (count > 1 ? "Ваши отзывы добавлены" : "Ваш отзыв добавлен");		
			else if (PhotoPublish.PHOTO.equals(method))
				message = (count > 1 ? "Ваши изображения добавлены" : "Ваше изображение добавлено");
			else if (SharePublish.SHARE.equals(method))
				message = (count > 1 ? "Ваши рекоммендации опубликованы" : "Ваша рекоммендация опубликована");	
			else if (FeedbackPublish.FEEDBACK.equals(method))
				message = (count > 1 ? "Ваши отзывы отправлены" : "Ваш отзыв отправлен");	
		}
	}	
	
	// ####### Publish Classes
	
	public static abstract class PublishClass
	{
		static final String COMMENT = "comment";
		static final String CHEKIN = "chekin";
		static final String REVIEW = "review";
		static final String PHOTO = "photo";
		static final String SHARE = "share";
		static final String FEEDBACK = "feedback";
		
		/**
		 * Random UUID that identifies the stored row, used to delete it after completion.
		 */
		String guid;
		String method;

		int object_id;
		String value1;
		String value2;
		String value3;
		String value4;
		String value_default; // текст по умолчанию в чекине или версия приложения для фидбека

		/**
		 * Bit mask of networks to post to: 2 VK, 4 Twitter, 8 Facebook.
		 */
		int social;
		/**
		 * Bits of networks already tried for this item, in the same layout as social.
		 */
		int social_processed = 0;
		
		/**
		 * Used implicitly by each subclass's Cursor constructor, which then fills every field
		 * through loadFromCursor.
		 */
		private PublishClass() {}

		public PublishClass(String method) {
			this.guid = UUID.randomUUID().toString();
			this.method = method;
		}
		
		public void loadFromCursor(Cursor cr) {			
			this.guid = cr.getString(cr.getColumnIndex("guid"));
			this.method = cr.getString(cr.getColumnIndex("method"));
			
			this.object_id = cr.getInt(cr.getColumnIndex("object_id"));
			this.value1 = cr.getString(cr.getColumnIndex("value1"));
			this.value2 = cr.getString(cr.getColumnIndex("value2"));
			this.value3 = cr.getString(cr.getColumnIndex("value3"));
			this.value4 = cr.getString(cr.getColumnIndex("value4"));
			this.value_default = cr.getString(cr.getColumnIndex("value_default"));
			
			this.social = cr.getInt(cr.getColumnIndex("social"));
		}
		
		public void saveToValues(ContentValues cv) {
	        cv.put("guid", guid);
	        cv.put("method", method);

	        cv.put("object_id", object_id);
	        cv.put("value1", value1);
	        cv.put("value2", value2);
	        cv.put("value3", value3);
	        cv.put("value4", value4);
	        cv.put("value_default", value_default);
	        
	        cv.put("social", social);
		}
	}	
	
	/**
	 * value1 holds the comment text and value4 the object link used in social posts.
	 */
	public static class CommentPublish extends PublishClass {
		
		public CommentPublish(Cursor cr) {
			loadFromCursor(cr);
		}
		
		public CommentPublish(int id, String text, int social) {
			super(COMMENT);

			this.object_id = id;
			this.value1 = text;
			this.value4 = VApplication.getObjectLink(id);
			this.social = social;
		}	
	}
	
	/**
	 * value1 is the comment, value2 the date; value_default replaces an empty comment in social
	 * posts.
	 */
	public static class ChekinPublish extends PublishClass {
		
		public ChekinPublish(Cursor cr) {
			loadFromCursor(cr);
		}
		
		public ChekinPublish(int id, String date, String comment, int social) {
			super(CHEKIN);

			this.object_id = id;
			this.value1 = comment;
			this.value2 = date;
			this.value4 = VApplication.getObjectLink(id);
			this.value_default = "Я здесь";
			this.social = social;
		}	
	}
	
	/**
	 * value2 holds the marks, sent to the server as mrk.
	 */
	public static class ReviewPublish extends PublishClass {
		
		public ReviewPublish(Cursor cr) {
			loadFromCursor(cr);
		}
		
		public ReviewPublish(int id, String marks, String comment, int social) {
			super(REVIEW);

			this.object_id = id;
			this.value1 = comment;
			this.value2 = marks;
			this.value4 = VApplication.getObjectLink(id);
			this.social = social;
		}	
	}
	
	/**
	 * value2 is the image path; social stays 0, so after the upload the item completes without
	 * social posts.
	 */
	public static class PhotoPublish extends PublishClass {
		
		public PhotoPublish(Cursor cr) {
			loadFromCursor(cr);
		}
		
		public PhotoPublish(int id, String path, String comment) {
			super(PHOTO);

			this.object_id = id;
			this.value1 = comment;
			this.value2 = path;
		}	
	}
	
	/**
	 * value4 carries the social text used as the VK attachment, the tweet suffix and the Facebook
	 * link; object_id stays 0.
	 */
	public static class SharePublish extends PublishClass {
		
		public SharePublish(Cursor cr) {
			loadFromCursor(cr);
		}
		
		public SharePublish(String commentFrom, String socialText, int social) {
			super(SHARE);

			this.value1 = commentFrom;
			this.value4 = socialText;
			this.social = social;
		}	
	}	
	
	/**
	 * value4 is an optional image path and value_default the app version; social stays 0.
	 */
	public static class FeedbackPublish extends PublishClass {
		
		public FeedbackPublish(Cursor cr) {
			loadFromCursor(cr);
		}
		
		public FeedbackPublish(String text, String from, String category, String path, String appVersion) {
			super(FEEDBACK);

			this.value1 = text;
			this.value2 = from;
			this.value3 = category;
			this.value4 = path;
			this.value_default = appVersion;
		}	
	}
}
