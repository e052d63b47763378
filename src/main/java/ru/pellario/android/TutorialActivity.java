/*
 * Shows a swipeable picture tutorial and records in analytics whether it was finished or closed.
 * TutorialSliderAdapter supplies one full-screen ImageView per raw resource, and a page
 * transformer makes the pages fade into each other. The indicator is bound to the pager and
 * forwards page changes to the listener. Reaching the last page swaps the slider for the done
 * layout and sends the done event; the close icon sends the close event, and the begin button just
 * finishes.
 */
package ru.pellario.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity extends Activity {

	public static final String TAG = TutorialActivity.class.getSimpleName();
    private CirclePageIndicator pageIndicator;
    private ViewPager vpSlider;
    private View layoutDone;
    private View layoutSlider;
    private VApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		app = (VApplication) getApplicationContext();
		layoutDone = findViewById(R.id.layoutDone);
		View btnBeginWork = findViewById(R.id.btnBeginWork);
		layoutSlider = findViewById(R.id.layoutSlider);
        vpSlider = (ViewPager) findViewById(R.id.vpSlider);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
        View ivClose = findViewById(R.id.ivClose);
        View ivDone = findViewById(R.id.ivDone);
        
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {}
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			public void onPageSelected(int position) {
				// Selecting the final, blank page (position 7 of a count of 8) is what switches to
				// the done layout.
				if (position == vpSlider.getAdapter().getCount() -1) {
					layoutDone.setVisibility(View.VISIBLE);
					layoutSlider.setVisibility(View.GONE);
					app.getDefaultTracker().send(new HitBuilders.EventBuilder()
						.setCategory("Функции")
						.setAction("tutorial_done")
						.setLabel("Туториал: Прочитан")
						.build());
				}
			}
		});

        btnBeginWork.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.getDefaultTracker().send(new HitBuilders.EventBuilder()
					.setCategory("Функции")
					.setAction("tutorial_close")
					.setLabel("Туториал: Не прочитан")
					.build());
				finish();
			}
		});

        ivDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a release event at the screen's right edge, y 0, and feeds it to the
				// indicator, which reads it as a tap on its right side and moves to the next page.
				pageIndicator.dispatchTouchEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_UP, getResources().getDisplayMetrics().widthPixels, 0, 0));
			}
		});
        
        vpSlider.setPageTransformer(true, new ViewPager.PageTransformer() {

			@Override
			public void transformPage(View view, float position) {

				// Shifting by width times -position cancels the pager's own slide, so pages stay
				// in place and only cross-fade. For example, at position 0.5 the page moves back
				// half its width and gets alpha 0.5; at ±1 or beyond it is fully transparent.
				view.setTranslationX(view.getWidth() * -position);

				if (position <= -1.0F || position >= 1.0F) {
					view.setAlpha(0.0F);
				} else if (position == 0.0F) {
					view.setAlpha(1.0F);
				} else {
					view.setAlpha(1.0F - Math.abs(position));
				}
			}
		});
        
        
        // The trailing 0 adds an empty last page whose only role is to trigger the done layout.
        vpSlider.setAdapter(new TutorialSliderAdapter(this, new int[] { R.raw.tutorial1, R.raw.tutorial2, R.raw.tutorial3, R.raw.tutorial4, R.raw.tutorial5, R.raw.tutorial6, R.raw.tutorial7, 0 }));
        pageIndicator.setViewPager(vpSlider);

        
    }

    private class TutorialSliderAdapter extends PagerAdapter {

        Context context;
        int list[];

        
        public TutorialSliderAdapter(Context context, int[] list) {
			super();
			this.context = context;
			this.list = list;
		}

		@Override
        public Object instantiateItem(ViewGroup container, int position) {
			int imageResourceId = 0;
        	// Positions past the end of the array fall back to resource 0, which shows no image.
        	if (list.length > position) {
        		imageResourceId = list[position];
        	}
        	ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageResource(imageResourceId);
            // The view itself is returned as the page key, which is why isViewFromObject compares
            // by equality.
            container.addView(imageView, 0);
            imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping any page advances the pager the same way the done icon does.
					pageIndicator.dispatchTouchEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_UP, getResources().getDisplayMetrics().widthPixels, 0, 0));
				}
			});
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return list.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }
	
}
