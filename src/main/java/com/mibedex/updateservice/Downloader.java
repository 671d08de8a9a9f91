/*
 * Fetches an updated package for one application. It asks an update server where the new build
 * lives, downloads that build into a cache folder under the app's data directory, and exposes the
 * resulting file path for installation. checkUpdateStatus must run first, because it sets the
 * UpdateStatus that download, getInstallPath and the target-file name all read; without it,
 * download logs and returns false. Transfers are either a plain HTTP download through Communicator
 * or a run of an extracted zsync binary seeded with the installed APK. toJsonObject and
 * getDownloader save and rebuild a downloader's identity, but the fetched status is not carried
 * along.
 */
package com.mibedex.updateservice;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Downloader {
    private static final String LOG_TAG = "UpdateService";
    private static final String DOWNLOAD_PATH = "download";
    /**
     * Asset names copied into the cache folder and made executable; zsync is later run from there
     * as ./zsync.
     */
    private static final String[] toolNames = { "zsync" };
    private static final String SYSTEM_APP_PATH = "/system/app/";
    private static final String APP_PATH = "/data/app/";
    private String mPackageName;
    private String mApplicationName;
    private int mVersionCode;
    private String mAppDataDir;
    private File mCacheDirectory;
    private AssetManager mAssetManager;
    /**
     * Copy of the installed APK, used as the seed input (-i) for zsync.
     */
    private String mCachedAPKPath;
    /**
     * Null until checkUpdateStatus finds a redirect, and cleared again when a later check finds
     * none.
     */
    private UpdateStatus mStatus = null;
    private static final String UPDATE_SERVER_URL = "http://update.example/checkupdate/";
    /**
     * Sent to the server as supportedDownloadMethods; download handles exactly these two names.
     */
    private static final String[] SUPPORT_DOWNLOAD_METHOD = {"zsync", "http"};

    /**
     * Builds the cache folder path <appDataDir>/download and the seed APK path inside it; for
     * example, package "com.a.b" gives <appDataDir>/download/com.a.b.apk. The folder is created
     * and set to 755 only when it is missing.
     */
    public Downloader(String packageName, String applicationName,
            int versionCode, String appDataDir, AssetManager am) {
        mPackageName = packageName;
        mApplicationName = applicationName;
        mVersionCode = versionCode;
        mAssetManager = am;
        mAppDataDir = appDataDir;

        mCacheDirectory = new File(appDataDir + "/" + DOWNLOAD_PATH);
        if(!mCacheDirectory.exists()) {
            mCacheDirectory.mkdirs();
            setPermission(mCacheDirectory.getAbsolutePath(), "755");
        }
        mCachedAPKPath = mCacheDirectory.getAbsolutePath() + "/" + mPackageName + ".apk";
    }

    public String getPackageName() {
        return mPackageName;
    }
    /*
     * get a clone jsonobject
     */
    public JSONObject toJsonObject() {
        // Writes the four constructor values under the keys getDownloader reads back; the
        // AssetManager and any fetched status are not included. Returns null if a put fails.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("packageName", mPackageName);
            jsonObject.put("applicationName", mApplicationName);
            jsonObject.put("appDataDir", mAppDataDir);
            jsonObject.put("versionCode", mVersionCode);
        } catch(JSONException e) {
            Log.e(LOG_TAG, "Failed to toJsonObject", e);
            jsonObject = null;
        } 
        return jsonObject;
    }

    /**
     * Rebuilds a Downloader from toJsonObject output plus a fresh AssetManager; a missing or
     * mistyped key makes it log and return null. The rebuilt object has no status, so
     * checkUpdateStatus must run again before download.
     */
    public static Downloader getDownloader(JSONObject jsonObject, AssetManager am) {
        Downloader downloader = null;
        try {
            String packageName = jsonObject.getString("packageName");
            String applicationName = jsonObject.getString("applicationName");
            String appDataDir = jsonObject.getString("appDataDir");
            int versionCode = jsonObject.getInt("versionCode");
            downloader = new Downloader(packageName, applicationName, versionCode, appDataDir, am);
        } catch(JSONException e) {
            Log.e(LOG_TAG, "Failed to getDownloader", e);
        }
        return downloader;
    }

    /**
     * Collects the package identity and the supported methods, then lets statusCollector add its
     * own fields. Returns null when a put fails or the collector returns false.
     */
    private JSONObject buildCheckUpdateParameters(StatusCollector statusCollector) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("packageName", mPackageName);
            jsonObject.put("versionCode", mVersionCode);
            jsonObject.put("applicationName", mApplicationName);

            JSONArray downloadMethods = new JSONArray();
            for(String method : SUPPORT_DOWNLOAD_METHOD) {
                downloadMethods.put(method);
            }

            jsonObject.put("supportedDownloadMethods", downloadMethods);
        } catch(JSONException e) {
            Log.e(LOG_TAG, "failed to build json", e);
            return null;
        }

        if(statusCollector.buildJsonObject(jsonObject) == false) {
            jsonObject = null;
        }
        return jsonObject;
    }

    public UpdateStatus checkUpdateStatus(StatusCollector statusCollector) {
        UpdateStatus status = null;

        String buildFlavor = statusCollector.getAppBuildFlavor();
        // Example: package "com.a.b", version 12 and flavor "beta" give UPDATE_SERVER_URL followed
        // by "com.a.b/12/beta".
        String finalURL = UPDATE_SERVER_URL + mPackageName + "/" + mVersionCode + "/" + buildFlavor;
        buildCheckUpdateParameters(statusCollector);

        //Get redirect url
        String redirectURL = Communicator.getRedirectedURL(finalURL);
        // The Location of a 307 answer is taken as the HTTP download URL; the status built here
        // always uses the "http" method.
        if(redirectURL != null) {
            Log.v(LOG_TAG, "redirected url:" + redirectURL);
            status = new UpdateStatus(mPackageName, mApplicationName);
            status.setHttpURL(redirectURL);
            status.setDownloadMethod("http");
            status.setShouldUpdate(true);
            mStatus = status;
        } else {
            // Clearing the status here makes a later download() log and fail instead of using an
            // old URL.
            mStatus = null;
        }
        return status;
    }

    /**
     * Picks the transfer from the stored status, then makes the target file 644 on success.
     * Returns false when no check ran, when no update is due, when the method is unknown or its
     * URL is empty, or when any step fails.
     */
    public boolean download() {
        boolean result = false;
        if(mStatus == null) {
            Log.w(LOG_TAG, "mStatus == null, download before check update");
        } else if(mStatus.shouldUpdate() == false) {
            Log.i(LOG_TAG, "No update found");
        } else if (mStatus.getDownloadMethod().equals("zsync") && !mStatus.getSyncURL().isEmpty()) {
            // Order matters: zsync must be in the cache folder and the installed APK must be
            // copied there as the seed before the sync command runs.
            if(extractTools() == false) {
                Log.e(LOG_TAG, "Failed to extract tools");
                return result;
            }
            if(copyOriginalPackage() == false) {
                Log.e(LOG_TAG, "Failed to copy original package to cache folder");
                return result;
            }
            if(doDownloadWithZsync(mStatus.getSyncURL()) == false) {
                Log.e(LOG_TAG, "Failed to sync");
                return result;
            }
            result = true;
        } else if(mStatus.getDownloadMethod().equals("http") && !mStatus.getHttpURL().isEmpty()) {
            if(doDownloadWithHTTP(mStatus.getHttpURL()) == false) {
                Log.e(LOG_TAG, "Failed to download with http");
                return result;
            }
            result = true;
        } else {
            Log.e(LOG_TAG, "No valid method to download");
        }
        if(result) {
            String path = getTargetFileName();
            if(path != null) {
                setPermission(getTargetFileName(), "644");
            } else {
                Log.e(LOG_TAG, "TargetFileName is null");
                result = false;
            }
        }

        return result;
    }

    /**
     * Checks the system-app path and then three data-app names, in that order; the first file that
     * exists wins, and null means none was found.
     */
    private String findOriginalPackagePath() {
        String path = null;
        String[] possiblePaths = {SYSTEM_APP_PATH + mPackageName + ".apk",
                                APP_PATH + mPackageName + ".apk",
                                APP_PATH + mPackageName + "-1.apk",
                                APP_PATH + mPackageName + "-2.apk"};
        for(int i=0; i<possiblePaths.length; i++) {
            File testPath = new File(possiblePaths[i]);
            if(testPath.exists()) {
                path = testPath.getAbsolutePath();
                break;
            }
        }
        return path;
    }

    private boolean extractTools() {
        boolean result = true;
        // Stops at the first tool that fails, so later tools are not extracted.
        for(int i = 0; i < toolNames.length; i++) {
            try { 
                File toolFile = new File(mCacheDirectory, toolNames[i]);
                try (InputStream toolStream = mAssetManager.open(toolNames[i]);
                        OutputStream os = new FileOutputStream(toolFile)) {
                    Util.copyStream(toolStream, os);
                }
                // 755 makes the copied binary executable, so it can be launched as ./zsync.
                setPermission(toolFile.getAbsolutePath(), "755");
            } catch (IOException ioe) {
                Log.e(LOG_TAG, "Failed to extract tool:" + toolNames[i], ioe);
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Runs chmod through Runtime.exec, which splits the command on whitespace, so targetPath must
     * not contain spaces. Returns true whenever the process could be started and awaited, whatever
     * chmod's exit value, which is only logged.
     */
    private boolean setPermission(String targetPath, String permission) {
        boolean result = false;
        try {
            String chmodCmd = "chmod " + permission + " " + targetPath; 
            Process p = Runtime.getRuntime().exec(chmodCmd);
            p.waitFor();
            Log.v(LOG_TAG, "chmod command:" + chmodCmd + ", exit:" + p.exitValue());
            result = true;
        } catch(IOException e) {
            Log.e(LOG_TAG, "failed to chmod:" + targetPath, e);
        } catch(InterruptedException ie) {
            Log.e(LOG_TAG, "failed to chmod:" + targetPath, ie);
        }
        return result;
    }

    /**
     * Returns false when no installed APK is found or when copying fails.
     */
    private boolean copyOriginalPackage() {
        boolean result = false;
        String originalPackagePath = findOriginalPackagePath(); 
        if(originalPackagePath != null) {
            try {
                copyFile(originalPackagePath, mCachedAPKPath);
                result = true;
            } catch(IOException ioe) {
                Log.e(LOG_TAG, "Failed to copy original package to download cache path", ioe);
            }
        }
        return result;
    }

    /**
     * Overwrites toPath; try-with-resources closes both streams even when copying throws.
     */
    public void copyFile(String fromPath, String toPath) throws IOException {
        try (InputStream fi = new FileInputStream(new File(fromPath));
                OutputStream fo = new FileOutputStream(new File(toPath))) {
            Util.copyStream(fi, fo);
        }
    }

    public String getInstallPath() {
        String path = getTargetFileName();
        Log.v(LOG_TAG, "path:" +  path);
        return path;
    }

    /**
     * Example: cache folder /d/download and target filename app.apk give /d/download/app.apk.
     * Returns null before a successful check.
     */
    private String getTargetFileName() {
        return mStatus != null? String.format("%s/%s", mCacheDirectory.getAbsolutePath(), mStatus.getTargetFilename()) : null;
    }

    private boolean doDownloadWithHTTP(String httpURL) {
        boolean result = false;
        String newDownloadFile = getTargetFileName();
        if(newDownloadFile == null) {
            Log.e(LOG_TAG, "no targetFileName found");
            result = false;
        } else {
            result = Communicator.downloadFile(httpURL, newDownloadFile);
        }
        return result;
    }

    private boolean doDownloadWithZsync(String zsyncURL) {
        boolean result = false;
        String newDownloadFile = getTargetFileName();
        if(newDownloadFile == null) {
            Log.e(LOG_TAG, "no targetFileName found");
        } else {
            // Passes the cached original APK as zsync's input seed and the target file as its
            // output. The command string is split on whitespace, so the paths and URL must not
            // contain spaces.
            String zsyncCommand = String.format("./zsync -i %s -o %s %s", mCachedAPKPath, newDownloadFile, zsyncURL);
            Log.v(LOG_TAG, "sync command:" + zsyncCommand);
            try {
                // The empty environment array starts zsync with no environment variables. Using
                // the cache folder as the working directory makes ./zsync resolve to the extracted
                // tool.
                String[] envp = {};
                Process p = Runtime.getRuntime().exec(zsyncCommand, envp, mCacheDirectory);
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));

                String stdError = "";
                String line = "";
                // stderr is read to its end before waitFor, and its lines are joined without
                // separators for the failure log; stdout is not read.
                while((line = reader.readLine()) != null) {
                    stdError += line;
                }
                p.waitFor();
                Log.v(LOG_TAG, "exit code:" + p.exitValue());
                // Only exit code 0 counts as success.
                if(p.exitValue() == 0) {
                    result = true;
                } else {
                    Log.w(LOG_TAG, "zsync failed:" + stdError);
                    result = false;
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Failed to sync, IOException:", e);
                result = false;
                e.printStackTrace();
            } catch (InterruptedException ie) {
                Log.e(LOG_TAG, "Failed to sync, InterruptedException:", ie);
                result = false;
                ie.printStackTrace();
            }
        }
        return result;
    }
}
