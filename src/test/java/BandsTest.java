import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BandsTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	// A key for the band screen, after closing the tutorial hints it shows.
	static void key(int code) throws Exception {
		// Hints on the band screen take a fire press, so they are closed before every key.
		Game.closeHints();
		Game.key(code);
	}

	static int[] band(int n) throws Exception {
		// Band n starts at n * 19 in bandRecords.
		return java.util.Arrays.copyOfRange((int[]) Game.get("bandRecords"), n * 19, n * 19 + 19);
	}

	static int state() throws Exception {
		return Game.getInt("gameState");
	}

	// Hub location 1 (a new career opens it on the band form, state 2): form a band, add two
	// musicians, remove the leader and pick another, then disband.
	@Test
	public void bandsAndMusicians() throws Exception {
		Game.toHub("game.jad", false);
		key(RIGHT);
		key(FIRE);
		assertEquals(2005, Game.screen());
		assertEquals(2, state());
		key(FIRE); // "form the band" (261) with the rolled name and the first free colour
		assertEquals(1, Game.getInt("formedBandCount"));
		assertEquals(6, state());
		int[] b = band(0);
		// Field 0 is the rolled name, below 100.
		assertTrue(b[0] >= 0 && b[0] < 100);
		assertEquals(((int[]) Game.get("memberIcons"))[0], b[10]);
		key(FIRE); // musician 1 from the free list, confirmed: the first one leads
		key(FIRE);
		assertEquals(5, state());
		// Field 5 holds musician 1; bit 0x100 marks the leader.
		assertEquals(0x100 | 1, band(0)[5]);
		key(RIGHT); // the empty slot opens the list again
		key(FIRE);
		assertEquals(6, state());
		key(FIRE);
		key(FIRE);
		b = band(0);
		assertEquals(2, b[6]);
		assertEquals(1, b[12]);
		// the leader (focused again): bio, remove, then pick the new leader
		key(FIRE);
		assertEquals(16, state());
		key(FIRE);
		assertEquals(9, state());
		key(FIRE);
		assertEquals(11, state());
		// With the leader removed, musician 2 moves up to field 5 without the leader bit until
		// picked.
		assertEquals(2, band(0)[5]);
		key(FIRE);
		assertEquals(5, state());
		b = band(0);
		assertEquals(0x100 | 2, b[5]);
		assertEquals(-1, b[12]);
		// The member changes have been saved to the "stf" record.
		assertTrue(((byte[]) Game.call("readRecord", new Class<?>[] { String.class }, "stf")).length > 0);
		key(RSK); // band page: members, releases, songs, disband
		assertEquals(3, state());
		key(RIGHT);
		key(RIGHT);
		key(RIGHT);
		key(FIRE);
		assertEquals(10, state());
		key(FIRE);
		assertEquals(0, Game.getInt("formedBandCount"));
		// Disbanding frees the record by setting its name field to -1.
		assertEquals(-1, band(0)[0]);
	}

	// Where the hub draws button n (buttonRects moved by the hub's scroll): its middle, on screen.
	static int[] button(int n) throws Exception {
		int[] r = (int[]) Game.get("buttonRects");
		// Four ints per button from index 1: x, y, width, height at 4n - 3 .. 4n.
		int b = (n << 2) - 3;
		Class<?>[] id = { int.class };
		int[] p = { r[b] + r[b + 2] / 2 + (Integer) Game.call("getAnimX", id, 0), r[b + 1] + r[b + 3] / 2 + (Integer) Game.call("getAnimY", id, 0) };
		// A button scrolled off the 240 by 320 screen fails here instead of tapping elsewhere.
		assertTrue(p[0] >= 0 && p[0] < 240 && p[1] >= 0 && p[1] < 320);
		return p;
	}

	// A tap as the host hands it to the canvas, then a few frames.
	static void tap(int[] p) throws Exception {
		Game.screenClass.getMethod("pointerPressed", int.class, int.class).invoke(Game.screen, p[0], p[1]);
		// No release follows, unlike key; the pause lets the game handle the tap.
		Thread.sleep(300);
	}

	// A tap on a hub button does what fire does on it. Button 9, in view while location 6 has
	// the focus, cycles the music: track 4, then the style (card field 16) of each band's leader,
	// then after formedBandCount + 2 taps back to the start; the hub plays the picked track again when
	// it is entered. Button 7 opens the bands. A tap on a locked location (2, in week 1), beside
	// the buttons or outside the hub does nothing.
	@Test
	public void jukebox() throws Exception {
		Game.toHub("game.jad", false);
		key(RIGHT);
		key(FIRE);
		key(FIRE); // a band with musician 1 (style 1) as leader
		key(FIRE);
		key(FIRE);
		key(RSK);
		key(RSK);
		key(RSK);
		assertTrue(Game.waitFor(() -> Game.screen() == 2002, 3000));
		tap(button(2));
		tap(new int[] { 120, 20 });
		assertEquals(2002, Game.screen());
		assertEquals(false, Game.get("jukeboxOn"));
		int[] rows = new int[3];
		int[] jukebox = null;
		for (int i = 0; i < 3; i++) {
			if (i == 2) {                     // the band screen has its own track; the hub plays the jukebox's again
				tap(button(7));
				assertEquals(2005, Game.screen());
				// The band screen plays track 11 whatever the jukebox holds.
				assertEquals(11, Game.getInt("musicTrack"));
				tap(jukebox);
				assertEquals(rows[1], Game.getInt("jukeboxTrack"));
				key(RSK);
				assertTrue(Game.waitFor(() -> Game.screen() == 2002, 3000));
				// Back in the hub, the jukebox's track 1 plays again.
				assertEquals(1, Game.getInt("musicTrack"));
			}
			// Left gives location 6 the focus, bringing button 9 into view; the pause lets the
			// scroll settle.
			key(LEFT);
			Thread.sleep(500);
			tap(jukebox = button(9));
			rows[i] = Game.getInt("jukeboxTrack");
		}
		// With one band: 4, the leader's style 1, then back to 4 after 1 + 2 = 3 taps.
		assertEquals(4, rows[0]);
		assertEquals(1, rows[1]);
		assertEquals(4, rows[2]);
		assertEquals(false, Game.get("jukeboxOn"));
	}
}
