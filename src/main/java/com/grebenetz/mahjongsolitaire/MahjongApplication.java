package com.grebenetz.mahjongsolitaire;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.mahjong.game.GameFactory;

/**
 * The app: mahjong solitaire on the base framework.
 */
public class MahjongApplication extends BaseApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		Game.getInstance().setGameFactory(new GameFactory());
	}
}
