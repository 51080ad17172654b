/*
 * Checks for a stored session and otherwise signs the user in. onCreate tests the "status"
 * preference first. A click checks the fields and starts LoginTask with the username, the password
 * and the Wi-Fi MAC. LoginTask posts these through PortalRequestTask.post. On an "S" answer it
 * saves the encoded username, the returned key and the session flag, adds a device account, and
 * moves on to LoadingActivity.
 */
package com.alvalix.my.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvalix.my.R;

import app.account.base.load.PortalRequestTask;

import org.json.JSONObject;

/**
 * The launcher. A stored session goes straight on to LoadingActivity; otherwise the sign-in form
 * posts the credentials to the portal and stores the session it answers with.
 */
public class LoginActivity extends Activity {
    public EditText usernameText;
    public EditText passwordText;
    /**
     * Holds the trimmed username from the last click, so onPostExecute stores and registers the
     * same value that was sent.
     */
    public String username = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getString("status", "").equals("loggedin")) {
            Intent intent = new Intent(this, LoadingActivity.class);
            // The "userlogged" extra marks a returning session. A fresh sign-in starts
            // LoadingActivity without it.
            intent.putExtra("userlogged", "yes");
            startActivity(intent);
            finish();
            // Returning before setContentView means the login layout is never inflated on this
            // path.
            return;
        }

        setContentView(R.layout.activity_login);
        usernameText = (EditText) findViewById(R.id.username);
        passwordText = (EditText) findViewById(R.id.password);
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the username is trimmed. The password is sent exactly as typed, spaces
                // included.
                username = usernameText.getText().toString().trim();
                String password = passwordText.getText().toString();
                if (username.length() == 0 || password.length() == 0) {
                    showToast("Please fill in all fields", "#990000");
                } else {
                    new LoginTask().execute(username, password, getMacAddress());
                }
            }
        });
    }

    /**
     * Returns whatever the current Wi-Fi connection info reports, or the fixed fallback address if
     * the lookup throws.
     */
    public String getMacAddress() {
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            return wifiManager.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return "00:00:00:00:00:00";
        }
    }

    /**
     * Shows a short toast with a coloured background and white text. The colour goes through
     * Color.parseColor, so it must be a form that method accepts, such as "#990000".
     */
    public void showToast(String message, String color) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.getView().setBackgroundColor(Color.parseColor(color));
        TextView text = (TextView) toast.getView().findViewById(android.R.id.message);
        text.setTextColor(Color.WHITE);
        toast.show();
    }

    public class LoginTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... inputs) {
            // No key exists before sign-in, so the key header is sent empty.
            return PortalRequestTask.post("https://apps.isp.example/android/v204/portal/login.php",
                    "Username=" + Uri.encode(inputs[0]) + "&Password=" + Uri.encode(inputs[1])
                            + "&MAC=" + Uri.encode(inputs[2]), "");
        }

        @Override
        public void onPostExecute(String result) {
            // "error" is the answer post gives when the portal can't be reached or the request
            // fails.
            if (result.equals("error")) {
                showToast(getString(R.string.networkerror), "#990000");
                return;
            }
            try {
                // A body that isn't JSON, or has no RESPONSE object, throws and ends in the catch
                // below as a network-error toast.
                JSONObject answer = new JSONObject(result).getJSONObject("RESPONSE");
                if (!answer.optString("INDICATOR").equals("S")) {
                    showToast(answer.optString("MESSAGE"), "#990000");
                    return;
                }
                SharedPreferences.Editor editor = PreferenceManager
                        .getDefaultSharedPreferences(LoginActivity.this).edit();
                // The username is stored Base64-encoded without line wrapping. ServiceUpdate
                // decodes it before use.
                editor.putString("username", Base64.encodeToString(username.getBytes("UTF-8"), Base64.NO_WRAP));
                editor.putString("key", answer.optString("KEY"));
                // The value "loggedin" is what onCreate and ServiceUpdate check to skip the form.
                editor.putString("status", "loggedin");
                editor.commit();
                // The account is added under the typed username with no password. If this throws,
                // the preferences already committed above stay saved, but this screen remains open
                // with the network-error toast.
                AccountManager.get(LoginActivity.this)
                        .addAccountExplicitly(new Account(username, "com.alvalix.my"), null, null);
            } catch (Exception e) {
                showToast(getString(R.string.networkerror), "#990000");
                return;
            }
            // Reached only after the session has been saved. finish takes the form off the back
            // stack, so Back doesn't return to it.
            startActivity(new Intent(LoginActivity.this, LoadingActivity.class));
            finish();
        }
    }
}
