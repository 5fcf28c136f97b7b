/*
 * Queries the system ConnectivityManager through the application context held by
 * OndagoApplication, to report connectivity and the device's IPv4 address. The class holds no
 * state, and its private constructor keeps it from being instantiated.
 */
package com.zaltavik.ondago.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import com.zaltavik.ondago.OndagoApplication;

import java.net.Inet4Address;
import java.net.InetAddress;

public final class NetworkUtils {

    private NetworkUtils(){ }

    /**
     * @return True if a data connection is available
     */
    public static boolean isNetworkConnectionAvailable(){
        ConnectivityManager connectivityManager = (ConnectivityManager)OndagoApplication.sharedInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network; a network that is still connecting counts
        // as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static NetworkInfo getNetworkInfo(){
        ConnectivityManager connectivityManager = (ConnectivityManager)OndagoApplication.sharedInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // May return null when no network is active.
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Returns null unless the active network is connected or connecting. It then walks every
     * connected network and every IPv4 address on each one. Each match overwrites the previous
     * one, so the last address found is returned, and IPv6 addresses are ignored.
     */
    public static String getDeviceIPAddress(){
        String ip = null;
        ConnectivityManager connectivityManager = (ConnectivityManager)OndagoApplication.sharedInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            for (Network n : connectivityManager.getAllNetworks()) {
                NetworkInfo nInfo = connectivityManager.getNetworkInfo(n);
                if(nInfo != null && nInfo.isConnected()){
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(n);
                    for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                        InetAddress linkInetAddress = linkAddress.getAddress();
                        if(linkInetAddress instanceof Inet4Address){
                            ip = linkInetAddress.getHostAddress();
                        }
                    }

                }
            }
        }
        return ip;
    }

}
