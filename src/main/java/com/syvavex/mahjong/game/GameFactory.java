/*
 * Gives the base framework the mahjong activity class and builds a GameState for the given
 * tournament when a game is created.
 */
package com.syvavex.mahjong.game;

import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.ArcadeTournament;
import com.syvavex.mahjong.game.model.GameState;

public class GameFactory extends AbstractGameFactory {
	@Override
	public Class<? extends BaseGameActivity> getGameActivityClass() {
		return GameActivity.class;
	}

	
	@Override
	public BaseGameState createGameState(ArcadeTournament tournament) {
		return new GameState(tournament);
	}
}
