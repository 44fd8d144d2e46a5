/*
 * Builds, but does not show, a dialog holding a date picker and a time picker preset to a given
 * date. One Calendar is shared by all the listeners. Picker changes write into it and retitle the
 * dialog with the formatted value. The Set button copies the pickers into it and then into the
 * caller's Date. Cancelling notifies the listener.
 */
package com.welvatia.mobility.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.welvatia.mobility.R;
import com.welvatia.mobility.util.DateTimeFormatUtil;

import java.util.Calendar;
import java.util.Date;

public class DateTimePickerDialog {

	public static AlertDialog create(final Context context, final Date defaultDate, final IDatetimePickerListener datetimePickerCallback) {

		LayoutInflater inflater = (LayoutInflater)context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Calendar cal = Calendar.getInstance(); 
		// defaultDate seeds the pickers and is also overwritten on Set, so the caller's Date
		// object changes.
		cal.setTime(defaultDate);
		
		View dialogview = inflater.inflate(R.layout.form_datetime_item, null);
		final DatePicker datePicker = (DatePicker) dialogview.findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker) dialogview.findViewById(R.id.time_picker);
		
		// Follows the device's 12- or 24-hour setting.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(context));

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(dialogview);
		builder.setTitle(DateTimeFormatUtil.getDatetimeFormat(cal.getTime(), context));
		builder.setCancelable(true);

		builder.setPositiveButton(context.getString(R.string.mf_generic_Set), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				// Months are zero-based in both DatePicker and Calendar, so the value passes
				// straight through. Seconds and milliseconds are not set here and keep their
				// values from defaultDate.
				cal.set(datePicker.getYear(),datePicker.getMonth(), datePicker.getDayOfMonth(), 
						timePicker.getCurrentHour(), timePicker.getCurrentMinute());
				defaultDate.setTime(cal.getTime().getTime());
				datetimePickerCallback.onDateSelected(defaultDate);
			}
		});
		
		builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Puts the pickers back to defaultDate before closing, so this dialog instance
				// holds the starting value again.
				cal.setTime(defaultDate);
				// reset time values
				datePicker.updateDate(cal.get(Calendar.YEAR),
						cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH));
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));				
				dialog.dismiss();
				// dismiss does not fire the cancel listener, so onCancel is reported once here.
				// Back-button and outside-touch cancels go through the listener below instead.
				datetimePickerCallback.onCancel();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				datetimePickerCallback.onCancel();
			}
		});
		
		final AlertDialog dialog = builder.create();
		
		// Initialised after the dialog exists because its change listener retitles that dialog.
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 
				cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
					
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						cal.set(year, monthOfYear, dayOfMonth);
						dialog.setTitle(DateTimeFormatUtil.getDatetimeFormat(cal.getTime(), context));
					}
				});	
		
		// Preset before the time listener is attached, so setting the initial hour and minute does
		// not trigger a retitle.
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal.set(Calendar.MINUTE, minute);
				dialog.setTitle(DateTimeFormatUtil.getDatetimeFormat(cal.getTime(), context));
			}
		});
		
		return dialog;
	}

	public interface IDatetimePickerListener{
		/**
		 * Receives the same Date object that was passed to create, now holding the chosen value.
		 */
		public void onDateSelected(Date date);
		public void onCancel();
	}
}
