/*
 * Holds one row of a review list and loads that row's data lazily from the server. setupViewHolder
 * binds the item to a holder and picks one of three states: a placeholder for id 0, the filled
 * review once dataLoaded is set, or a spinner that starts requestReviewData. The request's
 * response goes to reviewDataLoaded, which fills the fields and binds again through
 * setupViewHolder. The id written into holder.id is the shared state that lets late callbacks tell
 * whether the holder still shows this item.
 */
package ru.pellario.android.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import ru.pellario.android.R;
import ru.pellario.android.VUtils;
import ru.pellario.android.adapters.ReviewListAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.ImgSize;

public class ReviewListItem {

    /**
     * An id of 0 marks a placeholder row that is never fetched; the field type then decides what
     * it shows.
     */
    public int id = 0;
    public int parentId = 0;
    public int userId;
    /**
     * Sent as with_comments 1 or 0 in the request parameters.
     */
    public boolean withComment = false;
    /**
     * Only together with a positive parentId does the row show the company line built from
     * firmInfo.
     */
    public boolean showParent = false;
    /**
     * When true, the date and the full review text go to separate views; when false, the review
     * text is put into the date view instead.
     */
    public boolean showDate = false;

    public String review;

    String date;

    float rating;

    int userAvatar;
    String userName;
    int userSex;
    int userType;

    protected FirmInfo firmInfo;

    Context context;

    /**
     * Base passed to VUtils.getImageUrl to build the avatar address.
     */
    String imagesUrl;

    /**
     * Set only by reviewDataLoaded; while it is false, each setupViewHolder call shows the spinner
     * and sends another request.
     */
    public boolean dataLoaded = false;

    /**
     * The holder last bound; callbacks compare its id with this item's id before touching it.
     */
    ReviewListAdapter.ReviewListHolder holder;

    public ReviewListItem() {

    }

    /**
     * Placeholder rows: true gives type 1, which shows the tvNone text; false gives type 2, which
     * shows the progress bar.
     */
    public ReviewListItem(boolean none) {
        this();
        type = none ? 1 : 2;
    }

    public ReviewListItem(Context context, String imagesUrl) {
        this();
        this.context = context;
        this.imagesUrl = imagesUrl;
    }

    /**
     * With 0, an id-0 row makes tvNone invisible but still taking space.
     */
    int type = 0;


    /**
     * Writes holder.id first so that asynchronous results can check ownership later, then hides
     * every view so nothing from an earlier bind stays visible before one state is shown.
     */
    public void setupViewHolder(ReviewListAdapter.ReviewListHolder holder) {
        this.holder = holder;

        this.holder.id = id;

        this.holder.imgAvatar.setVisibility(View.GONE);
        this.holder.tvUserName.setVisibility(View.GONE);
        this.holder.rbReviewRating.setVisibility(View.GONE);
        this.holder.tvReviewDate.setVisibility(View.GONE);
        this.holder.tvReviewCompany.setVisibility(View.GONE);
        this.holder.tvNone.setVisibility(View.GONE);
        this.holder.pbPrepare.setVisibility(View.GONE);
        this.holder.tvFullReview.setVisibility(View.GONE);

        if (id == 0) {
            if (type == 1)
                this.holder.tvNone.setVisibility(View.VISIBLE);
            else if (type == 2)
                this.holder.pbPrepare.setVisibility(View.VISIBLE);
            else
                this.holder.tvNone.setVisibility(View.INVISIBLE);
        } else if (dataLoaded) {
            this.holder.imgAvatar.setVisibility(View.VISIBLE);
            this.holder.tvUserName.setVisibility(View.VISIBLE);
            this.holder.rbReviewRating.setVisibility(View.VISIBLE);
            this.holder.tvReviewDate.setVisibility(View.VISIBLE);

            this.holder.tvUserName.setText(userName);
            this.holder.rbReviewRating.setRating(rating);
            if (showDate) {
                this.holder.tvReviewDate.setText(date);
                this.holder.tvFullReview.setVisibility(View.VISIBLE);
                this.holder.tvFullReview.setText(this.review);
            } else {
                this.holder.tvReviewDate.setText(this.review);
            }

            if (showParent && parentId > 0) {
                this.holder.tvReviewCompany.setVisibility(View.VISIBLE);
                this.holder.tvReviewCompany.setText(Html.fromHtml("На компанию: <b>" + firmInfo.getName() + "</b>"));
            }
            else
                this.holder.tvReviewCompany.setVisibility(View.GONE);

            ImageLoader imageLoader = ImageLoader.getInstance();

            // Cancels any image load still pending on this view, so an avatar requested for an
            // earlier bind cannot appear after this bind.
            imageLoader.cancelDisplayTask(this.holder.imgAvatar);
            // User type 4 gets a fixed drawable; otherwise a positive avatar id is loaded at
            // 100x100, and zero or less falls back to the default picture, where sex 2 selects the
            // female one and any other value the male one.
            if (userType == 4) {
                this.holder.imgAvatar.setImageResource(R.drawable.ic_redaktor_photo);
            } else if (userAvatar > 0) {
                // The same default covers loading, an empty address and failure; a radius of 1000
                // rounds the corners.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(userSex == 2 ? R.drawable.ic_female_photo : R.drawable.ic_male_photo)
                    .showImageForEmptyUri(userSex == 2 ? R.drawable.ic_female_photo : R.drawable.ic_male_photo)
                    .showImageOnFail(userSex == 2 ? R.drawable.ic_female_photo : R.drawable.ic_male_photo)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(1000))
                    .build();

                imageLoader.displayImage(VUtils.getImageUrl(this.imagesUrl, this.userAvatar, ImgSize.S100x100), this.holder.imgAvatar, options);
            }
            else
                this.holder.imgAvatar.setImageResource(userSex == 2 ? R.drawable.ic_female_photo : R.drawable.ic_male_photo);
        } else {
            this.holder.imgAvatar.setVisibility(View.INVISIBLE);
            this.holder.tvUserName.setVisibility(View.INVISIBLE);
            this.holder.rbReviewRating.setVisibility(View.INVISIBLE);
            this.holder.tvReviewDate.setVisibility(View.INVISIBLE);
            this.holder.tvReviewCompany.setVisibility(View.INVISIBLE);
            this.holder.pbPrepare.setVisibility(View.VISIBLE);

            // The request is asynchronous; the row stays in this loading state until onError or
            // reviewDataLoaded updates it.
            requestReviewData();
        }
    }

    private void requestReviewData() {
        VAPIServer.request(new AsyncConnectCallback(context) {
            @Override
            public JsonObject getRequest() {
                JsonArray data = new JsonArray();
                // Parameters go as key:value strings; for id 42 with comments the array is ids:42,
                // with_comments:1.
                data.add(new JsonPrimitive("ids:" + ReviewListItem.this.id));
                data.add(new JsonPrimitive("with_comments:" + (ReviewListItem.this.withComment ? 1 : 0)));

                JsonObject obj = new JsonObject();

                obj.addProperty("IdAuth", getAuthId());
                obj.addProperty("Request", "reviewlist_v1");
                obj.addProperty("Platform", getPlatform());
                obj.add("Parameters", data);
                obj.addProperty("ApplicationType", 0);

                return obj;
            }

            @Override
            public void onError(String reason) {
                // Skips the update when the holder now carries a different item's id.
                if (ReviewListItem.this.holder.id == ReviewListItem.this.id) {
                    holder.imgAvatar.setVisibility(View.GONE);
                    holder.tvUserName.setVisibility(View.GONE);
                    holder.rbReviewRating.setVisibility(View.GONE);
                    holder.tvReviewDate.setVisibility(View.GONE);
                    holder.tvReviewCompany.setVisibility(View.GONE);
                    holder.tvNone.setVisibility(View.VISIBLE);
                    holder.pbPrepare.setVisibility(View.GONE);

                    holder.tvNone.setText("Ошибка соединения");
                }
            }

            @Override
            public void onCompleted(JsonObject res) {
                reviewDataLoaded(res);
            }

        });
    }

    public void reviewDataLoaded(JsonObject jo) {
        this.dataLoaded = true;
        // Only the first entry of Infos is read, and its values overwrite this item's fields,
        // including id, which becomes ReviewId.
        JsonArray reviews = jo.get("Infos").getAsJsonArray();
        JsonObject review = reviews.get(0).getAsJsonObject();
        this.id = review.get("ReviewId").getAsInt();
        this.parentId = review.get("ParentId").getAsInt();
        this.date = review.get("Date").getAsString();
        this.rating = review.get("Rating").getAsFloat();
        this.review = review.get("Review").getAsString();
        this.userId = review.get("UserId").getAsInt();
        this.firmInfo = new FirmInfo(review.get("Firm").getAsJsonObject());
        JsonObject userProfile = review.get("UserProfile").getAsJsonObject();

        this.userName = userProfile.get("Nick").getAsString();
        this.userAvatar = userProfile.get("Avatar").getAsInt();
        this.userSex = userProfile.get("Sex").getAsInt();
        this.userType = userProfile.get("UserType").getAsInt();

        // The check uses the id just taken from ReviewId, so a response whose ReviewId differs
        // from the requested id leaves the holder as it is.
        if (holder.id == id) {
            setupViewHolder(holder);
        }

    }

}
