// Stand-in for the consent service's listener (see ConsentManager).
package consent;

public interface ConsentListener {
    void onSuccess();

    void onFailure();

    void onDismissed();
}
