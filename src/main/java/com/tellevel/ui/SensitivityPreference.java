/*
 * Holds a drag sensitivity: the distance a finger must move before one drag step counts. The
 * dialog's seek bar maps progress 0..48 onto 2..50, and updateSensitivity writes that into
 * mTouchSlop as the bar moves. A test area lets the user try the current setting. Touch events
 * pick a drag direction once movement reaches mTouchSlop, and vDragging then turns distance into
 * whole steps added to or taken from a test value. On OK, mTouchSlop is saved as a string through
 * setValue, and SavedState carries the value across recreation when the preference is not
 * persistent.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellevel.soulmoviepro.R;

public class SensitivityPreference extends DialogPreference {

	private TextView mTestValueText;
	private TextView mSensitivityText;
	private SeekBar mSensitivitySeekBar;

	private String mValue;
	private String mSummary;
	
	private View mTestView;
	/**
	 * Set only on ACTION_DOWN, so every distance is measured from the touch-down point, not from
	 * the previous move.
	 */
	private float mLastMotionX = 0;
	private float mLastMotionY = 0;
	/**
	 * 0 means no direction chosen yet; 1 and 2 read vertical movement, 3 reads horizontal
	 * movement.
	 */
	private int mDragMode;
	/**
	 * mDragStartValue is the test value when a drag began and mDragValue is the current one; both
	 * keep their values across drags and dialog openings.
	 */
	private int mDragStartValue = 0;
	private int mDragValue = 0;
	/**
	 * Serves both as the movement threshold and as the step size; it stays 20 until the dialog
	 * sets it.
	 */
	private int mTouchSlop = 20;
	
	public static final int SENSITIVITY_MAX = 50;
	public static final int SENSITIVITY_MIN = 2;
	
	public SensitivityPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void updateTestValue(int value) {
		if(mTestValueText != null) {
			mTestValueText.setText(String.valueOf(value));
		}
	}

	private void vDragStart(int dragMode){
		//動作スタート
		mDragMode = dragMode;
	}

	/**
	 * The sign picks the direction: with start 5, steps 3 and a positive vProgress the result is
	 * 8, otherwise 2.
	 */
	private void dragging(int steps, int vProgress) {
		if (vProgress > 0) {
			mDragValue = mDragStartValue + steps;
		}else {
	 		mDragValue = mDragStartValue - steps;
		}
		updateTestValue(mDragValue);
	}

	/**
	 * Example: slop 20 and a finger 65 px above its down point in mode 1 give 65 / 20 = 3 steps,
	 * and yProgress is positive, so the value rises by 3. In mode 3 the sign is flipped, so moving
	 * right raises it.
	 */
	private void vDragging(int xProgress, int yProgress, int xAbsProgress, int yAbsProgress){
		if(mDragMode == 1){ //縦方向の場合
			//移動量に応じてテスト値を変える
			int value = (yAbsProgress / (mTouchSlop));
			dragging(value, yProgress);
			
		}
		else if(mDragMode == 2){ //縦方向の場合
			//移動量に応じてテスト値を変える
			int value = (yAbsProgress / (mTouchSlop));
			dragging(value, yProgress);
			
		}
		else if(mDragMode == 3){ //横方向の場合
			//移動量に応じてテスト値を変える
			int value = (xAbsProgress / (mTouchSlop));
			dragging(value, -xProgress);
		}
	}

	/**
	 * Runs one last step count from the lift point, then keeps the result as the start for the
	 * next drag and resets the mode. With ACTION_CANCEL (lifted false) there is no lift point, so
	 * the value of the last move is kept.
	 */
	private boolean vDragEnd(boolean lifted, int x, int y){
 		int xProgress = (int)(mLastMotionX - x);
		int yProgress = (int)(mLastMotionY - y);
		int xAbsProgress = Math.abs(xProgress);
		int yAbsProgress = Math.abs(yProgress);
		
		if (lifted)
			vDragging(xProgress, yProgress, xAbsProgress, yAbsProgress);
		
		//ドラッグ開始値を現在の値に更新して終了
		mDragStartValue = mDragValue;
		// Resetting the mode makes the next move past the slop choose a direction afresh.
		mDragMode = 0;

		return false;
	}

	public SensitivityPreference(Context context) {
		this(context, null);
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

		// A null or non-numeric saved value falls back to the minimum, which becomes progress 0; a
		// saved "20" gives progress 18.
		int progress = SENSITIVITY_MIN;
		try {
			progress = Integer.parseInt(mValue);
		} catch(NumberFormatException e) {
		}
		progress -= SENSITIVITY_MIN;

		View d = View.inflate(getContext(), R.layout.sensitivity, null);
		builder.setIcon(android.R.drawable.ic_dialog_info)
			   .setTitle(getTitle())
			   .setView(d);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads the bar before the base onClick, which records the positive result that
				// onDialogClosed needs to save mTouchSlop.
				mTouchSlop = mSensitivitySeekBar.getProgress() + SENSITIVITY_MIN;
				SensitivityPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});

		// The first view shows the drag test value and the second shows the slop number.
		mTestValueText = (TextView) d.findViewById(R.id.textCaption);
		mSensitivityText = (TextView) d.findViewById(R.id.textCaptionSize);
		mSensitivitySeekBar = (SeekBar) d.findViewById(R.id.seekBarSize);
		
		if(mSensitivitySeekBar != null) {
			mSensitivitySeekBar.setOnSeekBarChangeListener(mChangeSensitivityListener);
			mSensitivitySeekBar.setMax(SENSITIVITY_MAX - SENSITIVITY_MIN);
			mSensitivitySeekBar.setProgress(progress);
		}
		mTestView = d.findViewById(R.id.testLayer);
		mTestView.setOnTouchListener(mViewTouchListener);
		
		updateSensitivity(progress);
		// Shows the value left over from the last drag, not zero.
		updateTestValue(mDragStartValue);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// Saves only on OK and only if the change listener accepts; the stored string is the slop
		// itself, such as "20".
		if(positiveResult && mTouchSlop >= 0) {
			String value = String.valueOf(mTouchSlop);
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
		// On restore, the current mValue is the fallback if nothing has been persisted.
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
		// An exact class match is required, so only state built by onSaveInstanceState here is
		// unwrapped.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setValue(myState.value);
	}

	/**
	 * Before the dialog view exists, nothing changes. Since mTouchSlop updates live, the test area
	 * uses the new slop at once, and cancelling leaves mTouchSlop at the last bar value even
	 * though nothing is saved.
	 */
	protected void updateSensitivity(int progress) {
		if(mTestValueText != null) {
			mTouchSlop = SENSITIVITY_MIN + progress;
			mSensitivityText.setText(String.valueOf(mTouchSlop));
		}
	}

	private SeekBar.OnSeekBarChangeListener mChangeSensitivityListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			updateSensitivity(progress);
		}
	};

	
	/**
	 * Returns true for every event so that the view keeps receiving the moves and the lift of the
	 * same gesture.
	 */
	private View.OnTouchListener mViewTouchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event){
			int action = event.getAction();
			float fx;
			float fy;
			int iX, iY;
	 		int xProgress;
	 		int yProgress;
			int xAbsProgress;
			int yAbsProgress;
			
			switch(action){
			case MotionEvent.ACTION_DOWN:
				//X,Y座標を取得し保存する
				mLastMotionX = event.getX();
				mLastMotionY = event.getY();
				mDragMode = 0;
				break;
				
			case MotionEvent.ACTION_MOVE:
				//2点間の移動量を取得し、移動量に応じて値を操作
				//移動量が少ない場合は処理を行わない
				fx = event.getX();
				fy = event.getY();
				
				xProgress = (int)(mLastMotionX - fx);
				yProgress = (int)(mLastMotionY - fy);
				xAbsProgress = Math.abs(xProgress);
				yAbsProgress = Math.abs(yProgress);
				
				// Nothing happens until one axis reaches the slop. The first such move only
				// chooses a mode, with ties going to horizontal, and steps start on later moves.
				// For example, with slop 20 a move of dx -25, dy 10 picks mode 3.
				if ((xAbsProgress >= mTouchSlop) || (yAbsProgress  >= mTouchSlop)) {
					if (mDragMode == 0) {
						if(yAbsProgress  <= xAbsProgress){
							vDragStart(3);
						} else {
							//動作スタート
							vDragStart(1);
						}
					} else{
						//動作中
						vDragging(xProgress, yProgress, xAbsProgress, yAbsProgress);
					}
				}
				break;
				
			case MotionEvent.ACTION_CANCEL:
				// A cancel ends the drag without applying a final step.
				vDragEnd(false, 0, 0);
				break;

			// The lift point feeds one final step count before the drag ends.
			case MotionEvent.ACTION_UP:
				fx = event.getX();
				fy = event.getY();
				iX = (int) fx;
				iY = (int) fy;
				//ドラッグ終了
				vDragEnd(true, iX, iY);
				break;
			}

			return true;
		}
	};
}
