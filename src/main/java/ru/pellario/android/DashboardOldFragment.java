/*
 * Base fragment for a dashboard of nine buttons laid out in three rows of three. onCreateView
 * inflates the subclass layout and adds a full-width banner at its bottom. It then records the
 * nine button ids in buttonsID in row order, routes their clicks to onClick and finally calls the
 * subclass hook onViewCreated(View). onClick turns a button id into a number from 1 to 9 for
 * buttonClicked. getButton and setupButtons read buttonsID and mView, so they work only after
 * onCreateView has run.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import ru.raltevio.android.RalteVioView;
import ru.pellario.android.classes.TitleButtonView;

public abstract class DashboardOldFragment extends Fragment implements View.OnClickListener {
    View btnSubscription;
    protected View mView;
    RalteVioView ralteVioBanner;
    /**
     * Resource ids of the nine buttons in row order, refilled on each onCreateView; index 0 is the
     * top-left button.
     */
    ArrayList<Integer> buttonsID = new ArrayList<Integer>();

    /**
     * Numbers passed to buttonClicked go through the grid row by row, so DASHBOARD_BUTTON_4 is the
     * first button of the second row.
     */
    public static final int DASHBOARD_BUTTON_1 = 1;
    public static final int DASHBOARD_BUTTON_2 = 2;
    public static final int DASHBOARD_BUTTON_3 = 3;
    public static final int DASHBOARD_BUTTON_4 = 4;
    public static final int DASHBOARD_BUTTON_5 = 5;
    public static final int DASHBOARD_BUTTON_6 = 6;
    public static final int DASHBOARD_BUTTON_7 = 7;
    public static final int DASHBOARD_BUTTON_8 = 8;
    public static final int DASHBOARD_BUTTON_9 = 9;
    public static final int DASHBOARD_BUTTON_ERROR = 10;

    abstract public int getLayoutResourse();
    abstract public void onViewCreated(View view);
    abstract public void buttonClicked(int num);

    /**
     * Index is zero-based into buttonsID, so getButton(0) is the button reported as
     * DASHBOARD_BUTTON_1; an index of 9 or more returns null.
     */
    public TitleButtonView getButton(int num){
        if (num < buttonsID.size()){
            return (TitleButtonView)mView.findViewById(buttonsID.get(num));
        }
        return null;
    }

    /**
     * Sets button i's icon from the Integer of list entry i and ignores the String; it stops at
     * the first index without a button, so entries past the ninth are dropped.
     */
    public void setupButtons(ArrayList<Pair<String, Integer>> list){
        for(int i = 0; i < list.size(); i++){
            TitleButtonView btn = getButton(i);
            if (btn == null){
                return;
            }
            btn.setImageResource(list.get(i).second);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container must be non-null; whatever it already holds is removed before the new
        // layout is inflated.
        container.removeAllViews();

        mView = inflater.inflate(getLayoutResourse(), container, false);

        View backgroundView = mView.findViewById(R.id.backgroundView);
        btnSubscription = mView.findViewById(R.id.btnSubscription);

        // Any exception while building the banner is printed, and the dashboard is shown without
        // it.
        try {
            ralteVioBanner = new RalteVioView(getActivity());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ralteVioBanner.setLayoutParams(params);
            ralteVioBanner.setProgressbar(false);
            int bannerWidth = getResources().getDisplayMetrics().widthPixels;
            // Keeps a 7:1 ratio to the screen width with integer division, e.g. 1080 px wide gives
            // 154 px high.
            int bannerHeight = bannerWidth / 7;
            ralteVioBanner.setBannerSize(bannerWidth, bannerHeight);
            ralteVioBanner.setDialogText(R.string.open_in_browser, R.string.yes, R.string.no);

            ((ViewGroup) mView).addView(ralteVioBanner);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clearing first keeps a repeated onCreateView from appending a second set of ids and
        // shifting getButton indices.
        buttonsID.clear();
        buttonsID.add(R.id.btnTitle11);
        buttonsID.add(R.id.btnTitle12);
        buttonsID.add(R.id.btnTitle13);

        buttonsID.add(R.id.btnTitle21);
        buttonsID.add(R.id.btnTitle22);
        buttonsID.add(R.id.btnTitle23);

        buttonsID.add(R.id.btnTitle31);
        buttonsID.add(R.id.btnTitle32);
        buttonsID.add(R.id.btnTitle33);


        // Every id must exist in the subclass layout; otherwise findViewById returns null and this
        // call throws.
        for (Integer btn_id : buttonsID){
            mView.findViewById(btn_id).setOnClickListener(this);
        }

        VApplication app = (VApplication)getActivity().getApplication();
        if (app.getCurrentCityId() == 174) {
            backgroundView.setBackgroundResource(R.drawable.msk);
        }

        // Subclass hook called once buttons and banner are in place, before the view is returned;
        // it is a separate method from Fragment.onViewCreated(View, Bundle).
        onViewCreated(mView);

        return mView;
    }

    @Override
    public void onClick(View view) {
        // Ids outside the nine buttons fall to default, so DASHBOARD_BUTTON_ERROR is never sent
        // from here.
        switch (view.getId()){
            case R.id.btnTitle11:
                buttonClicked(DASHBOARD_BUTTON_1);
                break;
            case R.id.btnTitle12:
                buttonClicked(DASHBOARD_BUTTON_2);
                break;
            case R.id.btnTitle13:
                buttonClicked(DASHBOARD_BUTTON_3);
                break;
            case R.id.btnTitle21:
                buttonClicked(DASHBOARD_BUTTON_4);
                break;
            case R.id.btnTitle22:
                buttonClicked(DASHBOARD_BUTTON_5);
                break;
            case R.id.btnTitle23:
                buttonClicked(DASHBOARD_BUTTON_6);
                break;
            case R.id.btnTitle31:
                buttonClicked(DASHBOARD_BUTTON_7);
                break;
            case R.id.btnTitle32:
                buttonClicked(DASHBOARD_BUTTON_8);
                break;
            case R.id.btnTitle33:
                buttonClicked(DASHBOARD_BUTTON_9);
                break;
            default:
                break;
        }
    }

}
