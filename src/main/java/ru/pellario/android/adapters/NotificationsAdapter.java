/*
 * Lists Notification rows in one layout and treats rows whose message id and message type are both
 * 0 as section headers. Such rows get a gray background and no action icon, are disabled for
 * clicks, and report view type 1. PinnedSectionListView pins that type at the top while scrolling.
 */
package ru.pellario.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.List;

import ru.pellario.android.R;
import ru.pellario.android.entity.Notification;

public class NotificationsAdapter extends BaseAdapter implements
        PinnedSectionListView.PinnedSectionListAdapter {

    List<Notification> arrayList;

    Context context;
    LayoutInflater inflater;

    public NotificationsAdapter(Context pContext, List<Notification> pArray) {
        context = pContext;
        arrayList = pArray;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int i) {
        // Positions past the list end yield null. getView, isEnabled and getItemViewType all treat
        // null as an ordinary row.
        return arrayList.size() > i ? arrayList.get(i) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Notification item = (Notification) getItem(position);

        // Both view types share one layout. Reporting separate types keeps recycled rows within
        // their own kind, and each bind also resets the background and icon visibility.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.notification_item, parent,
                    false);

        if (item != null) {
            TextView tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
            ImageView ivAction = (ImageView) convertView.findViewById(R.id.ivAction);

            if (item.getMessageId() == 0 && item.getMessageType() == 0) {
                ivAction.setVisibility(View.GONE);
                tvMessage.setText(item.getMessage());
                convertView.setBackgroundResource(R.color.v_light_gray);
            } else {
                ivAction.setVisibility(View.VISIBLE);
                tvMessage.setText(item.getMessage());
                convertView.setBackgroundResource(android.R.color.transparent);
            }
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are not clickable; all other rows defer to BaseAdapter, which enables them.
        Notification notification = (Notification) getItem(position);

        if (notification != null && notification.getMessageId() == 0 && notification
                .getMessageType() == 0)
            return false;

        return super.isEnabled(position);
    }

    @Override
    public int getItemViewType(int i) {
        // 1 marks a header row and 0 an ordinary message. These values must stay within the two
        // types declared by getViewTypeCount.
        Notification notification = (Notification) getItem(i);

        if (notification != null)
            return (notification.getMessageId() == 0 && notification
                    .getMessageType() == 0) ? 1 : 0;

        return 0;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isItemViewTypePinned(int i) {
        // Only header rows (type 1) are pinned.
        return i == 1;
    }
}
