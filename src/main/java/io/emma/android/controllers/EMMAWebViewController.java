/*
 * Presents web content for campaigns: most entry points start EMMAWebViewActivity with a URL or
 * campaign and a close flag, while a private path overlays a WebView directly on the current
 * activity's content view. The overlay path and closeWebView share three fields, the overlay
 * layout, the WebView on screen and a shown flag, so one overlay exists at a time and closing must
 * run before another can appear. Campaign responses, from legacy JSON or campaign objects, must
 * pass a URL whitelist check and a per-campaign show counter stored under "eMMa_promoview_" plus
 * the ID before display. The legacy path also applies OS version, app version, country and city
 * filters.
 */
package io.emma.android.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.solvalio.android.eMMaWebViewInterface;

import io.emma.android.activities.EMMAWebViewActivity;
import io.emma.android.messaging.EMMAWebView;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMAStartViewCampaign;
import io.emma.android.utils.EMMALog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class EMMAWebViewController extends EMMABaseController {

    /**
     * Container attached to the activity's content view while an overlay is shown; null otherwise.
     */
    private RelativeLayout layout = null;
	/**
	 * WebView inside the overlay, used by the no-argument closeWebView.
	 */
	private WebView currentWebView;
	/**
	 * Guards showWebView so a second overlay is refused until closeWebView resets it.
	 */
	private Boolean isWebViewShown = false;

	EMMAWebViewController(EMMAController emmaController){
        super(emmaController);
	}
	public void closeWebView(WebView webview){
		// The view teardown needs both a layout and a WebView, but the shown flag and current
		// WebView are cleared in every case.
		if(layout!=null && webview!=null){
			layout.setVisibility(View.GONE);
			layout.removeAllViews();
			// Clears the campaign ID held in EMMAWebView's static field, and the WebView is
			// destroyed only after the layout has dropped its children.
			EMMAWebView.campaignId = null;
			webview.destroy();
			layout = null;
		}
		isWebViewShown = false;
		currentWebView = null;
	}
	
	public void closeWebView(){
		
		// Does nothing when no overlay WebView is recorded.
		if(currentWebView!=null){
			this.closeWebView(currentWebView);
		}
	}
	
	public void showRichPushWebView(final String url) {

		// The activity launch is posted to the current activity's UI thread, and can_close is
		// always true for rich push.
		final Activity currentActivity = getEMMAController().getCurrentActivity();
		final Intent intent = new Intent(currentActivity, EMMAWebViewActivity.class);
		intent.putExtra("can_close", true);
		intent.putExtra("url", url);

		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				currentActivity.startActivity(intent);
			}
		});
	}

	/**
	 * Overlay with a caller-supplied close button; always closable.
	 */
	private void showWebView(WebView webView, Button customButton) {
        showWebView(webView, true, customButton);
    }

	/**
	 * Overlay with the default "X" button when closable, and no button otherwise.
	 */
	private void showWebView(WebView webView, boolean canClose) {
        showWebView(webView, canClose, null);
    }
	
	private void showWebView(final WebView webview, boolean canClose, @Nullable Button button){

        // One overlay at a time: a second request is logged and dropped, not queued.
        if (isWebViewShown) {
            EMMALog.e("WebView already on screen. Please wait to show another promo");
            return;
        }

		final Activity currentActivity = getEMMAController().getCurrentActivity();

		// The overlay is attached to the activity's android.R.id.content root.
		final ViewGroup rootView = (ViewGroup) currentActivity.findViewById(android.R.id.content);
		layout = new RelativeLayout(currentActivity);	
		
		layout.setLayoutParams(new TableRow.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		layout.addView(webview,0);
		layout.setVisibility(View.INVISIBLE);
        // When the app shows a status bar, top padding of its height keeps the content below it.
        if(getEMMAController().getAppController().appHaveStatusBar()){
            layout.setPadding(0,getEMMAController().getAppController().getStatusBarHeight(),0,0);
        }

        if (canClose) {
			final Button closeButton;
            // A supplied button keeps its own look; only its click listener and layout params are
            // replaced.
            if (button == null) {
                closeButton = new Button(currentActivity);
                closeButton.setText("X");
            } else {
                closeButton = button;
            }
            
			// Clicking closes this WebView through closeWebView, which also resets the shown flag.
			closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					EMMAWebViewController.this.closeWebView(webview);
				}
			});

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			// The button aligns to the parent's right edge, with 5 px margins on the top and right.
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			params.setMargins(0, 5, 5, 0);
			
			closeButton.setLayoutParams(params);
			
			layout.addView(closeButton);
		}
		
		// Inserted at index 0 of the root; for roots other than LinearLayout, bringToFront then
		// moves it above the existing children, while in a LinearLayout it stays first in order.
		rootView.addView(layout,0);

		if(!(rootView instanceof LinearLayout)){
			layout.bringToFront();
		}
		// Set only after the layout is attached, these let the no-argument closeWebView find the
		// overlay.
		isWebViewShown = true;
		currentWebView = webview;
	}

    /**
     * Show a eMMa Start View Campaign
     * @param startView The campaign object containing all Start View info
     */
    public void showStartView(EMMAStartViewCampaign startView){
        // Starts the activity from the current activity; getCanClose is unboxed, so the campaign
        // must carry a non-null close flag.
        this.getEMMAController().getCurrentActivity().startActivity(EMMAWebViewActivity.makeIntent(this.getEMMAController().getCurrentActivity(), startView, startView.getCanClose().booleanValue()));
    }

    /**
     * Show a eMMa WebView Campaign
     * @param campaign The campaign object containing all WebView info
     */
	public void showStandardWebView(EMMACampaign campaign){
		
        // Delegates to the URL overload with no delegate, using the campaign's URL and unboxed
        // close flag.
        this.showStandardWebView(campaign.getCampaignUrl(), null, campaign.getCanClose().booleanValue());
	}

    /**
     * Show a eMMa WebView with a given URL
     * @param url The URL to be opened
     * @param webviewDelegate The <code>eMMaWebViewInterface</code> to be used
     * @param canClose A boolean value telling if it should <i>show close Button</i>
     */
    @Deprecated
	public void showStandardWebView(String url,eMMaWebViewInterface webviewDelegate, boolean canClose){
        // The delegate is handed to EMMAWebViewActivity.makeIntent along with the URL and close
        // flag.
        this.getEMMAController().getCurrentActivity().startActivity(EMMAWebViewActivity.makeIntent(this.getEMMAController().getCurrentActivity(), url, canClose, webviewDelegate));
	}


    /**
     * This method will try to open URL from Push in Google Chrome
     * @param context Context to open Activity
     * @param url The URL to be opened in Chrome
     */
	public void showUrlOnChrome(Context context, String url){
		Uri uri;
		// The target URL is appended to the googlechrome navigate scheme as it stands.
		uri = Uri.parse("googlechrome://navigate?url=" + url);

		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// When no installed activity handles that scheme, the same intent is retargeted to the
		// plain URL, so any app that views it can open it.
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			// Chrome is probably not installed
			intent.setData(Uri.parse(url));
		}

		context.startActivity(intent);
	}

    /**
     * Method for parsing the eMMa Legacy deprecated WebView
     * @param response the JSON response from eMMa Backend
     * @param extraInfo The extra info send with the webview (e.g. additional tag)
     * @return Boolean that states if the method was able to take the response
     * @throws JSONException Exception throw when an error occurs during the processing of the JSON
     */
    @Deprecated
	public boolean parseLegacyWebviewResponse(JSONObject response, Map<String, Object> extraInfo) throws JSONException{
        String error = response.getString("error");
        // Any error code other than "0" skips the whole body; the method still returns true, as on
        // every path that does not throw.
        if(error!=null && error.equals("0")){
            JSONObject webview = response.getJSONObject("response");
            String url = webview.getString("URL");
            // A URL outside the whitelist is dropped but counted as handled.
            if(!EMMASecurityController.getInstance().urlInWhitelist(url)) {
                EMMALog.d("URL of webview is not whitelisted: " + url);
                return true;
            }
            
            if(extraInfo.containsKey(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.WEBVIEWPARAMS))){
            	String webviewParams = (String) extraInfo.get(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.WEBVIEWPARAMS));
            	if(url.contains("?")){
            		url = url + "&" + webviewParams;
            	}else{
            		url = url + "?" + webviewParams;
            	}
            }
            // canClose is required, since getInt throws if it is missing, while id and times
            // default to "0".
            int canClose = webview.getInt("canClose");
            String idPromo = "0";
            String timesString = "0";
            if(webview.has("id")){
                idPromo = webview.getString("id");
            }
            if(webview.has("times")){
                timesString = webview.getString("times");
            }
            // times 0 means no display limit; a non-numeric value throws NumberFormatException out
            // of this method.
            int times = Integer.valueOf(timesString);
            // showPromo starts true, so without filter info the promo is held back only by the
            // rich push and times checks.
            boolean showPromo = true;
            //Filter information
            JSONObject filterInfo = response.optJSONObject("FILTER_INFO");
            // Filters are evaluated only while no rich push is shown; if one is, the display check
            // below fails anyway.
            if(!getEMMAController().getPushController().isRichPushShown()) {
                if(filterInfo!=null){//We have filter info
                    // Each filter sets showPromo to whether the device matches. With AND (the
                    // default), a mismatch stops the later filters; with false, a match stops
                    // them. shouldContinue after the last filter evaluated decides the display.
                    boolean operator = filterInfo.optBoolean("AND",true);
                    // Stays true when a filter is absent, so missing filters never block display.
                    boolean shouldContinue=true;
                    //Check Android Version (WebView can have multiple)
                    JSONArray acceptedVersions = filterInfo.optJSONArray("OS_VERSION");
                    if(acceptedVersions!=null){
                        showPromo=false;
                        String phoneOSVersion = String.valueOf(Build.VERSION.SDK_INT);
                        // Versions are compared as "Android " plus the SDK level, e.g. SDK 23 must
                        // match the entry "Android 23".
                        phoneOSVersion = (phoneOSVersion == null)?"Android undefined":"Android " + phoneOSVersion;
                        for(int i=0;i<acceptedVersions.length() && !showPromo;i++){
                            if(acceptedVersions.optString(i).equals(phoneOSVersion)){
                                showPromo = true;
                            }
                        }
                        // With AND on SDK 23 and ["Android 22","Android 23"], both flags are true
                        // and the app version filter runs next; with no match, shouldContinue
                        // turns false and the remaining filters are skipped.
                        shouldContinue = (operator && showPromo) || (!operator && !showPromo);
                    }
                    if(shouldContinue){
                        acceptedVersions = filterInfo.optJSONArray("APP_VERSION");
                        if(acceptedVersions!=null){
                            showPromo=false;
                            String appVersion = "Undefined";
                            // If the package info lookup fails, appVersion stays "Undefined" and
                            // matches only that literal entry.
                            try {
                                appVersion = this.getEMMAController().getApplicationContext().getPackageManager().getPackageInfo(this.getEMMAController().getApplicationContext().getPackageName(), 0).versionName;
                            }catch (Exception ignored){}
                            for(int i=0;i<acceptedVersions.length() && !showPromo;i++){
                                if(acceptedVersions.optString(i).equals(appVersion)){
                                    showPromo = true;
                                }
                            }
                            shouldContinue = (operator && showPromo) || (!operator && !showPromo);
                        }
                    }

                    if(shouldContinue){
                        //Check Country
                        filterInfo = response.optJSONObject("FILTER_INFO");
                        JSONObject filterValues = filterInfo.optJSONObject("COUNTRY");
                        if(filterValues!=null){
                            String country = filterValues.optString("NAME");
                            showPromo=false;
                            // Without location info the country filter counts as a mismatch.
                            if(getEMMAController().getDevice().getLocationInfo() != null && country.equals(getEMMAController().getDevice().getLocationInfo().getCountry())){
                                showPromo = true;
                            }
                            shouldContinue = (operator && showPromo) || (!operator && !showPromo);
                        }
                    }

                    if(shouldContinue){
                        //Check City
                        filterInfo = response.optJSONObject("FILTER_INFO");
                        JSONObject filterValues = filterInfo.optJSONObject("CITY");
                        if(filterValues!=null){
                            String city = filterValues.optString("NAME");
                            showPromo=false;
                            // City follows the same rule: absent location info means no match.
                            if(getEMMAController().getDevice().getLocationInfo() != null && city.equals(getEMMAController().getDevice().getLocationInfo().getCity())){
                                showPromo = true;
                            }
                            shouldContinue = (operator && showPromo) || (!operator && !showPromo);
                        }
                    }
                    // The decision is shouldContinue, not the last filter's raw result; with every
                    // filter absent it stays true.
                    showPromo = shouldContinue;
                }
            }
            // Any nonzero canClose value makes the activity closable.
            boolean canCloseActivity = canClose!=0;
            if(showPromo && !getEMMAController().getPushController().isRichPushShown()){
            	eMMaWebViewInterface webViewInterface = null;
            	// If the current activity implements eMMaWebViewInterface it becomes the delegate;
            	// otherwise the delegate is null.
            	if(getEMMAController().getCurrentActivity() instanceof eMMaWebViewInterface){
            		webViewInterface = (eMMaWebViewInterface) getEMMAController().getCurrentActivity();
            	}
                if(times==0){
                    EMMALog.d("Showing webView with url:"+url);
                    this.showStandardWebView(url, webViewInterface, canCloseActivity);
                }else{

                    //Check the SharedPreferences for saved value!
                    showPromo=false;
                    // Show counts live in the private preferences file "kEMMAFilesName", one key
                    // per promo ID.
                    SharedPreferences sharedPreferences = this.getEMMAController().getApplicationContext().getSharedPreferences("kEMMAFilesName",Context.MODE_PRIVATE);
                    String idPromoTreated = "eMMa_promoview_" + idPromo;
                    int timesSaved;
                    // For times = 3: the first show stores 1, the next two store 2 and 3, and on
                    // the fourth response 3 < 3 fails and nothing is shown; a count is written
                    // only when the promo is shown.
                    if(sharedPreferences.contains(idPromoTreated)){
                        //Saved value
                        timesSaved = sharedPreferences.getInt(idPromoTreated, 0);
                        if(timesSaved<times){
                            showPromo=true;
                            timesSaved++;
                        }
                    }else{
                        //No saved value
                        showPromo=true;
                        timesSaved = 1;
                    }
                    if(showPromo){
                        //Save to shared prefs
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt(idPromoTreated, timesSaved);
                        // apply() updates the in-memory preferences at once and writes to disk
                        // asynchronously.
                        editor.apply();

                        EMMALog.d("Showing webView with url:"+url);
                        this.showStandardWebView(url, webViewInterface, canCloseActivity);
                    }
                }
            }
        }
		return true;
	}

    /**
     * Parse a WebView Campaign response from the server
     * @param campaign WebView campaign to be displayed
     */
    public void treatWebViewResponse(EMMACampaign campaign) {
        // Campaigns without an ID are ignored entirely, so a counter key is never built from a
        // null ID.
        if(campaign.getCampaignID()!=null) {

            // Non-whitelisted campaign URLs are logged and never shown.
            if (!EMMASecurityController.getInstance().urlInWhitelist(campaign.getCampaignUrl())) {
                EMMALog.d("URL of webview is not whitelisted: " + campaign.getCampaignUrl());
                return;
            }

            // A times value of 0 shows the campaign on every response with no counting.
            if (campaign.getTimes().intValue() == 0) {
                this.getEMMAController().showCampaign(campaign);
            } else {
                //Check the saved value for this campaign
                boolean showPromo = false;
                String timesPromoSavedKey = "eMMa_promoview_" + campaign.getCampaignID();
                // -1 is the default returned when no count is stored, marking a first display that
                // stores 1.
                int timesSaved = getEMMAController().getDataController().getIntValueFromKey(timesPromoSavedKey, -1);

                if (timesSaved != -1) {
                    //Saved value
                    if (timesSaved < campaign.getTimes().intValue()) {
                        showPromo = true;
                        timesSaved++;
                    }
                } else {
                    //No saved value
                    showPromo = true;
                    timesSaved = 1;
                }
                if (showPromo) {
                    // The count is saved before showCampaign runs, so a display consumes its slot
                    // even if showing fails.
                    getEMMAController().getDataController().applyIntValueToKey(timesPromoSavedKey, timesSaved);
                    this.getEMMAController().showCampaign(campaign);
                }
            }
        }
    }
}
