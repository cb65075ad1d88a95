package com.sebbia.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.grebenetz.mahjongsolitaire.R;

public class MessageBox {
	/**
	 * Shows an alert with the title, the text and an OK button.
	 */
	public static void show(Context context, int title, String text) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(text).setPositiveButton(R.string.ok, null).show();
	}
}
