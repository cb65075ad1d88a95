package com.syvavex.base.game;

import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.ArcadeTournament;

/**
 * Makes the screen and the state of one kind of game.
 */
public abstract class AbstractGameFactory {
	public abstract Class<? extends BaseGameActivity> getGameActivityClass();

	public abstract BaseGameState createGameState(ArcadeTournament tournament);
}
