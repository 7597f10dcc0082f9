/*
 * Shows a date picker dialog. It starts 30 years before today, or at the given day, month and year
 * strings, where the month is 1-based and converted to 0-based. The host activity must implement
 * OnDateSetListener, or the cast in onCreateDialog throws.
 */
package com.calnemex.amoureuxv2.objects;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.calnemex.amoureuxv2.R;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment{
	int mYear;
	int mMonth;
	int mDay;
		
	public DatePickerFragment() {
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR) - 30;
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
	}
	public DatePickerFragment(String cday, String cmonth, String cyear) {
		mYear = Integer.parseInt(cyear);
		mMonth = Integer.parseInt(cmonth)-1;
		mDay = Integer.parseInt(cday);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DatePickerDialog dpd = new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener)getActivity(), mYear, mMonth, mDay);
		// The positive button reuses the dialog itself as its click listener.
		dpd.setButton(DatePickerDialog.BUTTON_POSITIVE, getText(R.string.ok), dpd);
		return dpd;
	}
}
