/*
 * Drives GameState straight from packets, with no server or screen. Each test gets a fresh state
 * on its own tournament, and a Recorder registered as both listener types writes each callback as
 * one letter. calls() hands back the letters since the last check, sorted, so tests compare sets
 * of callbacks and not their order. gen sends plain text as a GEN packet; a START keys decoding
 * with the tournament id, as the first test shows by encoding a command with that key.
 */
package com.syvavex.mahjong.game.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.grebenetz.mahjongsolitaire.R;
import com.syvavex.base.game.model.BaseGameState.GamePacketType;
import com.syvavex.base.httpserver.User;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.ArcadeTournament;
import com.syvavex.base.model.Decoder;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TableOptions;

import java.time.Duration;
import java.util.Arrays;
import java.util.NoSuchElementException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class GameStateTest {
	/** 5 6 5 in a row: one move. */
	private static final String PAIR = "1,3|1|1|0|0|0|5|2|0|0|6|4|0|0|5|,";

	private final ArcadeTournament tournament = new ArcadeTournament();
	private final GameState state = new GameState(tournament);
	private final StringBuilder log = new StringBuilder();

	/** Logs each call as a letter. */
	private class Recorder implements GameState.OnPositionChangeListener, GameState.OnDataChangeListener {
		/**
		 * Letters: P position, T tiles, N no moves, S score, L layout name, M possible-moves
		 * count, R reshuffles.
		 */
		public void onPositionChanged() { log.append('P'); }
		public void onTilesUpdated() { log.append('T'); }
		public void onNoMovesAvailable() { log.append('N'); }
		public void onScoreChanged() { log.append('S'); }
		public void onLayoutNameChanged() { log.append('L'); }
		public void onPossibleMovesCountChanged() { log.append('M'); }
		public void onReshufflesCountChanged() { log.append('R'); }
	}

	@Before
	public void listen() {
		Recorder recorder = new Recorder();
		state.addOnPositionChangeListener(recorder);
		state.addOnDataChangeListener(recorder);
	}

	/** The calls since the last time, sorted. */
	private String calls() {
		char[] c = log.toString().toCharArray();
		// Sorting makes the result independent of call order, and clearing the log gives each
		// check only the new letters.
		Arrays.sort(c);
		log.setLength(0);
		return new String(c);
	}

	private void gen(String command) {
		state.onRecieveGamePacket(GamePacketType.GEN, command.getBytes());
	}

	@Test
	public void startBeginsTheGameAndKeysTheDecoder() {
		state.onRecieveGamePacket(GamePacketType.START, "1234".getBytes());
		assertEquals(1234, tournament.getTournamentId());
		assertTrue(state.isGameInProgress());
		// The game clock counts from the START, so five seconds on it reads 5000 ms.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		assertEquals(5000, state.getClock().getTime());
		Decoder server = new Decoder();
		server.setStringBase("1234");
		// A Decoder keyed with the START's string encodes the command the way the state expects
		// after that START.
		state.onRecieveGamePacket(GamePacketType.GEN, server.encode("5,Turtle,"));
		assertEquals("Turtle", state.getLayoutTitle());
	}

	@Test
	public void commandsUpdateTheGameAndNotify() {
		gen("1,3|1|1|0|0|0|5|2|0|0|-1|4|0|0|5|,");
		// Wire x 4 becomes cell 2; the void face at cell 1 lies between the two 5s, which still
		// form a move, so no N.
		assertEquals(5, state.getModel().getTile(2, 0, 0).getGlyph());
		assertEquals("MP", calls());
		gen("9,2,");
		assertEquals(2, state.getRemainingReshuffles());
		assertEquals("MR", calls());
		// A score of 40 and one new face, 7 at (1, 0, 0), fire score, tile and move-count
		// callbacks.
		gen("3,40,1,2|0|0|,7,");
		assertEquals(40, state.getScore());
		assertEquals(7, state.getModel().getTile(1, 0, 0).getGlyph());
		assertEquals("MST", calls());
		gen("5,T,");
		assertEquals("L", calls());
	}

	@Test
	public void endAndBreakStopTheGame() {
		String user = User.getCurrentUser().getUser();
		for (GamePacketType type : new GamePacketType[] { GamePacketType.END, GamePacketType.BREAK }) {
			state.onRecieveGamePacket(GamePacketType.START, "1".getBytes());
			ArcadeTournament.setCurrentArcadeTournament(user, tournament, 0);
			// END and BREAK both reset the budget from 2 back to 10, stop the clock and clear the
			// user's current tournament.
			state.reconnectionsLeft = 2;
			state.onRecieveGamePacket(type, new byte[0]);
			long time = state.getClock().getTime();
			ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
			assertEquals(type.name(), time, state.getClock().getTime());
			assertFalse(type.name(), state.isGameInProgress());
			assertEquals(type.name(), 10, state.reconnectionsLeft);
			assertNull(type.name(), ArcadeTournament.getCurrentArcadeTournament(user));
		}
	}

	@Test
	public void tableOptionsSetTheShuffles() {
		// The second TableOptions value sets both the maximum and the remaining shuffles, and only
		// R fires.
		state.setTableOptions(new TableOptions(10, 3));
		assertEquals(3, state.getRemainingReshuffles());
		assertEquals(3, state.getMaxReshuffles());
		assertEquals("R", calls());
	}

	@Test
	public void noMovesIsReportedOnlyForAVisibleBoardWithoutMoves() {
		// N fires only when every visible face is known and none match: a covered void tile still
		// allows N, while a void tile with nothing on it does not, and neither does an empty
		// board.
		gen("1,2|1|1|0|0|0|5|2|0|0|6|,");
		assertEquals("MNP", calls());
		gen("1,2|1|2|0|0|0|-1|2|0|0|6|0|0|1|5|,"); // the void tile is covered
		assertEquals("MNP", calls());
		gen("1,2|1|2|0|0|0|5|2|0|0|-1|0|0|1|6|,"); // nothing on the void tile
		assertEquals("MP", calls());
		gen("1,2|1|2|0|0|0|5|2|0|0|6|0|0|1|-1|,"); // a void tile on top
		assertEquals("MP", calls());
		gen("1,0|0|0|,");
		assertEquals("MP", calls());
	}

	@Test
	public void makeMoveClearsBothTilesAtOnce() {
		gen(PAIR);
		// Both tiles are cleared in one call, and the tile between them stays.
		state.makeMove(new Point3D(0, 0, 0), new Point3D(2, 0, 0));
		assertNull(state.getModel().getTile(0, 0, 0));
		assertNull(state.getModel().getTile(2, 0, 0));
		assertEquals(6, state.getModel().getTile(1, 0, 0).getGlyph());
	}

	@Test
	public void shuffleHidesEveryFace() {
		gen(PAIR);
		// Shuffle voids every face before any answer arrives.
		state.shuffle();
		for (int x = 0; x < 3; x++) {
			assertTrue(state.getModel().getTile(x, 0, 0).isVoid());
		}
	}

	@Test
	public void loadGameAppliesFourCommands() {
		// loadGame splits on '~' and needs four commands, applied as title, shuffles, layout and
		// score; with three the tokenizer throws.
		state.loadGame(0, "5,T,~9,2,~" + PAIR + "~3,40,0,");
		assertEquals("T", state.getLayoutTitle());
		assertEquals(2, state.getRemainingReshuffles());
		assertEquals(6, state.getModel().getTile(1, 0, 0).getGlyph());
		assertEquals(40, state.getScore());
		assertThrows(NoSuchElementException.class, () -> state.loadGame(0, "5,T,~9,2,~" + PAIR));
	}

	@Test
	public void winShowsTheResult() {
		Robolectric.buildActivity(MainHallActivity.class).setup();
		int result = TCPClient.PlayCommand.RESULT.value;
		// An empty result shows no dialog.
		assertNull(win("", result));
		String message = win("120:45:30:10", result);
		// For these four fields the message must read time score 40 and final score 160.
		assertTrue(message, message.startsWith("Score: 120\nTime: 45\nTime score: 40\nFinal score: 160\n"));
		// A non-numeric score reads as 0 and the time is still shown.
		message = win("abc:45", result);
		assertTrue(message, message.startsWith("Score: 0\nTime: 45\n"));
		// With the ABORT reason the abort text is shown whatever the result says.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.result_abort),
				win("120:45:30:10", TCPClient.PlayCommand.ABORT.value));
	}

	private String win(String result, int reason) {
		state.onRecieveWin(result, reason);
		// Idling lets the posted dialog appear; null means none was shown.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}
}
