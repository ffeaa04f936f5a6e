/*
 * Stand-in for android.net.sip on a device without SIP support: android.net.sip is not in
 * Robolectric's android-all jar. Only the members this app uses are here.
 */
package android.net.sip;

/** A SIP dialog. The device has no SIP stack, so none is ever created and its calls do nothing. */
public final class SipSession {

    SipSession() {
    }

    public String getCallId() {
        return null;
    }

    public void register(int duration) {
    }

    public void setListener(Listener listener) {
    }

    /** Session events; every method is an empty hook to override. */
    public static class Listener {

        public void onCalling(SipSession session) {
        }

        public void onRinging(SipSession session, SipProfile caller, String sessionDescription) {
        }

        public void onCallEstablished(SipSession session, String sessionDescription) {
        }

        public void onCallEnded(SipSession session) {
        }

        public void onCallBusy(SipSession session) {
        }
    }
}
