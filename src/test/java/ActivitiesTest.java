import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActivitiesTest {
	/**
	 * Key codes the canvas receives for the arrows and fire.
	 */
	static final int LEFT = -3, RIGHT = -4, FIRE = -5;

	// A new career in the hub with the week and the hints that unlock the locations, and one band
	// (record 0: name 0, colour 0, no musicians) made as the band screen makes it; then fire on
	// hub location n (1 bands .. 6 trophies) until screen opens.
	static void toLocation(int n, int screen) throws Exception {
		Game.toHub("game.jad", false);
		Game.set("bestLevel", 3);
		Game.set("currentWeek", 3);
		boolean[] seen = (boolean[]) Game.get("unlockFlags");
		// Every hint is marked seen, so none covers the screen the keys act on.
		java.util.Arrays.fill(seen, true);
		int[] bands = (int[]) Game.get("bandRecords");
		// A band record is 19 ints, so indices 0..18 are band 0.
		java.util.Arrays.fill(bands, 0, 19, 0);
		Game.set("formedBandCount", 1);
		for (int i = 0; i < n; i++) {
			Game.key(RIGHT);
		}
		// Fire is tried up to three times, since a box on the hub may take the first press.
		for (int i = 0; i < 3 && Game.screen() != screen; i++) {
			Game.key(FIRE);
			Game.waitFor(() -> Game.screen() == screen, 2000);
		}
		assertEquals(screen, Game.screen());
	}

	static int band(int field) throws Exception {
		return ((int[]) Game.get("bandRecords"))[field];
	}

	static int songs() throws Exception {
		// countLinks(0) counts band 0's written songs that are not yet released.
		return (Integer) Game.call("countLinks", new Class<?>[] { int.class }, 0);
	}

	static String text() throws Exception {
		return (String) Game.get("helpText");
	}

	// Moves along the command row (buttons 54..58 = commands 4..8) to command c.
	static void command(int c) throws Exception {
		// Eight presses cover the row from either end; a command that cannot be reached fails the
		// assert.
		for (int i = 0; i < 8 && Game.getInt("activityChoice") != c; i++) {
			Game.key(Game.getInt("activityChoice") < c ? RIGHT : LEFT);
		}
		assertEquals(c, Game.getInt("activityChoice"));
	}

	// Fire until the activities screen shows sub-screen mode (fire also closes a box first).
	static void fire(int mode) throws Exception {
		// Four presses at most, so a mode that never comes fails the assert instead of hanging.
		for (int i = 0; i < 4 && Game.getInt("gameMode") != mode; i++) {
			Game.key(FIRE);
		}
		assertEquals(mode, Game.getInt("gameMode"));
	}

	// Refusals, the charisma roll, three quick songs and a quick release of three ticked songs.
	@Test
	public void bandActivities() throws Exception {
		toLocation(2, 2012);
		assertEquals(1, Game.getInt("gameMode"));
		assertEquals(0, Game.getInt("currentBand"));
		command(6);
		fire(6);
		// helpText holds string ids and numbers separated by spaces, as in "461 50".
		assertTrue(text(), text().startsWith("460"));        // recording needs three songs
		fire(1);
		((int[]) Game.get("gigVenues"))[22] = 50;                 // the venue of command 4 wants 50 fans
		command(4);
		fire(6);
		assertEquals("461 50", text());
		fire(1);
		command(7);
		fire(2);
		assertEquals("166", text());
		fire(5);                                              // the charisma roll
		// The roll's gain shows in the text and is stored in band field 2.
		assertTrue(text(), text().startsWith("453 470 " + band(2)));
		assertTrue(band(2) > 0);
		assertEquals(4, band(11));
		fire(1);
		command(5);
		fire(6);
		assertEquals("459", text());                          // one activity a week
		fire(1);
		// advanceTurn comes first each week; a second activity in one week is answered with 459.
		for (int week = 1; week <= 3; week++) {
			Game.call("advanceTurn", new Class<?>[0]);        // the end of week's band step
			command(5);
			fire(2);
			fire(8);
			fire(5);                                          // quick: a new song
			// One more song per week, so the count equals the week.
			assertEquals(week, songs());
			assertTrue(text(), text().startsWith("659"));
			fire(1);
		}
		Game.call("advanceTurn", new Class<?>[0]);
		command(6);
		fire(3);
		GamesTest.tickSongs();
		Game.key(LEFT);                                       // from play (100) past back (101) to quick (102)
		Game.key(LEFT);
		fire(5);                                              // quick: the release
		assertTrue(text(), text().startsWith("657"));
		assertEquals(0, songs());
		assertEquals(3, band(11));
		fire(1);
		Game.call("advanceTurn", new Class<?>[0]);
		int[] song = (int[]) Game.get("writtenSongs");
		for (int i = 0; i < 20; i++) {                        // twenty songs, as twenty writes leave them
			song[3 * i] = 1;
			song[3 * i + 1] = 0;
			song[3 * i + 2] = 100;
		}
		command(5);
		fire(6);
		// With twenty songs stored, command 5 is answered with 464.
		assertEquals("464", text());
	}

	// Buy campaign 1 for the band; a running campaign and too little money are refused.
	@Test
	public void promotionCampaign() throws Exception {
		toLocation(3, 2009);
		assertEquals(0, Game.getInt("eventMode"));
		Game.key(FIRE);                                       // campaign 1
		assertEquals(1, Game.getInt("eventMode"));
		Game.key(FIRE);                                       // band 0
		assertEquals(2, Game.getInt("eventMode"));
		assertEquals("447 442 1 1 100", text());
		// Fire until the price leaves money: 25000 - 100 = 24900.
		for (int i = 0; i < 3 && Game.getInt("money") == 25000; i++) {
			Game.key(FIRE);
		}
		assertEquals(24900, Game.getInt("money"));
		assertEquals(10, band(3));                            // fans + price / 10
		// The current week plus one sits in the high 16 bits and band 0 in the low 16; 4 << 16 =
		// 262144.
		assertEquals((3 + 1) << 16 | 0, ((int[]) Game.get("eventStates"))[0]);
		// computeTotal(0) is the 10 fans plus 1 from the running campaign.
		assertEquals(11, Game.call("computeTotal", new Class<?>[] { int.class }, 0));
		assertEquals(0, Game.getInt("eventMode"));
		Game.key(FIRE);                                       // campaign 1 runs already
		assertEquals(3, Game.getInt("eventMode"));
		assertEquals("448", text());
		for (int i = 0; i < 3 && Game.getInt("eventMode") != 0; i++) {
			Game.key(FIRE);
		}
		assertEquals(0, Game.getInt("eventMode"));
		Game.key(RIGHT);
		// Money may go below zero, but not past -10000.
		Game.set("money", -9950);
		Game.key(FIRE);                                       // campaign 2 would pass -10000
		assertEquals(3, Game.getInt("eventMode"));
		assertEquals("450", text());
		assertEquals(-9950, Game.getInt("money"));
		Game.set("bestLevel", 5);                             // after its week the campaign adds no fans
		Game.set("currentWeek", 5);
		assertEquals(10, Game.call("computeTotal", new Class<?>[] { int.class }, 0));
	}
}
