import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class WeekTest {
	static final int LSK = -6, FIRE = -5;

	/**
	 * Entry fields are byte or int; Field.setInt on a byte field throws, so bytes take setByte.
	 */
	static void setEntity(int i, String field, int value) throws Exception {
		Object e = ((Object[]) Game.get("chartEntries"))[i];
		Field f = e.getClass().getField(field);
		if (f.getType() == byte.class) {
			f.setByte(e, (byte) value);
		} else {
			f.setInt(e, value);
		}
	}

	// Fire through the summary and the news it queued (2013) back to the hub.
	static void endSummary() throws Exception {
		// At most 20 presses, 400 ms apart; it stops once the hub shows with no message queued.
		for (int i = 0; i < 20 && !(Game.screen() == 2002 && Game.getInt("messageCount") == 0); i++) {
			Game.key(FIRE);
			Thread.sleep(400);
		}
		assertEquals(2002, Game.screen());
	}

	// The week's income is the chart sales (totalEarned, counted as they are paid in at the
	// week's end) plus the money earned during the week (moneyEarned); expenses are moneySpent, with
	// the musicians' weekly cost. The summary shows band count, charting songs, income, expenses,
	// net, week and score change; the money moves by the net; the money totals start again.
	@Test
	public void summary() throws Exception {
		Game.toHub("game.jad", false);
		CareerTest.visitTrophies();
		int[] bands = (int[]) Game.get("bandRecords");
		bands[0] = 7;
		bands[5] = 1;                                         // musician 1 costs 100 a week
		for (int i = 6; i <= 9; i++) {
			bands[i] = 0;
		}
		for (int i = 0; i < 100; i++) {
			setEntity(i, "earnings", 0);
		}
		setEntity(0, "kind", 0);
		setEntity(0, "earnings", 500);
		Game.set("moneyEarned", 300);
		Game.set("moneySpent", 100);
		Game.set("totalScore", -5);
		Game.key(LSK);
		assertTrue(Game.waitFor(() -> Game.getInt("summaryPhase") == 2, 5000));
		String text = (String) Game.get("helpText");
		// Income 800 = 500 chart + 300 earned; expenses 200 = 100 spent + 100 for musician 1; net
		// 600.
		assertEquals("476 0 1 800 200 600 236 1 473 -5 ", text);
		assertEquals(25400, Game.getInt("money"));
		endSummary();
		assertEquals(0, Game.getInt("moneyEarned"));
		assertEquals(0, Game.getInt("moneySpent"));
	}

	// A week that ends below -10000 queues notice 14, the restart: money 20000, no bands.
	@Test
	public void debts() throws Exception {
		Game.toHub("game.jad", false);
		CareerTest.visitTrophies();
		((int[]) Game.get("bandRecords"))[0] = 7;
		// -20000 is below -10000, so the week queues the restart notice.
		Game.set("money", -20000);
		Game.key(LSK);
		assertTrue(Game.waitFor(() -> Game.screen() == 2011, 3000));
		endSummary();
		assertEquals(20000, Game.getInt("money"));
		assertEquals(1, Game.getInt("resetCount"));
		// The restart clears the bands: the first record is -1 again.
		assertEquals(-1, ((int[]) Game.get("bandRecords"))[0]);
	}
}
