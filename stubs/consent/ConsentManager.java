// Stand-in for the consent service (not rebuilt): no service is reachable, so every request
// answers onFailure.
package consent;

import android.content.Context;

import consenterror.ConsentException;

public class ConsentManager {
    private static ConsentManager instance;

    public static synchronized ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager();
        }
        return instance;
    }

    public void requestUpdate(ConsentListener listener) throws ConsentException {
        listener.onFailure();
    }
}
