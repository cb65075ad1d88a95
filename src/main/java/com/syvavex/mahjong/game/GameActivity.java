/*
 * Runs the mahjong game screen. It binds the layout's board, timer, score, counter labels and
 * buttons to the shared game state. While resumed, it registers the board and itself as listeners
 * on that state, removes them on pause, and moves them to the new state on a reset. The listener
 * callbacks refresh the reshuffle, possible-moves and score labels. A runnable on the main thread
 * reposts itself every 250 ms to show the remaining time. When logging is enabled, an extra menu
 * offers test actions and log export.
 */
package com.syvavex.mahjong.game;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavex.base.Game;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.TCPClient;
import com.syvavex.mahjong.game.model.GameState;
import com.syvavex.mahjong.game.model.Model;
import com.grebenetz.mahjongsolitaire.R;
import com.sebbia.utils.Log;
import com.sebbia.utils.MessageBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GameActivity extends BaseGameActivity implements GameBoard.OnInitializedListener, GameState.OnDataChangeListener, GameState.OnPositionChangeListener {
	private GameBoard gameBoard;
	private GreenView timeView;
	private GreenView scoreView;
	
	private ImageButton soundButton;
	private View zoomInButton;
	private View zoomOutButton;
	private View screen;

	private TextView shufflesLeftView;
	private TextView possibleMovesView;
	
	/**
	 * Static and bound to the main looper, so every instance shares it. checkTime is posted in
	 * onResume and removed in onPause.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Remaining time is the table's minute limit in milliseconds minus the clock. For example,
	 * timeGame 10 and 125000 ms elapsed give 600000 - 125000 = 475000 ms, shown as "07:55".
	 */
	private Runnable checkTime = new Runnable() {
		@Override
		public void run() {
			if (state != null && state.getTableOptions() != null) {
				long gameTime = state.getTableOptions().timeGame * 60*1000;
				long timeElapsed = state.getClock().getTime();
				long remainingTime = gameTime - timeElapsed;
				timeView.setText(formatTime(remainingTime));
			}
			// Reposts even while the state or options are null, so polling continues until they
			// appear or onPause removes the callback.
			handler.postDelayed(checkTime, 250);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.game_activity);
		
		gameBoard = findViewById(R.id.gameBoard);
		timeView = findViewById(R.id.timeView);
		scoreView = findViewById(R.id.scoreView);
		shufflesLeftView = findViewById(R.id.shufflesLeftView);
		possibleMovesView = findViewById(R.id.possibleMovesView);
		// This id comes from the appcompat library's resources. The view covers the board until
		// the OpenGL board reports it is initialized.
		screen = findViewById(androidx.appcompat.R.id.screen);
		soundButton = findViewById(R.id.soundButton);
		zoomInButton = findViewById(R.id.zoomInButton);
		zoomOutButton = findViewById(R.id.zoomOutButton);
	}
	
	/**
	 * Casts the inherited state field to this game's type; it is null until the base activity has
	 * a state.
	 */
	private GameState getState() {
		return (GameState) state;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// With no state there is nothing to bind; onPause makes the same check so that
		// registrations stay paired.
		if (getState() == null) {
			return;
		}
		
		gameBoard.setState(getState());
		gameBoard.onResume();
		// These four registrations must match the removals in onPause and onStateReset; otherwise
		// each resume would add duplicate listeners.
		getState().addOnPositionChangeListener(gameBoard);
		getState().addOnPositionChangeListener(this);
		getState().addOnDataChangeListener(this);
		getState().addOnStateChangeListener(gameBoard);
		
		// If the board finished initializing earlier, its listener will not fire again, so the
		// cover is hidden directly.
		if (gameBoard.isInitialized()) {
			onOpenglFinishedInitialization();
		} else {
			gameBoard.setOnInitializedListener(this);
		}
		
		// Labels are refreshed by hand because changes made while paused were not delivered to
		// this activity.
		onReshufflesCountChanged();
		onPossibleMovesCountChanged();
		onScoreChanged();
		onLayoutNameChanged();

		handler.post(checkTime);
		
		// Uses the same icon mapping as toggleSound, so the button matches the engine's current
		// setting after a resume.
		if (SoundEngine.getInstance().isSoundEnabled()) {
			soundButton.setImageResource(R.drawable.volume_off);
		} else {
			soundButton.setImageResource(R.drawable.volume_on);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (getState() == null) {
			return;
		}
		
		gameBoard.onPause();
		// Ends any drag in progress so that it does not carry over past the pause.
		gameBoard.onDragCancelled();
		getState().removeOnPositionChangeListener(gameBoard);
		getState().removeOnPositionChangeListener(this);
		getState().removeOnDataChangeListener(this);
		getState().removeOnStateChangeListener(gameBoard);
		
		// Needed because the static handler would keep running the loop while the activity is
		// paused.
		handler.removeCallbacks(checkTime);
	}
	
	@Override
	public void onStateReset(BaseGameState oldState, BaseGameState newState) {
		super.onStateReset(oldState, newState);
		GameState oldTableState = (GameState) oldState;
		oldTableState.removeOnPositionChangeListener(gameBoard);
		oldTableState.removeOnPositionChangeListener(this);
		oldTableState.removeOnDataChangeListener(this);
		oldTableState.removeOnStateChangeListener(gameBoard);
		GameState newTableState = (GameState) newState;
		gameBoard.setState(newTableState);
		newTableState.addOnPositionChangeListener(gameBoard);
		newTableState.addOnPositionChangeListener(this);
		newTableState.addOnDataChangeListener(this);
		newTableState.addOnStateChangeListener(gameBoard);
	}
	
	@Override
	public void onBackPressed() {
		// While a game is running, the base class handles Back; otherwise the activity simply
		// closes.
		if (getState().isGameInProgress()) {
			super.onBackPressed();
		} else {
			finish();
		}
	}
	

	
	/**
	 * Negative values clamp to 0, so overtime shows "00:00". Minutes have no upper limit: 3725000
	 * ms is 3725 s, 62 min 5 s, shown as "62:05". Locale.US keeps the digits ASCII, which
	 * GreenView needs.
	 */
	private String formatTime(long millis) {
		if (millis < 0) {
			millis = 0;
		}
		
		int seconds = (int) (millis / 1000);
		int minutes = seconds / 60;
		seconds -= minutes * 60;
		
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}
	
	@Override
	public void onTilesUpdated() {
	}

	@Override
	public void onNoMovesAvailable() {
	}

	/**
	 * Position changes also reach gameBoard, which is registered as its own listener, so nothing
	 * is done here.
	 */
	@Override
	public void onPositionChanged() {
	}

	/**
	 * Reached either through the board's init listener or directly from onResume.
	 */
	@Override
	public void onOpenglFinishedInitialization() {
		screen.setVisibility(View.GONE);
	}
	
	/**
	 * Shuffle button handler. When no reshuffles remain, it shows an error that includes the
	 * maximum count instead of shuffling.
	 */
	public void shuffle(View v) {
		if (getState().getRemainingReshuffles() == 0) {
			int maxReshuffles = getState().getMaxReshuffles();
			MessageBox.show(this, R.string.error, String.format(getString(R.string.shuffle_impossible), maxReshuffles));
		} else {
			getState().shuffle();
		}
	}
	
	// Вспомогательный код для тестов
	private final int MENU_SENDLOGS = 101;
	/**
	 * Ids 101–106 identify the debug menu items handled in onOptionsItemSelected.
	 */
	private final int MENU_SIM_PROBLEMS = 102;
	private final int MENU_SIM_ERROR = 103;
	private final int MENU_CHEAT = 104;
	private final int MENU_AUTOSOLVE = 105;
	private final int MENU_NO_MOVES = 106;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With logging off, no items are added, but returning true still reports the menu as
		// handled.
		if (!Log.LOG_ENABLED) {
			return true;
		}
		
		menu.add(0, MENU_SENDLOGS, 0, "Send logs");
		menu.add(0, MENU_SIM_PROBLEMS, 0, "Simulate conn. problems");
		menu.add(0, MENU_SIM_ERROR, 0, "Simulate conn. error");
		menu.add(0, MENU_CHEAT, 0, "Highlight avail. moves");
		menu.add(0, MENU_AUTOSOLVE, 0, "Attempt to solve automatically");
		menu.add(0, MENU_NO_MOVES, 0, "Send fake no moves signal");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The checks are separate ifs, but the ids are unique, so at most one branch runs; the
		// method always returns true.
		if (item.getItemId() == MENU_SENDLOGS) {
			sendLog("dev@mail.example", Game.getInstance().getAppIdentifier() + " logs", "");
		}
		
		if(item.getItemId() == MENU_SIM_PROBLEMS) {
			TCPClient.getSharedClient().testConnectionError();
		}
		
		if(item.getItemId() == MENU_SIM_ERROR) {
			TCPClient.getSharedClient().testConnectionFailure();
		}
		
		if(item.getItemId() == MENU_CHEAT) {
			gameBoard.toggleCheats();
		}
		
		if(item.getItemId() == MENU_AUTOSOLVE) {
			gameBoard.toggleAutosolver();
		}
		
		if(item.getItemId() == MENU_NO_MOVES) {
			gameBoard.onNoMovesAvailable();
		}
		
		return true;
	}
	
	// Для тестирования
	private static void copyFile(File src, File dst) throws IOException {
	    // Creates the destination if it is absent; the stream opened below writes into it from
	    // position 0.
	    if (!dst.exists()) {
	        dst.createNewFile();
	    }
	    FileChannel inChannel = null;
	    FileChannel outChannel = null;
	    try {
	        inChannel = new FileInputStream(src).getChannel();
	        outChannel = new FileOutputStream(dst).getChannel();
	        // Copies the source's current size in bytes, starting at position 0 of the source
	        // channel.
	        outChannel.transferFrom(inChannel, 0, inChannel.size());
	    } finally {
	        // Closing in finally releases both channels even when the copy throws.
	        if(inChannel != null)
	            inChannel.close();
	        if(outChannel != null)
	            outChannel.close();
	    }
	}
	
	/**
	 * Отправка логов на указанный адрес
	 * @param to либо null, либо адрес, на который всё шлём 
	 */
	private void sendLog(String to, String subject, String body) {
		File externalPath = null;
		File logFile = Log.getLogFile();
		File logToAttach = null;
		try {
			externalPath = this.getExternalFilesDir(null);
			// The pattern kk gives hours 1–24, so midnight appears as 24.
			String timestamp = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss").format(new Date());
			logToAttach = new File(externalPath, timestamp + ".log");
			copyFile(logFile, logToAttach);
			Toast.makeText(this, logToAttach.getAbsolutePath() + " saved.", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			MessageBox.show(this, R.string.error, "Cannot save logs to file. " + e.getMessage());
			Log.e("Cannot save log to file!");
			e.printStackTrace();
		}
		
		try {
			Intent i = new Intent(Intent.ACTION_SEND);
			// EXTRA_EMAIL takes an array of recipients, so the single address is wrapped.
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + logToAttach.getAbsolutePath()));
			i.setType("text/plain");
			startActivity(i);
		} catch (ActivityNotFoundException exception) {
			MessageBox.show(this, R.string.error, "No mail application found. Cannot send logs.");
			Log.e("Cannot send log by mail!");
			exception.printStackTrace();
		}
	}
	
	private static final int HIGHLIGHT_RED = 0xFFFF0000;
	private static final int HIGHLIGHT_YELLOW = 0xFFE1EE09;
	/**
	 * Раскрашиваем значение через : в строке в указанный цвет
	 */
	private SpannableStringBuilder highlightValue(String string, int colorValue) {
		// The span starts just after the last ": ". For "Shuffles left: 3", ": " is at index 13,
		// so indexes 15–16 cover "3". If no separator exists, -1 + 2 = 1, and everything after the
		// first character is styled.
		int separator = string.lastIndexOf(": ") + 2;
		SpannableStringBuilder str = new SpannableStringBuilder(string);
		str.setSpan(new ForegroundColorSpan(colorValue), separator, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		str.setSpan(new StyleSpan(Typeface.BOLD), separator, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return str;
	}
	
	@Override
	public void onReshufflesCountChanged() {
		// The count turns red at zero and is yellow otherwise.
		int remaining = getState().getRemainingReshuffles(); 
		String string = String.format(getString(R.string.shuffles_left), remaining);
		shufflesLeftView.setText(highlightValue(string, remaining == 0 ? HIGHLIGHT_RED : HIGHLIGHT_YELLOW)); 
	}
	
	@Override
	public void onPossibleMovesCountChanged() {
		Model model = getState().getModel();
		// A null model counts as zero moves, which shows the red highlight.
		int possibleMoves = model == null ? 0 : model.getAllPossibleMoves().size();
		String string = String.format(getString(R.string.possible_moves), possibleMoves);
		possibleMovesView.setText(highlightValue(string, possibleMoves == 0 ? HIGHLIGHT_RED : HIGHLIGHT_YELLOW));
	}

	@Override
	public void onScoreChanged() {
		// Pads the score to at least five digits: 42 becomes "00042", and larger scores widen.
		scoreView.setText(String.format(Locale.US, "%05d", getState().getScore()));
	}

	@Override
	public void onLayoutNameChanged() {
	}

	/**
	 * Обработчик кнопки "покинуть игру"
	 */
	public void finishGame(View button) {
		// Leaves the exit confirmation to the base activity's dialog.
		showExitDialog();
	}
	
	/**
	 * Включаем/выключаем звук
	 */
	public void toggleSound(View button) {
		// Flips the setting, then reads it back to choose the icon.
		SoundEngine soundEngine = SoundEngine.getInstance();
		soundEngine.setSoundEnabled(!soundEngine.isSoundEnabled());
		if (soundEngine.isSoundEnabled()) {
			soundButton.setImageResource(R.drawable.volume_off);
		} else {
			soundButton.setImageResource(R.drawable.volume_on);
		}
	}
	
	/**
	 * Отдаляем
	 */
	public void zoomOut(View button) {
		// Disables zoom-out once the camera reaches its limit. Zoom-in is re-enabled because a
		// step out always leaves room to zoom back in.
		gameBoard.getCamera().zoomOut();
		if (gameBoard.getCamera().isZoomedOutMax()) {
			zoomOutButton.setEnabled(false);
		}
		zoomInButton.setEnabled(true);
	}
	
	/**
	 * Приближаем
	 */
	public void zoomIn(View button) {
		// Mirrors zoomOut: disables zoom-in at its limit and re-enables zoom-out.
		gameBoard.getCamera().zoomIn();
		if (gameBoard.getCamera().isZoomedInMax()) {
			zoomInButton.setEnabled(false);
		}
		zoomOutButton.setEnabled(true);
	}
}
