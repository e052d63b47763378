package ru.raltevio.android;

/**
 * Told by RalteVioWebView how loading of the banner image ended.
 */
interface RalteVioImageListener {
    void onImageLoaded();

    void onImageLoadingFailed();
}
