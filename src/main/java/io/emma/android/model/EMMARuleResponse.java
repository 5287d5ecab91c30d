/*
 * Holds the fields of a rule response for every campaign kind in one flat object, grouped by kind;
 * the @SerializedName annotations map the JSON keys horizontal_location and vertical_location for
 * Gson.
 */
package io.emma.android.model;

import com.google.gson.annotations.SerializedName;

public class EMMARuleResponse {
    public String type;
    public Integer id;
    public Integer times;

    // Start View
    public String URL;
    @SerializedName(value = "horizontal_location")
    public int horizontalLocation;
    @SerializedName(value="vertical_location")
    public int verticalLocation;
    public Integer canClose;

    //Banner
    public String  IMAGE_URL;
    public Integer emma_banner_time;
    public Integer emma_banner_max;
    public Integer emma_banner_poll;
    public String  emma_url_banner_sp;
    public String  emma_url_banner_tb;

    //Strip
    public Integer emma_position;
    public String emma_message;
    public String emma_background_color;
    public String emma_text_color;
    public Integer emma_show_on;
    public Long emma_shown_time;

    /**
     * Multiplies emma_shown_time by 1000, e.g. 5 gives 5000; a null field makes the unboxing throw
     * NullPointerException.
     */
    public Long getStripShownTime(){
        return emma_shown_time * 1000L;
    }

}
