package app.account.base.load;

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
        return "Username=" + i[0] + "&Amount=" + i[1] + "&IP=" + i[2] + "&Peak=" + i[3] + "&MAC=" + i[4];
    }
}
