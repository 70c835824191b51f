/*
 * A LinearLayout that, once inflated from XML, finds its cancel and confirm TextViews by id and
 * lets callers set their text, color and click listeners; every setter needs onFinishInflate to
 * have run first, since both fields stay null until then.
 */
package com.dialog.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.splits.installer.R;

/**
 * Description: 两个按钮的dialog button
 */

public class DlgTwoBtn extends LinearLayout {

	private TextView cancelButton;
	private TextView sureButton;

	public DlgTwoBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation, so the lookups happen here rather than in the
		// constructor.
		cancelButton = (TextView) findViewById(R.id.dlg_two_btn_cancel);
		sureButton = (TextView) findViewById(R.id.dlg_two_btn_sure);
	}

	public void setCancelText(CharSequence text) {
		this.cancelButton.setText(text);
	}

	public void setSureText(CharSequence text) {
		this.sureButton.setText(text);
	}

	/**
	 * The color is a packed ARGB value, not a resource id.
	 */
	public void setCancelColor(int color) {
		this.cancelButton.setTextColor(color);
	}

	public void setSureColor(int color) {
		this.sureButton.setTextColor(color);
	}


	public void setCancelClick(OnClickListener clickListener) {
		this.cancelButton.setOnClickListener(clickListener);
	}

	public void setSureClick(OnClickListener clickListener) {
		this.sureButton.setOnClickListener(clickListener);
	}

}
