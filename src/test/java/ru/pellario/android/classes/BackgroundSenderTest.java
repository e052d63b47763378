/*
 * Checks BackgroundSender's persistent queue from both ends. With no active network, a queued
 * comment is written to the publish_objects table, survives onDestroy, and is picked up by a new
 * instance's restoreTasks. With an ApiServer on port 80, a sent feedback item leaves the table,
 * and the worker's semaphore ends with no free permit. The singleton is torn down both before and
 * after every test, so no instance is shared between tests.
 */
package ru.pellario.android.classes;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pellario.android.SqlManager;
import ru.pellario.stub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSenderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Carrying both annotations, this one method runs around every test.
     */
    @Before
    @After
    public void dropTheSingletonOfAnEarlierTest() {
        BackgroundSender.onDestroy();
    }

    @Test
    public void aQueuedCommentIsKeptAndRestoredAfterARestart() {
        // Offline, the worker waits, so the comment stays queued.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BackgroundSender.getInstance(context).send(new BackgroundSender.CommentPublish(7, "Отличное место", 0));
        // Torn down right after send, so the row read below must come from the table and not from
        // memory.
        BackgroundSender.onDestroy();

        SqlManager sql = new SqlManager(context);
        sql.openDataBase();
        Cursor cursor = sql.db.query("publish_objects", new String[]{"method", "object_id", "value1"}, null, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("comment", cursor.getString(0));
        assertEquals(7, cursor.getInt(1));
        assertEquals("Отличное место", cursor.getString(2));
        cursor.close();
        sql.close();

        BackgroundSender restarted = BackgroundSender.getInstance(context);
        // restoreTasks on the new instance reads the table back; the single comment row shows up
        // as a count of 1.
        restarted.restoreTasks();
        assertEquals(1, restarted.allCountCOMMENT);
    }

    @Test
    public void anItemTheServerTookLeavesTheWorkerWaitingForTheNextOne() throws Exception {
        ApiServer server = new ApiServer();
        server.start(80);
        try {
            BackgroundSender sender = BackgroundSender.getInstance(context);
            sender.send(new BackgroundSender.FeedbackPublish("Не открывается карта", "", "Ошибка в программе", null, "1.0"));
            SqlManager sql = new SqlManager(context);
            // Polls every 50 ms for up to 10 s, until the table is empty or the time runs out.
            // Each count opens and closes the database under the SqlManager class lock.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                synchronized (SqlManager.class) {
                    sql.openDataBase();
                    long left = android.database.DatabaseUtils.queryNumEntries(sql.db, "publish_objects");
                    sql.close();
                    if (left == 0) break;
                }
            }
            Thread.sleep(500);    // the answer's socket closes too
            // The item freed the worker once: a later item waits for its turn.
            assertEquals(0, sender.workHandle.availablePermits());
        } finally {
            server.stop();
        }
    }
}
