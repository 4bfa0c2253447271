package net.selleren.epg;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

/**
 * No network: isOnline() tells whether the device has a connected network, so that a failed call
 * shows the error state when online and the offline state when not.
 */
public class NoConnectivityException extends IOException {

    private final Context context;

    public NoConnectivityException(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
}
