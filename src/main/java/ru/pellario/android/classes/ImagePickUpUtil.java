/*
 * Lets the user take an image with a camera app or pick one from a gallery app. openMediaSelector
 * asks the package manager for every activity that handles image capture or image content, and
 * builds one explicit intent per activity. It lists them in a dialog with their icons and labels.
 * Choosing a row starts that intent for result with REQUEST_IMAGE, from the Fragment or Activity
 * that opened the selector. getImage later turns the returned Intent into a file path. It reads
 * the MediaStore data column for a returned URI, or saves a returned camera bitmap as a JPEG file.
 */
package ru.pellario.android.classes;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.pellario.android.R;
import ru.pellario.android.VUtils;

public class ImagePickUpUtil {
    /**
     * Request code the caller matches in onActivityResult before passing the result Intent to
     * getImage.
     */
    public final static int REQUEST_IMAGE = 3333;

    public static void openMediaSelector(Activity activity) {
        // The cast picks the private Object overload, which keeps the original object so the
        // result goes back to it.
        openMediaSelector((Object)activity);
    }

    public static void openMediaSelector(Fragment fragment) {
        openMediaSelector((Object)fragment);
    }

    /**
     * context must be a Fragment or an Activity; getContext casts anything else to Activity.
     */
    private static void openMediaSelector(final Object context) {
        // Фильтр для создания изображений
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Фильтр для выбора изображений
        final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");

        List<ResolveInfo> listGallery;
        List<ResolveInfo> listCamera;

        List<Intent> intentList = new ArrayList<>();
        List<ResolveInfo> resolveInfoList = new ArrayList<>();

        PackageManager pm = getContext(context).getPackageManager();

        listCamera = pm.queryIntentActivities(cameraIntent, 0);

        // intentList and resolveInfoList grow together, so dialog row N launches intentList entry
        // N. Camera apps come first, gallery apps after them.
        for (ResolveInfo res : listCamera) {
            final Intent intent = new Intent(cameraIntent);
            // An explicit component makes the chosen row start exactly that app, with no system
            // chooser.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intentList.add(intent);
            resolveInfoList.add(res);
        }

        listGallery = pm.queryIntentActivities(galleryIntent, 0);

        for (ResolveInfo res : listGallery) {
            Intent intent = new Intent(galleryIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intentList.add(intent);
            resolveInfoList.add(res);
        }

        openDialog(context, intentList, resolveInfoList);
    }

    private static Context getContext(Object context) {
        // For a Fragment this is its hosting activity, which is null while the fragment is
        // detached.
        return context instanceof Fragment ? ((Fragment)context).getActivity() : (Activity)context;
    }

    private static void openDialog(final Object context, final List<Intent> intentList, List<ResolveInfo> resolveInfoList) {
        Context c = getContext(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.AppAlertDialogStyle);
        builder.setTitle(R.string.take_image_from);
        ListAdapter adapter = buildAdapter(getContext(context), resolveInfoList);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // item is the adapter position, which is valid here because the two lists share
                // indices.
                Intent intent = intentList.get(item);

                // Starting from the fragment sends the result to the fragment's own
                // onActivityResult.
                if (context instanceof Fragment) {
                    ((Fragment)context).startActivityForResult(intent, REQUEST_IMAGE);
                } else {
                    ((Activity)context).startActivityForResult(intent, REQUEST_IMAGE);
                }
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private static ArrayAdapter<ResolveInfo> buildAdapter(final Context context, final List<ResolveInfo> activitiesInfo) {

        return new ArrayAdapter<ResolveInfo>(context, R.layout.intent_listview_row, R.id.title, activitiesInfo) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter reuses convertView and sets the title text; both title and icon
                // are then set from the ResolveInfo.
                View v = super.getView(position, convertView, parent);
                ResolveInfo info = activitiesInfo.get(position);
                ((ImageView) v.findViewById(R.id.icon)).setImageDrawable(info.loadIcon(context.getPackageManager()));
                ((TextView) v.findViewById(R.id.title)).setText(info.loadLabel(context.getPackageManager()).toString());
                return v;
            }
        };
    }

    /**
     * Returns null when the Intent carries neither a URI nor a "data" bitmap, or when reading or
     * saving fails.
     */
    public static String getImage(Context context, Intent data) {
        String result = null;

        Bundle extras = data.getExtras();
        Uri mImageCaptureUri = data.getData();

        // A returned URI takes precedence over any bitmap in the extras.
        if (mImageCaptureUri != null) {
            try {
                String[] projection = { MediaStore.Images.Media.DATA };
                Cursor cursor = context.getContentResolver().query(mImageCaptureUri, projection, null, null, null);

                try {
                    // An empty cursor leaves result null.
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(projection[0]));
                    }
                } finally {
                    cursor.close();
                }

            } catch (Exception e) {
                // Any failure in the lookup leaves result null.
                e.printStackTrace();
            }
        } else if (extras != null && extras.containsKey("data")) {
            // Картинка получена с камеры

            Bitmap bmp = (Bitmap) extras.getParcelable("data");

            if (bmp != null) {
                // The file name is added straight after this path, so the path has to end with a
                // separator.
                String path = VUtils.getFilePath(context);
                try {
                    // Формат файла jpg с имнем "IMG_{date}.jpg"
                    result = path + "IMG_" + VUtils.calendarToString(Calendar.getInstance(), "yyyyMMdd_HHmmss") + ".jpg";

                    FileOutputStream outStream = new FileOutputStream(result);
                    // Quality 100 is the highest JPEG quality setting.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                    outStream.flush();
                    outStream.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v("ImagePickUpUtil", "Ошибка получения изображения " + bmp);
                    // Reset so the caller never gets the path of a file that may not have been
                    // fully written.
                    result = null;
                }
            }
        }

        Log.v("ImagePickUpUtil", "getImage " + result);

        return result;
    }
}
