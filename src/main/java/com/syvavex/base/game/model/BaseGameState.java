/*
 * Holds a game's tournament, table options, clock and reconnection budget. TCPClient calls the
 * abstract hooks on the main thread as packets arrive, and subclasses hold the game itself.
 */
package com.syvavex.base.game.model;

import android.os.SystemClock;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.model.ArcadeTournament;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TableOptions;

/**
 * The client side of one game of a tournament, fed by the TCPClient.
 */
public abstract class BaseGameState {

	/**
	 * Ordinals travel as the first byte of a GAME packet body in both directions, so reordering
	 * these constants changes what is sent and read.
	 */
	public enum GamePacketType {
		START, END, BREAK, REPEAT, GEN
	}

	/**
	 * Game time in milliseconds. Time passes only while the clock runs.
	 */
	public static class Clock {
		private long time;
		private long startedAt;
		private boolean running;

		public synchronized void setTime(long time) {
			this.time = time;
			startedAt = SystemClock.elapsedRealtime();
		}

		/**
		 * Folds the time so far into the stored value before flipping, so a stop freezes the clock
		 * and a start resumes from there. E.g. after setTime(5000) on a running clock, getTime
		 * returns 7000 two seconds later, and setRunning(false) then keeps 7000.
		 */
		public synchronized void setRunning(boolean running) {
			if (running != this.running) {
				setTime(getTime());
				this.running = running;
			}
		}

		public synchronized long getTime() {
			return running ? time + SystemClock.elapsedRealtime() - startedAt : time;
		}
	}

	protected ArcadeTournament tournament;
	protected TableOptions tableOptions;
	protected Clock clock = new Clock();
	/**
	 * TCPClient spends one for each connection lost during a game and treats the connection as
	 * failed once none are left.
	 */
	public int reconnectionsLeft = 10;

	public BaseGameState(ArcadeTournament tournament) {
		this.tournament = tournament;
	}

	public String getString(int id) {
		return BaseApplication.getInstance().getString(id);
	}

	public Clock getClock() {
		return clock;
	}

	public TableOptions getTableOptions() {
		return tableOptions;
	}

	public void setTableOptions(TableOptions tableOptions) {
		this.tableOptions = tableOptions;
	}

	/**
	 * Leaves the game on the server.
	 */
	public void finishGame() {
		TCPClient.getSharedClient().sendCommand(TCPClient.PlayCommand.LEAVE, new byte[0]);
	}

	public abstract void onRecieveGamePacket(GamePacketType type, byte[] buffer);

	public abstract void onRecieveWin(String result, int reason);

	public abstract boolean isGameInProgress();

	public abstract void resetState();

	public abstract void loadGame(int index, String state);
}
