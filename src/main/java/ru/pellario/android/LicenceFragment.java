/*
 * Shows the app's licence text, loaded as HTML from the asset licence_android.html, inside a
 * menu-hosted fragment; the layout's accept button is hidden.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.pellario.android.classes.IFragmentMenu;

public class LicenceFragment extends Fragment implements IFragmentMenu {
    public static final String TAG = "LicenceFragment";

    public LicenceFragment() {
        // Required empty public constructor
    }

    public static LicenceFragment newInstance() {
        return new LicenceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Clears views left in the container by the previous screen before this layout is inflated
        // into it.
        container.removeAllViews();
        View rootView = inflater.inflate(R.layout.activity_licence, container, false);

        TextView tvLicence = (TextView) rootView.findViewById(R.id.tvLicence);
        Button btnAccept = (Button) rootView.findViewById(R.id.btnAccept);

        // The layout's accept button is not used in this fragment.
        btnAccept.setVisibility(View.GONE);

        tvLicence.setText(Html.fromHtml(VUtils.loadAssetsData(getActivity(), "licence_android.html")));

        return rootView;
    }

    @Override
    public String getName() {
        return getString(R.string.licence2);
    }

    @Override
    public String getTitle() {
        // The toolbar title is the same string as the menu name.
        return getName();
    }

    @Override
    public boolean doSearch(String searchString) {
        // This screen does not support search.
        return false;
    }
}
