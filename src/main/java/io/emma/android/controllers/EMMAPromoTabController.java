package io.emma.android.controllers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.TabHost;

import com.solvalio.android.eMMaPromoFragmentInterface;

import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMAFragmentWebView;
import io.emma.android.model.EMMATabWebView;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks is exists any campaign tab display message in eMMa  and the
 * type of web view for this.
 *
 */
public class EMMAPromoTabController extends EMMABaseController {

    private eMMaPromoFragmentInterface legacyPromoTabInterface;
    private final int communicationId;

    public EMMAPromoTabController(EMMAController controller) {
        super(controller);
        communicationId = 3;
    }

    /**
     * To add the promotabview interface into the shared instance of eMMa.
     * The promo controller can use this interface to send to the
     * delegate calls
     *
     * @param promoTabControllerInterface interface reference
     */
    public void addPromoTabInterface(eMMaPromoFragmentInterface promoTabControllerInterface) {
        this.legacyPromoTabInterface = promoTabControllerInterface;
    }

    /**
     * The method that will prepare the screen where the promotion would
     * to show
     *
     * @param dic        information with the info of the screen
     * @param dataPromo  dictionary with the parameters of view
     * @return always true
     */
    public boolean parsePromoTabResponse(JSONObject dic, Map<String,Object> dataPromo) throws JSONException {

        TabHost mTabHost = null;

        // Preconditions: dataPromo must hold "forFragment" as a Boolean, since a missing value
        // fails on unboxing. The non-fragment path also needs "tabHost", because mTabHost is used
        // there without a null check.
        boolean forFragment = (Boolean) dataPromo.get("forFragment");
        if(dataPromo.containsKey("tabHost")){
            mTabHost = (TabHost) dataPromo.get("tabHost");
            mTabHost.setup();
        }


        //Get the parameters from the promotabview response
        String errorPopUp = dic.getString("error");

        if(errorPopUp!=null && errorPopUp.equals("0")){

            //If error is 0, parse the response
            JSONObject dtaPopUpTab = dic.getJSONObject("response");


            /** Preparing all the needed params **/

            //Obtaining the URL of the content for the promotabview
            String urlTab = dtaPopUpTab.getString("URL");
            String tabImage = null;
            if(dtaPopUpTab.has("tab_image"))
                tabImage = dtaPopUpTab.getString("tab_image");
            // An empty tab_image or tab_name is treated as absent.
            if(tabImage!=null && tabImage.length()<=0)tabImage=null;

            //Checking if the urls aren't in the whitelist
            EMMASecurityController securityController = EMMASecurityController.getInstance();

            //Checking the URL of the Tab, first of all
            if (!securityController.urlInWhitelist(urlTab)) {
                EMMALog.d("URL of dynamic tab is not whitelisted: " + urlTab);
                return true;
            }

            //Checking the URL of the image in the tab
            if ((tabImage != null) && !securityController.urlInWhitelist(tabImage)) {
                //The URL of the image of the tab is not whitelisted
                EMMALog.d("URL of dynamic tab image is not whitelisted: " + tabImage);
                return true;
            }



            //Next parse all the params
            Integer tabIndex = null;
            // A negative or missing tab_index leaves tabIndex null.
            if(dtaPopUpTab.has("tab_index") && dtaPopUpTab.getInt("tab_index")>=0){
                tabIndex=dtaPopUpTab.getInt("tab_index");
            }

            //Append the webview params to the URL of the promo
            if(dataPromo.containsKey("webviewParams")){
                String webviewParamsEndURL = (String)dataPromo.get("webviewParams");

                // The webview params join with "&" when the URL already has a query and with "?"
                // otherwise. For example, "page?a=1" plus "b=2" gives "page?a=1&b=2".
                if(urlTab.contains("?")){
                    urlTab+="&"+webviewParamsEndURL;
                }else{
                    urlTab+="?"+webviewParamsEndURL;
                }
            }

            String tabName=null;
            if(dtaPopUpTab.has("tab_name")){
                tabName=dtaPopUpTab.getString("tab_name");
            }
            if(tabName!=null && tabName.length()<=0)tabName=null;

            String promoID="0";
            if(dtaPopUpTab.has("id")){
                promoID = dtaPopUpTab.getString("id");
            }


            String timesString = "0";
            if(dtaPopUpTab.has("times")){
                timesString = dtaPopUpTab.getString("times");
            }

            // times must be numeric text; Integer.valueOf throws NumberFormatException otherwise.
            int times = Integer.valueOf(timesString);


            //check if filters are valid
            boolean isPromoToBeShown = true;

            //get the infoFilter information
            JSONObject jsonObject = dic.optJSONObject("FILTER_INFO");

            // Filters are evaluated in this order: OS version, app version, country, city.
            // AND=true, the default, means a filter passes on a match; AND=false means it passes
            // on no match. validationForFilter decides whether the next filter is checked, and
            // its final value decides whether the promo is shown.
            if(jsonObject!=null) {

                boolean statusAND = jsonObject.optBoolean("AND",true);
                boolean validationForFilter = true;

                //check the OS_VERSION FILTER
                JSONArray filterArray = jsonObject.optJSONArray("OS_VERSION");
                if (filterArray!=null) {
                    isPromoToBeShown = false;
                    //get curent OS Version
                    String androidsdkint = String.valueOf(Build.VERSION.SDK_INT);
                    androidsdkint = (androidsdkint==null?"Android undefined":"Android " + androidsdkint);
                    for (int i = 0; (i < filterArray.length()) && (isPromoToBeShown == false); i++) {
                        if (filterArray.optString(i).equals(androidsdkint)) {
                            isPromoToBeShown = true;
                        }
                    }
                    if( (statusAND && isPromoToBeShown) || ((!statusAND) && (!isPromoToBeShown)) ) validationForFilter = true;
                    else validationForFilter = false;
                }

                //check the APP_VERSION FILTER
                if( validationForFilter ) {
                    filterArray = jsonObject.optJSONArray("APP_VERSION");
                    if (filterArray != null) {
                        isPromoToBeShown = false;
                        String appVersion = "Undefined";
                        try {
                            appVersion = getEMMAController().getApplicationContext().getPackageManager().getPackageInfo(getEMMAController().getApplicationContext().getPackageName(), 0).versionName;
                        } catch (Exception e) {
                            appVersion = "Undefined";
                        }
                        for (int i = 0; (i < filterArray.length()) && (isPromoToBeShown == false); i++) {
                            if (filterArray.optString(i).equals(appVersion)) {
                                isPromoToBeShown = true;
                            }
                        }
                        if( (statusAND && isPromoToBeShown) || ((!statusAND) && (!isPromoToBeShown)) ) validationForFilter = true;
                        else validationForFilter = false;
                    }
                }

                //check the COUNTRY FILTER
                if( validationForFilter ) {
                    // FILTER_INFO is read again because jsonObject was overwritten by the previous
                    // filter, and it may now be null if that filter was absent.
                    jsonObject = dic.optJSONObject("FILTER_INFO");
                    jsonObject = jsonObject.optJSONObject("COUNTRY");
                    if (jsonObject != null) {
                        String country = jsonObject.optString("NAME");
                        isPromoToBeShown = false;
                        if (getEMMAController().getDevice().getLocationInfo() != null && country.equals(getEMMAController().getDevice().getLocationInfo().getCountry())) {
                            isPromoToBeShown = true;
                        }
                        if( (statusAND && isPromoToBeShown) || ((!statusAND) && (!isPromoToBeShown)) ) validationForFilter = true;
                        else validationForFilter = false;
                    }
                }

                //check the CITY FILTER
                if( validationForFilter ) {
                    jsonObject = dic.optJSONObject("FILTER_INFO");
                    jsonObject = jsonObject.optJSONObject("CITY");
                    if (jsonObject != null) {
                        String city = jsonObject.optString("NAME");
                        isPromoToBeShown = false;
                        if (getEMMAController().getDevice().getLocationInfo() != null && city.equals(getEMMAController().getDevice().getLocationInfo().getCity())) {
                            isPromoToBeShown = true;
                        }
                        if( (statusAND && isPromoToBeShown) || ((!statusAND) && (!isPromoToBeShown)) ) validationForFilter = true;
                        else validationForFilter = false;
                    }
                }
                isPromoToBeShown = validationForFilter;
            }

            if(isPromoToBeShown==true) {
                //The promo message is valid to be shown
                if(times==0){
                    //times == 0 means the promo has no display limit

                    if(forFragment){
                        //It was invoked for a fragment
                        EMMALog.d("Sending webview for fragment with url:"+ urlTab);

                        // The static promoId is set before the fragment callback so the fragment
                        // web view can read it.
                        EMMAFragmentWebView.promoId = promoID;
                        if (tabName==null) tabName="PROMO";
                        if (tabImage==null) tabImage="";
                        if(this.legacyPromoTabInterface !=null) {
                            this.legacyPromoTabInterface.onAddeMMaTab(urlTab, tabName, tabImage, tabIndex);
                        }
                    }else{
                        EMMALog.d("Showing TabHostWebView with url:"+urlTab);
                        Intent intent = new Intent(getEMMAController().getApplicationContext(), EMMATabWebView.class);
                        intent.putExtra("url", urlTab);

                        if(dataPromo.containsKey("onBack"))
                            intent.putExtra("onBack",(Serializable)dataPromo.get("onBack"));
                        if(dataPromo.containsKey("topBar"))
                            intent.putExtra("topBar",(Serializable)dataPromo.get("topBar"));
                        intent.putExtra("promoId", promoID);

                        //Add the tab bar
                        TabHost.TabSpec newTabSpec = null;
                        if(dataPromo.containsKey("tabSpec")){
                            newTabSpec = (TabHost.TabSpec) dataPromo.get("tabSpec");
                        }
                        // With only an image set, the indicator gets a null label and the
                        // downloaded drawable.
                        if(tabName!=null || tabImage!=null) {
                            if(newTabSpec==null){
                                newTabSpec = mTabHost.newTabSpec("TAG_PROMO_EMMA");
                            }
                            Drawable dr = null;

                            if(tabImage!=null) {
                                dr = EMMAUtils.getDrawableFromURL(getEMMAController().getApplicationContext(), tabImage);
                            }

                            newTabSpec.setIndicator(tabName, dr);
                        }else{
                            // A caller-supplied tabSpec with neither a name nor an image keeps
                            // whatever indicator the caller gave it.
                            if(newTabSpec==null){
                                newTabSpec = mTabHost.newTabSpec("TAG_PROMO_EMMA");
                                newTabSpec.setIndicator("PROMO", null);
                            }
                        }
                        newTabSpec.setContent(intent);

                        mTabHost.addTab(newTabSpec);



                        //Now send the impression
                        EMMACampaign campaign = new EMMACampaign();

                        // The promo id must be numeric here; a missing id defaults to "0".
                        campaign.setCampaignID(Integer.valueOf(promoID));



                        this.getEMMAController().getCampaignController().sendImpression(communicationId, campaign);


                        //Notify that the campaign was shown
                        EMMACampaignController campaignController = getEMMAController().getCampaignController();
                        campaignController.invokeShownInAppMessage(campaign);
                    }
                }else{
                    //The promo should be shown only N times (times should be >0)

                    boolean shouldShowPromoTab = false;
                    // The counter is stored per promo ID. The first display writes 1, and each
                    // later display increments it while it is below times. Example with times=3:
                    // the stored value goes 1, 2, 3, and the fourth call sees 3, which is not less
                    // than 3, so the tab is not shown again.
                    int counterTimesTabView = 1;



                    SharedPreferences sp = getEMMAController().getApplicationContext().getSharedPreferences("kEMMAFilesName", Activity.MODE_PRIVATE);

                    String keyStringCampaign = "eMMa_promoTabview_"+promoID;
                    if(sp.contains(keyStringCampaign)){
                        //Get the times
                        counterTimesTabView = sp.getInt(keyStringCampaign, 1);
                        if(counterTimesTabView<times){
                            counterTimesTabView++;
                            shouldShowPromoTab = true;
                        }else{
                            //The user has seen more times than required the promotions

                        }
                    }else{
                        //Never has seen the promo, increase time

                        shouldShowPromoTab = true;
                    }


                    if(shouldShowPromoTab==true){
                        //Update the shared prefs
                        SharedPreferences.Editor e = sp.edit();
                        e.putInt(keyStringCampaign, counterTimesTabView);
                        // The count is written before the tab is built, so it advances even if
                        // building the tab then fails.
                        e.apply();


                        if(forFragment){
                            //It was invoked for a fragment
                            EMMALog.d("Sending webview for fragment with url:"+ urlTab);

                            EMMAFragmentWebView.promoId = promoID;
                            if (tabName==null) tabName="PROMO";
                            if (tabImage==null) tabImage="";
                            if(this.legacyPromoTabInterface !=null) {
                                this.legacyPromoTabInterface.onAddeMMaTab(urlTab, tabName, tabImage, tabIndex);
                            }
                        }else {
                            EMMALog.d("Showing TabHostWebView with url:"+urlTab);
                            Intent intent = new Intent(getEMMAController().getApplicationContext(), EMMATabWebView.class);
                            intent.putExtra("url", urlTab);

                            if (dataPromo.containsKey("onBack"))
                                intent.putExtra("onBack", (Serializable) dataPromo.get("onBack"));
                            if (dataPromo.containsKey("topBar"))
                                intent.putExtra("topBar", (Serializable) dataPromo.get("topBar"));
                            intent.putExtra("promoId", promoID);

                            //Add the tab bar
                            TabHost.TabSpec newTabSpec = null;
                            if (dataPromo.containsKey("tabSpec")) {
                                newTabSpec = (TabHost.TabSpec) dataPromo.get("tabSpec");
                            }
                            if (tabName != null || tabImage != null) {
                                if (newTabSpec == null) {
                                    newTabSpec = mTabHost.newTabSpec("TAG_PROMO_EMMA");
                                }

                                newTabSpec.setIndicator(tabName, tabImage != null ? EMMAUtils.getDrawableFromURL(getEMMAController().getApplicationContext(), tabImage) : null);
                            } else {
                                if (newTabSpec == null) {
                                    newTabSpec = mTabHost.newTabSpec("TAG_PROMO_EMMA");
                                    newTabSpec.setIndicator("PROMO", null);
                                }
                            }
                            newTabSpec.setContent(intent);

                            mTabHost.addTab(newTabSpec);


                            //Now send the impression
                            EMMACampaign campaign = new EMMACampaign();

                            campaign.setCampaignID(Integer.valueOf(promoID));



                            this.getEMMAController().getCampaignController().sendImpression(communicationId, campaign);


                            //Notify that the campaign was shown
                            EMMACampaignController campaignController = getEMMAController().getCampaignController();
                            campaignController.invokeShownInAppMessage(campaign);

                        }
                    }else{
                        //The user has already watched the promotion
                    }
                }
            }
        }


        return true;
    }
}
