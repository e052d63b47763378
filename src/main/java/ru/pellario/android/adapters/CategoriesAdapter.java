/*
 * Renders Category rows where a row of type 8 with count below 3 becomes an app-rating prompt and
 * every other row becomes a category entry. In the prompt, count works as a small state: 0 asks
 * whether the user likes the app, 1 asks for a rating, 2 asks what they disliked, and 3 ends the
 * prompt. Button taps change count on the Category object held by the adapter, call the matching
 * VoteAppListener method and then call notifyDataSetChanged so the row is bound again. Each call
 * inflates a new view and ignores convertView.
 */
package ru.pellario.android.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.pellario.android.R;
import ru.pellario.android.classes.VoteAppListener;
import ru.pellario.android.entity.Category;

public class CategoriesAdapter extends ArrayAdapter<Category> {
    /**
     * Receives onVote, onReview and onClose from the prompt buttons; it is used without a null
     * check.
     */
    VoteAppListener voteListener;

    public CategoriesAdapter(Context context, List<Category> categories, VoteAppListener voteListener) {
        super(context, R.layout.category_item, categories);
        this.voteListener = voteListener;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        final Category item = getItem(position);
        View view;
        // This check must match the one below, or a prompt would be bound into category_item or
        // the reverse.
        if (item != null && item.type == 8 && item.count < 3)
            view = View.inflate(getContext(), R.layout.vote_app_item, null);
        else
            view = View.inflate(getContext(), R.layout.category_item, null);
        if (item != null) {
            if (item.type == 8 && item.count < 3) {
                TextView tvLabel = (TextView) view.findViewById(R.id.tvLabel);
                TextView btnPositive = (TextView) view.findViewById(R.id.btnPositive);
                TextView btnNegative = (TextView) view.findViewById(R.id.btnNegative);
                // The position goes into each button's tag so the shared click logic can fetch the
                // Category of the tapped row.
                btnPositive.setTag(position);
                btnNegative.setTag(position);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (int)v.getTag();
                        Category cat = getItem(pos);
                        // Positive taps go from 0 to 1 with no callback, from 1 to 3 with onVote,
                        // and from 2 to 3 with onReview.
                        if (cat.count == 0) {
                            cat.count = 1;
                        } else if (cat.count == 1) {
                            cat.count = 3;
                            voteListener.onVote();
                        } else {
                            cat.count = 3;
                            voteListener.onReview();
                        }
                        // Rebinding shows the next question, or at count 3 switches the row to
                        // category_item.
                        notifyDataSetChanged();
                    }
                });
                btnNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (int)v.getTag();
                        Category cat = getItem(pos);
                        // Negative taps go from 0 to 2 with no callback, and from 1 or 2 to 3 with
                        // onClose.
                        if (cat.count == 0) {
                            cat.count = 2;
                        } else {
                            cat.count = 3;
                            voteListener.onClose();
                        }
                        notifyDataSetChanged();
                    }
                });
                // Count 2 falls into the last branch, the question about what the user disliked.
                if (item.count == 0) {
                    tvLabel.setText("Вам нравится \"" + getContext().getResources().getString(R.string.app_name) + "\"?");
                    btnPositive.setText("Да");
                    btnNegative.setText("Нет");
                } else if (item.count == 1) {
                    tvLabel.setText("Поставьте пожалуйста оценку");
                    btnPositive.setText("Поставить");
                    btnNegative.setText("Нет, спасибо");
                } else {
                    tvLabel.setText("Опишите, что не понравилось?");
                    btnPositive.setText("Описать");
                    btnNegative.setText("Нет, спасибо");
                }
            } else {
                TextView tvCatName = (TextView) view.findViewById(R.id.tvCatName);
                TextView tvSpecialCount = (TextView) view.findViewById(R.id.tvSpecialCount);
                ImageView ivMove = (ImageView) view.findViewById(R.id.ivMove);
                // These defaults are set first and then changed by the type branches below.
                ivMove.setVisibility(View.GONE);
                tvCatName.setVisibility(View.VISIBLE);
                tvSpecialCount.setVisibility(View.VISIBLE);
                view.setBackgroundResource(android.R.color.transparent);
                // These types show a signed count: for example, count 5 shows "+5" in pink, count
                // -4 shows "4" in gray, and 0 hides the counter while keeping its space.
                if (item.type == 1 || item.type == 5
                        || item.type == 6 || item.type == 7
                        || item.type == 10) {
                    tvCatName.setText(item.toString());
                    if (item.count > 0) {
                        tvSpecialCount.setText("+" + String.valueOf(item.count));
                        tvSpecialCount.setTextColor(parent.getResources().getColor(R.color.v_pink_dark_text));
                    } else if (item.count < 0) {
                        tvSpecialCount.setText(String.valueOf(Math.abs(item.count)));
                        tvSpecialCount.setTextColor(parent.getResources().getColor(R.color.v_gray_text));
                    } else {
                        tvSpecialCount.setVisibility(View.INVISIBLE);
                    }
                } else if (item.type == 2) {
                    // Type 2 shows no text, only the light gray background.
                    tvCatName.setVisibility(View.INVISIBLE);
                    tvSpecialCount.setVisibility(View.INVISIBLE);
                    view.setBackgroundResource(R.color.v_light_gray);
                } else if (item.type == 4
                        || item.type == 9
                        || item.type == 11
                        || item.type == 12
                        || item.type == 13) {
                    tvCatName.setText(item.toString());
                    ivMove.setVisibility(View.VISIBLE);
                    tvSpecialCount.setVisibility(View.INVISIBLE);
                } else {
                    // Any other type, including type 8 once count reaches 3, lands here; metro
                    // wins over company_count, which wins over cats_count, so a row with both
                    // counts above zero shows only company_count.
                    tvCatName.setText(item.toString());
                    if (item.metro) {
                        ivMove.setVisibility(View.VISIBLE);
                        tvSpecialCount.setVisibility(View.INVISIBLE);
                    } else if (item.company_count > 0) {
                        tvSpecialCount.setText(String.valueOf(item.company_count));
                        tvSpecialCount.setTextColor(parent.getResources().getColor(R.color.v_gray_text));
                    } else if (item.cats_count > 0) {
                        tvSpecialCount.setText(String.valueOf(Math.abs(item.cats_count)));
                        tvSpecialCount.setTextColor(parent.getResources().getColor(R.color.v_gray_text));
                    } else {
                        tvSpecialCount.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
        return view;
    }

}
