/*
 * Answers whether the device has a usable connection by asking ConnectivityManager about specific
 * network types. Both Context-taking checks first confirm the Wi-Fi type constant is valid, fetch
 * the connectivity service, and try Wi-Fi before falling back; the three ConnectivityManager
 * helpers each test one NetworkInfo for the CONNECTED state and return false when it is null.
 */
package com.galvovex.apabi.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WirelessNetworkChecker {
	/**
	 * check if wireless network(wifi and active info) is connected
	 * @return true,if it is connected
	 */
	public static boolean checkWirelessEnable(Context context  ) {
		boolean netSatate = false;
		if ( !ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
			return netSatate;
		}
		ConnectivityManager conManger = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is checked first; failing that, any active connected network is accepted, so an
		// active mobile link also yields true despite the method's name.
		netSatate = checkWifiEnable(conManger);
		if ( !netSatate ) {
			netSatate = checkActiveEnable( conManger);
		}
		return netSatate;
	}
	/***
	 * get if network is enable
	 * @param context context
	 * @return true if it is enable
	 */
	public static boolean checkNetworkEnable(Context context ){
		boolean netSatate = false;
		if ( !ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
			return netSatate;
		}
		ConnectivityManager conManger = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		netSatate = checkWifiEnable(conManger);
		if ( !netSatate ) {
			// Order is Wi-Fi, then mobile, then the active network, and the first one found
			// CONNECTED ends the search.
			netSatate = checkMobileEnable(conManger);
		}
		if ( netSatate ) {
			return netSatate;
		}
		netSatate = checkActiveEnable( conManger);
		return netSatate;
	}
	
	/**
	 * check if wifi is connected
	 */
	public static boolean checkWifiEnable(ConnectivityManager mManager ){
		boolean netSatate = false;
		NetworkInfo.State state;
		NetworkInfo networkInfo = mManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo == null) {
			return netSatate;
		}
		state = networkInfo.getState();
		// Intermediate states such as CONNECTING or DISCONNECTING count as not connected.
		netSatate = state == NetworkInfo.State.CONNECTED;
		return netSatate;
	}
	
	/**
	 * check active Enable
	 */
	public static boolean checkActiveEnable(ConnectivityManager mConnectivityManager ) {
		boolean netSatate = false;
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			NetworkInfo.State infoState = mNetworkInfo.getState();
			netSatate = infoState == NetworkInfo.State.CONNECTED;
		}
		return netSatate;
	}
	
	/**
	 * check if mobile is connected
	 */
	public static boolean checkMobileEnable(ConnectivityManager mConnectivityManager){
		boolean netSatate = false;
		// A device without mobile hardware can yield null here, which gives false.
		NetworkInfo mNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mNetworkInfo != null) {
			NetworkInfo.State infoState = mNetworkInfo.getState();
			netSatate = infoState == NetworkInfo.State.CONNECTED;
		}
		return netSatate;
	}
}
