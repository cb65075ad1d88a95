package com.syvavex.mahjong;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.grebenetz.mahjongsolitaire.R;
import com.syvavex.base.Game;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.mahjong.game.GameActivity;
import com.syvavex.mahjong.game.GreenView;
import com.syvavex.mahjong.game.model.GameState;
import com.syvavex.mahjong.game.model.Model;
import com.syvavex.mahjong.game.model.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app under Robolectric against the game server that runs on this machine, presses Play
 * and prints the table screen. An example, not a test: run it with mvn test -Dtest=TableExample.
 */
@RunWith(RobolectricTestRunner.class)
public class TableExample {
	@Test
	public void playOnTheTable() throws Exception {
		MainHallActivity mainHall = Robolectric.buildActivity(MainHallActivity.class).setup().get();
		((ViewGroup) mainHall.findViewById(android.R.id.content)).getChildAt(0).performClick();
		GameActivity table = Robolectric.buildActivity(GameActivity.class, shadowOf(mainHall).getNextStartedActivity()).setup().get();

		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}

		GameState state = (GameState) Game.getInstance().getState();
		System.out.println("Time left:  " + ((GreenView) table.findViewById(R.id.timeView)).getText());
		System.out.println("Score:      " + ((GreenView) table.findViewById(R.id.scoreView)).getText());
		System.out.println(((TextView) table.findViewById(R.id.shufflesLeftView)).getText());
		System.out.println(((TextView) table.findViewById(R.id.possibleMovesView)).getText());
		// Each layer's rows: a glyph number, ?? for a face not yet sent, .. for an empty cell.
		Model model = state.getModel();
		for (int z = 0; z < model.getBoardHeight(); z++) {
			System.out.println("Layer " + z + ":");
			for (int y = 0; y < model.getBoardLength(); y++) {
				StringBuilder row = new StringBuilder();
				for (int x = 0; x < model.getBoardWidth(); x++) {
					Tile tile = model.getTile(x, y, z);
					row.append(tile == null ? " .." : tile.isVoid() ? " ??" : String.format(" %2d", tile.getGlyph()));
				}
				System.out.println(row);
			}
		}
	}
}
