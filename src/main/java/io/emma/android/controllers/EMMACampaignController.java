/*
 * Routes in-app campaign work between the host app, the server and a set of per-format
 * sub-controllers. There are two request paths. The legacy check methods post an operation
 * straight to the web service controller, passing the screen's views in an extras map. The
 * getInAppMessage overloads queue typed request objects on the main controller's operation queue.
 * Server replies come back through treatInAppResponse, which maps a type string to a campaign type
 * and passes the parsed campaign to the matching sub-controller. Rules received from the rule
 * engine are shown through showRule, and listener sets registered here are told when campaigns are
 * shown, hidden or closed.
 */
package io.emma.android.controllers;

import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;

import com.solvalio.android.eMMaBannerInterface;
import com.solvalio.android.eMMaOnBackInterface;
import com.solvalio.android.eMMaPromoFragmentInterface;
import com.solvalio.android.eMMaWebViewInterface;

import io.emma.android.Constants;
import io.emma.android.enums.CommunicationTypes;
import io.emma.android.interfaces.EMMABatchNativeAdInterface;
import io.emma.android.interfaces.EMMAInAppMessageInterface;
import io.emma.android.interfaces.EMMANativeAdInterface;
import io.emma.android.interfaces.EMMARuleHandler;
import io.emma.android.model.EMMAAdBallCampaign;
import io.emma.android.model.EMMABannerCampaign;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMACouponValidRedeems;
import io.emma.android.model.EMMAInAppRequest;
import io.emma.android.model.EMMAInAppResponse;
import io.emma.android.model.EMMAInternalAdballRequest;
import io.emma.android.model.EMMAInternalBannerRequest;
import io.emma.android.model.EMMAInternalCancelCouponRequest;
import io.emma.android.model.EMMAInternalCouponRequest;
import io.emma.android.model.EMMAInternalNativeAdRequest;
import io.emma.android.model.EMMAInternalRedeemCouponRequest;
import io.emma.android.model.EMMAInternalStartViewRequest;
import io.emma.android.model.EMMAInternalStripRequest;
import io.emma.android.model.EMMANativeAd;
import io.emma.android.model.EMMANativeAdRequest;
import io.emma.android.model.EMMAResponse;
import io.emma.android.model.EMMARule;
import io.emma.android.model.EMMAStartViewCampaign;
import io.emma.android.model.EMMAStripCampaign;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUrlUtils;
import io.emma.android.utils.EMMAUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Acts as the rule handler, so rules are pushed in through onRuleReceived, and as a banner
 * listener, so banner visibility is fanned out to the listeners registered by checkForBanner.
 */
public class EMMACampaignController extends EMMABaseController implements EMMARuleHandler, eMMaBannerInterface {

    /**
     * Web-view listener given to the latest checkForBanner call that got past the enabled and
     * content-view checks; it is exposed through getBannerDelegate.
     */
    private eMMaWebViewInterface bannerDelegate;
    /**
     * Rule whose campaign was last shown through showRule; cleanRules reads it to close the
     * matching view and then resets it to null.
     */
    private EMMARule currentRule;


    private eMMaWebViewInterface legacyWebViewInterface;
    private eMMaWebViewInterface legacyAdballWebViewInterface;

    private EMMABannerController bannerController;
    private EMMAStripController stripController;
    private EMMAAdBallController adBallController;
    private EMMAPromoTabController promoTabController;
    private EMMACouponsController couponsController;
    private EMMANativeAdController nativeAdController;
    private EMMAWebViewController webViewController;
    /**
     * Holds at most one listener, because addBannerListener clears the list before adding.
     */
    private ArrayList<eMMaBannerInterface> bannerInterfaces;

    /**
     * Listeners told of show, hide and close events; created on first add, so it may be null until
     * then.
     */
    private Set<EMMAInAppMessageInterface> inAppMessages;
    /**
     * Created lazily by getRequestedInAppMessages; treatInAppResponse looks up request ids among
     * its values, and cancelInAppMessage removes entries by key.
     */
    private Map<String, String> requestedInAppMessages;

    /**
     * Every sub-controller is built here with the same main controller, so each getter below
     * returns a non-null instance unless a field is later replaced.
     */
    EMMACampaignController(EMMAController controller) {
        super(controller);

        bannerController = new EMMABannerController(controller);
        stripController = new EMMAStripController(controller);
        adBallController = new EMMAAdBallController(controller);
        promoTabController = new EMMAPromoTabController(controller);
        couponsController = new EMMACouponsController(controller);
        nativeAdController = new EMMANativeAdController(controller);
        webViewController = new EMMAWebViewController(controller);
    }

    /**
     * Any rule still on screen is closed before the new one is shown. currentRule is set only
     * after the show call, so cleanRules inside this method acts on the previous rule.
     */
    private void showRule(EMMARule rule) {
        cleanRules();
        // The check is an exact class match, so a subclass of the start-view campaign would go
        // through show instead.
        if (rule.getCampaign().getClass().equals(EMMAStartViewCampaign.class)) {
            getWebViewController().treatWebViewResponse(rule.getCampaign());
        } else {
            show(rule.getCampaign());
        }

        currentRule = rule;
    }

    /**
     * Only start-view and ad-ball campaigns are closed here; a banner or strip shown by a rule
     * stays visible, though the rule is still forgotten.
     */
    public void cleanRules() {
        if (currentRule != null) {
            EMMACampaign campaign = currentRule.getCampaign();

            if (campaign instanceof EMMAStartViewCampaign) {
                getWebViewController().closeWebView();
            }

            if (campaign instanceof EMMAAdBallCampaign) {
                getAdBallController().closeAdBall();
            }
            currentRule = null;
        }
    }

    /**
     * The instanceof checks are independent ifs, so a campaign matching none of the four types is
     * silently ignored.
     */
    public void show(EMMACampaign campaign) {

        if (campaign instanceof EMMAStartViewCampaign) {
            getWebViewController().showStartView((EMMAStartViewCampaign) campaign);
        }

        if (campaign instanceof EMMABannerCampaign) {
            getBannerController().showBanner((EMMABannerCampaign) campaign);
        }

        if (campaign instanceof EMMAStripCampaign) {
            getStripController().showStrip((EMMAStripCampaign) campaign);
        }

        if (campaign instanceof EMMAAdBallCampaign) {
            getAdBallController().show((EMMAAdBallCampaign) campaign);
        }
    }

    public void addBannerListener(eMMaBannerInterface bannerInterface) {
        // The list is created on the first add. A banner check's listener replaces the earlier
        // ones, as its web-view listener does, so an earlier screen is neither kept nor told.
        if (bannerInterfaces == null) {
            bannerInterfaces = new ArrayList<>();
        }

        bannerInterfaces.clear();
        bannerInterfaces.add(bannerInterface);
    }

    /**
     * Creates an ad-ball controller only if none is held, then replaces that controller's web-view
     * listener with ewi.
     */
    public void addAdBallWebViewListener(eMMaWebViewInterface ewi) {
        if (getAdBallController() == null) {
            adBallController = new EMMAAdBallController(getEMMAController());
        }

        getAdBallController().setWebviewInterface(ewi);
    }

    @Override
    public void onBannerShow(boolean isShown) {
        // Nothing to notify until addBannerListener has run at least once.
        if (this.bannerInterfaces == null) {
            return;
        }
        for (eMMaBannerInterface bannerListener : this.bannerInterfaces) {
            bannerListener.onBannerShow(isShown);
        }
    }

    /* RULE RECEIVED DELEGATE */

    @Override
    public void onRuleReceived(EMMARule rule) {
        // Rules go through showRule, so each new rule first closes the view left by the one
        // before.
        showRule(rule);
    }

    /** Legacy Campaign API Implementation **/

    public void checkForWebview(Button customCloseButton, String webviewLabel, Map<String, String> params, eMMaWebViewInterface ewi) {

        // The whole check runs inside a try and exceptions are only logged, so a failure never
        // reaches the caller and no request is sent.
        try {
            if (!EMMAUtils.isEnabledeMMa(getEMMAController().getApplicationContext(), false)) {
                return;
            }

            // The activity's content view is where the web view is placed. It is passed on in the
            // extras under the VIEWLAYOUT key rather than being sent to the server.
            ViewGroup v = (ViewGroup) getEMMAController().getCurrentActivity().findViewById(android.R.id.content);
            EMMALog.d("Init checking for promo on WebView");
            if (v == null) {
                EMMALog.d("Null ViewGroup. Quitting");
                return;
            }

            legacyWebViewInterface = ewi;

            // Unlike the ad-ball and banner checks, this request body is built by hand from device
            // ids, model and timestamp instead of from getBaseRequestMap.
            String udid = getEMMAController().getDeviceController().getUUID();
            String deviceid = getEMMAController().getDeviceController().getDeviceID();
            String model;
            // A missing model string is sent as "Undefined" so the key is always present in the
            // body.
            if (Build.MODEL == null) {
                model = "Undefined";
            } else {
                model = Build.MODEL;
            }

            Map<String, String> dic = new HashMap<>();
            dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID), udid);
            dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE_ID), deviceid);
            dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE), model);
            dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TIMESTAMP), EMMAUtils.getTimeStamp());

            if (webviewLabel != null) {
                dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.WEBVIEW_LABEL), webviewLabel);
            }

            // Index 1 holds the customer id; the placeholder "Undefined" means none is set, and
            // then the key is left out of the body.
            String[] emailAndCustomerId = getEMMAController().getDataController().getUserMailAndID();
            if (!emailAndCustomerId[1].equals("Undefined")) {
                String customerId = emailAndCustomerId[1];
                dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMER_ID),customerId);
            }

            if (dic != null) {
                try {
                    // The server call takes four string parameters: credentials, an operation name
                    // and the device data serialised as one JSON string.
                    JSONObject json = new JSONObject(dic);
                    Map<String, String> param = new HashMap<>();
                    param.put("apiUser", getEMMAController().getDataController().getApiUser());
                    param.put("apiKey", getEMMAController().getDataController().getApiKey());
                    param.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CHECKWEBVIEW));
                    param.put("json", json.toString());

                    EMMALog.d("CheckingWebView (ID=5) withParam:" + dic.toString());
                    // The extras map carries live Android objects, such as the close button and
                    // the content view, that the response handler needs to lay out the web view.
                    Map<String, Object> extrasFinal = new HashMap<>();
                    if (customCloseButton != null) {
                        extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMBUTTONWEBVIEW), customCloseButton);
                    }
                    extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.VIEWLAYOUT), v);
                    if (params != null) {
                        String paramsURL = "";
                        // Joins the caller's parameters into a query-like string, with values not
                        // encoded. For example, {a=1, b=2} first builds "&a=1&b=2", and
                        // substring(1) drops the leading ampersand to give "a=1&b=2". Pair order
                        // follows HashMap iteration order.
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            paramsURL = paramsURL + "&" + entry.getKey() + "=" + entry.getValue();
                        }
                        // With an empty map the string is still empty here, so substring(1)
                        // throws; the catch below logs it and callURL is not reached.
                        paramsURL = paramsURL.substring(1);
                        extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.WEBVIEWPARAMS), paramsURL);
                    }
                    getEMMAController().getWebServiceController().callURL(getEMMAController().getApplicationContext(), param, Constants.EMMAJSONResponse, extrasFinal, Constants.kWebView);
                    // The rich-push shown flag is cleared only after the request has been handed
                    // off without an exception.
                    getEMMAController().getPushController().setRichPushShown(false);
                } catch (Exception e) {
                    EMMALog.d("Exception with checkforwebview parser");
                    EMMALog.e(e);
                }
            }
        } catch (Exception e) {
            EMMALog.e(e);
        }
    }

    public void checkForAdBall(String adBallLabel, Map<String, String> params, eMMaWebViewInterface ewi) {
        // Both calls run before the enabled and content-view checks, so the listener is registered
        // through the main controller even when the check quits early.
        getEMMAController().setCurrentActivity(getEMMAController().getCurrentActivity());
        getEMMAController().addAdBallWebviewListener(ewi);

        try {
            if (!EMMAUtils.isEnabledeMMa(getEMMAController().getApplicationContext(), false)) {
                return;
            }

            ViewGroup v = (ViewGroup) getEMMAController().getCurrentActivity().findViewById(android.R.id.content);
            EMMALog.d("Init checking for promo on AdBall");
            if (v == null) {
                EMMALog.d("Null ViewGroup. Quitting");
                return;
            }

            legacyAdballWebViewInterface = ewi;

            // The base request map from the web service controller supplies the common device
            // fields; only the optional label is added on top.
            Map<String, Object> dic = getEMMAController().getWebServiceController().getBaseRequestMap();

            if (adBallLabel != null) {
                dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.ADBALL_LABEL), adBallLabel);
            }

            if (dic != null) {
                try {
                    JSONObject json = new JSONObject(dic);
                    Map<String, String> param = new HashMap<>();
                    param.put("apiUser", getEMMAController().getDataController().getApiUser());
                    param.put("apiKey", getEMMAController().getDataController().getApiKey());
                    param.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CHECKADBALL));
                    param.put("json", json.toString());

                    EMMALog.d("CheckingAdBall (ID=15) withParam:" + dic.toString());
                    Map<String, Object> extrasFinal = new HashMap<>();
                    // No close button is passed for the ad ball; only the content view and the
                    // optional parameter string go into the extras.
                    extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.VIEWLAYOUT), v);
                    if (params != null) {
                        String paramsURL = "";
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            paramsURL = paramsURL + "&" + entry.getKey() + "=" + entry.getValue();
                        }
                        paramsURL = paramsURL.substring(1);
                        extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.WEBVIEWPARAMS), paramsURL);
                    }
                    getEMMAController().getWebServiceController().callURL(getEMMAController().getApplicationContext(), param, Constants.EMMAJSONResponse, extrasFinal, Constants.kAdBall);
                } catch (Exception e) {
                    EMMALog.e(e);
                }
            }
        } catch (Exception e) {
            EMMALog.e(e);
        }
    }

    public void checkForBanner(Button customCloseButton, String bannerLabel, Map<String, String> params, eMMaWebViewInterface ewi, int topMarginY, int bottomMarginY, eMMaBannerInterface bannerInterface) {
        // Without a current activity there is nowhere to attach a banner, so the method returns
        // before even registering the banner listener.
        if (getEMMAController().getCurrentActivity() == null) {
            return;
        }

        // The listener is registered before the enabled check, so it stays registered even if no
        // request is sent.
        if (bannerInterface != null) {
            addBannerListener(bannerInterface);
        }

        try {
            if (!EMMAUtils.isEnabledeMMa(getEMMAController().getApplicationContext(), false)) {
                return;
            }

            ViewGroup v = (ViewGroup) getEMMAController().getCurrentActivity().findViewById(android.R.id.content);
            EMMALog.d("Init checking for promo on Banner");
            if (v == null) {
                EMMALog.d("Null ViewGroup. Quitting");
                return;
            }

            bannerDelegate = ewi;

            Map<String, Object> dic = getEMMAController().getWebServiceController().getBaseRequestMap();

            if (bannerLabel != null) {
                dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.BANNER_LABEL), bannerLabel);
            }

            if (dic != null) {
                try {
                    JSONObject json = new JSONObject(dic);
                    Map<String, String> param = new HashMap<>();
                    param.put("apiUser", getEMMAController().getDataController().getApiUser());
                    param.put("apiKey", getEMMAController().getDataController().getApiKey());
                    param.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CHECKBANNER));
                    param.put("json", json.toString());

                    EMMALog.d("Checking Banner (ID=16) withParam:" + dic.toString());
                    Map<String, Object> extrasFinal = new HashMap<>();
                    if (customCloseButton != null) {
                        extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMBUTTONBANNER), customCloseButton);
                    }
                    extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.VIEWLAYOUT), v);
                    // The top and bottom margins go into the extras unchanged, for the response
                    // handler to use when placing the banner.
                    extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TOPMARGINY), topMarginY);
                    extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.BOTTOMMARGINY), bottomMarginY);
                    if (params != null) {
                        String paramsURL = "";
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            paramsURL = paramsURL + "&" + entry.getKey() + "=" + entry.getValue();
                        }
                        paramsURL = paramsURL.substring(1);
                        extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.WEBVIEWPARAMS), paramsURL);
                    }
                    getEMMAController().getWebServiceController().callURL(getEMMAController().getApplicationContext(), param, Constants.EMMAJSONResponse, extrasFinal, Constants.kBanner);
                } catch (Exception e) {
                    EMMALog.d("error parsing response Json checkforbanner");
                    EMMALog.e(e);
                }
            } else {
                EMMALog.d("error parsing response Json checkforbanner");
            }
        } catch (Exception e) {
            EMMALog.e(e);
        }
    }

    /**
     * The strip check has no enabled check, content view or extras map; it only sends the
     * operation with an optional label and passes null extras to callURL.
     */
    public void checkForStrip(String stripLabel) {
        try {
            HashMap<String, String> param = new HashMap<>();
            param.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CHECKTEXTBANNER));

            Map<String, Object> dic = getEMMAController().getWebServiceController().getBaseRequestMap();

            if (stripLabel != null) {
                dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.STRIP_LABEL), stripLabel);
            }

            param.put("json", new JSONObject(dic).toString());
            param.put("apiUser", getEMMAController().getDataController().getApiUser());
            param.put("apiKey", getEMMAController().getDataController().getApiKey());
            getEMMAController().getWebServiceController().callURL(getEMMAController().getApplicationContext(), param, Constants.EMMAJSONResponse, null, Constants.kCheckForStrip);
        } catch (Exception e) {
            EMMALog.e(e);
        }
    }

    /**
     * The enabled check sits outside the try, so an exception there reaches the caller, unlike in
     * the other legacy checks.
     */
    public void checkForPromoOnTabHost(TabHost mTabHost, TabHost.TabSpec mTabSpec, boolean forFragment, eMMaOnBackInterface onBack, Integer topBar, Map<String, String> params) {

        if (!EMMAUtils.isEnabledeMMa(getEMMAController().getApplicationContext(), false)) {
            return;
        }

        EMMALog.d("Init checking for promo on TabHost");
        // A fragment-based promo needs no TabHost, so a null host is refused only when forFragment
        // is false.
        if (!forFragment && mTabHost == null) {
            EMMALog.d("Null TabHost. Quitting");
            return;
        }

        Map<String, Object> dic = getEMMAController().getWebServiceController().getBaseRequestMap();
        if (dic != null) {
            try {
                JSONObject json = new JSONObject(dic);
                Map<String, String> param = new HashMap<>();
                param.put("apiUser", getEMMAController().getDataController().getApiUser());
                param.put("apiKey", getEMMAController().getDataController().getApiKey());
                param.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CHECKTABBAR));
                param.put("json", json.toString());

                EMMALog.d("CheckingTabView (ID=9) withParam:" + dic.toString());
                Map<String, Object> extrasFinal = new HashMap<>();
                // Each optional tab argument is added to the extras only when present, while the
                // forFragment flag is always added so the response handler can tell the two modes
                // apart.
                if (mTabHost != null) {
                    extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TABHOST), mTabHost);
                }
                extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.FORFRAGMENT), forFragment);
                if (mTabSpec != null) {
                    extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TABSPEC), mTabSpec);
                }
                if (onBack != null) {
                    extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.ONBACK), onBack);
                }
                if (topBar != null) {
                    extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TOPBAR), topBar);
                }
                if (params != null) {
                    String paramsURL = "";
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        paramsURL = paramsURL + "&" + entry.getKey() + "=" + entry.getValue();
                    }
                    paramsURL = paramsURL.substring(1);
                    extrasFinal.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.WEBVIEWPARAMS), paramsURL);
                }
                getEMMAController().getWebServiceController().callURL(getEMMAController().getApplicationContext(), param, Constants.EMMAJSONResponse, extrasFinal, Constants.kTabBarView);

            } catch (Exception e) {
                EMMALog.e(e);
            }
        }
    }

    /**
     * Registers the fragment listener first so it is in place when the response arrives, then runs
     * the tab check in fragment mode with every tab argument null.
     */
    public void checkForPromoFragment(eMMaPromoFragmentInterface promoFragmentInterface, Map<String, String> params) {
        getPromoTabController().addPromoTabInterface(promoFragmentInterface);
        checkForPromoOnTabHost(null, null, true, null, null, params);
    }


    /* IN-APP MESSAGING IMPLEMENTATION */

    public void sendClick(int communicationType, EMMACampaign campaign) {
        // Records the click as an auto event whose attributes carry the type and ids as strings.
        // For example, communication type 3 and campaign id 42 give e_inapp_type=e_click,
        // e_inapp_communication_id="3" and e_inapp_campaign_id="42".
        Map<String, String> attributes = new HashMap<>();
        attributes.put("e_inapp_type", "e_click");
        attributes.put("e_inapp_communication_id", String.valueOf(communicationType));
        attributes.put("e_inapp_campaign_id",  String.valueOf(campaign.getCampaignID()));

        getEMMAController().getEventController().trackEvent("emma_auto_event", attributes, false);
    }

    /**
     * Same event and attribute layout as sendClick, with e_inapp_type set to e_impression instead.
     */
    public void sendImpression(int communicationType, EMMACampaign campaign) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("e_inapp_type", "e_impression");
        attributes.put("e_inapp_communication_id", String.valueOf(communicationType));
        attributes.put("e_inapp_campaign_id",  String.valueOf(campaign.getCampaignID()));

        getEMMAController().getEventController().trackEvent("emma_auto_event", attributes, false);
    }

    public void getInAppMessage(EMMACampaign.Type type, EMMAInAppRequest params, EMMAInAppMessageInterface listener) {

        boolean isBatch = false;

        // Only a native-ad request can ask for batch delivery; any other request type is treated
        // as a single ad.
        if (params instanceof EMMANativeAdRequest)
            isBatch = ((EMMANativeAdRequest)params).isBatch();

        // For a native-ad request its own template id wins, and the generic getNativeAdTemplateId
        // is used only when that is null. Other request types always use the generic id.
        String templateId = (params instanceof EMMANativeAdRequest ? ((EMMANativeAdRequest)params).getTemplateId() != null ? ((EMMANativeAdRequest)params).getTemplateId() : params.getNativeAdTemplateId() : params.getNativeAdTemplateId());

        // Without a template id the method returns before registering the listener or queueing
        // anything.
        if (templateId == null) {
            EMMALog.d("Request params cannot be null. Template id is mandatory");
            return;
        }

        if (isBatch) {
            // In batch mode only a batch listener is registered under the template id; a listener
            // of another type is logged and dropped, but the request is still queued below.
            if (listener instanceof EMMABatchNativeAdInterface)
                addNativeAdBatchInterface((EMMABatchNativeAdInterface)listener, templateId);
            else
                EMMALog.d("InAppMessageInterface is not EMMABatchNativeAdInterface");
        } else {
            if (listener instanceof EMMANativeAdInterface)
                addNativeAdInterface((EMMANativeAdInterface)listener, templateId);
            else
                EMMALog.d("InAppMessageInterface is not EMMANativeAdInterface");
        }

        // Queueing goes through the listener-free overload, so both entry points build identical
        // requests.
        getInAppMessage(type, params);
    }

    /**
     * Builds one typed request object for the given campaign type and adds it to the main
     * controller's operation queue; the reply arrives later through treatInAppResponse.
     */
    public void getInAppMessage(EMMACampaign.Type type, EMMAInAppRequest params) {

        String inAppId = null;

        // A null params object is allowed here; the id and the label then stay null.
        if (params != null && params.getInAppMessageId() != null) {
            inAppId = params.getInAppMessageId();
        }

        String label = null;

        if (params != null && params.getLabel() != null) {
            label = params.getLabel();
        }

        switch (type) {
            case STARTVIEW:
                EMMAInternalStartViewRequest startViewRequest = new EMMAInternalStartViewRequest(getEMMAController().getDevice(), label, inAppId);
                getEMMAController().getOperationQueue().addObjectToQueue(startViewRequest);
                break;
            case ADBALL:
                EMMAInternalAdballRequest adballRequest = new EMMAInternalAdballRequest(getEMMAController().getDevice(), label, inAppId);
                getEMMAController().getOperationQueue().addObjectToQueue(adballRequest);
                break;
            case BANNER:
                EMMAInternalBannerRequest bannerRequest = new EMMAInternalBannerRequest(getEMMAController().getDevice(), label, inAppId);
                getEMMAController().getOperationQueue().addObjectToQueue(bannerRequest);
                break;
            case STRIP:
                EMMAInternalStripRequest stripRequest = new EMMAInternalStripRequest(getEMMAController().getDevice(), label, inAppId);
                getEMMAController().getOperationQueue().addObjectToQueue(stripRequest);
                break;
            case COUPON:
                // The coupon id is optional here: a null id is passed on as null, while a
                // non-numeric string makes Integer.valueOf throw a NumberFormatException.
                Integer couponId = null;
                if (params != null && params.getInAppMessageId() != null) {
                    couponId = Integer.valueOf(params.getInAppMessageId());
                }
                EMMAInternalCouponRequest couponRequest = new EMMAInternalCouponRequest(getEMMAController().getDevice(), couponId, getEMMAController().getDataController().getCustomerId());
                getEMMAController().getOperationQueue().addObjectToQueue(couponRequest);
                break;
            case REDEEM_COUPON:
                // Redeem, cancel and valid-redeem operations all need a coupon id; without one
                // they only log and queue nothing.
                if (params != null && params.getInAppMessageId() != null) {
                    EMMAInternalRedeemCouponRequest redeemCouponRequest = new EMMAInternalRedeemCouponRequest(getEMMAController().getDevice(), params.getInAppMessageId(), getEMMAController().getDataController().getCustomerId());
                    getEMMAController().getOperationQueue().addObjectToQueue(redeemCouponRequest);
                } else {
                    EMMALog.d("Redeem coupon operation needs coupon id parameter");
                }
                break;
            case CANCEL_COUPON:
                if (params != null && params.getInAppMessageId() != null) {
                    EMMAInternalCancelCouponRequest cancelCouponRequest = new EMMAInternalCancelCouponRequest(getEMMAController().getDevice(), params.getInAppMessageId(), getEMMAController().getDataController().getCustomerId());
                    getEMMAController().getOperationQueue().addObjectToQueue(cancelCouponRequest);
                } else {
                    EMMALog.d("Cancel coupon operation needs coupon id parameter");
                }
                break;
            case COUPON_VALID_REDEEMS:
                if (params != null && params.getInAppMessageId() != null) {
                    EMMACouponValidRedeems couponValidRedeems = new EMMACouponValidRedeems(getEMMAController().getDevice(), params.getInAppMessageId(), getEMMAController().getDataController().getCustomerId());
                    getEMMAController().getOperationQueue().addObjectToQueue(couponValidRedeems);
                } else {
                    EMMALog.d("Valid validRedeems coupon operation needs coupon id parameter");
                }
                break;
            case NATIVEAD:
                EMMAInternalNativeAdRequest nativeAdRequest;
                // A generic request is wrapped into a fresh native-ad request that carries only
                // its template id.
                if (!(params instanceof EMMANativeAdRequest)) {
                    EMMANativeAdRequest nativeAdParams = new EMMANativeAdRequest();
                    nativeAdParams.setTemplateId(params.getNativeAdTemplateId());
                    nativeAdRequest = new EMMAInternalNativeAdRequest(getEMMAController().getDevice(), nativeAdParams);
                } else {
                    // When the generic template id is set, it overwrites the native request's own
                    // template id on the caller's object before queueing.
                    if (params.getNativeAdTemplateId() != null) {
                        ((EMMANativeAdRequest)params).setTemplateId(params.getNativeAdTemplateId());
                    }
                    nativeAdRequest = new EMMAInternalNativeAdRequest(getEMMAController().getDevice(), (EMMANativeAdRequest)params);
                }

                getEMMAController().getOperationQueue().addObjectToQueue(nativeAdRequest);

                break;
        }

    }

    /**
     * Maps the server's type string, plus an action for coupons, to a campaign type; the match is
     * exact and case-sensitive. For example, ("coupon", "cancel") gives CANCEL_COUPON, ("coupon",
     * null) gives COUPON, and an unknown type such as "popup" gives null.
     */
    private EMMACampaign.Type getCampaignType(String responseType, String action) {
        EMMACampaign.Type thisType;
        switch (responseType) {
            case "startview":
                thisType = EMMACampaign.Type.STARTVIEW;
                break;
            case "adball":
                thisType = EMMACampaign.Type.ADBALL;
                break;
            case "banner":
                thisType = EMMACampaign.Type.BANNER;
                break;
            case "strip":
                thisType = EMMACampaign.Type.STRIP;
                break;
            case "coupon":
                if (action != null && action.equals("redeem")) {
                    thisType = EMMACampaign.Type.REDEEM_COUPON;
                } else if (action != null && action.equals("cancel")) {
                    thisType = EMMACampaign.Type.CANCEL_COUPON;
                } else if (action != null && action.equals("validredeems")) {
                    thisType = EMMACampaign.Type.COUPON_VALID_REDEEMS;
                } else {
                    thisType = EMMACampaign.Type.COUPON;
                }
                break;
            case "native_ad":
                thisType = EMMACampaign.Type.NATIVEAD;
                break;
            default:
                thisType = null;
                break;
        }

        return thisType;
    }

    /**
     * Responses are handled only if their request id is among the values of the requested-messages
     * map, so a request cancelled by key through cancelInAppMessage has its late reply dropped.
     */
    public void treatInAppResponse(EMMAResponse response, String requestId) {
        if (getRequestedInAppMessages().containsValue(requestId)) {

            // Either native-ad field being set sends the whole response to the native-ad
            // controller; otherwise only the embedded in-app part is handled.
            if (response.nativeAdResponse == null && response.nativeAdsResponse == null) {
                treatInAppResponse(response.inAppResponse, response.status);
            } else {
                getNativeAdController().treatNativeAdResponse(response, response.status);
            }
        }
    }

    /**
     * A null response, a null type or an unrecognised type does nothing. NATIVEAD has no case here
     * because native-ad replies are routed away by the overload above.
     */
    public void treatInAppResponse(EMMAInAppResponse response, String status) {
        if (response != null && response.type != null) {
            EMMACampaign.Type campaignType = getCampaignType(response.type, response.action);

            if (campaignType != null) {
                switch (campaignType) {
                    case STARTVIEW:
                        // Each visual campaign is parsed from the response here and then given to
                        // its own sub-controller to handle.
                        EMMAStartViewCampaign startViewCampaign = EMMAStartViewCampaign.fromResponse(response);
                        getWebViewController().treatWebViewResponse(startViewCampaign);
                        break;
                    case ADBALL:
                        EMMAAdBallCampaign adBallCampaign = EMMAAdBallCampaign.fromResponse(response);
                        getAdBallController().treatAdBallResponse(adBallCampaign);
                        break;
                    case BANNER:
                        EMMABannerCampaign bannerCampaign = EMMABannerCampaign.fromResponse(response);
                        getBannerController().treatBannerResponse(bannerCampaign);

                        break;
                    case STRIP:
                        EMMAStripCampaign stripCampaign = EMMAStripCampaign.fromResponse(response);
                        getStripController().treatStripResponse(stripCampaign);

                        break;
                    // Coupon replies are passed on unparsed; only the action replies also get the
                    // status string.
                    case COUPON:
                        getCouponsController().treatCouponsResponse(response);
                        break;
                    case REDEEM_COUPON:
                        getCouponsController().treatRedeemResponse(response, status);
                        break;
                    case CANCEL_COUPON:
                        getCouponsController().treatCancelCouponResponse(response, status);
                        break;
                    case COUPON_VALID_REDEEMS:
                        getCouponsController().treatValidRedeemsResponse(response, status);
                        break;
                }
            }
        }
    }


    /**
     * A null listener is ignored, the set is created on the first non-null add, and a listener
     * already present by equals is not added twice.
     */
    public void addInAppMessageInterface(EMMAInAppMessageInterface inAppMessageInterface) {
        if (inAppMessageInterface != null) {
            if (inAppMessages == null) inAppMessages = new HashSet<>();

            if (!inAppMessages.contains(inAppMessageInterface)) {
                inAppMessages.add(inAppMessageInterface);
            }
        }
    }

    /**
     * The native-ad controller keeps these listeners keyed by template id; this method only
     * forwards the call.
     */
    public void addNativeAdInterface(EMMANativeAdInterface nativeAdInterface, String templateId){
        getNativeAdController().addNativeAdInterface(nativeAdInterface, templateId);
    }

    public void addNativeAdBatchInterface(EMMABatchNativeAdInterface batchNativeAdInterface, String templateId){
        getNativeAdController().addBatchNativeAdInterface(batchNativeAdInterface, templateId);
    }

    /**
     * Removing a listener that was never added, or removing before any add, is a no-op.
     */
    public void removeInAppMessageInterface(EMMAInAppMessageInterface inAppMessageInterface) {
        if (inAppMessageInterface != null && inAppMessages != null && inAppMessages.contains(inAppMessageInterface)) {
            inAppMessages.remove(inAppMessageInterface);
        }
    }

    public void removeNativeAdInterface(EMMANativeAdInterface nativeAdInterface) {
        if (nativeAdInterface != null) {
            getNativeAdController().removeNativeAdInterface(nativeAdInterface);
        }
    }

    public void removeBatchNativeAdInterface(EMMABatchNativeAdInterface nativeAdInterface) {
        if (nativeAdInterface != null) {
            getNativeAdController().removeBatchNativeAdInterface(nativeAdInterface);
        }
    }

    /**
     * When no listener was ever added, a new empty set is returned that is not stored, so
     * additions to it have no effect. Otherwise the live set is returned.
     */
    public Set<EMMAInAppMessageInterface> getInAppListeners() {
        return inAppMessages == null ? new HashSet<EMMAInAppMessageInterface>() : inAppMessages;
    }

    /**
     * Callbacks run in HashSet iteration order, and a listener must not add or remove listeners
     * from inside the callback, since changing a HashSet while it is being iterated throws
     * ConcurrentModificationException.
     */
    public void invokeShownInAppMessage(EMMACampaign campaign) {
        if (this.inAppMessages != null) {
            for (EMMAInAppMessageInterface inAppInterface : this.inAppMessages) {
                if (inAppInterface != null) {
                    inAppInterface.onShown(campaign);
                }
            }
        }
    }

    public void invokeHideInAppMessage(EMMACampaign campaign) {
        if (this.inAppMessages != null) {
            for (EMMAInAppMessageInterface inAppInterface : this.inAppMessages) {
                if (inAppInterface != null) {
                    inAppInterface.onHide(campaign);
                }
            }
        }
    }

    public void invokeCloseInAppMessage(EMMACampaign campaign) {
        if (this.inAppMessages != null) {
            for (EMMAInAppMessageInterface inAppInterface : this.inAppMessages) {
                if (inAppInterface != null) {
                    inAppInterface.onClose(campaign);
                }
            }
        }
    }

    /**
     * A null ad is logged and ignored; otherwise a click is always recorded, even when there is no
     * call-to-action to open.
     */
    public void openNativeAd(EMMANativeAd nativeAd) {
        if (nativeAd == null) {
            EMMALog.e("NativeAd can not be null");
        } else {
            sendClick(CommunicationTypes.NATIVE_AD.getCommunicationId(), nativeAd);

            if (!TextUtils.isEmpty(nativeAd.getCta())) {
                // A new campaign is built just to carry the ad's id and call-to-action URL into
                // the web-view controller, and it is marked closable.
                EMMACampaign campaign = new EMMACampaign();
                campaign.setCanClose(true);
                campaign.setCampaignID(nativeAd.getCampaignID());
                campaign.setCampaignUrl(nativeAd.getCta());

                // The URL opens outside the app only if the ad does not ask for an in-app web view
                // and the call-to-action is a web address. For example, an https link with
                // showOnWebView false goes to Chrome, while the same link with showOnWebView true
                // uses the standard web view.
                if (!nativeAd.showOnWebView() && EMMAUrlUtils.isWebAddress(nativeAd.getCta())) {
                    getWebViewController().showUrlOnChrome(getEMMAController().getCurrentActivity(), campaign.getCampaignUrl());
                } else {
                    getWebViewController().showStandardWebView(campaign);
                }
            }
        }
    }

    /**
     * Removes by key while treatInAppResponse matches on values, so callers must pass the key
     * under which the request id was stored.
     */
    public void cancelInAppMessage(String key) {
        getRequestedInAppMessages().remove(key);
    }

    /* IMPLEMENTATION END */

    public EMMABannerController getBannerController() {
        return bannerController;
    }

    public EMMAAdBallController getAdBallController() {
        return adBallController;
    }

    public EMMAStripController getStripController() {
        return stripController;
    }

    public EMMAPromoTabController getPromoTabController() {
        return promoTabController;
    }

    public EMMACouponsController getCouponsController() { return couponsController; }

    public EMMANativeAdController getNativeAdController() { return nativeAdController; }

    public EMMAWebViewController getWebViewController() {
        return webViewController;
    }

    /**
     * Returns the listener stored by the latest checkForBanner call that got past its checks, or
     * null if none has.
     */
    public eMMaWebViewInterface getBannerDelegate() {
        return bannerDelegate;
    }

    /**
     * Created on first access so callers never see null; the same map instance is returned from
     * then on.
     */
    public Map<String, String> getRequestedInAppMessages() {
        if (requestedInAppMessages == null) {
            requestedInAppMessages = new HashMap<>();
        }

        return requestedInAppMessages;
    }
}
