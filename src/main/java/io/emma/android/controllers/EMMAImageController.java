package io.emma.android.controllers;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;

/**
 * This class controlling the image request and use
 */
public class EMMAImageController {

  /**
   * Load a image from an url
   *
   * @param context application context where is called
   * @param url URL of the image
   * @param imgView view to be used to load the image
   */
  public static void loadImage(final Context context, final String url, final ImageView imgView) {
    // Glide.with ties the request to the given context's lifecycle.
    GlideUrl loadUrl = new GlideUrl(url);
    Glide.with(context).load(loadUrl).into(imgView);
  }
}
