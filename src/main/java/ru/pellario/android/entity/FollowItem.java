/*
 * Backs one row of a follow list. At first it knows only a user id; it fetches that user's profile
 * from the server once and then fills the row's avatar and name. setupViewHolder binds the item to
 * a holder and either draws the loaded data or shows a progress bar and starts the single request.
 * The response goes to reviewDataLoaded, which stores the profile and redraws the row either
 * through the adapter or directly. The holder is stamped with the item id, so once it has been
 * reused for another user, a late error is ignored.
 */
package ru.pellario.android.entity;

import android.content.Context;
import android.graphics.Bitmap;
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
import ru.pellario.android.adapters.FollowsListAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.ImgSize;

public class FollowItem {

    /**
     * Filled by reviewDataLoaded. userType 4 selects the editor picture and userSex 2 the female
     * placeholder; any other sex value gets the male placeholder.
     */
    public int userAvatar, userSex, userType;
    public String userName;
    public int id = 0;
    Context context;
    public boolean dataLoaded = false;
    FollowsListAdapter.FollowListHolder holder;
    String imagesUrl;
    /**
     * Set when the request is sent and never cleared here, so each item asks the server at most
     * once, even if that request fails.
     */
    boolean dataRequested = false;

    public FollowItem(Context context, int id, String imagesUrl) {
        this.id = id;
        this.context = context;
        this.imagesUrl = imagesUrl;
    }

    /**
     * Each call first hides all four views and then shows the set that fits the current state, so
     * a reused holder carries nothing over from a previous item.
     */
    public void setupViewHolder(FollowsListAdapter.FollowListHolder holder) {
        this.holder = holder;
        // onError compares this stamp with its own id and skips the update once the holder shows
        // another item.
        this.holder.id = id;
        this.holder.imgAvatar.setVisibility(View.GONE);
        this.holder.tvUserName.setVisibility(View.GONE);
        this.holder.pbPrepare.setVisibility(View.GONE);
        this.holder.tvNone.setVisibility(View.GONE);

        if (this.dataLoaded) {
            this.holder.imgAvatar.setVisibility(View.VISIBLE);
            this.holder.tvUserName.setVisibility(View.VISIBLE);
            this.holder.tvUserName.setText(this.userName);
            ImageLoader loader = ImageLoader.getInstance();
            // Cancels any image load still running for this ImageView, so a slower load started
            // for an earlier item cannot overwrite this avatar.
            loader.cancelDisplayTask(this.holder.imgAvatar);
            if (this.userType == 4)
                this.holder.imgAvatar.setImageResource(R.drawable.ic_redaktor_photo); // картинка редактора
            else if (this.userAvatar > 0) {
                // The same sex-based placeholder is used while loading, for an empty URL and on
                // failure; the avatar is cached in memory and on disk and drawn with rounded
                // corners.
                DisplayImageOptions pellario_options = new DisplayImageOptions.Builder().showImageOnLoading((this.userSex == 2) ? R.drawable.ic_female_photo : R.drawable.ic_male_photo)
                        .showImageForEmptyUri((this.userSex == 2) ? R.drawable.ic_female_photo : R.drawable.ic_male_photo)
                        .showImageOnFail((this.userSex == 2) ? R.drawable.ic_female_photo : R.drawable.ic_male_photo)
                        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
                        .cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(1000)).build();
                // Only an avatar id above 0 is turned into a 100x100 image URL under imagesUrl; 0
                // or less falls through to the default picture.
                loader.displayImage(VUtils.getImageUrl(this.imagesUrl, this.userAvatar, ImgSize.S100x100), this.holder.imgAvatar, pellario_options);
            } else
                this.holder.imgAvatar.setImageResource((this.userSex == 2) ? R.drawable.ic_female_photo : R.drawable.ic_male_photo); // стандартные картинки по умолчянию
        } else {
            // INVISIBLE rather than GONE keeps the avatar and name in the layout while the
            // progress bar shows.
            this.holder.imgAvatar.setVisibility(View.INVISIBLE);
            this.holder.tvUserName.setVisibility(View.INVISIBLE);
            this.holder.pbPrepare.setVisibility(View.VISIBLE);

            // запрашиваем данные пользователя только один раз
            if (!dataRequested) {
                requestUserData();
                dataRequested = true;
            }

        }
    }

    private void requestUserData() {
        VAPIServer.request(new AsyncConnectCallback(this.context) {
            @Override
            public JsonObject getRequest() {
                JsonArray parameters = new JsonArray();
                // The user is passed as one "uid:" parameter; for id 42 that is "uid:42".
                parameters.add(new JsonPrimitive("uid:" + id));
                JsonObject lParams = new JsonObject();
                lParams.addProperty("IdAuth", getAuthId());
                lParams.addProperty("Request", "userprofile");
                lParams.addProperty("Platform", getPlatform());
                lParams.add("Parameters", parameters);
                lParams.addProperty("ApplicationType", 0);

                return lParams;
            }

            @Override
            public void onError(String message) {
                // Touches the holder only if it still belongs to this item; the holder field is
                // read when the callback runs, not when the request was made.
                if (holder.id == id) {
                    holder.imgAvatar.setVisibility(View.GONE);
                    holder.tvUserName.setVisibility(View.GONE);
                    holder.pbPrepare.setVisibility(View.GONE);
                    holder.tvNone.setVisibility(View.VISIBLE);
                    holder.tvNone.setText("Ошибка соединения");
                }
            }

            @Override
            public void onCompleted(JsonObject jsonObject) {
                reviewDataLoaded(jsonObject);
            }
        });
    }

    /**
     * The four keys must be present and non-null, otherwise get or getAs throws before the row is
     * redrawn.
     */
    public void reviewDataLoaded(JsonObject jData) {
        this.dataLoaded = true;

        this.userName = jData.get("Nick").getAsString();
        this.userAvatar = jData.get("Avatar").getAsInt();
        this.userSex = jData.get("Sex").getAsInt();
        this.userType = jData.get("UserType").getAsInt();

        // With an adapter, the adapter is told the data changed so it can rebind its rows; without
        // one, this item redraws its own holder directly.
        if (this.holder.adapter != null)
            this.holder.adapter.notifyDataSetChanged();
        else
            this.setupViewHolder(this.holder);
    }
}
