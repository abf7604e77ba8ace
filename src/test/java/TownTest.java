import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TownTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	/**
	 * Indexed by hint id; a flag is true once that hint has been shown.
	 */
	static boolean[] hints() throws Exception {
		return (boolean[]) Game.get("unlockFlags");
	}

	// A new career's hub shows its hints one at a time (each once); hint 3 opens the trophy room,
	// whose own hint shows there; back in the hub, hint 32 has made LSK the end-week key (label 36)
	// and the week goes up. Locations 2..5 wait for later weeks.
	@Test
	public void tutorialHintsUnlockLocations() throws Exception {
		Game.start("game.jad");
		Game.waitFor(() -> (Boolean) Game.get("confirmBoxShown"), 5000);
		Game.key(RSK);
		Game.waitFor(() -> (Boolean) Game.get("introSceneStarted"), 5000);
		Game.key(FIRE);
		// Hint 37 shows first on arrival; hint 0 has not been shown yet.
		assertTrue(Game.waitFor(() -> Game.screen() == 2002 && hints()[37], 10000));
		assertFalse(hints()[0]);
		// The order hints appear in; each fire closes one and shows the next.
		int[] order = { 0, 1, 2, 3, 4, 5, 6, 38, 32 };
		for (int i = 0; i < order.length; i++) {
			Game.key(FIRE);
			final int n = order[i];
			assertTrue(Game.waitFor(() -> hints()[n], 3000));
			assertEquals(n, Game.getInt("shownHintId"));
			if (i + 1 < order.length) {
				// The next hint's flag is still false, so hints come one at a time.
				assertFalse(hints()[order[i + 1]]);
			}
		}
		Game.key(FIRE);
		assertEquals(0, Game.getInt("currentWeek"));
		Game.key(RIGHT);
		Game.key(RIGHT);
		assertEquals(1, Game.getInt("selectedMenu"));
		Game.key(LEFT);
		// LEFT from 1 lands on 6, since locations 2..5 are still locked in week 0.
		assertEquals(6, Game.getInt("selectedMenu"));
		Game.key(FIRE);
		assertTrue(Game.waitFor(() -> Game.screen() == 2008 && hints()[35], 3000));
		Game.key(FIRE);
		Game.key(RSK);
		assertTrue(Game.waitFor(() -> Game.screen() == 2002, 3000));
		assertEquals(36, Game.getInt("leftSoftKey"));
		Game.key(LSK);
		assertEquals(1, Game.getInt("currentWeek"));
	}

	// Queued news shows from the hub one message at a time; a key shows the next, the last returns
	// to the hub; back skips the rest.
	@Test
	public void newsOneByOne() throws Exception {
		Game.toHub("game.jad", false);
		Class<?>[] queue = { int.class, int.class, int.class, int.class };
		Game.call("queueEvent", queue, 19, 0, 1, -1);
		Game.call("queueEvent", queue, 20, 0, 1, -1);
		assertTrue(Game.waitFor(() -> Game.screen() == 2013, 3000));
		// messageIndex counts from 1 for the first queued message.
		assertEquals(1, Game.getInt("messageIndex"));
		Thread.sleep(1000); // the box opens before it takes a key
		Game.key(FIRE);
		assertTrue(Game.waitFor(() -> Game.getInt("messageIndex") == 2, 2000));
		Thread.sleep(1000);
		Game.key(FIRE);
		assertTrue(Game.waitFor(() -> Game.screen() == 2002, 3000));
		assertEquals(0, Game.getInt("messageCount"));
		Game.call("queueEvent", queue, 19, 0, 1, -1);
		Game.call("queueEvent", queue, 20, 0, 1, -1);
		assertTrue(Game.waitFor(() -> Game.screen() == 2013, 3000));
		Thread.sleep(1000);
		// Back skips the second message and empties the queue.
		Game.key(RSK);
		assertTrue(Game.waitFor(() -> Game.screen() == 2002, 3000));
		assertEquals(0, Game.getInt("messageCount"));
	}
}
