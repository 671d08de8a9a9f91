/*
 * Gathers a snapshot of device, power, network, OS, screen and time facts into a key/value table
 * and turns it into JSON. collect() clears the table and then fills it by calling each private
 * collector in turn; each collector writes entries through setValue. buildJsonObject() copies the
 * current table into a caller's JSONObject. shouldCheckUpdate() and getAppBuildFlavor() read the
 * same table, so they reflect only the most recent collect().
 */
package com.mibedex.updateservice;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusCollector {
	private static final String LOG_TAG = "UpdateService";

	/**
	 * Holds the last snapshot. Hashtable rejects null values, which is why several collectors
	 * check for null before calling setValue.
	 */
	private Hashtable<String, Object> mStatus;
	/**
	 * Used for system services, the package manager, resources and reads of sticky broadcasts.
	 */
	private Context mContext;

	// If any additional status is needed, please append here
	// The status can be any value which is supported by JSONObject:
	// Primitives including Boolean, Integer, Float, String are supported.
	private static final String STATUS_PHONE_NUMBER = "phoneNumber";
	private static final String STATUS_PHONE_DEVICE_ID = "phoneDeviceID";
	private static final String STATUS_WIFI_MAC_ADDRESS = "wifiMacAddress";
	private static final String STATUS_ACTIVE_CONNECTIVITY = "activeConnectivity";
	private static final String STATUS_BATTERY_STATUS = "batteryStatus";
	private static final String STATUS_BATTERY_CHARGING_PLUG = "batteryChargingPlug"; // only when charging
	private static final String STATUS_BATTERY_PERCENTAGE = "batteryPercentage";
	private static final String STATUS_SCREEN_IS_ON = "screenIsOn";
	private static final String STATUS_DOCK_STATE = "dockStatus";

	private static final String STATUS_OS_KERNEL_VERSION = "osKernelVersion";
	private static final String STATUS_OS_BUILD_VERSION = "osBuildVersion";
	private static final String STATUS_OS_API_LEVEL = "osAPILevel"; // API Level
	private static final String STATUS_OS_BUILD_DEVICE = "osBuildDevice";
	private static final String STATUS_OS_BUILD_MODEL = "osBuildModel";
	private static final String STATUS_OS_BUILD_PRODUCT = "osBuildProduct";
	private static final String STATUS_OS_BUILD_MANUFACTURER = "osBuildManufacturer";
	private static final String STATUS_OS_BUILD_TAGS = "osBuildTags";
	private static final String STATUS_OS_BUILD_SERIAL = "buildSerial";
	private static final String STATUS_ANDROID_ID = "androidID";

	private static final String STATUS_APP_BUILD_FLAVOR = "flavor";
	private static final String STATUS_APP_VERSION_DETAILS = "appVersionDetails";

	private static final String STATUS_INSTALLATION_SOURCE = "installationSource";

	private static final String STATUS_KEYBOARD_AVAILABLE = "keyboardAvailable";
	private static final String STATUS_TRACKBALL_AVAILABLE = "trackballAvailable";
	private static final String STATUS_SD_CARD_STATE = "sdCardState";

	private static final String STATUS_CURRENT_TIME = "currentTime";
	private static final String STATUS_TIMEZONE = "timezone";

	private static final String STATUS_SCREEN_WIDTH = "screenWidth";
	private static final String STATUS_SCREEN_HEIGHT = "screenHeight";

	public StatusCollector(Context context) {
		mStatus = new Hashtable<String, Object>();
		mContext = context;
	}

	private void setValue(String key, Object value) {
		mStatus.put(key, value);
	}

	private void reset() {
		mStatus.clear();
	}

	/**
	 * Clearing first matters because some keys are written only in some states. Without it, a plug
	 * type from an earlier charging pass or a connection type from an earlier connected pass would
	 * survive into a snapshot where it no longer holds.
	 */
	public void collect() {
		reset();

		collectBuildFlavor();
		collectNetworkStatus();
		collectDockStatus();
		collectOSInfo();
		collectPeripheralInfo();
		collectPowerStatus();
		collectScreenInfo();
		collectTimeInfo();
	}

	/**
	 * Copies every entry into jsonObj in no fixed order and returns true. If a put throws, it logs
	 * the error and returns false, and jsonObj keeps the entries already copied.
	 */
	public boolean buildJsonObject(JSONObject jsonObj) {
		try {
			Enumeration<String> iter = mStatus.keys();
			while (iter.hasMoreElements()) {
				String key = iter.nextElement();
				Object value = mStatus.get(key);
				jsonObj.put(key, value);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "buildJsonObject exception:", e);
			return false;
		}

		return true;
	}

	/**
	 * Reads the flavor and version strings from this package's manifest meta-data. When the
	 * package has no meta-data bundle, metaData is null; the resulting NullPointerException is
	 * caught, so both values stay null.
	 */
	private void collectBuildFlavor() {
		String flavor = null;
		String version = null;
		try {
			ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(
					mContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle app_meta_data = applicationInfo.metaData;
			flavor = app_meta_data.getString("com.mibedex.tinylauncher.flavor");
			version = app_meta_data.getString("com.mibedex.tinylauncher.version");
		} catch (NameNotFoundException e) {
			Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound: ", e);
		} catch (NullPointerException e) {
			Log.e(LOG_TAG, "Failed to load meta-data, NullPointer: ", e);
		}

		// The flavor key is always written, defaulting to "stable". The version key is written
		// only when the meta-data supplies it.
		if (flavor == null)
			flavor = "stable";

		setValue(STATUS_APP_BUILD_FLAVOR, flavor);
		if (version != null)
			setValue(STATUS_APP_VERSION_DETAILS, version);
	}

	private void collectPowerStatus() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver does not register anything; it returns the current sticky battery
		// broadcast.
		Intent batteryStatus = mContext.registerReceiver(null, ifilter);

		// Are we charging / charged?
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// A full battery counts as charging, so the status is reported as "charging" in that case
		// too.
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
				|| status == BatteryManager.BATTERY_STATUS_FULL;

		if (isCharging) {
			setValue(STATUS_BATTERY_STATUS, "charging");

			// How are we charging?
			int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			// Any other plug value, including the -1 default, writes no plug key.
			if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB) {
				setValue(STATUS_BATTERY_CHARGING_PLUG, "usb");
			} else if (chargePlug == BatteryManager.BATTERY_PLUGGED_AC) {
				setValue(STATUS_BATTERY_CHARGING_PLUG, "ac");
			} else if (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
				setValue(STATUS_BATTERY_CHARGING_PLUG, "wireless");
			}
		} else {
			setValue(STATUS_BATTERY_STATUS, "discharging");
		}

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// A missing scale defaults to -1 and skips the percentage. Integer division truncates:
		// level 45 of scale 100 gives 45, and level 1 of scale 3 gives 33.
		if (scale > 0) {
			setValue(STATUS_BATTERY_PERCENTAGE, (level * 100 / scale));
		}

		// Stored as a Boolean taken from PowerManager's screen-on state.
		setValue(STATUS_SCREEN_IS_ON, ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE))
				.isScreenOn());
	}

	private void collectDockStatus() {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
		// Returns the last sticky dock broadcast, or null if none has been sent. In that case no
		// dock key is written.
		Intent dockStatus = mContext.registerReceiver(null, intentFilter);
		if (dockStatus != null) {
			// The value is stored as the raw integer state; -1 means the intent carried no state
			// extra.
			int dockState = dockStatus.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);

			setValue(STATUS_DOCK_STATE, dockState);
		}
	}

	/**
	 * Writes the connection type only when an active network is connected. Otherwise the key stays
	 * absent, and shouldCheckUpdate() then returns false.
	 */
	private void collectNetworkStatus() {
		ConnectivityManager connMgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {
			switch (networkInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					setValue(STATUS_ACTIVE_CONNECTIVITY, "mobile");
					break;
				case ConnectivityManager.TYPE_WIFI:
					setValue(STATUS_ACTIVE_CONNECTIVITY, "wifi");
					break;
				case ConnectivityManager.TYPE_BLUETOOTH:
					setValue(STATUS_ACTIVE_CONNECTIVITY, "bluetooth");
					break;
				case ConnectivityManager.TYPE_ETHERNET:
					setValue(STATUS_ACTIVE_CONNECTIVITY, "ethernet");
					break;
				// Any other network type also leaves the key absent.
				default:
					break;
			}
		}
	}

	private void collectOSInfo() {
		// Build fields can be null on some devices, and Hashtable.put would then throw. A null
		// secure id is left out.
		setValue(STATUS_OS_KERNEL_VERSION, System.getProperty("os.version"));
		setValue(STATUS_OS_BUILD_VERSION, android.os.Build.VERSION.INCREMENTAL);
		setValue(STATUS_OS_API_LEVEL, android.os.Build.VERSION.SDK_INT);
		setValue(STATUS_OS_BUILD_DEVICE, android.os.Build.DEVICE);
		setValue(STATUS_OS_BUILD_MODEL, android.os.Build.MODEL);
		setValue(STATUS_OS_BUILD_PRODUCT, android.os.Build.PRODUCT);
		setValue(STATUS_OS_BUILD_MANUFACTURER, android.os.Build.MANUFACTURER);
		setValue(STATUS_OS_BUILD_TAGS, android.os.Build.TAGS);
		setValue(STATUS_OS_BUILD_SERIAL, android.os.Build.SERIAL);

		// Reads the secure Android ID through the content resolver.
		String android_id = Secure.getString(mContext.getContentResolver(),
				Secure.ANDROID_ID);
		if (android_id != null)
			setValue(STATUS_ANDROID_ID, android_id);
	}

	private void collectScreenInfo() {
		WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		Point size = new Point();
		// Fills size with the default display's size in pixels.
		defaultDisplay.getSize(size);
		setValue(STATUS_SCREEN_WIDTH, size.x);
		setValue(STATUS_SCREEN_HEIGHT, size.y);
	}

	private void collectTimeInfo() {
		// Stores the default zone's ID string, then the wall-clock time in milliseconds since the
		// epoch as a Long.
		setValue(STATUS_TIMEZONE, TimeZone.getDefault().getID());

		setValue(STATUS_CURRENT_TIME, System.currentTimeMillis());
	}

	private void collectPeripheralInfo() {
		Configuration config = mContext.getResources().getConfiguration();
		// True for any keyboard value other than "no keys", including an undefined keyboard type.
		boolean keyboardAvailable = config.keyboard != Configuration.KEYBOARD_NOKEYS;
		setValue(STATUS_KEYBOARD_AVAILABLE, keyboardAvailable);
		// True only when the navigation type is exactly a trackball.
		boolean trackballAvailable = config.navigation == Configuration.NAVIGATION_TRACKBALL;
		setValue(STATUS_TRACKBALL_AVAILABLE, trackballAvailable);

		// Stores the external storage state string as reported by Environment.
		setValue(STATUS_SD_CARD_STATE, Environment.getExternalStorageState());
	}

	/**
	 * Allows a check only on Wi-Fi, and then vetoes it when the battery is not charging and below
	 * 30 percent. For example, Wi-Fi while discharging at 25 gives false, Wi-Fi while charging at
	 * 10 gives true, and mobile data at 90 gives false.
	 */
	public boolean shouldCheckUpdate()
	{
		boolean shouldCheck = false;
		String state = (String)mStatus.get(STATUS_ACTIVE_CONNECTIVITY);
		if (state != null && state.equals("wifi")) {
			shouldCheck = true;

			state = (String)mStatus.get(STATUS_BATTERY_STATUS);
			Integer percentage = (Integer)mStatus.get(STATUS_BATTERY_PERCENTAGE);
			// A state of "charging" is never vetoed, whatever the percentage; 30 itself passes.
			if (state != null && !state.equals("charging") && percentage < 30) {
				shouldCheck = false;
			}
		}

		return shouldCheck;
	}

	/**
	 * Returns null until collect() has run.
	 */
	public String getAppBuildFlavor() {
		return (String)mStatus.get(STATUS_APP_BUILD_FLAVOR);
	}

}
