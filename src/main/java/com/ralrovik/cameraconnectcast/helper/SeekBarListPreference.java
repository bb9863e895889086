/*
 * A ListPreference whose entry is chosen with a SeekBar, where the bar's progress is an index into
 * the entries. Moving the bar shows that entry's label in valueText, and a click stores the entry
 * at the current progress as the value.
 */
package com.ralrovik.cameraconnectcast.helper;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarListPreference extends ListPreference
										   implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
	private TextView valueText;
	private SeekBar  seekBar;

	private CharSequence getEntryAt (int progress)
	{
		CharSequence [] entries = getEntries ();
		// Negative progress or missing entries give null. Progress past the last entry throws
		// ArrayIndexOutOfBoundsException, so the bar's maximum must stay below the entry count.
		return (progress >= 0 && entries != null) ? entries[progress] : null;
	}

	@Override
	public void onClick (View view)
	{
		// The value is stored only when this preference persists; otherwise the click changes
		// nothing.
		if (shouldPersist ())
			setValueIndex (seekBar.getProgress ());
	}

	@Override
	public void onProgressChanged (SeekBar seek, int progress, boolean byUser)
	{
		CharSequence text = getEntryAt (progress);

		valueText.setText (text);
	}

	@Override
	public void onStartTrackingTouch (SeekBar seek)
	{
	}

	@Override
	public void onStopTrackingTouch (SeekBar seek)
	{
	}

	protected SeekBarListPreference(Context context)
	{
		super(context);
	}

	public SeekBarListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

}
