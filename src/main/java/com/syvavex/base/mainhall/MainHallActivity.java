/*
 * A launcher screen made of a single Play button. Each tap calls Game.startGame, which either
 * restarts an open game screen or launches the factory's game activity.
 */
package com.syvavex.base.mainhall;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Game;
import com.grebenetz.mahjongsolitaire.R;

/**
 * The launcher: Play joins a game.
 */
public class MainHallActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Button play = new Button(this);
		play.setText(R.string.play);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Game.getInstance().startGame(MainHallActivity.this);
			}
		});
		setContentView(play);
	}
}
