/*
 * Shows a custom dialog from the dialog_message layout, whose title, message, buttons, top image
 * and loading spinner are stored in fields first and applied to the views only by initView during
 * onCreate. The nested Builder fills these fields on one dialog and returns that same object from
 * create. Changes made after the views are built take effect only through setShownMessage, which
 * also updates the live text view. show starts the spinner rotation only when the loading flag is
 * set.
 */
package com.mellevel.smsrestore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellevel.sms.R;
import com.mellevel.smsrestore.utils.Utils;

public class MessageDialog extends AlertDialog {

	/**
	 * Pending content applied by initView; a null title, cancel text or confirm text hides the
	 * matching view.
	 */
	private CharSequence message;
	private TextView messageTextView;
	private String title;
	private TextView titleTextView;
	private Button cancelBtn;
	private String cancelBtnText;
	private DialogInterface.OnClickListener cancelBtnListener;
	private Button confirmBtn;
	private String confirmBtnText;
	private boolean isLoading;
	private DialogInterface.OnClickListener confirmBtnListener;
	private DialogInterface.OnCancelListener onCancelListener;
	/**
	 * -1 means no top image; initView shows the image only for an id above zero.
	 */
	private int topImageResId = -1;
	private View loadingView;
	private RotateAnimation rotateAnimation;

	public void setMessage(CharSequence message) {
		this.message = message;
	}

	/**
	 * Unlike setMessage, this also updates the text view once it exists, so it works while the
	 * dialog is showing.
	 */
	public void setShownMessage(CharSequence message) {
		setMessage(message);
		if (messageTextView != null) {
			messageTextView.setText(message);
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCancelButton(String buttonText,
			DialogInterface.OnClickListener listener) {
		this.cancelBtnText = buttonText;
		this.cancelBtnListener = listener;
	}

	/**
	 * This overload also registers the listener as the dialog's cancel listener, so it runs on the
	 * cancel button and on a normal dialog cancel such as back.
	 */
	public void setCancelButton(String buttonText,
			DialogInterface.OnCancelListener onCancelListener) {
		this.cancelBtnText = buttonText;
		this.onCancelListener = onCancelListener;
		setOnCancelListener(onCancelListener);
	}	

	public void setConfirmButton(String buttonText,
			DialogInterface.OnClickListener listener) {
		this.confirmBtnText = buttonText;
		this.confirmBtnListener = listener;
	}

	public void setTopImage(int resId) {
		this.topImageResId = resId;
	}
	public void setOnCancelListener(OnCancelListener onCancelListener) {
		super.setOnCancelListener(onCancelListener);
	}

	public MessageDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	public MessageDialog(Context context, int theme) {
		super(context, theme);
	}
	public MessageDialog(Context context) {
		super(context);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_message);
		initView();
	}

	/**
	 * Runs once from onCreate, so the setters other than setShownMessage must be called before the
	 * dialog is first shown.
	 */
	private void initView() {
		messageTextView = (TextView) findViewById(R.id.message_text);
		titleTextView = (TextView) findViewById(R.id.title);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		confirmBtn = (Button) findViewById(R.id.confirm_btn);
		loadingView = findViewById(R.id.loading_view);
		if (message != null) {
			messageTextView.setText(message);
			// The light and regular sans-serif families are requested only on Jelly Bean and
			// later; older versions keep the layout font.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				messageTextView.setTypeface(Typeface.create("sans-serif-light",
						Typeface.NORMAL));
			}
		}
		if (title != null) {
			titleTextView.setText(title);
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				titleTextView.setTypeface(Typeface.create("sans-serif",
						Typeface.NORMAL));
			}
		} else {
			// With no title, the divider below it is hidden as well.
			titleTextView.setVisibility(View.GONE);
			findViewById(R.id.title_divider).setVisibility(View.GONE);
		}
		if (cancelBtnText != null) {
			cancelBtn.setText(cancelBtnText);
			cancelBtn.setVisibility(View.VISIBLE);
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The cancel button calls the click listener with which 0, then the cancel
					// listener, then dismisses.
					if (cancelBtnListener != null) {
						cancelBtnListener.onClick(MessageDialog.this, 0);
					}
					if (onCancelListener != null) {
						onCancelListener.onCancel(MessageDialog.this);
					}
					dismiss();
				}
			});
			findViewById(R.id.divider_between).setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				cancelBtn.setTypeface(Typeface.create("sans-serif",
						Typeface.NORMAL));
			}
		} else {
			cancelBtn.setVisibility(View.GONE);
		}
		if (confirmBtnText != null) {
			confirmBtn.setText(confirmBtnText);
			confirmBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Confirm passes which 1 to its listener before dismissing.
					if (confirmBtnListener != null) {
						confirmBtnListener.onClick(MessageDialog.this, 1);
					}
					dismiss();
				}
			});
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				confirmBtn.setTypeface(Typeface.create("sans-serif",
						Typeface.NORMAL));
			}
		} else {
			confirmBtn.setVisibility(View.GONE);
		}
		if (topImageResId > 0) {
			findViewById(R.id.top_image).setVisibility(View.VISIBLE);
			((ImageView) (findViewById(R.id.top_image)))
					.setImageResource(topImageResId);
			// A top image pushes the message down with a 16 dp top margin, converted to pixels by
			// Utils.dip2px, while the other margins keep their layout values.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) messageTextView
					.getLayoutParams();
			layoutParams.setMargins(layoutParams.leftMargin,
					Utils.dip2px(getContext(), 16), layoutParams.rightMargin,
					layoutParams.bottomMargin);
			messageTextView.setLayoutParams(layoutParams);
		}
		
		// This only sets visibility; the rotation starts in show, after super.show has built the
		// views.
		if (isLoading)
			loadingView.setVisibility(View.VISIBLE);
		else {
			loadingView.setVisibility(View.GONE);
			loadingView.clearAnimation();
		}
	}

	@Override
	public void dismiss() {
		// loadingView is null until the views are built, hence the check before stopping the
		// spinner.
		if (loadingView != null)
			loadingView.clearAnimation();
		super.dismiss();
	}
	
	@Override
	public void show() {
		super.show();
		if (isLoading && loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
			// Spins one full turn every 500 ms around the view's centre at constant speed,
			// repeating until dismiss clears it.
			rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

			rotateAnimation.setInterpolator(new LinearInterpolator());
			rotateAnimation.setRepeatCount(Animation.INFINITE);

			rotateAnimation.setDuration(500);
			loadingView.startAnimation(rotateAnimation);	
		}
		
	}
	/**
	 * Creates the dialog up front and forwards each setter to it, so create returns that same
	 * instance and every call on one Builder configures one dialog.
	 */
	public static class Builder {

		Context context;
		MessageDialog messageDialog;

		public Builder(Context context) {
			messageDialog = new MessageDialog(context);
			this.context = context;
		}

		public Builder setMessage(int messageResId) {
			messageDialog.setMessage(context.getString(messageResId));
			return this;
		}

		public Builder setMessage(CharSequence message) {
			messageDialog.setMessage(message);
			return this;
		}

		public Builder setTitle(int titleResId) {
			messageDialog.setTitle(context.getString(titleResId));
			return this;
		}

		public Builder setTitle(String title) {
			messageDialog.setTitle(title);
			return this;
		}
		
		public Builder setCancelable(boolean isCancelable) {
			messageDialog.setCancelable(isCancelable);
			return this;
		}
		
		public Builder setPositiveButton(int textId,
				DialogInterface.OnClickListener listener) {
			messageDialog
					.setConfirmButton(context.getString(textId), listener);
			return this;
		}

		public Builder setPositiveButton(String text,
				DialogInterface.OnClickListener listener) {
			messageDialog.setConfirmButton(text, listener);
			return this;
		}

		public Builder setNegativeButton(int textId,
				DialogInterface.OnClickListener listener) {
			messageDialog.setCancelButton(context.getString(textId), listener);
			return this;
		}

		public Builder setNegativeButton(String text,
				DialogInterface.OnClickListener listener) {
			messageDialog.setCancelButton(text, listener);
			return this;
		}

		public MessageDialog create() {
			return messageDialog;
		}

		public void show() {
			messageDialog.show();
		}
		public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
			messageDialog.setOnDismissListener(onDismissListener);
		}
		
		/**
		 * With the button shown, the label is a fixed text and the listener runs on press and on
		 * cancel; otherwise only a dialog cancel triggers it.
		 */
		public Builder setOnCancelListener(boolean isShownCancelButton, DialogInterface.OnCancelListener onCancelListener) {
			if (isShownCancelButton) {
				messageDialog.setCancelButton("取消", onCancelListener);
			} else {
				messageDialog.setOnCancelListener(onCancelListener);
			}
			return this;
		}
		
		public Builder setTopImage(int resId) {
			messageDialog.setTopImage(resId);
			return this;
		}
		
		public Builder setIsLoading(boolean isLoading) {
			// Writes the field directly; it is read when the views are built and again in show.
			messageDialog.isLoading = isLoading;
			return this;
		}
	}
}
