/*
 * Stand-in for android.net.sip on a device without SIP support: android.net.sip is not in
 * Robolectric's android-all jar. Only the members this app uses are here.
 */
package android.net.sip;

import android.content.Context;

/** A SIP audio call. Without a SIP stack it cannot be placed, and the audio controls do nothing. */
public class SipAudioCall {

    public SipAudioCall(Context context, SipProfile localProfile) {
    }

    public void setListener(Listener listener) {
    }

    public void makeCall(SipProfile peerProfile, SipSession sipSession, int timeout) throws SipException {
        throw new SipException("SIP is not supported on this device");
    }

    public void startAudio() {
    }

    public void setSpeakerMode(boolean speakerMode) {
    }

    public void toggleMute() {
    }

    public boolean isMuted() {
        return false;
    }

    public SipProfile getPeerProfile() {
        return null;
    }

    /** Call events; every method is an empty hook to override. */
    public static class Listener {

        public void onReadyToCall(SipAudioCall call) {
        }

        public void onCalling(SipAudioCall call) {
        }

        public void onRinging(SipAudioCall call, SipProfile caller) {
        }

        public void onRingingBack(SipAudioCall call) {
        }

        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }

        public void onCallBusy(SipAudioCall call) {
        }

        public void onCallHeld(SipAudioCall call) {
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }

        public void onChanged(SipAudioCall call) {
        }
    }
}
