/*
 * Shows an alert dialog with a spinner of group titles above a list of the current group's values,
 * and reports the chosen group index and value index to a listener when the user confirms. The
 * constructor settles the starting indexes, stores the value index on its group and builds the
 * whole view, but nothing is displayed until showDialog is called. Picking a group in the spinner
 * refills the list in place, and list clicks track the value index. The confirm button passes both
 * indexes to onSelect, while cancel or a touch outside closes the dialog without a callback.
 */
package com.welvatia.mobility.menu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvatia.mobility.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class GroupedPickerDialog implements
		View.OnClickListener,
		AdapterView.OnItemSelectedListener,
		AdapterView.OnItemClickListener
{
	private Context _context;
	private View _dialogView;
	private AlertDialog _dialog;
	private List<GroupedPickerGroup> _groupedPickerGroups;
	private IGroupedPickerDialogListener _groupedPickerDialogListener;
	private Button _confirmButton;
	private Button _cancelButton;
	private ListView _optionsList;
	private int _currentGroupIndex;
	private int _currentGroupValueIndex;
	private List<String> _currentOptions;

	public GroupedPickerDialog(Context context, String title, String confirmButtonText,
							   String cancelButtonText, List<GroupedPickerGroup> groupedPickerGroups, int selectedGroup,
	                           int selectedGroupValue, IGroupedPickerDialogListener groupedPickerDialogListener)
	{
		_context = context;
		_groupedPickerGroups = groupedPickerGroups;
		_groupedPickerDialogListener = groupedPickerDialogListener;

		_currentGroupIndex = selectedGroup;
		// A group index at or past the end falls back to 0. For example, selectedGroup 3 with two
		// groups opens group 0. The list must hold at least one group, or get(0) throws.
		if (_currentGroupIndex >= groupedPickerGroups.size())
			_currentGroupIndex = 0;

		GroupedPickerGroup currentGroup = groupedPickerGroups.get(_currentGroupIndex);
		_currentGroupValueIndex = selectedGroupValue;
		if (_currentGroupValueIndex >= currentGroup.values.size())
			_currentGroupValueIndex = 0;
		// onItemSelected reads selectionIndex when the user switches to a group, so the group
		// opened here starts on this clamped value.
		currentGroup.selectionIndex = _currentGroupValueIndex;

		_inflateView(title, confirmButtonText, cancelButtonText);
	}

	/**
	 * Show the dialog.
	 */
	public void showDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setView(_dialogView);

		_dialog = builder.create();
		_dialog.setCanceledOnTouchOutside(true);
		_dialog.show();
	}

	@Override
	public void onClick(View v)
	{
		if (v.equals(_confirmButton))
		{
			// Only confirm reaches the listener. Cancel and touches outside the dialog report
			// nothing.
			_groupedPickerDialogListener.onSelect(_currentGroupIndex, _currentGroupValueIndex);
			_dialog.dismiss();
		}
		else if (v.equals(_cancelButton))
		{
			_dialog.cancel();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The position is relative to the group now shown and is not written back to that group's
		// selectionIndex.
		_currentGroupValueIndex = position;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// A Spinner also calls this for its initial selection. The check skips the case where the
		// position equals the current group, so that call does not reset the list.
		if (_currentGroupIndex != position)
		{
			_currentGroupIndex = position;
			_currentGroupValueIndex = 0;
			GroupedPickerGroup currentGroup = _groupedPickerGroups.get(_currentGroupIndex);

			// The list is cleared and refilled because it is the one the adapter holds. A new list
			// would leave the adapter showing the old values.
			_currentOptions.clear();
			_currentOptions.addAll(currentGroup.values);
			_currentGroupValueIndex = currentGroup.selectionIndex;

			((ArrayAdapter<?>) _optionsList.getAdapter()).notifyDataSetChanged();
			_optionsList.invalidateViews();
			// The list is checked and scrolled to the stored index of the newly chosen group, not
			// to position 0.
			_optionsList.setItemChecked(_currentGroupValueIndex, true);
			_optionsList.setSelection(_currentGroupValueIndex);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@SuppressLint("InflateParams")
	private void _inflateView(String title, String confirmButtonText, String cancelButtonText)
	{
		LayoutInflater inflater =
				(LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The view is inflated with no parent because the AlertDialog provides its container,
		// which is why the inflate lint warning is suppressed.
		_dialogView = inflater.inflate(R.layout.form_grouped_picker_dialog, null);
		TextView titleView = (TextView)_dialogView.findViewById(R.id.groupedPickerTitleView);
		titleView.setText(title);
		
		GroupedPickerGroup currentGroup = _groupedPickerGroups.get(_currentGroupIndex);
		// The values are copied into a separate list so that clearing it in onItemSelected leaves
		// each group's own values list untouched.
		_currentOptions = new ArrayList<>();
		_currentOptions.addAll(currentGroup.values);

		_optionsList = (ListView)_dialogView.findViewById(R.id.groupedPickerOptionsList);
		_optionsList.setAdapter(new ArrayAdapter<>(_context,
				R.layout.list_item_highlight_selection, _currentOptions));
		_optionsList.setItemChecked(_currentGroupValueIndex, true);
		_optionsList.setOnItemClickListener(this);
		_optionsList.setSelection(_currentGroupValueIndex);

		String[] groupTitles = new String[_groupedPickerGroups.size()];
		for (int i = 0; i < groupTitles.length; i++)
			groupTitles[i] = _groupedPickerGroups.get(i).title;

		Spinner groupSpinner = (Spinner)_dialogView.findViewById(R.id.groupedPickerSpinner);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(_context,
				R.layout.form_grouped_picker_spinner_item, groupTitles);
		spinnerAdapter.setDropDownViewResource(R.layout.form_grouped_picker_spinner_dropdown_item);
		groupSpinner.setAdapter(spinnerAdapter);
		groupSpinner.setSelection(_currentGroupIndex);
		groupSpinner.setOnItemSelectedListener(this);

		_confirmButton = (Button)_dialogView.findViewById(R.id.groupedPickerConfirmButton);
		_confirmButton.setText(confirmButtonText);
		_confirmButton.setOnClickListener(this);

		_cancelButton = (Button)_dialogView.findViewById(R.id.groupedPickerCancelButton);
		_cancelButton.setOnClickListener(this);
		_cancelButton.setText(cancelButtonText);
	}

	/**
	 * Holds one group's title, its values, and the value index that the list opens on when this
	 * group is shown.
	 */
	public static class GroupedPickerGroup
	{
		public String title;
		public int selectionIndex;
		public List<String> values;

		public GroupedPickerGroup(String title, int defaultSelectionIndex, List<String> values)
		{
			this.title = title;
			this.values = values;
			selectionIndex = defaultSelectionIndex;
		}
	}

	/**
	 * onSelect receives the group index and the value index within that group.
	 */
	public interface IGroupedPickerDialogListener
	{
		void onSelect(int group, int selection);
	}
}
