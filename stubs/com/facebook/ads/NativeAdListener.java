// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt): only the members the
// app calls. Loads answer "no fill" through the listener on the main thread; nothing is sent anywhere.
package com.facebook.ads;

public interface NativeAdListener {
    void onMediaDownloaded(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
