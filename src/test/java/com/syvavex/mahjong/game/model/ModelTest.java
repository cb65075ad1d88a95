/*
 * Checks Model against one small two-level layout and against single tiles. It covers which
 * positions count as free, which tiles pair up, which moves the model offers, whether the layout
 * string survives a round trip, and what makes a model void.
 */
package com.syvavex.mahjong.game.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * LAYOUT is 5 wide, 3 long, 2 high; z=0 by rows, ? a void tile, . empty:
 * y0: 1 1 35 . .   y1: 36 . . . 1   y2: ? . 39 . 38, with a void tile on the 38.
 * The free matching pairs: the two 1s at the row ends, and the flowers 35 and 36.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
	private static final String LAYOUT = "5|3|2|0|0|0|1|2|0|0|1|4|0|0|35|0|2|0|36|8|2|0|1|"
			+ "0|4|0|-1|4|4|0|39|8|4|0|38|8|4|1|-1|";

	/**
	 * JUnit builds a new test instance for each test method, so this model is fresh each time and
	 * the setTiles and makeVoid calls below do not carry over into other tests.
	 */
	private final Model model = Model.fromString(LAYOUT);

	@Test
	public void freeTilesHaveNothingOnTopAndAnOpenSide() {
		assertTrue(model.isTileFreeAt(0, 0, 0));
		// This 1 at x=1 has tiles at x=0 and x=2 on its row, so neither of its sides is open.
		assertFalse(model.isTileFreeAt(1, 0, 0));
		assertTrue(model.isTileFreeAt(2, 0, 0));
		// The void tile sits on this 38, so the 38 is blocked while the void tile itself is free.
		assertFalse(model.isTileFreeAt(4, 2, 0));
		assertTrue(model.isTileFreeAt(4, 2, 1));
	}

	@Test
	public void tilesMatchByGlyphOrByFlowerAndSeasonGroup() {
		assertTrue(new Tile(5).matches(new Tile(5)));
		assertFalse(new Tile(5).matches(new Tile(6)));
		// 34 and 37 pair within one group, and 38 and 41 pair within another, but 37 and 38 fall
		// on either side of that boundary.
		assertTrue(new Tile(34).matches(new Tile(37)));
		assertTrue(new Tile(38).matches(new Tile(41)));
		assertFalse(new Tile(37).matches(new Tile(38)));
		assertFalse(new Tile(33).matches(new Tile(34)));
		// A void tile never matches, not even another void tile.
		assertFalse(new Tile(-1).matches(new Tile(-1)));
		assertFalse(new Tile(5).matches(new Tile(-1)));
	}

	@Test
	public void possibleMovesAreFreeMatchingVisiblePairs() {
		assertEquals(2, model.getAllPossibleMoves().size());
		assertTrue(model.tileHasFreePair(0, 0, 0));
		assertTrue(model.tileHasFreePair(0, 1, 0));
		// This 1 has a partner, but it is blocked between its neighbours, so it gets no pair.
		assertFalse(model.tileHasFreePair(1, 0, 0));
		// The 39 at (2,2,0) has no second 39 anywhere in the layout.
		assertFalse(model.tileHasFreePair(2, 2, 0));
	}

	@Test
	public void layoutReadsBackAndSetTilesRevealsTheGivenFaces() {
		// Null arrays leave every tile unchanged, so toString must give back LAYOUT exactly.
		model.setTiles(null, null);
		assertEquals(LAYOUT, model.toString());
		model.setTiles(new Tile[] { new Tile(7), new Tile(7) },
				new Point3D[] { new Point3D(0, 2, 0), new Point3D(4, 2, 1) });
		assertEquals(7, model.getTile(0, 2, 0).getGlyph());
		// Showing a 7 on the free void tile at (0,2,0) and on the top void tile gives a third pair
		// beside the two already counted.
		assertEquals(3, model.getAllPossibleMoves().size());
	}

	@Test
	public void makeVoidKeepsTheTilesButHidesTheirFaces() {
		// An empty model and a newly sized one hold no tiles, whereas a void model still holds
		// tiles with hidden faces.
		assertTrue(Model.emptyModel().isEmpty());
		assertTrue(new Model(2, 2, 2).isEmpty());
		model.makeVoid();
		assertFalse(model.isEmpty());
		assertTrue(model.getTile(1, 0, 0).isVoid());
		assertEquals(0, model.getAllPossibleMoves().size());
	}
}
