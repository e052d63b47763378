/*
 * Binds CommentListItem rows through a view holder. getView inflates comment_list_item only when
 * there is no recycled view, builds a CommentListHolder for it and keeps it in the view's tag.
 * Each item then fills the holder's fields itself through setupViewHolder.
 */
package ru.pellario.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import ru.pellario.android.R;
import ru.pellario.android.entity.CommentListItem;

public class CommentListAdapter extends ArrayAdapter<CommentListItem> {


    public CommentListAdapter(Context context, List<CommentListItem> objects) {
        super(context, R.layout.comment_list_item, objects);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        CommentListItem i = getItem(position);

        View v = convertView;
        if (v == null) {
            v = View.inflate(getContext(), R.layout.comment_list_item, null);
            // The holder is made only when a view is inflated; recycled views depend on the holder
            // already stored in their tag.
            CommentListHolder holder = new CommentListHolder(v);
            v.setTag(holder);
        }
        if (i != null) {
            CommentListHolder holder = (CommentListHolder)v.getTag();
            // What is shown, and in which fields, is decided by the item, not by this adapter.
            i.setupViewHolder(holder);
        }
        return v;
    }

    /**
     * Класс, хранящий ссылки на элементы списка
     */
    public static class CommentListHolder {
        public ImageView imgAvatar;
        public TextView tvUserName;
        public TextView tvComment;
        public TextView tvFullComment;
        /**
         * Unlike the other fields this one is package-private, so only code in this package can
         * reach the progress bar.
         */
        ProgressBar pbPrepare;

        /**
         * The view lookups happen once per inflated view, not on every bind.
         */
        public CommentListHolder(View v) {
            imgAvatar = (ImageView) v.findViewById(R.id.imgAvatar);
            tvUserName = (TextView) v.findViewById(R.id.tvUserName);
            tvComment = (TextView) v.findViewById(R.id.tvComment);
            pbPrepare = (ProgressBar)v.findViewById(R.id.pbPrepare);
            tvFullComment = (TextView) v.findViewById(R.id.tvFullComment);
        }
    }
}
