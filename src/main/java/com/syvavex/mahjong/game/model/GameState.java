/*
 * Client-side state for one online mahjong game. Packets from the server are decoded into Commands
 * and applied in gotCommand. These update the board model, score, layout title and reshuffle
 * count, then notify three groups of listeners. Local moves and reshuffles are encoded with the
 * same decoder and sent over the shared TCP client. The board is also changed at once, before the
 * server replies. After each board change, checkForNoMoves tells listeners when the player is
 * stuck.
 */
package com.syvavex.mahjong.game.model;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Messenger;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.httpserver.User;
import com.syvavex.base.info.TournamentInfoActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.ArcadeTournament;
import com.syvavex.base.model.Decoder;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TableOptions;
import com.grebenetz.mahjongsolitaire.R;
import com.ijsbrandslob.appirater.Appirater;
import com.sebbia.utils.Log;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class GameState extends BaseGameState {

	/**
	 * onPositionChanged fires when the whole board is replaced or voided. onTilesUpdated fires
	 * after an ACK_MOVE. onNoMovesAvailable fires from checkForNoMoves.
	 */
	public interface OnPositionChangeListener {
		void onPositionChanged();

		void onTilesUpdated();

		void onNoMovesAvailable();

	}

	public interface OnDataChangeListener {
		void onScoreChanged();

		void onLayoutNameChanged();

		void onPossibleMovesCountChanged();

		void onReshufflesCountChanged();

	}

	public interface OnStateChangeListener {
		void onGameStarted();

		void onGameEnded();
	}

	/**
	 * Shared by incoming GEN packets and outgoing moves. Its string base is set from the START
	 * packet.
	 */
	private Decoder decoder = new Decoder();

	private boolean gameInProgress;

	private int remainingReshuffles;

	private Model model = Model.emptyModel();

	private int score;

	private ArrayList<OnPositionChangeListener> listeners = new ArrayList<OnPositionChangeListener>();
	private ArrayList<OnDataChangeListener> dataListeners = new ArrayList<OnDataChangeListener>();
	private ArrayList<OnStateChangeListener> stateListeners = new ArrayList<OnStateChangeListener>();

	private String layoutTitle;


    public GameState(ArcadeTournament tournament)
    {
        super(tournament);
    }

    @Override
    public void onRecieveGamePacket(GamePacketType type, byte[] buffer) {
		Log.d("Recieved game packet of type " + type.toString());
		String stringBase = (type != GamePacketType.GEN) ? new String(buffer) : null;

		switch (type) {
		case START:
			if (stringBase != null) {
				// START carries the numeric tournament id. The same text becomes the decoder's
				// base, so it must come before any GEN packet can be decoded.
				tournament.setTournamentId(Integer.parseInt(stringBase));
				decoder.setStringBase(stringBase);
			}
			onGameStarted();
			break;

		case END:
			onGameEnded();
			reconnectionsLeft = 10;
			break;

		case BREAK:
			onGameEnded();
			reconnectionsLeft = 10;
			break;

		case REPEAT:
			TCPClient.getSharedClient().reconnect();
			break;

		case GEN:
			gotCommand(Command.fromString(decoder.decode(buffer)));
			break;

		default:
			break;
		}
	}

	@Override
	public void onRecieveWin(final String result, int reason) {
		Log.d("On recieve win result " + result + " reason " + reason);
		if (TextUtils.isEmpty(result)) {
			return;
		}

		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();

		builder.setTitle(getString(R.string.result_title));

		if (reason == TCPClient.PlayCommand.ABORT.value) {
			builder.setMessage(getString(R.string.result_abort));
			builder.addOption(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Context context = BaseActivity.getCurrentActivity();
							Intent intent = new Intent(context,
									MainHallActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(intent);

							TCPClient.getSharedClient().disconnect();
						}
					});
		} else {

			StringTokenizer tok = new StringTokenizer(result.trim(), ":");
			int score = 0;
			int time = 0;
			int timeScore = 0;
			int timeScoreDifficulty = 0;

			int i = 0;
			while (tok.hasMoreTokens()) {
				try {
					switch (i) {
					case 0:
						score = Integer.parseInt(tok.nextToken());
						break;
					case 1:
						time = Integer.parseInt(tok.nextToken());
						break;
					case 2:
						timeScore = Integer.parseInt(tok.nextToken());
						break;
					case 3:
						timeScoreDifficulty = Integer.parseInt(tok.nextToken());
						break;
					}
				} catch (NumberFormatException e) {
				}

				i++;
			}

			String message = String.format(getString(R.string.result_score),
					score)
					+ "\n"
					+ String.format(getString(R.string.result_time), time)
					+ "\n"
					+ String.format(getString(R.string.result_time_and_score),
							timeScore + timeScoreDifficulty)
					+ "\n"
					+ String.format(getString(R.string.result_final_score),
							score + timeScore + timeScoreDifficulty)
					+ "\n\n" + getString(R.string.result_system_description);
			builder.setMessage(message);

			builder.addOption(getString(R.string.result_ok_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Context context = BaseActivity.getCurrentActivity();
							Intent intent = new Intent(context,
									MainHallActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(intent);

							Intent intent2 = new Intent(context,
									TournamentInfoActivity.class);
							intent2.putExtra(
									"tournament_id",
									Long.toString(tournament.getTournamentId()));
							context.startActivity(intent2);

							TCPClient.getSharedClient().disconnect();

							Appirater appirater = new Appirater(
									BaseActivity.getCurrentActivity());
							appirater.userDidSignificantEvent(false);

						}
					});

		}

        Messenger.getInstance().postMessage(builder.create(), true, false);
	}

	/**
	 * The clock restarts from zero at each game start.
	 */
	private void onGameStarted() {
		gameInProgress = true;

		clock.setTime(0);
		clock.setRunning(true);

		for (OnStateChangeListener listener : stateListeners) {
			listener.onGameStarted();
		}
	}

	private void onGameEnded() {

        // Clears the current user's arcade tournament before listeners hear the game ended.
        ArcadeTournament.setCurrentArcadeTournament(User.getCurrentUser()
                .getUser(), null, 0);

		gameInProgress = false;

		clock.setRunning(false);

		for (OnStateChangeListener listener : stateListeners) {
			listener.onGameEnded();
		}
	}

	@Override
	public boolean isGameInProgress() {
		return gameInProgress;
	}

	/**
	 * Commands with other ids, such as READY, TRY_MOVE and RESHUFFLE, are ignored. In each case
	 * the state is updated before checkForNoMoves and before the listeners run, so listeners see
	 * the new values.
	 */
	public void gotCommand(Command command) {

		switch (command.getID()) {
		case Command.SET_LAYOUT:
			setModel(command.getModel());
			Log.d("Recieved layout: " + model.toString());

			checkForNoMoves();
			for (OnDataChangeListener listener : dataListeners) {
				listener.onPossibleMovesCountChanged();
			}

			break;

		case Command.ACK_MOVE:

			// The score comes before the tiles so onScoreChanged and onTilesUpdated both run after
			// the model holds the server's tiles.
			setScore(command.getData());
			model.setTiles(command.getNewTiles(), command.getNewPoints());

			checkForNoMoves();

			for (OnPositionChangeListener listener : listeners) {
				listener.onTilesUpdated();
			}
			for (OnDataChangeListener listener : dataListeners) {
				listener.onPossibleMovesCountChanged();
			}
			break;
		case Command.SET_TITLE:
			layoutTitle = command.getLayoutName();
			for (OnDataChangeListener listener : dataListeners) {
				listener.onLayoutNameChanged();
			}
			break;
		case Command.SET_RESHUFFLE:
			remainingReshuffles = command.getData();
			checkForNoMoves();
			for (OnDataChangeListener listener : dataListeners) {
				listener.onReshufflesCountChanged();
			}
			for (OnDataChangeListener listener : dataListeners) {
				listener.onPossibleMovesCountChanged();
			}
			break;

		default:
			break;
		}

	}

	public Model getModel() {
		return model;
	}

	private void setModel(Model model) {
		this.model = model;

		for (OnPositionChangeListener listener : listeners) {
			listener.onPositionChanged();
		}
	}

	public int getScore() {
		return score;
	}

	private void setScore(int score) {
		this.score = score;

		for (OnDataChangeListener listener : dataListeners) {
			listener.onScoreChanged();
		}
	}

    @Override
    public void resetState() {
    }

    @Override
	public void loadGame(int index, String state) {
		StringTokenizer tok = new StringTokenizer(state, "~");
		gotCommand(Command.fromString(tok.nextToken()));
		gotCommand(Command.fromString(tok.nextToken()));
		gotCommand(Command.fromString(tok.nextToken()));
		gotCommand(Command.fromString(tok.nextToken()));
	}

	/**
	 * Sends the pair as TRY_MOVE, then removes both tiles locally without waiting. The later
	 * ACK_MOVE brings the score and any replacement tiles.
	 */
	public void makeMove(Point3D tile1, Point3D tile2) {

		Command command = new Command(tile1, tile2);
		TCPClient.getSharedClient().sendCommand(GamePacketType.GEN,
				decoder.encode(command.toString()));

		model.setTile(tile1, null);
		model.setTile(tile2, null);

		checkForNoMoves();
		for (OnDataChangeListener listener : dataListeners) {
			listener.onPossibleMovesCountChanged();
		}
	}

	/**
	 * Asks the server to reshuffle and voids the local board meanwhile. Visible void tiles keep
	 * checkForNoMoves from reporting a dead end until the new layout arrives.
	 */
	public void shuffle() {
		Command command = new Command(Command.RESHUFFLE);

		TCPClient.getSharedClient().sendCommand(GamePacketType.GEN,
				decoder.encode(command.toString()));

		model.makeVoid();
		for (OnPositionChangeListener listener : listeners) {
			listener.onPositionChanged();
		}

	}

	/**
	 * Reads the limit from the table's minPoints field, which setTableOptions also uses to reset
	 * the remaining count. Returns 0 before any options are set.
	 */
	public int getMaxReshuffles() {
		if (tableOptions == null)
			return 0;
		else
			return tableOptions.minPoints;
	}

	public int getRemainingReshuffles() {
		return remainingReshuffles;
	}

	public String getLayoutTitle() {
		return layoutTitle;
	}

	@Override
	public void finishGame() {
		super.finishGame();
		onGameEnded();
	}

	@Override
	public void setTableOptions(TableOptions tableOptions) {
		super.setTableOptions(tableOptions);
		remainingReshuffles = tableOptions.minPoints;
		for (OnDataChangeListener listener : dataListeners) {
			listener.onReshufflesCountChanged();
		}
	}

	/**
	 * Scans every layer from the bottom. A void tile is visible when it is on the top layer or the
	 * cell directly above it is empty.
	 */
	public boolean hasVisibleVoidTiles() {
		for (int z = 0; z < model.getBoardHeight(); z++) {
			boolean topmost = (z == model.getBoardHeight() - 1);
			for (int x = model.getBoardWidth() - 1; x >= 0; x--) {
				for (int y = model.getBoardLength() - 1; y >= 0; y--) {
					Tile tile = model.getTile(x, y, z);
					if (tile == null)
						continue;

					// a void tile counts as visible when nothing lies on top of it
					Tile over = (topmost) ? null : model.getTile(x, y, z + 1);
					if ((tile.isVoid()) && (topmost || (over == null)))

						return true;
				}
			}
		}
		return false;
	}

	/**
	 * An empty board returns without notice, so a cleared board is never reported as stuck.
	 * Otherwise listeners are told only when no void tile is visible and the model has no possible
	 * move.
	 */
	private void checkForNoMoves() {
		boolean noTilesLeft = true;

		checking: for (int z = 0; z < model.getBoardHeight(); z++) {
			for (int x = model.getBoardWidth() - 1; x >= 0; x--) {
				for (int y = model.getBoardLength() - 1; y >= 0; y--) {
					if (model.getTile(x, y, z) != null) {
						noTilesLeft = false;
						break checking;
					}
				}
			}
		}

		if (noTilesLeft)
			return;

		if (!hasVisibleVoidTiles() && model.getAllPossibleMoves().size() == 0) {
			for (OnPositionChangeListener listener : listeners) {
				listener.onNoMovesAvailable();
			}
		}
	}

	/**
	 * Duplicates are allowed, and a listener added twice is notified twice; remove drops one
	 * occurrence.
	 */
	public void addOnPositionChangeListener(OnPositionChangeListener l) {
		listeners.add(l);
	}

	public void removeOnPositionChangeListener(OnPositionChangeListener l) {
		listeners.remove(l);
	}

	public void addOnDataChangeListener(OnDataChangeListener l) {
		dataListeners.add(l);
	}

	public void removeOnDataChangeListener(OnDataChangeListener l) {
		dataListeners.remove(l);
	}

	public void addOnStateChangeListener(OnStateChangeListener l) {
		stateListeners.add(l);
	}

	public void removeOnStateChangeListener(OnStateChangeListener l) {
		stateListeners.remove(l);
	}

}
