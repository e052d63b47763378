package ru.pellario.android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.adapters.CheckinListAdapter;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.entity.CheckinItem;

/**
 * The check-ins of a user profile: the "Chekins" of the "userprofile" answer that ProfileFragment
 * passes as JSON text, each with its place ("Id", "Name"), city ("CityId", "CityName") and
 * comment ("Text").
 */
public class CheckinListFragment extends Fragment implements IFragmentMenu {
    public static final String TAG = "CheckinListFragment";

    private static final String ARG_PROFILE = "profile";

    public static Fragment newInstance(String profileJson) {
        Fragment fragment = new CheckinListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PROFILE, profileJson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();
        View view = inflater.inflate(R.layout.checkin_list_layout, container, false);

        ListView lvCheckins = (ListView) view.findViewById(R.id.lvCheckins);
        lvCheckins.setEmptyView(view.findViewById(R.id.tvEmpty));
        lvCheckins.setAdapter(new CheckinListAdapter(getActivity(), parseCheckins(getArguments().getString(ARG_PROFILE))));
        return view;
    }

    private static List<CheckinItem> parseCheckins(String profileJson) {
        List<CheckinItem> list = new ArrayList<>();
        JsonObject profile = new JsonParser().parse(profileJson).getAsJsonObject();
        JsonArray checkins = profile.get("Chekins").getAsJsonArray();
        for (int i = 0; i < checkins.size(); i++) {
            JsonObject o = checkins.get(i).getAsJsonObject();
            CheckinItem item = new CheckinItem();
            item.id = getInt(o, "Id");
            item.cityId = getInt(o, "CityId");
            item.name = getString(o, "Name");
            item.text = getString(o, "Text");
            item.cityName = getString(o, "CityName");
            list.add(item);
        }
        return list;
    }

    private static int getInt(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static String getString(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    @Override
    public String getName() {
        return "Чекины";
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public boolean doSearch(String query) {
        return false;
    }
}
