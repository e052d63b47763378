/*
 * Builds the rows of a mixed list whose items are plain Objects, choosing a layout by each item's
 * runtime type. A null item gets an empty-list view, a VoteAppItem gets a rating prompt, an
 * EventItem gets an event card with an optional image, seance times and a ticket button, and a
 * ShowcasesItem gets a horizontal pager backed by ShowcaseSliderAdapter. getConvertView reuses a
 * row only when its root tag records the same layout id, so a row is never rebound onto another
 * type's layout. Vote button clicks advance the vote item's count and may call back through
 * VoteAppListener. The ticket button sends an analytics event and then opens the ticket page in
 * WebViewActivity.
 */
package ru.pellario.android.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.pellario.android.R;
import ru.pellario.android.VApplication;
import ru.pellario.android.VUtils;
import ru.pellario.android.WebViewActivity;
import ru.pellario.android.classes.ImgSize;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.classes.ScaleImageLoadingListener;
import ru.pellario.android.classes.VoteAppListener;
import ru.pellario.android.entity.EventItem;
import ru.pellario.android.entity.SeanceItem;
import ru.pellario.android.entity.ShowcasesItem;
import ru.pellario.android.entity.VoteAppItem;

public class EventsAdapter extends ArrayAdapter<Object> {
    /**
     * Image base URL read once in the constructor from the default shared preferences key
     * "pref_images_url", or an empty string when the key is unset. Later preference changes are
     * not seen by an adapter that already exists.
     */
    private String imagesUrl;

    /**
     * Handed unchanged to every ShowcaseSliderAdapter created for showcase rows.
     */
    private OnItemInfoListener aListener;
    /**
     * Receives the outcome of the vote row: onVote, onReview or onClose.
     */
    private VoteAppListener voteListener;

    public EventsAdapter(Context context, List<Object> items,
                      VoteAppListener voteAppListener,
                      OnItemInfoListener listener) {
        // getView is overridden, so this layout id does not decide row layouts; getConvertView
        // picks the layout for each item type.
        super(context, R.layout.event_item, items);
        voteListener = voteAppListener;

        aListener = listener;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        imagesUrl = sp.getString("pref_images_url", "");
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The instanceof chain below tests VoteAppItem, EventItem and ShowcasesItem in that order.
        // An object of any other type falls through with convertView returned as passed in.
        Object item = getItem(position);

        if (item == null) {
            convertView = getConvertView(convertView, R.layout.empty_list_view);
        } else if (item instanceof VoteAppItem) {
            convertView = getConvertView(convertView, R.layout.vote_app_item);

            VoteAppItem voteAppItem = (VoteAppItem) item;

            TextView label = (TextView) convertView.findViewById(R.id.tvLabel);
            TextView positive = (TextView) convertView.findViewById(R.id.btnPositive);
            TextView negative = (TextView) convertView.findViewById(R.id.btnNegative);

            // The tags are set on the buttons, not on the row root, whose tag must keep holding
            // the layout id for getConvertView. The listeners read the position back at click time
            // and fetch the item again.
            positive.setTag(position);
            negative.setTag(position);

            // Positive button transitions: count 0 becomes 1. Count 1 becomes 3 and calls onVote.
            // Any other count (2 or 3) becomes 3 and calls onReview.
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    VoteAppItem voteAppItem = (VoteAppItem) getItem(position);

                    if (voteAppItem.count == 0) {
                        voteAppItem.count = 1;
                    } else if (voteAppItem.count == 1) {
                        voteAppItem.count = 3;

                        voteListener.onVote();
                    } else {
                        voteAppItem.count = 3;

                        voteListener.onReview();
                    }
                    // Redraws the list so the label and button texts below follow the new count.
                    notifyDataSetChanged();
                }
            });

            // Negative button transitions: count 0 becomes 2. Any other count becomes 3 and calls
            // onClose.
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    VoteAppItem voteAppItem = (VoteAppItem) getItem(position);

                    if (voteAppItem.count == 0) {
                        voteAppItem.count = 2;
                    } else {
                        voteAppItem.count = 3;

                        voteListener.onClose();
                    }
                    notifyDataSetChanged();
                }
            });

            // Texts depend only on count: 0 shows the question naming the app, 1 shows the rating
            // prompt, and any other value (2 or 3) shows the prompt asking what was disliked.
            if (voteAppItem.count == 0) {
                String message = "Вам нравится \"" + getContext().getResources().getString(R.string.app_name) + "\"?";
                label.setText(message);
                positive.setText("Да");
                negative.setText("Нет");
            } else if (voteAppItem.count == 1) {
                label.setText("Поставьте пожалуйста оценку");
                positive.setText("Поставить");
                negative.setText("Нет, спасибо");
            } else {
                label.setText("Опишите, что не понравилось?");
                positive.setText("Описать");
                negative.setText("Нет, спасибо");
            }
        } else if (item instanceof EventItem) {
            convertView = getConvertView(convertView, R.layout.event_item);

            EventItem eventItem = (EventItem) item;
            ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
            TextView tvEventName = (TextView) convertView.findViewById(R.id.tvEventName);
            TextView tvDateTime = (TextView) convertView.findViewById(R.id.tvDateTime);
            TextView tvEventText = (TextView) convertView.findViewById(R.id.tvEventText);
            TextView tvEventGenre = (TextView) convertView.findViewById(R.id.tvEventGenre);
            TextView tvCategoryName = (TextView) convertView.findViewById(R.id.tvCategoryName);

            LinearLayout layoutSeances = (LinearLayout) convertView.findViewById(R.id.layoutSeances);
            TextView tvEventTimes = (TextView) convertView.findViewById(R.id.tvEventTimes);
            Button btnBuyTicket = (Button) convertView.findViewById(R.id.btnBuyTicket);

            tvEventName.setText(eventItem.getName());
            tvDateTime.setText(eventItem.getShowTime());
            tvEventText.setText(eventItem.getShortText());
            tvEventGenre.setText(eventItem.getGenre());
            tvCategoryName.setText(eventItem.getCategoryName());

            // An image id of zero or less hides the photo instead of loading anything.
            if (eventItem.getImageID() > 0) {
                ivPhoto.setVisibility(View.VISIBLE);

                // Cancels any load still running for this recycled ImageView, so an earlier row's
                // image cannot arrive after this one and overwrite it.
                ImageLoader.getInstance().cancelDisplayTask(ivPhoto);

                ImageLoader.getInstance().displayImage(
                        VUtils.getImageUrl(imagesUrl, eventItem.getImageID(), ImgSize.SSlider),
                        ivPhoto, new ScaleImageLoadingListener(ImageView.ScaleType.CENTER_CROP));
            } else {
                ivPhoto.setVisibility(View.GONE);
            }

            // The whole seance block, including the buy button, is hidden when the event has no
            // seances.
            if (eventItem.seancesList.size() > 0) {
                layoutSeances.setVisibility(View.VISIBLE);
                tvEventTimes.setText(SeanceItem.getSeancesText(eventItem.seancesList));

                // A ticket can only be bought when the event carries a positive cinema id, because
                // byTicketListener builds its URL from that id.
                if (eventItem.cinemaKinohodId > 0) {
                    btnBuyTicket.setVisibility(View.VISIBLE);

                    // One shared listener serves every row, so the event is stored on the button
                    // for it to read back on click.
                    btnBuyTicket.setTag(eventItem);
                    btnBuyTicket.setOnClickListener(byTicketListener);
                } else {
                    btnBuyTicket.setVisibility(View.GONE);
                }
            } else {
                layoutSeances.setVisibility(View.GONE);
            }
        } else if (item instanceof ShowcasesItem) {
            convertView = getConvertView(convertView, R.layout.showcases_pager_item);

            ShowcasesItem showcasesItem = (ShowcasesItem) item;
            ViewPager showcasePager = (ViewPager) convertView.findViewById(R.id.showcasePager);

            // A fresh slider adapter is made on every bind. setCurrentItem restores the page whose
            // index the slider's click handler saved into selectedIndex.
            ShowcaseSliderAdapter adapter = new ShowcaseSliderAdapter(getContext(), showcasesItem, imagesUrl, aListener);
            showcasePager.setAdapter(adapter);
            showcasePager.setCurrentItem(showcasesItem.selectedIndex);
        }

        return convertView;
    }

    /**
     * Shared click handler for every buy button. It reads the EventItem from the button tag, so
     * the tag must be set before the listener.
     */
    View.OnClickListener byTicketListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EventItem eventItem = (EventItem) view.getTag();
            // For example, cinemaKinohodId 12 and kinohodId 345 give the service URL followed by
            // "/mobile/cinema/12/movie/345/".
            String url = VApplication.getServiceUrl(getContext(), R.string.kinohod_url) + "/mobile/cinema/" + eventItem.cinemaKinohodId + "/movie/" + eventItem.kinohodId + "/";

            VApplication application = (VApplication) view.getContext().getApplicationContext();
            Tracker mTracker = application.getDefaultTracker();
            // The analytics event is sent before the activity starts, with kinohodId as its value.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Функции")
                    .setAction("buy_ticket")
                    .setLabel("Покупка билета")
                    .setValue(eventItem.kinohodId)
                    .build());

            getContext().startActivity(WebViewActivity.newInstance(getContext(), url, "Покупка билета"));
        }
    };

    // Reuses convertView only when its tag holds the same layout id
    private View getConvertView(View convertView, int layoutID) {
        // A view with no tag was not created by this method, so its layout cannot be known and a
        // new one is inflated.
        if (convertView == null || convertView.getTag() == null) {
            convertView = View.inflate(getContext(), layoutID, null);
            convertView.setTag(layoutID);
        } else {
            // For example, a recycled view tagged with event_item that is asked for vote_app_item
            // fails the comparison and is replaced by a newly inflated vote layout.
            int lastID = (int) convertView.getTag();
            if (layoutID != lastID) {
                convertView = View.inflate(getContext(), layoutID, null);
                convertView.setTag(layoutID);
            }
        }

        return convertView;
    }
}
