/*
 * Shows a city's dashboard presets as a swipeable pager and lets the user pick one, storing its
 * guid in default shared preferences before finishing with RESULT_OK. refreshInternal asks the
 * server for presets, parses them and saves them through SqlHelper. dataLoaded then reads them
 * back from SqlHelper and either binds the pager, shows a refresh button or auto-selects guid "1".
 * When the pager settles on a page, that preset's background is loaded into ivBackground with a
 * cross-fade. The fade leaves the last shown bitmap in fakeBackground.
 */
package ru.pellario.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.classes.ScaleImageLoadingListener;

public class DashboardActivity extends AppCompatActivity implements OnItemInfoListener {
    static final String TAG = DashboardActivity.class.getCanonicalName();
    /**
     * Replaced wholesale by dataLoaded from SqlHelper; the page listener indexes into it, so it
     * must match what the adapter was built with.
     */
    List<CommonClasses.Preset> presetList = new ArrayList<>();
    private VApplication app;
    private ViewPager vpSlider;
    private ImageView ivBackground;
    private ImageView fakeBackground;

    private View btnReftesh, progressBar, btnNext;
    /**
     * Base passed to VUtils.getImageUrl for both backgrounds and preset images.
     */
    private String imagesUrl;
    /**
     * Built after the listeners are attached but before any image load, since every displayImage
     * call passes it and its displayer does the cross-fade.
     */
    DisplayImageOptions options;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

                /* initialize objects */
        app = (VApplication) getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        imagesUrl = "https://shop.example/image/";
        // The reset extra defaults to true, so the stored selection is cleared unless the caller
        // passes false explicitly.
        if (getIntent().getBooleanExtra("reset", true))
            sp.edit().remove("pref_dashboard_preset_guid").apply();

        vpSlider = (ViewPager) findViewById(R.id.vpSlider);
        fakeBackground = (ImageView) findViewById(R.id.fakeBackground);
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        btnReftesh = findViewById(R.id.btnReftesh);
        progressBar = findViewById(R.id.progressBar);
        btnNext = findViewById(R.id.btnNext);

                /* initialize events */
        vpSlider.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // An offset of exactly 0 means the pager has come to rest on page position, so the
                // background loads once per settled page rather than on every scroll frame.
                if (positionOffset == 0) {
                    CommonClasses.Preset preset = presetList.get(position);
                    ImageLoader.getInstance().displayImage(VUtils.getImageUrl(imagesUrl, preset.bgImageId, ""), ivBackground, options);
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        btnReftesh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshInternal();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewPager clamps an index past the last page, so on the final preset this click
                // leaves the pager where it is.
                vpSlider.setCurrentItem(vpSlider.getCurrentItem() + 1, true);
            }
        });

        /* initialize other modules */
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .displayer(new FadeOutInBitmapDisplayer(fakeBackground, 500))
                .build();
        // Swaps ViewPager's private mScroller field for a FixedSpeedScroller so every page change,
        // including the btnNext smooth scroll, takes 1000 ms. If the field lookup or set throws,
        // the exception is swallowed and the pager keeps its own scroller.
        try {
            Interpolator interpolator = new android.view.animation.DecelerateInterpolator();
            Field f = ViewPager.class.getDeclaredField("mScroller");
            f.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(vpSlider.getContext(), interpolator);
            scroller.setFixedDuration(1000);
            f.set(vpSlider, scroller);
        } catch (Exception e) {
        }
        // With loadExist the network is skipped and dataLoaded(null) shows whatever SqlHelper
        // already holds; an empty store then shows the refresh button.
        if (getIntent().getBooleanExtra("loadExist", false)) {
            dataLoaded(null);
        } else {
            refreshInternal();
        }
    }

    /**
     * Ignores the duration ViewPager asks for and always scrolls for mDuration milliseconds; the
     * 5000 default applies only until setFixedDuration is called.
     */
    public class FixedSpeedScroller extends Scroller {
        private int mDuration = 5000;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        public void setFixedDuration(int duration) {
            mDuration = duration;
        }
    }

    /**
     * Fades the target view from transparent to opaque while showing the new bitmap. When the fade
     * ends it copies the same bitmap into fakeBackground, so fakeBackground holds the image of the
     * last completed fade.
     */
    public static class FadeOutInBitmapDisplayer implements BitmapDisplayer {
        private final int durationMillis;
        private ImageView fakeBackground;

        public FadeOutInBitmapDisplayer(ImageView fakeBackground, int durationMillis) {
            this.fakeBackground = fakeBackground;
            this.durationMillis = durationMillis;
        }

        @Override
        public void display(final Bitmap bitmap, final ImageAware imageAware, LoadedFrom loadedFrom) {
            animate(bitmap, imageAware, imageAware.getWrappedView());
        }

        private void animate(final Bitmap bitmap, final ImageAware imageAware, View imageView) {
            // A null wrapped view means no animation starts, so neither imageAware nor
            // fakeBackground is updated.
            if (imageView != null) {
                AlphaAnimation fadeAnim = new AlphaAnimation(0f, 1f);
                fadeAnim.setDuration(durationMillis);
                fadeAnim.setInterpolator(new DecelerateInterpolator());
                fadeAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The bitmap is set at animation start, so the view shows the new image
                        // from alpha 0 upward.
                        imageAware.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (fakeBackground != null) {
                            if (bitmap != null)
                                fakeBackground.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                imageView.startAnimation(fadeAnim);
            }
        }
    }

    /* private methods */
    private void refreshInternal() {
        progressBar.setVisibility(View.VISIBLE);
        btnReftesh.setVisibility(View.GONE);
        btnNext.setVisibility(View.GONE);
        VAPIServer.request(new AsyncConnectCallback(this) {
            @Override
            public void onCompleted(JsonObject resp) {
                dataLoaded(resp);
            }

            @Override
            protected boolean needPrepare() {
                return true;
            }

            @Override
            public JsonObject getRequest() {
                JsonArray arrIds = new JsonArray();
                // The only parameter is the current city, sent as a string such as "city:12" for
                // city id 12.
                arrIds.add(new JsonPrimitive("city:" + app.getCurrentCityId()));

                JsonObject requestMessage = new JsonObject();
                requestMessage.addProperty("IdAuth", getAuthId());
                requestMessage.addProperty("Request", "dashboardpreset");
                requestMessage.addProperty("Platform", getPlatform());
                requestMessage.add("Parameters", arrIds);
                requestMessage.addProperty("ApplicationType", 0);
                return requestMessage;
            }

            @Override
            protected void onPrepare(JsonObject resp) throws Exception {
                List<CommonClasses.Preset> list = new ArrayList<>();
                JsonArray arr = resp.get("Presets").getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject obj = arr.get(i).getAsJsonObject();
                    CommonClasses.Preset preset = new CommonClasses.Preset();
                    preset.bgImageId = obj.get("BgImageId").getAsInt();
                    preset.description1 = obj.get("Description1").getAsString();
                    preset.description2 = obj.get("Description2").getAsString();
                    // ImageId is optional: absent or JSON null gives 0.
                    preset.imageId = obj.has("ImageId") && !obj.get("ImageId").isJsonNull() ? obj.get("ImageId").getAsInt() : 0;
                    preset.title = obj.get("Title").getAsString();
                    JsonArray groups = obj.get("Items").getAsJsonArray();
                    preset.items = getPresetItems(preset.guid, groups);
                    list.add(preset);
                }
                SqlHelper.setPresets(getContext(), list);
            }

            // Builds PresetItems whose parent id is pid and recurses into group_value with each
            // item's own guid, so groups can nest to any depth. Each item needs ImageId, title,
            // size, type, value and group_value keys. value and group_value may be JSON null. An
            // empty arr yields null rather than an empty list, so a preset or group with no items
            // ends up with items or group_value equal to null.
            private List<CommonClasses.PresetItem> getPresetItems(String pid, JsonArray arr) {
                List<CommonClasses.PresetItem> list = arr.size() > 0 ? new ArrayList<CommonClasses.PresetItem>() : null;
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject itm = arr.get(i).getAsJsonObject();
                    CommonClasses.PresetItem presetitem = new CommonClasses.PresetItem(pid);
                    presetitem.imageId = itm.get("ImageId").getAsInt();
                    presetitem.title = itm.get("title").getAsString();
                    presetitem.size = itm.get("size").getAsInt();
                    presetitem.type = itm.get("type").getAsString();
                    presetitem.value = itm.get("value").isJsonNull() ? null : itm.get("value").getAsString();
                    JsonElement groupValue = itm.get("group_value");
                    if (!groupValue.isJsonNull()) {
                        presetitem.group_value = getPresetItems(presetitem.guid, groupValue.getAsJsonArray());
                    }
                    list.add(presetitem);
                }
                return list;
            }

            @Override
            protected boolean needResult() {
                return true;
            }

            @Override
            public void onError(String text) {
                // An error goes through the same path as a success but with null, which dataLoaded
                // treats as "show refresh if nothing is stored".
                dataLoaded(null);
            }
        });
    }

    /**
     * Shown presets come from SqlHelper, not from resp; resp only tells success from failure. For
     * example, a successful response with no presets stored selects guid "1" and closes the
     * activity, while the same empty store after an error shows the refresh button instead.
     */
    private void dataLoaded(JsonObject resp) {
        progressBar.setVisibility(View.GONE);
        presetList = SqlHelper.getPresets(this);
        if (presetList.size() == 0) {
            if (resp == null)
                btnReftesh.setVisibility(View.VISIBLE);
            else selectPreset("1");
        } else {
            btnNext.setVisibility(View.VISIBLE);
            vpSlider.setAdapter(new DashboardAdapter(this, imagesUrl, presetList, this));
            if (presetList.size() > 0) {
                CommonClasses.Preset preset = presetList.get(0);
                // The first page's background is loaded here directly instead of waiting for a
                // settled-page event from the listener.
                ImageLoader.getInstance().displayImage(VUtils.getImageUrl(imagesUrl, preset.bgImageId, ""), ivBackground, options);
            }
        }
    }

    @Override
    public void doItemInfo(Object item) {
        // The item is the Preset put in btnSelect's tag by DashboardAdapter.
        selectPreset(((CommonClasses.Preset) item).guid);
    }

    private void selectPreset(String guid) {
        // DashboardFragment reads this same key in its onCreate to pick the preset for its tabs.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("pref_dashboard_preset_guid", guid).apply();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Creates one preset_item page per preset, with the view itself as the page key, hence
     * isViewFromObject compares by equals.
     */
    private class DashboardAdapter extends PagerAdapter {

        Context context;
        String imagesUrl;
        List<CommonClasses.Preset> list;
        LayoutInflater inflater;
        OnItemInfoListener listener;

        public DashboardAdapter(Context context, String url, List<CommonClasses.Preset> list, OnItemInfoListener listener) {
            this.context = context;
            this.imagesUrl = url;
            this.list = list;
            this.listener = listener;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View viewLayout = inflater.inflate(R.layout.preset_item, container, false);

            final CommonClasses.Preset preset = getItem(position);
            if (preset != null) {
                ImageView image = (ImageView) viewLayout.findViewById(R.id.image);
                View textLayout = viewLayout.findViewById(R.id.textLayout);
                TextView label = (TextView) viewLayout.findViewById(R.id.tvLabel);
                TextView description1 = (TextView) viewLayout.findViewById(R.id.tvDescription1);
                TextView description2 = (TextView) viewLayout.findViewById(R.id.tvDescription2);
                View btnSelect = viewLayout.findViewById(R.id.btnSelect);
                btnSelect.setTag(preset);
                btnSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.doItemInfo(v.getTag());
                    }
                });

                // Either description empty switches the page to image-only mode using
                // preset.imageId. For example, description1 "A" with description2 "" shows the
                // image and hides the title and both descriptions.
                if (TextUtils.isEmpty(preset.description1) || TextUtils.isEmpty(preset.description2)) {
                    textLayout.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(VUtils.getImageUrl(imagesUrl, preset.imageId, ""), image, new ScaleImageLoadingListener(ImageView.ScaleType.FIT_CENTER));
                } else {
                    textLayout.setVisibility(View.VISIBLE);
                    image.setVisibility(View.GONE);
                    label.setText(preset.title);
                    description1.setText(preset.description1);
                    description2.setText(preset.description2);
                }
            }
            // Index 0 places the new page first among the container's children; ViewPager
            // positions pages by its own layout, not by child order.
            container.addView(viewLayout, 0);
            return viewLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v.equals(obj);
        }

        public CommonClasses.Preset getItem(int position) {
            // Returns null for positions past the end, and instantiateItem then adds the page
            // unfilled.
            return list.size() > position ? list.get(position) : null;
        }
    }
}
