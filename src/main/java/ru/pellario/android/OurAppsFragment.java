/*
 * Lists a fixed set of two apps, each with an icon, a name, a description and one button.
 * onCreateView inflates the list layout and calls dataLoaded, which builds the entries, attaches
 * OurApplicationsAdapter with a single shared click listener and hides the progress bar. The
 * adapter picks the button label using the same checks that the listener uses to choose its
 * Intent. The running app's own package shows "open in market" and opens its market page. Another
 * installed package shows "open" and launches. Anything else shows "install now" and opens the
 * market page.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.classes.IFragmentMenu;

public class OurAppsFragment extends Fragment implements IFragmentMenu {

    public static final String TAG = "OurAppsFragment";

    VApplication app;
    ListView lvApps;
    ProgressBar pbLoading;

    public static Fragment newInstance() {
        return new OurAppsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();
        View layout = inflater.inflate(R.layout.subscription_list_layout, container, false);
        app = (VApplication) getActivity().getApplication();
        lvApps = (ListView) layout.findViewById(R.id.lvSubscriptions);
        pbLoading = (ProgressBar) layout.findViewById(R.id.pbLoading);

        // The footer is added with no data and marked not selectable, and it is added before
        // setAdapter, which older ListView versions require.
        lvApps.addFooterView(inflater.inflate(R.layout.empty_list_view, null, false), null, false);

        dataLoaded();

        return layout;
    }

    private void dataLoaded() {
        ArrayList<OurApplication> list = new ArrayList<>();

        // Each entry holds an icon resource, a label, a description and the package name that is
        // used both to look up a launch intent and to build the market link.
        list.add(new OurApplication(R.drawable.ic_launcher, getString(R.string.app_name), getString(R.string.app_description), "ru.pellario.android"));
        list.add(new OurApplication(R.drawable.ic_wrlauncher, getString(R.string.wr_app_name), getString(R.string.wr_app_description), "ru.pellario.wowrussia"));

        lvApps.setAdapter(new OurApplicationsAdapter(getActivity(), list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getView set the row's OurApplication as the button's tag, which is how one
                // listener serves every row.
                OurApplication tag = (OurApplication) v.getTag();
                Intent intent;

                // For the running app's own package the button always goes to its market details
                // page, never to a launch.
                if (tag.getPackageName().equals(v.getContext().getPackageName())) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=" + tag.getPackageName()));
                } else {
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launcher activity; the market page is the fallback in that case.
                    intent = v.getContext().getPackageManager().getLaunchIntentForPackage(tag.getPackageName());
                    if (intent == null) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("market://details?id=" + tag.getPackageName()));
                    }
                }
                v.getContext().startActivity(intent);
            }
        }));

        // The list is built synchronously, so the progress bar can be hidden right away.
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public String getName() {
        return getString(R.string.our_apps);
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public boolean doSearch(String query) {
        return false;
    }


    /**
     * Value holder set once in the constructor; no setters exist.
     */
    private class OurApplication {
        private int iconResId;
        private String label;
        private String descriptions;
        private String packageName;

        public OurApplication(int iconResId, String label, String descriptions, String packageName) {
            this.iconResId = iconResId;
            this.label = label;
            this.descriptions = descriptions;
            this.packageName = packageName;
        }

        public int getIcon() {
            return iconResId;
        }

        public String getLabel() {
            return label;
        }

        public String getDescriptions() {
            return descriptions;
        }

        public String getPackageName() {
            return packageName;
        }

    }

    /**
     * Passes 0 as the layout resource because getView inflates our_app_item itself and never uses
     * ArrayAdapter's default view.
     */
    public class OurApplicationsAdapter extends ArrayAdapter<OurApplication> {

        private View.OnClickListener listener;

        public OurApplicationsAdapter(Context context, List<OurApplication> objects, View.OnClickListener listener) {
            super(context, 0, objects);

            this.listener = listener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused as they are; a new row is inflated only when none is
            // offered.
            if (convertView == null) {

                // Create your view
                convertView = View.inflate(getContext(), R.layout.our_app_item, null);

            }

            OurApplication item = getItem(position);

            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
            TextView tvLabel = (TextView) convertView.findViewById(R.id.tvLabel);
            TextView btnOpenApp = (TextView) convertView.findViewById(R.id.btnOpenApp);
            TextView tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);

            ivIcon.setImageResource(item.getIcon());
            tvLabel.setText(item.getLabel());
            tvDescription.setText(item.getDescriptions());
            // Listener and tag are set on every bind because a recycled button still carries the
            // previous row's item.
            btnOpenApp.setOnClickListener(listener);
            btnOpenApp.setTag(item);

            // Must stay in step with the click listener's checks, or the label would promise a
            // different action than the tap performs.
            if (item.getPackageName().equals(getContext().getPackageName())) {
                btnOpenApp.setText(R.string.open_in_market);
            } else if (getContext().getPackageManager().getLaunchIntentForPackage(item.getPackageName()) != null) {
                btnOpenApp.setText(R.string.open);
            } else {
                btnOpenApp.setText(R.string.install_now);
            }


            return convertView;
        }
    }
}
