/*
 * Shows an image banner for a banner campaign inside the current activity and removes it when it
 * times out or is tapped. show() first builds the view in prepareBannerView, which sizes the image
 * from the screen width, starts the image load and posts showBanner. It then attaches the view
 * either to a caller-given parent view or to the content root, below a detected toolbar or near
 * the bottom. showBanner reports the impression and may schedule hideBanner, which ends in
 * closeBanner. parentView records where the view was attached so that removeCurrentView can detach
 * it later.
 */
package io.emma.android.messaging;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvalio.android.eMMaWebViewInterface;

import io.emma.android.R;
import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMAImageController;
import io.emma.android.model.EMMABannerCampaign;
import io.emma.android.model.EMMABannerParams;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUrlUtils;
import io.emma.android.utils.EMMAUtils;

import java.util.Map;

/** @noinspection ConstantConditions*/
@SuppressLint("ViewConstructor")
public class EMMABannerView extends FrameLayout {

    private EMMABannerCampaign bannerCampaign;
    private eMMaWebViewInterface bannerWebViewInterface;
    private ImageView imageBanner;
    private EMMAController emmaController;

    private Activity currentActivity;

    private Handler handlerBanner;

    /**
     * Passed as the communication id to every sendClick and sendImpression call made for this
     * banner.
     */
    private final int communicationId = 5;
    /**
     * Pixel size of the banner, computed in prepareBannerView; addBannerBottom reads bannerHeight
     * again to place the banner.
     */
    private float bannerWidth;
    private float bannerHeight;

    private EMMABannerParams bannerParams;
    /**
     * Set by whichever attach path adds this view, and read by removeCurrentView and
     * addViewsAtFront.
     */
    private ViewGroup parentView;

    public EMMABannerView(Activity parentActivity, EMMAController emmaController, EMMABannerCampaign banner, EMMABannerParams bannerParams, eMMaWebViewInterface ewi, Map<String, Object> userInfo) {
        super(parentActivity);
        this.emmaController = emmaController;
        this.bannerCampaign = banner;
        this.bannerWebViewInterface = ewi;
        this.currentActivity = parentActivity;
        this.bannerParams = bannerParams;
    }

    /**
     * Takes its aspect ratio from a base size of 320x50, or 768x90 on tablets, then stretches that
     * ratio to the screen width. For example, a 1080-pixel phone screen gives 1080 * 50/320 =
     * 168.75, which is cast to 168.
     */
    @SuppressWarnings("deprecation")
    private void prepareBannerView() {
        setId(R.id.emma_banner_id);
        bannerWidth = 320;
        bannerHeight = 50;
        if (EMMAUtils.isTabletDevice(currentActivity)) {
            bannerWidth = 768;
            bannerHeight = 90;
        }
        float imageRatio = bannerHeight / bannerWidth;
        bannerWidth = EMMAUtils.getScreenWidth(currentActivity);
        bannerHeight = bannerWidth * imageRatio;

        // A position greater than zero anchors the image to the bottom of this frame, and any
        // other value anchors it to the top.
        int gravity = (bannerCampaign.getPosition() > 0 ? Gravity.BOTTOM : Gravity.TOP);
        int horizontalGravity = Gravity.CENTER_HORIZONTAL;
        gravity = gravity | horizontalGravity;

        LayoutParams params = new LayoutParams((int) bannerWidth, (int) bannerHeight, gravity);
        imageBanner = new ImageView(currentActivity);
        imageBanner.setScaleType(ImageView.ScaleType.CENTER_CROP);

        imageBanner.setMinimumWidth((int) bannerWidth);
        imageBanner.setMinimumHeight((int) bannerHeight);

        imageBanner.setBackgroundColor(Color.TRANSPARENT);
        // The image stays hidden until the showBanner runnable makes it visible, so the impression
        // is sent only when the banner actually appears.
        imageBanner.setVisibility(View.GONE);

        imageBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                emmaController.getCampaignController().sendClick(communicationId, bannerCampaign);
                // Only a non-web-view campaign with a web address goes to the browser, and that
                // path leaves the banner on screen. Every other URL opens in the in-app web view,
                // and openBannerUrlInApp then closes the banner.
                if (!bannerCampaign.showOnWebview() && EMMAUrlUtils.isWebAddress(bannerCampaign.getCampaignUrl())) {
                    openBannerUrlInChrome();
                } else {
                    openBannerUrlInApp();
                }
            }
        });

        addView(imageBanner, params);

        EMMAImageController.loadImage(currentActivity, bannerCampaign.getImageURL(), imageBanner);

        // Show time
        handlerBanner = new Handler();
        // Posting the runnable instead of calling it directly lets show() attach the view to the
        // hierarchy first.
        handlerBanner.post(showBanner);
    }

    private Runnable showBanner = new Runnable() {
        @Override
        public void run() {
            imageBanner.setVisibility(View.VISIBLE);
            emmaController.getCampaignController().sendImpression(communicationId, bannerCampaign);
            emmaController.getCampaignController().invokeShownInAppMessage(bannerCampaign);
            int timeShowing = bannerCampaign.getBannerTime();
            // Auto-hide is armed only when both the banner time and the time lapse are positive.
            // The banner time is in seconds, so 5 becomes a 5000 ms delay.
            if (timeShowing > 0 && bannerCampaign.getBannerTimeLapse() > 0) {
                handlerBanner.postDelayed(hideBanner, timeShowing * 1000);
            }
        }
    };

    /**
     * Pushes the content down by the status bar height. It is used when the banner goes on top and
     * no toolbar was found.
     */
    private void addDefaultPadding() {
        setPadding(0, emmaController.getAppController().getStatusBarHeight(), 0, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops any pending show or hide runnable, so that neither can touch the banner or send
        // events after the view has left the window.
        if (handlerBanner != null) {
            handlerBanner.removeCallbacks(hideBanner);
            handlerBanner.removeCallbacks(showBanner);
        }
        super.onDetachedFromWindow();
    }

    private Runnable hideBanner = new Runnable() {
        @Override
        public void run() {
            closeBanner();
        }
    };

    /**
     * Removal only happens through parentView, which every show path sets.
     */
    public void closeBanner() {
        // The hide callback runs first, then the image is hidden, then the view is detached from
        // the parent recorded at attach time.
        emmaController.getCampaignController().invokeHideInAppMessage(bannerCampaign);
        imageBanner.setVisibility(View.GONE);
        removeCurrentView();
    }

    private void openBannerUrlInApp() {
        emmaController.getCampaignController().getWebViewController().showStandardWebView(bannerCampaign.getCampaignUrl(), bannerWebViewInterface, true);
        closeBanner();
    }

    private void openBannerUrlInChrome() {
        emmaController.getCampaignController().getWebViewController().showUrlOnChrome(getContext(), bannerCampaign.getCampaignUrl());
    }

    /**
     * The view must be prepared before it is attached, because the attach paths read bannerHeight.
     * A valid parent id takes priority over the content root.
     */
    public void show() {
        prepareBannerView();

        if (isValidParentId()) {
            showIntoParentId();
        } else {
            showIntoRoot();
        }

        EMMALog.d("Showing banner with url:" + bannerCampaign.getCampaignUrl() + " and id " + bannerCampaign.getCampaignID());
    }

    /**
     * Attaching runs on the UI thread. For top banners it looks for a toolbar or app bar anywhere
     * in the window's view tree.
     */
    private void showIntoRoot() {
        final ViewGroup rootView = ((ViewGroup) currentActivity.findViewById(android.R.id.content));
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rootView != null) {
                    View barComponent = findBarComponent((ViewGroup) rootView.getRootView());

                    if (bannerCampaign.showOnTop()) {
                        // A bar that has not been laid out yet reports height 0. In that case the
                        // banner waits for one global layout pass and unregisters the listener, so
                        // it is placed only once, using the bar's real height.
                        if (barComponent != null && barComponent.getHeight() <= 0) {
                            final ViewGroup finalBar = (ViewGroup) barComponent;
                            finalBar.getViewTreeObserver().addOnGlobalLayoutListener(
                                    new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            finalBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            addBannerOnTop(finalBar, rootView, params);
                                        }
                                    });
                        }else if (barComponent != null && barComponent.getHeight() > 0) {
                            addBannerOnTop(barComponent, rootView, params);
                        } else {

                            addBanner(rootView, params);
                        }
                    } else {
                        addBannerBottom(rootView, params);
                    }
                }
            }
        });
    }

    /**
     * A negative top offset means the banner is placed just below the bar. Zero or a positive
     * offset is used as the exact top padding.
     */
    private void addBannerOnTop(View barComponent, ViewGroup rootView, ViewGroup.LayoutParams params) {
        int paddingTop;
        if (bannerParams.getOffsetTop() < 0) {
            paddingTop = barComponent.getHeight();
        } else {
            paddingTop = bannerParams.getOffsetTop();
        }

        addBannerWithPadding(rootView, params, paddingTop);
    }

    /**
     * Implemented as top padding equal to the screen height minus the banner, status bar and
     * bottom offset. For example, 1920 - (168.75 + 72 + 0) = 1679.25, which becomes 1679. Offsets
     * of zero or less count as 0.
     */
    private void addBannerBottom(ViewGroup rootView, ViewGroup.LayoutParams params) {
        int paddingBottom = 0;
        if (bannerParams.getOffsetBottom() > 0) {
            paddingBottom = bannerParams.getOffsetBottom();
        }

        addBannerWithPadding(rootView, params,
                (int) (EMMAUtils.getScreenHeight(currentActivity) - (bannerHeight +
                        emmaController.getAppController().getStatusBarHeight() + paddingBottom)));
    }

    private void addBanner(ViewGroup rootView, ViewGroup.LayoutParams params) {
        if (bannerCampaign.showOnTop()) {
            addDefaultPadding();
        }
        // Inserted at index 0. In a LinearLayout, calling bringToFront would move the view to the
        // end of the sequence, so there it keeps the first slot. Other parents raise it above its
        // siblings instead.
        rootView.addView(this, 0, params);
        parentView = rootView;
        if (!(rootView instanceof LinearLayout)) {
            this.bringToFront();
        }
    }

    private void addBannerWithPadding(ViewGroup rootView, ViewGroup.LayoutParams params, int paddingTop) {
        setPadding(0, paddingTop, 0, 0);
        addViewToParent(rootView, params);
        addViewsAtFront();
    }

    /**
     * The strip view inserts itself at index 0 of the content root, which moves the activity's own
     * layout to index 1. This method picks whichever child is the real layout and inserts the
     * banner first inside it.
     */
    private void addViewToParent(ViewGroup rootView, ViewGroup.LayoutParams params) {
        if (!stripIsAdded(rootView)) {
            parentView = (ViewGroup) rootView.getChildAt(0);
        } else {
            parentView = (ViewGroup) rootView.getChildAt(1);
        }
        parentView.addView(this, 0, params);
    }

    private boolean stripIsAdded(ViewGroup rootView) {
        return rootView.findViewById(R.id.emma_strip_id) != null;
    }

    /**
     * Calls bringToFront on each child of the chosen parent in index order, after the banner has
     * been inserted at index 0.
     */
    private void addViewsAtFront() {
        for (int i = 0; i < parentView.getChildCount(); i++) {
            View child = parentView.getChildAt(i);
            child.bringToFront();
        }
    }

    /**
     * Depth-first search that returns the first toolbar or app bar it finds, or null if there is
     * none. A match is cast to ViewGroup.
     */
    private ViewGroup findBarComponent(ViewGroup viewGroup) {
        ViewGroup barComponent = null;
        for (int i = 0, len = viewGroup.getChildCount(); i < len; i++) {
            View view = viewGroup.getChildAt(i);
            if (isAppBarLayout(view) || isToolbar(view)) {
                barComponent = (ViewGroup) view;
            } else if (view instanceof ViewGroup) {
                barComponent = findBarComponent((ViewGroup) view);
            }
            if (barComponent != null)
                break;
        }
        return barComponent;
    }

    /**
     * Compares exact class names, so subclasses of these toolbars are not matched.
     */
    private boolean isToolbar(View view) {
        return view.getClass().getName().equals("android.support.v7.widget.Toolbar") || view.getClass().getName().equals("android.widget.Toolbar");
    }

    private boolean isAppBarLayout(View view) {
        return view.getClass().getName().equals("android.support.design.widget.AppBarLayout");
    }

    /**
     * A negative id means no parent was requested. Otherwise the id must resolve, under the
     * content view, to a ViewGroup.
     */
    private boolean isValidParentId() {
        if (bannerParams.getParentViewId() >= 0) {
            View view = currentActivity.findViewById(android.R.id.content).findViewById(bannerParams.getParentViewId());
            if (view != null && view instanceof ViewGroup)
                return true;
        }
        return false;
    }

    private void showIntoParentId() {
        View view = currentActivity.findViewById(android.R.id.content).findViewById(bannerParams.getParentViewId());
        if (view != null && view instanceof ViewGroup) {
            parentView = (ViewGroup) view;
            // Inserted at the caller-given index. If the lookup fails, parentView stays unset and
            // nothing is attached.
            parentView.addView(this, bannerParams.getIndexIntoParent());
        } else {
            EMMALog.e("Error showing banner: parent id invalid or not is instance of ViewGroup");
        }
    }

    private void removeCurrentView() {
        if (parentView != null) {
            parentView.removeView(EMMABannerView.this);
        }
    }

    /** @noinspection deprecation */
    private void removeOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }
}
