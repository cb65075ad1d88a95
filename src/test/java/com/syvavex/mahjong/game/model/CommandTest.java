/*
 * Checks Command parsing both ways: each sample wire must print back unchanged through fromString
 * and toString, a move command gives its two points halved from the wire, and short or non-numeric
 * wires fail with the tokenizer's or the number parser's exception.
 */
package com.syvavex.mahjong.game.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {
	@Test
	public void everyIdReadsBackAsWritten() {
		String[] wires = { "0,", "1,2|1|2|0|0|0|5|2|0|0|-1|0|0|1|7|,", "2,6|8|1|,2|0|0|,",
				"3,120,2,6|8|1|,5,2|0|0|,-1,", "3,120,0,", "5,Turtle,", "8,", "9,3,", "7," };
		for (String wire : wires) {
			assertEquals(wire, Command.fromString(wire).toString());
		}
		Command move = Command.fromString("2,6|8|1|,2|0|0|,");
		// "6|8|1|" halves to (3, 4, 1).
		assertEquals(new Point3D(3, 4, 1), move.getFirstMove());
		assertEquals(new Point3D(1, 0, 0), move.getSecondMove());
		Command ack = Command.fromString("3,120,0,");
		// An update with a count of zero gives null, not empty, for both the new tiles and the new
		// points.
		assertNull(ack.getNewTiles());
		assertNull(ack.getNewPoints());
	}

	@Test
	public void malformedWiresThrow() {
		// Each of these ends before a field its id needs, so the tokenizer runs out of tokens.
		for (String wire : new String[] { "", "1,", "2,6|8|1|,", "3,120,", "3,120,1,2|0|0|,", "5,", "9," }) {
			assertThrows(wire, NoSuchElementException.class, () -> Command.fromString(wire));
		}
		for (String wire : new String[] { "x,", "3,1,one,", "9,three," }) {
			assertThrows(wire, NumberFormatException.class, () -> Command.fromString(wire));
		}
	}
}
