/*
 * Cordova plugin that reports whether the device's GPS location provider is switched on. The
 * action "get" answers with the string "enabled" or "disabled" as an OK result; any other action
 * sends an ERROR result and returns false.
 */
package com.torlavan.cordova.plugins;

import android.content.Context;
import android.location.LocationManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class GPSenabledCheck extends CordovaPlugin {

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    if (action.equals("get")) {
    	String gps = "disabled";
    	
    	final LocationManager locationManager = (LocationManager) this.cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
		if( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ){
			gps = "enabled";
		}
    	
    	// Printed to standard output, which Android routes to logcat.
    	System.out.println("======== GPSenabledCheck.java - gps result : "+gps);
    	
    	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, gps));
    	return true;
    	
    }
    else {
      callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
      return false;
    }
  }
}
