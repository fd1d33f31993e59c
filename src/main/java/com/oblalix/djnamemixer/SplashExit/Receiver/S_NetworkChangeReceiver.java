package com.oblalix.djnamemixer.SplashExit.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblalix.djnamemixer.acitivity.MainActivity;

/** Registered by MainActivity while it is in front: on a connectivity change it reloads the ad list. */
public class S_NetworkChangeReceiver extends BroadcastReceiver {
    private final MainActivity activity;

    public S_NetworkChangeReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.loadAdsOrCache();
    }
}
