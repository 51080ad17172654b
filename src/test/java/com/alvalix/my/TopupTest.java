/*
 * Checks the Top up screen end to end. The topUp helper types and submits an amount. Refusals are
 * read from the status line or the red toast. An accepted top-up is confirmed by the portal's
 * toast and by one more live row in topupbreakdown after a reload, counted before and after by
 * topups. Account types are switched by rewriting the accounttype preference and redrawing
 * fragment 4.
 */
package com.alvalix.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvalix.my.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TopupTest extends AppTest {

    @Test
    public void topUpIsAppliedByThePortal() {
        MainActivity main = signIn("kate.miller@isp.example", "kate2020").get();
        assertEquals("Amount: $ ", text(main, R.id.TextView04));
        int sevenGb = topups("topup", 7);

        main.findViewById(R.id.btnTopup).performClick();
        // A blank amount gets the red toast (#990000); confirmed top-ups use #0A5F95.
        assertToast("Please fill in all fields", "#990000");

        // 2.5 is under this account's $3.00 minimum, so nothing is sent and the status line
        // carries the message. Once 7 is accepted the line is empty.
        assertEquals("Top up amount can not be less than $3.00", topUp(main, "2.5", false));
        assertEquals("", topUp(main, "7", true));
        assertToast("Top up of $7.00 successful", "#0A5F95");

        // After a reload the database holds one more live 7 GB topup row than before.
        reload(main);
        assertEquals(sevenGb + 1, topups("topup", 7));
    }

    @Test
    public void minimumAmountPerAccountType() {
        MainActivity main = signIn("priya.nair@isp.example", "nair8888").get();
        // Each type is tried a cent below its minimum, which is refused locally, and then at the
        // minimum, which is sent; for example POSTPAY14 refuses 10 minus a cent and accepts 10.
        String[][] minimums = {{"POSTPAY14", "10"}, {"POSTPAY27", "5"}, {"POSTPAY28", "5"}, {"POSTPAY36", "5"},
                {"POSTPAY37", "5"}, {"POSTPAY38", "5"}, {"POSTPAY39", "5"}, {"POSTPAY40", "5"}, {"POSTPAY44", "5"},
                {"POSTPAY45", "5"}, {"POSTPAY46", "5"}, {"POSTPAY20", "3"}, {"POSTPAY41", "3"}, {"POSTPAY8", "2"},
                {"POSTPAY9", "2"}};
        for (String[] type : minimums) {
            open(main, type[0]);
            int min = Integer.parseInt(type[1]);
            assertEquals(type[0], "Top up amount can not be less than $" + min + ".00",
                    topUp(main, String.valueOf(min - 0.01), false));
            assertEquals(type[0], "", topUp(main, String.valueOf(min), true));
            assertEquals(type[0], "Top up of $" + min + ".00 successful", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void prepayPlanRedeemsVoucherWithoutMinimum() {
        MainActivity main = signIn("mary.oneil@isp.example", "prepay123").get();
        assertEquals("Voucher No.", text(main, R.id.TextView04));
        int tenGb = topups("Prepaid Topup", 10);
        // The voucher number goes in the amount field, and one more live Prepaid Topup row of 10
        // GB appears after the reload.
        topUp(main, "33334444", true);
        assertToast("Voucher 33334444 redeemed: 10 GB added", "#0A5F95");
        reload(main);
        assertEquals(tenGb + 1, topups("Prepaid Topup", 10));

        open(main, "POSTPAY8");
        assertEquals("", topUp(main, "1", true));
        assertToast("Invalid voucher", "#990000");
    }

    @Test
    public void offPeakTopUpNeedsFourDollarsOnlyOnPostpay5() {
        MainActivity main = signIn("john.smith@isp.example", "peak2020").get();
        Spinner period = main.findViewById(R.id.spinner1222);
        int offPeak = topups("Off-Peak", 4);
        int peak = topups("Peak", 1);
        String roundDollar = "Note : If amount is not in $1 denominations, it will be rounded to the next dollar.";
        assertEquals(roundDollar, text(main, R.id.TextView06));

        // Selection 1 switches the note to $4.00 steps; 3.99 is then refused in the app with a
        // toast and 4 is sent.
        period.setSelection(1);
        waitFor(() -> true);
        assertEquals("Note: If amount is not in $4.00 interval, it will be rounded to the next $4.00.",
                text(main, R.id.TextView06));
        topUp(main, "3.99", false);
        assertToast("Please enter an amount more than $4", "#990000");
        topUp(main, "4", true);
        assertToast("Top up of $4.00 successful", "#0A5F95");

        // Selection 0 brings back the $1 note. The two top-ups leave one more Off-Peak 4 GB row
        // and one more Peak 1 GB row.
        period.setSelection(0);
        waitFor(() -> true);
        assertEquals(roundDollar, text(main, R.id.TextView06));
        topUp(main, "1", true);
        assertToast("Top up of $1.00 successful", "#0A5F95");
        reload(main);
        assertEquals(offPeak + 1, topups("Off-Peak", 4));
        assertEquals(peak + 1, topups("Peak", 1));

        open(main, "POSTPAY4");
        ((Spinner) main.findViewById(R.id.spinner1222)).setSelection(1);
        waitFor(() -> true);
        assertEquals(roundDollar, text(main, R.id.TextView06));
        // no $4 floor in the app; the portal still rounds by the account's own class, PostPay5 off-peak
        topUp(main, "1", true);
        assertToast("Top up of $4.00 successful", "#0A5F95");
    }

    @Test
    public void postpay7SendsTheOfferOrDisablesTheButton() {
        MainActivity main = signIn("lee.wong@isp.example", "offer777").get();
        // This account is offered a fixed deal, which Top up sends with no amount typed.
        assertEquals("Next Top Up will be 5GB for $10", text(main, R.id.TextView16));
        int fiveGb = topups("topup", 5);
        ProgressDialog before = main.processingDialog;
        main.findViewById(R.id.btnTopup).performClick();
        assertNotSame(before, main.processingDialog);
        waitFor(() -> !main.processingDialog.isShowing());
        assertToast("Top up of 5 GB for $10.00 successful", "#0A5F95");
        reload(main);
        assertEquals(fiveGb + 1, topups("topup", 5));

        // the offer's price now exceeds the spare credit, so after a Refresh the button is off
        shadowOf(main).clickMenuItem(R.id.refresh);
        waitFor(() -> "false".equals(prefs().getString("running", "")));
        open(main, "POSTPAY7");
        assertEquals("You do not have credit to topup", text(main, R.id.TextView16));
        assertFalse(main.findViewById(R.id.btnTopup).isEnabled());
    }

    /** Types the amount, taps Top up, and returns the status line (waits for the answer if sent). */
    private static String topUp(MainActivity main, String amount, boolean sent) {
        ((EditText) main.findViewById(R.id.editText1)).setText(amount);
        // Every sent request replaces processingDialog, so a new instance proves a send and an
        // unchanged one proves a local refusal.
        ProgressDialog before = main.processingDialog;
        main.findViewById(R.id.btnTopup).performClick();
        if (sent) {
            assertNotSame(before, main.processingDialog);
            waitFor(() -> !main.processingDialog.isShowing());
        } else {
            waitFor(() -> true);
            assertSame(before, main.processingDialog);
        }
        TextView status = main.findViewById(R.id.TextView16);
        return status == null ? null : status.getText().toString();
    }

    private static void open(MainActivity main, String type) {
        prefs().edit().putString("accounttype", type).commit();
        // Redraws fragment 4 so it reads the account type just stored.
        main.showFragment(4);
        waitFor(() -> true);
    }

    /** Reloads usage as the Data screen's Reload does. */
    private static void reload(MainActivity main) {
        main.refreshUsage();
        waitFor(() -> "false".equals(prefs().getString("runningdata", "")));
    }

    /** Stored live top-ups of that type and size in GB. */
    private static int topups(String type, long gb) {
        // given is stored in bytes at 1073741824 (2^30) per GB. The long multiply keeps 7 GB =
        // 7516192768 from overflowing int, and only rows with expired '0' count.
        Cursor c = app().database.getReadableDatabase().rawQuery(
                "select count(*) from topupbreakdown where type = ? and given = ? and expired = '0'",
                new String[] {type, String.valueOf(gb * 1073741824L)});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void assertToast(String text, String colour) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // Reads the colour from the toast view's background; the view exists because
        // TextToastShadow adds one.
        assertEquals(Color.parseColor(colour),
                ((ColorDrawable) ShadowToast.getLatestToast().getView().getBackground()).getColor());
    }
}
