/*
 * Gson target for an in-app campaign response; the banner and ad-ball factories copy its fields.
 * Fields without @SerializedName are matched to JSON keys by their own names, so id, URL and
 * IMAGE_URL are read under exactly those names.
 */
package io.emma.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class EMMAInAppResponse {

    @SerializedName("vertical_location")
    public int verticalLocation;
    @SerializedName("horizontal_location")
    public int horizontalLocation;
    public String id;
    public String type;
    public String action;
    public String URL;
    /**
     * The initializers give times 0, coupons an empty list and validRedeems -1 before any JSON
     * value is applied.
     */
    public int times = 0;
    /**
     * An int flag that the campaign factories treat as closable only when it is 1.
     */
    public int canClose;
    //Adball specific
    public String IMAGE_URL;
    //Banner specific
    @SerializedName("emma_url_banner_sp") public String bannerUrl;
    @SerializedName("emma_banner_max") public int bannerMax;
    @SerializedName("emma_banner_time") public int bannerTime;
    @SerializedName("emma_banner_poll") public int bannerPoll;
    @SerializedName("emma_show_on") public int showOn;
    @SerializedName("emma_position") public int position;
    @SerializedName("emma_message") public String message;
    @SerializedName("emma_shown_time") public int showTime;

    @SerializedName("emma_background_color")
    public String backgrounColor;
    @SerializedName("emma_text_color")
    public String textColor;

    public List<EMMACoupon> coupons = new ArrayList<>();

    public int validRedeems = -1;

}
