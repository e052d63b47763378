/*
 * Callback that hands an item's associated data over as an untyped Object.
 */
package ru.pellario.android.classes;

public interface OnItemInfoListener {
    public void doItemInfo(Object userInfo);
}
