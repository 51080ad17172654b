/*
 * Dialog button listener that takes no action; the dialog's own button handling still dismisses
 * it.
 */
package app.billing.fragments;

import android.content.DialogInterface;

public class BillDialogClickListener implements DialogInterface.OnClickListener {
	public BillDialogClickListener(BillingFragment fragment) {}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
