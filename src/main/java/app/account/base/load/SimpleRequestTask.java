/*
 * Gives PortalRequestTask the voucher endpoint and a four-field form body, which is posted with
 * the stored key.
 */
package app.account.base.load;

import android.net.Uri;

import com.alvalix.my.activity.MainActivity;

/**
 * A prepaid voucher. Inputs: username, voucher number, device IP, MAC.
 */
public class SimpleRequestTask extends PortalRequestTask {
    public SimpleRequestTask(MainActivity activity) {
        super(activity, "https://apps.isp.example/android/v204/app/voucher.php");
    }

    @Override
    public String buildRequestBody(String[] i) {
        // The second input is sent as Voucher, not Amount. Every input is URL-encoded and read by
        // position.
        return "Username=" + Uri.encode(i[0]) + "&Voucher=" + Uri.encode(i[1])
                + "&IP=" + Uri.encode(i[2]) + "&MAC=" + Uri.encode(i[3]);
    }
}
