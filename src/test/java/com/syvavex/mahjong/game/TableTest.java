/*
 * Runs the app's user paths under Robolectric against a GameServer started on the app's configured
 * port before each test and stopped after it. play() must run first in every test: it goes from
 * the main hall through Play to GameActivity, waits for the server's layout and then calls the
 * board renderer's surface callbacks with a proxy GL10. That proxy keeps each glDrawArrays mode
 * and vertex count and the last colour buffer, so drawFrame and the colour checks read what the
 * renderer drew. tap turns a board cell into screen pixels through Grid and the camera's private
 * fields, and waitFor pumps the main looper while the client and server talk.
 */
package com.syvavex.mahjong.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.grebenetz.mahjongsolitaire.MahjongApplication;
import com.grebenetz.mahjongsolitaire.R;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.httpserver.User;
import com.syvavex.base.info.TournamentInfoActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.ArcadeTournament;
import com.syvavex.base.model.TCPClient;
import com.syvavex.mahjong.game.model.Command;
import com.syvavex.mahjong.game.model.GameState;
import com.syvavex.mahjong.game.model.Model;
import com.syvavex.mahjong.game.model.Point3D;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

/**
 * The jobs of the app, run as a user runs them: the main hall, Play, the table screen and its board,
 * against the stand-in game server on this machine. The board's renderer runs with a GL10 that only
 * records the drawing calls.
 */
@RunWith(RobolectricTestRunner.class)
public class TableTest {
	/**
	 * The surface size given to onSurfaceChanged; tap centres its pixels on half of these, so both
	 * must agree.
	 */
	private static final int WIDTH = 480, HEIGHT = 800;

	private GameServer server;
	private MainHallActivity mainHall;
	private ActivityController<GameActivity> controller;
	private GameActivity table;
	private GameBoard board;
	private GameState state;
	/**
	 * One entry per glDrawArrays call in the current frame, holding its mode and vertex count;
	 * drawFrame clears it first.
	 */
	private final List<int[]> drawCalls = new ArrayList<int[]>();
	/**
	 * The buffer from the latest glColorPointer call, the fourth argument being the pointer
	 * itself.
	 */
	private FloatBuffer colours;
	/**
	 * Any GL10 method can be called on the proxy: boolean methods get false, int methods 0, and
	 * void and all other methods null.
	 */
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
		// glDrawArrays takes (mode, first, count), so indexes 0 and 2 are the mode and the vertex
		// count.
		if (method.getName().equals("glDrawArrays")) drawCalls.add(new int[] { (Integer) args[0], (Integer) args[2] });
		if (method.getName().equals("glColorPointer")) colours = (FloatBuffer) args[3];
		return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
	});

	@Before
	public void startServer() throws Exception {
		// The port comes from the app's own resources, so the server listens where the client
		// connects.
		server = new GameServer(BaseApplication.getInstance().getResources().getInteger(R.integer.server_port));
		server.start();
	}

	@After
	public void stopServer() {
		// The shared client lives past a single test, so it is disconnected before the server
		// stops.
		TCPClient.getSharedClient().disconnect();
		server.stop();
	}

	/** Runs the main looper until the condition holds, while the client talks to the server. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		waitFor(condition, Duration.ZERO);
	}

	/** The same, letting the app's clock run on by the step each time. */
	private static void waitFor(BooleanSupplier condition, Duration step) throws InterruptedException {
		// At most 500 tries of 10 ms real time each, about five seconds, then the final assert
		// fails the test if the condition never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			// With Duration.ZERO only tasks already due run and the app's clock stays put; a
			// longer step moves it forward.
			shadowOf(Looper.getMainLooper()).idleFor(step);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Opens the main hall, presses Play and opens the table screen with its surface ready. */
	private void play() throws Exception {
		mainHall = Robolectric.buildActivity(MainHallActivity.class).setup().get();
		((ViewGroup) mainHall.findViewById(android.R.id.content)).getChildAt(0).performClick();
		Intent intent = shadowOf(mainHall).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		table = controller.get();
		board = table.findViewById(R.id.gameBoard);
		state = (GameState) Game.getInstance().getState();
		// The model stays empty until the server's layout arrives.
		waitFor(() -> !state.getModel().isEmpty());
		// The renderer is a private field, and the test calls its surface callbacks itself with
		// the recording GL and the surface size.
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field(board, "renderer");
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
	}

	/**
	 * getDeclaredField looks only in the object's own class, so the field must be declared there
	 * and not in a superclass.
	 */
	private static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/** Taps the middle of the tile at the point, as the board draws it. */
	private void tap(Point3D point) throws Exception {
		Model model = state.getModel();
		// Grid gives the cell's centre in board units, as the board draws it.
		TileView.Position position = new Grid(model.getBoardWidth(), model.getBoardLength(), model.getBoardHeight())
				.getPositionOnScreen(point.getX(), point.getY(), point.getZ());
		Object camera = board.getCamera();
		float zoom = (Float) field(camera, "zoom");
		// Board units become pixels: subtract the camera offset, scale by zoom, then shift to the
		// surface centre; an x of 10 with offset 4 and zoom 2 gives (10 - 4) * 2 + 240 = 252.
		float x = (position.getX() - (Float) field(camera, "offsetX")) * zoom + WIDTH / 2;
		float y = (position.getY() - (Float) field(camera, "offsetY")) * zoom + HEIGHT / 2;
		// onClick receives y counted from the opposite edge, hence HEIGHT - y.
		board.onClick(x, HEIGHT - y);
	}

	private static List<Integer> tones() {
		List<Integer> tones = new ArrayList<Integer>();
		// The played-tones list keeps everything played so far, so the indexes below count from
		// the first tone.
		for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) tones.add(tone.type());
		return tones;
	}

	private static AlertDialog shownDialog() throws InterruptedException {
		// Only a dialog that is still showing counts, so one dismissed earlier does not satisfy
		// the wait.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling lets the work that the button's handler posts run before the caller checks its
		// effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** The tones that SoundEngine plays for its sounds. */
	private static class Tones {
		static final int NOT_SELECTED = ToneGenerator.TONE_PROP_NACK;
		static final int MOVE = ToneGenerator.TONE_PROP_ACK;
		static final int HINT = ToneGenerator.TONE_PROP_PROMPT;
		static final int NO_MOVES = ToneGenerator.TONE_SUP_ERROR;
	}

	private int drawFrame() {
		// Clearing first makes the returned count cover only this frame.
		drawCalls.clear();
		try {
			((GLSurfaceView.Renderer) field(board, "renderer")).onDrawFrame(gl);
		} catch (Exception e) {
			// Reflection's checked exception is wrapped so callers need not declare it.
			throw new RuntimeException(e);
		}
		return drawCalls.size();
	}

	private void selectMenuItem(int id) {
		// A bare RoboMenuItem with the id is enough; no menu has to be built.
		table.onOptionsItemSelected(new RoboMenuItem(id));
	}

	@Test
	public void playOpensTheTableWithTheServersGame() throws Exception {
		assertTrue(BaseApplication.getInstance() instanceof MahjongApplication);
		play();
		assertTrue(state.isGameInProgress());
		// The model's text is expected to split on bars into 3 leading fields plus 4 per tile for
		// 40 tiles, 163 pieces in all.
		assertEquals(3 + 40 * 4, state.getModel().toString().split("\\|").length);
	}

	@Test
	public void tableShowsTimeScoreAndCounters() throws Exception {
		play();
		assertEquals(View.GONE, table.findViewById(R.id.screen).getVisibility());
		GreenView time = table.findViewById(R.id.timeView);
		// 61 seconds after the start the display reads 08:59, that is 10:00 less 61 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("08:59", time.getText());
		// Eleven minutes is past the ten on the display, which must then stop at 00:00; the 250 ms
		// idle lets it refresh.
		state.getClock().setTime(11 * 60 * 1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertEquals("00:00", time.getText());
		assertEquals("00000", ((GreenView) table.findViewById(R.id.scoreView)).getText());

		TextView shuffles = table.findViewById(R.id.shufflesLeftView);
		assertEquals("Shuffles left: 3", shuffles.getText().toString());
		assertEquals(0xFFE1EE09, valueColour(shuffles));
		// "9,0," sets the shuffles left to zero, and the coloured number must change colour.
		state.gotCommand(Command.fromString("9,0,"));
		assertEquals(0xFFFF0000, valueColour(shuffles));
		TextView moves = table.findViewById(R.id.possibleMovesView);
		assertEquals("Possible moves: " + state.getModel().getAllPossibleMoves().size(), moves.getText().toString());
	}

	private static int valueColour(TextView view) {
		Spanned text = (Spanned) view.getText();
		ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		// The span must start at the last character, so only the count is coloured; a two-digit
		// count would fail this.
		assertEquals(text.length() - 1, text.getSpanStart(spans[0]));
		return spans[0].getForegroundColor();
	}

	@Test
	public void tapsSelectDeselectAndMakeAMove() throws Exception {
		play();
		// Sound must be on, or no tones are recorded for the asserts.
		SoundEngine.getInstance().setSoundEnabled(true);
		Pair<Point3D, Point3D> move = state.getModel().getAllPossibleMoves().get(0);
		// Tapping the same tile twice selects and then deselects it; the third tap, on (1, 1, 0),
		// must give the not-selected tone as the third tone played.
		tap(move.first);
		tap(move.first);
		tap(new Point3D(1, 1, 0));
		assertEquals(3, tones().size());
		assertEquals(Tones.NOT_SELECTED, (int) tones().get(2));
		// The tile is still there, so none of the three taps made a move.
		assertNotNull(state.getModel().getTile(move.first.getX(), move.first.getY(), move.first.getZ()));

		tap(move.first);
		tap(move.second);
		// Both tiles leave the model as soon as the second one is tapped, before any server reply.
		assertNull(state.getModel().getTile(move.first.getX(), move.first.getY(), move.first.getZ()));
		assertNull(state.getModel().getTile(move.second.getX(), move.second.getY(), move.second.getZ()));
		assertEquals(Tones.MOVE, (int) tones().get(tones().size() - 1));
		// The score comes back from the server later, so the test waits for it.
		waitFor(() -> state.getScore() == 10);
		assertEquals("00010", ((GreenView) table.findViewById(R.id.scoreView)).getText());
	}

	/** Records each texture level that GLUtils uploads, as level:widthxheight. */
	@Implements(GLUtils.class)
	public static class TextureUploads {
		/**
		 * Shadow methods are static, so the list is static too and is cleared at the start of the
		 * test that uses it.
		 */
		static final List<String> levels = new ArrayList<String>();

		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			levels.add(level + ":" + bitmap.getWidth() + "x" + bitmap.getHeight());
		}
	}

	@Test
	@Config(shadows = TextureUploads.class)
	public void noMovesPulsesTheNoticeOverTheDrawnTiles() throws Exception {
		TextureUploads.levels.clear();
		play();
		// Each mipmap level halves both sides, so level 8 of 512x256 is 2x1 and level 9 is 1x1,
		// the height held at 1.
		assertTrue(TextureUploads.levels.containsAll(List.of("0:512x256", "8:2x1", "9:1x1")));
		assertEquals(1, drawFrame());
		// All 40 tiles go out in one triangle draw of 12 vertices each, 480 vertices.
		assertArrayEquals(new int[] { GL10.GL_TRIANGLES, 40 * 12 }, drawCalls.get(0));

		// A new two-tile layout with no matching pair must trigger the no-moves tone.
		state.gotCommand(Command.fromString("1,4|1|1|0|0|0|1|6|0|0|2|,"));
		assertEquals(Tones.NO_MOVES, (int) tones().get(tones().size() - 1));
		// The frame now has three draws: the two tiles first, 24 vertices, and last a four-vertex
		// strip, the notice drawn over them.
		assertEquals(3, drawFrame());
		assertArrayEquals(new int[] { GL10.GL_TRIANGLES, 2 * 12 }, drawCalls.get(0));
		assertArrayEquals(new int[] { GL10.GL_TRIANGLE_STRIP, 4 }, drawCalls.get(2));
	}

	private View button(int text) {
		ArrayList<View> views = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches substrings without regard to case, so the list is cut to
		// views whose text equals the label exactly.
		table.getWindow().getDecorView().findViewsWithText(views, table.getString(text), View.FIND_VIEWS_WITH_TEXT);
		views.removeIf(view -> !((TextView) view).getText().toString().equals(table.getString(text)));
		return views.get(0);
	}

	@Test
	public void shuffleButtonAsksTheServerUntilNoneAreLeft() throws Exception {
		play();
		// Each click voids the visible faces and empties the move list at once; the loop then
		// waits for the server's new faces and a count one lower, from 2 down to 0.
		for (int left = 2; left >= 0; left--) {
			button(R.string.shuffle).performClick();
			assertTrue(state.hasVisibleVoidTiles());
			assertTrue(state.getModel().getAllPossibleMoves().isEmpty());
			// The lambda needs a final copy of the loop variable.
			final int expected = left;
			waitFor(() -> state.getRemainingReshuffles() == expected && !state.getModel().getAllPossibleMoves().isEmpty());
		}
		button(R.string.shuffle).performClick();
		// A fourth click, with none left, shows the limit message instead.
		assertEquals("No shuffles left. A game allows 3.", message(shownDialog()));
	}

	@Test
	public void aHintBlinksAfter16SecondsWithoutAMove() throws Exception {
		play();
		// No hint within 15 seconds, one by 17, so the hint comes after 16 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertFalse(tones().contains(Tones.HINT));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(tones().contains(Tones.HINT));
	}

	@Test
	@Config(instrumentedPackages = "com.syvavex.mahjong.game") // so that its clock is the looper's
	public void aTopTileLeftVoidMakesTheWatchdogReconnect() throws Exception {
		play();
		// A void tile on top with nothing above it, followed by the board's update call, arms the
		// watchdog.
		state.getModel().setTile(new Point3D(0, 0, 0), new com.syvavex.mahjong.game.model.Tile(-1));
		board.onTilesUpdated();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		// 15 seconds are not enough for the watchdog to reconnect.
		assertEquals(10, state.reconnectionsLeft);
		// Each try moves the app's clock a second on, so the watchdog fires and the server's game
		// reloads the face.
		waitFor(() -> state.reconnectionsLeft == 9 && !state.getModel().getTile(0, 0, 0).isVoid(), Duration.ofSeconds(1));
	}

	@Test
	public void zoomButtonsDoubleTapAndDragMoveTheCamera() throws Exception {
		play();
		View zoomIn = table.findViewById(R.id.zoomInButton), zoomOut = table.findViewById(R.id.zoomOutButton);
		// Four zoom-ins reach the top, disable the button and save level 4 under "zoom" in
		// "camera.settings".
		for (int i = 0; i < 4; i++) {
			zoomIn.performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertFalse(zoomIn.isEnabled());
		assertEquals(4, table.getSharedPreferences("camera.settings", 0).getInt("zoom", 0));
		// After eight zoom-outs the out button is disabled and the in button is enabled again.
		for (int i = 0; i < 8; i++) {
			zoomOut.performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertFalse(zoomOut.isEnabled());
		assertTrue(zoomIn.isEnabled());

		float zoom = (Float) field(board.getCamera(), "zoom");
		float centreX = (Float) field(board.getCamera(), "offsetX"), centreY = (Float) field(board.getCamera(), "offsetY");
		long t = SystemClock.uptimeMillis();
		// Two taps 150 ms apart at the surface centre make a double tap: the zoom must grow while
		// the offsets move by less than half a unit.
		touch(t, t, MotionEvent.ACTION_DOWN, 240, 400);
		touch(t, t + 50, MotionEvent.ACTION_UP, 240, 400);
		touch(t + 150, t + 150, MotionEvent.ACTION_DOWN, 240, 400);
		touch(t + 150, t + 200, MotionEvent.ACTION_UP, 240, 400);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue((Float) field(board.getCamera(), "zoom") > zoom);
		assertEquals(centreX, (Float) field(board.getCamera(), "offsetX"), 0.5f);
		assertEquals(centreY, (Float) field(board.getCamera(), "offsetY"), 0.5f);

		float offsetX = (Float) field(board.getCamera(), "offsetX");
		t = SystemClock.uptimeMillis();
		touch(t, t, MotionEvent.ACTION_DOWN, 240, 400);
		// A 30 px drag to the left must raise the camera's x offset.
		touch(t, t + 200, MotionEvent.ACTION_MOVE, 210, 400);
		touch(t, t + 400, MotionEvent.ACTION_UP, 210, 400);
		assertTrue((Float) field(board.getCamera(), "offsetX") > offsetX);
	}

	@Test
	public void zoomingOutFromAZoomSavedFarOutStopsAboveZero() throws Exception {
		// A zoom level of -12 is saved before play() so the camera starts far out.
		BaseApplication.getInstance().getSharedPreferences("camera.settings", 0).edit().putInt("zoom", -12).commit();
		play();
		View zoomOut = table.findViewById(R.id.zoomOutButton);
		// The loop stops early once the button disables; the zoom must still end above zero.
		for (int i = 0; i < 8 && zoomOut.isEnabled(); i++) {
			zoomOut.performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertFalse(zoomOut.isEnabled());
		assertTrue((Float) field(board.getCamera(), "zoom") > 0);
	}

	private void touch(long downTime, long time, int action, float x, float y) {
		// The last argument of obtain is the meta state, none here.
		board.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
	}

	@Test
	public void soundButtonTogglesTheSoundAndShowsTheOtherState() throws Exception {
		play();
		ImageButton sound = table.findViewById(R.id.soundButton);
		// While the sound is on the button shows the volume-off icon, and after a click it shows
		// volume-on.
		assertEquals(R.drawable.volume_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
		sound.performClick();
		assertFalse(SoundEngine.getInstance().isSoundEnabled());
		assertEquals(R.drawable.volume_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
		tap(state.getModel().getAllPossibleMoves().get(0).first);
		// A tap with the sound off must leave the tone list empty.
		assertTrue(tones().isEmpty());
	}

	@Test
	public void leavingAsksDuringAGameAndBackClosesOtherwise() throws Exception {
		play();
		table.onBackPressed();
		// Back during a game asks first; the negative answer keeps the table open.
		click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(table.isFinishing());
		button(R.string.leave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive answer after Leave closes the table and ends the game.
		click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(table.isFinishing());
		assertFalse(state.isGameInProgress());

		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		// A table opened with no game in progress: back must close it at once and show no new
		// dialog, so the latest dialog stays the same.
		GameActivity again = Robolectric.buildActivity(GameActivity.class).setup().get();
		again.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(again.isFinishing());
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aClearedBoardShowsTheResultAndItsOkLeadsToTheTournament() throws Exception {
		play();
		// The id is read now because the current tournament is cleared when the game ends.
		long id = ArcadeTournament.getCurrentArcadeTournament(User.getCurrentUser().getUser()).getTournamentId();
		selectMenuItem(105);
		// Each try moves the clock a second on until the result dialog exists.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, Duration.ofSeconds(1));
		AlertDialog dialog = shownDialog();
		assertTrue(message(dialog), message(dialog).startsWith("Score: 200\n"));
		assertFalse(state.isGameInProgress());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// OK opens the tournament info with the id as a string extra, then the main hall, and
		// counts one significant event.
		Intent info = shadowOf(table).getNextStartedActivity();
		assertEquals(TournamentInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(Long.toString(id), info.getStringExtra("tournament_id"));
		assertEquals(MainHallActivity.class.getName(), shadowOf(table).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, table.getSharedPreferences("appirater", 0).getInt("significant_events", 0));
	}

	@Test
	public void anAbortShowsItsTextAndOkLeadsToTheMainHall() throws Exception {
		play();
		// Stopping the server during the game must bring up the abort text.
		server.stop();
		AlertDialog dialog = shownDialog();
		assertEquals(table.getString(R.string.result_abort), message(dialog));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(MainHallActivity.class.getName(), shadowOf(table).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void repeatAndDroppedConnectionsRejoinAndLoadTheGameUntilTheBudgetIsSpent() throws Exception {
		play();
		// "5,Other," changes the title; a REPEAT packet makes the client reload the server's game,
		// titled Pyramid again, without spending any of its ten reconnections.
		state.gotCommand(Command.fromString("5,Other,"));
		state.onRecieveGamePacket(BaseGameState.GamePacketType.REPEAT, new byte[0]);
		waitFor(() -> "Pyramid".equals(state.getLayoutTitle()));
		assertEquals(10, state.reconnectionsLeft);

		state.gotCommand(Command.fromString("5,Other,"));
		// Menu item 102 makes the client rejoin and load the game again, and this rejoin costs one
		// reconnection, leaving nine.
		selectMenuItem(102);
		waitFor(() -> "Pyramid".equals(state.getLayoutTitle()));
		assertEquals(9, state.reconnectionsLeft);

		// With the budget at zero, another rejoin shows the connection-lost dialog, and its OK
		// leads to the main hall.
		state.reconnectionsLeft = 0;
		selectMenuItem(102);
		AlertDialog dialog = shownDialog();
		assertEquals(table.getString(R.string.connection_lost), message(dialog));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(MainHallActivity.class.getName(), shadowOf(table).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void testMenuSendsLogsHighlightsPairsFailsAndFakesNoMoves() throws Exception {
		play();
		RoboMenu menu = new RoboMenu(table);
		table.onCreateOptionsMenu(menu);
		assertEquals(6, menu.size());

		selectMenuItem(101);
		Intent send = shadowOf(table).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The log file's path comes from the EXTRA_STREAM Uri of the send intent.
		String log = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())));
		assertTrue(log.contains("Recieved layout"));

		selectMenuItem(104);
		// A frame must be drawn so that glColorPointer hands over the colour buffer.
		drawFrame();
		List<Point3D> paired = new ArrayList<Point3D>();
		// Every distinct tile that takes part in any possible move, counted once.
		for (Pair<Point3D, Point3D> move : state.getModel().getAllPossibleMoves()) {
			if (!paired.contains(move.first)) paired.add(move.first);
			if (!paired.contains(move.second)) paired.add(move.second);
		}
		int highlighted = 0;
		for (int vertex = 0; vertex < 40 * 12; vertex++) {
			// Four floats per vertex; a vertex counts as highlighted when its first component is
			// 0x80 / 255 and its third is 1.
			if (colours.get(vertex * 4) == 0x80 / 255f && colours.get(vertex * 4 + 2) == 1f) highlighted++;
		}
		// All 12 vertices of each paired tile, and no others, carry the highlight.
		assertEquals(paired.size() * 12, highlighted);

		selectMenuItem(106);
		assertEquals(Tones.NO_MOVES, (int) tones().get(tones().size() - 1));

		selectMenuItem(103);
		assertEquals(table.getString(R.string.connection_lost), message(shownDialog()));
	}
}
