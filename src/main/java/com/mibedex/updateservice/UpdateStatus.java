/*
 * Describes whether one package has an update and where to get it, and converts itself to and from
 * JSON for storage. compare() decides whether two statuses describe the same update, which the
 * service uses to avoid notifying twice.
 */
package com.mibedex.updateservice;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateStatus {
	private static final String LOG_TAG = "UpdateService.UpdateStatus";
	/**
	 * Fields start empty or zero, so compare() and toJsonObject() see non-null strings unless a
	 * setter is given null.
	 */
	private String mPackageName = "";
	private int mVersionCode = 0;
	private String mVersionName = "";
	private boolean mShouldUpdate = false;
	private String mHttpURL = "";
	private String mSyncURL = "";
	private String mApplicationName = "";
	private String mDownloadMethod = "";
	private String mTargetFilename = "";

	/**
	 * Used only by getUpdateStatus, which fills the fields from JSON.
	 */
	private UpdateStatus() {
	}

	public UpdateStatus(String packageName, String applicationName) {
		super();
		this.mPackageName = packageName;
		this.mApplicationName = applicationName;
	}

	public String getApplicationName() {
		return mApplicationName;
	}

	public void setHttpURL(String httpURL) {
		this.mHttpURL = httpURL;

		int lastSlash = httpURL.lastIndexOf('/');
		if (lastSlash >= 0) {
			this.mTargetFilename = httpURL.substring(lastSlash + 1);
		} else {
			this.mTargetFilename = "";
		}
	}

	public String getTargetFilename() {
		return mTargetFilename;
	}

	public void setDownloadMethod(String method) {
		this.mDownloadMethod = method;
	}

	public String getDownloadMethod() {
		return mDownloadMethod;
	}

	public void setShouldUpdate(boolean shouldUpdate) {
		this.mShouldUpdate = shouldUpdate;
	}

	public boolean shouldUpdate() {
		return mShouldUpdate;
	}
	public void setSyncURL(String syncURL) {
		this.mSyncURL = syncURL;
	}

	public String getSyncURL() {
		return mSyncURL;
	}

	public String getHttpURL() {
		return mHttpURL;
	}

	/**
	 * Matches on package, version code, update flag and target file name. Application name,
	 * download method, version name and the URLs are not compared. A null argument returns false.
	 */
	public boolean compare(UpdateStatus another) {
		if (another == null) {
			return false;
		}

		boolean equal = this.mPackageName.equals(another.mPackageName)
				&& this.mVersionCode == another.mVersionCode
				&& this.mShouldUpdate == another.mShouldUpdate
				// Filename is updated when mHttpURL is set, so we only compare filename.
				&& this.mTargetFilename.equals(another.mTargetFilename);

		return equal;
	}

	/**
	 * Stores six fields. Application name, version name and download method are not included, so a
	 * restored status has them empty. Returns null if any put fails.
	 */
	public JSONObject toJsonObject() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("packageName", mPackageName);
			jsonObject.put("versionCode", mVersionCode);
			jsonObject.put("shouldUpdate", mShouldUpdate);
			jsonObject.put("syncURL", mSyncURL);
			jsonObject.put("httpURL", mHttpURL);
			jsonObject.put("targetFileName", mTargetFilename);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "UpdateStatus.toJsonObject failed", e);
			jsonObject = null;
		}

		return jsonObject;
	}

	/**
	 * Every one of the six keys must be present with the right type. Any missing or mistyped key
	 * returns null, and loadData skips it.
	 */
	public static UpdateStatus getUpdateStatus(JSONObject jsonObject) {
		UpdateStatus updateStatus = new UpdateStatus();

		try {
			updateStatus.mPackageName = jsonObject.getString("packageName");
			updateStatus.mVersionCode = jsonObject.getInt("versionCode");
			updateStatus.mShouldUpdate = jsonObject.getBoolean("shouldUpdate");
			updateStatus.mSyncURL = jsonObject.getString("syncURL");
			updateStatus.mHttpURL = jsonObject.getString("httpURL");
			updateStatus.mTargetFilename = jsonObject.getString("targetFileName");
		} catch (JSONException e) {
			Log.e(LOG_TAG, "UpdateStatus.getUpdateStatus failed", e);
			updateStatus = null;
		}

		return updateStatus;
	}
}
