// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt): only the members the
// app calls. Loads answer "no fill" through the listener on the main thread; nothing is sent anywhere.
package com.facebook.ads;

public interface Ad {
}
