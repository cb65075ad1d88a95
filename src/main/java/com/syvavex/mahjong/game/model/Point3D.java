/*
 * Holds one board cell as three immutable ints and converts it to and from the wire text, where x
 * and y travel doubled and every value ends with a bar. equals and hashCode compare all three
 * coordinates, so two parsed copies of one cell count as the same point in list lookups and hashed
 * collections.
 */
package com.syvavex.mahjong.game.model;

import java.util.StringTokenizer;

/**
 * A cell of the board. On the wire x and y are written doubled: "2x|2y|z|".
 */
public class Point3D {
	private static final String SEPARATOR = "|";

	private final int x;
	private final int y;
	private final int z;

	public Point3D(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	public static Point3D fromString(String string) {
		StringTokenizer tok = new StringTokenizer(string, SEPARATOR);
		// Integer division halves the wire value, so "6|8|1|" reads as (3, 4, 1); an odd wire
		// value loses its remainder.
		int x = Integer.parseInt(tok.nextToken()) / 2;
		int y = Integer.parseInt(tok.nextToken()) / 2;
		return new Point3D(x, y, Integer.parseInt(tok.nextToken()));
	}

	@Override
	public String toString() {
		return x * 2 + SEPARATOR + y * 2 + SEPARATOR + z + SEPARATOR;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Point3D)) {
			return false;
		}
		Point3D other = (Point3D) o;
		return x == other.x && y == other.y && z == other.z;
	}

	@Override
	public int hashCode() {
		return (z * 31 + y) * 31 + x;
	}
}
