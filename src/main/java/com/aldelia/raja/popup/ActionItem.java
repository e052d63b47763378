/*
 * Holds one popup menu entry: an id, a title and two icon resources, plus flags for selection,
 * visibility and stickiness. getIcon picks the active icon while the item is selected and the
 * disabled one otherwise. Once an ImageView is bound with setIconView, setSelected repaints that
 * view at once.
 */
package com.aldelia.raja.popup;

import android.widget.ImageView;

public class ActionItem {
	private String title;
	private int iconActive;
	private int iconDisable;
	/**
	 * -1 marks an item with no action; QuickAction.createActionView draws such an item as a blank,
	 * non-clickable slot.
	 */
	private int actionId = -1;
	private boolean selected = true;
    private boolean sticky = false;
    private boolean visible = true;
    
    ImageView img;

	/**
	 * Constructor
	 */
	public ActionItem(int actionId, String title, int iconActive, int iconDisable) {
		this.title = title;
		this.iconActive = iconActive;
		this.iconDisable = iconDisable;
		this.actionId = actionId;
	}


	/**
	 * Constructor
	 */
    public ActionItem(int actionId, String title, int iconActive, int iconDisable, boolean sticky, boolean selected) {
        this(actionId, title, iconActive, iconDisable);
        this.sticky = sticky;
        this.selected = selected;
    }

	/**
	 * Constructor
	 */
	public ActionItem() {
		// Builds the placeholder item: id -1, no title and no icons.
		this(-1, null, 0, 0);
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public int getIcon() {
		return selected ? this.iconActive : this.iconDisable;
	}
	
	public int getActionId() {
		return actionId; 
	}
	
	public boolean isSticky() {
	    return sticky;
	}

	public void setSelected(boolean selected) {
        this.selected = selected;
        changeIcon();
    }

	public boolean isSelected() {
        return selected;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setIconView(ImageView img) {
        this.img = img;
    }

    private void changeIcon() {
        // Nothing happens until a view is bound, and with iconDisable 0 the view is left as is, so
        // items without a disabled icon keep their image.
        if (img != null && iconDisable > 0) {
            img.setImageResource(selected ? iconActive : iconDisable);
        }
    }
}
