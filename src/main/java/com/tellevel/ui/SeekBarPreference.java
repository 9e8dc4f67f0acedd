/*
 * The value is kept in mValue and persisted as a string by setValue; onSetInitialValue loads it
 * from storage or from the XML default, which onGetDefaultValue reads as a string. Opening the
 * dialog parses mValue, falling back to mSize (20 at first) when that fails, and sets the seek bar
 * to the size minus 14. Moving the bar calls updateCaptionSize, which keeps mSize equal to the
 * size shown; OK keeps that mSize, and onDialogClosed persists it if the change listener agrees.
 * When the preference is not persistent, the value survives rotation through SavedState.
 */
package com.tellevel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellevel.soulmoviepro.R;

/**
 * Dialog preference that stores the caption text size as a string, between CAPTION_SIZE_MIN and
 * CAPTION_SIZE_MAX (14 to 60, as in EditPreferences). The seek bar shows it minus the minimum, and
 * the sample caption takes the size being set.
 */
public class SeekBarPreference extends DialogPreference {

	public static final int CAPTION_SIZE_MIN = 14;
	public static final int CAPTION_SIZE_MAX = 60;

	private int mSize = 20;

	private TextView mCaption;
	private TextView mCaptionSize;
	private SeekBar mCaptionSeekBar;

	private String mValue;
	private String mSummary;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setValue(String value) {
		mValue = value;
		persistString(value);
	}

	@Override
	public CharSequence getSummary() {
		// A summary set through setSummary takes precedence over the one super gives.
		return(
			mSummary == null ? super.getSummary() : mSummary
		);
	}

	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary(summary);
    	// A null summary clears the stored one, so getSummary falls back to super's.
    	if ((summary == null) && (mSummary != null)) {
    		mSummary = null;
    	} else if ((summary != null) && !summary.equals(mSummary)) {
			mSummary = summary.toString();
		}
	}

	public String getValue() {
		return mValue;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		int size = mSize;
		try {
			// A null or non-numeric value throws here and the size stays mSize; a value of "30"
			// becomes progress 16.
			size = Integer.parseInt(mValue);
		} catch(NumberFormatException e) {
		}
		size -= CAPTION_SIZE_MIN;

		View d = View.inflate(getContext(), R.layout.captionsize, null);
		builder.setIcon(android.R.drawable.ic_dialog_info)
			   .setTitle(R.string.caption_dlg_title)
			   .setView(d);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Progress 0 to 46 maps back to 14 to 60; passing BUTTON_POSITIVE to onClick makes
				// the close count as a positive result, so onDialogClosed stores mSize.
				mSize = mCaptionSeekBar.getProgress() + CAPTION_SIZE_MIN;
				SeekBarPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});

		mCaption = (TextView) d.findViewById(R.id.textCaption);
		mCaptionSize = (TextView) d.findViewById(R.id.textCaptionSize);
		mCaptionSeekBar = (SeekBar) d.findViewById(R.id.seekBarSize);

		if(mCaptionSeekBar != null) {
			mCaptionSeekBar.setOnSeekBarChangeListener(mChangeCaptionSizeListener);
			// The bar covers 0 to 46, one step per text size.
			mCaptionSeekBar.setMax(CAPTION_SIZE_MAX - CAPTION_SIZE_MIN);
			mCaptionSeekBar.setProgress(size);
		}
		// Called directly, so the label and sample show the size even when the bar is absent or
		// its progress does not change.
		updateCaptionSize(size);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if(positiveResult) {
			String value = String.valueOf(mSize);
			// When the listener returns false, the stored value stays as it was.
			if(callChangeListener(value)) {
				setValue(value);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// restoreValue reads the persisted string, using the current mValue (null at first) as its
		// fallback; otherwise the XML default is used.
		setValue(restoreValue ? getPersistedString(mValue) : (String) defaultValue);
	}

	// Used to set data when screen rotates and when data is saved.
	private static class SavedState extends Preference.BaseSavedState {
		String value;

		public SavedState(Parcel source) {
			super(source);
			value = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(value);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR =
			new Parcelable.Creator<SavedState>() {
				@Override
				public SavedState createFromParcel(Parcel in) {
					return new SavedState(in);
				}

				@Override
				public SavedState[] newArray(int size) {
					return new SavedState[size];
				}
			};
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent value is restored from storage, so only the superclass state is saved.
		if (isPersistent()) {
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.value = getValue();
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// A persistent preference saved only super's state, and any state not of this class goes
		// to super unchanged.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setValue(myState.value);
	}

	protected void updateCaptionSize(int size) {
		// Before the dialog's views exist, nothing changes, mSize included; mCaptionSize is
		// assumed to exist whenever mCaption does.
		if(mCaption != null) {
			// size is an offset from the minimum: progress 6 gives 20.
			mSize = CAPTION_SIZE_MIN + size;
			mCaptionSize.setText(String.valueOf(mSize));
			mCaption.setTextSize(mSize);
		}
	}

	private SeekBar.OnSeekBarChangeListener mChangeCaptionSizeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// fromUser is ignored, so setProgress from code also updates the preview.
			updateCaptionSize(progress);
		}
	};
}
