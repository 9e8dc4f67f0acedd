package com.tellevel.soulmoviepro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zaldeno.htmlparser.CaptionManager;

/*
 * Caption and caption-list display logic of the player: showing and clearing
 * captions, ruby text layout, the caption on/off and language selection,
 * and the list panel.
 */
public class MovieView extends Activity
		implements MediaPlayer.OnPreparedListener,MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	private int mLastCaptionPosition = -1;

	private VideoViewEx mVideoView;
	private TextView mTitle;
	private TextView mCaption, mCaption2;
	private TextView mCaptionOut, mCaption2Out;
	private TextView mInfo;
	private TextView mTime;
	private boolean mbForRightHands = false;
	private ImageButton mLockButton;
	private ImageButton mVolumeButton;
	private ImageButton mPauseButton, mPauseButton2;
	private ImageButton mFfwdButton, mRewButton, mFfwdButton2, mRewButton2;
	private ImageButton mBrightButton, mBrightButton2;
	private ImageButton mCaptionOnOff;
	private TextView mCaptionOnOffTitle;
	private RelativeLayout mCaptionPannel;
	private ListView mlv;
	private View mListPannel;
	private View mControlPannel, mControlPannelforlist;

	private ImageButton mCaptionListButton, mCaptionListButton2;
	private View mVideoArea;
	private View mInnerCaptionPannel;
	private boolean mShowCaptoin = true;
	private float mCaptionSize = 14;
	private long mCaptionColor = -1;
	private boolean mUseRuby;
	private boolean mIsCaptoinRuby = false;
	private boolean mSmiExist;// check if captoin file exist
	private int mCaptionSync = 0;
	private int mCaptionAbove = -1;

	private CaptionManager mSmi;
	private int mLastCaptionIndex = -1;
	private CaptionListAdapter mListAdapter;
	private boolean mbSyncCapList = false;
	private boolean mbShowList = false;
	private boolean mbAutoSync = false;
	private int mbAspectMode = 0;
	private int mScreenheight = 0;
	/**
	 * Mirrors the bottom bar for left- or right-handed use by swapping the volume and lock buttons
	 * between the parent edges. It re-anchors the time and info labels to them and shows only one
	 * of the two button sets. The caption list button appears only when a caption file exists.
	 */
	private void swapButton(boolean bRight){
		mbForRightHands = bRight;
		if (bRight){
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)mVolumeButton.getLayoutParams();
			
			param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
			mVolumeButton.setLayoutParams(param);
			
			RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams)mTime.getLayoutParams();
			param2.addRule(RelativeLayout.RIGHT_OF, mVolumeButton.getId());
			// -1 clears the opposite anchor so the old rule does not conflict with the new one.
			param2.addRule(RelativeLayout.LEFT_OF, -1);
			mTime.setLayoutParams(param2);
			
			RelativeLayout.LayoutParams param3 = (RelativeLayout.LayoutParams)mLockButton.getLayoutParams();
			param3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			param3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			mLockButton.setLayoutParams(param3);
			
			RelativeLayout.LayoutParams param4 = (RelativeLayout.LayoutParams)mInfo.getLayoutParams();
			param4.addRule(RelativeLayout.LEFT_OF, mLockButton.getId());
			param4.addRule(RelativeLayout.RIGHT_OF, -1);
			mInfo.setLayoutParams(param4);
			
			mPauseButton.setVisibility(View.GONE);
			mFfwdButton.setVisibility(View.GONE);
			mRewButton.setVisibility(View.GONE);
			mBrightButton.setVisibility(View.GONE);
			mCaptionListButton.setVisibility(View.GONE);
			mPauseButton2.setVisibility(View.VISIBLE);
			mFfwdButton2.setVisibility(View.VISIBLE);
			mRewButton2.setVisibility(View.VISIBLE);
			mBrightButton2.setVisibility(View.VISIBLE);
			if (mSmiExist)
				mCaptionListButton2.setVisibility(View.VISIBLE);
			
		}else{
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)mVolumeButton.getLayoutParams();
			
			param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			mVolumeButton.setLayoutParams(param);
			
			RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams)mTime.getLayoutParams();
			param2.addRule(RelativeLayout.RIGHT_OF, -1);
			param2.addRule(RelativeLayout.LEFT_OF, mVolumeButton.getId());
			mTime.setLayoutParams(param2);
			
			RelativeLayout.LayoutParams param3 = (RelativeLayout.LayoutParams)mLockButton.getLayoutParams();
			param3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			param3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
			mLockButton.setLayoutParams(param3);
			
			RelativeLayout.LayoutParams param4 = (RelativeLayout.LayoutParams)mInfo.getLayoutParams();
			param4.addRule(RelativeLayout.LEFT_OF, -1);
			param4.addRule(RelativeLayout.RIGHT_OF, mLockButton.getId());
			mInfo.setLayoutParams(param4);
			
			mPauseButton.setVisibility(View.VISIBLE);
			mFfwdButton.setVisibility(View.VISIBLE);
			mRewButton.setVisibility(View.VISIBLE);
			mBrightButton.setVisibility(View.VISIBLE);
			if (mSmiExist)
				mCaptionListButton.setVisibility(View.VISIBLE);
			mPauseButton2.setVisibility(View.GONE);
			mFfwdButton2.setVisibility(View.GONE);
			mRewButton2.setVisibility(View.GONE);
			mBrightButton2.setVisibility(View.GONE);
			mCaptionListButton2.setVisibility(View.GONE);
		}
		
	}

	private void ShowListPannel(boolean bShow) {
		final int orientation = getResources().getConfiguration().orientation;
		if (mListPannel != null) {
			mbShowList = bShow;
			if (bShow) {
				hideBrightnessPanel();
				hideVolumePanel();
				hide();
				if (mTitle != null)
					mTitle.setVisibility(View.INVISIBLE);
				mControlPannel.setVisibility(View.INVISIBLE);
				mControlPannelforlist.setVisibility(View.VISIBLE);
				// the change size and position of list panel by orientation change
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mListPannel
				                                                                .getLayoutParams();
				// In portrait, the list sits at the bottom with a height of 290dp and the video
				// goes above it. In landscape, it sits at the right with a width of 290dp and the
				// video goes to its left.
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
					param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					param.width = LayoutParams.MATCH_PARENT;
					param.height = (int) Utils.convertDipToPixel(this, 290.f);
				} else {
					param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
					param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
					param.width = (int) Utils.convertDipToPixel(this, 290.f);
					param.height = LayoutParams.MATCH_PARENT;
				}					
				mListPannel.setLayoutParams(param);
				mListPannel.setVisibility(View.VISIBLE);
				// to change video area positoin by portrate and landscape aspect
				param = (RelativeLayout.LayoutParams) mVideoArea.getLayoutParams();
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					param.addRule(RelativeLayout.LEFT_OF, -1);
					param.addRule(RelativeLayout.ABOVE, mListPannel.getId());
				} else {
					param.addRule(RelativeLayout.ABOVE, -1);
					param.addRule(RelativeLayout.LEFT_OF, mListPannel.getId());
				}
				mVideoArea.setLayoutParams(param);
				// to change caption positoin when  portrate and landscape aspect
				RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams) mCaptionPannel
				                                                                                             .getLayoutParams();
				param2.addRule(RelativeLayout.ABOVE, mControlPannelforlist.getId());
				param2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				mCaptionPannel.setLayoutParams(param2);

				// When no caption has been matched yet, the index is looked up from the current
				// position plus the sync offset, so the list opens scrolled to the current line.
				if (mLastCaptionIndex < 0 && mSmi != null) {
					int position = mVideoView.getCurrentPosition() + mCaptionSync;
					mLastCaptionIndex = mSmi.getCaptionIndex( position );
					
				}
				if (mLastCaptionIndex >= 0)
					mlv.setSelectionFromTop(mLastCaptionIndex, 20);

				// Message 2 is cancelled again when the list closes, while message 3 is cancelled
				// only if captions are hidden. Message 3 is also sent when captions are switched
				// on, so the list needs updates even when captions are off.
				mHandler.sendEmptyMessage(2);
				mHandler.sendEmptyMessage(3);
				setShowSystemBar(true);
			} else {
				mHandler.removeMessages(2);
				RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams) mVideoArea
																								.getLayoutParams();
				// Passing -1 as the anchor to addRule drops the rule, because RelativeLayout
				// treats any value other than TRUE or a valid id as not set.
				param2.addRule(RelativeLayout.LEFT_OF, -1);
				param2.addRule(RelativeLayout.ABOVE, -1);
				mVideoArea.setLayoutParams(param2);

				RelativeLayout.LayoutParams param3 = (RelativeLayout.LayoutParams) mCaptionPannel
				                .getLayoutParams();
				param3.addRule(RelativeLayout.LEFT_OF, -1);
				param3.addRule(RelativeLayout.ABOVE, -1);
				param3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				mCaptionPannel.setLayoutParams(param3);

				mControlPannelforlist.setVisibility(View.GONE);
				mListPannel.setVisibility(View.GONE);
				setShowSystemBar(bShow);
				if (!mShowCaptoin) {
					mHandler.removeMessages(3);
				}
			}
		}
	}
	private void setCaptionPanelPos(int id, int pos) {
		if (mCaptionPannel != null) {
			mCaptionPannel.setPadding(mCaptionPannel.getPaddingLeft(), mCaptionPannel
				                .getPaddingTop(), mCaptionPannel.getPaddingRight(), pos);
			mCaptionAbove = id;
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mCaptionPannel
				                .getLayoutParams();
			// A negative id removes the ABOVE rule and pins the panel to the parent bottom
			// instead. The pos value becomes the bottom padding.
			param.addRule(RelativeLayout.ABOVE, mCaptionAbove);
			if (mCaptionAbove >= 0)
				param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			else
				param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
			mCaptionPannel.setLayoutParams(param);
		}
	}	
	private void updateCaption(boolean bForce){
		updateCaption(bForce, mVideoView.getCurrentPosition());
	}
	private void updateCaption(boolean bForce, int pos) {
		if (mSmi != null && mSmiExist && (bForce || mVideoView.isPlaying()) 
				&& (mShowCaptoin || mbShowList) ) {
			// Seeking backward resets the caption cursor, which implies getCaptionIndex scans
			// forward from the last match.
			if (pos < mLastCaptionPosition)
				mSmi.resetCaption();
			mLastCaptionPosition = pos;
			// The stored position is the raw player time, and the sync offset is applied only for
			// lookup. With pos 10000 and sync -500, the lookup uses 9500.
			pos = mLastCaptionPosition + mCaptionSync;
			int captionindex = mSmi.getCaptionIndex(pos);
			// A negative index means no caption at this time, and the current display is left
			// unchanged. Redrawing happens only when the index changes, unless bForce is set.
			if (captionindex >= 0 && (captionindex != mLastCaptionIndex || bForce)) {
				mLastCaptionIndex = captionindex;
				if (mShowCaptoin) {	
					String caption = mSmi.getCaption();
					if (caption != null)
						displayCaption(caption);
					else
						clearCaption();
				}
				if (mbShowList) {					
					if (mbAutoSync) {
						
						int toppos;
						// A known screen height places the current row 40% down the list, so a
						// height of 1000 gives 400. Otherwise, a pending one-shot sync uses a 20dp
						// offset and clears the flag, and all later updates use 100dp.
						if (mScreenheight > 0) 
							toppos = (int)(mScreenheight * 0.4);
						else if (mbSyncCapList) {
							mbSyncCapList = false;
							toppos = (int)Utils.convertDipToPixel(this, 20);
						}
						else
							toppos = (int)Utils.convertDipToPixel(this, 100);
						
						mlv.setSelectionFromTop(mLastCaptionIndex, toppos);
						// notifyDataSetInvalidated is used after repositioning, and
						// notifyDataSetChanged when the list is not auto-following, which
						// presumably lets the adapter re-highlight the current row.
						mListAdapter.notifyDataSetInvalidated();
					} else {
						mListAdapter.notifyDataSetChanged();
					}	
				}
			}
		}
	}
	

	/**
	 * Builds one vertical column for a ruby word: a half-size subscript on top, shown only when
	 * subscipt is non-empty, and the base text below. With mCaptionSize 14, the subscript is drawn
	 * at 7. bSecond flips the shadow direction for the outline copy.
	 */
	private View makePartialCaptionView(String eachruby, String subscipt, boolean bSecond) {
		LinearLayout wordInner = new LinearLayout(this);
		LinearLayout.LayoutParams paramsWord = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsWord.gravity = Gravity.BOTTOM;
		wordInner.setLayoutParams(paramsWord);
		wordInner.setOrientation(LinearLayout.VERTICAL);
		
		if (subscipt != null && subscipt.length()> 0) {
			Spanned htmlCaption;
			TextView tv;
			htmlCaption = Html.fromHtml(subscipt);
			tv = new TextView(this);						
			tv.setText(htmlCaption);
			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);					
			tvParams.gravity = Gravity.CENTER_HORIZONTAL;
			tv.setLayoutParams(tvParams);
			tv.setTextSize(mCaptionSize / 2);
			tv.setTextColor((int)mCaptionColor);
			if (bSecond)
				tv.setShadowLayer(0.6f, -1.5f, -1.3f, 0xff000000);
			else
				tv.setShadowLayer(0.6f, 1.5f, 1.3f, 0xff000000);					
			wordInner.addView(tv);
		}
		
		eachruby.length();
		TextView tv;
		tv = new TextView(this);
		// Html parsing is applied only when the text contains '<'. Plain text is set as-is, so
		// entity-like sequences are not decoded there.
		if (eachruby.contains("<")) {
			Spanned htmlCaption;
			htmlCaption = Html.fromHtml(eachruby);
			tv.setText(htmlCaption);
		} else {
			tv.setText(eachruby);
		}
		LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);					
		tvParams.gravity = Gravity.CENTER_HORIZONTAL;
		tv.setLayoutParams(tvParams);

		tv.setTextSize(mCaptionSize);
		tv.setTextColor((int)mCaptionColor);
		if (bSecond)
			tv.setShadowLayer(0.6f, -1.5f, -1.3f, 0xff000000);
		else
			tv.setShadowLayer(0.6f, 1.5f, 1.3f, 0xff000000);					
		wordInner.addView(tv);
		return wordInner;
	}
	private void displayCaption(String caption) {
	
		if (mIsCaptoinRuby) {
			// to remove only the views which is constructed previously by this function 
			int count = mCaptionPannel.getChildCount();
			// Ruby views are appended after the first child of the panel, so everything from index
			// 1 on is dropped before a new layout is built. Index 0 is kept as the fixed caption
			// container.
			int delcount = count - 1;
			if (delcount > 0) {
				mCaptionPannel.removeViews(1, delcount );
			}
			mInnerCaptionPannel.setVisibility(View.VISIBLE);
			mCaption.setVisibility(View.VISIBLE);
			mCaptionOut.setVisibility(View.VISIBLE);
			mCaption2.setVisibility(View.VISIBLE);
			mCaption2Out.setVisibility(View.VISIBLE);
		}
		
		// The ruby layout is used only when ruby is enabled, the aspect mode is not 4 and the
		// caption holds an upper-case <RT> tag. Any other caption takes the plain TextView path
		// below, and a lower-case <rt> is not matched.
		if (mUseRuby && mbAspectMode != 4 && caption.contains("<RT>") ) { 
				mInnerCaptionPannel.setVisibility(View.GONE);
				mCaption.setVisibility(View.GONE);
				mCaptionOut.setVisibility(View.GONE);
				mCaption2.setVisibility(View.GONE);
				mCaption2Out.setVisibility(View.GONE);

				String[] lines;
				// Lines are split on upper-case <BR> only. A caption without <BR> gives one line,
				// and a non-empty caption always yields at least one element.
				lines = caption.split("<BR>");
				if (lines.length > 0) {					
					
					// Two parallel layouts are built from the same content: outlayout with a
					// shadow offset toward the lower right, and outlayout2 with the mirrored
					// offset toward the upper left. Stacked together, they give the text an
					// outline, so every view added to one needs its twin in the other.
					LinearLayout outlayout = new LinearLayout(this);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					outlayout.setLayoutParams(params);
					outlayout.setOrientation(LinearLayout.VERTICAL);

					LinearLayout outlayout2 = new LinearLayout(this);
					LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					outlayout2.setLayoutParams(params1);
					outlayout2.setOrientation(LinearLayout.VERTICAL);
					
					// One TagProcess is shared across all lines and segments so that formatting
					// opened earlier in the caption is prefixed to later pieces through
					// gerFrontTag(). Each piece is recorded with addCaption after its prefix is
					// taken, so the order of these calls matters.
					TagProcess tagProcess = new TagProcess();
					for ( int i = 0; i < lines.length; i++) {
						
						String eachLine = lines[i];
						if (eachLine.contains("<RT>")) {
							
							RelativeLayout ruby_out = new RelativeLayout(this);
							RelativeLayout.LayoutParams paramsR = 
									new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							ruby_out.setLayoutParams(paramsR);

							RelativeLayout ruby_out2 = new RelativeLayout(this);
							RelativeLayout.LayoutParams paramsR1 = 
									new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							ruby_out2.setLayoutParams(paramsR1);
							
							//Outter Ruby
							LinearLayout ruby_inner = new LinearLayout(this);
							RelativeLayout.LayoutParams paramsR2 = 
									new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							paramsR2.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
							ruby_inner.setLayoutParams(paramsR2);
							ruby_inner.setOrientation(LinearLayout.HORIZONTAL);
							
							LinearLayout ruby_inner2 = new LinearLayout(this);
							RelativeLayout.LayoutParams paramsR3 = 
									new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							paramsR3.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
							ruby_inner2.setLayoutParams(paramsR3);
							ruby_inner2.setOrientation(LinearLayout.HORIZONTAL);
							
							// Splitting on <RUBY> leaves plain text before the first ruby as its
							// own segment. An empty segment, for example when the line begins with
							// <RUBY>, is skipped by the length check below.
							String[] rubys = eachLine.split("<RUBY>");
							View wordInner;
							View wordInner2;
							for (int j = 0; j<rubys.length; j++) {
								
								String eachruby = rubys[j];
								int iLong = eachruby.length();
								if (iLong < 1) continue;
								if (eachruby.contains("<RT>")) {
									
									StringBuffer rtCaption = new StringBuffer(); 
									StringBuffer rtSubscript = new StringBuffer(); 
									String[] rubyInners = eachruby.split("</RUBY>");
									if (rubyInners.length > 0) {
										
										// For "漢<RT>かん</RT>字", rts becomes ["漢", "かん</RT>字"]. The
										// base text gathers "漢字" and the subscript gathers "かん".
										// Only odd-indexed pieces are read, stepping by 2.
										String[] rts = rubyInners[0].split("<RT>");
										if (rts.length > 0) {
											rtCaption.append(rts[0]);
										}
										for (int k = 1; k<rts.length; k = k + 2) {
											
											String[] rtend = rts[k].split("</RT>");

											if (rtend.length > 0) {
												rtSubscript.append(rtend[0]);
											}
											if (rtend.length > 1 ) {
												rtCaption.append(rtend[1]);
											}
										}										
										String completeCaption = tagProcess.gerFrontTag() + rtCaption.toString();
										String completeSub = tagProcess.gerFrontTag() + rtSubscript.toString();
										wordInner = makePartialCaptionView( completeCaption,
												completeSub, false);												
										ruby_inner.addView(wordInner);

										// Outline captoin
										wordInner2 = makePartialCaptionView( completeCaption,
												completeSub, true);												
										ruby_inner2.addView(wordInner2);
										tagProcess.addCaption(rtCaption.toString());															
									}
									
									// Text after </RUBY> in the same segment is rendered as a
									// base-only view with no subscript. CRLF is stripped from it
									// so it stays on one line.
									if (rubyInners.length > 1 ) {
										// no ruby
										String after = rubyInners[1];										
										after = after.replace("\r\n", "");
										String completeCaption = tagProcess.gerFrontTag() + after;
										wordInner = makePartialCaptionView(completeCaption, null, false);
										ruby_inner.addView(wordInner);
										wordInner2 = makePartialCaptionView(completeCaption, null, true);
										ruby_inner2.addView(wordInner2);
										tagProcess.addCaption(after);										
									}
								} else { // no ruby
									String completeCaption = tagProcess.gerFrontTag() + eachruby;
									tagProcess.addCaption(eachruby);
									
									wordInner = makePartialCaptionView(completeCaption, null, false);
									ruby_inner.addView(wordInner);
									wordInner2 = makePartialCaptionView(completeCaption, null, true);
									ruby_inner2.addView(wordInner2);
								}
							}													
							ruby_out.addView(ruby_inner);
							outlayout.addView(ruby_out);
							ruby_out2.addView(ruby_inner2);
							outlayout2.addView(ruby_out2);
						} else {							
							String completeCaption = tagProcess.gerFrontTag() + eachLine;
							tagProcess.addCaption(eachLine);							
							Spanned htmlCaption;
							htmlCaption = Html.fromHtml(completeCaption);
							//raw caption							
							TextView tv = new TextView(this);
							tv.setText(htmlCaption);
							LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
										LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							tv.setLayoutParams(tvParams);
							
							tv.setTextSize(mCaptionSize);
							tv.setTextColor((int)mCaptionColor);
							tv.setGravity(Gravity.CENTER_HORIZONTAL);
							tv.setShadowLayer(0.6f, 1.5f, 1.3f, 0xff000000);
							
							outlayout.addView(tv);

							TextView tv1 = new TextView(this);
							tv1.setText(htmlCaption);
							tv1.setLayoutParams(tvParams);
								
							tv1.setTextSize(mCaptionSize);
							tv1.setTextColor((int)mCaptionColor);
							tv1.setGravity(Gravity.CENTER_HORIZONTAL);
							tv1.setShadowLayer(0.6f, -1.5f, -1.3f, 0xff000000);
							
							outlayout2.addView(tv1);
						}
					}			
					mCaptionPannel.addView(outlayout);
					mCaptionPannel.addView(outlayout2);
				}
				mIsCaptoinRuby = true;
			} else {
				Spanned htmlCaption;
				htmlCaption = Html.fromHtml(caption);
				mCaption.setTextColor((int)mCaptionColor);
				mCaption.setText(htmlCaption);
				mCaptionOut.setText(htmlCaption);
				mCaption2.setTextColor((int)mCaptionColor);
				mCaption2.setText(htmlCaption);
				mCaption2Out.setText(htmlCaption);
				mIsCaptoinRuby = false;
				
			}
	}
	/**
	 * Cycles the caption state in this order: off, then ALL (-1), then class 1, 2 and so on, then
	 * off once the index reaches the class count. Class 0 is skipped when stepping up from ALL.
	 * With bNext false, the current class is only re-applied and saved.
	 */
	private void changeCaptionButton(boolean bNext) {
		if (mCaptionOnOff != null) {

			int classcount = mSmi.getClassCount();
			int classindex = mSmi.getClassIndex();
			if (bNext) {
				if (classindex < 0) classindex = 1;
				else classindex ++;
				if (mShowCaptoin == false) {
					mShowCaptoin = true;
					classindex = -1;
				}
			}
			
			// An out-of-range index turns captions off, and this also covers a class count of 0.
			if (classindex >= classcount) {
				classindex = -1;
				mShowCaptoin = false;
			}
			if (mShowCaptoin) {
				String className;
				if (classindex >= 0) {
					String[] langClass = mSmi.getClasses();				
					className = langClass[classindex];
					mSmi.setClass(className);
				} else {
					className = "ALL";
					mSmi.setClass("ALL");
				}
				
				// The chosen language and the show flag are saved so the next start restores them.
				// commit writes synchronously.
				SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				prefsEditor.putString("caption_lang", className);
				prefsEditor.putBoolean("caption_show", mShowCaptoin);
				prefsEditor.commit();				
			} else {
				SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				prefsEditor.putBoolean("caption_show", mShowCaptoin);
				prefsEditor.commit();
			}
			updateCaptionButton(mShowCaptoin, classindex);
		}
	}
	private void updateCaptionButton(boolean bShow, int classindex) {
		if (bShow) {
			if (classindex >= 0)
				mCaptionOnOffTitle.setText(Integer.toString(classindex));
			else
				mCaptionOnOffTitle.setText("ALL");
			mCaptionOnOff.setImageResource(R.drawable.ic_caption_on);
			// The caption button label shows the class index as a number, or ALL. Clearing the
			// label and the caption when turning off keeps stale text from staying on screen.
			mCaptionOnOffTitle.setTextColor(0xFFFFF20A);
			mHandler.sendEmptyMessage(3);
		} else {
			mCaptionOnOff.setImageResource(R.drawable.ic_caption_off);
			mCaptionOnOffTitle.setText(null);
			clearCaption();
			mHandler.removeMessages(3);
		}
		mCaptionOnOff.invalidate();
	}		
	/**
	 * The text views are emptied even when they are hidden, then made visible again after a ruby
	 * layout is removed so the next plain caption can show.
	 */
	private void clearCaption() {
		if ( mCaption != null) {
			mCaption.setText("");
			mCaption.invalidate();
			mCaption2.setText("");
			mCaption2.invalidate();
		}
		if ( mCaptionOut != null) {
			mCaptionOut.setText("");
			mCaptionOut.invalidate();
			mCaption2Out.setText("");
			mCaption2Out.invalidate();
		}
		// Only the previous ruby layout is removed here. It starts at index 2, not 1 as in
		// displayCaption, so these two removal offsets must stay in step with how many fixed
		// children the caption panel holds.
		if (mIsCaptoinRuby) {
			if ( mCaptionPannel != null ) {
				int count = mCaptionPannel.getChildCount();
				int delcount = count - 2;
				if (delcount > 0) {
					mCaptionPannel.removeViews(2, delcount);
				}
			}
			if ( mCaption != null)
				mCaption.setVisibility(View.VISIBLE);
			if ( mCaptionOut != null)
				mCaptionOut.setVisibility(View.VISIBLE);
			if ( mCaption2 != null)
				mCaption2.setVisibility(View.VISIBLE);
			if ( mCaption2Out != null)
				mCaption2Out.setVisibility(View.VISIBLE);
			mIsCaptoinRuby = false;
		}
	}
}
