/*
 * Stand-in for the game server, not the real one: it speaks the client's wire
 * protocol on this machine (loopback only) so the client can be run and tested.
 * Usage: java stubs/server/gameserver/GameServer.java <port>
 */
package gameserver;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;

public class GameServer {
	public static final int JOIN = 1, OPTIONS = 2, GAME = 3, RESULT = 4, ABORT = 5, LEAVE = 6, LOAD = 7;
	public static final int START = 0, END = 1, BREAK = 2, REPEAT = 3, GEN = 4;
	public static final int SET_LAYOUT = 1, TRY_MOVE = 2, ACK_MOVE = 3, SET_TITLE = 5, RESHUFFLE = 8, SET_RESHUFFLE = 9;
	public static final int TIME_GAME = 10, SHUFFLES = 3;
	private static final int W = 8, L = 4, H = 2, NONE = -1, GLYPHS = 34;
	private static final String TITLE = "Pyramid";

	private final int port;
	private final Object lock = new Object();
	private final Map<String, Game> games = new HashMap<String, Game>();
	private final Set<Conn> conns = new HashSet<Conn>();
	private final AtomicLong ids = new AtomicLong(1000);
	private final Random random = new Random();
	private Timer timer;
	private ServerSocket server;
	private Thread acceptThread;

	public GameServer(int port) {
		this.port = port;
	}

	public static void main(String[] args) throws Exception {
		GameServer server = new GameServer(Integer.parseInt(args[0]));
		server.start();
		server.acceptThread.join();
	}

	public void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		timer = new Timer("GameServer-timer", true);
		final ServerSocket socket = server;
		acceptThread = daemon(new Runnable() {
			public void run() {
				while (!socket.isClosed()) {
					try {
						Conn c = new Conn(socket.accept());
						synchronized (lock) {
							if (socket.isClosed()) c.close();
							else conns.add(c);
						}
						daemon(c, "GameServer-conn").start();
					} catch (IOException e) {
					}
				}
			}
		}, "GameServer-accept");
		acceptThread.start();
	}

	public void stop() {
		synchronized (lock) {
			for (Game g : games.values()) {
				if (g.conn != null) g.conn.send(ABORT, "Server stopped".getBytes());
				g.end.cancel();
			}
			games.clear();
			close(server);
			for (Conn c : conns) c.close();
			conns.clear();
			if (timer != null) timer.cancel();
		}
	}

	private static void close(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
		}
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	private void handle(Conn c, int command, byte[] body) {
		synchronized (lock) {
			if (server.isClosed()) return;
			if (command == JOIN) {
				join(c, new String(body).trim());
			} else if (command == LEAVE) {
				if (c.game != null) finish(c.game, false, false);
			} else if (command == GAME && body.length > 0 && body[0] == GEN && c.game != null) {
				Game g = c.game;
				String[] t = new String(xor(Arrays.copyOfRange(body, 1, body.length), g.base)).split(",");
				if (t[0].equals(String.valueOf(TRY_MOVE))) tryMove(g, t);
				else if (t[0].equals(String.valueOf(RESHUFFLE))) reshuffle(g);
			}
		}
	}

	private void join(Conn c, String id) {
		Game g = games.get(id);
		if (g != null) {
			attach(c, g);
			c.send(LOAD, ("0~" + title() + "~" + shuffles(g) + "~" + layout(g) + "~" + ACK_MOVE + "," + g.score + ",0,").getBytes());
			return;
		}
		do {
			id = String.valueOf(ids.incrementAndGet());
		} while (games.containsKey(id));
		Game game = new Game(id);
		List<Integer> cells = new ArrayList<Integer>();
		for (int k = 0; k < W * L * H; k++) {
			int x = k % W, y = k / W % L;
			if (k < W * L || (x >= 2 && x <= 5 && y >= 1 && y <= 2)) cells.add(k);
		}
		deal(game, cells);
		games.put(id, game);
		// a connection that starts a new game leaves its previous one running, detached
		attach(c, game);
		c.send(OPTIONS, (TIME_GAME + ":" + SHUFFLES).getBytes());
		sendGame(c, START, id.getBytes());
		gen(game, title());
		gen(game, shuffles(game));
		gen(game, layout(game));
		timer.schedule(game.end, TIME_GAME * 60 * 1000L);
	}

	private static void attach(Conn c, Game g) {
		if (g.conn != null) g.conn.game = null;
		if (c.game != null) c.game.conn = null;
		g.conn = c;
		c.game = g;
	}

	private void tryMove(Game g, String[] t) {
		int a = point(t, 1), b = point(t, 2);
		List<Integer> shown = new ArrayList<Integer>();
		if (a >= 0 && b >= 0 && a != b && g.board[a] != NONE && g.board[a] == g.board[b]) {
			g.board[a] = g.board[b] = NONE;
			g.score += 10;
			for (int k : new int[] { a, b }) {
				int under = k - W * L;
				if (under >= 0 && g.board[under] != NONE && !covered(g, under)) shown.add(under);
			}
		}
		StringBuilder s = new StringBuilder(ACK_MOVE + "," + g.score + "," + shown.size() + ",");
		for (int k : shown) s.append(point(k)).append(',').append(g.board[k]).append(',');
		gen(g, s.toString());
		if (present(g).isEmpty()) finish(g, true, true);
	}

	private void reshuffle(Game g) {
		if (g.shuffles > 0) {
			g.shuffles--;
			deal(g, present(g));
			gen(g, shuffles(g));
			gen(g, layout(g));
		} else {
			gen(g, shuffles(g));
		}
	}

	private void finish(Game g, boolean cleared, boolean notify) {
		games.remove(g.id);
		g.end.cancel();
		Conn c = g.conn;
		g.conn = null;
		if (c == null) return;
		c.game = null;
		if (!notify) return;
		long elapsed = (System.currentTimeMillis() - g.startTime) / 1000;
		long timeScore = cleared ? Math.max(0, TIME_GAME * 60 - elapsed) : 0;
		sendGame(c, END, new byte[0]);
		c.send(RESULT, (g.score + ":" + elapsed + ":" + timeScore + ":" + (cleared ? 100 : 0)).getBytes());
	}

	// Reverse construction: pairs are taken from tiles free within the still-unfilled set, so
	// removing them in the opposite order always works. A set with no such order (e.g. a lone
	// stacked pair left after a reshuffle) falls back to plain random pairs.
	private void deal(Game g, List<Integer> cells) {
		for (int attempt = 0;; attempt++) {
			List<Integer> glyphs = new ArrayList<Integer>();
			for (int i = 0; i < GLYPHS; i++) glyphs.add(i);
			Collections.shuffle(glyphs, random);
			Set<Integer> left = new HashSet<Integer>(cells);
			boolean ok = true;
			for (int n = 0; left.size() > 1; n++) {
				List<Integer> free = new ArrayList<Integer>();
				for (int k : left) if (free(k, left)) free.add(k);
				if (free.size() < 2) {
					if (attempt < 200) {
						ok = false;
						break;
					}
					free = new ArrayList<Integer>(left);
				}
				Collections.shuffle(free, random);
				for (int i = 0; i < 2; i++) {
					g.board[free.get(i)] = glyphs.get(n % GLYPHS);
					left.remove(free.get(i));
				}
			}
			if (ok) return;
		}
	}

	private static boolean free(int k, Set<Integer> set) {
		int x = k % W, y = k / W % L, z = k / (W * L);
		if (z + 1 < H && set.contains(key(x, y, z + 1))) return false;
		return x == 0 || x == W - 1 || !set.contains(key(x - 1, y, z)) || !set.contains(key(x + 1, y, z));
	}

	private static boolean covered(Game g, int k) {
		return k + W * L < g.board.length && g.board[k + W * L] != NONE;
	}

	private static List<Integer> present(Game g) {
		List<Integer> list = new ArrayList<Integer>();
		for (int k = 0; k < g.board.length; k++) if (g.board[k] != NONE) list.add(k);
		return list;
	}

	private static int key(int x, int y, int z) {
		return (z * L + y) * W + x;
	}

	private static String point(int k) {
		return 2 * (k % W) + "|" + 2 * (k / W % L) + "|" + k / (W * L) + "|";
	}

	private static int point(String[] t, int i) {
		try {
			String[] f = t[i].split("\\|");
			int x = Integer.parseInt(f[0].trim()) / 2, y = Integer.parseInt(f[1].trim()) / 2, z = Integer.parseInt(f[2].trim());
			return x < 0 || x >= W || y < 0 || y >= L || z < 0 || z >= H ? -1 : key(x, y, z);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static String title() {
		return SET_TITLE + "," + TITLE + ",";
	}

	private static String shuffles(Game g) {
		return SET_RESHUFFLE + "," + g.shuffles + ",";
	}

	private static String layout(Game g) {
		StringBuilder s = new StringBuilder(SET_LAYOUT + "," + W + "|" + L + "|" + H + "|");
		for (int k : present(g)) s.append(point(k)).append(covered(g, k) ? NONE : g.board[k]).append('|');
		return s.append(',').toString();
	}

	private static byte[] xor(byte[] data, byte[] base) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ base[i % base.length]);
		return out;
	}

	private static void sendGame(Conn c, int type, byte[] body) {
		byte[] b = new byte[body.length + 1];
		b[0] = (byte) type;
		System.arraycopy(body, 0, b, 1, body.length);
		c.send(GAME, b);
	}

	private static void gen(Game g, String command) {
		if (g.conn != null) sendGame(g.conn, GEN, xor(command.getBytes(), g.base));
	}

	private class Game {
		final String id;
		final byte[] base;
		final long startTime = System.currentTimeMillis();
		final int[] board = new int[W * L * H];
		int score, shuffles = SHUFFLES;
		Conn conn;
		final TimerTask end = new TimerTask() {
			public void run() {
				synchronized (lock) {
					if (games.get(id) == Game.this) finish(Game.this, false, true);
				}
			}
		};

		Game(String id) {
			this.id = id;
			base = id.getBytes();
			Arrays.fill(board, NONE);
		}
	}

	private class Conn implements Runnable {
		final Socket socket;
		final DataOutputStream out;
		Game game;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		void send(int command, byte[] body) {
			synchronized (out) {
				try {
					out.writeByte(command);
					out.writeInt(body.length);
					out.write(body);
					out.flush();
				} catch (IOException e) {
					close();
				}
			}
		}

		void close() {
			GameServer.close(socket);
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (true) {
					int command = in.readUnsignedByte();
					int length = in.readInt();
					if (length < 0 || length > 1 << 20) break;
					byte[] body = new byte[length];
					in.readFully(body);
					handle(this, command, body);
				}
			} catch (IOException e) {
			} finally {
				synchronized (lock) {
					conns.remove(this);
					if (game != null && game.conn == this) game.conn = null;
				}
				close();
			}
		}
	}
}
