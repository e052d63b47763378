/*
 * Shows one dashboard board as a grid of tiles built from locally stored preset items under the
 * board's guid, and lets the user open a tile, or long-press to enter an edit mode where tiles can
 * be dragged, resized, deleted and new groups added. The field viewDataList and the grid's
 * children are kept in the same order, and the code maps one to the other by index and by reading
 * each child's tag as its ViewData. createView rebuilds both from storage; Apply writes the list
 * back through SqlHelper, while Cancel reloads and drops unsaved edits. After each resume and each
 * save, syncDashboard sends the whole stored tree to the server, writes the returned item data
 * back into storage, and updateView then reloads the tile images. The nested DragListener works on
 * the same list object, turning drop positions into list moves and tile size changes.
 */
package ru.pellario.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.pellario.android.CommonClasses.PresetItem;
import ru.pellario.android.CommonClasses.ViewData;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.classes.VerticalAlertDialogBuilder;

/**
 * Besides the lifecycle callbacks, it implements IFragmentMenu so the host can ask for a title and
 * a name and can offer search, which this board declines.
 */
public class BoardFragment extends Fragment implements IFragmentMenu {
    public static final String TAG = "BoardFragment";
    /**
     * Argument bundle keys. newInstance writes them and onCreate reads them.
     */
    private static final String ARG_BOARD_GUID = "board_guid";
    private static final String ARG_TITLE = "board_title";
    private ScrollView mScrollView;
    private GridLayout gridLayout;
    private View ivHorizontalLine;
    /**
     * Both come from the arguments in onCreate. guid is the parent key used for every SqlHelper
     * read and write of this board's items.
     */
    String title;
    String guid;
    /**
     * This list object is shared by reference with DragListener, so createView clears and refills
     * it and never assigns a new list. Its order must match the grid's child order.
     */
    List<CommonClasses.ViewData> viewDataList = new ArrayList<>();
    private String imagesUrl;
    /**
     * When this equals guid, the new-tile button offers a choice between adding a company and
     * adding a group. Otherwise it goes straight to the categories screen.
     */
    String presetGuid;
    VApplication app;
    private Menu menu;
    /**
     * When null, the fragment navigates by replacing R.id.container itself. When set, every
     * navigation request is passed to the host by name or as ViewData.
     */
    private OnItemInfoListener parentListener;
    /**
     * Image loading options shared by addGridItem and updateView. Images are cached in memory and
     * on disk and decoded as RGB_565.
     */
    DisplayImageOptions options;

    public BoardFragment() {
    }

    /**
     * The listener is held only in a field on the instance and is not put in the arguments bundle.
     */
    public static Fragment newInstance(String guid, String title, OnItemInfoListener listener) {
        BoardFragment fragment = new BoardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BOARD_GUID, guid);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so the Apply and Cancel items in dashboard_menu are created for this fragment.
        setHasOptionsMenu(true);
        app = (VApplication) getActivity().getApplication();
        // getArguments() is used without a null check, so the fragment must be created through
        // newInstance.
        guid = getArguments().getString(ARG_BOARD_GUID);
        title = getArguments().getString(ARG_TITLE);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Base address passed to VUtils.getImageUrl for every tile image.
        imagesUrl = pref.getString("pref_images_url", "");
        presetGuid = pref.getString("pref_dashboard_preset_guid", "");
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .build();
        // Records this board as the current dashboard. onResume writes the same value again.
        pref.edit()
                .putString("pref_dashboard_guid", guid)
                .apply();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is kept so changeViewMode can show or hide Apply and Cancel. It is null until
        // this callback has run, which is why changeViewMode checks it.
        this.menu = menu;
        inflater.inflate(R.menu.dashboard_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Apply persists the current order, sizes and deletions, then leaves edit mode and
            // hides both menu items.
            case R.id.itApply:
                saveData();
                changeViewMode(false, true);
                break;
            // Cancel hides the items by hand because createView calls changeViewMode with
            // changeVisibility false. Rebuilding from storage discards every unsaved move or
            // delete.
            case R.id.itCancel:
                menu.findItem(R.id.itApply).setVisible(false);
                menu.findItem(R.id.itCancel).setVisible(false);
                createView();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When running standalone, this clears whatever views the host container holds before this
        // layout is attached.
        if (parentListener == null) {
            container.removeAllViews();
        }
        View root = inflater.inflate(R.layout.board_layout, container, false);
        mScrollView = (ScrollView) root.findViewById(R.id.scroll_view);
        ivHorizontalLine = root.findViewById(R.id.ivHorizontalLine);
        gridLayout = (GridLayout) root.findViewById(R.id.grid_layout);
        View btnNewBoard = root.findViewById(R.id.btnNewBoard);
        mScrollView.setSmoothScrollingEnabled(true);
        // The drag listener sits on the grid itself, so drop and location coordinates arrive
        // relative to the grid, including the part scrolled out of view.
        gridLayout.setOnDragListener(new DragListener(mScrollView, gridLayout, ivHorizontalLine, viewDataList));
        btnNewBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the preset's root board the user picks between adding a company (the
                // categories screen) and adding a group (a name dialog).
                if (presetGuid.equals(guid)) {
                    VerticalAlertDialogBuilder builder = new VerticalAlertDialogBuilder(view.getContext());
                    builder.setTitle(R.string.add);
                    builder.setPositiveButton(R.string.company, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (parentListener == null) {
                                getFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.container, CategoriesFragment.newInstance(1, "Справочник"))
                                        .addToBackStack(null)
                                        .commit();
                            }else{
                                parentListener.doItemInfo("CategoriesFragment");
                            }
                        }
                    });
                    builder.setNeutralButton(R.string.group, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showNewGroupDialog();
                        }
                    });
                    // A null listener means the Cancel button just dismisses the dialog.
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                }else{
                    if (parentListener == null) {
                        getFragmentManager().beginTransaction()
                                .replace(R.id.container, CategoriesFragment.newInstance(1, "Справочник"))
                                .addToBackStack(null)
                                .commit();
                    }else{
                        parentListener.doItemInfo("CategoriesFragment");
                    }
                }
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        // The board is rebuilt from storage and synced on every resume, so returning from a nested
        // board or screen shows current data.
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putString("pref_dashboard_guid", guid)
                .apply();
        createView();
        syncDashboard();
    }

    /**
     * Order matters here. Views are removed, the list is refilled from storage in the stored
     * order, then one child is added per item in that same order, and only then are the non-edit
     * listeners attached. normalize runs over the list after the views exist.
     */
    private void createView() {
        gridLayout.removeAllViews();
        List<PresetItem> presetData = SqlHelper.getPresetData(getActivity(), guid);
        viewDataList.clear();
        for (PresetItem item : presetData) {
            viewDataList.add(new CommonClasses.ViewData(item));
        }
        for (CommonClasses.ViewData viewData : viewDataList) {
            addGridItem(viewData);
        }
        changeViewMode(false, false);
        CommonClasses.ViewData.normalize(viewDataList);
    }

    /**
     * Inflates one tile, fills its title and image, and appends it to the end of the grid. Callers
     * must also keep viewDataList in the same order.
     */
    private void addGridItem(CommonClasses.ViewData viewData) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.grid_item, gridLayout, false);
        TextView text = (TextView) view.findViewById(R.id.text);
        ImageView imageView = (ImageView) view.findViewById(R.id.ivImage);
        text.setText(viewData.getTitle());
        // The image is picked by priority: a non-zero prefill image id wins, then a non-zero image
        // id, then a fixed default background. For example, prefill 0 and image 57 load the URL
        // built from 57.
        if (viewData.getPrefillImageId() != 0) {
            ImageLoader.getInstance().displayImage(
                    VUtils.getImageUrl(imagesUrl, viewData.getPrefillImageId(), ""),
                    imageView, options);
        } else if (viewData.getImageId() != 0) {
            ImageLoader.getInstance().displayImage(
                    VUtils.getImageUrl(imagesUrl, viewData.getImageId(), ""),
                    imageView, options);
        } else {
            ImageLoader.getInstance().displayImage("https://app.example/i/ios/background.jpg",
                    imageView, options);
        }
        gridLayout.addView(view);
        // Links the ViewData to its view. Click, delete and drag handlers later read the ViewData
        // back from the view's tag.
        viewData.setView(view);
    }

    /**
     * Rewires every tile for the given mode. Edit mode turns off taps, makes long-press start a
     * drag and shows the delete icon. View mode hides the delete icon, makes a tap open the tile
     * and makes long-press enter edit mode. The menu items are touched only when changeVisibility
     * is true and the menu exists.
     */
    private void changeViewMode(boolean editMode, boolean changeVisibility) {
        if (changeVisibility && menu != null) {
            menu.findItem(R.id.itApply).setVisible(editMode);
            menu.findItem(R.id.itCancel).setVisible(editMode);
        }
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            View view = gridLayout.getChildAt(i);
            View ivDelete = view.findViewById(R.id.ivDelete);
            if (editMode) {
                // Taps are cleared so touching a tile while editing does not navigate away.
                view.setOnClickListener(null);
                view.setOnLongClickListener(new LongPressListener());
                ivDelete.setVisibility(View.VISIBLE);
                // Deleting removes the item from both the list and the grid and then renormalizes.
                // Nothing is stored until Apply.
                ivDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The delete icon's direct parent is taken to be the tile root whose tag
                        // holds the ViewData.
                        View parent = (View) view.getParent();
                        ViewData vd = (ViewData) parent.getTag();
                        Log.v(TAG, "onClick remove " + vd);
                        viewDataList.remove(vd);
                        gridLayout.removeView(parent);
                        CommonClasses.ViewData.normalize(viewDataList);
                    }
                });
            } else {
                ivDelete.setVisibility(View.GONE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Standalone, a tap opens a screen by the item's type. "group" opens a
                        // nested BoardFragment keyed by the item's guid, and "company" and
                        // "netcompany" parse value as an int id. Any other type does nothing.
                        CommonClasses.ViewData vd = (CommonClasses.ViewData) view.getTag();
                        if (parentListener == null) {
                            PresetItem vi = vd.getSource();
                            if ("group".equals(vi.type)) {
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.container, BoardFragment.newInstance(vi.guid, vi.title, null))
                                        .addToBackStack(null)
                                        .commit();
                            }else if ("company".equals(vi.type)) {
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.container, CompanyFragment.newInstance(VUtils.tryParseInt(vi.value), 0))
                                        .addToBackStack(null)
                                        .commit();
                            }else if ("netcompany".equals(vi.type)) {
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.container, CompanyNetFragment.newInstance(VUtils.tryParseInt(vi.value)))
                                        .addToBackStack(null)
                                        .commit();
                            }
                        } else {
                            // When embedded, the host decides what to open for the tapped tile.
                            parentListener.doItemInfo(vd);
                        }
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Editing requires a logged-in user. Standalone uses the static
                        // VApplication check with the fragment manager; embedded asks the host to
                        // show "AuthFragment". The event is consumed either way.
                        if (parentListener == null) {
                            if(!VApplication.isUserLoggedIn(getActivity(), getFragmentManager())){
                                return true;
                            }
                        }else{
                            if(!app.isUserLoggedIn()){
                                parentListener.doItemInfo("AuthFragment");
                                return true;
                            }
                        }
                        changeViewMode(true, true);
                        return true;
                    }
                });
            }
        }
    }

    private void saveData() {
        // Writes the list in its current order as this board's items, then sends the updated tree
        // to the server.
        SqlHelper.setPresetData(getActivity(), guid, viewDataList);
        syncDashboard();
    }

    private void syncDashboard() {
        // Builds a "dashboardsync" request carrying the locally stored tree of this board.
        // onPrepare copies the returned item data into storage, and onCompleted then refreshes the
        // tiles from storage.
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {
                JsonArray parameters = new JsonArray();
                // The tree is sent as a single string parameter: "structure:" followed by the JSON
                // text of the array, which Gson produces from toString.
                parameters.add(new JsonPrimitive("structure:" + createStructure(guid)));
                JsonObject object = new JsonObject();
                object.addProperty("Request", "dashboardsync");
                object.addProperty("IdAuth", getAuthId());
                object.addProperty("Platform", getPlatform());
                object.add("Parameters", parameters);
                object.addProperty("ApplicationType", 0);
                return object;
            }

            // Walks the stored tree depth-first. Each item's children are loaded with the item's
            // own guid as parent, so a leaf gets an empty group_value array. The recursion ends
            // only if no item is its own ancestor.
            private JsonArray createStructure(String groupGuid) {
                List<PresetItem> items = SqlHelper.getPresetData(getContext(), groupGuid);
                JsonArray result = new JsonArray();
                for (PresetItem item : items) {
                    JsonObject overview = new JsonObject();
                    JsonArray groupValue = createStructure(item.guid);
                    // size is sent as a string, and an empty or null value is sent as "0".
                    overview.addProperty("size", String.valueOf(item.size));
                    overview.addProperty("value", TextUtils.isEmpty(item.value) ? "0" : item.value);
                    overview.addProperty("title", item.title);
                    overview.addProperty("type", item.type);
                    overview.add("group_value", groupValue);
                    result.add(overview);
                }
                return result;
            }

            @Override
            protected boolean needPrepare() {
                return true;
            }

            @Override
            protected void onPrepare(JsonObject itemObj) throws Exception {
                // The response must contain an "Items" array. Its top level belongs to this
                // board's guid.
                JsonArray items = itemObj.get("Items").getAsJsonArray();
                updatePresetItems(guid, items);
            }

            // Matches server items to stored items by position, so item i of the response updates
            // stored item i under the same parent. This relies on the response keeping the order
            // that createStructure sent. An empty array returns early and writes nothing for that
            // parent.
            private void updatePresetItems(String parentGuid, JsonArray items) {
                if(items.size() == 0){
                    return;
                }
                List<PresetItem> presetItems = SqlHelper.getPresetData(getContext(), parentGuid);
                for(int i = 0; i < items.size(); i++){
                    JsonObject item = items.get(i).getAsJsonObject();
                    PresetItem presetItem = presetItems.get(i);
                    presetItem.imageId = item.get("ImageId").getAsInt();
                    // A JSON null prefill image id becomes 0, which addGridItem and updateView
                    // treat as "no prefill image".
                    presetItem.prefillImageId = item.get("prefill_image_id").isJsonNull()? 0 : item.get("prefill_image_id").getAsInt();
                    presetItem.title = item.get("title").getAsString();
                    presetItem.size = item.get("size").getAsInt();
                    presetItem.type = item.get("type").getAsString();
                    presetItem.value = item.get("value").isJsonNull() ? null : item.get("value").getAsString();
                    // A non-null group_value is applied recursively to the stored children of this
                    // item, using the item's own guid as their parent.
                    JsonElement group = item.get("group_value");
                    if(!group.isJsonNull()){
                        updatePresetItems(presetItem.guid, group.getAsJsonArray());
                    }
                }
                // The whole list for this parent is written back after all its children have been
                // handled.
                SqlHelper.setPresetItems(getContext(), parentGuid, presetItems);
            }

            @Override
            public void onCompleted(JsonObject response) {
                // The response can arrive after the fragment has left its activity, and then
                // nothing is touched.
                if (BoardFragment.this.getActivity() == null) {
                    return;
                }
                updateView();
            }

            @Override
            public void onError(String errorCause) {

            }
        });
    }

    /**
     * Refreshes existing tiles in place instead of rebuilding them. Stored item i becomes the
     * source of child i, and the image is picked again with the same priority as in addGridItem.
     * The loop stops at the shorter of the two counts, so extra children or extra stored items are
     * left alone.
     */
    private void updateView() {
        if (getActivity() == null) {
            return;
        }
        List<PresetItem> presetData = SqlHelper.getPresetData(getActivity(), guid);
        for (int i = 0; i < gridLayout.getChildCount() && i < presetData.size(); i++) {
            View v = gridLayout.getChildAt(i);
            ViewData viewData = (ViewData) v.getTag();
            viewData.setSource(presetData.get(i));
            ImageView imageView = (ImageView) v.findViewById(R.id.ivImage);
            if (viewData.getPrefillImageId() != 0) {
                ImageLoader.getInstance().displayImage(
                        VUtils.getImageUrl(imagesUrl, viewData.getPrefillImageId(), ""),
                        imageView, options);
            } else if (viewData.getImageId() != 0) {
                ImageLoader.getInstance().displayImage(
                        VUtils.getImageUrl(imagesUrl, viewData.getImageId(), ""),
                        imageView, options);
            } else {
                ImageLoader.getInstance().displayImage("https://app.example/i/ios/background.jpg",
                        imageView, options);
            }
        }
    }

    /**
     * A group can only be added by a logged-in user, checked the same way as entering edit mode.
     */
    private void showNewGroupDialog() {
        if (parentListener == null) {
            if(!VApplication.isUserLoggedIn(getActivity(), getFragmentManager())){
                return;
            }
        }else{
            if(!app.isUserLoggedIn()){
                parentListener.doItemInfo("AuthFragment");
                return;
            }
        }
        // The dialog is not cancelable, so it closes only through Add or Cancel.
        final EditText input = new EditText(getActivity());
        input.setHint(R.string.input_group_name);
        TextInputLayout textInput = new TextInputLayout(getActivity());
        textInput.addView(input);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppAlertDialogStyle);
        builder.setTitle(R.string.new_group);
        builder.setView(textInput);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty name adds nothing. Otherwise a full-width (size 2) "group" item is
                // created under this board's guid with the preset guid as its global guid. It is
                // appended to the list and the grid, and edit mode is switched on, so the group is
                // stored only after Apply.
                String title = input.getText().toString();
                if (!TextUtils.isEmpty(title)) {
                    String presetGuid = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_dashboard_preset_guid", "");
                    PresetItem item = new PresetItem(guid);
                    item.globalGuid = presetGuid;
                    item.title = title;
                    item.size = 2;
                    item.type = "group";
                    ViewData viewData = new ViewData(item);
                    viewDataList.add(viewData);
                    addGridItem(viewData);
                    changeViewMode(true, true);
                    CommonClasses.ViewData.normalize(viewDataList);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
        // Opens the soft keyboard on the name field as the dialog appears.
        VUtils.showKeyboard(getActivity(), input);
    }

    public void setListener(OnItemInfoListener listener) {
        this.parentListener = listener;
    }

    @Override
    public String getTitle() {
        // TextUtils.isEmpty also covers a null title, so a missing argument falls back to the
        // default name.
        if(TextUtils.isEmpty(title)){
            return "Дэшборд";
        }
        return title;
    }

    @Override
    public boolean doSearch(String searchText) {
        // This board has no search and reports that the query was not handled.
        return false;
    }

    @Override
    public String getName() {
        return "Дэшборд";
    }

    /**
     * Used only in edit mode. It starts a drag that carries the tile view itself as local state
     * and hides the tile so only its shadow moves. DragListener makes the tile visible again on a
     * drop or when the drag ends without one.
     */
    private class LongPressListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            // The clip data is empty because only the local state is read on drop.
            view.startDrag(ClipData.newPlainText("", ""),
                    new View.DragShadowBuilder(view),
                    view,
                    0);
            view.setVisibility(View.INVISIBLE);
            return true;
        }
    }

    /**
     * Handles drags over the grid. On a hover it shows a divider line at a gap between rows and
     * auto-scrolls near the edges; on a drop it moves the tile in the shared list and the grid and
     * changes tile sizes. Rows are counted by summing tile sizes until they reach 2, so a row
     * holds one size-2 tile or two size-1 tiles.
     */
    private static class DragListener implements View.OnDragListener {
        private ScrollView mScrollView;
        private ValueAnimator mAnimator;
        private AtomicBoolean mIsScrolling = new AtomicBoolean(false);
        private int marginSize;
        private GridLayout gridLayout;
        private View divider;
        private List<ViewData> viewDataList;

        DragListener(ScrollView pScrolView, GridLayout gridLayout, View divider, List<ViewData> viewDataList) {
            this.mScrollView = pScrolView;
            this.gridLayout = gridLayout;
            this.divider = divider;
            this.viewDataList = viewDataList;
            Resources r = divider.getResources();
            // A 1dp gap converted to pixels, used to offset the divider from a tile edge. At a
            // density of 3 it is 3 pixels.
            marginSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
        }

        @Override
        public boolean onDrag(View view, DragEvent event) {
            // The dragged tile's view, as passed to startDrag by LongPressListener.
            View draggedItem = (View) event.getLocalState();
            switch (event.getAction()) {
                case DragEvent.ACTION_DROP:
                    Log.v(TAG, "ACTION_DROP " + event);
                    // Visibility is restored before any early return so the tile never stays
                    // hidden after a drop.
                    draggedItem.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.GONE);
                    if (draggedItem == view) {
                        return true;
                    }
                    int newIndex = calculateNewIndex(event.getX(), event.getY());
                    Log.v(TAG, "index " + newIndex);
                    // A result of 0 means the drop landed on a tile. Any other value means it
                    // landed in a gap between rows, identified by data.row.
                    BetweenData data = between(event.getX(), event.getY());
                    // The dragged tile's column is taken from its horizontal center in the grid.
                    int origColumn = getColumn(draggedItem.getX() + draggedItem.getWidth()/2);
                    Log.v(TAG, "origColumn " + origColumn);
                    int targetColumn = getColumn(event.getX());
                    Log.v(TAG, "targetColumn " + targetColumn);
                    ViewData draggedViewData = (ViewData) draggedItem.getTag();
                    int origIndex = viewDataList.indexOf(draggedViewData);
                    Log.v(TAG, "origIndex " + origIndex + " / " + draggedViewData);
                    // The list index is used as the child index, which holds because the list and
                    // the grid share one order. A point over no tile gives 0.
                    int targetIndex = getChildIndexByLocation(event.getX(), event.getY());
                    ViewData targetViewData = viewDataList.get(targetIndex);
                    Log.v(TAG, "targetIndex " + targetIndex + " / " + targetViewData);
                    // Dropping a tile onto itself, away from any gap, changes nothing.
                    if(draggedViewData == targetViewData && data.result == 0){
                        return true;
                    }
                    // For a drop onto a tile, the dragged tile becomes half width. If the target
                    // was full width it also becomes half, so the two share a row.
                    if(data.result == 0){
                        if(targetViewData.getSize() == 2){
                            targetViewData.setSize(1);
                            // This picks the side of the target. Moving up into the right column
                            // inserts after the target, and moving down into the left column
                            // inserts before it. For example, origIndex 5 and targetIndex 2 in
                            // column 1 give an insert at 3, right of the target.
                            if (origIndex > targetIndex && targetColumn == 1) {
                                targetIndex = targetIndex + 1;
                            }else if (origIndex < targetIndex && targetColumn == 0) {
                                targetIndex = targetIndex - 1;
                            }
                            // The half-width tile that shared the dragged tile's old row is
                            // widened to fill it: the next item if the dragged tile was in column
                            // 0, else the previous one.
                            if(draggedViewData.getSize() == 1){
                                if(origColumn == 0) {
                                    viewDataList.get(origIndex + 1).setSize(2);
                                }else if(origIndex > 0){
                                    viewDataList.get(origIndex - 1).setSize(2);
                                }
                            }
                        }
                        draggedViewData.setSize(1);
                    }else{
                        // For a drop into a gap, rows are counted through the list until data.row
                        // rows are complete. Items other than the dragged one are counted, giving
                        // an index in the list after removal. For sizes [2,1,1,2], dragging the
                        // last tile to gap row 1 stops after the first item with index 1.
                        if(data.row > 0) {
                            int rowWidth = 0;
                            int row = 0;
                            targetIndex = 0;
                            for (ViewData vd : viewDataList) {
                                rowWidth += vd.getSize();
                                if (rowWidth == 2) {
                                    row++;
                                    rowWidth = 0;
                                }
                                if (vd != draggedViewData) {
                                    targetIndex++;
                                }
                                if (row >= data.row) {
                                    break;
                                }
                            }
                        }else {
                            targetIndex = 0;
                        }
                        // A tile dropped into a gap takes a whole row by itself.
                        draggedViewData.setSize(2);
                    }
                    // The index is clamped to the last position. A negative index, such as 0
                    // reduced by the column adjustment, cancels the move.
                    if(targetIndex >= viewDataList.size()){
                        targetIndex = viewDataList.size() - 1;
                    }
                    if(targetIndex < 0){
                        return true;
                    }
                    Log.v(TAG, "insert index " + targetIndex);
                    // Removal happens before insertion, so targetIndex is a position in the list
                    // without the dragged item.
                    viewDataList.remove(draggedViewData);
                    viewDataList.add(targetIndex, draggedViewData);

                    // The same move is mirrored in the grid so the child order stays equal to the
                    // list order.
                    gridLayout.removeView(draggedItem);
                    gridLayout.addView(draggedItem, targetIndex);
                    Log.v(TAG, "viewDataList " + viewDataList);
                    CommonClasses.ViewData.normalize(viewDataList);
                    Log.v(TAG, "viewDataList " + viewDataList);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // A false result means the drag ended without an accepted drop, so the hidden
                    // tile is shown again here. The divider and any auto-scroll are stopped in
                    // every case.
                    Log.v(TAG, "ACTION_DRAG_ENDED " + event.getResult());
                    if (!event.getResult()) {
                        draggedItem.setVisibility(View.VISIBLE);
                    }
                    divider.setVisibility(View.GONE);
                    stopScrolling();
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    if (draggedItem == view) {
                        return true;
                    }
                    // Computes the gap under the pointer to place the divider. Y is in grid
                    // coordinates, which is also the divider's coordinate space.
                    BetweenData betweenData = between(event.getX(), event.getY());
                    Log.v(TAG, event.getY() + " between " + betweenData);
                    Rect scrollBounds = new Rect();
                    mScrollView.getHitRect(scrollBounds);

                    // Subtracting the scroll offset gives the pointer's position in the visible
                    // area. Within 25 pixels of the bottom it scrolls toward the grid's end, and
                    // near the top toward 0. For example, scrollY 400, y 1180 and bottom 800 give
                    // 780 > 775, so it scrolls down.
                    int scroll = mScrollView.getScrollY();
                    if ((event.getY()- scroll) > (mScrollView.getBottom() - 25)) {
                        startScrolling(scroll, gridLayout.getHeight());
                    } else if (event.getY() - scroll < (mScrollView.getTop() + 25)) {
                        startScrolling(scroll, 0);
                    } else {
                        stopScrolling();
                    }
                    // The divider is shown only while the pointer is over a gap.
                    if(betweenData.result != 0){
                        divider.setVisibility(View.VISIBLE);
                        divider.setY(betweenData.result);
                    }else{
                        divider.setVisibility(View.GONE);
                    }
                    break;
            }

            return true;
        }

        /**
         * Returns the first child whose hit rectangle contains the point. It returns 0 when none
         * does, so such drops target the first tile.
         */
        private int getChildIndexByLocation(float x, float y){
            for (int i = 0; i < gridLayout.getChildCount(); i++){
                View view = gridLayout.getChildAt(i);
                Rect r = new Rect();
                view.getHitRect(r);
                if(r.contains((int) x, (int) y)){
                    return i;
                }
            }
            return 0;
        }

        /**
         * Integer division of the width by the column count. Width 1080 with 2 columns gives 540
         * pixels, so x 600 is column 1.
         */
        private int getColumn(float x){
            int columnWidth = gridLayout.getWidth() / gridLayout.getColumnCount();
            return (int) (x / columnWidth);
        }

        /**
         * A row-major index from the pointer, clamped to the last child. Width 1080, height 1200,
         * 2 columns, 4 rows, x 600 and y 650 give column 1 and row 2, so index 5.
         */
        private int calculateNewIndex(float x, float y) {
            int columnWidth = gridLayout.getWidth() / gridLayout.getColumnCount();
            int rowHeight = gridLayout.getHeight() / gridLayout.getRowCount();
            int column = (int) (x / columnWidth);
            int row = (int) Math.floor(y / rowHeight);
            int index = row * gridLayout.getColumnCount() + column;
            if (index >= gridLayout.getChildCount()) {
                index = gridLayout.getChildCount() - 1;
            }
            return index;
        }

        // Finds the gap between rows near the given point and the divider position for it
        private BetweenData between(float x, float y) {
            // The top and bottom 20% of a row count as gaps, and the bottom 20% is assigned to the
            // gap above the next row. With row height 300, y 850 gives 2.83, so row 3. y 700 gives
            // 2.33, which is mid-row, so result stays 0.
            float rowHeight = (float) gridLayout.getHeight() / gridLayout.getRowCount();
            float dy = y / rowHeight;
            int row = (int) Math.floor(dy);
            dy = dy - row;
            if(dy >= 0.8f){
                row = row + 1;
            }
            Log.v(TAG, "row " + row + "/" + gridLayout.getRowCount() + " dY " + dy);
            BetweenData betweenData = new BetweenData();
            if(dy > 0.2f && dy < 0.8f){
                return betweenData;
            }
            // Finds the tile whose top edge marks the gap: the first tile of row `row`, found by
            // summing sizes. For sizes [2,1,1] and row 1 this is index 1. Past the last row the
            // last child is used, and the divider goes below it.
            int childIndex = 0;
            if(row > 0 && row == gridLayout.getRowCount()) {
                childIndex = gridLayout.getChildCount() - 1;
            }else if(row > 0) {
                int rowWidth = 0;
                int rowsPassed = 0;
                childIndex = 0;
                for (ViewData vd : viewDataList) {
                    rowWidth += vd.getSize();
                    if (rowWidth == 2) {
                        rowsPassed ++;
                        rowWidth = 0;
                    }
                    childIndex ++;
                    if (rowsPassed >= row) {
                        break;
                    }
                }
            }
            View child = gridLayout.getChildAt(childIndex);
            // No child exists at that index, so no divider is placed.
            if(child == null){
                return betweenData;
            }
            Rect childRect = new Rect();
            Rect gridRect = new Rect();
            // Both rectangles are global, so their difference is an offset inside the grid.
            child.getGlobalVisibleRect(childRect);
            gridLayout.getGlobalVisibleRect(gridRect);

            betweenData.row = row;
            betweenData.dy = dy;
            // Very near the top of the first row, the row is reported but no divider is placed.
            if(row == 0 && dy < 0.05f){
                return betweenData;
            }
            // Below the last row the divider sits just under the last tile, unless the pointer is
            // in the last 5% of that band.
            if(row == gridLayout.getRowCount()){
                if(dy < 0.95f) {
                    betweenData.result = childRect.bottom - gridRect.top + marginSize;
                }
            }else {
                // For any other row the divider sits just above that row's first tile, with its
                // own height and the 1dp gap subtracted.
                betweenData.result = childRect.top - gridRect.top - divider.getHeight() - marginSize;
            }
            return betweenData;
        }

        /**
         * Starts at most one animation at a time and ignores a zero distance. It takes 15 ms per
         * pixel, so 400 pixels last 6 seconds, and each frame smooth-scrolls to the animated
         * value.
         */
        private void startScrolling(int fromY, int toY) {
            if (fromY == toY || mAnimator != null) {
                return;
            }

            mIsScrolling.set(true);

            mAnimator = new ValueAnimator();
            mAnimator.setInterpolator(new OvershootInterpolator());
            int duration = Math.abs(toY - fromY) * 15;
            mAnimator.setDuration(duration);
            mAnimator.setIntValues(fromY, toY);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    mScrollView.smoothScrollTo(0, (int) valueAnimator.getAnimatedValue());
                }
            });
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing mAnimator at the end allows the next startScrolling call to run.
                    mIsScrolling.set(false);
                    mAnimator = null;
                }
            });
            mAnimator.start();
        }

        /**
         * Canceling an Android ValueAnimator also fires onAnimationEnd, which resets mAnimator.
         */
        private void stopScrolling() {
            if (mAnimator != null) {
                mAnimator.cancel();
            }
        }

        /**
         * Result of between(). row is the gap's row number, dy is the fraction into the row under
         * the pointer, and result is the divider's Y in the grid, or 0 when there is no gap.
         */
        private class BetweenData{
            private int row;
            private float dy;
            private float result;

            @Override
            public String toString() {
                return "row " + row + " dy " + dy + " result " + result;
            }
        }
    }

}
