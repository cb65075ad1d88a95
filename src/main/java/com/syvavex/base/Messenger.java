/*
 * Builds a message from a title, a text and up to two buttons, then posts it to the main thread,
 * where it becomes an alert dialog on the resumed activity. The last dialog shown is kept, so that
 * a later message can replace it.
 */
package com.syvavex.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Shows messages as dialogs on the current activity, on the main thread.
 */
public class Messenger {
	private static final Messenger instance = new Messenger();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AlertDialog shownDialog;

	public static Messenger getInstance() {
		return instance;
	}

	public static class Message {
		private String title;
		private String message;
		private final ArrayList<String> options = new ArrayList<String>();
		private final ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();
	}

	public static class MessageBuilder {
		/**
		 * create() returns this same object, so calling the builder afterwards still changes a
		 * message that was already created.
		 */
		private final Message message = new Message();

		public MessageBuilder setTitle(String title) {
			message.title = title;
			return this;
		}

		public MessageBuilder setMessage(String text) {
			message.message = text;
			return this;
		}

		/**
		 * Options and listeners stay parallel by index. Only the first two become buttons, and a
		 * null listener just closes the dialog.
		 */
		public MessageBuilder addOption(String option, DialogInterface.OnClickListener listener) {
			message.options.add(option);
			message.listeners.add(listener);
			return this;
		}

		public Message create() {
			return message;
		}
	}

	/**
	 * @param replaceShown dismiss the dialog that the messenger showed before
	 * @param cancelable whether Back closes the dialog
	 */
	public void postMessage(final Message message, final boolean replaceShown, final boolean cancelable) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// With no resumed activity the message is dropped, not queued.
				Activity activity = BaseActivity.getCurrentActivity();
				if (activity == null) {
					return;
				}
				// shownDialog is read and written only inside posted runnables, so only on the
				// main thread.
				if (replaceShown && shownDialog != null && shownDialog.isShowing()) {
					shownDialog.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(message.title)
						.setMessage(message.message).setCancelable(cancelable);
				if (message.options.size() > 0) builder.setPositiveButton(message.options.get(0), message.listeners.get(0));
				if (message.options.size() > 1) builder.setNegativeButton(message.options.get(1), message.listeners.get(1));
				shownDialog = builder.show();
			}
		});
	}
}
