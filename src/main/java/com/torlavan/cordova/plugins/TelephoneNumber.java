/*
 * Cordova plugin that returns the device's line number for the action "get". execute answers at
 * once when READ_PHONE_STATE is held; otherwise it asks for the permission, and
 * onRequestPermissionResult answers later through the stored callbackContext.
 */
package com.torlavan.cordova.plugins;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class TelephoneNumber extends CordovaPlugin {

	private final int REQ_READ_PHONE_STATE = 1;

	/**
	 * Context of the latest execute call, kept so the permission result can answer it.
	 */
	private CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
		String phnum = null;
		String PHONE_PERMISSION = Manifest.permission.READ_PHONE_STATE;
		if (action.equals("get")) {
			if(!cordova.hasPermission(PHONE_PERMISSION)) {
				// Request code 1 ties the answer back to onRequestPermissionResult.
				cordova.requestPermission(this, REQ_READ_PHONE_STATE, PHONE_PERMISSION);
				// 결과는 onRequestPermissionResult 에서 전달
				return true;
			}
			else {
				try {
					phnum = getPhoneNumber();
				} catch (SecurityException e) {
				}
			}
			
		}

		// A null number, from an unknown action, a null line number or a SecurityException, ends
		// as an ERROR result.
		if (phnum != null) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, phnum));
			return true;
		}
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
		
		return false;

	}

	private String getPhoneNumber() {
		final TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String phnum = null;
		try {
			phnum = telephonyManager.getLine1Number();
		} catch (SecurityException e1) {
		}
		return phnum;
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
		if (requestCode == REQ_READ_PHONE_STATE) {
			// An empty result array sends nothing; a grant sends OK with the number, which may be
			// null.
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, getPhoneNumber()));
				} else {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
				}
			}
		}
	}

}
