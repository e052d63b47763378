/*
 * A map balloon that can stand for one place or a group of entries. When it is shown, it displays
 * the stored label and description if its integer list holds at most one entry. If the list holds
 * more, it shows a count and hides the description. The constructor hands the base class an
 * internal listener that updates the views and then passes each event on to the caller's listener.
 * inflateView must run before the balloon is shown, because the show handler uses the text views
 * it looks up.
 */
package ru.pellario.android.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pellario.android.R;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class BaseBalloonItem extends BalloonItem {
    /**
     * Kept here so onBalloonShow can put the label back after an earlier show replaced it with the
     * count text.
     */
    CharSequence stringText = "", stringDescription = "";
    protected TextView tvLabel;
    protected TextView tvDescription;
    /**
     * Caller's listener, called after the internal handling; while null, events are handled only
     * internally.
     */
    OnBalloonListener customBalloonListener = null;
    public Object source;
    /**
     * Entries grouped into this balloon; its size decides between single display and count
     * display.
     */
    ArrayList<Integer> list = new ArrayList<Integer>();

    public BaseBalloonItem(Context context, GeoPoint point, Object src) {
        super(context, point);
        source = src;

        // Calls super directly because the override below only stores the caller's listener, which
        // would leave the base class without this wrapper.
        super.setOnBalloonListener(new OnBalloonListener() {

            @Override
            public void onBalloonViewClick(BalloonItem balloonItem, View view) {
                if (customBalloonListener != null)
                    customBalloonListener.onBalloonViewClick(balloonItem, view);
            }

            @Override
            public void onBalloonShow(BalloonItem balloonItem) {
                // Reset first, because an earlier show with several entries may have hidden the
                // description.
                tvDescription.setVisibility(View.VISIBLE);

                // Example: with 3 entries the label shows the count message with 3 and the
                // description is hidden; with 0 or 1 entries the stored texts are used.
                if (getListCount() > 1) {
                    tvLabel.setText("Найдено " + getListCount());
                    tvDescription.setVisibility(View.GONE);
                } else {
                    tvLabel.setText(stringText);
                    tvDescription.setText(stringDescription);
                }


                if (customBalloonListener != null)
                    customBalloonListener.onBalloonShow(balloonItem);
            }

            @Override
            public void onBalloonHide(BalloonItem balloonItem) {
                if (customBalloonListener != null)
                    customBalloonListener.onBalloonHide(balloonItem);
            }

            @Override
            public void onBalloonAnimationStart(BalloonItem balloonItem) {
                if (customBalloonListener != null)
                    customBalloonListener.onBalloonAnimationStart(balloonItem);
            }

            @Override
            public void onBalloonAnimationEnd(BalloonItem balloonItem) {
                if (customBalloonListener != null)
                    customBalloonListener.onBalloonAnimationEnd(balloonItem);
            }
        });
    }

    @Override
    public void inflateView(Context context) {
        // onBalloonShow reads the views found here, so inflation has to happen before any show.
        model = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.balloon_layout, null);
        tvLabel = (TextView) model.findViewById(R.id.tvLabel);
        tvDescription = (TextView) model.findViewById(R.id.tvDescription);
    }

    @Override
    public void setOnBalloonListener(OnBalloonListener onBalloonListener) {
        // Only stored; the internal listener stays registered and forwards each event to this one.
        customBalloonListener = onBalloonListener;
    }

    public void addList(Integer i) {
        list.add(i);
    }

    public ArrayList<Integer> getList() {
        return list;
    }

    public int getListCount() {
        return list.size();
    }

    @Override
    public void setText(CharSequence text) {
        stringText = text;
        // Also kept in stringText so the label can be restored after a count display.
        super.setText(text);
    }

    public void setDescription(CharSequence c) {
        // Only stored; it appears on the next onBalloonShow and only when the list has at most one
        // entry.
        stringDescription = c;
    }
}
