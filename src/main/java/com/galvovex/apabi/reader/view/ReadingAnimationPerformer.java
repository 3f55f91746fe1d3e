/*
 * Drives page-turn animations on a ViewFlipper. Each call to animate4Flip either clears the in and
 * out animations when page animation is turned off in the settings, or maps the gesture direction
 * to a push animation pair, then advances the flipper. The pair is reloaded only when the
 * direction changes, with mFlingDirection caching the last pair loaded. Durations depend on
 * whether the flip runs along the screen's longer side, which is judged from the provider's
 * orientation.
 */
package com.galvovex.apabi.reader.view;

import android.content.Context;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import com.galvovex.apabi.domain.SettingsInfo;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.common.MotionDirection;

public class ReadingAnimationPerformer {

	//////////////////////// *—— Constant Definitions ——*\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
	private static final int FLINGDIRECTION_INVALID		= -1;
	////////////////////////	Categories of flinging direction

	private static final int FLINGDIRECTION_PUSHRIGHT	= 1;
	private static final int FLINGDIRECTION_PUSHLEFT	= 2;
	private static final int FLINGDIRECTION_PUSHDOWN	= 3;
	private static final int FLINGDIRECTION_PUSHUP		= 4;

	/////////////////////////////////////////////////////////////////////////////////////
	////////////////////////	Above is the Constant Definition Part.
	//////////////////////// *—— Constant Definitions ——*\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\

	private int FLIPPING_DURATION_LONG = 500;
	/**
	 * Durations are in milliseconds; the long one applies when the flip runs along the screen's
	 * longer axis.
	 */
	private int FLIPPING_DURATION_SHORT = 300;
	private int mFlingDirection = FLINGDIRECTION_INVALID;
	private Context mContext = null;
	private ViewFlipper mContentViewFlipper = null;
	private ReadingContextProvider mCtxProvider = null;

	/**
	 * The Context is taken from the provider once; isReady reports whether it was non-null.
	 */
	public ReadingAnimationPerformer(ViewFlipper viewFlipper, ReadingContextProvider ctxProvider) {

		mFlingDirection = FLINGDIRECTION_INVALID;
		mContentViewFlipper = viewFlipper;
		mContext = ctxProvider.getContext();
		mCtxProvider = ctxProvider;
	}

	public boolean isReady() {

		return mContext != null;
	}
	
	/**
	 * showNext runs in both branches, so the page always advances, with or without animation.
	 */
	public void animate4Flip(int motionDirection) {

		if (SettingsInfo.getInstance().mCommon.getCommonPageAnimation() == SettingsInfo.STATE_OFF) {

			clearFlippingAnimation();
		} else {

			setFlingDirection(convertMotionDirectionToFlingDirection(motionDirection));
			adjustAnimationDuration();
		}

		mContentViewFlipper.showNext();
	}

	/**
	 * A gesture to the left uses the push-right pair, up uses push-down, right uses push-left and
	 * down uses push-up; any other value becomes INVALID.
	 */
	private int convertMotionDirectionToFlingDirection(int motionDirection) {

		int ret = FLINGDIRECTION_INVALID;

		switch (motionDirection) {

		case MotionDirection.LEFT:
			ret = FLINGDIRECTION_PUSHRIGHT;
			break;

		case MotionDirection.UP:
			ret = FLINGDIRECTION_PUSHDOWN;
			break;
			
		case MotionDirection.RIGHT:
			ret = FLINGDIRECTION_PUSHLEFT;
			break;
			
		case MotionDirection.DOWN:
			ret = FLINGDIRECTION_PUSHUP;
			break;

		default:
			break;
		}

		return ret;
	}

	/**
	 * An INVALID direction matches no case, so the previously loaded pair stays in place, or none
	 * is loaded if none was set.
	 */
	private void setFlingDirection(int flingDirection) {

		//Reload the in/out animations when none is set or the direction has changed.
		if (mContentViewFlipper.getInAnimation() == null ||
				mFlingDirection != flingDirection) {

			switch (flingDirection) {

			case FLINGDIRECTION_PUSHRIGHT:

				mFlingDirection = FLINGDIRECTION_PUSHRIGHT;
				mContentViewFlipper.setInAnimation(mContext, R.anim.page_push_right_in);
				mContentViewFlipper.setOutAnimation(mContext, R.anim.page_push_right_out);
				break;

			case FLINGDIRECTION_PUSHLEFT:

				mFlingDirection = FLINGDIRECTION_PUSHLEFT;
				mContentViewFlipper.setInAnimation(mContext, R.anim.page_push_left_in);
				mContentViewFlipper.setOutAnimation(mContext, R.anim.page_push_left_out);
				break;

			case FLINGDIRECTION_PUSHDOWN :
				
				mFlingDirection = FLINGDIRECTION_PUSHDOWN;
				mContentViewFlipper.setInAnimation(mContext, R.anim.page_push_down_in);
				mContentViewFlipper.setOutAnimation(mContext, R.anim.page_push_down_out);
				break;
				
			case FLINGDIRECTION_PUSHUP :
				
				mFlingDirection = FLINGDIRECTION_PUSHUP;
				mContentViewFlipper.setInAnimation(mContext, R.anim.page_push_up_in);
				mContentViewFlipper.setOutAnimation(mContext, R.anim.page_push_up_out);
				break;
				
			default:
				break;
			}
		}
	}

	/**
	 * Resetting the direction forces the next enabled flip to reload its animations.
	 */
	private void clearFlippingAnimation() {

		if (mContentViewFlipper.getInAnimation() != null) {

			mContentViewFlipper.setInAnimation(null);
			mFlingDirection = FLINGDIRECTION_INVALID;
		}

		if (mContentViewFlipper.getOutAnimation() != null) {

			mContentViewFlipper.setOutAnimation(null);
			mFlingDirection = FLINGDIRECTION_INVALID;
		}
	}

	private void adjustAnimationDuration() {

		if (mContentViewFlipper != null) {

			doAdjustAnimationDuration(mContentViewFlipper.getInAnimation());
			doAdjustAnimationDuration(mContentViewFlipper.getOutAnimation());
		}
	}

	/**
	 * For example, portrait with push-left gives 300 ms, portrait with push-up gives 500 ms, and
	 * landscape with push-left gives 500 ms.
	 */
	private void doAdjustAnimationDuration(Animation anims) {

		if (anims != null) {

			boolean isHorizontalFlip = mFlingDirection == FLINGDIRECTION_PUSHLEFT
											|| mFlingDirection == FLINGDIRECTION_PUSHRIGHT;
			boolean isLandscapeOriented = mCtxProvider.isLandscapeOriented();

			int wantedDuration = 0;
			
			if (isLandscapeOriented) {
				
				wantedDuration = isHorizontalFlip ? FLIPPING_DURATION_LONG : FLIPPING_DURATION_SHORT;
			} else {
				wantedDuration = isHorizontalFlip ? FLIPPING_DURATION_SHORT : FLIPPING_DURATION_LONG;
			}

			anims.setDuration(wantedDuration);
		}
	}
}
