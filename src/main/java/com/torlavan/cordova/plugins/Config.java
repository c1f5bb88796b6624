/*
 * Static slot holding the MainActivity, assigned in its onCreate.
 */
package com.torlavan.cordova.plugins;

import com.bridavik.wreport20150710.MainActivity;

public final class Config {
	public static MainActivity context = null;
}
