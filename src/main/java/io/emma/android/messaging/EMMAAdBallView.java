/*
 * Shows a draggable floating ball over the activity's content view, using a downloaded campaign
 * image. A tap either opens the campaign page in a panel under the ball or runs the campaign URL
 * as a deep link. Dragging the ball onto the close target at the bottom dismisses it. show()
 * measures the screen and builds the close target, ball and hidden web panel as children of this
 * FrameLayout, then starts the image download and inserts itself into the content view; the ball
 * stays hidden until the image arrives. After that, the touch listener drives the view through the
 * shared flags showingContent, moving and inTrash, and close() detaches everything and tells the
 * campaign controller.
 */
package io.emma.android.messaging;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.android.eMMaWebViewInterface;

import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMADeepLinkController;
import io.emma.android.model.EMMAAdBallCampaign;
import io.emma.android.net.EMMAWebViewClient;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUrlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Display an AdBall on the current activity.
 */
@SuppressLint("ViewConstructor")
public class EMMAAdBallView extends FrameLayout {
    private final EMMAController emmaController;
    private EMMAAdBallCampaign campaign;

    /**
     * Values used on the tracking (List of communication values).
     */
    private final int communicationId = 4;
    /**
     * The current activity to end up on.
     */
    private final Activity currentActivity;
    /**
     * Pixel sizes computed in show() before any child view is built; the builders read them, so
     * show() must run before anything else here.
     */
    private Integer imageSize;
    private Integer bottomSpace;
    private ImageView adBallImage;
    private View closeBackground;
    private TextView closeAdBall;
    private EMMAWebView adBallWebView;
    private LinearLayout webViewLayout;
    /**
     * Screen size in pixels, captured once in show(); used to centre and snap the ball
     * horizontally and to find the close area vertically.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Ball position saved by showContent() before it moves the ball to the top, so closeContent()
     * can animate it back there.
     */
    private float lastXPos;
    private float lastYPos;
    private FrameLayout.LayoutParams closeParams;
    /**
     * Touch state shared by the listener and the content methods: showingContent while the web
     * panel is open, moving once a drag passes the threshold, inTrash while the ball hovers over
     * the close area.
     */
    private boolean showingContent = false;
    private boolean moving = false;
    private boolean inTrash = false;

    /**
     * Default constructor of EMMAAdBallView.
     */
    public EMMAAdBallView(final EMMAController emmaController,
                          final Activity currentActivity,
                          EMMAAdBallCampaign adBallCampaign,
                          eMMaWebViewInterface webViewInterface) {
        super(currentActivity);

        this.emmaController = emmaController;
        this.campaign = adBallCampaign;
        this.currentActivity = currentActivity;
    }

    /**
     * Shows the AdBall on the current activity.
     */
    public void show() {
        // Kept hidden until the image download succeeds; the download callback is what makes this
        // view visible.
        setVisibility(View.GONE);
        DisplayMetrics metrics = new DisplayMetrics();
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Converts dp to pixels with densityDpi / 160; at 480 dpi, imageSize is 66 * 3 = 198 px
        // and bottomSpace is 15 * 3 = 45 px.
        imageSize = (int) (66 * (getResources().getDisplayMetrics().densityDpi / 160f));
        bottomSpace = (int) (15 * (getResources().getDisplayMetrics().densityDpi / 160f));

        // Children of a FrameLayout draw in the order they are added, so the close target sits
        // lowest, then the ball, then the web panel; setWebViewVisibility() brings the ball back
        // above the panel when needed.
        addCloseAdBallView();
        addImage();
        prepareWebView();

        setWebViewVisibility(GONE);

        adBallImage.setVisibility(View.GONE);
        closeAdBall.setVisibility(GONE);
        closeBackground.setVisibility(GONE);

        // Runs on the main thread from onPostExecute, and only with a non-null drawable; the null
        // checks skip the work when close() has already cleared the fields before the download
        // finished.
        DownloadImage callback = new DownloadImage() {
            public void onImageDownloaded(@NonNull Drawable drawable) {
                if (adBallImage != null) {
                    adBallImage.setImageDrawable(drawable);
                    adBallImage.setVisibility(View.VISIBLE);
                    setVisibility(View.VISIBLE);
                }

                setWebViewVisibility(GONE);

                if (closeAdBall != null) {
                    closeAdBall.setVisibility(GONE);
                    closeAdBall.clearAnimation();
                    closeBackground.setVisibility(GONE);
                }
            }
        };

        Fetcher task = new Fetcher(currentActivity.getResources(), callback);
        task.execute(campaign.getImageURL());

        final ViewGroup rootView = (ViewGroup) currentActivity.findViewById(android.R.id.content);
        // Inserted at index 0 to fill the whole content view; it is then raised to the top, except
        // in a LinearLayout root, where moving a child would change its position in the layout
        // order.
        rootView.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (!(rootView instanceof LinearLayout)) {
            bringToFront();
        }

        // Reports both the shown callback and an impression under communicationId 4; sendClick in
        // the touch listener uses the same id.
        emmaController.getCampaignController().invokeShownInAppMessage(campaign);
        emmaController.getCampaignController().sendImpression(communicationId, campaign);

        EMMALog.d("Showing adball with url:" + campaign.getCampaignUrl() + " and id " + campaign.getCampaignID());
    }

    /**
     * Builds a vertical column. A transparent tap area covers the space above the panel, with
     * status bar + ball + two thirds of bottomSpace; for example 48 + 132 + (30 / 3) * 2 = 200 px.
     * Tapping it closes the content. Below it come an upward arrow, a divider and the web view
     * filling the rest. showContent() places the ball top at status bar + bottomSpace / 3, so the
     * arrow starts just under the ball.
     */
    private void prepareWebView() {
        webViewLayout = new LinearLayout(currentActivity);
        webViewLayout.setOrientation(LinearLayout.VERTICAL);

        //Invisible touchable area
        View touchArea = new View(currentActivity);
        touchArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeContent();
            }
        });
        webViewLayout.addView(touchArea, LayoutParams.MATCH_PARENT, imageSize + emmaController.getAppController().getStatusBarHeight() + (bottomSpace / 3) * 2);

        ArrowView arrow = new ArrowView(currentActivity);
        webViewLayout.addView(arrow, LayoutParams.MATCH_PARENT, imageSize / 5);

        View divider = new View(currentActivity);
        divider.setBackgroundColor(0xFFDDDDDD);
        webViewLayout.addView(divider, LayoutParams.MATCH_PARENT, 3);

        adBallWebView = new EMMAWebView(currentActivity);
        adBallWebView.setEMMAWebViewClient(new EMMAAdBallWebViewClient(currentActivity));
        webViewLayout.addView(adBallWebView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        EMMAAdBallView.this.addView(webViewLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * The close button is an "x" in a light circle, set over a dark gradient strip along the
     * bottom edge. Its tag records the size state: 1 is normal and 0 is the enlarged hover state.
     * setCloseButtonShape() reads the tag to decide whether to animate.
     */
    private void addCloseAdBallView() {
        closeAdBall = new TextView(currentActivity);
        closeAdBall.setText("x");
        closeAdBall.setTypeface(Typeface.SANS_SERIF);
        closeAdBall.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        closeAdBall.setTextColor(Color.BLACK);
        closeAdBall.setGravity(Gravity.CENTER);
        closeAdBall.setTag(1);

        GradientDrawable circle = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xDDEEEEEE, 0xDDEEEEEE, 0xEEFFFFFF});
        // A corner radius of half the side turns the square background into a circle.
        circle.setCornerRadius(imageSize / 2);
        setDrawableAsBackground(circle);

        closeBackground = new View(currentActivity);
        GradientDrawable gradientBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x66000000, 0x33000000, 0x00000000});
        gradientBackground.setCornerRadius(0f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeBackground.setBackground(gradientBackground);
        } else {
            closeBackground.setBackgroundDrawable(gradientBackground);
        }

        // The button sits bottomSpace * 2 above the bottom, inside a strip imageSize + bottomSpace
        // * 4 tall; with imageSize 132 and bottomSpace 30, the strip is 252 px and the button is
        // centred in it.
        closeParams = new FrameLayout.LayoutParams(imageSize, imageSize, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        closeParams.bottomMargin = bottomSpace * 2;
        FrameLayout.LayoutParams closeBParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, imageSize + bottomSpace * 4, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        EMMAAdBallView.this.addView(closeBackground, closeBParams);
        EMMAAdBallView.this.addView(closeAdBall, closeParams);
    }


    /**
     * The ball starts at the corner or edge chosen by the campaign, pushed below the status bar by
     * a top margin.
     */
    private void addImage() {
        adBallImage = new ImageView(currentActivity);
        adBallImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        adBallImage.setOnTouchListener(new AdBallTouchListener());

        LayoutParams params = new LayoutParams(imageSize, imageSize, getGravityForLocation(campaign));
        params.topMargin = emmaController.getAppController().getStatusBarHeight();

        EMMAAdBallView.this.addView(adBallImage, params);
    }

    /**
     * translationXBy is relative, so the offset from the current to the saved position moves the
     * ball back. The panel is made INVISIBLE rather than GONE, so it keeps its layout.
     */
    private void closeContent() {
        showingContent = false;
        adBallImage.animate().translationXBy(lastXPos - adBallImage.getX());
        adBallImage.animate().translationYBy(lastYPos - adBallImage.getY());
        setWebViewVisibility(View.INVISIBLE);
    }

    /**
     * Only web addresses open in the panel. The ball is centred horizontally at the top; with
     * screenWidth 1080 and imageSize 132, the target x is (1080 - 132) / 2 = 474. Any other URL is
     * handed to the deep link controller and the ball is closed.
     */
    private void showContent(View v) {
        if (EMMAUrlUtils.isWebAddress(campaign.getCampaignUrl())) {
            showingContent = true;
            lastXPos = v.getX();
            lastYPos = v.getY();
            v.animate().translationXBy((screenWidth - imageSize) / 2 - v.getX());
            v.animate().translationYBy(emmaController.getAppController().getStatusBarHeight() + (bottomSpace / 3) - v.getY());
            adBallWebView.update(campaign.getCampaignUrl(), true);
            setWebViewVisibility(View.VISIBLE);
        } else {
            EMMADeepLinkController deepLinkController = new EMMADeepLinkController(getContext());
            deepLinkController.execute(campaign.getCampaignUrl());
            close();
        }
    }

    /**
     * Closes the AdBall.
     */
    public void close() {
        //close everything. All views were created on the FrameLayout, so deleting the FrameLayout will delete them too
        setVisibility(View.GONE);
        // Removing this view from the content view hides the ball. The children are then removed
        // and the fields nulled, so a late download callback or setWebViewVisibility() finds
        // nothing to touch.
        ViewGroup rootView = (ViewGroup) currentActivity.findViewById(android.R.id.content);
        if (rootView != null) {
            rootView.removeView(this);
        }
        if (adBallImage != null) {
            this.removeView(adBallImage);
        }
        if (closeAdBall != null) {
            this.removeView(closeAdBall);
        }
        if (closeBackground != null) {
            this.removeView(closeBackground);
        }
        if (webViewLayout != null) {
            this.removeView(webViewLayout);
        }

        adBallImage = null;
        closeAdBall = null;
        closeBackground = null;
        webViewLayout = null;
        removeAllViews();
        // Notifies the campaign controller only after all views are gone.
        emmaController.getCampaignController().invokeCloseInAppMessage(campaign);
    }

    /**
     * Each child of the panel is set individually as well as the panel itself. When the panel is
     * shown, the ball is raised above it and a translucent black backdrop dims the screen behind
     * the page.
     */
    private void setWebViewVisibility(int visibility) {
        if (webViewLayout != null) {
            webViewLayout.setVisibility(visibility);

            for (int i = 0; i < webViewLayout.getChildCount(); i++) {
                View subView = webViewLayout.getChildAt(i);
                subView.setVisibility(visibility);
            }

            if (visibility == VISIBLE) {
                adBallImage.bringToFront();
                webViewLayout.setBackgroundColor(0xAA000000);
            } else {
                webViewLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            // With no panel (after close() or before prepareWebView()), only the ball is hidden,
            // if it still exists.
            if (adBallImage != null) {
                adBallImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The tag makes the scale animation play only on a real change of state: normal to hover grows
     * from 1 to 1.1 around the centre, and hover to normal shrinks back. setFillAfter keeps the
     * final scale. Hover also swaps to white text on a dark circle of the given radius.
     */
    private void setCloseButtonShape(boolean hover, int radius) {
        int tag = (int) closeAdBall.getTag();
        if (hover) {

            if (tag == 1) {
                Animation anim = new ScaleAnimation(1f, 1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setFillAfter(true);
                anim.setDuration(200);
                closeAdBall.startAnimation(anim);
            }

            closeAdBall.setTag(0);
            closeAdBall.setTextColor(Color.WHITE);
            GradientDrawable circle = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{0xFF000000, 0xAA000000, 0x66000000});
            circle.setCornerRadius(radius);
            setDrawableAsBackground(circle);
        } else {

            if (tag == 0) {
                Animation anim = new ScaleAnimation(1.1f, 1f, 1.1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setFillAfter(true);
                anim.setDuration(200);
                closeAdBall.startAnimation(anim);
            }

            closeAdBall.setTag(1);
            closeAdBall.setTextColor(Color.BLACK);
            GradientDrawable circle = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{0xBBFFFFFF, 0xDDFFFFFF, 0xFFFFFFFF});
            circle.setCornerRadius(radius);
            setDrawableAsBackground(circle);
        }
    }

    @SuppressWarnings("deprecation")
    private void setDrawableAsBackground(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeAdBall.setBackground(drawable);
        } else {
            closeAdBall.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Unknown location codes keep the defaults LEFT and CENTER_VERTICAL. For example, horizontal 1
     * and vertical 2 give BOTTOM | RIGHT.
     */
    @SuppressLint("RtlHardcoded")
    private int getGravityForLocation(EMMAAdBallCampaign campaign) {
        int horizontalGravity = Gravity.LEFT;
        int verticalGravity = Gravity.CENTER_VERTICAL;
        // Horizontal location: 0 left, 1 right
        switch (campaign.getHorizontalLocation()) {
            case 0:
                horizontalGravity = Gravity.LEFT;
                break;
            case 1:
                horizontalGravity = Gravity.RIGHT;
                break;
        }

        // Vertical location: 0 top, 1 middle, 2 bottom
        switch (campaign.getVerticalLocation()) {
            case 0:
                verticalGravity = Gravity.TOP;
                break;
            case 1:
                verticalGravity = Gravity.CENTER_VERTICAL;
                break;
            case 2:
                verticalGravity = Gravity.BOTTOM;
                break;
        }

        return verticalGravity | horizontalGravity;
    }

    /**
     * Moves the ball onto the close button, offset by half the absolute difference between their
     * widths. close() runs from the listener when the animation ends, so the view is removed only
     * after the ball reaches the target.
     */
    private void closeAdBallWithAnimation(View v) {
        int closeImageDifference = closeAdBall.getWidth() - imageSize;
        if (closeImageDifference < 0) {
            closeImageDifference = closeImageDifference * (-1);
        }
        v.animate().translationXBy((closeAdBall.getX() + (closeImageDifference / 2)) - v.getX()).setListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {

            }

            public void onAnimationEnd(Animator animation) {
                close();
            }

            public void onAnimationCancel(Animator animation) {

            }

            public void onAnimationRepeat(Animator animation) {

            }
        });
        v.animate().translationYBy((closeAdBall.getY() + (closeImageDifference / 2)) - v.getY());
    }

    private interface DownloadImage {
        void onImageDownloaded(@NonNull Drawable drawable);
    }

    /**
     * Downloads the campaign image on a background thread and decodes it into a drawable. On a bad
     * URL, an I/O error or undecodable data it yields null, so the callback never runs and the
     * ball stays hidden.
     */
    private static class Fetcher extends AsyncTask<String, Void, Drawable> {

        private DownloadImage callback;
        private Resources resources;

        Fetcher(Resources resources, DownloadImage callback) {
            this.callback = callback;
            this.resources = resources;
        }

        private Drawable drawableFromUrl(String url) {
            Bitmap bitmap = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
            } catch (MalformedURLException e) {
                EMMALog.e(e);
            } catch (IOException e) {
                EMMALog.e(e);
            } finally {
                // Disconnects in finally, so the connection is released on success and on each
                // caught failure.
                if (connection != null) connection.disconnect();
            }
            if (bitmap != null) {
                return new BitmapDrawable(resources, bitmap);
            } else {
                return null;
            }
        }

        @Override
        protected Drawable doInBackground(String... params) {
            return drawableFromUrl(params[0]);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            if (drawable != null && callback != null) {
                callback.onImageDownloaded(drawable);
            }
        }
    }

    /**
     * Custom touch down listener implementation.
     */
    private class AdBallTouchListener implements OnTouchListener {

        /**
         * The initial X coordinate of the finger during the ACTION_DOWN
         * event.
         */
        private float initialTouchX;

        /**
         * The initial Y coordinate of the finger during the ACTION_DOWN
         * event.
         */
        private float initialTouchY;

        private int initialX;
        private int initialY;

        /**
         * Cases on ACTION_UP run in priority order: an open panel is closed first; otherwise a
         * release without a drag counts as a click and opens the content; a release in the close
         * area animates the ball away; any other release snaps the ball to the nearer side edge.
         * Returning true for the handled actions keeps the gesture's later events coming to this
         * listener.
         */
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Start position in the parent's coordinates, the ones setX and setY take.
                    // Moves below add the raw finger delta to it.
                    initialX = (int) v.getX();
                    initialY = (int) v.getY();

                    initialTouchX = e.getRawX();
                    initialTouchY = e.getRawY();

                    closeAdBall.setVisibility(VISIBLE);
                    closeBackground.setVisibility(VISIBLE);

                    if (showingContent) {
                        setWebViewVisibility(INVISIBLE);
                    }

                    moving = false;

                    break;
                case MotionEvent.ACTION_UP:
                    // If the ball is released over the close area, the button stays visible while
                    // the closing animation runs.
                    if (!inTrash) {
                        closeAdBall.setVisibility(INVISIBLE);
                        closeAdBall.clearAnimation();
                        closeBackground.setVisibility(INVISIBLE);
                    }

                    if (showingContent) {
                        closeContent();
                    } else if (!moving) {
                        emmaController.getCampaignController().sendClick(communicationId, campaign);
                        showContent(v);
                    } else if (inTrash) {
                        closeAdBallWithAnimation(v);
                    } else {
                        float translation;
                        // Snaps to the side whose half holds the ball's left edge; with
                        // screenWidth 1080 and imageSize 132 the split is at 474, so x = 300 moves
                        // by -300 to 0 and x = 700 moves by 248 to 948.
                        if (v.getX() <= (screenWidth - imageSize) / 2) {
                            translation = -v.getX();
                        } else {
                            translation = screenWidth - imageSize - v.getX();
                        }

                        v.animate().translationXBy(translation);
                    }

                    moving = false;

                    break;
                case MotionEvent.ACTION_MOVE:
                    // The finger's raw screen offset since ACTION_DOWN is added to the ball's
                    // start position, so the ball follows the finger without jumping.
                    float dx = e.getRawX() - initialTouchX;
                    float dy = e.getRawY() - initialTouchY;

                    v.setX((int) (initialX + dx));
                    v.setY((int) (initialY + dy));

                    // Counts as a drag only when |dx| + |dy| exceeds 10 px; dx = 6, dy = -5 gives
                    // 11, so moving becomes true and the release will not count as a click.
                    if (Math.abs(dx) + Math.abs(dy) > 10) {
                        moving = true;

                        // Enters the close area when the ball's vertical centre passes the top of
                        // the bottom strip; with screenHeight 1920 and a 252 px strip, that is a
                        // centre below 1668.
                        if (v.getY() + imageSize / 2 > (screenHeight - closeBackground.getHeight())) {

                            inTrash = true;
                            int bigSize = (int) (imageSize * 1.3f);
                            setCloseButtonShape(true, bigSize / 2);

                            // Re-applies the button's layout params so it is laid out again after
                            // its background changes.
                            updateViewLayout(closeAdBall, closeParams);

                        } else if (inTrash) {
                            inTrash = false;
                            setCloseButtonShape(false, imageSize / 2);

                            updateViewLayout(closeAdBall, closeParams);
                        }

                        // Dragging cancels the open content, so the release snaps or closes the
                        // ball instead of calling closeContent().
                        showingContent = false;
                    }

                    break;
                default:
                    return false;
            }
            return true;
        }

    }

    /**
     * Closes the ball when a link in the page is opened as a deep link.
     */
    private class EMMAAdBallWebViewClient extends EMMAWebViewClient {
        EMMAAdBallWebViewClient(Context context) {
            super(context);
        }

        @Override
        public void onDeepLinkOpened() {
            close();
        }
    }

    /**
     * Draws a filled light-grey triangle with its apex at the top centre and its base on the
     * bottom edge, 2 * height wide, matching the divider's colour.
     */
    public class ArrowView extends View {

        private Paint paint = new Paint();
        private Path path = new Path();

        public ArrowView(Context context) {
            super(context);
            paint.setColor(0xFFDDDDDD);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int w = canvas.getWidth();
            int h = canvas.getHeight();

            path.moveTo(w / 2, 0);
            path.lineTo(w / 2 + h, h);
            path.lineTo(w / 2 - h, h);
            path.close();

            canvas.drawPath(path, paint);
        }

    }
}
