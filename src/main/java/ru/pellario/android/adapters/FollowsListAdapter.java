/*
 * Binds FollowItem rows into the follow_list_item layout. Each new row gets a FollowListHolder
 * that caches its child views in the row's tag. Filling the views is left to
 * FollowItem.setupViewHolder, which receives the holder with a reference back to this adapter.
 */
package ru.pellario.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import ru.pellario.android.R;
import ru.pellario.android.entity.FollowItem;

public class FollowsListAdapter extends ArrayAdapter<FollowItem> {

    public FollowsListAdapter(Context context, List<FollowItem> followItems) {
        super(context, R.layout.follow_list_item, followItems);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        FollowItem followItem = getItem(position);

        // Holders are only made for newly inflated rows. A recycled row already carries its holder
        // in the tag.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.follow_list_item, null);

            convertView.setTag(new FollowListHolder(convertView));
        }

        // A null item leaves a recycled row showing whatever it last displayed.
        if (followItem != null) {
            FollowListHolder holder = (FollowListHolder) convertView.getTag();
            // Set on every bind so the item's setup code can reach the adapter that currently owns
            // this row.
            holder.adapter = this;

            followItem.setupViewHolder(holder);
        }

        return convertView;
    }


    /**
     * Caches the row's child views, looked up once per inflated row, for
     * FollowItem.setupViewHolder to fill.
     */
    public static class FollowListHolder {
        public int id;
        public BaseAdapter adapter;

        public TextView tvNone;
        public ImageView imgAvatar;
        public TextView tvUserName;
        public ProgressBar pbPrepare;

        public FollowListHolder(View convertView) {
            tvNone = (TextView) convertView.findViewById(R.id.tvNone);
            imgAvatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
            tvUserName = (TextView) convertView.findViewById(R.id.tvUserName);
            pbPrepare = (ProgressBar) convertView.findViewById(R.id.pbPrepare);
        }
    }
}
