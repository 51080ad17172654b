/*
 * Binds a list of mail maps to mail_row views. The three keys are matched by position to the date,
 * subject and message text views, so changing the order of one array without the other swaps the
 * fields.
 */
package app.account.adapter;

import android.app.Activity;
import android.widget.SimpleAdapter;

import com.alvalix.my.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One mail_row a message: its "Date", "Subject" and "Message".
 */
public class MailAdapter extends SimpleAdapter {
    public MailAdapter(Activity activity, ArrayList<HashMap<String, String>> mails) {
        super(activity, mails, R.layout.mail_row, new String[]{"Date", "Subject", "Message"},
                new int[]{R.id.maildate, R.id.mailsubject, R.id.mailmessage});
    }
}
