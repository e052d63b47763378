/*
 * Shows a list of ActionItem entries as a popup grid, up to three per row, placed above an anchor
 * view. Items are collected with addActionItem, and each show call builds one view per visible
 * item into horizontal rows inside the tracks container. onDismiss clears those rows, so the next
 * show rebuilds them from the current item state. Clicks go through one shared listener that finds
 * the item by the index stored in the view's tag, reports it, then either dismisses or toggles a
 * sticky item. An optional ImageView trigger gets an open image while the popup shows and a close
 * image after it is dismissed.
 */
package com.aldelia.raja.popup;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.R;

public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
    /**
     * createViews starts a new row after every third visible item.
     */
    private static final int MAX_CHILD_ON_LINE = 3;

    private Context context;

	private View mRootView;
    private LayoutInflater mInflater;
    /**
     * The row that receives new item views; newLine replaces it, so it points to the last row in
     * mGlobalTrack.
     */
    private ViewGroup mTrack;
    private ViewGroup mGlobalTrack;
    private HorizontalScrollView mScroller;

	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;
	private OnShowListener mShowListener;

	private List<ActionItem> actionItems = new ArrayList<ActionItem>();

    /**
     * Set when a non-sticky item is clicked, so onDismiss can tell a dismissal caused by a choice
     * from any other; reset at each show.
     */
    private boolean mDidAction;

    private ImageView targetView = null;
    private int openResId;
    private int closeResId;

    /**
	 * Constructor for the default layout with up to 3 items on a line
	 * 
	 * @param context
	 *            Context
     */
	public QuickAction(Context context) {
		super(context);

        this.context = context;
		mInflater 	= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		setRootViewId(R.layout.popup_layout);
        // setRootViewId has to run first, since it assigns mGlobalTrack, which this first row is
        // added to.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        mGlobalTrack.addView(layout);
        mTrack = layout;

        setOnDismissListener(this);
	}

    public QuickAction(Context context, View parentView) {
        this(context);

        // The parent view opens the popup anchored to itself on every click.
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(view);
            }
        });
    }

    public QuickAction(Context context, ImageView view, int openResId, int closeResId, boolean doAnimation) {
        this(context);

        if (doAnimation) {
            Animation animations[] = {
                    AnimationUtils.loadAnimation(context, R.anim.pulse_right_left),
                    AnimationUtils.loadAnimation(context, R.anim.pulse_up_down),
                    AnimationUtils.loadAnimation(context, R.anim.rotate),
                    AnimationUtils.loadAnimation(context, R.anim.slide_rotate_left_right)
            };
            // Math.random() is below 1, so the index falls in 0..3 and one of the four animations
            // plays at random.
            view.startAnimation(animations[(int) (Math.random()*animations.length)]);
        }

        this.targetView = view;
        this.openResId = openResId;
        this.closeResId = closeResId;

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the attention animation and swaps in the open image before the popup
                // appears; onDismiss later sets closeResId.
                v.clearAnimation();
                targetView.setImageResource(QuickAction.this.openResId);
                show(v);
            }
        });
    }

	/**
	 * Set root view.
	 * 
	 * @param id Layout resource id
	 */
	public void setRootViewId(int id) {
		// The layout must contain the tracks and scroller children, because rows are later added
		// to mGlobalTrack.
		mRootView	= mInflater.inflate(id, null);
        mGlobalTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
        mScroller = (HorizontalScrollView) mRootView.findViewById(R.id.scroller);
        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(mRootView);
	}
	
	/**
	 * Set listener for action item clicked.
	 * 
	 * @param listener Listener
     */
	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}
	
	
	/**
	 * Appends a centered horizontal row and makes it the target for the item views that follow.
	 */
	private void newLine() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        mGlobalTrack.addView(layout);
        mTrack = layout;
    }

    /**
     * Drops every row and item view and leaves one empty row, so the next createViews starts
     * fresh.
     */
    private void clear() {
        mGlobalTrack.removeAllViews();
        newLine();
    }

	/**
	 * Get action item at an index
	 * 
	 * @param index Index of item (position from callback)
	 * 
	 * @return  Action Item at the position
     */
	public ActionItem getActionItem(int index) {
		return actionItems.get(index);
	}
	
	/**
	 * Get action item by action id
	 * 
	 * @param actionId Action id for item
	 * 
	 * @return  Action Item with the action id, or null
     */
	public ActionItem getActionItemById(int actionId) {
        // Linear scan that returns the first match; addActionItem does not check ids for
        // uniqueness.
        for (int i = 0; i < actionItems.size(); i++) {
            ActionItem item = getActionItem(i);
            if (item.getActionId() == actionId) return item;
        }
		return null;
	}

	/**
	 * Set all items selected property
	 */
	public void setSelected(boolean isSelected) {
	    for (int i = 0; i < actionItems.size(); i++) {
	        getActionItem(i).setSelected(isSelected);
	    }
	}

    /**
     * Show item with action id
     */
    public void showItem(int actionId) {
        // Only flags the item; the change appears the next time show rebuilds the views.
        ActionItem item = getActionItemById(actionId);
        if (item != null) {
            item.setVisible(true);
        }
    }

    /**
     * Hide item with action id
     */
    public void hideItem(int actionId) {
        ActionItem item = getActionItemById(actionId);
        if (item != null) {
            item.setVisible(false);
        }
    }

	/**
	 * Add action item
	 * 
	 * @param action	{@link ActionItem}
     */
	public void addActionItem(ActionItem action) {
		actionItems.add(action);
	}
	
	/**
	 * Remove action item at index
	 * 
	 * @param index Index
     */
    public void removeActionItem(int index) {
        // Later items move down one index, so positions reported earlier no longer match them.
        actionItems.remove(index);
    }
    
    /**
     * Remove action item with actionId
     * 
     * @param actionId
     */
    public void removeActionItemById(int actionId) {
        // Removes only the first item with that id.
        for (int i = 0; i < actionItems.size(); i++) {
            if (getActionItem(i).getActionId() == actionId) {
                actionItems.remove(i);
                break;
            }
        }
    }

	/**
	 * Show popup window
	 * 
	 * @param anchor {@link View} on where the popup window should be displayed
     */
	public void show (View anchor) {
	    
	    if (mShowListener != null)
	        mShowListener.onShow();
	    
		// Item views are rebuilt on every show from the current item list and flags.
		createViews();
		preShow();
		mDidAction = false;
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect =
            new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
                + anchor.getHeight());
        Display display = mWindowManager.getDefaultDisplay();
        int height = display.getHeight();

        // With Gravity.BOTTOM the y offset counts up from the bottom edge. Example: display height
        // 1920 and an anchor with top 1000 and height 100 give bottom 1100, so 820 + 100 = 920,
        // which puts the popup's lower edge at 1920 - 920 = 1000, the anchor's top.
        int anchorRectBottom = height - anchorRect.bottom;
		mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
		// From API 21 the navigation bar height is added to the offset as well.
		if (Build.VERSION.SDK_INT >= 21) {
			mWindow.showAtLocation(anchor, Gravity.CENTER_HORIZONTAL
					| Gravity.BOTTOM, 0, anchorRectBottom + getNavigationBarHeight() + anchor.getHeight());
		} else {
			mWindow.showAtLocation(anchor, Gravity.CENTER_HORIZONTAL
					| Gravity.BOTTOM, 0, anchorRectBottom + anchor.getHeight());
		}
	}

	/**
	 * Returns the system navigation_bar_height dimension in pixels, or 0 when that resource is not
	 * found or the device has a permanent menu key.
	 */
	private int getNavigationBarHeight() {		
		boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
		int id = context.getResources().getIdentifier("navigation_bar_height","dimen", "android");

		if (id > 0 && hasMenuKey == false) {
			return context.getResources().getDimensionPixelSize(id);
		}
		return 0;
	}

	/**
	 * Walks all items but builds views only for visible ones. current counts items on the present
	 * row, while i keeps the position in actionItems so each view's tag matches getActionItem. A
	 * new row opens after each third visible item, but only while more items follow.
	 */
	private void createViews() {
	    int current = 0;
	    int i = 0;
		for (; i < actionItems.size(); i++) {
		    ActionItem item = getActionItem(i);
		    
		    if (item.isVisible()) {
	    	    createActionView(i, current, item);
	    	    current++;
	    	    if(current >= MAX_CHILD_ON_LINE) {
	    	        if(i + 1 < actionItems.size()) {
	    	            newLine();
	    	        }
	    	        current = 0;    	        
	    	    }
		    }
		}
		
		// pad an incomplete last line with an invisible item
        if (current < MAX_CHILD_ON_LINE && current > 1 && actionItems.size() > 1) {
            createActionView(i, current - 1, new ActionItem());
        }
	}
	
	/**
	 * position becomes the view's tag and current its insertion index inside mTrack.
	 */
	private void createActionView(int position, int current, ActionItem item) {
	    String title = item.getTitle();
        int icon = item.getIcon();
        View actionView = mInflater.inflate(R.layout.popup_action_item, null);

        ImageView img = (ImageView) actionView.findViewById(R.id.iv_icon);
        TextView txt = (TextView) actionView.findViewById(R.id.tv_title);
        
        // Binds the icon view so later setSelected calls on the item repaint it directly.
        item.setIconView(img);

        // For a real entry, a missing icon or title is removed with GONE; the placeholder branch
        // uses INVISIBLE so its slot still takes space in the row.
        if (item.getActionId() > -1) {
            if (icon > 0) {
                img.setImageResource(icon);
            } else {
                img.setVisibility(View.GONE);
            }
            if (title != null) {
                txt.setText(title);
            } else {
                txt.setVisibility(View.GONE);
            }
            
            actionView.setTag(position);
            actionView.setOnClickListener(clickListener);
        } else {
            img.setVisibility(View.INVISIBLE);
            txt.setVisibility(View.INVISIBLE);
            actionView.setFocusable(false);
            actionView.setClickable(false);
        }
        
        mTrack.addView(actionView, current);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the item's index in actionItems, set by createActionView.
			int pos = ((Integer) v.getTag()).intValue();
			ActionItem item = getActionItem(pos);


			if (mItemClickListener != null) {
				mItemClickListener.onItemClick(QuickAction.this, pos, item.getActionId());
			}

			// Sticky items keep the popup open and flip their selected state, which swaps their
			// icon through ActionItem.changeIcon.
			if (!item.isSticky()) {
				mDidAction = true;
				dismiss();
			} else {
				item.setSelected(!item.isSelected());
			}
		}
	};
	
	public void setOnShowListener(OnShowListener listener) {
	    mShowListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
	    mDismissListener = listener;
	}

	@Override
	public void onDismiss() {
        // Removes the built rows so stale views are not reused on the next show.
        clear();

        if (targetView != null && closeResId > 0) {
            targetView.setImageResource(closeResId);
        }

	    // The dismiss listener hears only about dismissals not caused by choosing a non-sticky
	    // item.
	    if (!mDidAction && mDismissListener != null) {
	        mDismissListener.onDismiss();
	    }	    
	}
	
	/**
	 * Listener for item click
	 *
	 */
	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos, int actionId);
	}

	/**
	 * Listener for window dismiss
	 * 
	 */
	public interface OnDismissListener {
		public abstract void onDismiss();		
	}
	
	public interface OnShowListener {
	    public abstract void onShow();  
	}
}
