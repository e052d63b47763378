/*
 * Groups the app's map and list helpers: a map overlay that merges nearby company markers into
 * numbered clusters, a company record read from a database cursor with distance text and a sort
 * comparator, a repeating pulse animation, a phone-number input watcher, paging state, and holder
 * types for presets and grid tiles. Company rows become overlay items through getOverlayItem.
 * ClusteringOverlay regroups its companies into those items on each redraw after a scroll or
 * update(). CompanyOverlayItem.writeText then stamps the member count onto a cluster's marker.
 * ViewData.normalize adjusts preset tile sizes so rows fill evenly and then applies layout params
 * to the tagged views.
 */
package ru.pellario.android;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.GridLayout;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import ru.pellario.android.classes.BaseBalloonItem;
import ru.pellario.android.entity.CompanyItem;
import ru.pellario.android.entity.SliderItem;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class CommonClasses
{
    /**
     * Starts with exactly one placeholder slider entry, whose image id is 0 and whose name is
     * null, built in an instance initializer of an anonymous ArrayList subclass. The list is
     * public, static and mutable, so every caller shares the same instance.
     */
    public static List<SliderItem> EMPTY_SLIDER_LIST = new ArrayList<SliderItem>()
    {
        // Needed because the anonymous subclass inherits Serializable from ArrayList.
        private static final long serialVersionUID = -6040186200896231171L;

        {
            add(new SliderItem()
            {
                @Override
                public int getImageID()
                {
                    return 0;
                }

                @Override
                public String getName()
                {
                    return null;
                }
            });
        }
    };

    /**
     * Keeps raw companies in list and rebuilds preparedList from them only when the scrolled flag
     * is set. The map library draws preparedList through getOverlayItems and getPrepareDrawList,
     * so it draws clusters and never the raw entries.
     */
    public static class ClusteringOverlay extends Overlay
    {
        /**
         * Cluster radius in density-independent pixels; the constructor scales it by screen
         * density and squares it.
         */
        private static final double CLUSTERING_DISTANCE_PX = 45;

        private Context context;
        /**
         * Squared pixel threshold, so that prepareDraw can compare squared distances without a
         * square root. The constructor overwrites this initial value.
         */
        private double CLUSTERING_DISTANCE = 45L * 45L;
        /**
         * Raw companies from addItem; only prepareDraw reads them.
         */
        private List<CompanyItem> list = new ArrayList<CompanyItem>();
        private OnBalloonListener balloonListener = null;
        /**
         * Cluster markers from the last rebuild; prepareDraw reuses them unchanged while no
         * rebuild is due.
         */
        private List<CompanyOverlayItem> preparedList = new ArrayList<CompanyOverlayItem>();
        /**
         * True from a touch down until the matching touch up, so the clustering is frozen while a
         * finger is on the map.
         */
        private boolean lockUpdates = false;
        /**
         * Dirty flag, set by onScroll and update() and cleared at the end of a rebuild; it starts
         * true so that the first draw clusters.
         */
        private boolean scrolled = true;

        public ClusteringOverlay(Context context, MapController mapController, OnBalloonListener balloonListener)
        {
            super(mapController);
            this.context = context;
            this.balloonListener = balloonListener;
            double density = context.getResources().getDisplayMetrics().density;
            // Example: at density 2 the radius is 90 px, so the stored threshold is 8100.
            CLUSTERING_DISTANCE = CLUSTERING_DISTANCE_PX * density;
            CLUSTERING_DISTANCE = CLUSTERING_DISTANCE * CLUSTERING_DISTANCE;
        };

        /**
         * Does not set the dirty flag, so a new company appears only after update() or a scroll
         * triggers a rebuild.
         */
        public void addItem(CompanyItem overlayItem)
        {
            list.add(overlayItem);
        }

        @Override
        public void clearOverlayItems()
        {
            // Empties the raw list as well as the superclass items; preparedList keeps its items
            // until the next rebuild.
            list.clear();
            super.clearOverlayItems();
        }

        /**
         * Hands the map library the clustered items in place of the superclass list.
         */
        @Override
        public List getOverlayItems() {
            return preparedList;
        }

        /**
         * Greedy clustering. Companies are taken in list order, and each visible company either
         * joins the first already-placed marker within the threshold or becomes a new marker.
         * Earlier companies therefore fix the cluster centres. Marker positions are converted to
         * screen points on every comparison, which makes the pass quadratic in the number of
         * visible companies.
         */
        @Override
        public List prepareDraw()
        {
            // Skips the rebuild during a touch or when nothing has scrolled, and keeps the
            // previous preparedList.
            if (lockUpdates)
                return super.prepareDraw();
            else if (!scrolled)
                return super.prepareDraw();

            Log.v("ClusteringOverlay", "prepareDraw begin " + list.size());
            preparedList.clear();

            MapController mapController = getMapController();
            View mapView = mapController.getMapView();
            for (CompanyItem outerItem : list)
            {
                ScreenPoint outerScreenPoint = mapController.getScreenPoint(new GeoPoint(outerItem.getLatitude(), outerItem.getLongitude()));
                // Only companies whose screen point lies inside the map view, edges included, take
                // part; off-screen ones get no marker at all.
                if (outerScreenPoint.getX() >= 0 && outerScreenPoint.getY() >= 0
                    && outerScreenPoint.getX() <= mapView.getWidth() && outerScreenPoint.getY() <= mapView.getHeight())
                {
                    boolean isInClusterList = false;
                    for (CompanyOverlayItem overlayItem : preparedList)
                    {
                        // A company whose id is already on a marker is skipped, so duplicate
                        // entries in list produce one marker.
                        if (outerItem.getId() == overlayItem.getId())
                        {
                            isInClusterList = true;
                            break;
                        }

                        ScreenPoint screenPoint = mapController.getScreenPoint(overlayItem.getGeoPoint());

                        float x = screenPoint.getX() - outerScreenPoint.getX();
                        float y = screenPoint.getY() - outerScreenPoint.getY();

                        double distance = x * x + y * y;
                        // Example: with a threshold of 8100, offsets of 60 and 60 px give 7200 and
                        // the company joins that marker, while 70 and 70 give 9800 and it does
                        // not.
                        if (distance < CLUSTERING_DISTANCE)
                        {
                            // The cast expects getOverlayItem to attach a BaseBalloonItem; any
                            // other balloon type throws ClassCastException here.
                            isInClusterList = true;
                            ((BaseBalloonItem) overlayItem.getBalloonItem()).addList(outerItem.getId());
                            break;
                        }
                    }
                    if (!isInClusterList)
                    {
                        // A fresh overlay item is built on each rebuild, so counts from the
                        // earlier pass do not carry over. The balloon listener is attached only to
                        // markers that are newly placed.
                        CompanyOverlayItem overlay = outerItem.getOverlayItem(context);
                        if (balloonListener != null)
                            overlay.getBalloonItem().setOnBalloonListener(balloonListener);
                        preparedList.add(overlay);
                    }
                }
            }
            Log.v("ClusteringOverlay", "prepareDraw set text");
            // Labels only markers with more than one id. Each balloon is seeded with its own
            // company's id, so a lone company counts 1 and keeps the plain marker.
            for (CompanyOverlayItem companyOverlayItem : preparedList)
            {
                BaseBalloonItem balloonItem = (BaseBalloonItem) companyOverlayItem.getBalloonItem();
                if (balloonItem.getListCount() > 1)
                    companyOverlayItem.writeText(context.getResources(), R.drawable.map_point, String.valueOf(balloonItem.getListCount()));
            }

            Log.v("ClusteringOverlay", "prepareDraw end " + preparedList.size());
            // Cleared only after a full rebuild, so an early return leaves the overlay dirty.
            scrolled = false;
            return super.prepareDraw();
        }

        /**
         * The map library reads this list when it draws.
         */
        @Override
        protected List getPrepareDrawList() {
            return preparedList;
        }

        @Override
        public boolean onScroll(float arg0, float arg1, float arg2, float arg3)
        {
            // Any pan marks the clustering stale; the rebuild happens on the next prepareDraw once
            // the touch has ended.
            scrolled = true;
            return super.onScroll(arg0, arg1, arg2, arg3);
        }

        @Override
        public boolean onTouchEvent(MotionEvent arg0)
        {
            // Other actions, such as MOVE or CANCEL, leave the lock as it is.
            switch (arg0.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    lockUpdates = true;
                    break;
                case MotionEvent.ACTION_UP:
                    lockUpdates = false;
                    break;
            }
            return super.onTouchEvent(arg0);
        }

        /**
         * Forces a regrouping on the next draw, for example after adding or removing companies.
         */
        public void update()
        {
            scrolled = true;
        }
    }

    /**
     * Map marker that carries a company id, which ClusteringOverlay uses to detect duplicates.
     */
    public static class CompanyOverlayItem extends OverlayItem
    {
        /**
         * The original marker image, kept so that every writeText call layers text over it and not
         * over a previous label.
         */
        private Drawable baseDrawable;
        private int id;
        public int getId() {
            return id;
        }

        public CompanyOverlayItem(int id, GeoPoint point, Drawable drawable)
        {
            super(point, drawable);
            this.id = id;
            baseDrawable = drawable;
        }

        /**
         * Falls back to an empty Rect whenever the superclass throws.
         */
        @Override
        public Rect getRectBounds()
        {
            try {
                return super.getRectBounds();
            } catch (Exception e) {
                return new Rect();
            }
        }

        /**
         * Builds a transparent bitmap the size of the base marker and draws the text in white bold
         * at 10 px per density unit, 2 px from the left edge with its baseline one text-height
         * down. The bitmap is stacked over the base image in a LayerDrawable, which then replaces
         * the item's drawable. The base drawable needs a positive intrinsic size, or
         * Bitmap.createBitmap throws IllegalArgumentException.
         */
        public void writeText(Resources resources, int imgId, String text)
        {
            float density = resources.getDisplayMetrics().density;
            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffffffff);
            paint.setTextSize(10f * density);
            paint.setTypeface(Typeface.DEFAULT_BOLD);

            Bitmap bm = Bitmap.createBitmap(baseDrawable.getIntrinsicWidth(), baseDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            canvas.drawText(text, 2.0f, 10f * density, paint);

            Drawable[] bd = new Drawable[2];
            bd[0] = baseDrawable;
            bd[1] = new BitmapDrawable(resources, bm);
            LayerDrawable drawable = new LayerDrawable(bd);

            setDrawable(drawable);
        }
    }

    /**
     * Company row loaded from a database cursor, with a cached distance, ranking fields and a map
     * marker factory.
     */
    @Deprecated
    public static class Company
    {
        private int id;
        private String name;
        private String address;
        private String description;
        double latitude;
        double longitude;
        private int zoom;
        private String www;
        private int user_id;
        private String search_tree_name;
        private String price_segment;
        private int net_company;
        /**
         * -1 means the distance is not known yet; getDistance and getOverlayItem check for it.
         */
        private double distance = -1D;
        /**
         * -1 until setRating is called.
         */
        private float rating = -1;
        private int rank;
        private int kinohod_id;
        /**
         * Holds a bucket from 1 to 3 set by setLikePercent, not the raw percentage.
         */
        private int likePercent;
        private boolean wifi;
        private int m_id;
        private String m_street;
        private String m_building;
        private boolean is_netcompany;
        private String search_name;
        private String url;
        private int net_company_count;
        private String net_name;

        public int getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public String getAddress()
        {
            return address;
        }

        /**
         * Turns a null description into an empty string.
         */
        public String getDescription()
        {
            return description != null ? description : "";
        }

        public int getZoom()
        {
            return zoom;
        }

        public double getLatitude()
        {
            return latitude;
        }

        public double getLongitude()
        {
            return longitude;
        }

        public String getWww()
        {
            return www;
        }

        public int getUser_id()
        {
            return user_id;
        }

        public String getSearch_tree_name()
        {
            return search_tree_name;
        }

        public String getPrice_segment()
        {
            return price_segment;
        }

        public int getNet_company()
        {
            return net_company;
        }

        public float getRating()
        {
            return rating;
        }

        public int getRank()
        {
            return rank;
        }

        public double getDistanceVal()
        {
            return distance;
        }

        public int getKinohodId()
        {
            return kinohod_id;
        }

        public boolean hasWifi()
        {
            return wifi;
        }

        public int getM_id()
        {
            return m_id;
        }

        public String getM_street()
        {
            return m_street;
        }

        public String getM_building()
        {
            return m_building;
        }

        public boolean isNetcompany()
        {
            return is_netcompany;
        }

        public String getUrl()
        {
            return url;
        }

        public int getNet_company_count()
        {
            return net_company_count;
        }

        public String getNet_Name()
        {
            return net_name;
        }

        public void setRating(float rating)
        {
            this.rating = rating;
        }

        public void setRank(int rank)
        {
            this.rank = rank;
        }

        public void setDistanceVal(double distanceVal)
        {
            this.distance = distanceVal;
        }

        public String getSearch_name()
        {
            return search_name;
        }

        /**
         * Examples: 95 is stored as 3, 70 as 2 (50 to 90 inclusive), and 30 as 1.
         * CompanyComparator sorts on these buckets.
         */
        public void setLikePercent(int likePercent)
        {
            if (likePercent > 90)
                this.likePercent = 3;
            else if (likePercent < 50)
                this.likePercent = 1;
            else
                this.likePercent = 2;
        }

        /**
         * The cursor must be positioned on a row. The first thirteen columns, counting kinohod_id,
         * are read without checking their index, so the cursor must contain them. The remaining
         * nine columns are optional: when one is missing its field keeps its previous value.
         */
        public void loadFromCursor(Cursor cursor)
        {
            id = cursor.getInt(cursor.getColumnIndex("id"));
            name = cursor.getString(cursor.getColumnIndex("name"));
            address = cursor.getString(cursor.getColumnIndex("address"));
            description = cursor.getString(cursor.getColumnIndex("description"));
            latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            zoom = cursor.getInt(cursor.getColumnIndex("zoom"));
            www = cursor.getString(cursor.getColumnIndex("www"));
            user_id = cursor.getInt(cursor.getColumnIndex("user_id"));
            search_tree_name = cursor.getString(cursor.getColumnIndex("search_tree_name"));
            price_segment = cursor.getString(cursor.getColumnIndex("price_segment"));
            net_company = cursor.getInt(cursor.getColumnIndex("net_company"));

            // getColumnIndex returns -1 for an absent column, and that is the test used here.
            int index = cursor.getColumnIndex("search_name");
            if (index > -1)
                search_name = cursor.getString(index);
            kinohod_id = cursor.getInt(cursor.getColumnIndex("kinohod_id"));
            index = cursor.getColumnIndex("wifi");
            if (index > -1)
                wifi = cursor.getInt(index) > 0;
            index = cursor.getColumnIndex("m_id");
            if (index > -1)
                m_id = cursor.getInt(index);
            index = cursor.getColumnIndex("m_street");
            if (index > -1)
                m_street = cursor.getString(index);
            index = cursor.getColumnIndex("m_building");
            if (index > -1)
                m_building = cursor.getString(index);
            index = cursor.getColumnIndex("net_name");
            if (index > -1)
                net_name = cursor.getString(index);
            index = cursor.getColumnIndex("is_netcompany");
            if (index > -1)
                is_netcompany = cursor.getInt(index) > 0 ? true : false;
            index = cursor.getColumnIndex("url");
            if (index > -1)
                url = cursor.getString(index);
            index = cursor.getColumnIndex("net_company_count");
            if (index > -1)
                net_company_count = cursor.getInt(index);
        }

        /**
         * Recomputes the cached distance only when both of the company's stored coordinates are
         * positive. Otherwise the previous cached value is kept and formatted.
         */
        public String getDistance(double myLatitude, double myLongitude)
        {
            if (latitude > 0 && longitude > 0)
            {
                distance = CoordConversion.getDistance(myLatitude, myLongitude, latitude, longitude);
            }
            return getDistance();
        }

        /**
         * A coordinate of zero or below counts as missing, and then a fixed placeholder text is
         * returned even if a distance was cached.
         */
        public String getDistance()
        {
            if (distance == -1 || latitude <= 0 || longitude <= 0)
                return "Неизвестно";
            // Values over 1000 are divided by 1000 and shown with two decimals and the kilometre
            // suffix. Others are rounded with the metre suffix. Example: 1534 becomes "1.53 км"
            // and 850 becomes "850 м".
            String ms = (distance > 1000 ? "км" : "м");
            String s = String.format(Locale.US, (distance > 1000 ? "%2.2f" : "%2.0f"), distance > 1000 ? distance / 1000 : distance);
            return s + " " + ms;
        }

        /**
         * Creates the marker and balloon that ClusteringOverlay places and merges.
         */
        public CompanyOverlayItem getOverlayItem(Context context)
        {
            Resources resources = context.getResources();
            CompanyOverlayItem overlayItem = new CompanyOverlayItem(getId(),
                    new GeoPoint(latitude, longitude), resources.getDrawable(R.drawable.map_point));

            BaseBalloonItem balloonItem = new BaseBalloonItem(context, overlayItem.getGeoPoint(), this);

            balloonItem.setText(name);
            // Shows the formatted distance once one has been cached, otherwise the address.
            balloonItem.setDescription(getDistanceVal() > -1 ? getDistance() : address);
            // Seeds the balloon's id list with this company, so an unmerged marker has a count of
            // 1.
            balloonItem.addList(getId());
            overlayItem.setBalloonItem(balloonItem);
            return overlayItem;
        }

        @Override
        public String toString() {
            return getName();
        }

        public boolean isGroup()
        {
            return false;
        }
    }

    /**
     * Sort order depends on which bit of flag the VUtils.checkBits tests find first: bit 5 (32),
     * then bit 0 (1), then bit 1 (2). When none passes, distance decides. The default flag of 4
     * matches none of them.
     */
    @Deprecated
    public static class CompanyComparator implements Comparator<Company>
    {
        private boolean orderToMax = false;
        /**
         * Bit set chosen by the caller through the constructor.
         */
        private int flag = 4;

        public CompanyComparator(int sort, boolean orderToMax)
        {
            this.orderToMax = orderToMax;
            flag = sort;
        }

        public CompanyComparator(int sort)
        {
            this(sort, false);
        }

        /**
         * Like and rank differences return early, with their sign flipped only when orderToMax is
         * true. All other results go through the final multiply, which flips the sign when
         * orderToMax is false.
         */
        @Override
        public int compare(Company lhs, Company rhs)
        {
            int result = 0;
            // Compares the like buckets first and breaks ties on distance.
            if (VUtils.checkBits(flag, 1 << 5))
            {
                Integer l = lhs.likePercent;
                Integer r = rhs.likePercent;

                int res = l.compareTo(r);
                if (res != 0)
                    return res * (!orderToMax ? 1 : -1);

                // Distances are scaled by 1000 and truncated to long, so differences below a
                // thousandth compare equal, and an unknown distance of -1 becomes -1000.
                long leftDistance = (long) (lhs.distance * 1000);
                long rightDistance = (long) (rhs.distance * 1000);
                result = leftDistance < rightDistance ? -1 : (leftDistance > rightDistance ? 1 : 0);
            } else if (VUtils.checkBits(flag, 1 << 0))
            {
                // Here a lower rating yields 1. After the final multiply with orderToMax false it
                // becomes -1, so a lower rating sorts first.
                long left = (long) (lhs.rating * 1000);
                long right = (long) (rhs.rating * 1000);
                if (left < right)
                    result = 1;
                else if (left > right)
                    result = -1;
            } else if (VUtils.checkBits(flag, 1 << 1))
            {
                // Compares ranks first and breaks ties on a case-insensitive name comparison.
                Integer l = lhs.rank;
                Integer r = rhs.rank;

                int res = l.compareTo(r);
                if (res != 0)
                    return res * (!orderToMax ? 1 : -1);

                // When either name is null or empty the result stays 0, so those companies compare
                // equal.
                String left = lhs.getName();
                String right = rhs.getName();
                if (!TextUtils.isEmpty(left) && !TextUtils.isEmpty(right))
                    result = left.compareToIgnoreCase(right);
            } else
            {
                // Trace with orderToMax false: distances 100 and 200 give -1 here, and the final
                // multiply turns it into 1, so the nearer company sorts after the farther one.
                long leftDistance = (long) (lhs.distance * 1000);
                long rightDistance = (long) (rhs.distance * 1000);
                result = leftDistance < rightDistance ? -1 : (leftDistance > rightDistance ? 1 : 0);
            }

            // Flips the sign of every result that reaches this line when orderToMax is false.
            return result * (orderToMax ? 1 : -1);
        }
    }

    /**
     * Each cycle waits WAIT_TIME ms, then runs ANIM_COUNT phases of ANIM_TIME ms each that
     * alternately grow the view to 110% and shrink it back, and repeats forever.
     */
    public static class PulseAnimation extends Animation
    {
        static final int WAIT_TIME = 2000;
        static final int ANIM_TIME = 300;
        private View view;
        private int ANIM_COUNT;

        public PulseAnimation(View view)
        {
            this(view, 2);
        }

        public PulseAnimation(View view, int howMany)
        {
            this.view = view;
            ANIM_COUNT = howMany * 2;
            // Each pulse is two phases. With the default of 2 pulses the cycle lasts 2000 + 4 ×
            // 300 = 3200 ms.
            setDuration(WAIT_TIME + (ANIM_COUNT * ANIM_TIME));
            // -1 is Animation.INFINITE, so the animation never ends on its own.
            setRepeatCount(-1);
            setRepeatMode(RESTART);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            // Converts animation progress back into milliseconds within the cycle.
            int animElapsed = (int) (interpolatedTime * getDuration());
            // Resetting the matrix on every frame stops the scales from accumulating and leaves
            // the view unscaled during the wait.
            t.getMatrix().reset();
            if (animElapsed > WAIT_TIME)
            {
                boolean begun = false;
                float scale = 1.0f;
                // Finds the phase that contains the current time. Phases before the last start
                // once the time is below their end, and the last phase starts once the time passes
                // its start.
                for (int i = 0; i < ANIM_COUNT; i++)
                {
                    if (i < ANIM_COUNT - 1)
                    {
                        if (animElapsed < WAIT_TIME + (i + 1) * ANIM_TIME)
                            begun = true;
                    } else if (animElapsed > WAIT_TIME + (i) * ANIM_TIME)
                        begun = true;

                    if (!begun)
                        continue;

                    // Example: at 2450 ms phase 0 ends at 2300, so phase 1 (2300 to 2600) is
                    // chosen. Then f is 0.5 and, as an odd phase, the scale is 1.1 − 0.05 = 1.05.
                    float f = (float) (animElapsed - WAIT_TIME - (i) * ANIM_TIME) / ANIM_TIME;
                    if (i % 2 == 0)
                        scale = 1.0f + f * 0.1f;
                    else
                        scale = 1.1f - f * 0.1f;
                    break;
                }
                // Scales around the view's centre so that it grows evenly in all directions.
                t.getMatrix().postScale(scale, scale, view.getWidth() / 2f, view.getHeight() / 2f);
            }
        }
    }

    /**
     * Keeps a fixed prefix at the start of a phone field and caps the length, while the platform
     * formatter inserts its separators.
     */
    public static class TelephoneWatcher extends PhoneNumberFormattingTextWatcher
    {
        private final String prefix;
        private final int prefixLength;

        /**
         * The prefix length sets both the locked part and the length cap.
         */
        TelephoneWatcher(String prefix, EditText editText)
        {
            this.prefix = prefix;
            this.prefixLength = prefix != null ? prefix.length() : 0;
        }

        /**
         * Changing the Editable inside afterTextChanged fires the watcher again; this flag passes
         * those nested calls straight to the formatter.
         */
        private boolean isInAfterTextChanged = false;

        @Override
        public synchronized void afterTextChanged(Editable e)
        {
            // Nested call: only the platform formatting runs.
            if (isInAfterTextChanged)
            {
                super.afterTextChanged(e);
                return;
            }
            isInAfterTextChanged = true;

            // When the text is no longer than the prefix, for example after the user deletes into
            // it, the field is reset to just the prefix.
            if (e.length() <= prefixLength)
            {
                e.clear();
                e.insert(0, prefix);
            } else
            {
                // When the text does not start with the prefix, the whole field is replaced by the
                // prefix and the typed digits are dropped.
                String str = e.subSequence(0, prefixLength).toString();
                if (!prefix.equals(str))
                {
                    e.clear();
                    e.insert(0, prefix);
                }
                String res = e.toString();
                // Removes the separators the formatter adds, so that only the prefix and digits
                // count toward the cap.
                res = res.replaceAll(" ", "");
                res = res.replaceAll("-", "");
                // Allows ten characters after the prefix. With a 2-character prefix, the text is
                // cut to 12 characters once separators are removed, and the formatter then
                // reformats it.
                if (res.length() > prefixLength + 10)
                {
                    res = res.substring(0, prefixLength + 10);
                    e.clear();
                    e.insert(0, res);
                }
            }
            isInAfterTextChanged = false;
            super.afterTextChanged(e);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            super.beforeTextChanged(s, start, count, after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            super.onTextChanged(s, start, before, count);
        }
    }

    /**
     * Paging state for list loading. nextPage marks a request in progress for currentPage + 1,
     * pageLoaded commits that page number, pageDone ends the request, and pageAllLoaded stops
     * further requests until reset.
     */
    public static class ListPageInfo
    {
        private int currentPage;
        private int loadingPage;
        private boolean flag_addItems = false;
        private boolean flag_allItems = false;

        public ListPageInfo()
        {
            currentPage = 0;
            loadingPage = 0;
        }

        public int getCurrentPage()
        {
            return currentPage;
        }

        public int getLoadingPage()
        {
            return loadingPage;
        }

        /**
         * Example: from page 0 this requests page 1. If pageDone is called without pageLoaded,
         * currentPage stays 0 and the next call asks for page 1 again.
         */
        public void nextPage()
        {
            flag_addItems = true;
            loadingPage = currentPage;
            loadingPage++;
        }

        /**
         * Call only after nextPage, since it copies whatever loadingPage holds.
         */
        public void pageLoaded()
        {
            currentPage = loadingPage;
        }

        /**
         * Must follow each nextPage, whether the load succeeded or not, or canLoadNextPage stays
         * false.
         */
        public void pageDone()
        {
            flag_addItems = false;
        }

        public void pageAllLoaded()
        {
            flag_allItems = true;
        }

        /**
         * False while a page is loading or once everything has loaded.
         */
        public boolean canLoadNextPage()
        {
            return !flag_addItems && !flag_allItems;
        }

        public boolean isPageInProcess()
        {
            return flag_addItems;
        }

        public void reset()
        {
            currentPage = 0;
            loadingPage = 0;
            flag_allItems = false;
            flag_addItems = false;
        }
    }

    /**
     * A named group of preset items; each new instance gets a random guid.
     */
    public static class Preset
    {
        public String guid;
        public String title;
        public String description1;
        public String description2;
        public List<PresetItem> items;
        public int imageId;
        public int bgImageId;

        public Preset()
        {
            // Random UUID string, different for each instance.
            guid = UUID.randomUUID().toString();
        }
    }

    /**
     * Entry inside a preset. type holds one of the TYPE_ constants, and items of TYPE_GROUP can
     * nest children in group_value.
     */
    public static class PresetItem
    {
        public static final String TYPE_COMPANY = "company";
        public static final String TYPE_NETCOMPANY = "netcompany";
        public static final String TYPE_GROUP = "group";
        public String guid;
        public String parent;
        public String title;
        public int imageId;
        public int prefillImageId;
        public String type;
        public String value;
        public String globalGuid;
        public int size;
        /**
         * size is read and changed through ViewData; 2 makes the tile span the full row width and
         * any other value makes it half width.
         */
        public List<PresetItem> group_value;

        public PresetItem()
        {
        }

        /**
         * Only this constructor generates a guid; the no-argument one leaves guid null.
         */
        public PresetItem(String parent)
        {
            guid = UUID.randomUUID().toString();
            this.parent = parent;
        }
    }

    /**
     * Links a preset item to the grid tile that shows it, and works out that tile's width and
     * column span.
     */
    public static class ViewData
    {
        private PresetItem source;
        /**
         * A weak reference, so this object does not keep the view alive; draw does nothing once
         * the view has been collected.
         */
        private WeakReference<View> viewReference;
        private int width;
        private int marginSize;

        public ViewData(PresetItem source)
        {
            this.source = source;
        }

        /**
         * Tags the view with this object so it can be reached from the view, and measures the tile
         * widths from the current screen width.
         */
        public void setView(View view)
        {
            view.setTag(this);

            marginSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, view.getResources().getDisplayMetrics());
            // Example: a 1080 px screen at density 3 gives a margin of 15 px and a full width of
            // 1080 − 30 − 4 = 1046 px.
            width = (view.getResources().getDisplayMetrics().widthPixels - marginSize * 2 - 4);
            viewReference = new WeakReference<>(view);
        }

        /**
         * Copies the view's current layout params into GridLayout params, sets equal 5 dp margins
         * on all sides, and spans getSize() columns with fill alignment and weight 1.
         */
        public void draw()
        {
            View view = viewReference.get();
            if (view != null)
            {
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(view.getLayoutParams());
                layoutParams.leftMargin = layoutParams.rightMargin = layoutParams.bottomMargin = layoutParams.topMargin = marginSize;
                // The size check below compares values because the Integer unboxes. A size of 2
                // takes the full width; any other size takes (width − 2 × margin) / 2, which is
                // 508 px in the 1046 px example.
                layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, getSize(), GridLayout.FILL, 1.0F);
                //noinspection UnnecessaryBoxing
                if (getSize() == Integer.valueOf(2))
                    layoutParams.width = width;
                else
                    layoutParams.width = (width - marginSize * 2) / 2;
                view.setLayoutParams(layoutParams);
            }
        }

        public PresetItem getSource()
        {
            return source;
        }

        public void setSource(PresetItem source)
        {
            this.source = source;
        }

        public String getTitle()
        {
            // Returns the text "null", not a null reference, when no source is set.
            return source != null ? source.title : "null";
        }

        public int getImageId()
        {
            return source != null ? source.imageId : 0;
        }

        /**
         * Defaults to 1 (half width) when no source is set, and setSize is ignored in that case.
         */
        public int getSize()
        {
            return source != null ? source.size : 1;
        }

        public void setSize(int value)
        {
            if (source != null)
                source.size = value;
        }

        public int getPrefillImageId()
        {
            return source != null ? source.prefillImageId : 0;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "title:%s size:%d", getTitle(), getSize());
        }

        /**
         * Treats each row as two size units. Each size-2 tile that would start after an unpaired
         * size-1 tile widens that earlier tile, and an odd final total widens the last tile. Every
         * view is then redrawn with its size. Traces: sizes [1, 2] become [2, 2], and [1, 1, 1]
         * become [1, 1, 2].
         */
        public static void normalize(List<ViewData> list)
        {
            int sizeTotal = 0;
            ViewData last = null;
            for (ViewData itemInfo : list)
            {
                sizeTotal += itemInfo.getSize();
                // An odd running total after adding a size-2 tile means the previous row was half
                // full. Only a size-1 predecessor is widened, and the running total is corrected
                // to match.
                if (itemInfo.getSize() == 2 && sizeTotal % 2 != 0)
                {
                    if (last != null)
                    {
                        if (last.getSize() == 1)
                        {
                            last.setSize(2);
                            sizeTotal++;
                        }
                    }
                }
                last = itemInfo;
            }

            // An empty list has a total of 0, so get is never called on it.
            if (sizeTotal % 2 != 0)
                list.get(list.size() - 1).setSize(2);

            // Applies layout params after the sizes are final, so each view reflects the adjusted
            // size.
            for (ViewData viewData : list)
                viewData.draw();
        }
    }

    /**
     * Holder for a user activity entry: id, display name and a count.
     */
    public static class UserActions
    {
        private int mId;
        private String mActionName;
        private int mActionCount = 0;

        public UserActions(int id, String name, int count)
        {
            mId = id;
            mActionCount = count;
            mActionName = name;
        }

        public int getId()
        {
            return mId;
        }

        public String getName()
        {
            return mActionName;
        }

        public int getCount()
        {
            return mActionCount;
        }
    }

    /**
     * Adds an array of image ids to the activity entry.
     */
    public static class UserPhotos extends UserActions
    {
        private int[] mImages;

        public UserPhotos(int id, String name, int count, int[] images)
        {
            super(id, name, count);
            mImages = images;
        }

        public int[] getImages()
        {
            return mImages;
        }
    }

    public static class UserFriends extends UserActions
    {
        public UserFriends(int id, String name, boolean connected)
        {
            // The count field carries whether the network is connected as 1 or 0.
            super(id, name, connected ? 1 : 0);
        }
    }

    public static class UserLabel extends UserActions
    {
        /**
         * A label row that carries only a name; id and count are both 0.
         */
        public UserLabel(String name)
        {
            super(0, name, 0);
        }
    }
}
