/*
 * Builds the app's dialogs with the platform AlertDialog.Builder, and most factories here return
 * the dialog created but not yet shown, so the caller decides when to show it. Several factories
 * give one caller listener to more than one button, so that listener must tell the buttons apart
 * by its which argument. The second clause dialog replaces its first link with a DialogUrlSpan,
 * which reports the tap instead of opening the address. setDialogNotClickClose swaps the dialog's
 * internal button handler for a ButtonHandler, so that button presses reach the listener without
 * closing the dialog.
 */
package com.sonyericsson.playnowchina.android.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.phone.components.TurnKeyAppInstallDialogHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Dialog创建工具类
 * 
 */
public class DialogCreator {

	public static AlertDialog createAlertDialog(Context context, String title,
			String message, OnClickListener listener) {
		// Cancel has no listener, so pressing it only dismisses the dialog; only the confirm press
		// reaches listener, with which equal to BUTTON_POSITIVE.
		Builder builder = new Builder(context);
		builder.setTitle(title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.confirm, listener);
		return builder.create();
	}

	/**
	 * Same as the overload above, except the caller supplies both button labels.
	 */
	public static AlertDialog createAlertDialog(Context context, String title,
			String message, String negative, String positive,
			OnClickListener listener) {
		Builder builder = new Builder(context);
		builder.setTitle(title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(message);
		builder.setNegativeButton(negative, null);
		builder.setPositiveButton(positive, listener);
		return builder.create();
	}

	public static AlertDialog createLoadingDialog(Context context) {
		// ProgressDialog extends AlertDialog, which is why it can be returned under the
		// AlertDialog type.
		ProgressDialog dlg = new ProgressDialog(context);
		dlg.setTitle(R.string.load_title);
		dlg.setMessage(context.getString(R.string.load_msg));
		return dlg;
	}

	public static AlertDialog createLoadingDialog(Context context, int resId) {
		ProgressDialog dlg = new ProgressDialog(context);
		// Only the title comes from resId; the message is always the option-menu loading text.
		dlg.setTitle(resId);
		dlg.setMessage(context.getString(R.string.option_menu_loading_msg));
		return dlg;
	}

	public static AlertDialog createUpgradeLoadingDialog(Context context) {
		// Inflated with a null parent because the builder attaches the view as the dialog content;
		// there are no buttons and the dialog stays cancelable, so back press closes it.
		View v = LayoutInflater.from(context).inflate(R.layout.loading_layout,
				null);
		Builder builder = new Builder(context);
		builder.setTitle(R.string.upgrade_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setView(v);
		return builder.create();
	}

	public static AlertDialog createOptionalUpgradeDialog(
			final Context context, String note, OnClickListener listener) {
		Builder builder = new Builder(context);
		builder.setTitle(R.string.upgrade_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(note);
		// Pressing later sends an analytics event and stores the current time in milliseconds in
		// the preferences as the time the optional update was declined.
		builder.setNegativeButton(R.string.upgrade_cancel,
				new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						EasyTrackerUtil.sendEvent("点击稍后", "升级提醒", "取消升级");
						Logger.d("createOptionalUpgradeDialog", "取消可选升级");
						PlaynowPreferences
								.getInstance(context)
								.saveCancelOptionVersionUpdateTime(
										System.currentTimeMillis());
					}
				});
		builder.setPositiveButton(R.string.upgrade_confirm, listener);
		// Not cancelable, so back press cannot skip the choice.
		builder.setCancelable(false);
		return builder.create();
	}

	public static AlertDialog createCompilsoryUpgradeDialog(Context context,
			String note, OnClickListener listener) {
		Builder builder = new Builder(context);
		builder.setTitle(R.string.upgrade_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(note);
		// Exit and upgrade share listener, which tells them apart by which: BUTTON_NEGATIVE (-2)
		// for exit and BUTTON_POSITIVE (-1) for upgrade.
		builder.setNegativeButton(R.string.upgrade_exit, listener);
		builder.setPositiveButton(R.string.upgrade_confirm, listener);
		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * SD卡不可用时弹出的对话框
	 * 
	 * @param listener
	 *            重试按钮的监听
	 */
	public static AlertDialog createSDUnavailableDialog(final Context context,
			OnClickListener listener) {
		Builder builder = new Builder(context);
		builder.setTitle(R.string.nosd_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(R.string.nosd_msg);
		builder.setNegativeButton(R.string.exit, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Finds the first running task whose base activity belongs to this package. It
				// restarts that activity with CLEAR_TOP and SINGLE_TOP, so the activities above it
				// are cleared and an existing instance receives the playnow_exit extra instead of
				// being recreated. It then finishes the calling activity, so context must be an
				// Activity or the cast throws.
				ActivityManager am = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> infos = am
						.getRunningTasks(Integer.MAX_VALUE);
				for (ActivityManager.RunningTaskInfo rti : infos) {
					if (rti.baseActivity.getPackageName().equals(
							context.getPackageName())) {
						ComponentName cn = rti.baseActivity;
						Intent intent = new Intent();
						intent.setClassName(context, cn.getClassName());
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("playnow_exit", "playnow_exit");
						context.startActivity(intent);
						dialog.dismiss();
						((Activity) context).finish();
						// Stops after the first match; if no task matches, nothing is started and
						// the activity is not finished.
						break;
					}
				}
			}
		});
		builder.setPositiveButton(R.string.retry, listener);
		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * 无网络时，点击下载等弹出来的提示对话框。手机和WIFI同时不可用
	 * 
	 * @param listener
	 *            退出、重试和网络设置按钮的监听
	 */
	public static AlertDialog createNetUnavailableDialog(Context context,
			OnClickListener listener) {
		Builder builder = new Builder(context);
		builder.setTitle(R.string.network_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(R.string.network_msg);
		builder.setNegativeButton(R.string.exit, listener);
		builder.setNeutralButton(R.string.retry, listener);
		builder.setPositiveButton(R.string.network_setting, listener);
		builder.setCancelable(false);
		AlertDialog alertDialog = builder.create();
		// All three buttons share listener, and after this call no press closes the dialog, so
		// listener must dismiss it itself.
		setDialogNotClickClose(alertDialog);
		return alertDialog;
	}

	/**
	 * 关于界面加载失败后弹出的对话框
	 */
	public static AlertDialog createLoadAboutFailedDialog(Context context,
			OnClickListener _listener) {
		// Identical to createLoadLawFailedDialog; reload and cancel both go to _listener, which
		// tells them apart by which.
		Builder builder = new Builder(context);
		builder.setTitle(R.string.load_failed_title);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(R.string.load_failed_msg);
		builder.setPositiveButton(R.string.reload, _listener);
		builder.setNegativeButton(R.string.cancel, _listener);
		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * 条款界面加载失败后弹出的对话框
	 */
	public static AlertDialog createLoadLawFailedDialog(Context context,
			OnClickListener _listener) {
		Builder builder = new Builder(context);
		builder.setTitle(R.string.load_failed_title);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(R.string.load_failed_msg);
		builder.setPositiveButton(R.string.reload, _listener);
		builder.setNegativeButton(R.string.cancel, _listener);
		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * 条款界面的对话框,用代码做的,没有用layout
	 * 
	 * @param lawContent
	 *            显示内容
	 */
	public static AlertDialog createLawDialog(Context context,
			String lawContent, OnClickListener _listener) {
		Builder builder = new Builder(context);
		builder.setTitle(R.string.legal);
		// lawContent is shown as plain message text, so any addresses in it are not tappable.
		builder.setMessage(lawContent);
		builder.setPositiveButton(R.string.accept, _listener);
		builder.setNegativeButton(R.string.exit, _listener);
		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * 首次启动时弹出来的条款对话框
	 * 
	 * @param _listener
	 *            接受和取消的监听
	 * @param _linkClickListener
	 *            条款内容的点击监听
	 */
	public static AlertDialog createClauseDialog(Context context,
			OnClickListener _listener, View.OnClickListener _linkClickListener) {
		// The whole text view gets _linkClickListener, so a tap anywhere on the text fires it.
		// HTML links are not individually tappable because no movement method is set.
		TextView contentTextView = new TextView(context);
		contentTextView.setText(Html.fromHtml(context
				.getString(R.string.first_law_text)));
		// The size 20 is in scaled pixels; the padding of 10 is in raw pixels.
		contentTextView.setTextSize(20);
		contentTextView.setPadding(10, 10, 10, 10);
		contentTextView.setOnClickListener(_linkClickListener);
		Builder builder = new Builder(context);
		builder.setTitle(R.string.legal);
		builder.setView(contentTextView);
		builder.setPositiveButton(R.string.accept, _listener);
		builder.setNegativeButton(R.string.exit, _listener);
		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * 首次启动时弹出来的条款对话框, 采用layout布局
	 * 
	 * @param _listener
	 *            接受和退出的监听
	 * @param _clauseClickListener
	 *            第一个链接的点击监听
	 * @param _checkedListener
	 *            复选框的监听
	 */
	public static AlertDialog createClauseDialog(Context context,
			OnClickListener _listener,
			DialogUrlSpan.OnLinkClickListener _clauseClickListener,
			CompoundButton.OnCheckedChangeListener _checkedListener) {
		View v = LayoutInflater.from(context).inflate(
				R.layout.dialog_law_privacy_layout, null);
		TextView contentTextView = (TextView) v
				.findViewById(R.id.law_privacy_text);
		contentTextView.setPadding(10, 10, 10, 10);
		// The privacy address is put into the first_law_text format string before HTML parsing, so
		// that resource must hold a format placeholder.
		String privacy = context.getString(R.string.first_law_text,
				context.getString(R.string.privacy_url));
		contentTextView.setText(Html.fromHtml(privacy));

		// LinkMovementMethod lets the link spans respond to taps.
		contentTextView.setMovementMethod(LinkMovementMethod.getInstance());

		// Rebuilds the spans, and the text must carry at least two URLSpans. The first is replaced
		// by a DialogUrlSpan, so a tap hands its address to _clauseClickListener. The second is
		// put back unchanged and opens its address as usual.
		CharSequence text = contentTextView.getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) contentTextView.getText();
			URLSpan[] oldurls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			// Without clearing, the copied first URLSpan would stay beneath the new span and a tap
			// would fire both; clearing also drops any other HTML styling.
			style.clearSpans();// should clear old spans
			DialogUrlSpan myURLSpan0 = new DialogUrlSpan(oldurls[0].getURL(),
					_clauseClickListener);
			// Positions are read from sp, the untouched original, because style no longer has
			// spans to measure from.
			style.setSpan(myURLSpan0, sp.getSpanStart(oldurls[0]),
					sp.getSpanEnd(oldurls[0]),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// 第二个链接保留原有的URLSpan
			style.setSpan(oldurls[1], sp.getSpanStart(oldurls[1]),
					sp.getSpanEnd(oldurls[1]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			contentTextView.setText(style);
		}
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.accept_forever);
		// The checkbox state goes only to _checkedListener; the dialog does not store it.
		checkBox.setOnCheckedChangeListener(_checkedListener);

		Builder builder = new Builder(context);
		builder.setTitle(R.string.ssp_str_first_law_title);
		builder.setView(v);
		builder.setPositiveButton(R.string.ssp_str_comments_dialog_ok_btn_text,
				_listener);
		builder.setNegativeButton(R.string.exit, _listener);
		builder.setCancelable(false);
		return builder.create();
	}

	public static AlertDialog createTextDialog(Context context, int layoutID,
			String text, String title) {
		Builder builder = new Builder(context);
		builder.setTitle(title);
		builder.setIcon(android.R.drawable.ic_dialog_info);

		StrongTextView messageTextView = new StrongTextView(context);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		messageTextView.setLayoutParams(lp);
		messageTextView.setBackgroundColor(context.getResources().getColor(
				R.color.backgroundColor));
		messageTextView.setTextColor(Color.BLACK);
		messageTextView.setPadding(5, 5, 5, 5);
		messageTextView.setTextSize(16);
		messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

		// layoutID only selects a case, and both known layouts get the same linkified text view.
		// Any other value leaves the dialog without content, so it shows just the title, icon and
		// close button.
		switch (layoutID) {
		case R.layout.legal_layout:
			// A null text becomes empty; Linkify adds URLSpans for the web and email addresses it
			// finds, and the movement method set above makes them tappable.
			SpannableString legal_text = new SpannableString((text == null) ? ""
					: text);
			Linkify.addLinks(legal_text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			messageTextView.setText(legal_text);
			builder.setView(messageTextView);
			break;
		case R.layout.about_layout:
			SpannableString about_text = new SpannableString((text == null) ? ""
					: text);
			Linkify.addLinks(about_text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			messageTextView.setText(about_text);
			builder.setView(messageTextView);
			break;
		}
		// Close is the only way out, because the dialog is not cancelable.
		builder.setNegativeButton(R.string.close,
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * A span that hands its address to the listener on tap instead of opening it.
	 */
	public static class DialogUrlSpan extends ClickableSpan {
		private String mUrl;
		private OnLinkClickListener mOnLinkClick;

		/**
		 * Package-private, so only code in this package creates it; listener must be non-null,
		 * since onClick calls it directly.
		 */
		DialogUrlSpan(String url, OnLinkClickListener listener) {
			mUrl = url;
			mOnLinkClick = listener;
		}

		@Override
		public void onClick(View widget) {
			mOnLinkClick.onLinkClick(mUrl);
		}

		public interface OnLinkClickListener {

			void onLinkClick(String url);
		}
	}

	/**
	 * Same shape as createAlertDialog, except that the positive label is the logout text.
	 */
	public static AlertDialog createLogoutAlertDialog(Context context,
			String title, String message, OnClickListener listener) {
		Builder builder = new Builder(context);
		builder.setTitle(title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ssp_str_login_view_logout_btn_text,
				listener);
		return builder.create();
	}

	/**
	 * 设置对话框的大小
	 * 
	 * @param dialog
	 */
	public static void setSize(Dialog dialog, int width, int height,
			float dimAmount) {
		// Width and height are in pixels and replace the window's layout size. x and y are offsets
		// from the window's gravity position and are reset to 0. dimAmount runs from 0 (no
		// dimming) to 1 (fully dark).
		android.view.WindowManager.LayoutParams params = dialog.getWindow()
				.getAttributes();
		params.height = height;
		params.width = width;
		params.x = 0;
		params.y = 0;
		params.dimAmount = dimAmount;
		dialog.getWindow().setAttributes(params);
	}

	public static void setSize(Dialog dialog) {
		// Defaults to 420 by 500 pixels, with the background half dimmed.
		setSize(dialog, 420, 500, 0.5f);
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 点击Neutral、Negative和Positive按钮不关闭对话框
	 */
	public static void setDialogNotClickClose(Dialog myDialog) {
		// Uses reflection to reach the object in the dialog's private mAlert field and replace its
		// mHandler with ButtonHandler. Button messages then only call the listener, and every
		// other message is ignored.
		ButtonHandler buttonHandler = new ButtonHandler(myDialog);
		try {
			Field field = myDialog.getClass().getDeclaredField("mAlert");
			field.setAccessible(true);
			Object obj = field.get(myDialog);
			field = obj.getClass().getDeclaredField("mHandler");
			field.setAccessible(true);
			field.set(obj, buttonHandler);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			Logger.e("DialogCreator", "setDialogNotClickClose", e);
		}

	}

	static class ButtonHandler extends Handler {

		// Button clicks have Message.what as the BUTTON{1,2,3} constant
		private WeakReference<DialogInterface> mDialog;

		/**
		 * Holds the dialog weakly; once it has been collected, the listener receives null as its
		 * dialog.
		 */
		public ButtonHandler(DialogInterface dialog) {
			mDialog = new WeakReference<DialogInterface>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			// Button messages carry the listener in obj and the button constant in what (-1, -2 or
			// -3); any other what falls through and does nothing.
			switch (msg.what) {

			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEGATIVE:
			case DialogInterface.BUTTON_NEUTRAL:
				((DialogInterface.OnClickListener) msg.obj).onClick(
						mDialog.get(), msg.what);
				break;
			}
		}
	}

	/**
	 * 创建种类选择的单选对话框
	 * 
	 * @param title
	 *            标题
	 * @param data
	 *            选项
	 * @param checkedItem
	 *            默认选中项
	 */
	public static AlertDialog createCategotySelectAlertDialog(Context context,
			String title, CharSequence[] data, int checkedItem,
			OnClickListener listener) {
		Builder builder = new Builder(context);
		builder.setTitle(title);
		// A checkedItem of -1 selects nothing. A tap on an item reports its index to listener as
		// which and does not close the dialog.
		builder.setSingleChoiceItems(data, checkedItem, listener);
		builder.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	/**
	 * 创建有关专辑有多个下载资源且存在下架资源的对话框
	 */
	public static AlertDialog createAlbumOnSaleAlertDialog(Context context,
			String title, String message, OnClickListener listener) {
		Builder builder = new Builder(context);
		// No icon and only one button; the dialog stays cancelable by back press.
		builder.setTitle(title);

		builder.setMessage(message);
		builder.setPositiveButton(R.string.confirm, listener);

		return builder.create();
	}

	/**
	 * The suggestion shown before the start-up checks; its only button goes on with them, and back
	 * press cannot close it.
	 */
	public static AlertDialog createPrecheckSuggestionDialog(Context context,
			OnClickListener listener) {
		Builder builder = new Builder(context);
		builder.setTitle(R.string.ssp_str_lower_storage_space);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(R.string.ssp_str_lower_storage_space_tips);
		builder.setPositiveButton(R.string.confirm, listener);
		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * The one-key install dialog of the recommended apps, which starts loading its list at once.
	 */
	public static AlertDialog createTurnKeyAppDialog(Context context) {
		// The helper builds and configures the dialog, and only that dialog is returned.
		TurnKeyAppInstallDialogHelper helper = new TurnKeyAppInstallDialogHelper(context);
		helper.createTurnkeyDialog();
		return helper.getDialog();
	}

}
