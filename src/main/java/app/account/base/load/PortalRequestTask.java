/*
 * Runs one form POST off the main thread and reports the result as a coloured toast. Subclasses
 * supply only the endpoint and buildRequestBody. doInBackground joins these with the API key read
 * at construction and passes them to post, and onPostExecute reads the JSON RESPONSE object back
 * on the main thread. The sign-in task also calls post directly, so post's "error" answer is
 * shared by both paths.
 */
package app.account.base.load;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.alvalix.my.activity.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * Posts one top-up request to the portal, then closes the activity's processing dialog and shows
 * the portal's answer: blue when it was applied, red when it was refused or the network failed.
 */
public abstract class PortalRequestTask extends AsyncTask<String, Void, String> {
    public MainActivity activity;
    public String url;
    public String apiKey;

    public PortalRequestTask(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The key is read once, when the task is built, so a key saved later is not sent by this
        // instance. When no key is stored, the default is sent instead.
        apiKey = prefs.getString("key", "");
    }

    /**
     * Receives the execute() arguments unchanged and must return a form body whose values are
     * already URL-encoded.
     */
    public abstract String buildRequestBody(String[] inputs);

    @Override
    public String doInBackground(String... inputs) {
        return post(url, buildRequestBody(inputs), apiKey);
    }

    /**
     * Posts the form body with the "key" header, in the style of the app's other tasks, and
     * returns the answer, or "error" when the portal can't be reached.
     */
    public static String post(String url, String body, String apiKey) {
        DefaultHttpClient client = null;
        try {
            HttpPost post = new HttpPost(url);
            StringEntity entity = new StringEntity(body, "UTF-8");
            entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
            // Turns off Expect: 100-continue, so the body goes out with the headers instead of
            // waiting for the server to agree.
            post.getParams().setParameter("http.protocol.expect-continue", false);
            post.setEntity(entity);
            post.setHeader("key", apiKey);
            client = new DefaultHttpClient();
            // Both the read timeout and the connect timeout are 30000 ms. A portal that never
            // answers therefore ends in "error" after about 30 seconds at either stage.
            HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
            HttpResponse response = client.execute(post);
            InputStream in = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops the line breaks, so a multi-line answer is joined into one string
            // before it is parsed as JSON.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } catch (Exception e) {
            return "error";
        } finally {
            // The finally block runs after the return value is computed, so the connection manager
            // is shut down on success and on failure alike.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }

    @Override
    public void onPostExecute(String result) {
        if (activity.processingDialog != null) {
            activity.processingDialog.dismiss();
        }
        // These defaults stay in place for "error", for text that is not JSON and for a missing
        // RESPONSE. Example: {"RESPONSE":{"INDICATOR":"S","MESSAGE":"Done"}} shows "Done" in blue,
        // while INDICATOR "F" shows its MESSAGE in red.
        String message = "Something went wrong, please try again later";
        String color = "#990000";
        try {
            JSONObject answer = new JSONObject(result).getJSONObject("RESPONSE");
            message = answer.optString("MESSAGE", message);
            if (answer.optString("INDICATOR").equals("S")) {
                color = "#0A5F95";
            }
        } catch (Exception e) {
        }
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        // The default toast view is recoloured in place: the background comes from the chosen
        // colour and the message text is made white.
        toast.getView().setBackgroundColor(Color.parseColor(color));
        TextView text = (TextView) toast.getView().findViewById(android.R.id.message);
        text.setTextColor(Color.WHITE);
        toast.show();
    }
}
