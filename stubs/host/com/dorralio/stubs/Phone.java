package com.dorralio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the phone (a device): the application that Robolectric starts before any activity,
 * in every test and in the start. It makes the phone a 64-bit Arm device, so that the game's
 * library check gives the same answer on x86 and Arm machines, and connects it to a Wi-Fi whose
 * address is 127.0.0.1 with netmask 255.255.255.255, so that console discovery's broadcast and
 * wake-up reach only this machine (the console stand-in). Like every phone, it has an ANDROID_ID.
 */
public class Phone extends Application {
	@Override
	public void onCreate() {
		ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
		// Robolectric runs @Resetter only for its own shadows: the native stand-in starts empty here.
		NativeGame.reset();
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "3f5a9c0e7b214d68");
		// normal permissions, which the phone grants at install
		shadowOf(this).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
		WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		try {
			shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = info.getIpAddress();
		dhcp.netmask = 0xffffffff;
		shadowOf(wifi).setDhcpInfo(dhcp);
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		super.onCreate();
	}
}
