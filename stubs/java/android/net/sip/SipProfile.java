/*
 * Stand-in for android.net.sip on a device without SIP support: android.net.sip is not in
 * Robolectric's android-all jar. Only the members this app uses are here.
 */
package android.net.sip;

/** A SIP account. No profile can be built on a device without SIP. */
public class SipProfile {

    private SipProfile() {
    }

    public String getUserName() {
        return null;
    }
}
