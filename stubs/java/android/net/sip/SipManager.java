/*
 * Stand-in for android.net.sip on a device without SIP support: android.net.sip is not in
 * Robolectric's android-all jar. Only the members this app uses are here.
 */
package android.net.sip;

import android.content.Context;

/** Entry point to SIP. This device supports neither the SIP API nor VoIP. */
public class SipManager {

    private SipManager() {
    }

    public static boolean isApiSupported(Context context) {
        return false;
    }

    public static boolean isVoipSupported(Context context) {
        return false;
    }

    /** Null, as the platform returns when SIP is not supported. */
    public static SipManager newInstance(Context context) {
        return null;
    }

    public SipSession createSipSession(SipProfile localProfile, SipSession.Listener listener) throws SipException {
        throw new SipException("SIP is not supported on this device");
    }
}
