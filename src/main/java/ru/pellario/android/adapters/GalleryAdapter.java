/*
 * Supplies square gallery thumbnails as bare ImageViews, each sized to the gallerySize dimension.
 * Every photo is loaded by id through ImageLoader at the S100 size.
 */
package ru.pellario.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.pellario.android.R;
import ru.pellario.android.VUtils;
import ru.pellario.android.classes.ImgSize;
import ru.pellario.android.entity.GalleryItem;

public class GalleryAdapter extends ArrayAdapter<GalleryItem> {
    String imagesUrl = "";

    int gallerySize;

    public GalleryAdapter(Context context, List<GalleryItem> photos, String imageBaseUrl) {
        // Resource id 0 is passed because getView builds its own ImageView and never uses an
        // inflated layout.
        super(context, 0, photos);
        imagesUrl = imageBaseUrl;

        // Cell edge length in pixels, used for both width and height of each thumbnail.
        gallerySize = context.getResources().getDimensionPixelSize(R.dimen.gallerySize);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        GalleryItem galleryItem = getItem(position);
        // A recycled convertView is expected to be an ImageView made below, since this adapter
        // creates no other view type.
        ImageView ivPhoto = (ImageView) convertView;

        if (convertView == null) {
            ivPhoto = new ImageView(getContext());
            convertView = ivPhoto;

            ivPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ivPhoto.setPadding(5, 0, 5, 0);
            ivPhoto.setLayoutParams(new AbsListView.LayoutParams(gallerySize, gallerySize));
        }

        if (galleryItem != null) {
            // Stops a pending load for the recycled view, so a thumbnail from its previous
            // position cannot land after the new one.
            ImageLoader.getInstance().cancelDisplayTask(ivPhoto);

            ImageLoader.getInstance().displayImage(
                    VUtils.getImageUrl(imagesUrl, galleryItem.id, ImgSize.S100),
                    ivPhoto);
        }


        return convertView;
    }
}
