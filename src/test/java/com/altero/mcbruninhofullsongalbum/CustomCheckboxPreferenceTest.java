/*
 * Inflates CustomCheckboxPreference's own layout and widget layout as a preference screen would,
 * then binds it through a test view holder. It checks that the title starts limited to one line
 * and allows more after binding, with the title text set. It also checks that binding a plain
 * FrameLayout with no title view runs without an exception.
 */
package com.altero.mcbruninhofullsongalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
	@Test
	public void titleWrapsWhenBoundAndALayoutWithoutTitleBinds() {
		// PreferenceThemeOverlay supplies the theme attributes that the preference layouts resolve
		// when inflated.
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.PreferenceThemeOverlay);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("A title long enough to need a second line on a narrow screen");
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup layout = (ViewGroup) inflater.inflate(preference.getLayoutResource(), null);
		// The checkbox widget goes into widget_frame, as the support library does before binding.
		inflater.inflate(preference.getWidgetLayoutResource(), (ViewGroup) layout.findViewById(android.R.id.widget_frame));
		TextView title = layout.findViewById(android.R.id.title);
		assertEquals(1, title.getMaxLines());

		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(layout));
		assertTrue(title.getMaxLines() > 1);
		assertEquals(preference.getTitle(), title.getText().toString());

		// A holder with no title view: passing means onBindViewHolder copes with a missing title
		// rather than throwing.
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(context)));
	}
}
