package com.syvavex.base.model;

/**
 * The rules of a table, as the server sends them.
 */
public class TableOptions {
	/** Game time in minutes */
	public int timeGame;
	/** The shuffles a game allows */
	public int minPoints;

	public TableOptions(int timeGame, int minPoints) {
		this.timeGame = timeGame;
		this.minPoints = minPoints;
	}
}
