/*
 * FirmInfo parsed from the same JSON, plus image id and type assigned separately.
 */
package ru.pellario.android.entity;

import com.google.gson.JsonObject;

public class SimilarCompany extends FirmInfo {
    public int imageId;
    public int type;

    public SimilarCompany(JsonObject fi) {
        super(fi);
    }

    public SimilarCompany() {

    }
}
