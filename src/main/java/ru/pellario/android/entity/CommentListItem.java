/*
 * Comment record that binds itself to a list row holder. setupViewHolder writes the user name,
 * picks collapsed or expanded text by showFull, and chooses an avatar. The avatar is a fixed
 * drawable for user type 4, a remote image when an avatar id is positive, and otherwise a
 * placeholder chosen by sex. The context and image base URL come in through the constructor and
 * are used only to build the avatar URL.
 */
package ru.pellario.android.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import ru.pellario.android.R;
import ru.pellario.android.VUtils;
import ru.pellario.android.adapters.CommentListAdapter;
import ru.pellario.android.classes.ImgSize;

public class CommentListItem
{
	public int id = 0;
	public int parentId = 0;

	public String userName;
	public int userId;
	public int userType;
	public int userSex;
	public int userAvatar;
	public String date;
	public String comment;

	/**
	 * When true, the short text view shows the date and the full text view is visible. When false,
	 * the short view shows the comment and the full view is gone.
	 */
	public boolean showFull = false;

	Context context;
	String imagesUrl;

	/**
	 * Holder from the most recent bind; each call to setupViewHolder replaces it.
	 */
	CommentListAdapter.CommentListHolder holder;

	public CommentListItem(Context context, String imagesUrl)
	{
		super();

		this.context = context;
		this.imagesUrl = imagesUrl;
	}

	public void setupViewHolder(CommentListAdapter.CommentListHolder holder)
	{
		this.holder = holder;
		this.holder.tvUserName.setText(userName);
		this.holder.tvComment.setText(showFull ? date : comment);
		this.holder.tvFullComment.setVisibility(showFull ? View.VISIBLE : View.GONE);
		this.holder.tvFullComment.setText(comment);

		ImageLoader imageLoader = ImageLoader.getInstance();
        // A recycled holder may still have a load running for an earlier comment; cancelling it
        // stops that image from landing over this row's avatar.
        imageLoader.cancelDisplayTask(this.holder.imgAvatar);

        // A sex value of 2 selects the female placeholder, and any other value selects the male
        // one.
        if(userType == 4)
        	this.holder.imgAvatar.setImageResource(R.drawable.ic_redaktor_photo);
        else if(userAvatar > 0)
        {
			// Loading, empty URL and failure all show the same sex-based placeholder, so a missing
			// image looks like the no-avatar case.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(userSex == 2 
							? R.drawable.ic_female_photo
							: R.drawable.ic_male_photo)
					.showImageForEmptyUri(
							userSex == 2 
							? R.drawable.ic_female_photo
							: R.drawable.ic_male_photo)
					.showImageOnFail(
							userSex == 2 
							? R.drawable.ic_female_photo
							: R.drawable.ic_male_photo)
			        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			        .bitmapConfig(Bitmap.Config.RGB_565)
			        .cacheInMemory(true)
			        .cacheOnDisk(true)
			        .displayer(new RoundedBitmapDisplayer(1000))
					.build();

			// The URL is built from the base URL, the avatar id and the 100x100 size.
			imageLoader.displayImage(
					VUtils.getImageUrl(imagesUrl, userAvatar, ImgSize.S100x100), 
					this.holder.imgAvatar, options);
		}
		else this.holder.imgAvatar.setImageResource(
				userSex == 2 
				? R.drawable.ic_female_photo
				: R.drawable.ic_male_photo);
	}
}
