/*
 * Holds the full and thumbnail image paths from a JSON reply; a missing key gives an empty string.
 */
package me.vallavel.model;

import org.json.JSONObject;

public class ImagePath {

    public String image_path;
    public String image_thumb_path;

    public ImagePath(JSONObject json) {
        image_path = json.optString("image_path");
        image_thumb_path = json.optString("image_thumb_path");
    }
}
