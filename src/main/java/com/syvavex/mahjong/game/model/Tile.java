package com.syvavex.mahjong.game.model;

/**
 * A tile's face: a glyph number (0..33 the suits and honours, 34..37 flowers, 38..41 seasons), or
 * void while the server has not sent it. On the wire a void tile is -1.
 */
public class Tile {
	static final int VOID = -1;
	private static final int FIRST_FLOWER = 34;
	private static final int GROUP_SIZE = 4;

	private final int glyph;

	public Tile(int glyph) {
		this.glyph = glyph;
	}

	public static Tile fromString(String string) {
		return new Tile(Integer.parseInt(string.trim()));
	}

	public int getGlyph() {
		return glyph;
	}

	public boolean isVoid() {
		return glyph == VOID;
	}

	/**
	 * Same glyph, or any flower with any flower, any season with any season. A void tile matches
	 * nothing.
	 */
	public boolean matches(Tile other) {
		if (isVoid() || other.isVoid()) {
			return false;
		}
		return group() == other.group();
	}

	/**
	 * The glyph itself, or the first of its flower or season group.
	 */
	private int group() {
		return glyph < FIRST_FLOWER ? glyph : FIRST_FLOWER + (glyph - FIRST_FLOWER) / GROUP_SIZE * GROUP_SIZE;
	}

	@Override
	public String toString() {
		return Integer.toString(glyph);
	}
}
