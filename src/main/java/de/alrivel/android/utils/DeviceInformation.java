package de.alrivel.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import de.alrivel.entity.JsonDataObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides information and data about the device running this application. 
 * The information can be encoded into JSON.
 * 
 *
 */
public class DeviceInformation {
	
	private static final String TAG = "DeviceInformation";
	private static DeviceInformation information = null;
	private String shopCore;
	private String coreVersion;
	private PackageInfo info;
	private int timeCalibrationOffset;
	private String preinstalledIdent;
	private String deviceId;
	private static final String LIB="de.pizza.lib.apk";
	@SuppressLint("NewApi")
	private DeviceInformation(Context c) {

		PackageInfo pi = null;
		// Only the first call must pass a Context; getInstance passes null and only works after
		// createInstance(Context) has run.
		if (c == null) {
			throw new IllegalStateException(
					"First DeviceInformation call has to provide PackageInformation! Setup correctly.");
		}

		try {
			pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);

			// if we just installed this app, we have to load the js-file from
			// assets.
			AssetManager assetManager = c.getAssets();

			List<String> core = new ArrayList<String>();

			// Candidates are absolute paths of files in the private "core" directory plus bare
			// asset names, so both sources are sorted together.
			for (File file : c.getDir("core", Context.MODE_PRIVATE).listFiles()) {
				if (!core.contains(file.getAbsolutePath())) {
					core.add(file.getAbsolutePath());
				}
			}

			for (String f : assetManager.list("")) {
				// Matches names such as "shop.android.js", "shop.android.12.js" or
				// "shop.android.12-modified.js".
				if (f.matches("^shop\\.android(\\..*)?(-modified)?.js$")) {
					core.add(f);
				}
			}

			// Orders by the number formed from all digits in the string, so the highest-numbered
			// core ends up last. Digits in directory names of absolute paths count as well.
			Collections.sort(core, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					String l = lhs.replaceAll("[^0-9]", "");
					String r = rhs.replaceAll("[^0-9]", "");
					int a = l.length() == 0 ? 0 : Integer.parseInt(l);
					int b = r.length() == 0 ? 0 : Integer.parseInt(r);
					return a < b ? -1 : (a == b ? 0 : 1);
				}
			});

			if (core.size() >= 1) {
				// The last entry after sorting is used as the current core.
				shopCore = core.get(core.size() - 1);

				// Derives the version from the file name: "…/shop.android.12-modified.js" becomes
				// "shop.android.12-modified.js", then "shop.android.12", then "12".
				String[] arr = shopCore.split("/");
				coreVersion = arr[arr.length - 1];
				coreVersion = coreVersion.replaceFirst(
						"(-modified)?.js$", "");
				coreVersion = coreVersion.replaceFirst(
						"shop\\.android(\\.)?", "");

				// A file named just "shop.android.js" leaves an empty string, reported as version
				// "0".
				if (coreVersion.length() == 0) {
					coreVersion = "0";
				}
			}

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "No package information found. " + e.toString());
		} catch (IOException e) {
			Log.e(TAG, "No Core asset found. " + e.toString());
		}

		// Stays null when the package lookup failed; the version and name getters then return ""
		// or 0.
		this.info = pi;
		this.timeCalibrationOffset = 0;

		String id = null;

		// try to get the serial number of the device
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			id = android.os.Build.SERIAL;
		}

		if (id != null && !id.equals("unknown")) {
			this.deviceId = "asn-" + id;
		} else {
			id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);

			if (id != null) {
				this.deviceId = "aid-" + id;
			}
		}
		this.preinstalledIdent = getPreinstalledIdent(c);
	}
	
	/**
	 * Rescans only the private "core" directory, not the assets. With an empty directory, shopCore
	 * and coreVersion keep their previous values.
	 */
	public void updateShopCore(Context c)
	{
		List<String> core = new ArrayList<String>();

		for (File file : c.getDir("core", Context.MODE_PRIVATE).listFiles()) {
			core.add(file.getAbsolutePath());
		}

		Collections.sort(core, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				if (Integer.parseInt(lhs.replaceAll("[^0-9]", ""))
						> Integer.parseInt(rhs.replaceAll("[^0-9]", ""))) {
					return 1;
				}
				return -1;
			}
		});

		if (core.size() >= 1) {
			shopCore = core.get(core.size() - 1);

			String[] arr = shopCore.split("/");
			coreVersion = arr[arr.length - 1];
			coreVersion = coreVersion.replaceFirst("(-modified)?.js$",
					"");
			coreVersion = coreVersion.replaceFirst("shop\\.android(\\.)?",
					"");

			if (coreVersion.length() == 0) {
				coreVersion = "0";
			}
		}
	}
	
	/**
	 * Retrieves the current time stamp.
	 * 
	 * @return timestamp as int in seconds (unix timestamp)
	 */
	public int getCurrentTime() {

		Calendar c = Calendar.getInstance();
		// Milliseconds divided by 1000, truncated to whole seconds.
		return (int) (c.getTimeInMillis() / 1000);
	}
	
	/**
	 * return the filename of the current shop core
	 * 
	 * @return String filename, including absolute path
	 */
	public String getCoreFileName() {
		return shopCore;
	}

	/**
	 * get the core version
	 * 
	 * @return String, containing the core version
	 */
	public String getCoreVersion() {
		return coreVersion;
	}

	/**
	 * get applications version
	 * 
	 * @return String, containing appVersion
	 */
	public String getAppVersion() {
		return this.info != null ? this.info.versionName : "";
	}

	public int getAppVersionCode() {
		return this.info != null ? this.info.versionCode : 0;
	}

	/**
	 * package name
	 * 
	 * @return String, containing the package name
	 */
	public String getAppName() {
		return this.info != null ? this.info.packageName : "";
	}

	/**
	 * builds the user agent String
	 * 
	 * @return the complete user agent string
	 */
	public String getUserAgent() {
		String r = "";

		r += System.getProperty("java.vm.name") + "/"
				+ System.getProperty("java.vm.version") + " ";
		r += "(" + System.getProperty("os.name") + "; Android "
				+ android.os.Build.VERSION.RELEASE + "; "
				+ android.os.Build.MANUFACTURER + "; "
				+ android.os.Build.MODEL + ") ";
		r += getAppName() + "/" + getAppVersion() + " ";
		r += "xCore/" + getCoreVersion() + " ";

		return r;
	}

	/**
	 * Calculates the seconds since midnight using local time zone.
	 * 
	 * @return seconds since midnight
	 */
	public int getSecondsSinceMidnight() {
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		// Moves the same calendar back to today's local midnight. At 14:30:05 the result is
		// 14*3600 + 30*60 + 5 = 52205.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		return (int) ((now - c.getTimeInMillis()) / 1000);
	}

	/**
	 * Returns an instance of DeviceInformation, WITHOUT providing Context.
	 * This only works if there is at least one prior call of
	 * createInstance(Context) in this session.
	 * 
	 * @return an instance of DeviceInformation.
	 */
	public static DeviceInformation getInstance() {
		// With no instance yet, the null Context makes the constructor throw
		// IllegalStateException.
		return createInstance(null);
	}

	/**
	 * Creates a new instance of DeviceInformation. This can only be done ONCE
	 * per session and needs a Context instance. All further getInstance() calls
	 * return the first created instance of this session.
	 * 
	 * @param c
	 *            a Context instance, retrieved from getApplicationContext in
	 *            most cases
	 * @return the created DeviceInformation instance.
	 */
	public static DeviceInformation createInstance(Context c) {
		// Once an instance exists, the given Context is ignored.
		if (information == null) {
			information = new DeviceInformation(c);
		}
		return information;
	}

	/**
	 * Retrieve the difference between the device time and the servers time.
	 * 
	 * @return the time difference
	 */
	public int getTimeCalibrationOffset() {

		return timeCalibrationOffset;
	}

	/**
	 * Sets the time calibration offset.
	 * @param timeCalibrationOffset to set
	 */
	public void setTimeCalibrationOffset(int timeCalibrationOffset) {
		this.timeCalibrationOffset = timeCalibrationOffset;
	}

	/**
	 * returns a JSON representation of this instance.
	 * 
	 * @return a JSONObject containing all relevant data for the server
	 */
	public JSONObject getAsJson() {

		JSONObject json = new JSONObject();
		try {
			json.put("time_calibration_offset", this.getTimeCalibrationOffset());
			json.put("device_id", deviceId);
			// "ref_id" is left out entirely when no preinstalled ident was found.
			if (preinstalledIdent != null)
				json.put("ref_id", preinstalledIdent);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	@Override
	public String toString() {
		return JsonDataObject.asJsonString(this.getAsJson());
	}
	
	/**
	 * Returns the unique device id.
	 */
	public String getDeviceId() {
		return deviceId;
	}
	
	private String getPreinstalledIdent(Context c)
	{
		String ident=null;
		try
		{
			// Reads the string resource "ident" from the library package. Any failure, such as the
			// package or resource being absent, falls through to the checks below.
			Context custController=c.createPackageContext("de.pizza.lib",Context.CONTEXT_IGNORE_SECURITY);
			
			int id = custController.getResources().getIdentifier("ident", "string", "de.pizza.lib");
			ident=custController.getResources().getString(id);
		}catch(Exception e1)
		{
			// Fallback returns "preinstalled" when the LIB file is in /system/app or this app is a
			// system app or an updated system app; otherwise returns null.
			File dir = new File("/system/app/");
			File [] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) { // null where there is no /system/app
				if (files[i].getName().equalsIgnoreCase(LIB)) {
					return "preinstalled";
				}
			}
			ApplicationInfo appInfo=c.getApplicationInfo(); 
			if ((appInfo.flags&ApplicationInfo.FLAG_SYSTEM)!=0 || (appInfo.flags&ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)!=0)
				return "preinstalled";
			return null;
		}
		
		return ident;
	}

}
