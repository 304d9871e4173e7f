package com.example.tarbiatbadani;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Registers a user on the replacement server (birth date only, no height or weight yet). */
final class TestAccounts {

    private TestAccounts() {}

    static String register(String username) throws Exception {
        String phone = String.format("0912%07d", Math.abs(username.hashCode()) % 10_000_000);
        String body = "username=" + URLEncoder.encode(username, "UTF-8") + "&phone_number=" + phone
                + "&birth_date=1950-01-01&password=secret1&confirm_password=secret1";
        HttpURLConnection conn = (HttpURLConnection) new URL("https://fitness-api.example/api/register.php").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes("UTF-8"));
        }
        if (conn.getResponseCode() != 200) throw new IllegalStateException("register " + username + ": " + conn.getResponseCode());
        return username;
    }
}
