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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSenderTest {

    private final Context context = RuntimeEnvironment.getApplication();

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
        restarted.restoreTasks();
        assertEquals(1, restarted.allCountCOMMENT);
    }
}
