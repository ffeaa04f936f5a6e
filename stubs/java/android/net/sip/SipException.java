/*
 * Stand-in for android.net.sip on a device without SIP support: android.net.sip is not in
 * Robolectric's android-all jar. Only the members this app uses are here.
 */
package android.net.sip;

/** Thrown when a SIP operation fails; on this device every one does. */
public class SipException extends Exception {

    public SipException(String message) {
        super(message);
    }
}
