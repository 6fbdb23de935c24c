/*
 * Builds a fixed-size, non-cancelable notification dialog scaled from a 480px design to the
 * device's shorter screen side. The layout has a black title image strip on top. Below it sits a
 * white area holding a message text and two image buttons, with all images requested from the
 * shared image base URL. Each button swaps its normal and pressed images on touch. A click on
 * either button dismisses the dialog and then calls the matching public listener, if one is set.
 */
package com.appflood.notification;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appflood.core.ApiEndpoints;
import com.appflood.net.ImageRequest;
import com.appflood.util.DeviceInfo;

public final class NotificationDialog extends Dialog implements
		View.OnClickListener {

	/**
	 * Called after dismissal with BUTTON_POSITIVE when the ok button is clicked; may be left null.
	 */
	public DialogInterface.OnClickListener positiveListener;
	/**
	 * Called after dismissal with BUTTON_NEGATIVE when the close button is clicked; may be left
	 * null.
	 */
	public DialogInterface.OnClickListener negativeListener;

	private RelativeLayout rootLayout;
	private ImageView titleImage;
	private RelativeLayout contentLayout;
	public TextView messageText;
	private Button closeButton;
	private Button okButton;

	private float dialogWidth = 0;
	private float dialogHeight = 0;
	private float scale = 1f;

	public NotificationDialog(Context context) {
		super(context);
		int screenWidth = DeviceInfo.screenWidth;
		int screenHeight = DeviceInfo.screenHeight;
		// Layout is designed for a 480px short screen side
		scale = (screenWidth < screenHeight ? screenWidth : screenHeight) / 480f;

		// Example: on a 720x1280 screen the short side is 720, so scale is 1.5, width is 685.5
		// (cast to 685) and height is 552.
		dialogWidth = 457 * scale;
		dialogHeight = 368 * scale;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// With cancel disabled, Back does not close the dialog, so only the two buttons dismiss
		// it.
		setCancelable(false);

		rootLayout = new RelativeLayout(context);

		titleImage = new ImageView(context);
		titleImage.setBackgroundColor(Color.BLACK);
		titleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The ID must be set before the content layout's BELOW rule reads it through getId.
		titleImage.setId(300);
		titleImage.setPadding(0, 0, (int) (70 * scale), 0);
		new ImageRequest(ApiEndpoints.imageBaseUrl + "noti_dialg_title.png").loadInto(
				titleImage, false, false);

		RelativeLayout.LayoutParams titleImageParams = new RelativeLayout.LayoutParams(
				(int) dialogWidth, (int) (53 * scale));
		titleImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rootLayout.addView(titleImage, titleImageParams);

		contentLayout = new RelativeLayout(context);
		contentLayout.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// Stacks the content area under the 53*scale title strip instead of overlapping it.
		contentLayoutParams.addRule(RelativeLayout.BELOW, titleImage.getId());
		rootLayout.addView(contentLayout, contentLayoutParams);

		messageText = new TextView(context);
		messageText.setTextColor(0xFF666666);
		messageText.setTextSize(12);
		messageText.setId(403);
		// Lets links in the message text respond to taps.
		messageText.setMovementMethod(LinkMovementMethod.getInstance());
		messageText.setPadding((int) (10 * scale), (int) (7 * scale),
				(int) (20 * scale), 0);
		RelativeLayout.LayoutParams messageTextParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, (int) (240 * scale));
		contentLayout.addView(messageText, messageTextParams);

		closeButton = new Button(context);
		closeButton.setId(401);
		closeButton.setOnClickListener(this);
		setButtonImages(closeButton, "noti_dialog_close_up.jpg",
				"noti_dialog_close_down.jpg");
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
				(int) (205 * scale), (int) (34 * scale));
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		closeButtonParams.addRule(RelativeLayout.BELOW, messageText.getId());
		closeButtonParams.leftMargin = (int) (12 * scale);
		closeButtonParams.topMargin = (int) (20 * scale);
		contentLayout.addView(closeButton, closeButtonParams);

		okButton = new Button(context);
		okButton.setId(402);
		okButton.setOnClickListener(this);
		setButtonImages(okButton, "noti_dialog_ok_up.jpg",
				"noti_dialog_ok_down.jpg");
		RelativeLayout.LayoutParams okButtonParams = new RelativeLayout.LayoutParams(
				(int) (205 * scale), (int) (34 * scale));
		okButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		okButtonParams.addRule(RelativeLayout.BELOW, messageText.getId());
		okButtonParams.rightMargin = (int) (22 * scale);
		okButtonParams.topMargin = (int) (20 * scale);
		contentLayout.addView(okButton, okButtonParams);

		// Passing explicit layout params gives the window its scaled width and height rather than
		// wrapping the content.
		setContentView(rootLayout, new ViewGroup.LayoutParams((int) dialogWidth,
				(int) dialogHeight));

	}

	// Downloads the normal and pressed images and swaps them on touch
	private static void setButtonImages(final View view, String defaultImage,
			String selectedImage) {
		// Shared by both download callbacks and the touch listener. Each slot stays null until its
		// download succeeds, and a failure leaves it unset.
		final Drawable[] drawables = new BitmapDrawable[2];

		ImageRequest normalRequest = new ImageRequest(ApiEndpoints.imageBaseUrl + defaultImage);
		normalRequest.listener = new ImageRequest.ImageRequestListener() {

			@Override
			public void onFailure(int statusCode) {
			}

			@Override
			public void onSuccess(ImageRequest request) {
				Bitmap bitmap = request.getBitmap();
				if (bitmap != null) {
					BitmapDrawable drawable = new BitmapDrawable(bitmap);
					drawables[0] = drawable;
					// Only the normal image is shown at once; the pressed image is just stored for
					// the touch listener.
					view.setBackgroundDrawable(drawable);
				}
			}
		};
		normalRequest.execute();

		ImageRequest pressedRequest = new ImageRequest(ApiEndpoints.imageBaseUrl + selectedImage);
		pressedRequest.listener = new ImageRequest.ImageRequestListener() {

			@Override
			public void onFailure(int statusCode) {
			}

			@Override
			public void onSuccess(ImageRequest request) {
				Bitmap bitmap = request.getBitmap();
				if (bitmap != null) {
					BitmapDrawable drawable = new BitmapDrawable(bitmap);
					drawables[1] = drawable;
				}
			}
		};
		pressedRequest.execute();

		// Returning false leaves the event unconsumed, so the button's click listener still fires
		// after the image swap.
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundDrawable(drawables[0]);
				} else if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
					v.setBackgroundDrawable(drawables[1]);
				}
				return false;
			}
		});
	}

	public void onClick(View v) {
		// The dialog is dismissed before the listener runs, so a listener that shows another
		// dialog does not stack on this one.
		dismiss();
		// Buttons are matched by reference, so clicks from any other view only dismiss the dialog.
		if (v == closeButton) {
			if (negativeListener != null) {
				negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
			}
		} else if (v == okButton) {
			if (positiveListener != null) {
				positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
			}
		}
	}

	@Override
	public void show() {
		// Only delegates to Dialog.show; the window size was already set in the constructor.
		super.show();
	}
}
