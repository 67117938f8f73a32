/*
 * Binds a list of PhoneNumberWithLabel items to rows of a caller-chosen layout. It reuses a
 * recycled row when the list offers one, and fills that row's number and type text views from the
 * item at the requested position.
 */
package com.selrefen.autoredial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows one chooser row a number: the number in R.id.number and its type label in R.id.type.
 */
public class ContactAdapter extends ArrayAdapter<PhoneNumberWithLabel> {
	/**
	 * Inflated for each new row. It is also handed to the ArrayAdapter superclass.
	 */
	private int rowLayout;

	public ContactAdapter(Context context, ArrayList<PhoneNumberWithLabel> phoneNumberWithLabels, int rowLayout) {
		super(context, rowLayout, phoneNumberWithLabels);
		this.rowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// convertView is null when the list has no scrapped row to recycle. Reusing it otherwise
		// avoids inflating one view per item.
		if (row == null) {
			// attachToRoot is false because the ListView adds the returned row itself.
			row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
		}
		PhoneNumberWithLabel phoneNumberWithLabel = getItem(position);
		((TextView) row.findViewById(R.id.number)).setText(phoneNumberWithLabel.number);
		((TextView) row.findViewById(R.id.type)).setText(phoneNumberWithLabel.label);
		return row;
	}
}
