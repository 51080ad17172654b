/*
 * Gives PortalRequestTask the amount top-up endpoint and a four-field form body, which is posted
 * with the stored key.
 */
package app.account.base.load;

import android.net.Uri;

import com.alvalix.my.activity.MainActivity;

/**
 * A top-up by amount. Inputs: username, amount, device IP, MAC.
 */
public class FormRequestTask extends PortalRequestTask {
    public FormRequestTask(MainActivity activity) {
        super(activity, "https://apps.isp.example/android/v204/app/topup.php");
    }

    @Override
    public String buildRequestBody(String[] i) {
        // Inputs are read by position and each is URL-encoded, so the IP and MAC colons arrive
        // escaped.
        return "Username=" + Uri.encode(i[0]) + "&Amount=" + Uri.encode(i[1])
                + "&IP=" + Uri.encode(i[2]) + "&MAC=" + Uri.encode(i[3]);
    }
}
