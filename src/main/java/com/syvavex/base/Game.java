package com.syvavex.base;

import android.app.Activity;
import android.content.Intent;

import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.httpserver.User;
import com.syvavex.base.model.ArcadeTournament;
import com.syvavex.base.model.TCPClient;

/**
 * Holds the game's factory, which the application hands in, and the state of the current game.
 */
public class Game {
	private static final Game instance = new Game();

	private AbstractGameFactory gameFactory;
	private BaseGameState state;

	public static Game getInstance() {
		return instance;
	}

	public void setGameFactory(AbstractGameFactory gameFactory) {
		this.gameFactory = gameFactory;
	}

	public BaseGameState getState() {
		return state;
	}

	public String getAppIdentifier() {
		return BaseApplication.getInstance().getPackageName();
	}

	/**
	 * Joins a new game on the server and shows it: an open game screen gets the new state, otherwise
	 * the factory's game screen opens.
	 */
	public void startGame(Activity from) {
		ArcadeTournament tournament = new ArcadeTournament();
		BaseGameState oldState = state;
		state = gameFactory.createGameState(tournament);
		ArcadeTournament.setCurrentArcadeTournament(User.getCurrentUser().getUser(), tournament, 0);
		TCPClient.getSharedClient().connect("");

		Activity current = BaseActivity.getCurrentActivity();
		if (oldState != null && current instanceof BaseGameActivity) {
			oldState.resetState();
			((BaseGameActivity) current).onStateReset(oldState, state);
		} else {
			from.startActivity(new Intent(from, gameFactory.getGameActivityClass()));
		}
	}
}
