/*
 * Suffixes that select the size variant of an image to load, covering square, width-limited, plain
 * and slider variants.
 */
package ru.pellario.android.classes;

/**
 * Типоразмеры для загрузки картинок
 */
public class ImgSize {
    public static final String SFull = "";
    public static final String S300x300 = ".300x300";
    public static final String S100x100 = ".100x100";
    public static final String Sw310 = ".w310";
    public static final String Sw180 = ".w180";
    public static final String Sw200 = ".w200";
    public static final String Sw145 = ".w145";
    public static final String S100 = ".100";
    public static final String Sw90 = ".w90";
    public static final String SSlider = ".r640x320";
}
