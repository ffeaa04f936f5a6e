/*
 * Runs a fingerprint scan through the platform FingerprintManager and reacts to its callbacks.
 * startAuth checks the USE_FINGERPRINT permission and, if it is granted, starts authentication
 * with this object as the callback. Errors and rejected scans show the same short retry toast.
 * onAuthenticationHelp shows nothing.
 */
package com.torlaVik.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.torlaVik.OrbisRedAlert;

/**
 * Forwards FingerprintManager callbacks. Only a successful scan reaches the listener.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    private Context context;
    public FingerprintHandler(Context mContext, AuthenticationListener listener) {
        context = mContext;
        this.listener = listener;
    }
    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        CancellationSignal cancellationSignal = new CancellationSignal();
        // Without the permission the method returns silently: no scan starts and no callback
        // fires.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A null handler makes the framework deliver these callbacks on the main looper.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        update("Fingerprint Authentication error\n" + errString);
        // The toast uses the application context rather than the context passed to the
        // constructor.
        Toast.makeText(OrbisRedAlert.getAppContext(),"Authentication failed. Please try again",Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        update("Fingerprint Authentication help\n" + helpString);
    }
    @Override
    public void onAuthenticationFailed() {
        update("Fingerprint Authentication failed.");
        Toast.makeText(OrbisRedAlert.getAppContext(),"Authentication failed. Please try again",Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        listener.onAuthenticated();
    }
    private void update(String status) {
    }
    public interface AuthenticationListener {
        void onAuthenticated();
    }
    public AuthenticationListener listener;
}
