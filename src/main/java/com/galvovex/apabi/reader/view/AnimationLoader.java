/*
 * Loads menu slide animations and a fade-in on first request and caches them, one field per
 * getter. Later calls return the cached instance and ignore the Context passed in, so the first
 * caller's context decides how each animation is loaded. Callers share each instance, so changes
 * one caller makes to it are seen by every other caller.
 */
package com.galvovex.apabi.reader.view;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galvovex.apabi.reader.shuyuan.xuezhi.R;

public class AnimationLoader {
	private Animation mShowAction = null;
	private Animation mHideAction = null;
	private Animation mHideActionStatusShowed = null;
	private Animation mAlphaAnimation = null;
	private Animation mShowTopAction = null;
	private Animation mHideTopAction = null;

	public Animation getUpInAnimation(Context context) {
		if (mShowAction != null) {
			return mShowAction;
		} else {
			mShowAction = AnimationUtils.loadAnimation(context, R.anim.menu_push_up_in);
			return mShowAction;
		}
	}

	public Animation getDownOutAnimation(Context context) {
		if (mHideAction != null) {
			return mHideAction;
		} else {
			mHideAction = AnimationUtils.loadAnimation(context, R.anim.menu_push_down_out);
			return mHideAction;
		}
	}

	public Animation getDownInAnimation(Context context) {
		if (mShowTopAction != null) {
			return mShowTopAction;
		} else {
			mShowTopAction = AnimationUtils.loadAnimation(context, R.anim.menu_push_down_in);
			return mShowTopAction;
		}
	}

	public Animation getUpOutAnimation(Context context) {
		if (mHideTopAction != null) {
			return mHideTopAction;
		} else {
			mHideTopAction = AnimationUtils.loadAnimation(context, R.anim.menu_push_up_out);
			return mHideTopAction;
		}
	}

	/**
	 * Cached separately from getDownOutAnimation and loaded from its own anim resource.
	 */
	public Animation getHideActionStatusShown(Context context) {
		if (mHideActionStatusShowed != null) {
			return mHideActionStatusShowed;
		} else {
			mHideActionStatusShowed = AnimationUtils.loadAnimation(context, R.anim.menu_push_down_out_status_showed);
			return mHideActionStatusShowed;
		}
	}

	/**
	 * The fade-in resource is loaded with thisContext and the linear interpolator with context.
	 * The duration and interpolator are set only when the animation is first created.
	 */
	public Animation getAlphaAnimation(Context thisContext, Context context) {
		if (mAlphaAnimation != null) {
			return mAlphaAnimation;
		} else {
			mAlphaAnimation = AnimationUtils.loadAnimation(thisContext, android.R.anim.fade_in);
			// The duration is in milliseconds and replaces whatever the fade_in resource declares.
			mAlphaAnimation.setDuration(3);// 动画持续时间
			// 线性插值
			mAlphaAnimation.setInterpolator(context, android.R.anim.linear_interpolator);
			return mAlphaAnimation;
		}
	}
}
