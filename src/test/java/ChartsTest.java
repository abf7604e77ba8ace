import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class ChartsTest {
	static final int DOWN = -2, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	// A new career in the hub, then `weeks` weeks ended with the hub's LSK.
	static void toWeek(int weeks) throws Exception {
		Game.toHub("game.jad", false);
		CareerTest.visitTrophies();
		for (int w = 0; w < weeks; w++) {
			CareerTest.endWeek();
			// A week's end can queue hints; they are closed so the next LSK reaches the hub.
			Game.closeHints();
		}
		assertEquals(weeks, Game.getInt("currentWeek"));
	}

	// Right along the hub's open locations to location n, fire until screen opens.
	static void toLocation(int n, int screen) throws Exception {
		// Up to 8 presses; locked locations are skipped, so n may come sooner.
		for (int i = 0; i < 8 && Game.getInt("selectedMenu") != n; i++) {
			Game.key(RIGHT);
		}
		Game.key(FIRE);
		assertTrue(Game.waitFor(() -> Game.screen() == screen, 3000));
		Game.closeHints();
	}

	static int unit(int index, String field) throws Exception {
		Object e = ((Object[]) Game.get("chartEntries"))[index];
		Field f = e.getClass().getDeclaredField(field);
		f.setAccessible(true);
		// Only for numeric fields: the boolean scored would fail the Number cast.
		return ((Number) f.get(e)).intValue();
	}

	// The chart rows (unit indices) after checking that they run #1..#n with falling weekly sales.
	static int[] chart() throws Exception {
		// chartRows holds pairs: rank, then unit index.
		int[] rows = (int[]) Game.get("chartRows");
		int n = Game.getInt("itemTotal");
		assertEquals(21, n);
		int[] units = new int[n];
		for (int r = 0; r < n; r++) {
			units[r] = rows[2 * r + 1];
			assertEquals(r + 1, rows[2 * r]);
			assertEquals(r + 1, unit(units[r], "rank"));
			if (r > 0) {
				// delta is the weekly sales the row shows; it must not rise going down the chart.
				assertTrue(unit(units[r], "delta") <= unit(units[r - 1], "delta"));
			}
		}
		return units;
	}

	// From week 4 location 5 lists the 21 live chart entries ranked by weekly sales (the
	// sales the rows show); a week later every entry has moved one step and the chart is ranked again.
	@Test
	public void charts() throws Exception {
		toWeek(4);
		toLocation(5, 2003);
		int[] before = chart();
		// Indexed by unit; only the units listed this week get values.
		int[] keys = new int[100], steps = new int[100];
		for (int u : before) {
			keys[u] = unit(u, "key");
			steps[u] = unit(u, "elapsed");
		}
		Game.key(RSK);
		assertTrue(Game.waitFor(() -> Game.screen() == 2002, 3000));
		CareerTest.endWeek();
		toLocation(5, 2003);
		int moved = 0;
		for (int u : chart()) {
			// keys[u] is 0 for units not listed before; a changed key means the slot holds another
			// entry.
			if (keys[u] != 0 && unit(u, "key") == keys[u]) {
				assertEquals(steps[u] + 1, unit(u, "elapsed"));
				moved++;
			}
		}
		// At least one entry stayed listed, or new entries alone would pass the loop.
		assertTrue(moved > 0);
	}

	// A unit's values follow the b0 curve (100 at every threshold), so a base value between
	// two thresholds gets 100 too; in its fall phase the level sinks from the end value; a fill
	// unit that expires takes only itself off the chart, not the live units of its kind.
	@Test
	public void unitCurves() throws Exception {
		Game.toHub("game.jad", false);
		Object building = ((Object[]) Game.get("buildings"))[0];
		// 40000 lies between two curve thresholds, where the b0 curve still gives 100.
		building.getClass().getField("baseValue").setInt(building, 40000);
		Class<?>[] five = { int.class, int.class, int.class, int.class, int.class };
		Class<?>[] move = { int.class, boolean.class, int.class };
		int u = (Integer) Game.call("addChartEntry", five, 16, 12345, 4096, 256, -1);
		// 100 * 51 >> 8 = 19 and 100 * 102 >> 8 = 39.
		assertEquals(100 * 51 >> 8, unit(u, "startValue"));
		assertEquals(100 * 102 >> 8, unit(u, "endValue"));
		WeekTest.setEntity(u, "endValue", 1000);
		WeekTest.setEntity(u, "riseTime", 1);
		WeekTest.setEntity(u, "holdTime", 1);
		WeekTest.setEntity(u, "fallTime", 10);
		// Both 2 and 7 are past rise + hold = 2, inside the fall of 10.
		WeekTest.setEntity(u, "elapsed", 2);
		Game.call("moveUnit", move, u, false, 0);
		int fallStart = unit(u, "delta");
		WeekTest.setEntity(u, "elapsed", 7);
		Game.call("moveUnit", move, u, false, 0);
		assertTrue(unit(u, "delta") < fallStart);
		int expired = (Integer) Game.call("addChartEntry", five, 16, 54321, 4096, 256, -1);
		// Elapsed 100 makes this second unit expire in the update.
		WeekTest.setEntity(expired, "elapsed", 100);
		Game.call("updateUnits", new Class<?>[] { int.class, boolean.class }, 21, false);
		// u keeps its key: the expiry took off only the expired unit.
		assertEquals(12345, unit(u, "key"));
	}

	static void open(int row) throws Exception {
		// One Down per row; the first Down reaches row 0.
		for (int i = 0; i <= row; i++) {
			Game.key(DOWN);
		}
		Game.key(FIRE);
		assertEquals(2, Game.getInt("taskState"));
	}

	// Location 4 lists the records newest first; fire on a row opens it, fire or LSK accepts
	// it (field 2 = 1) and the panel's count goes up; RSK returns to the hub.
	@Test
	public void inbox() throws Exception {
		toWeek(3);
		int[] records = (int[]) Game.get("taskData");
		// Six ints per record; record 2 is newest, so row 0 opens it.
		records[0] = 5;
		records[6] = 6;
		records[12] = 7;
		toLocation(4, 2007);
		assertEquals(1, Game.getInt("taskState"));
		assertEquals(3, Game.getInt("productCount"));
		open(0);
		assertEquals(2, Game.getInt("selectedTask"));
		Game.key(FIRE);
		assertEquals(1, Game.getInt("taskState"));
		assertEquals(1, Game.call("countCompleted", new Class<?>[0]));
		open(1);
		assertEquals(1, Game.getInt("selectedTask"));
		Game.key(LSK);
		assertEquals(1, Game.getInt("taskState"));
		// Record 0 stays unaccepted; records 1 and 2 now have field 2 = 1.
		assertEquals(0, records[2]);
		assertEquals(1, records[8]);
		assertEquals(1, records[14]);
		assertEquals(2, Game.call("countCompleted", new Class<?>[0]));
		Game.key(RSK);
		assertTrue(Game.waitFor(() -> Game.screen() == 2002, 3000));
	}
}
