/*
 * Stores a mahjong board as a 3D array of tiles indexed by layer, row and column, with null for
 * empty cells, and parses or prints it as "|"-separated text. Whether a tile is free depends only
 * on its neighbours in the array, and the move search pairs each free tile with each later free
 * tile that matches it. Every scan goes through getTilePoints, so all of them share its layer, row
 * and column order.
 */
package com.syvavex.mahjong.game.model;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The tiles on the board, indexed [z][y][x]. As text it is one token: the width, length and height,
 * then each tile as point and glyph, all separated by "|".
 */
public class Model {
	private static final String SEPARATOR = "|";

	/**
	 * Indexed [z][y][x]: z is the layer, with z + 1 lying on top of z; y is the row and x the
	 * column, and they must stay below length and width.
	 */
	private final Tile[][][] tiles;
	private final int width;
	private final int length;
	private final int height;

	public Model(int width, int length, int height) {
		this.width = width;
		this.length = length;
		this.height = height;
		tiles = new Tile[height][length][width];
	}

	public static Model emptyModel() {
		return new Model(0, 0, 0);
	}

	public static Model fromString(String string) {
		StringTokenizer tok = new StringTokenizer(string, SEPARATOR);
		Model model = new Model(Integer.parseInt(tok.nextToken()), Integer.parseInt(tok.nextToken()),
				Integer.parseInt(tok.nextToken()));
		while (tok.hasMoreTokens()) {
			// After the three sizes, tokens come in groups of four. The x and y values arrive
			// doubled and are halved, rounding down, so "4|6|1" followed by a tile token puts that
			// tile at x 2, y 3, layer 1.
			int x = Integer.parseInt(tok.nextToken()) / 2;
			int y = Integer.parseInt(tok.nextToken()) / 2;
			int z = Integer.parseInt(tok.nextToken());
			model.tiles[z][y][x] = Tile.fromString(tok.nextToken());
		}
		return model;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(width).append(SEPARATOR).append(length).append(SEPARATOR).append(height).append(SEPARATOR);
		for (Point3D point : getTilePoints()) {
			sb.append(point).append(tileAt(point)).append(SEPARATOR);
		}
		return sb.toString();
	}

	public int getBoardWidth() {
		return width;
	}

	public int getBoardLength() {
		return length;
	}

	public int getBoardHeight() {
		return height;
	}

	public Tile getTile(int x, int y, int z) {
		return tiles[z][y][x];
	}

	public void setTile(Point3D point, Tile tile) {
		tiles[point.getZ()][point.getY()][point.getX()] = tile;
	}

	/**
	 * Both arrays are null when no tile is new.
	 */
	public void setTiles(Tile[] newTiles, Point3D[] points) {
		if (newTiles == null) {
			return;
		}
		for (int i = 0; i < newTiles.length; i++) {
			setTile(points[i], newTiles[i]);
		}
	}

	/**
	 * Hides every face until the server sends the new ones.
	 */
	public void makeVoid() {
		for (Point3D point : getTilePoints()) {
			setTile(point, new Tile(Tile.VOID));
		}
	}

	public boolean isEmpty() {
		return getTilePoints().isEmpty();
	}

	/**
	 * Free: nothing on top, and the left or the right neighbour on the same layer empty.
	 */
	public boolean isTileFreeAt(int x, int y, int z) {
		// Only the cell directly above counts as cover, and a board edge counts as an empty side.
		// E.g. on a board of width 5, a tile at x 4 with a neighbour at x 3 is free, because its
		// right side is the edge.
		boolean covered = z + 1 < height && tiles[z + 1][y][x] != null;
		boolean leftEmpty = x == 0 || tiles[z][y][x - 1] == null;
		boolean rightEmpty = x == width - 1 || tiles[z][y][x + 1] == null;
		return !covered && (leftEmpty || rightEmpty);
	}

	public boolean tileHasFreePair(int x, int y, int z) {
		Point3D point = new Point3D(x, y, z);
		for (Pair<Point3D, Point3D> move : getAllPossibleMoves()) {
			if (move.first.equals(point) || move.second.equals(point)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each pair of free, matching, non-void tiles once.
	 */
	public List<Pair<Point3D, Point3D>> getAllPossibleMoves() {
		List<Point3D> free = new ArrayList<Point3D>();
		for (Point3D point : getTilePoints()) {
			if (isTileFreeAt(point.getX(), point.getY(), point.getZ())) {
				free.add(point);
			}
		}
		List<Pair<Point3D, Point3D>> moves = new ArrayList<Pair<Point3D, Point3D>>();
		for (int i = 0; i < free.size(); i++) {
			// Starting j after i makes each unordered pair appear once and never pairs a tile with
			// itself.
			for (int j = i + 1; j < free.size(); j++) {
				if (tileAt(free.get(i)).matches(tileAt(free.get(j)))) {
					moves.add(new Pair<Point3D, Point3D>(free.get(i), free.get(j)));
				}
			}
		}
		return moves;
	}

	private Tile tileAt(Point3D point) {
		return tiles[point.getZ()][point.getY()][point.getX()];
	}

	private List<Point3D> getTilePoints() {
		List<Point3D> points = new ArrayList<Point3D>();
		// Scans layer by layer, then row by row, then column by column. A model with a zero size,
		// such as emptyModel, yields no points, so isEmpty is true for it.
		for (int z = 0; z < height; z++) {
			for (int y = 0; y < length; y++) {
				for (int x = 0; x < width; x++) {
					if (tiles[z][y][x] != null) {
						points.add(new Point3D(x, y, z));
					}
				}
			}
		}
		return points;
	}
}
