/*
 * Opening screen: it checks storage and location permissions, initializes the application, and
 * then either shows the city's start banner or goes straight to the main screen. If any permission
 * is missing, all three are requested and onRequestPermissionsResult resumes the same path or
 * closes the activity. The banner is shown only on the first start; failure to load its data falls
 * back to an image cached on disk, shown for a timeout, while other failures open the main screen
 * at once.
 */
package ru.pellario.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v13.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import ru.raltevio.android.RalteVioView;
import ru.pellario.android.entity.Banner;
import ru.pellario.android.entity.CityItem;

public class SplashScreenActivity extends AppCompatActivity {

    public static final String TAG = "SplashScreenActivity";
    /**
     * Back is swallowed so the user cannot leave while the splash or banner is showing.
     */
    @Override
    public void onBackPressed() {
    }

    VApplication app;
    private static final int REQUEST_PERMISSIONS = 100;
    /**
     * Set only when the cached banner is shown; onDestroy cancels it so it cannot start the main
     * screen after this activity is gone.
     */
    private CountDownTimer bannerTimer;

    @Override
    protected void onDestroy() {
        if (bannerTimer != null) {
            bannerTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (VApplication) getApplication();
        Log.v(TAG, "onCreate");

        // When permissions are missing, app.initialize and setupActivity run later from
        // onRequestPermissionsResult.
        if (checkPermissions()) {
            app.initialize();
            setupActivity();
        }
    }

    /**
     * Процедура показа баннеров
     * При первом запуске показываем стартовый баннер города, если он задан,
     * иначе сразу запускаем главное активити
     */
    private void setupActivity() {
        if (app.isFirstStart()) {
            // The first-start flag is cleared before the banner is tried, so the banner is
            // attempted at most once even if it fails.
            app.setFirstStart(false);
            CityItem city = SqlHelper.getCity(this, app.getCurrentCityId());
            Log.v(TAG, "banerStartUrl " + city.banerStartUrl);
            if (TextUtils.isEmpty(city.banerStartUrl)) {
                startMainActivity();
            } else {
                try {
                    RalteVioView banner = new RalteVioView(this);
                    banner.setProgressbar(false);
                    banner.setCaching(true);
                    banner.setDialogText(R.string.open_in_browser, R.string.yes, R.string.no);
                    banner.setBannerSize(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
                    // A data-load failure tries the locally cached banner; image failure, missing
                    // data and timeout each open the main screen directly.
                    banner.setOnLoadingFailedListener(new RalteVioView.OnDataLoadingFailedListener() {
                        @Override
                        public boolean onDataLoadingFailed(RalteVioView bannerView, Throwable t) {
                            tryLoadLocalBanner();
                            return false;
                        }
                    });

                    banner.setOnImageLoadingFailedListener(new RalteVioView.OnImageLoadingFailedListener() {
                        @Override
                        public boolean onImageLoadingFailed(RalteVioView bannerView) {
                            startMainActivity();
                            return false;
                        }
                    });

                    banner.setOnNoBannerListener(new RalteVioView.OnNoBannerDataListener() {
                        @Override
                        public boolean onNoBannerData(RalteVioView bannerView) {
                            startMainActivity();
                            return false;
                        }
                    });

                    banner.setOnTimeOutListener(new RalteVioView.OnTimeOutListener() {
                        @Override
                        public boolean onTimeOut(RalteVioView bannerView) {
                            startMainActivity();
                            return false;
                        }
                    });

                    // The banner view becomes the content before its data and image loads start.
                    setContentView(banner);
                    banner.setBannerUrl(city.banerStartUrl);
                    banner.loadBannerData();
                    banner.loadBannerImage();
                } catch (Exception e) {
                    e.printStackTrace();
                    startMainActivity();
                }
            }
        } else {
            startMainActivity();
        }
    }

    /**
     * Запрашиваем разрешения (permissions) -
     * для доступа к хранилищу и для доступа к геоданным
     *
     * @return true - если все разрешения есть
     */
    private boolean checkPermissions() {
        // True only when all three permissions are already granted; otherwise they are requested
        // together and false is returned.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSIONS);

            return false;
        }
    }

    /**
     * Обработка ответа на запрос разрешений
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                // Exactly three results, all granted, are needed; a denial or an empty result
                // closes the screen.
                if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    Log.v(TAG, "Permission granted.");
                    app.initialize();
                    setupActivity();
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * старт главного активити
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP plus finish leaves the main screen without this splash beneath it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * пробуем загрузить баннер из локального кеша
     */
    private void tryLoadLocalBanner() {
        Banner banner = SqlHelper.getCityBanner(this, app.getCurrentCityId());
        Log.v(TAG, "tryLoadLocalBanner " + banner.url);
        if (TextUtils.isEmpty(banner.url)) {
            startMainActivity();
        } else {
            // The cached file is looked up by banner URL; no file means the main screen opens at
            // once.
            File file = ImageLoader.getInstance().getDiskCache().get(banner.url);
            if (file == null) {
                startMainActivity();
            } else {
                Log.e(TAG, "hasDiscCache " + banner.url + " " + file);
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                ImageView image = new ImageView(this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);

                image.setImageBitmap(myBitmap);
                setContentView(image);
                // The timeout is in seconds; e.g. 5 gives 5000 ms, while 0 or less gives the 2000
                // ms default.
                long duration = banner.timeout > 0 ? banner.timeout * 1000 : 2 * 1000;
                bannerTimer = new CountDownTimer(duration, duration) {
                    public void onTick(long millisUntilFinished) {
                    }

                    // When the timer ends the main screen starts; onTick does nothing.
                    public void onFinish() {
                        startMainActivity();
                    }
                }.start();
            }
        }
    }
}
