// Stand-in for the consent service's error (see consent.ConsentManager).
package consenterror;

public class ConsentException extends Exception {
    public ConsentException(String message) {
        super(message);
    }
}
