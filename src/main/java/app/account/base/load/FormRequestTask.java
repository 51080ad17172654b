package app.account.base.load;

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
        return "Username=" + i[0] + "&Amount=" + i[1] + "&IP=" + i[2] + "&MAC=" + i[3];
    }
}
