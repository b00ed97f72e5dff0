// Stand-in for the outside library ru.prpaha.utilcommons (served by no registry): the members FileToNet calls.
package ru.prpaha.utilcommons.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells its listener, on each connectivity broadcast, whether the network is up */
public class ConnectivityReceiver extends BroadcastReceiver {

	public interface ConnectivityListener {
		void onNetworkChanged(boolean available);
	}

	private final ConnectivityListener listener;

	public ConnectivityReceiver(ConnectivityListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		listener.onNetworkChanged(info != null && info.isConnected());
	}
}
