package com.syvavex.base.model;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.Messenger;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.BaseGameState.GamePacketType;
import com.syvavex.base.httpserver.User;
import com.syvavex.base.mainhall.MainHallActivity;
import com.grebenetz.mahjongsolitaire.R;
import com.sebbia.utils.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The connection to the game server. A packet is the command's byte, the body's length (a
 * big-endian int) and the body. Packets are read on a thread of their own and handed to the current
 * game state on the main thread; writes go out on a thread of their own.
 */
public class TCPClient {

	public enum PlayCommand {
		JOIN(1), OPTIONS(2), GAME(3), RESULT(4), ABORT(5), LEAVE(6), LOAD(7);

		public final int value;

		private PlayCommand(int value) {
			this.value = value;
		}
	}

	private static TCPClient sharedClient;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	private volatile Socket socket;

	public static synchronized TCPClient getSharedClient() {
		if (sharedClient == null) {
			sharedClient = new TCPClient();
		}
		return sharedClient;
	}

	/**
	 * Opens a new connection and joins the tournament: an empty id joins a new game.
	 */
	public void connect(final String tournamentId) {
		disconnect();
		writer.execute(new Runnable() {
			@Override
			public void run() {
				BaseApplication app = BaseApplication.getInstance();
				try {
					Socket newSocket = new Socket(app.getString(R.string.server_host), app.getResources().getInteger(R.integer.server_port));
					socket = newSocket;
					startReading(newSocket);
					write(PlayCommand.JOIN, tournamentId.getBytes());
				} catch (IOException e) {
					Log.e("Cannot connect: " + e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							onConnectionLost();
						}
					});
				}
			}
		});
	}

	/**
	 * Opens a new connection and rejoins the user's running game.
	 */
	public void reconnect() {
		ArcadeTournament tournament = ArcadeTournament.getCurrentArcadeTournament(User.getCurrentUser().getUser());
		connect(tournament == null ? "" : Long.toString(tournament.getTournamentId()));
	}

	/**
	 * Closes the connection for good.
	 */
	public void disconnect() {
		final Socket oldSocket = socket;
		socket = null;
		writer.execute(new Runnable() {
			@Override
			public void run() {
				close(oldSocket);
				// A connection that an earlier connect() opened meanwhile
				close(socket);
				socket = null;
			}
		});
	}

	private static void close(Socket closedSocket) {
		try {
			if (closedSocket != null) closedSocket.close();
		} catch (IOException e) {
		}
	}

	public void sendCommand(GamePacketType type, byte[] body) {
		byte[] packet = new byte[body.length + 1];
		packet[0] = (byte) type.ordinal();
		System.arraycopy(body, 0, packet, 1, body.length);
		sendCommand(PlayCommand.GAME, packet);
	}

	public void sendCommand(final PlayCommand command, final byte[] body) {
		writer.execute(new Runnable() {
			@Override
			public void run() {
				try {
					write(command, body);
				} catch (IOException e) {
					Log.e("Cannot send " + command + ": " + e);
				}
			}
		});
	}

	/**
	 * Drops the connection as a network fault would.
	 */
	public void testConnectionError() {
		writer.execute(new Runnable() {
			@Override
			public void run() {
				close(socket);
			}
		});
	}

	/**
	 * Fails the connection at once: the client disconnects and a message leads to the main hall.
	 */
	public void testConnectionFailure() {
		disconnect();

		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(BaseApplication.getInstance().getString(R.string.error));
		builder.setMessage(BaseApplication.getInstance().getString(R.string.connection_lost));
		builder.addOption(BaseApplication.getInstance().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Context context = BaseActivity.getCurrentActivity();
				Intent intent = new Intent(context, MainHallActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		});
		Messenger.getInstance().postMessage(builder.create(), true, false);
	}

	private void write(PlayCommand command, byte[] body) throws IOException {
		Socket current = socket;
		if (current == null) {
			throw new IOException("not connected");
		}
		DataOutputStream out = new DataOutputStream(current.getOutputStream());
		out.writeByte(command.value);
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}

	private void startReading(final Socket readSocket) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DataInputStream in = new DataInputStream(readSocket.getInputStream());
					while (true) {
						final int command = in.readUnsignedByte();
						final byte[] body = new byte[in.readInt()];
						in.readFully(body);
						handler.post(new Runnable() {
							@Override
							public void run() {
								onPacket(command, body);
							}
						});
					}
				} catch (IOException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// A connection that was closed or replaced on purpose is not lost.
							if (readSocket == socket) onConnectionLost();
						}
					});
				}
			}
		}, "TCPClient reader").start();
	}

	private void onPacket(int command, byte[] body) {
		BaseGameState state = Game.getInstance().getState();
		String text = new String(body);
		if (command == PlayCommand.OPTIONS.value) {
			String[] options = text.split(":");
			state.setTableOptions(new TableOptions(Integer.parseInt(options[0]), Integer.parseInt(options[1])));
		} else if (command == PlayCommand.GAME.value) {
			state.onRecieveGamePacket(GamePacketType.values()[body[0]], Arrays.copyOfRange(body, 1, body.length));
		} else if (command == PlayCommand.RESULT.value || command == PlayCommand.ABORT.value) {
			// After an abort the server closes the connection: the game is over, not lost.
			if (command == PlayCommand.ABORT.value) disconnect();
			state.onRecieveWin(text, command);
		} else if (command == PlayCommand.LOAD.value) {
			int separator = text.indexOf('~');
			state.loadGame(Integer.parseInt(text.substring(0, separator)), text.substring(separator + 1));
		}
	}

	/**
	 * A connection lost during a game spends one of the state's reconnections; with none left the
	 * connection has failed.
	 */
	private void onConnectionLost() {
		BaseGameState state = Game.getInstance().getState();
		if (state == null || !state.isGameInProgress()) {
			return;
		}
		if (state.reconnectionsLeft > 0) {
			state.reconnectionsLeft--;
			Log.d("Connection lost, reconnecting; reconnections left: " + state.reconnectionsLeft);
			reconnect();
		} else {
			testConnectionFailure();
		}
	}
}
