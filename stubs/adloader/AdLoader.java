// Stand-in for the cross-promotion ad loader and its server (not rebuilt): loadAds answers at once
// with no list; parseAds turns the objects of a cached ad list into AdItems.
package adloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import admodel.AdItem;

public class AdLoader {

    public interface Callback {
        void onAdsLoaded(ArrayList<AdItem> adsData, boolean isExiting);
    }

    public void loadAds(Callback callback, String url, boolean isExiting) {
        callback.onAdsLoaded(null, isExiting);
    }

    public ArrayList<AdItem> parseAds(JSONArray array) throws JSONException {
        ArrayList<AdItem> ads = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ads.add(new AdItem(object.optString("title"), object.optString("icon_url"), object.optString("link")));
        }
        return ads;
    }
}
