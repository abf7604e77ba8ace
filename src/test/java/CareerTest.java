import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CareerTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	// Location 6 (trophies) and back: the hub is entered again and shows the end-week key.
	static void visitTrophies() throws Exception {
		// Up from location 1 reaches 6 because the locked locations are skipped.
		Game.key(RIGHT);
		Game.key(UP);
		assertEquals(6, Game.getInt("selectedMenu"));
		Game.key(FIRE);
		assertTrue(Game.waitFor(() -> Game.screen() == 2008, 3000));
		// The trophies screen may open a box; fire closes it before leaving.
		Game.waitFor(() -> Game.boxShown(), 1000);
		Game.key(FIRE);
		Game.waitFor(() -> !Game.boxShown(), 1000);
		Game.key(RSK);
		assertTrue(Game.waitFor(() -> Game.screen() == 2002, 3000));
	}

	static void endWeek() throws Exception {
		// LSK ends the week once hint 32 is seen.
		Game.key(LSK);
		assertTrue(Game.waitFor(() -> Game.screen() == 2011, 3000));
		// The summary, then the news it queued (2013), if any.
		for (int i = 0; i < 20 && (Game.screen() == 2011 || Game.screen() == 2013); i++) {
			Game.key(FIRE);
			Thread.sleep(500);
		}
		assertTrue(Game.waitFor(() -> Game.screen() == 2002, 3000));
	}

	static void toHubAgain() throws Exception {
		// restart keeps the record stores on disk, so the saved career is read.
		Game.restart("game.jad");
		Game.waitFor(() -> (Boolean) Game.get("confirmBoxShown"), 5000);
		// RSK answers the sound question with no.
		Game.key(RSK);
		Game.waitFor(() -> (Boolean) Game.get("introSceneStarted"), 5000);
		Game.key(FIRE);
		assertTrue(Game.waitFor(() -> Game.screen() == 2002 && (Boolean) Game.get("inPlay"), 10000));
	}

	static int[] bandNames() throws Exception {
		int[] bands = (int[]) Game.get("bandRecords");
		int[] names = new int[5];
		for (int i = 0; i < 5; i++) {
			// Field 0 of each 19-int record is the name; -1 means no band.
			names[i] = bands[i * 19];
		}
		return names;
	}

	// A new career starts in the hub with 25000, week 0 and no band.
	@Test
	public void newCareer() throws Exception {
		Game.toHub("game.jad", false);
		assertEquals(2002, Game.screen());
		assertEquals(25000, Game.getInt("money"));
		assertEquals(0, Game.getInt("currentWeek"));
		assertArrayEquals(new int[] { -1, -1, -1, -1, -1 }, bandNames());
	}

	// Arrows move over the open locations only (2 bands' activities and 5 charts are locked at
	// level 0), fire enters the selected one.
	@Test
	public void hubLocations() throws Exception {
		Game.toHub("game.jad", false);
		// toHub closes hints until hint 32 is seen.
		assertTrue(((boolean[]) Game.get("unlockFlags"))[32]);
		Game.key(RIGHT);
		assertEquals(1, Game.getInt("selectedMenu"));
		// A second Right stays on 1 because the next locations are locked.
		Game.key(RIGHT);
		assertEquals(1, Game.getInt("selectedMenu"));
		Game.key(UP);
		assertEquals(6, Game.getInt("selectedMenu"));
		Game.key(LEFT);
		assertEquals(6, Game.getInt("selectedMenu"));
		Game.key(FIRE);
		assertTrue(Game.waitFor(() -> Game.screen() == 2008, 3000));
	}

	// Once hint 32 is seen, the hub's left soft key (36) ends the week: summary 2011, week 1,
	// career saved, back to the hub.
	@Test
	public void endOfWeek() throws Exception {
		Game.toHub("game.jad", false);
		visitTrophies();
		assertEquals(36, Game.getInt("leftSoftKey"));
		endWeek();
		assertEquals(1, Game.getInt("currentWeek"));
		// Without a band the week brings no change to the 25000.
		assertEquals(25000, Game.getInt("money"));
		assertNotNull(Game.call("readRecord", new Class<?>[] { String.class }, "stf"));
	}

	// The chart: each entry's title and total sales (the ranks are sorted again on loading).
	static int[] chart() throws Exception {
		// Two ints per unit, key then total, for all 100 units.
		int[] chart = new int[200];
		for (int i = 0; i < 100; i++) {
			chart[2 * i] = ChartsTest.unit(i, "key");
			chart[2 * i + 1] = ChartsTest.unit(i, "totalValue");
		}
		return chart;
	}

	// The career saved at the end of a week (money, week, band 0 with musician 1 as leader,
	// a song, the chart) is read back on the next start; a record without its end marker starts a
	// new career.
	@Test
	public void saveAndLoad() throws Exception {
		Game.toHub("game.jad", false);
		visitTrophies();
		Game.set("money", 31337);
		int[] bands = (int[]) Game.get("bandRecords");
		bands[0] = 7;
		// Name 7, and musician 1 with the leader bit 0x100.
		bands[5] = 1 | 0x100;
		int[] songs = (int[]) Game.get("writtenSongs");
		// A song is three ints: id 3, band 0, quality 100.
		songs[0] = 3;
		songs[1] = 0;
		songs[2] = 100;
		endWeek();
		// Read after endWeek, since the week's end may change money before the save.
		int money = Game.getInt("money");
		int[] band = Arrays.copyOf(bands, 19);
		int[] song = Arrays.copyOf(songs, 3);
		int[] chart = chart();
		toHubAgain();
		assertEquals(money, Game.getInt("money"));
		assertEquals(1, Game.getInt("currentWeek"));
		assertArrayEquals(band, Arrays.copyOf((int[]) Game.get("bandRecords"), 19));
		assertArrayEquals(song, Arrays.copyOf((int[]) Game.get("writtenSongs"), 3));
		assertArrayEquals(chart, chart());
		byte[] stf = (byte[]) Game.call("readRecord", new Class<?>[] { String.class }, "stf");
		// Dropping the last 4 bytes removes the end marker, so the next start ignores the record.
		Game.call("writeRecord", new Class<?>[] { String.class, byte[].class }, "stf",
				Arrays.copyOf(stf, stf.length - 4));
		toHubAgain();
		assertEquals(25000, Game.getInt("money"));
		assertEquals(0, Game.getInt("currentWeek"));
		assertEquals(-1, bandNames()[0]);
	}

	static void assertArrayEquals(int[] a, int[] b) {
		org.junit.Assert.assertArrayEquals(a, b);
	}
}
