/*
 * Reads and writes the current user's identifier in the login_prefs SharedPreferences file,
 * falling back to other keys when the main one is blank.
 */
package com.example.tarbiatbadani;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * شناسه کاربر ذخیره‌شده در login_prefs؛ اولویت با identifier.
 */
public final class UserIdentifierHelper {

    public static final String PREFS_NAME = "login_prefs";
    public static final String KEY_IDENTIFIER = "identifier";
    public static final String KEY_SAVED_USERNAME = "saved_username";

    private UserIdentifierHelper() {}

    /**
     * شناسه کاربر؛ به ترتیب از identifier، saved_username، username و phone_number.
     */
    @NonNull
    public static String getIdentifier(@Nullable Context context) {
        // Never returns null: a null context, or no non-blank value under any key, gives an empty
        // string. Whitespace-only values count as missing, so with identifier "  " and
        // saved_username " u1 " the result is "u1".
        if (context == null) return "";
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String identifier = prefs.getString(KEY_IDENTIFIER, null);
        if (isBlank(identifier)) {
            identifier = prefs.getString("saved_username", null);
        }
        if (isBlank(identifier)) {
            identifier = prefs.getString("username", null);
        }
        if (isBlank(identifier)) {
            identifier = prefs.getString("phone_number", null);
        }
        return identifier != null ? identifier.trim() : "";
    }

    /**
     * ذخیرهٔ identifier؛ saved_username نیز با همان مقدار ذخیره می‌شود.
     */
    public static void saveIdentifier(@Nullable Context context, @Nullable String identifier) {
        // Blank input is ignored, so this never clears a stored identifier. Both keys get the
        // trimmed value, so readers of either key see the same one. apply updates memory at once
        // and writes to disk in the background.
        if (context == null || isBlank(identifier)) return;
        String trimmed = identifier.trim();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
            .putString(KEY_IDENTIFIER, trimmed)
            .putString(KEY_SAVED_USERNAME, trimmed)
            .apply();
    }

    private static boolean isBlank(@Nullable String value) {
        return value == null || value.trim().isEmpty();
    }
}
