/*
 * Binds ReviewListItem rows into the review_list_item layout. A ReviewListHolder caches the row's
 * child views in its tag when the row is inflated. ReviewListItem.setupViewHolder then fills those
 * views on every bind.
 */
package ru.pellario.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import ru.pellario.android.R;
import ru.pellario.android.entity.ReviewListItem;

public class ReviewListAdapter extends ArrayAdapter<ReviewListItem> {

    public ReviewListAdapter(Context context, List<ReviewListItem> objects) {
        super(context, R.layout.review_list_item, objects);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ReviewListItem item = getItem(position);

        // Only newly inflated rows get a holder. A recycled row keeps the one stored in its tag,
        // which depends on every row coming from this same layout.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.review_list_item, null);

            convertView.setTag(new ReviewListHolder(convertView));
        }

        // For a null item the recycled row is returned unchanged and may still show an earlier
        // review.
        if (item != null) {
            ReviewListHolder holder = (ReviewListHolder) convertView.getTag();
            item.setupViewHolder(holder);
        }

        return convertView;
    }


    /**
     * Looks up the rating, company, date, progress and full-text views once per inflated row, for
     * the item's setup code to use.
     */
    public static class ReviewListHolder {
        public int id;

        public TextView tvNone;
        public ImageView imgAvatar;
        public TextView tvUserName;

        public RatingBar rbReviewRating;
        public TextView tvReviewCompany;
        public TextView tvReviewDate;
        public ProgressBar pbPrepare;

        public TextView tvFullReview;

        public ReviewListHolder(View convertView) {
            tvNone = (TextView) convertView.findViewById(R.id.tvNone);
            imgAvatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
            tvUserName = (TextView) convertView.findViewById(R.id.tvUserName);

            rbReviewRating = (RatingBar) convertView.findViewById(R.id.rbReviewRating);
            tvReviewCompany = (TextView) convertView.findViewById(R.id.tvReviewCompany);
            tvReviewDate = (TextView) convertView.findViewById(R.id.tvReviewDate);
            pbPrepare = (ProgressBar) convertView.findViewById(R.id.pbPrepare);

            tvFullReview = (TextView) convertView.findViewById(R.id.tvFullReview);
        }
    }
}
