import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GamesTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	// From the activities screen (2012) of band 0 with musicians 1 and 2 (1 the leader; the b0
	// cards get styles), command n is picked and confirmed with keys. A gig (venue 4), once a
	// week's end has listed the venues and their pay, starts on fire. Writing, whose hint is seen,
	// first asks to play or take the quick result (mode 8), and the right soft key plays; recording
	// ticks the band's three songs, and down from the last one reaches play (100).
	static void confirmActivity(int command) throws Exception {
		ActivitiesTest.toLocation(2, 2012);
		// RSK leaves, endWeek lists the venues, and fire enters the activities again.
		if (command == 4) {
			Game.key(RSK);
			CareerTest.endWeek();
			Game.key(FIRE);
			assertEquals(2012, Game.screen());
		}
		// Every card gets fixed values so results do not depend on the cards rolled.
		int[] cards = (int[]) Game.get("cardTable");
		for (int c = 0; c < 20; c++) {
			cards[c * 18 + 5] = c;
			cards[c * 18 + 6] = c;
			cards[c * 18 + 7] = 20;
		}
		int[] band = (int[]) Game.get("bandRecords");
		band[5] = 1 | 0x100;
		band[6] = 2;
		band[15] = -1;
		if (command == 6) {                   // recording: five musicians, three songs
			band[7] = 3;
			band[8] = 4;
			band[9] = 5;
			// Three songs, the least recording accepts; fewer are answered with 460.
			songs();
		}
		ActivitiesTest.command(command);
		Game.key(FIRE);
		if (command == 6) {
			tickSongs();
			Game.key(FIRE);
		} else if (command == 5) {
			ActivitiesTest.fire(8);
			Game.key(RSK);
		} else {
			Game.key(FIRE);
		}
	}

	static void songs() throws Exception {
		int[] song = (int[]) Game.get("writtenSongs");
		for (int i = 0; i < 3; i++) {
			// Song ids 1..3 for band 0, quality 2048.
			song[3 * i] = i + 1;
			song[3 * i + 1] = 0;
			song[3 * i + 2] = 2048;
		}
	}

	static void tickSongs() throws Exception {
		assertEquals(3, Game.getInt("gameMode"));
		int[] ticked = (int[]) Game.get("tickedRows");
		for (int i = 0; i < 3; i++) {
			// Fire only on unticked rows, so each of the three ends up ticked once.
			if (ticked[i] == 0) {
				Game.key(FIRE);
			}
			Game.key(DOWN);
		}
		assertEquals(3, ticked[0] + ticked[1] + ticked[2]);
		assertEquals(100, Game.call("getValue", new Class<?>[] { int.class, int.class }, Game.getInt("selectedNode"), 0));
	}

	// A gig at venue 4. After the banner and the countdown the cards scroll; each card waits
	// for the four directions shown under it. All four right win the card: the win count and the
	// streak go up and the card's tier (81, 409 or 819 by its level) is added to the cash; a wrong
	// direction, or none, loses the tier. Cards 1, 8 and 9 are lost, so the gig ends after card 10
	// with seven wins, short of the bonus round. The result screen (2064) pays computeScore() into
	// money and scaledTotal() into the band's fans, counts the show and saves; confirm returns to
	// the activities (2012).
	@Test
	public void gigPaysRightCards() throws Exception {
		confirmActivity(4);
		assertEquals(2063, Game.screen());
		int[] band = (int[]) Game.get("bandRecords");
		int money = Game.getInt("money");
		int fans = band[3];
		int[] keys = { UP, RIGHT, DOWN, LEFT };
		for (int c = 0; c < 10; c++) {
			final int card = c;
			// Waits until the banner and countdown are over and this card is current.
			assertTrue(Game.waitFor(() -> Game.getInt("bannerStage") == 5 && Game.getInt("cardIndex") == card && Game.getInt("roundPhase") == 0, 15000));
			int level = ((int[]) Game.get("cardValues"))[c] - 10;
			// Level is the card value less 10; value 17 gives level 7, tier 409.
			int tier = level <= 4 ? 81 : level <= 9 ? 409 : 819;
			int cash = Game.getInt("cashCount");
			int wins = Game.getInt("winCount");
			int streak = Game.getInt("roundStreak");
			// Indices 1, 8 and 9 lose, leaving 7 wins of 10.
			boolean right = c != 1 && c < 8;
			// The index in cardSlotB of this card's first direction.
			int slot = (Integer) Game.call("findCardSlot", new Class<?>[0]);
			// Cards 8 and 9 get no key and run out.
			for (int i = 0; i < 4 && c < 8; i++) {
				int dir = ((int[]) Game.get("cardSlotB"))[slot + i];
				// On card 1 only the first direction is turned one step, (dir + 1) % 4.
				Game.key(keys[right || i > 0 ? dir : (dir + 1) % 4]);
			}
			// After the tenth card the game opens the result screen instead of another card.
			assertTrue(Game.waitFor(() -> Game.getInt("cardIndex") == card + 1 || Game.screen() == 2064, 15000));
			assertEquals(wins + (right ? 1 : 0), Game.getInt("winCount"));
			assertEquals(right ? streak + 1 : 0, Game.getInt("roundStreak"));
			assertEquals(cash + (right ? tier : -tier), Game.getInt("cashCount"));
		}
		assertTrue(Game.waitFor(() -> Game.screen() == 2064, 15000));
		assertEquals(7, Game.getInt("winCount"));
		// Called after the payment; the test expects the same amount it paid.
		int paid = (Integer) Game.call("computeScore", new Class<?>[0]);
		assertTrue(paid > 0);
		assertEquals(money + paid, Game.getInt("money"));
		assertEquals(fans + (Integer) Game.call("scaledTotal", new Class<?>[0]), band[3]);
		assertEquals(1, band[11]);
		assertEquals(1, band[14]);
		// The save follows the result screen, so it is waited for.
		assertTrue(Game.waitFor(() -> Game.call("readRecord", new Class<?>[] { String.class }, "stf") != null, 5000));
		Game.key(FIRE);
		assertEquals(2012, Game.screen());
	}

	// A quick press: the five bars need a key each about twice a second to stay up.
	static void tap(int code) throws Exception {
		Game.screenClass.getMethod("keyPressed", int.class).invoke(Game.screen, code);
		// 80 ms a tap, so with five bars in turn each gets a press every 400 ms, above two a
		// second.
		Thread.sleep(40);
		Game.screenClass.getMethod("keyReleased", int.class).invoke(Game.screen, code);
		Thread.sleep(40);
	}

	// Recording with five musicians. Left, up, fire, down and right push bars 0..4; kept up
	// for the 30 s take, the quality passes one half and the three ticked songs are released
	// (2066): they leave the song list, the release enters the chart for band 0, the band gains
	// fans and fatigue, and confirm returns to the activities. A take left alone fails (2067): the
	// penalty roll counts the try (field 14) and the box shows 660.
	@Test
	public void recordingReleasesOrFails() throws Exception {
		confirmActivity(6);
		assertEquals(2065, Game.screen());
		assertEquals(5, Game.getInt("targetCount"));
		int[] target = (int[]) Game.get("barTarget");
		int[] base = ((int[]) Game.get("barBase")).clone();
		int[] keys = { LEFT, UP, FIRE, DOWN, RIGHT };
		for (int i = 0; i < 5; i++) {
			int before = target[i];
			tap(keys[i]);
			// Each key alone must raise its own bar: left, up, fire, down, right for bars 0..4.
			assertTrue("bar " + i, target[i] > before);
		}
		// Up to 1000 taps, about 80 s, covers the 30 s take.
		for (int i = 0; Game.screen() == 2065 && i < 1000; i++) {
			tap(keys[i % 5]);
		}
		assertEquals(2066, Game.screen());
		// 2048 is one half where 4096 is one.
		assertTrue(Game.getInt("rewardRate") >= 2048);
		assertTrue(Game.waitFor(() -> String.valueOf(Game.get("helpText")).startsWith("657"), 3000));
		assertEquals(0, ActivitiesTest.songs());
		int[] band = (int[]) Game.get("bandRecords");
		assertEquals(3, band[11]);
		assertTrue(band[3] > 0);
		boolean charted = false;
		for (Object unit : (Object[]) Game.get("chartEntries")) {
			java.lang.reflect.Field kind = unit.getClass().getDeclaredField("kind");
			kind.setAccessible(true);
			java.lang.reflect.Field state = unit.getClass().getDeclaredField("state");
			state.setAccessible(true);
			// A kind 0 unit in state 1 is taken as the new release in the chart.
			charted |= ((Number) kind.get(unit)).intValue() == 0 && ((Number) state.get(unit)).intValue() == 1;
		}
		assertTrue(charted);
		for (int i = 0; i < 3 && Game.screen() != 2012; i++) {   // the box opens, then confirm
			Game.key(FIRE);
		}
		assertEquals(2012, Game.screen());

		Game.call("advanceTurn", new Class<?>[0]);        // the end of week's band step
		songs();
		// Field 14 counts tries; the failed take adds one.
		int tries = band[14];
		ActivitiesTest.command(6);
		Game.key(FIRE);
		tickSongs();
		Game.key(FIRE);
		assertEquals(2065, Game.screen());
		// Left alone the take runs its 30 s and fails; 40 s leaves a margin.
		assertTrue(Game.waitFor(() -> Game.screen() == 2067, 40000));
		assertTrue(Game.getInt("rewardRate") < 2048);
		assertTrue(Game.waitFor(() -> "660".equals(Game.get("helpText")), 3000));
		assertEquals(tries + 1, band[14]);
		assertEquals(0, Game.getInt("difficulty"));
		for (int i = 0; i < 3 && Game.screen() != 2012; i++) {
			Game.key(FIRE);
		}
		assertEquals(2012, Game.screen());
	}

	// A charge (touching kind 6) brings the rows one layer nearer and lays a new row at layer
	// 3, so all three layers stay filled.
	@Test
	public void writeSongChargeKeepsRows() throws Exception {
		confirmActivity(5);
		Game.key(FIRE);
		Game.closeHints();
		int chain = Game.getInt("chargeCount");
		// Setting rowsAdvancing starts a charge without steering onto a kind 6 target.
		Game.set("rowsAdvancing", true);
		assertTrue(Game.waitFor(() -> Game.getInt("chargeCount") > chain, 5000));
		// The charge counts itself first; the wait lets it lay the new row.
		Thread.sleep(100);
		int[] e = (int[]) Game.get("entities");
		boolean[] layers = new boolean[4];
		// Six ints per target: x, y, kind, layer, then nonzero while it is on the field.
		for (int i = 0; i < e.length; i += 6) {
			layers[e[i + 3]] |= e[i + 4] != 0;
		}
		assertTrue(layers[1] && layers[2] && layers[3]);
	}

	// Writing a song. Fire skips the intro; the directions steer the aim cursor (a held one
	// keeps its speed, a released one slows down) over the field onto the near layer's targets: a
	// note (the wanted kind scores 15, another kind 2), kind 4 (the clock runs 20 s on), else kind
	// 6 (the rows come nearer). The clock ends the round at 60 s; the result (2062) adds the song
	// (id, band, quality from the score) and saves; confirm returns to the activities.
	@Test
	public void writeSongHitsAndTimesOut() throws Exception {
		confirmActivity(5);
		assertEquals(2061, Game.screen());
		// Stage 1 while the intro shows; fire jumps to 4.
		assertEquals(1, Game.getInt("introStage"));
		Game.key(FIRE);
		assertEquals(4, Game.getInt("introStage"));
		Game.screenClass.getMethod("keyPressed", int.class).invoke(Game.screen, RIGHT);
		Thread.sleep(100);
		int held = Game.getInt("cursorVelX");                 // a held direction keeps its speed
		Thread.sleep(200);
		assertEquals(held, Game.getInt("cursorVelX"));
		Game.screenClass.getMethod("keyReleased", int.class).invoke(Game.screen, RIGHT);
		Thread.sleep(200);
		assertTrue(Game.getInt("cursorVelX") < held);          // a released one slows down
		int wanted = Game.getInt("wantedKind");
		int score = -1, lastScore = 0, lastTime = 0, hits = 0, charges = 0;
		int[] seen = null;
		boolean kind4 = false;
		// 45 s at most, inside the 60 s round and any time kind 4 adds.
		long end = System.currentTimeMillis() + 45000;
		while (!(score > 0 && kind4) && Game.screen() == 2061 && System.currentTimeMillis() < end) {
			// the score first: the game clears a hit note before it scores it
			int now = Game.getInt("roundScore"), time = Game.getInt("roundTime");
			int[] e = ((int[]) Game.get("entities")).clone();
			int chain = Game.getInt("chargeCount");  // a charge counts itself, then clears row 1 unscored
			boolean counted = seen != null && charges == chain;  // else the window's hits are not known
			if (counted) {
				for (int i = 0; i < e.length; i += 6) {
					// A near-layer note present in the last snapshot and gone now was hit.
					if (seen[i + 3] == 1 && seen[i + 4] != 0 && seen[i + 2] < 4 && e[i + 4] == 0) {
						hits += seen[i + 2] == wanted ? 15 : 2;
					}
				}
			}
			seen = e;
			charges = chain;
			// A score change closes a window; its gain must equal the notes counted hit.
			if (now != lastScore) {
				if (counted) {
					score = now - lastScore;
					assertEquals(hits, score);
				}
				hits = 0;
			}
			// Kind 4 moves the clock 20 s on at once; a loop otherwise sees only a few hundred ms
			// pass.
			kind4 |= time - lastTime >= 20000;
			lastScore = now;
			lastTime = time;
			if (Game.hintShown()) {
				Game.closeHints();
				continue;
			}
			// the nearest target on the near layer of a kind not hit yet (a note first), else kind 6
			int t = -1, best = 1 << 30, cx = Game.getInt("cursorX") >> 12, cy = Game.getInt("cursorY") >> 12;
			for (int i = 0; i < e.length; i += 6) {
				// Kind 6 gets 10000 added so any note or kind 4 target is chosen before it.
				int kind = e[i + 2], d = Math.abs(e[i] - cx) + Math.abs(e[i + 1] - cy) + (kind == 6 ? 10000 : 0);
				// Notes until a score is seen, then kind 4 once, else kind 6.
				if (e[i + 3] == 1 && e[i + 4] != 0 && (kind < 4 ? score < 0 : kind == 4 ? !kind4 && score > 0 : kind == 6) && d < best) {
					t = i;
					best = d;
				}
			}
			// steered from where the cursor would stop by friction alone (315 a step)
			long vx = Game.getInt("cursorVelX"), vy = Game.getInt("cursorVelY");
			// Stopping distance is v * |v| / (2 * 315); v = 6300 gives 63000, about 15 units after
			// >> 12.
			int px = (int) (Game.getInt("cursorX") + vx * Math.abs(vx) / 630 >> 12);
			int py = (int) (Game.getInt("cursorY") + vy * Math.abs(vy) / 630 >> 12);
			// Within 6 of the target, or while the camera zooms, it waits instead of pressing.
			if (t < 0 || Game.getInt("camZoom") != 0 || Math.abs(e[t] - px) + Math.abs(e[t + 1] - py) < 6) {
				Thread.sleep(100);
			} else if (Math.abs(e[t] - px) > Math.abs(e[t + 1] - py)) {
				Game.key(e[t] > px ? RIGHT : LEFT);
			} else {
				Game.key(e[t + 1] > py ? DOWN : UP);
			}
		}
		assertTrue(score > 0 && kind4);
		// shownScore counts up to the score, held with 12 fraction bits.
		assertTrue(Game.waitFor(() -> Game.getInt("shownScore") == Game.getInt("roundScore") << 12, 3000));
		assertTrue(Game.waitFor(() -> Game.screen() == 2062, 60000));
		assertTrue(Game.getInt("roundTime") > 60000);
		int[] songs = (int[]) Game.get("writtenSongs");
		assertTrue(songs[0] >= 0);
		assertEquals(0, songs[1]);
		// Quality is the score over 500 in 4096ths; 250 points give 2048.
		assertEquals(4096 * Game.getInt("roundScore") / 500, songs[2]);
		assertTrue(Game.waitFor(() -> Game.call("readRecord", new Class<?>[] { String.class }, "stf") != null, 5000));
		for (int i = 0; i < 3 && Game.screen() != 2012; i++) {   // a key while the result opens is taken by it
			Game.key(FIRE);
		}
		assertEquals(2012, Game.screen());
	}
}
