/*
 * Universal Image Loader listener that shows the placeholder with CENTER_INSIDE while loading.
 * Once the image has loaded, it switches the ImageView to the scale type given at construction.
 */
package ru.pellario.android.classes;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ScaleImageLoadingListener implements ImageLoadingListener {

    private ImageView.ScaleType scaleType;

    public ScaleImageLoadingListener(ImageView.ScaleType scaleType){
        this.scaleType = scaleType;
    }


    @Override
    public void onLoadingStarted(String imageUri, View view) {
        // The view must be an ImageView or the cast throws; a null view is skipped.
        if(view != null)
            ((ImageView)view).setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    }

    /**
     * Failed and cancelled loads leave the view at CENTER_INSIDE.
     */
    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if(view != null)
            ((ImageView)view).setScaleType(scaleType);

    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }

}
