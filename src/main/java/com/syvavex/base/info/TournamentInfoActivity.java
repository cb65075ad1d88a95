/*
 * Shows the id from the "tournament_id" extra, placed in a formatted string resource, as a plain
 * text view; a missing extra is formatted as "null".
 */
package com.syvavex.base.info;

import android.os.Bundle;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.grebenetz.mahjongsolitaire.R;

/**
 * Shows the tournament whose id comes in the "tournament_id" extra.
 */
public class TournamentInfoActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView text = new TextView(this);
		text.setText(getString(R.string.tournament_info, getIntent().getStringExtra("tournament_id")));
		setContentView(text);
	}
}
