/*
 * Shows a one-line colored text strip in the place of the status bar. It makes the window
 * fullscreen, gives the activity's own layout a top margin equal to the status bar height, and
 * inserts the strip at index 0 of the content root. Text wider than the screen is shown in
 * ScrollTextView, which scrolls it in a loop. closeStrip reverses each change that show made: the
 * fullscreen flag only if show set it, the view itself, and the margin. A positive shown time
 * schedules closeStrip automatically.
 */
package io.emma.android.messaging;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

import io.emma.android.R;
import io.emma.android.controllers.EMMAController;
import io.emma.android.model.EMMAStripCampaign;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

/** @noinspection deprecation*/
@SuppressLint("ViewConstructor")
public class EMMAStripView extends FrameLayout {

    private EMMAController emmaController;

    private Activity currentActivity;
    private EMMAStripCampaign campaign;

    private FrameLayout rootLayout;
    /**
     * The first child of the content root, meaning the activity's own layout, whose top margin
     * makes room for the strip.
     */
    private View screenDirectChild;
    /**
     * Stays true when the window was already fullscreen, so that closeStrip does not clear a flag
     * it did not set.
     */
    private boolean isDefaultFullScreen = true;
    private final int communicationId = 6;


    public EMMAStripView(EMMAController emmaController, Activity currentActivity, EMMAStripCampaign campaign) {
        super(currentActivity);
        this.emmaController = emmaController;
        this.currentActivity = currentActivity;
        this.campaign = campaign;
        rootLayout = (FrameLayout) currentActivity.findViewById(android.R.id.content);
        screenDirectChild = rootLayout.getChildAt(0);
    }

    public void show() {
        // addDirectChildMargin casts these layout params to MarginLayoutParams, so any other
        // params type aborts the show with a warning.
        if(screenDirectChild.getLayoutParams() == null || screenDirectChild.getLayoutParams() instanceof MarginLayoutParams){
            setId(R.id.emma_strip_id);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setBackgroundColor(Color.parseColor(campaign.backgroundColor));

            final TextView strip;
            String stripText = campaign.message;
            if (isTextTooLarge(campaign.message)) {
                strip = new ScrollTextView(currentActivity);
                strip.setGravity(Gravity.CENTER_VERTICAL);
                strip.setText(stripText);
                Handler scrollHandler = new Handler();
                // The scroll starts one second later, when the strip has a width that startScroll
                // can use.
                scrollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ScrollTextView) strip).startScroll();
                    }
                }, 1000);
            } else {
                strip = new TextView(currentActivity);
                strip.setGravity(Gravity.CENTER);
            }

            prepareStripTextView(strip, campaign.textColor, campaign.message);

            if (!EMMAUtils.isFullScreen(currentActivity)) {
                isDefaultFullScreen = false;
                currentActivity.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            addDirectChildMargin();
            presentView(strip);

            if (campaign.shownTime > 0) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        closeStrip();
                    }
                };
                Handler handler = new Handler(currentActivity.getMainLooper());
                // shownTime is passed straight to postDelayed, so it counts in milliseconds.
                handler.postDelayed(runnable, campaign.shownTime);
            }
            emmaController.getCampaignController().invokeShownInAppMessage(campaign);
            emmaController.getCampaignController().sendImpression(communicationId, campaign);
            EMMALog.d("Showing strip with url:" + campaign.getCampaignUrl() + " and id " + campaign.getCampaignID());
        }else{
            EMMALog.w("Strip cannot be loaded: problems with root direct child");
        }
    }

    private void prepareStripTextView(TextView strip, String color, String message) {
        // The strip is exactly one status bar high, matching the top margin given to the
        // activity's layout.
        strip.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, emmaController.getAppController().getStatusBarHeight()));
        int textColor = Color.parseColor(color);
        strip.setTextColor(textColor);
        strip.setSingleLine(true);
        strip.setText(message);
        strip.setSelected(true);
    }

    private static void moveScroll(final TextView scrollView) {
        if (scrollView.getScrollX() < scrollView.getWidth() - scrollView.getRootView().getWidth()) {
            scrollView.scrollBy(1, 0);
        }
        scrollView.postDelayed(new Runnable() {
            public void run() {
                EMMAStripView.moveScroll(scrollView);
            }
        }, 5);
    }

    /**
     * Measures the text with a default TextView paint. For example, on a 1080-pixel screen any
     * text measuring 1028 pixels or more is treated as too large.
     */
    private boolean isTextTooLarge(String text) {
        TextView testTxt = new TextView(currentActivity);
        float textWidth = testTxt.getPaint().measureText(text);
        return textWidth >= EMMAUtils.getScreenWidth(currentActivity) - 52;
    }

    public void closeStrip() {
        if (!isDefaultFullScreen) {
            currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        rootLayout.removeView(this);
        // The margin reset runs after removal, so the activity's layout moves back to the top.
        removeDirectChildMargin();
        emmaController.getCampaignController().invokeHideInAppMessage(campaign);
    }

    private void addDirectChildMargin() {
        // Layout params that were never set are replaced with match-parent margin params before
        // the cast.
        if(screenDirectChild.getLayoutParams() == null){
            screenDirectChild.setLayoutParams(new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        ((MarginLayoutParams) screenDirectChild.getLayoutParams()).topMargin = emmaController.getAppController().getStatusBarHeight();
    }


    private void removeDirectChildMargin() {
        ((MarginLayoutParams) screenDirectChild.getLayoutParams()).topMargin = 0;
    }

    @SuppressLint("AppCompatCustomView")
    private static class ScrollTextView extends TextView {

        /**
         * The duration in ms of a full pass over the text. A pass resumed part-way through gets a
         * share of this time in proportion to the distance left.
         */
        private int mRndDuration = 10000;
        private int mXPaused = 0;
        /**
         * Starts as true, so the first resumeScroll is not ignored.
         */
        private boolean mPaused = true;

        private Scroller mSlr;

        public ScrollTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            setSingleLine();
            setEllipsize(null);

            // Kept invisible until resumeScroll, so the text does not show unscrolled before it
            // starts moving.
            setVisibility(View.INVISIBLE);
        }

        public ScrollTextView(Context context) {
            this(context, null);
            setSingleLine();
            setEllipsize(null);
            setVisibility(View.INVISIBLE);
        }

        public ScrollTextView(Context context, AttributeSet attrs) {
            this(context, attrs, android.R.attr.textViewStyle);
            setSingleLine();
            setEllipsize(null);
            setVisibility(View.INVISIBLE);
        }

        public void startScroll() {
            // A negative start offset of one view width places the text just off the right edge.
            mXPaused = this.getWidth() * -1;
            mPaused = true;
            resumeScroll();
        }

        public void resumeScroll() {
            if (!mPaused)
                return;

            this.setHorizontallyScrolling(true);
            mSlr = new Scroller(this.getContext(), new LinearInterpolator());
            this.setScroller(mSlr);
            int scrollingLen = calculateScrollingLen();
            // From a fresh start the distance equals the full length: with text 1500 pixels wide
            // and a view 1080 pixels wide, 2580 - (1080 - 1080) = 2580, taking 10000 ms. After a
            // pause at x = 500 the distance is 2580 - 1580 = 1000, and integer division gives 3875
            // ms.
            int distance = scrollingLen - (this.getWidth() + mXPaused);
            int duration = (Double.valueOf(this.mRndDuration * distance
                    / scrollingLen)).intValue();
            setVisibility(View.VISIBLE);
            mSlr.startScroll(mXPaused, 0, distance, 0, duration);
            this.invalidate();
            mPaused = false;
        }

        private int calculateScrollingLen() {
            TextPaint tp = this.getPaint();
            Rect rect = new Rect();
            String strTxt = this.getText().toString();
            tp.getTextBounds(strTxt, 0, strTxt.length(), rect);
            // The total travel is the text width plus the view width, so the text enters from the
            // right and leaves fully on the left.
            return rect.width() + this.getWidth();
        }

        public void pauseScroll() {
            if (null == this.mSlr)
                return;

            if (mPaused)
                return;

            mPaused = true;
            // Saves the current x so that resumeScroll continues from that point.
            mXPaused = this.mSlr.getCurrX();
            this.mSlr.abortAnimation();
        }

        @Override
        public void computeScroll() {

            super.computeScroll();
            if (null == mSlr)
                return;

            // When a pass finishes, the text restarts from the right edge, which makes the scroll
            // loop until the view is removed.
            if (mSlr.isFinished() && (!mPaused))
                this.startScroll();
        }
    }

    private void presentView(TextView strip) {
        this.addView(strip);
        // Index 0 is what EMMABannerView's addViewToParent relies on when it looks for the
        // activity's layout at index 1.
        rootLayout.addView(this, 0);
    }
}
