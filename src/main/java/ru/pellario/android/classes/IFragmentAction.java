package ru.pellario.android.classes;

import android.widget.ImageView;

/**
 * Lets a fragment set up its action on a supplied ImageView.
 */
public interface IFragmentAction {
    public void initializeAction(ImageView view);
}
