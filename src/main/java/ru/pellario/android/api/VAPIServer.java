/*
 * Gives the app two background thread pools and the way API calls are made over a raw socket.
 * request connects to the host from VApplication.getApiAddress() on port 80, and the
 * AsyncConnectCallback it is given builds the JSON request in getRequest and handles onCompleted
 * or onError. companyIsFake, favoriteAdd and favoriteRemove each wrap request with a fixed request
 * name and one id parameter, and report the result with a toast. The shared instance holds a fixed
 * pool for work and a growing pool for callbacks, and both get their threads from
 * VApiThreadFactory.
 */
package ru.pellario.android.api;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.SimpleFuture;
import com.nostra13.universalimageloader.core.assist.deque.LinkedBlockingDeque;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pellario.android.R;
import ru.pellario.android.VApplication;

public class VAPIServer {

    /**
     * Volatile is needed for the double-checked locking in getInstance, so that another thread
     * cannot see a reference to an object that is only partly built.
     */
    private static volatile VAPIServer instance;

    private static final int threadPoolSize = 5;

    /**
     * Work threads run one step above Thread.NORM_PRIORITY (5), and callback threads run at 5
     * (threadPriority - 1).
     */
    private static final int threadPriority = 6;

    /**
     * A fixed pool of five threads; its deque has no bound, so extra tasks wait in line instead of
     * being rejected.
     */
    private Executor taskExecutor;
    /**
     * A cached pool that makes new threads on demand and reuses idle ones, so callbacks never wait
     * behind work in taskExecutor.
     */
    private Executor taskDistributor;

    /**
     * Returns singleton class instance
     */
    public static VAPIServer getInstance() {
        // The first check skips the lock once the instance exists; the second check, under the
        // lock, makes sure two threads that both saw null create only one instance.
        if (instance == null) {
            synchronized (VAPIServer.class) {
                if (instance == null) {
                    instance = new VAPIServer();
                }
            }
        }
        return instance;
    }

    /**
     * The constructor is public, so other instances can be made beside the singleton, each with
     * its own pools and each moving the factory's pool counter forward.
     */
    public VAPIServer() {
        LinkedBlockingDeque<Runnable> deque = new LinkedBlockingDeque<Runnable>();
        // Core and maximum size are equal, so the pool stays at five threads and the zero
        // keep-alive has no effect.
        taskExecutor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 0L, TimeUnit.MILLISECONDS, deque,
                new VApiThreadFactory(threadPriority, "vas-pool-"));
        taskDistributor = Executors.newCachedThreadPool(new VApiThreadFactory(threadPriority - 1, "vas-pool-d-"));
    }

    public void asyncExecute(Runnable r) {
        taskExecutor.execute(r);
    }

    public void fireCallback(Runnable r) {
        taskDistributor.execute(r);
    }

    /**
     * Returns the connect future so the caller can cancel it. A failed connection is reported
     * through callback.callError here; what happens on success is left to the callback.
     */
    public static Cancellable request(final AsyncConnectCallback callback) {
        Cancellable f = AsyncServer.getDefault().connectSocket(VApplication.getApiAddress(), 80, callback);
        // The cast depends on connectSocket returning a SimpleFuture at runtime.
        SimpleFuture sf = (SimpleFuture) f;
        sf.setCallback(new FutureCallback<AsyncSocket>() {
            @Override
            public void onCompleted(Exception e, AsyncSocket asyncSocket) {
                if (e != null) {
                    e.printStackTrace();
                    callback.callError("Ошибка подключения!");
                }
            }
        });
        return f;
    }

    /**
     * Sends a "companyisfake" request for one company and confirms by toast; an Activity is needed
     * here for the toasts.
     */
    public static void companyIsFake(final Activity context, final int id) {
        request(new AsyncConnectCallback(context) {
            @Override
            public JsonObject getRequest() {
                JsonArray params = new JsonArray();
                // Parameters are "key:value" strings, so id 42 is sent as "cid:42".
                params.add(new JsonPrimitive("cid:" + id));
                JsonObject json = new JsonObject();
                json.addProperty("Request", "companyisfake");
                json.addProperty("IdAuth", getAuthId());
                json.addProperty("Platform", getPlatform());
                json.add("Parameters", params);
                json.addProperty("ApplicationType", 0);
                return json;
            }

            @Override
            public void onError(String message) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCompleted(JsonObject response) {
                Toast.makeText(context, R.string.request_sended, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Adds item id to favourites with an "ids:" parameter. On success it shows a toast, logs an
     * analytics event and calls callback; on error it shows only the message.
     */
    public static void favoriteAdd(final Context context, final int id, final CompletedCallback callback) {
        request(new AsyncConnectCallback(context) {
            @Override
            public JsonObject getRequest() {
                JsonArray params = new JsonArray();
                params.add(new JsonPrimitive("ids:" + id));
                JsonObject json = new JsonObject();
                json.addProperty("Request", "favoriteadd");
                json.addProperty("IdAuth", getAuthId());
                json.addProperty("Platform", getPlatform());
                json.add("Parameters", params);
                json.addProperty("ApplicationType", 0);
                return json;
            }

            @Override
            public void onError(String message) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCompleted(JsonObject response) {
                // The cast needs the application context to be VApplication; the event value
                // carries the item id.
                Toast.makeText(context, R.string.added_fav, Toast.LENGTH_LONG).show();
                ((VApplication)context.getApplicationContext()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Функции").setAction("favorite_add")
                        .setLabel("Добавлено в избранное").setValue(id).build());
                // callback must not be null; it is called with null only after success and is
                // never called on error.
                callback.onCompleted(null);
            }
        });
    }

    /**
     * Mirrors favoriteAdd with the "favoriteremove" request, a removal toast and the
     * "favorite_remove" event.
     */
    public static void favoriteRemove(final Context context, final int id, final CompletedCallback callback) {
        request(new AsyncConnectCallback(context) {
            @Override
            public JsonObject getRequest() {
                JsonArray params = new JsonArray();
                params.add(new JsonPrimitive("ids:" + id));
                JsonObject json = new JsonObject();
                json.addProperty("Request", "favoriteremove");
                json.addProperty("IdAuth", getAuthId());
                json.addProperty("Platform", getPlatform());
                json.add("Parameters", params);
                json.addProperty("ApplicationType", 0);
                return json;
            }

            @Override
            public void onError(String message) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCompleted(JsonObject response) {
                Toast.makeText(context, R.string.remove_fav, Toast.LENGTH_LONG).show();
                ((VApplication)context.getApplicationContext()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Функции").setAction("favorite_remove")
                        .setLabel("Удалено из избранного").setValue(id).build());
                callback.onCompleted(null);
            }
        });
    }

    /**
     * Builds named, non-daemon threads at a fixed priority for the two pools above.
     */
    static class VApiThreadFactory implements ThreadFactory {

        /**
         * Static, so it is shared by every factory and each factory gets its own number. For the
         * first VAPIServer built, with no earlier factory, the work factory is 1 and the callback
         * factory is 2, which gives thread names like "vas-pool-1-thread-1" and
         * "vas-pool-d-2-thread-1".
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;
        private final int threadPriority;

        VApiThreadFactory(int threadPriority, String threadNamePrefix) {
            this.threadPriority = threadPriority;
            // New threads join the thread group of whoever built the factory.
            group = Thread.currentThread().getThreadGroup();
            namePrefix = threadNamePrefix + poolNumber.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 lets the platform choose its default.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            // A new thread takes its daemon state from the thread that creates it, so it is set
            // back to non-daemon here.
            if (t.isDaemon()) t.setDaemon(false);
            t.setPriority(threadPriority);
            return t;
        }
    }
}
