/*
 * Checks MainActivity's drawer screens against the portal's test accounts. open clears
 * preferences, signs in and taps a drawer entry by position. screen reads every visible text in
 * the content frame, so whole screens are compared as lists. Due dates are computed from today's
 * date, so the colour rules hold on whatever day the tests run.
 */
package com.alvalix.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.alvalix.my.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class AccountScreensTest extends AppTest {

    private static MainActivity open(String user, String password, int entry) {
        // Clearing preferences drops any stored session, so LoginActivity shows the form instead
        // of skipping it.
        prefs().edit().clear().commit();
        MainActivity main = signIn(user, password).get();
        tap(main, entry);
        return main;
    }

    private static void tap(MainActivity main, int entry) {
        ListView drawer = main.findViewById(R.id.drawer_list);
        // The child view is passed along with its position and id, so the drawer's click listener
        // receives a normal item click.
        drawer.performItemClick(drawer.getChildAt(entry), entry, entry);
        // A condition that is always true still idles the main looper once, which lets the new
        // screen lay out.
        waitFor(() -> true);
    }

    private static List<String> screen(MainActivity main) {
        return texts(main.findViewById(R.id.content_frame));
    }

    /**
     * Formats the date the given number of days from today as dd-MMM-yy with English month names,
     * matching the due-date text.
     */
    private static String due(int days) {
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("dd-MMM-yy", Locale.ENGLISH));
    }

    /**
     * Reads the text colour of the due-date field that the colour assertions compare.
     */
    private static int dueColour(MainActivity main) {
        return ((TextView) main.findViewById(R.id.TextView055)).getCurrentTextColor();
    }

    @Test
    public void detailsShowTheTitleCasedNameAndTheAccountFields() {
        MainActivity main = open("mary.oneil@isp.example", "prepay123", 0);
        // The full name is shown title-cased, and the other fields appear in the order of the
        // layout labels.
        assertEquals(Arrays.asList("Name", "Mary-ann O'neil", "Email", "mary.oneil@isp.example", "Phone 1",
                "Connect Prepay 10GB", "Phone 2", "Active", "Phone 3", "mary.oneil@mail.example"), screen(main));
        // Each pair is a raw fullname and its expected display. Only a letter at the start of a
        // word is upper-cased; the rest of the word is lowered, even after an apostrophe or a
        // digit; tabs and double spaces are kept.
        String[][] names = {{"LEE WONG", "Lee Wong"}, {" ANNE  MARIE\tSMITH", " Anne  Marie\tSmith"},
                {"D'ARCY 3RD", "D'arcy 3rd"}};
        for (String[] name : names) {
            // The stored row is changed and the entry tapped again, so the assertion checks that
            // the screen reads the database.
            app().database.getWritableDatabase().execSQL("update userdetails set fullname = ?", new Object[] {name[0]});
            tap(main, 0);
            assertEquals(name[1], screen(main).get(1));
        }
    }

    @Test
    public void creditShowsTheFiveCreditFields() {
        MainActivity main = open("tom.baker@isp.example", "baker1414", 2);
        // Outstanding and normal balance are compared with the stored values rather than with
        // fixed amounts.
        Cursor row = app().database.getReadableDatabase().rawQuery("select available, used from creditinfo", null);
        row.moveToFirst();
        assertEquals(Arrays.asList("Credit from", "100200305", "Initial credit", "$ 500.00", "Credits outstanding",
                "$ " + row.getString(0), "Normal balance", "$ " + row.getString(1), "Provider balance", "$ 100.00"),
                screen(main));
        row.close();
    }

    @Test
    public void billingShowsTheBillAndDownloadsIt() {
        MainActivity main = open("kate.miller@isp.example", "kate2020", 3);
        assertEquals(Arrays.asList("Current bill", "$ 49.95", "Credit", "$ 54.95", "Due date", due(10), "Download bill"),
                screen(main));
        // Ten days before the due date the field shows #adff2f.
        assertEquals(Color.parseColor("#adff2f"), dueColour(main));
        main.findViewById(R.id.btnGetBill).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request is queued, for the account's bill group and account number.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("https://apps.telco.example/android/v203/app/bill.php?BILLGROUPID=BG7008&ACCOUNTNO=100200308",
                request.getUri().toString());
        assertEquals("TelcoBill_" + new SimpleDateFormat("MMM_yyyy").format(new Date()) + ".pdf", request.getTitle());
        assertEquals("kate.miller@isp.example", request.getDescription());
        assertEquals("Download has started.", ShadowToast.getTextOfLatestToast());

        // For this account the click brings up a dialog instead of a download, and the request
        // count stays at one.
        main = open("sam.taylor@isp.example", "unl114", 2);
        assertEquals("$ 79.00", screen(main).get(1));
        main.findViewById(R.id.btnGetBill).performClick();
        assertEquals("Sorry the bill download is not available at this point of time, please try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, downloads.getRequestCount());

        // a device whose download service is missing: the progress dialog still closes
        main = open("kate.miller@isp.example", "kate2020", 3);
        ((ShadowContextImpl) Shadow.extract(main.getBaseContext())).removeSystemService(Context.DOWNLOAD_SERVICE);
        // With no download service, the click ends in the generic error toast.
        main.findViewById(R.id.btnGetBill).performClick();
        assertEquals("Something went wrong, please try again later.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dueDateColourFollowsTheDaysLeft() {
        MainActivity main = open("john.smith@isp.example", "peak2020", 3);
        // Two days before the due date gives #ffa500; three days past it gives #ff0000.
        assertEquals(due(2), screen(main).get(5));
        assertEquals(Color.parseColor("#ffa500"), dueColour(main));
        main = open("lee.wong@isp.example", "offer777", 3);
        assertEquals(due(-3), screen(main).get(5));
        assertEquals(Color.parseColor("#ff0000"), dueColour(main));
    }
}
