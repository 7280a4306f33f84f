package com.evvobex.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A small popup shown just below an anchor view, holding the views added to it. A touch outside
 * it dismisses it.
 */
public class QuickAction {

	public interface OnDismissListener {
		public abstract void onDismiss();
	}

	private final PopupWindow mWindow;
	private final LinearLayout mContainer;
	private OnDismissListener mDismissListener;

	/**
	 * @param orientation LinearLayout.HORIZONTAL (0) or LinearLayout.VERTICAL (1), how added views are stacked
	 */
	public QuickAction(Context context, int orientation) {
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(orientation);
		mWindow = new PopupWindow(mContainer, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background is needed for touches outside the popup to dismiss it.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
		mWindow.setTouchable(true);
		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (mDismissListener != null) {
					mDismissListener.onDismiss();
				}
			}
		});
	}

	public void addView(View view) {
		mContainer.addView(view);
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}
}
