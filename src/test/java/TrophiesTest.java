import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrophiesTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	// Hub location 6 after its hint: arrows browse the 13 entries (the layer snaps a page of
	// 149 pixels, pageNumber follows), fire opens the entry's page, fire closes it, fire opens it
	// again and back closes it; back then leaves for the hub.
	@Test
	public void trophyRoomPages() throws Exception {
		Game.toHub("game.jad", false);
		Game.key(RIGHT);
		Game.key(UP);
		Game.key(FIRE);
		assertTrue(Game.waitFor(() -> Game.screen() == 2008 && Game.boxShown(), 3000));
		// The room's hint is closed before the strip takes arrows.
		Game.closeHints();
		// pageNumber counts from 1.
		assertTrue(Game.waitFor(() -> Game.getInt("pageNumber") == 1, 2000));
		Game.key(RIGHT);
		assertTrue(Game.waitFor(() -> Game.getInt("pageNumber") == 2, 2000));
		Game.key(RIGHT);
		assertTrue(Game.waitFor(() -> Game.getInt("pageNumber") == 3, 2000));
		Game.key(LEFT);
		assertTrue(Game.waitFor(() -> Game.getInt("pageNumber") == 2, 2000));
		Game.key(FIRE);
		assertTrue(Game.waitFor(() -> Game.getInt("pagePhase") == 2, 3000));
		// Opening page 2 sets currentSlot to 2; closing the page sets it back to -1.
		assertEquals(2, Game.getInt("currentSlot"));
		assertTrue(Game.boxShown());
		Game.key(FIRE);
		assertTrue(Game.waitFor(() -> Game.getInt("pagePhase") == 4 && !Game.boxShown(), 3000));
		assertEquals(-1, Game.getInt("currentSlot"));
		// With the page's button gone, the first key only returns focus to the strip.
		Game.key(RIGHT); // the focus is back on the strip (the page's button is gone)
		Game.key(FIRE);
		assertTrue(Game.waitFor(() -> Game.getInt("pagePhase") == 2, 3000));
		Game.key(RSK);
		assertTrue(Game.waitFor(() -> Game.getInt("pagePhase") == 4 && !Game.boxShown(), 3000));
		assertEquals(2008, Game.screen());
		Game.key(RSK);
		assertTrue(Game.waitFor(() -> Game.screen() == 2002, 3000));
	}

	// A band at the week's end earns achievement 1 (level 2): its notice among the news pays
	// 500 points and sets its bit, so the next week's checks pass it by.
	@Test
	public void achievementPaysOnce() throws Exception {
		Game.toHub("game.jad", false);
		CareerTest.visitTrophies();
		((int[]) Game.get("bandRecords"))[0] = 7;
		CareerTest.endWeek();
		assertEquals(false, Game.call("isAchievementLocked", new Class<?>[] { int.class }, 1));
		assertEquals(500, Game.getInt("score"));
		CareerTest.endWeek();
		// The achievement's bit is set, so the second week pays nothing and the score stays 500.
		assertEquals(500, Game.getInt("score"));
	}
}
