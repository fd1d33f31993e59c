// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt): only the members the
// app calls. Loads answer "no fill" through the listener on the main thread; nothing is sent anywhere.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdOptionsView extends View {
    public AdOptionsView(Context context, NativeBannerAd ad, NativeAdLayout layout) {
        super(context);
    }
}
