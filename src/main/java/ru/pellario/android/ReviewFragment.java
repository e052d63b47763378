/*
 * Shows one review with its comments. The review is bound into a list header, each comment becomes
 * a list row, tapping the header or a comment opens the author's profile, and tapping the company
 * name opens the company. The review object is an anonymous ReviewListItem kept in a field across
 * view recreations. Its reviewDataLoaded callback parses the comments, swaps in a new adapter and
 * records the company id and info that the company label and share action read later. Until the
 * review reports loaded data, the list holds one waiting placeholder row. CommentAdapter binds the
 * rows through CommentHolder and CommentItem.setupViewHolder.
 */
package ru.pellario.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.adapters.ReviewListAdapter;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.ImgSize;
import ru.pellario.android.classes.ReportAction;
import ru.pellario.android.entity.FirmInfo;
import ru.pellario.android.entity.ReviewListItem;

public class ReviewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu {
    private static final String ARG_COMPANY_ID = "company_id";
    private static final String ARG_REVIEW_ID = "review_id";

    public static final String TAG = "ReviewFragment";
    String imagesUrl;
    SwipeRefreshLayout swipeRefreshLayout;
    ListView lvReviewInfo;
    TextView tvCompanyName;
    int companyId;
    int reviewId;
    ReviewListItem review;
    ReviewListAdapter.ReviewListHolder reviewHolder;
    /**
     * Null until reviewDataLoaded completes while attached; the company label shows an empty
     * string while it is null.
     */
    FirmInfo companyInfo = null;
    /**
     * Rows behind the comment adapter: either parsed comments or a single placeholder, waiting or
     * empty. A non-empty load replaces it with a new list; otherwise it is cleared and refilled in
     * place.
     */
    ArrayList<CommentItem> commentItems = new ArrayList<>();

    /**
     * Both ids travel in the arguments bundle, which onCreateView reads back. reviewDataLoaded
     * later overwrites the company id there once the review's parent is known.
     */
    public static ReviewFragment newInstance(int reviewId, int companyId) {
        ReviewFragment fragment = new ReviewFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_REVIEW_ID, reviewId);
        args.putInt(ARG_COMPANY_ID, companyId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.rewiew_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container already shows before this screen's view is added.
        container.removeAllViews();
        View v = inflater.inflate(R.layout.review_layout, container, false);
        reviewId = getArguments().getInt(ARG_REVIEW_ID);
        companyId = getArguments().getInt(ARG_COMPANY_ID);

        swipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swlReview);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);

        tvCompanyName = (TextView)v.findViewById(R.id.tvCompanyName);
        lvReviewInfo = (ListView)v.findViewById(R.id.lvReviewInfo);
        //Header для review
        View rHeader = LayoutInflater.from(getActivity()).inflate(R.layout.review_list_item, null);
        // The header row reuses the review list's item layout and holder, so the review renders
        // like an entry of a review list. Being position 0, it shifts every comment's list
        // position by one.
        reviewHolder = new ReviewListAdapter.ReviewListHolder(rHeader);
        lvReviewInfo.addHeaderView(rHeader);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        imagesUrl = sharedPreferences.getString("pref_images_url", "");
        // The review object survives view recreation, for example on return from the back stack.
        // Its loaded data and overridden callback are therefore built only once per fragment
        // instance.
        if (review == null) {
            review = new ReviewListItem(getActivity(), imagesUrl) {
                @Override
                public void reviewDataLoaded(com.google.gson.JsonObject json) {
                    // The base handling runs before the comments are parsed; parentId and
                    // firmInfo, read at the end, are inherited fields.
                    super.reviewDataLoaded(json);
                    //загрузим комменты
                    JsonArray js = json.get("Infos").getAsJsonArray().get(0).getAsJsonObject().get("Comments").getAsJsonArray();
                    if (js.size() > 0) {
                        //список
                        ArrayList<CommentItem> citems = new ArrayList<CommentItem>();
                        for (int i = 0; i < js.size(); i++) {
                            JsonObject item = js.get(i).getAsJsonObject();
                            CommentItem citem = new CommentItem(ReviewFragment.this.getActivity(), ReviewFragment.this.imagesUrl);
                            citem.id = item.get("CommentId").getAsInt();
                            // A JSON null comment or date becomes an empty string.
                            citem.comment = item.get("Comment").isJsonNull() ? "" : item.get("Comment").getAsString();
                            citem.date = item.get("Date").isJsonNull() ? "": item.get("Date").getAsString();
                            citem.userId = item.get("UserId").getAsInt();
                            JsonObject uprofile = item.get("UserProfile").getAsJsonObject();
                            citem.userName = uprofile.get("Nick").isJsonNull() ? "" : uprofile.get("Nick").getAsString();
                            citem.userAvatar = uprofile.get("Avatar").getAsInt();
                            citem.userSex = uprofile.get("Sex").getAsInt();
                            citem.userType = uprofile.get("UserType").getAsInt();
                            citems.add(citem);
                        }
                        // If the fragment has been detached, the parsed list is dropped and the
                        // rest of the callback, including the company update, is skipped.
                        if (getActivity() == null) return;
                        commentItems = citems;
                        lvReviewInfo.setAdapter(new CommentAdapter(getActivity(), commentItems));
                    }
                    else {
                        //пусто
                        commentItems.clear();
                        // An empty comment array is shown as one placeholder row of type 1, the
                        // "none" text.
                        commentItems.add(new CommentItem(true));
                        if (getActivity() == null) return;
                        lvReviewInfo.setAdapter(new CommentAdapter(getActivity(), commentItems));
                    }
                    // The loaded review's parentId becomes the company id, so a review opened with
                    // company id 0 still links to its company once loaded.
                    companyId = parentId;
                    companyInfo = firmInfo;
                    // Writing the id back to the arguments lets the next onCreateView of a
                    // recreated view read the resolved id.
                    getArguments().putInt(ARG_COMPANY_ID, companyId);
                    VApplication.profileReport(getActivity(), firmInfo.getName(), companyId, ReportAction.REVIEWSVIEW, null);
                    if (getActivity() == null) return;
                    // A company id of 0 or below leaves the label blank.
                    tvCompanyName.setText(companyId > 0 ? firmInfo.getName() : "");
                }
            };
            review.id = reviewId;
            review.showDate = true;
            review.withComment = true;
        }

        // On a recreated view this restores the name from the earlier load; on first creation
        // companyInfo is still null and the label starts empty.
        tvCompanyName.setText(companyInfo != null ? companyInfo.getName() : "");
        tvCompanyName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An id of 0 or less means no company is known yet, so the tap is ignored.
                if (companyId > 0)
                    getFragmentManager().beginTransaction().replace(R.id.container, CompanyFragment.newInstance(companyId, 0)).addToBackStack(null).commit();
            }
        });

        //Footer для comments
        View eFooter = inflater.inflate(R.layout.empty_list_view, null, false);
        // Added as not selectable, so the footer never delivers item clicks to the listener below.
        lvReviewInfo.addFooterView(eFooter, null, false);

        lvReviewInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header and maps to the review's author. Any other position
                // goes through getItemAtPosition, which accounts for the header, so position 2
                // yields commentItems index 1. Placeholders keep userId -1 and are skipped by the
                // check below.
                int userId = (position == 0) ? review.userId : ((CommentItem)parent.getItemAtPosition(position)).userId;
                if (userId > -1) {
                    getFragmentManager().beginTransaction().replace(R.id.container, ProfileFragment.newInstance(userId)).addToBackStack(null).commit();
                }
            }
        });

        // With data already loaded, the header and the existing rows are rebound directly.
        // Otherwise a single waiting row with a progress bar is shown and refreshInternal binds
        // the header.
        if (review.dataLoaded) {
            review.setupViewHolder(reviewHolder);
            lvReviewInfo.setAdapter(new CommentAdapter(getActivity(), commentItems));
        }
        else {
            commentItems.clear();
            commentItems.add(new CommentItem(false));
            lvReviewInfo.setAdapter(new CommentAdapter(getActivity(), commentItems));
            refreshInternal();
        }
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.itShare) {
            Intent a = new Intent();
            a.setAction(Intent.ACTION_SEND);
            // Shares text built from the review's review field and the company id; with no review
            // the text is empty.
            a.putExtra(Intent.EXTRA_TEXT, VApplication.getShareText(review != null ? review.review : "", companyId));
            a.setType("text/plain");
            startActivity(Intent.createChooser(a, getResources().getText(R.string.share)));
        }
        // Every item, including the handled share item, is passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates comment_item rows and caches a CommentHolder in each row's tag, so recycled rows
     * skip the view lookups.
     */
    private static class CommentAdapter extends ArrayAdapter<CommentItem> {

        CommentAdapter(Context context, List<CommentItem> objects) {
            super(context, R.layout.comment_item, objects);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            CommentItem item = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.comment_item, parent, false);
                convertView.setTag(new CommentHolder(convertView));
            }

            if (item != null) {
                // A null item leaves the recycled row showing its previous content.
                item.setupViewHolder((CommentHolder) convertView.getTag());
            }

            return convertView;
        }
    }

    private static class CommentHolder {
        TextView tvNone;
        ImageView imgAvatar;
        TextView tvUserName;
        TextView tvComment;
        ProgressBar pbPrepare;

        CommentHolder(View item) {
            tvNone = (TextView) item.findViewById(R.id.tvNone);
            imgAvatar = (ImageView)item.findViewById(R.id.imgAvatar);
            tvUserName = (TextView)item.findViewById(R.id.tvUserName);
            tvComment = (TextView)item.findViewById(R.id.tvComment);
            pbPrepare = (ProgressBar)item.findViewById(R.id.pbPrepare);
        }
    }

    /**
     * One comment row or one placeholder. A real comment is recognised by a non-zero id; type only
     * matters when id is 0.
     */
    private class CommentItem {
        int id;
        int userId;
        int userSex;
        int type; //0-commment, 1-none 2-wait
        String date;
        String userName;
        String comment;
        int userType;
        int userAvatar;

        Activity context;
        String imagesUrl;
        CommentHolder holder;

        /**
         * Placeholder constructor: none=true gives the "no comments" row (type 1), false the
         * waiting row (type 2). context and imagesUrl stay null; they are not read for rows with
         * id 0.
         */
        CommentItem(boolean none) {
            id = 0;
            userId = -1;
            userSex = 1;
            type = none ? 1 : 2;
        }

        /**
         * Constructor for a real comment; the parser fills the remaining fields after it.
         */
        CommentItem(Activity context, String imagesUrl) {
            this.context = context;
            this.imagesUrl = imagesUrl;
            id = 0;
            userId = -1;
            userSex = 1;
            type = 0;
        }

        void setupViewHolder(CommentHolder holder) {
            this.holder = holder;

            // Everything is hidden first because holders are recycled and may still show a
            // previous row's views.
            this.holder.imgAvatar.setVisibility(View.GONE);
            this.holder.tvUserName.setVisibility(View.GONE);
            this.holder.tvComment.setVisibility(View.GONE);
            this.holder.tvNone.setVisibility(View.GONE);
            this.holder.pbPrepare.setVisibility(View.GONE);

            // An id of 0 marks a placeholder: type 1 shows the "none" text, type 2 the progress
            // bar, and any other type keeps the text's space but invisible.
            if (id == 0) {
                if (type == 1) this.holder.tvNone.setVisibility(View.VISIBLE);
                else if (type == 2) this.holder.pbPrepare.setVisibility(View.VISIBLE);
                else this.holder.tvNone.setVisibility(View.INVISIBLE);
            }
            else {
                this.holder.imgAvatar.setVisibility(View.VISIBLE);
                this.holder.tvUserName.setVisibility(View.VISIBLE);
                this.holder.tvComment.setVisibility(View.VISIBLE);

                this.holder.tvUserName.setText(userName);
                this.holder.tvComment.setText(comment);

                ImageLoader imageLoader = ImageLoader.getInstance();
                // Cancels any avatar load still pending for this recycled ImageView, so an earlier
                // row's image cannot land here.
                imageLoader.cancelDisplayTask(this.holder.imgAvatar);

                // userType 4 always gets the fixed editor picture and no download.
                if (userType == 4) {
                    this.holder.imgAvatar.setImageResource(R.drawable.ic_redaktor_photo);
                }
                else {
                    // A positive avatar id is downloaded at 100x100 with a rounded display. The
                    // sex-based default shows while loading, on an empty URI or on failure: sex 2
                    // picks the female picture, any other value the male one. With no avatar id,
                    // that default is set directly.
                    if (userAvatar > 0) {
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showImageOnLoading(userSex == 2 ? R.drawable.ic_female_photo : R.drawable.ic_male_photo)
                                .showImageForEmptyUri(userSex == 2 ? R.drawable.ic_female_photo : R.drawable.ic_male_photo)
                                .showImageOnFail(userSex == 2 ? R.drawable.ic_female_photo : R.drawable.ic_male_photo)
                                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .cacheInMemory(true).cacheOnDisk(true)
                                .displayer(new RoundedBitmapDisplayer(1000))
                                .build();
                        imageLoader.displayImage(VUtils.getImageUrl(imagesUrl, userAvatar, ImgSize.S100x100), this.holder.imgAvatar, options);
                    } else this.holder.imgAvatar.setImageResource((userSex == 2) ? R.drawable.ic_female_photo : R.drawable.ic_male_photo);
                }
            }
        }
    }


    /**
     * Builds a fixed Russian recommendation sentence with the company name in double quotes and a
     * trailing space; a null name is concatenated as the text null.
     */
    public static String getRecomendedString(String companyName)
    {
        return "Рекомендую прочесть отзыв о компании \"" + companyName + "\" ";
    }

    @Override
    public void onRefresh() {
        // Runs one second after the swipe. The spinner is switched on and then off again as soon
        // as refreshInternal returns.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                swipeRefreshLayout.setRefreshing(true);
                try { refreshInternal(); } finally {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }, 1000);
    }

    private void refreshInternal() {
        // Skipped once the fragment is detached.
        if (getActivity() == null) return;
        // Rebinds the header from the review and resets the adapter over the current comment rows.
        review.setupViewHolder(reviewHolder);
        lvReviewInfo.setAdapter(new CommentAdapter(getActivity(), commentItems));
    }

    @Override
    public boolean doSearch(String query) {
        return false;
    }

    @Override
    public String getName() {
        return "Полный отзыв";
    }

    @Override
    public String getTitle() {
        return "Отзыв";
    }


}
