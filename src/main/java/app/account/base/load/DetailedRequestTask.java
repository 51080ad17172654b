/*
 * Gives PortalRequestTask the detailed top-up endpoint and a five-field form body, which is posted
 * with the stored key.
 */
package app.account.base.load;

import android.net.Uri;

import com.alvalix.my.activity.MainActivity;

/**
 * A peak or off-peak top-up. Inputs: username, amount, device IP, peak flag "1"/"0", MAC.
 */
public class DetailedRequestTask extends PortalRequestTask {
    public DetailedRequestTask(MainActivity activity) {
        super(activity, "https://apps.isp.example/android/v204/app/topupdetailed.php");
    }

    @Override
    public String buildRequestBody(String[] i) {
        // Inputs are read by position and each is URL-encoded. The peak flag is sent exactly as
        // given.
        return "Username=" + Uri.encode(i[0]) + "&Amount=" + Uri.encode(i[1])
                + "&IP=" + Uri.encode(i[2]) + "&Peak=" + Uri.encode(i[3]) + "&MAC=" + Uri.encode(i[4]);
    }
}
