/*
 * A game screen that takes the current game state when it is created, swaps the state when the
 * game restarts in place, and turns Back into a confirm-to-leave dialog.
 */
package com.syvavex.base.game;

import android.content.DialogInterface;
import android.os.Bundle;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Game;
import com.syvavex.base.Messenger;
import com.syvavex.base.game.model.BaseGameState;
import com.grebenetz.mahjongsolitaire.R;

/**
 * A game screen. Its state is the current game's.
 */
public class BaseGameActivity extends BaseActivity {
	protected BaseGameState state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		state = Game.getInstance().getState();
	}

	/**
	 * Game.startGame calls this when it reuses this open screen instead of launching a new one; by
	 * then the old state has already been reset.
	 */
	public void onStateReset(BaseGameState oldState, BaseGameState newState) {
		state = newState;
	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	/**
	 * Asks before leaving: Leave finishes the game and closes the screen, Cancel changes nothing.
	 */
	protected void showExitDialog() {
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(getString(R.string.exit_title));
		builder.setMessage(getString(R.string.exit_message));
		builder.addOption(getString(R.string.leave), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Leaving tells the server through finishGame before the screen closes; the Cancel
				// option's null listener only closes the dialog.
				state.finishGame();
				finish();
			}
		});
		builder.addOption(getString(R.string.cancel), null);
		Messenger.getInstance().postMessage(builder.create(), false, true);
	}
}
