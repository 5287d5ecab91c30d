/*
 * Native ad as read from JSON by Gson: id and templateId are mapped by annotation, the other
 * fields by their own names, and only getters are offered.
 */
package io.emma.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EMMANativeAdResponse {

    @SerializedName("id")
    private String campaignId;
    @SerializedName("templateId")
    private String nativeAdTemplateId;
    /**
     * The int and boolean fields default to 0 and false when their key is absent.
     */
    private int times;
    private boolean canClose;
    private int showOn;
    private String tag;
    private String cta;
    /**
     * Content fields arrive as a list, each carrying its own name and value.
     */
    private List<EMMANativeAdField> fields;

    public String getNativeAdTemplateId() {
        return nativeAdTemplateId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public int getTimes() {
        return times;
    }

    public boolean getCanClose() {
        return canClose;
    }

    public int getShowOn() {
        return showOn;
    }

    public String getTag() {
        return tag;
    }

    public String getCta() {
        return cta;
    }

    public List<EMMANativeAdField> getFields() {
        return fields;
    }
}
