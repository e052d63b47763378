/*
 * Lets the user pick images from the device's external MediaStore and returns their file paths as
 * a String[] extra "output" on the launching Intent. refreshInternal reads the paths, newest taken
 * first, into PictureItem objects that PicturesAdapter shows in a grid. A plain tap returns that
 * one image at once. When the launching intent sets "MULTIPLE", a long press starts multi-select
 * mode: after that, taps toggle a selection, the menu item's title shows the count, and choosing
 * it returns every checked path. Each PictureItem keeps the holder it was last bound to, so a
 * toggle can restyle the visible cell directly.
 */
package ru.pellario.android;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PhotoSelectActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = "PhotoSelectActivity";

    /**
     * allowMultiple comes from the launching intent; modeMultipleActive turns true on the first
     * long press and is never reset.
     */
    boolean allowMultiple = false;
    boolean modeMultipleActive = false;

    MenuItem menuItem;

    SwipeRefreshLayout swipeRefreshLayout;
    GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_gallery_layout);

        // Stays false when the launching intent lacks the extra.
        allowMultiple = getIntent().getBooleanExtra("MULTIPLE", allowMultiple);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Выберите изображения");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swlGallery);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);

        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.v(TAG, "onItemClick " + position);

                PictureItem item = (PictureItem) adapterView.getItemAtPosition(position);

                // For position 0 the item's holder is re-pointed at the tapped view's own controls
                // before the checked style is applied.
                if (modeMultipleActive) {

                    item.isCheched = !item.isCheched;
                    if (position == 0) {
                        item.holder.setControls(view);
                    }
                    item.updateViewHolder();

                    updateSelectedItems();
                } else {
                    // Writes the result into the same Intent the activity was started with and
                    // returns it with RESULT_OK.
                    getIntent().putExtra("output", new String[] { item.url });
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }
        });

        if (allowMultiple) {
            // Long press is only wired when multiple selection is allowed; returning true consumes
            // the press so no click follows it.
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Log.v(TAG, "onItemLongClick " + position);

                    PictureItem item = (PictureItem) adapterView.getItemAtPosition(position);
                    item.isCheched = !item.isCheched;
                    if (position == 0) {
                        item.holder.setControls(view);
                    }
                    item.updateViewHolder();

                    modeMultipleActive = true;
                    updateSelectedItems();

                    return true;
                }
            });
        }
        refreshInternal();
    }

    /**
     * Counts checked items by scanning every adapter item. For example, 3 checked gives "Готово
     * (3)". It relies on menuItem, which is set in onCreateOptionsMenu.
     */
    private void updateSelectedItems() {
        ListAdapter adapter = gridView.getAdapter();
        int cnt = 0;
        for (int i = 0; i < adapter.getCount(); i++ ) {
            PictureItem item = (PictureItem) adapter.getItem(i);
            if (item.isCheched) {
                cnt++;
            }
        }

        if (cnt > 0) {
            menuItem.setTitle("Готово (" + cnt + ")");
        } else {
            menuItem.setTitle("Готово");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_select_menu, menu);
        menuItem = menu.findItem(R.id.itPickPhoto);
        // In single mode the pick item stays in the menu but is hidden, so only taps can return a
        // result.
        if (!allowMultiple) {
            menu.findItem(R.id.itPickPhoto).setVisible(false);
        }
        return true;
    }

    /**
     * Every menu item, the Up button included, closes the screen. Only the pick item with at least
     * one checked image sets a result; otherwise the caller gets the default RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.itPickPhoto) {
            ArrayList<String> url = new ArrayList<>();

            ListAdapter adapter = gridView.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++ ) {
                PictureItem pi = (PictureItem) adapter.getItem(i);

                if (pi.isCheched) {
                    url.add(pi.url);
                }
            }

            if (url.size() != 0) {
                getIntent().putExtra("output", url.toArray(new String[url.size()]));
                setResult(RESULT_OK, getIntent());
            }
        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // After 1000 ms the query runs synchronously between the two setRefreshing calls, and
        // finally turns the spinner off even if the query throws.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                try {
                    refreshInternal();
                } finally {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }, 1000);
    }

    private void refreshInternal() {
        ArrayList<PictureItem> list = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID};

        // _ID is projected but only DATA is read; rows come newest DATE_TAKEN first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");

        while (cursor.moveToNext()) {
            String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            PictureItem item = new PictureItem();
            item.url = data;
            list.add(item);
        }
        cursor.close();

        // Each refresh creates new PictureItems, so any earlier checked state is dropped.
        gridView.setAdapter(new PicturesAdapter(this, list));
    }


    private class PicturesAdapter extends ArrayAdapter<PictureItem> {

        PicturesAdapter(Context context, List<PictureItem> items) {
            super(context, R.layout.select_picture_item, items);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            PictureItem item = getItem(position);

            // A holder is created once per new cell and kept as its tag; recycled cells reuse it.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.select_picture_item, parent, false);
                PictureHolder holder = new PictureHolder();
                holder.setControls(convertView);
                convertView.setTag(holder);
            }

            // Binding stores the holder in the item. After recycling, earlier items can still
            // point at the same holder, and only the item bound last matches what the cell shows.
            if (item != null) {
                item.setupViewHolder((PictureHolder) convertView.getTag());
            }

            return convertView;
        }

    }


    private class PictureHolder {
        ImageView imageView;
        ImageView ivSelected;

        void setControls(View convertView) {
            imageView = (ImageView) convertView.findViewById(R.id.imageView);
            ivSelected = (ImageView) convertView.findViewById(R.id.ivSelected);

        }
    }

    private class PictureItem {

        PictureHolder holder;
        String url;
        boolean isCheched;

        void setupViewHolder(PictureHolder holder) {
            this.holder = holder;
            ImageLoader il = ImageLoader.getInstance();
            // Cancelling first keeps a load still pending for this recycled ImageView's previous
            // item from landing on the new cell.
            il.cancelDisplayTask(this.holder.imageView);
            il.displayImage("file:///" + url, this.holder.imageView);


            updateViewHolder();
        }

        /**
         * A checked item shows the ivSelected overlay and its image at half opacity; an unchecked
         * item hides the overlay and shows the image fully opaque.
         */
        void updateViewHolder() {
            holder.ivSelected.setVisibility(isCheched ? View.VISIBLE : View.GONE);
            holder.imageView.setAlpha(isCheched ? 0.5f : 1.0f);
        }
    }


}
