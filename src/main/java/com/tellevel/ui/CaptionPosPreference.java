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
 * Dialog preference that stores a caption offset in pixels as a string. The seek bar value becomes
 * the caption preview's bottom padding.
 */
public class CaptionPosPreference extends DialogPreference {

	private int mPos = 20;

	private TextView mCaption;
	private TextView mCaptionPosText;
	private SeekBar mCaptionSeekBar;

	private int mMaxHeight = 100;

	private String mValue;
	private String mSummary;

	public CaptionPosPreference(Context context) {
		this(context, null);
	}

	public CaptionPosPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only ever raises the seek bar maximum; a height at or below the current 100 is ignored.
	 */
	public void setScreenHeight(int h) {
		if(h > mMaxHeight)
			mMaxHeight = h;
	}

	public void setValue(String value) {
		mValue = value;
		persistString(value);
	}

	@Override
	public CharSequence getSummary() {
		return(
			mSummary == null ? super.getSummary() : mSummary
		);
	}

	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary(summary);
    	// Keeps the local copy in step with the base class so getSummary shows the last summary
    	// set.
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

		// A missing or non-numeric stored value starts the seek bar at 0.
		int pos = 0;
		try {
			pos = Integer.parseInt(mValue);
		} catch(NumberFormatException e) {
		}

		View d = View.inflate(getContext(), R.layout.captionpos, null);
		builder.setIcon(android.R.drawable.ic_dialog_info)
			   .setTitle(R.string.caption_pos_title)
			   .setView(d);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads the seek bar before the base onClick, which records the positive result
				// that onDialogClosed uses to save mPos.
				mPos = mCaptionSeekBar.getProgress();
				CaptionPosPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});

		mCaption = (TextView) d.findViewById(R.id.textCaption);
		mCaptionPosText = (TextView) d.findViewById(R.id.textCaptionSize);

		mCaptionSeekBar = (SeekBar) d.findViewById(R.id.seekBarSize);
		
		if(mCaptionSeekBar != null) {
			mCaptionSeekBar.setOnSeekBarChangeListener(mChangeCaptionPosListener);
			// The maximum must be set before the progress, or a saved value above the old maximum
			// would be clamped.
			mCaptionSeekBar.setMax(mMaxHeight);
			mCaptionSeekBar.setProgress(pos);
		}
		updateCaptionPos(pos);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if(positiveResult && mPos >= 0) {
			String value = String.valueOf(mPos);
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
		// Restores the stored string when there is one; otherwise persists the XML default, which
		// may be null.
		setValue(restoreValue ? getPersistedString(mValue) : (String) defaultValue);
	}

	// Used to set data when screen rotates and when data is saved.
	private static class SavedState extends Preference.BaseSavedState {
		String value;

		// The superclass Preference will save and return the actual preference data
		public SavedState(Parcel source) {
			super(source);
			value = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(value);
		}

		// Called from onSaveInstanceState to wrap the superclass state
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

	// Save the current value when the preference isn't persisted.
	// Combined with onRestoreInstanceState, allows to persist the data after screen rotation.
	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.value = getValue();
		return myState;
	}

	// Restore this Preference info after screen rotation
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setValue(myState.value);
	}

	protected void updateCaptionPos(int pos) {
		if(mCaption != null) {
			// mPos also tracks dragging, so cancelling the dialog leaves it at the last preview
			// value; it is only saved on OK.
			mPos = pos;
			mCaptionPosText.setText(String.valueOf(mPos));
			mCaption.setPadding(
				mCaption.getPaddingLeft(), mCaption.getPaddingTop(),
				mCaption.getPaddingRight(), mPos
			);
		}
	}

	private SeekBar.OnSeekBarChangeListener mChangeCaptionPosListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			updateCaptionPos(progress);
		}
	};
}
