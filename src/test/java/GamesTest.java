import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GamesTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	// From the hub: band 0 as the band screen leaves it (cards 1 and 2, card 1 the leader; the b0
	// card table is still empty in this branch, so two cards are put in), the activities screen
	// (2012) on top, and its confirm (gameMode 2, command n) called as the activities screen does.
	static void confirmActivity(int command) throws Exception {
		Game.toHub("game.jad", false);
		Game.set("paused", true);
		Thread.sleep(300);
		int[] cards = (int[]) Game.get("cardTable");
		for (int c = 0; c < 20; c++) {
			cards[c * 18] = c + 1;
			cards[c * 18 + 3] = 50;
			cards[c * 18 + 4] = 50;
			cards[c * 18 + 5] = c;
			cards[c * 18 + 6] = c;
			cards[c * 18 + 7] = 20;
		}
		int[] band = (int[]) Game.get("itemCounts");
		java.util.Arrays.fill(band, 0, 19, 0);
		band[5] = 1 | 0x100;
		band[6] = 2;
		band[15] = -1;
		Game.set("itemCount3", 1);
		Game.call("pushEntry", new Class<?>[] { int.class }, 2012);
		Game.set("currentStage", 0);
		Game.set("difficulty2", command);
		Game.set("gameMode", 2);
		Game.call("confirmSelection", new Class<?>[] {});
		Game.set("paused", false);
	}

	// J13: a gig at venue 0. After the banner and the countdown the cards scroll; each card waits
	// for four directions. Left and right are entered, so no card is bet on: each card costs the
	// crowd meter, and the gig ends before the bonus round with no hit. The result screen (2064)
	// counts the show for the band and saves; confirm returns to the activities (2012).
	@Test
	public void gigEndsEarlyWithoutHits() throws Exception {
		confirmActivity(0);
		assertEquals(2063, Game.screen());
		Game.waitFor(() -> Game.hintShown(), 3000);
		Game.closeHints();
		assertTrue(Game.waitFor(() -> Game.getInt("bannerStage") == 5 && Game.getInt("cardIndex") == 0 && Game.getInt("roundPhase") == 0, 15000));
		assertEquals(819, Game.getInt("gaugeMax"));
		Game.key(RIGHT);
		Game.key(LEFT);
		assertEquals(1, ((int[]) Game.get("inputSequence"))[0]);
		assertEquals(3, ((int[]) Game.get("inputSequence"))[1]);
		assertEquals(2, Game.getInt("comboStep"));
		assertTrue(Game.waitFor(() -> Game.screen() == 2064, 90000));
		assertEquals(0, Game.getInt("releaseCount"));
		assertTrue(Game.getInt("cardIndex") <= 10);
		int[] band = (int[]) Game.get("itemCounts");
		assertEquals(1, band[11]);
		assertEquals(1, band[14]);
		assertTrue(Game.waitFor(() -> Game.call("readRecord", new Class<?>[] { String.class }, "stf") != null, 5000));
		Game.key(FIRE);
		assertEquals(2012, Game.screen());
	}
}
