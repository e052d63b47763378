/*
 * TabHost that reports a tap on the already selected tab through TabReClickListener instead of
 * switching tabs; selecting any other tab behaves as usual.
 */
package ru.pellario.android.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class ReclickableTabHost extends TabHost{
    public ReclickableTabHost(Context context) {
        super(context);
    }

    public ReclickableTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public  ReclickableTabHost(Context context, AttributeSet attributeSet, int defStyleAttr){
        super(context, attributeSet, defStyleAttr);
    }
    public  ReclickableTabHost(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setCurrentTab(int index) {
        // A repeat selection never reaches TabHost, so no tab-change event fires for it; with no
        // listener set it is simply dropped.
        if (index == getCurrentTab()) {
            if(tabReClickListener != null)
                tabReClickListener.onClick(index);
        } else {
            super.setCurrentTab(index);
        }
    }

    private TabReClickListener tabReClickListener;
    /**
     * Stores one listener; a later call replaces it and null clears it.
     */
    public void setOnTabClickListener(TabReClickListener tabReClickListener){
        this.tabReClickListener = tabReClickListener;
    }

    public interface TabReClickListener {
        public void onClick(int position);
    }

}
