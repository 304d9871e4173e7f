/*
 * Fetches the latest version record from a fixed HTTP endpoint and hands it to a caller, and opens
 * an APK link in an external app. checkVersion performs the request on a new background thread,
 * parses the JSON reply into a VersionInfo and reports through VersionCheckCallback. Both callback
 * methods run on that background thread, so a caller that touches views must switch to the main
 * thread itself. downloadApk is independent and synchronous: it only fires a view intent for the
 * URL it is given.
 */
package com.example.tarbiatbadani;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class VersionChecker {
    private static final String TAG = "VersionChecker";
    private static final String API_URL = "https://updates.example/api/get_app_version.php";
    
    /**
     * Results arrive on the worker thread started by checkVersion, not on the main thread.
     */
    public interface VersionCheckCallback {
        void onVersionChecked(VersionInfo versionInfo);
        void onError(String error);
    }
    
    /**
     * Plain holder for the server's version fields, stored as received; nothing here compares them
     * against the installed version.
     */
    public static class VersionInfo {
        public int versionCode;
        public String versionName;
        public String apkFileUrl;
        public String apkFileName;
        public String releaseNotes;
        public boolean isForceUpdate;
        
        public VersionInfo(int versionCode, String versionName, String apkFileUrl, String apkFileName, String releaseNotes, boolean isForceUpdate) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkFileUrl = apkFileUrl;
            this.apkFileName = apkFileName;
            this.releaseNotes = releaseNotes;
            this.isForceUpdate = isForceUpdate;
        }
    }
    
    /**
     * Check for app updates and get version info
     */
    public static void checkVersion(Context context, int currentVersionCode, VersionCheckCallback callback) {
        // Each call starts a fresh thread so the network I/O stays off the caller's thread, and
        // nothing limits concurrent checks, so two calls run two requests.
        new Thread(() -> {
            try {
                URL url = new URL(API_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Each timeout is 10 seconds; hitting either one throws, which lands in the catch
                // below and becomes an onError.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Cache-Control", "no-cache");
                
                int responseCode = conn.getResponseCode();
                // Only status 200 is read; any other status code becomes the generic connection
                // error.
                if (responseCode == 200) {
                    // Read response
                    InputStream inputStream = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine strips line terminators, so the lines are joined with nothing
                    // between them, which JSON parsing does not need.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    inputStream.close();
                    
                    // Parse JSON
                    JSONObject jsonResponse = new JSONObject(response.toString());
                    // A reply is accepted only when its top-level status string is exactly
                    // success; a missing status also fails this check and goes to the else branch.
                    if ("success".equals(jsonResponse.optString("status"))) {
                        // getJSONObject throws when version is absent or not an object, and the
                        // catch turns that into an error callback carrying the exception message.
                        JSONObject versionObj = jsonResponse.getJSONObject("version");
                        
                        // Get values from server
                        int serverVersionCode = versionObj.optInt("version_code", 1);
                        String serverVersionName = versionObj.optString("version_name", "1.0");
                        // A JSON null reads as null, not as the text "null".
                        String apkFileUrl = versionObj.isNull("apk_file_url") ? null : versionObj.optString("apk_file_url");
                        String apkFileName = versionObj.isNull("apk_file_name") ? null : versionObj.optString("apk_file_name");
                        String releaseNotes = versionObj.isNull("release_notes") ? null : versionObj.optString("release_notes");
                        // Force update is on only when is_force_update reads as the number 1; for
                        // example 0, 2 or a missing key all give false.
                        boolean isForceUpdate = versionObj.optInt("is_force_update", 0) == 1;
                        
                        // Create VersionInfo object
                        VersionInfo versionInfo = new VersionInfo(
                                serverVersionCode,
                                serverVersionName,
                                apkFileUrl,
                                apkFileName,
                                releaseNotes,
                                isForceUpdate
                        );
                        
                        // Callback with version info (no comparison here, just return server data)
                        callback.onVersionChecked(versionInfo);
                        
                    } else {
                        callback.onError("خطا در دریافت اطلاعات ورژن");
                    }
                    
                } else {
                    callback.onError("خطا در اتصال به سرور");
                }
                
                conn.disconnect();
                
            } catch (Exception e) {
                // Any exception in the request or parsing, such as malformed JSON, a timeout or an
                // unresolvable host, is logged and reported with its message appended to a fixed
                // error text.
                Log.e(TAG, "Error checking version: " + e.getMessage(), e);
                callback.onError("خطا در بررسی ورژن: " + e.getMessage());
            }
        }).start();
    }
    
    /**
     * Open the APK download URL in an external viewer
     */
    public static void downloadApk(Context context, String apkUrl) {
        // A failure to start the activity, for example when no installed app can open the URL, is
        // only logged; the caller gets no signal.
        try {
            // Open download URL directly
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(apkUrl));
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error opening download URL: " + e.getMessage(), e);
        }
    }
}
