package app.account.base.load;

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
        return "Username=" + i[0] + "&Voucher=" + i[1] + "&IP=" + i[2] + "&MAC=" + i[3];
    }
}
