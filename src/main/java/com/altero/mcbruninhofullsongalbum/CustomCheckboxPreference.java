/*
 * Behaves as a normal checkbox preference, except that after each bind its title may wrap onto
 * several lines instead of being cut to one.
 */
package com.altero.mcbruninhofullsongalbum;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// The title is looked up by the platform id; if the bound layout has no such view, the
		// line setting is skipped.
		TextView title = (TextView) holder.findViewById(android.R.id.title);
		if (title != null) {
			title.setSingleLine(false);
		}
	}

}
