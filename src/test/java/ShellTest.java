import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShellTest {
	// The new user's way in: the sound question, the splash, then the main menu.
	@Test
	public void startShowsMainMenu() throws Exception {
		Game.start("game.jad");
		assertTrue(Game.waitFor(() -> (Boolean) Game.get("inGame"), 5000));
		Game.key(-6);
		assertTrue(Game.waitFor(() -> !(Boolean) Game.get("bossSpawned"), 10000));
		Thread.sleep(300);
		assertEquals(0, Game.getInt("groupSize"));
		assertEquals(0, ((int[]) Game.get("menuStack"))[0]);
		int[] items = (int[]) Game.get("itemIndices");
		assertEquals(6, Game.getInt("itemCount"));
		assertArrayEquals(new int[] { 14, 1, 15, 18, 20, 5 }, java.util.Arrays.copyOf(items, 6));
	}
}
