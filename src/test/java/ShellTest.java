import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class ShellTest {
	/**
	 * Key codes as Game.key passes them to the screen: negative numbers for the arrows, fire and
	 * the two soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	// The new user's way in: the sound question (yes), the splash played out, then the main menu.
	@Test
	public void startShowsMainMenu() throws Exception {
		Game.start("game.jad");
		assertTrue(Game.waitFor(() -> (Boolean) Game.get("confirmBoxShown"), 5000));
		// The left soft key answers yes to the sound question.
		Game.key(LSK);
		// Yes sets option 0 to 1; option 2, the volume, starts at 64 and moves in steps of 8 (64 -
		// 8 = 56 below).
		assertEquals(1, Game.options()[0]);
		assertEquals(64, Game.options()[2]);
		assertTrue(Game.waitFor(() -> !(Boolean) Game.get("introActive"), 10000));
		// The menu fields are read after a short pause, not at the moment introActive drops.
		Thread.sleep(300);
		assertEquals(0, Game.getInt("menuStackTop"));
		assertEquals(0, ((int[]) Game.get("menuStack"))[0]);
		assertArrayEquals(new int[] { 14, 1, 15, 18, 20, 5 }, Game.menuItems());
	}

	// No leaves sound off; a key ends the splash at once.
	@Test
	public void soundQuestionNoAndSplashKey() throws Exception {
		Game.start("game.jad");
		assertTrue(Game.waitFor(() -> (Boolean) Game.get("confirmBoxShown"), 5000));
		Game.key(RSK);
		assertEquals(0, Game.options()[0]);
		assertTrue(Game.waitFor(() -> (Boolean) Game.get("introSceneStarted"), 5000));
		long t = System.currentTimeMillis();
		Game.key(FIRE);
		assertTrue(Game.waitFor(() -> !(Boolean) Game.get("introActive"), 5000));
		// A key must end the splash well before it would play out, here within 2000 ms.
		assertTrue(System.currentTimeMillis() - t < 2000);
	}

	// The right soft key in the hub opens menu 2 with the hub's items; resume returns to the game.
	@Test
	public void inGameMenu() throws Exception {
		Game.toHub("game.jad", false);
		Game.key(RSK);
		assertTrue(Game.waitFor(() -> !(Boolean) Game.get("inPlay"), 3000));
		assertEquals(2, Game.menu());
		// Item 14, more games, is here only because game.jad has the URL property; compare the
		// 6-item list in moreGamesHiddenWithoutUrl.
		assertArrayEquals(new int[] { 1, 3, 21, 22, 24, 14, 15 }, Game.menuItems());
		Game.key(FIRE);
		assertTrue(Game.waitFor(() -> (Boolean) Game.get("inPlay"), 3000));
		assertEquals(2002, Game.screen());
	}

	// Up wraps to the last row, select opens the submenu, back returns to the row it came from.
	@Test
	public void menuNavigation() throws Exception {
		Game.toHub("game.jad", false);
		Game.key(RIGHT);
		// RIGHT moves the hub's node selection, so the menu opened next is from node 1.
		assertEquals(1, Game.getInt("selectedNode"));
		Game.key(RSK);
		Game.waitFor(() -> !(Boolean) Game.get("inPlay"), 3000);
		Game.key(UP);
		// Up from row 0 wraps to the last row, 6 of the 7 items.
		assertEquals(6, Game.getInt("menuSelection"));
		Game.key(FIRE);
		assertEquals(1, Game.getInt("menuStackTop"));
		// Row 6 is item 15, whose submenu rows are 19, 16 (vibration) and 17 (volume).
		assertArrayEquals(new int[] { 19, 16, 17, 11 }, Game.menuItems());
		Game.key(RSK);
		assertEquals(0, Game.getInt("menuStackTop"));
		// Back restores the row the submenu was opened from, not row 0.
		assertEquals(6, Game.getInt("menuSelection"));
	}

	// Vibration toggle and volume slider are saved in "ropt" and read back after a restart.
	@Test
	public void optionsSurviveRestart() throws Exception {
		Game.toHub("game.jad", true);
		Game.key(RSK);
		Game.waitFor(() -> !(Boolean) Game.get("inPlay"), 3000);
		Game.key(UP);
		Game.key(FIRE);
		Game.key(DOWN);
		Game.key(FIRE);
		assertEquals(0, Game.options()[1]);
		Game.key(DOWN);
		Game.key(LEFT);
		assertEquals(56, Game.options()[2]);
		// The "ropt" record is 6 bytes: byte 1 is vibration, byte 2 the volume.
		byte[] saved = (byte[]) Game.call("readRecord", new Class<?>[] { String.class }, "ropt");
		assertEquals(6, saved.length);
		assertEquals(0, saved[1]);
		assertEquals(56, saved[2]);
		Game.restart("game.jad");
		// The pause lets the restarted game read "ropt" before the options are checked.
		Thread.sleep(500);
		assertEquals(0, Game.options()[1]);
		assertEquals(56, ((Number) Game.get("savedVolume")).intValue());
		// a record of another length is replaced by the defaults
		Game.call("writeRecord", new Class<?>[] { String.class, byte[].class }, "ropt", new byte[3]);
		Game.restart("game.jad");
		Thread.sleep(500);
		// A 3-byte record fails the length check, so vibration is back to 1 and the saved volume
		// to 0.
		assertEquals(1, Game.options()[1]);
		assertEquals(0, ((Number) Game.get("savedVolume")).intValue());
	}

	// Help (item 3) opens a text page; back returns to the menu.
	@Test
	public void helpPage() throws Exception {
		Game.toHub("game.jad", false);
		Game.key(RSK);
		Game.waitFor(() -> !(Boolean) Game.get("inPlay"), 3000);
		Game.key(DOWN);
		Game.key(FIRE);
		// Row 1 is item 3, help; menu 4 is the text page and currentMenuType 1 its kind.
		assertEquals(4, Game.menu());
		assertEquals(1, Game.getInt("currentMenuType"));
		Game.key(RSK);
		assertEquals(2, Game.menu());
	}

	// More games hands the URL to the host, and the game ends when the host says it must.
	@Test
	public void moreGamesOpensUrl() throws Exception {
		Game.toHub("game.jad", false);
		final String[] asked = new String[1];
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		// The proxy catches only platformRequest and answers true without opening anything; every
		// other call goes to the real emulator.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						asked[0] = (String) args[0];
						return true;
					}
					return method.invoke(host, args);
				}));
		try {
			Game.key(RSK);
			Game.waitFor(() -> !(Boolean) Game.get("inPlay"), 3000);
			Game.key(UP);
			Game.key(UP);
			// Two ups from row 0 wrap to row 5, item 14 in the 7-item hub list.
			assertEquals(14, Game.menuItems()[Game.getInt("menuSelection")]);
			Game.key(FIRE);
			assertEquals("http://127.0.0.1:8000/", asked[0]);
			// After platformRequest returns true the game must end, which clears gameThread.
			assertTrue(Game.waitFor(() -> Game.get("gameThread") == null, 3000));
		} finally {
			// The real emulator is put back even when an assertion fails, so later tests do not
			// run through the proxy.
			MIDletBridge.setMicroEmulator(host);
		}
	}

	// Without the URL property the more-games item is not in the menu.
	@Test
	public void moreGamesHiddenWithoutUrl() throws Exception {
		Game.toHub("src/test/resources/nourl.jad", false);
		Game.key(RSK);
		Game.waitFor(() -> !(Boolean) Game.get("inPlay"), 3000);
		assertArrayEquals(new int[] { 1, 3, 21, 22, 24, 15 }, Game.menuItems());
	}

	// Leave the game (item 22): sounds stop, options are saved, the game ends.
	@Test
	public void leaveGameExits() throws Exception {
		Game.toHub("game.jad", false);
		Game.key(RSK);
		Game.waitFor(() -> !(Boolean) Game.get("inPlay"), 3000);
		Game.key(DOWN);
		Game.key(DOWN);
		Game.key(DOWN);
		Game.key(FIRE);
		assertTrue(Game.waitFor(() -> Game.get("gameThread") == null, 3000));
		// Leaving rewrites "ropt" with its full 6 bytes.
		assertEquals(6, ((byte[]) Game.call("readRecord", new Class<?>[] { String.class }, "ropt")).length);
	}

	// Loading the hub's module after the splash flushes a loading frame.
	@Test
	public void loadingScreenWhileModuleLoads() throws Exception {
		Game.start("game.jad");
		Game.waitFor(() -> (Boolean) Game.get("confirmBoxShown"), 5000);
		Game.key(RSK);
		Game.waitFor(() -> (Boolean) Game.get("introSceneStarted"), 5000);
		// The key goes straight to keyPressed, and the loop polls without pausing, so a brief
		// flushingFrame is not missed.
		Game.screenClass.getMethod("keyPressed", int.class).invoke(Game.screen, FIRE);
		boolean loading = false;
		long end = System.currentTimeMillis() + 5000;
		while (!loading && System.currentTimeMillis() < end) {
			loading = (Boolean) Game.get("flushingFrame");
		}
		assertTrue(loading);
	}

	// Hidden in a minigame (the gig), the game pauses and opens the in-game menu with the
	// minigame's items; shown again, the menu takes keys: down moves, resume (1) returns to the
	// gig, which takes a direction again, and retry (9) starts the gig anew.
	@Test
	public void hideAndShow() throws Exception {
		GamesTest.confirmActivity(4);
		// Pass 0 resumes the gig, pass 1 picks retry.
		for (int item = 0; item < 2; item++) {
			assertTrue(Game.waitFor(() -> Game.getInt("bannerStage") == 5, 15000));
			Game.screenClass.getMethod("hideNotify").invoke(Game.screen);
			assertTrue((Boolean) Game.get("paused"));
			Game.screenClass.getMethod("showNotify").invoke(Game.screen);
			assertFalse((Boolean) Game.get("paused"));
			assertTrue(Game.waitFor(() -> !(Boolean) Game.get("inPlay"), 3000));
			assertArrayEquals(new int[] { 1, 9, 23, 14, 15 }, Game.menuItems());
			Game.key(DOWN);
			// Down moves from resume (row 0) to retry (row 1).
			assertEquals(1, Game.getInt("menuSelection"));
			if (item == 0) {
				Game.key(UP);
			}
			Game.key(FIRE);
			assertTrue(Game.waitFor(() -> (Boolean) Game.get("inPlay"), 3000));
			assertEquals(2063, Game.screen());
			if (item == 0) {
				assertTrue(Game.waitFor(() -> Game.getInt("roundPhase") == 0, 5000));
				Game.key(UP);
				// After a resume the gig takes a direction again, which advances comboStep to 1.
				assertEquals(1, Game.getInt("comboStep"));
			}
		}
		// After retry the gig starts anew: no card chosen and the banner back at stage 0.
		assertEquals(-1, Game.getInt("cardIndex"));
		assertEquals(0, Game.getInt("bannerStage"));
	}
}
