/*
 * Turns native ad responses into EMMANativeAd objects and hands them to listeners registered per
 * template id. A response carries either a single ad or a batch; the single ad takes precedence.
 * Each parsed ad passes a display-frequency check that counts deliveries in persistent storage
 * through the data controller. A batch is sent as one list to the batch listener for the template
 * of its first surviving ad.
 */
package io.emma.android.controllers;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import io.emma.android.interfaces.EMMABatchNativeAdInterface;
import io.emma.android.interfaces.EMMANativeAdInterface;
import io.emma.android.model.EMMANativeAd;
import io.emma.android.model.EMMANativeAdField;
import io.emma.android.model.EMMANativeAdResponse;
import io.emma.android.model.EMMAResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMMANativeAdController extends EMMABaseController {

    /**
     * Keyed by template id; created lazily on the first add. Each template holds one interface,
     * and a later add replaces it.
     */
    private Map<String, EMMANativeAdInterface> nativeAdInterfaces;
    private Map<String, EMMABatchNativeAdInterface> batchNativeAdsInterfaces;

    EMMANativeAdController(EMMAController controller) {
        super(controller);
    }

    /**
     * When both fields are set, only the single ad is processed. The status argument is not read
     * here.
     */
    public void treatNativeAdResponse(EMMAResponse response, String status) {
        if (response != null) {
            if (response.nativeAdResponse != null) {
                treatSimpleNativeAdResponse(response.nativeAdResponse);
            } else if (response.nativeAdsResponse != null) {
                treatBatchNativeAdResponse(response.nativeAdsResponse);
            }
        }
    }

    /**
     * Each ad is parsed and frequency-checked on its own; ads that fail either step are dropped
     * from the list.
     */
    private void treatBatchNativeAdResponse(@NonNull List<EMMANativeAdResponse> response) {
        if (!response.isEmpty()) {
            List<EMMANativeAd> nativeAds = new ArrayList<>();
            EMMANativeAd emmaBatchNativeAd;

            for (EMMANativeAdResponse singleAd : response) {
                emmaBatchNativeAd = parseNativeAdResponse(singleAd);
                if (emmaBatchNativeAd != null && isValidFrequency(
                        emmaBatchNativeAd.getCampaignID(),
                        emmaBatchNativeAd.getTemplateId(),
                        emmaBatchNativeAd.getTimes())) {
                    nativeAds.add(emmaBatchNativeAd);
                }
            }
            if (!nativeAds.isEmpty()) {
                // The whole list goes to the listener for the first kept ad's template, even if
                // later ads have other template ids.
                String templateId = nativeAds.get(0).getTemplateId();
                if (!nativeAds.isEmpty() && batchNativeAdsInterfaces != null && batchNativeAdsInterfaces.containsKey(templateId)) {
                    batchNativeAdsInterfaces.get(templateId).onBatchReceived(nativeAds);
                }
            }
        }
    }

    private void treatSimpleNativeAdResponse(EMMANativeAdResponse nativeAdResponse) {
        EMMANativeAd nativeAd = parseNativeAdResponse(nativeAdResponse);
        // isValidFrequency increments the stored counter before the listener lookup, so an ad
        // counts against its limit even when no interface is registered for its template.
        if (nativeAd != null && isValidFrequency(
                nativeAd.getCampaignID(),
                nativeAd.getTemplateId(),
                nativeAd.getTimes())
                ) {
            if (nativeAdInterfaces != null && nativeAdInterfaces.containsKey(nativeAdResponse.getNativeAdTemplateId())) {
                nativeAdInterfaces.get(nativeAdResponse.getNativeAdTemplateId()).onReceived(nativeAd);
            }
        }

    }

    /**
     * Returns null when the response has no field list, which callers treat as an ad to skip.
     */
    private EMMANativeAd parseNativeAdResponse(EMMANativeAdResponse nativeAdResponse) {
        EMMANativeAd parsedNativeAd = new EMMANativeAd();

        // By setting parsedNativeAd.setTemplateId() we ensure that we won't try to render anyone
        // of the native ads that doesn't match the template designed
        parsedNativeAd.setTemplateId(nativeAdResponse.getNativeAdTemplateId());
        try {
            // A campaign id that is missing or not numeric becomes 0, so such ads share one
            // frequency counter per template.
            parsedNativeAd.setCampaignID(Integer.parseInt(nativeAdResponse.getCampaignId()));
        } catch (Exception ignored) {
            parsedNativeAd.setCampaignID(0);
        }
        parsedNativeAd.setTimes(nativeAdResponse.getTimes());
        parsedNativeAd.setCanClose(nativeAdResponse.getCanClose());
        parsedNativeAd.setShowOn(nativeAdResponse.getShowOn());
        parsedNativeAd.setTag(nativeAdResponse.getTag());

        if (!TextUtils.isEmpty(nativeAdResponse.getCta())) {
            // The campaign URL is set only when the call-to-action text is non-empty.
            parsedNativeAd.setCampaignUrl(nativeAdResponse.getCta());
        }

        Map<String, EMMANativeAdField> parsedNativeAdContent = new HashMap<>();
        if (nativeAdResponse.getFields() != null) {
            for (EMMANativeAdField nativeAdField : nativeAdResponse.getFields()) {
                // If two fields share a name, the later one replaces the earlier.
                parsedNativeAdContent.put(nativeAdField.getFieldName(), nativeAdField);
            }
            parsedNativeAd.setNativeAdContent(parsedNativeAdContent);
        } else {
            parsedNativeAd = null;
        }
        return parsedNativeAd;

    }

    public void addNativeAdInterface(EMMANativeAdInterface nativeAdInterface, String templateId) {
        if (nativeAdInterfaces == null)
            nativeAdInterfaces = new HashMap<>();

        nativeAdInterfaces.put(templateId, nativeAdInterface);
    }

    public void addBatchNativeAdInterface(EMMABatchNativeAdInterface nativeAdInterface, String templateId) {
        if (batchNativeAdsInterfaces == null)
            batchNativeAdsInterfaces = new HashMap<>();

        batchNativeAdsInterfaces.put(templateId, nativeAdInterface);
    }

    /**
     * times 0 means unlimited. Otherwise the counter starts at 1. With times=2, the first check
     * sees 1, stores 2 and passes; the second sees 2, stores 3 and passes; the third sees 3 and
     * fails. An ad is therefore delivered at most times times.
     */
    private boolean isValidFrequency(Integer campaignId, String templateId, int times) {
        if (times == 0) {
            return true;
        } else {
            // Example key: template "t1" with campaign 42 gives "EMMA_native_ad_t1_42".
            String key = "EMMA_native_ad_" + templateId + "_" + campaignId;
            int currentTimes = getEMMAController().getDataController().getIntValueFromKey(key, 1);
            if (currentTimes <= times) {
                getEMMAController().getDataController().applyIntValueToKey(key, currentTimes + 1);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Removes one map entry whose value equals the interface, through the map's values view. Call
     * this only after addNativeAdInterface, since the map is created there.
     */
    public void removeNativeAdInterface(EMMANativeAdInterface nativeAdInterface) {
        nativeAdInterfaces.values().remove(nativeAdInterface);
    }

    /**
     * Same as removeNativeAdInterface, for batch listeners; addBatchNativeAdInterface must have
     * been called first.
     */
    public void removeBatchNativeAdInterface(EMMABatchNativeAdInterface nativeAdInterface) {
        batchNativeAdsInterfaces.values().remove(nativeAdInterface);
    }
}
