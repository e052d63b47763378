package ru.pellario.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.util.Base64;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.JsonElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the app: flags, image URLs, dates, lists, keyboard, files and the
 * encoding of stored credentials.
 */
public class VUtils {
    /**
     * The API server's date format.
     */
    private static final String API_DATE_FORMAT = "dd.MM.yyyy HH:mm:ss";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private VUtils() {
    }

    /**
     * @return whether every bit of mask is set in value, e.g. (48, 48) is true and (16, 48) false
     */
    public static boolean checkBits(int value, int mask) {
        return (value & mask) == mask;
    }

    /**
     * The URL of an image on the image server: the root (pref_images_url), the image id, the size
     * suffix (see classes.ImgSize, "" for the full image) and ".jpg", e.g. root + "5.r640x320.jpg".
     */
    public static String getImageUrl(String root, int imageId, String size) {
        if (root == null) {
            root = "";
        }
        if (root.length() > 0 && !root.endsWith("/")) {
            root += "/";
        }
        return root + imageId + (size != null ? size : "") + ".jpg";
    }

    /**
     * @return the time in the API's format, dd.MM.yyyy HH:mm:ss
     */
    public static String calendarToString(Calendar calendar) {
        return calendarToString(calendar, API_DATE_FORMAT);
    }

    public static String calendarToString(Calendar calendar, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(calendar.getTime());
    }

    /**
     * @param millis time since the epoch
     */
    public static String timeToString(long millis, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * @return the parsed time, or the current time when text is empty or does not match format
     */
    public static Calendar stringToCalendar(String text, String format) {
        Calendar calendar = Calendar.getInstance();
        if (text == null || text.length() == 0) {
            return calendar;
        }
        try {
            calendar.setTime(new SimpleDateFormat(format, Locale.getDefault()).parse(text));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    /**
     * Rewrites a date or time from one format to another, e.g. "09:30:00" from HH:mm:ss to HH:mm
     * gives "09:30".
     *
     * @return the rewritten text, or text itself when it does not match fromFormat
     */
    public static String convertDateFormat(String text, String fromFormat, String toFormat) {
        if (text == null) {
            return "";
        }
        try {
            Date date = new SimpleDateFormat(fromFormat, Locale.getDefault()).parse(text);
            return new SimpleDateFormat(toFormat, Locale.getDefault()).format(date);
        } catch (ParseException e) {
            return text;
        }
    }

    /**
     * @return today's day of the week, 1 for Monday to 7 for Sunday (as the API's WeekDay)
     */
    public static int getDayOfWeek() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return (day + 5) % 7 + 1;
    }

    public static String joinArrayToString(Object[] items) {
        return joinArrayToString(items, ",");
    }

    /**
     * @return the items' strings joined by separator, e.g. "1,2,3"
     */
    public static String joinArrayToString(Object[] items, String separator) {
        return joinArrayToString(Arrays.asList(items), separator);
    }

    public static String joinArrayToString(Collection<?> items) {
        return joinArrayToString(items, ",");
    }

    public static String joinArrayToString(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * @return the number in text, or 0 when it is not one
     */
    public static int tryParseInt(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Turns the line breaks of API text into HTML breaks, for Html.fromHtml and web views.
     */
    public static String convertHtml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("\r\n", "\n").replace("\n", "<br/>");
    }

    /**
     * @return the app's version code, or 0 when it cannot be read
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Encodes a stored credential (Base64 of its UTF-8 bytes); dec reverses it.
     */
    public static String enc(String text) {
        if (text == null) {
            return "";
        }
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
    }

    /**
     * @return the text enc encoded, or "" when encoded is empty or not enc's output
     */
    public static String dec(String encoded) {
        if (encoded == null || encoded.length() == 0) {
            return "";
        }
        try {
            return new String(Base64.decode(encoded, Base64.NO_WRAP), UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * @return the bytes sent to the API server for a request: its JSON text in UTF-8
     */
    public static byte[] jsonToBytes(JsonElement json) {
        return json.toString().getBytes(UTF_8);
    }

    /**
     * Finds a view by id in the CoordinatorLayout that holds container (e.g. the main screen's
     * R.id.btnMain).
     *
     * @return the view, or null when container is null, is not inside a CoordinatorLayout, or
     * there is no such view
     */
    public static View findInCoordinatorLayout(View container, int id) {
        View view = container;
        while (view != null && !(view instanceof CoordinatorLayout)) {
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return view != null ? view.findViewById(id) : null;
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focuses view and opens the keyboard for it, once its window (e.g. a dialog just shown) is up.
     */
    public static void showKeyboard(Activity activity, final View view) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        view.post(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public static void toClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /**
     * @return the folder for the app's photos and screenshots, ending with a separator
     */
    public static String getFilePath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * Draws view into a JPEG file at path.
     *
     * @return the file, or null when it could not be written
     */
    public static File makeScreenshot(View view, String path) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(path);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            bitmap.recycle();
            closeQuietly(out);
        }
    }

    /**
     * Reads the image at path, scales it down so that its longer side is at most maxSize pixels,
     * and encodes it as Base64 JPEG, as the API takes images.
     *
     * @return the Base64 text, or "" when the file is not a readable image
     */
    public static String convertImageToBase64(String path) {
        return convertImageToBase64Resize(path, Double.MAX_VALUE);
    }

    public static String convertImageToBase64Resize(String path, double maxSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return "";
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return "";
        }
        double scale = maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) Math.round(bitmap.getWidth() * scale),
                    (int) Math.round(bitmap.getHeight() * scale), true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * @return the UTF-8 text of an asset, or "" when it cannot be read
     */
    public static String loadAssetsData(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
