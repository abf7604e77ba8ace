import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

	private static int[] intTable;
	private static byte[] iendTag = "IEND".getBytes();
	private static boolean running = false;
	private static int bufferOffset;

	private static int frameCounter2 = 0, tickCounter = 0;

	private static Player currentPlayer;
	private static int volume = 100;
	private static Object[] cachedObjects;
	private static Font fontSmall = Font.getFont(64, 1, 8);

	private static int tickCounter2;
	private static int lastKey2 = -1, lastCommand = -1;

	private static int clipX;
	private static int clipY;
	private static int clipHeight;

	private static int frameCounter3;
	private static int elapsedTicks, accumulatedTime;

	private static boolean allowEdgeHints;
	private static int blinkTime, anchorY;

	private static short[] codeTable;
	private static boolean paused3;
	private static int levelIndex;
	private static String[] stringTable = new String[697];
	private static int[] keyQueue = new int[20];
	private static boolean[] boolFlags = new boolean[111];

	private static boolean[] keyQueued = new boolean[20];
	private static int bonusCount = 0;

	private static boolean dirty3;
	private static Image backBuffer;
	private static Graphics bufferGraphics;
	private static Graphics graphics;

	private static boolean hasFocus = false, hasSelection, active2;
	private static boolean gameOver;
	private static boolean dialogOpen, exitRequested;
	private static AppMidlet app;
	private static GameScreen instance;

	private static boolean inShop;
	private static boolean bossSpawned;
	private static boolean inGame;
	private static boolean dialogConfirmable;

	private static boolean hasSelection2;

	private static int[] stateFlags = new int[5];
	private static int[] itemIndices = new int[9];
	private static int groupSize;
	private static int bonusScore;
	private static int itemCount;
	private static int cooldown;
	private static int cursor;
	private static int coins;
	private static int cameraX;
	private static int[] cursorDelta;
	private static int activeButton;
	private static int adTimer;
	private static int animStep;
	private static int pageCount;
	private static int axisIndex;
	private static int pageIndex;
	private static int arCounter;

	public final void keyReleased(int k) {
		// Releasing any key drops every held flag, not just the released one, so isKeyHeld reports
		// nothing held until the next press.
		for (int i = 0; i < 111; ++i) {
			if (boolFlags[i]) {
				boolFlags[i] = false;
				if (gameOver) {
					clearButton();
				}
			}
		}
		// Only codes in -50..60 are queued; adding 50 maps them onto the 0..110 range of
		// boolFlags, so anything outside would index past the array.
		if ((k + 50 >= 111) | (k < -50)) {
			return;
		}
		dirty3 = true;
		// The queue holds 20 entries; once 19 are pending it is cleared before adding, so the
		// write at bonusCount never overruns keyQueue.
		if (bonusCount >= 19) {
			resetKeys2();
		}
		k += 50;
		keyQueue[bonusCount] = k;
		// A release is queued with keyQueued false; processKeys treats false entries as releases
		// and clears the held flag only if it was set.
		keyQueued[bonusCount] = false;
		++bonusCount;
	}

	private static void processKeys() {
		int q;
		// Entries are handled in arrival order, and the queue is emptied only after the whole
		// batch, so a press and release in one tick are both seen.
		for (int i = 0; i < bonusCount; ++i) {
			q = keyQueue[i];
			if (keyQueued[i]) {
				boolFlags[q] = true;
				if (animStep != 0 && (animStep & 1) == 1) {
					if (matchesKey(q, 131085)) {
						moveCursor(4);
						continue;
					}
					if (matchesKey(q, 131087)) {
						moveCursor(2);
						continue;
					}
				}
				processNext();
				// cameraX is sampled between processNext calls; navigation keys are forwarded only
				// when it read 1 at that point.
				final int state = cameraX;
				processNext();
				resetMenu(1);
				cursorDelta[0] = q;
				applySpriteFlags(activeButton, 1);
				if (state == 1) {
					handleNavigationKeys(q, true);
				}
				processNext();
				if (activeButton != 0) {
					continue;
				}
				if (gameOver) {
					if (getNodeState(0) == 5) {
						handleKeyInput(q);
					}
					continue;
				}
				if (inShop) {
					continue;
				}
				if (inGame) {
					if (matchesKey(q, 196625)) {
						handleMenuAction(12, 1);
					}
					if (matchesKey(q, 43)) {
						handleMenuAction(13, 1);
					}
					// Coins is clamped to 0..axisIndex-1; with axisIndex of 5, pressing the right
					// key at 4 stays at 4.
					if (matchesKey(q, 131085) && --coins < 0) {
						coins = 0;
					}
					if (matchesKey(q, 131087) && ++coins >= axisIndex - 1) {
						coins = axisIndex - 1;
					}
				} else if (bossSpawned) {
					if (dialogConfirmable && matchesKey(q, 262166)) {
						bossSpawned = false;
						unloadStrings(1);
						initMenu3();
						resetKeys2();
					}
				} else {
					switch (cooldown) {
					case 0:
					case 5: {
						int dir = 0;
						if (matchesKey(q, 131085)) {
							dir = -1;
						}
						if (matchesKey(q, 131087)) {
							dir = 1;
						}
						// step through the list, skipping entries that are not selectable
						while (dir != 0) {
							allowEdgeHints = true;
							blinkTime = elapsedTicks;
							// The index wraps both ways; with itemCount 3, stepping left from 0
							// lands on 2, and right from 2 lands on 0.
							if ((bonusScore += dir) < 0) {
								bonusScore = itemCount - 1;
							}
							if (bonusScore >= itemCount) {
								bonusScore = 0;
							}
							// The loop only stops on an entry whose third short in its 4-short
							// record is zero; if no entry has that, it never ends.
							if (codeTable[5391 + ((itemIndices[bonusScore] << 2) + 2)] == 0) {
								dir = 0;
							}
						}
						int item = itemIndices[bonusScore];
						if (!matchesKey(q, 196625) && !matchesKey(q, 131098) && !matchesKey(q, 131100)) {
							break;
						}
						int action = 1;
						if (!matchesKey(q, 196625)) {
							if (matchesKey(q, 131098)) {
								action = 2;
							} else if (matchesKey(q, 131100)) {
								action = 3;
							}
						}
						handleMenuAction(item, action);
						break;
					}
					case 1: {
						int dirIndex = 0;
						if (hasSelection2 && groupSize >= 0) {
							dirIndex = stateFlags[groupSize];
						}
						if (dirIndex == 5) {
							if (matchesKey(q, 131087)) {
								if (pageIndex < pageCount - 1) {
									moveCursor(2);
								}
							} else if (matchesKey(q, 131085)) {
								// Going back is allowed on page 0 while adTimer is positive, so
								// the first page can still step left.
								if (pageIndex > 0 || adTimer > 0) {
									moveCursor(4);
								}
							} else if (matchesKey(q, 43)) {
								popMenu();
							} else if (matchesKey(q, 196625)) {
								if (dirIndex == 5) {
									checkUrlAndExit();
								} else {
									exitApp();
								}
							}
							continue;
						}
						break;
					}
					default:
						break;
					}
					if (matchesKey(q, 43)) {
						if (groupSize == 0) {
							if (!active2) {
								handleMenuAction(5, 1);
							}
						} else {
							handleMenuAction(11, 1);
						}
					}
				}
			} else if (boolFlags[q]) {
				boolFlags[q] = false;
				processNext();
				int state2 = cameraX;
				resetMenu(1);
				cursorDelta[0] = q;
				applySpriteFlags(activeButton, 2);
				if (state2 == 1) {
					handleNavigationKeys(q, false);
				}
				processNext();
				if (activeButton == 0 && gameOver) {
					clearButton();
				}
			}
		}
		bonusCount = 0;
	}

	private static boolean isKeyHeld(int k) {
		// Small values are plain key indices; anything at 65536 or above is a packed group
		// reference.
		if (k < 65536) {
			if (k < 111) {
				return boolFlags[k];
			}
			return false;
		}
		// high 16 bits: number of key codes, low 16 bits: their offset in codeTable
		for (int i = 0; i < (k >> 16); ++i) {
			short t = codeTable[(k & 0xFFFF) + i];
			if (t < 111) {
				if (boolFlags[t]) {
					return true;
				}
			}
		}

		return false;
	}

	private static boolean matchesKey(int k, int r) {
		if (r < 65536) {
			return k == r;
		}
		// high 16 bits: number of key codes, low 16 bits: their offset in codeTable
		for (int i = 0; i < (r >> 16); ++i) {
			if (codeTable[(r & 0xFFFF) + i] == k) {
				return true;
			}
		}
		return false;
	}

	private void createBackBuffer() {
		// The 240x320 buffer is created once and reused; only a missing image or graphics triggers
		// a rebuild.
		if ((backBuffer == null) || (bufferGraphics == null)) {
			backBuffer = Image.createImage(240, 320);
			bufferGraphics = backBuffer.getGraphics();
		}
		hasSelection = false;
		hasFocus = true;
		// serviceRepaints blocks until paint has run, so hasSelection is false until that frame is
		// drawn.
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		// paint only renders when hasFocus was set by createBackBuffer; other repaints just leave
		// the last frame.
		lastKey2 = -1;
		if (hasFocus) {
			hasFocus = false;
			DirectUtils.getDirectGraphics(bufferGraphics);
			graphics = bufferGraphics;
			if (dialogOpen) {
				if (paused3) {

					String m = stringTable[19];

					// The dot count cycles 1, 2, 3 on successive paints because levelIndex
					// advances each time.
					for (int l = 0; l < 1 + (levelIndex % 3); ++l) {
						m += '.';
					}
					levelIndex++;
					// Width is measured with three dots so the box does not change size as dots
					// are added; w >> 2 adds a quarter as padding.
					int w = getTextWidth(0, stringTable[19] + "...");

					w += w >> 2;

					int h = fontSmall.getHeight();
					int y = 160 - (h >> 1) - h;

					graphics.setColor(0x000000);

					graphics.fillRect(120 - (w >> 1) - 1, y + 2, w, h << 1);
					graphics.setColor(0x000000);
					graphics.fillRect(120 - (w >> 1), y, w, h << 1);
					graphics.setColor(0xFFFFFF);
					graphics.drawRect(120 - (w >> 1), y, w, h << 1);
					drawText(0, m, 120 - (getTextWidth(0, stringTable[19] + "...") >> 1), 160, 36);
					paused3 = false;
				} else {
					drawLoadingScreen();
				}
			} else if (!gameOver) {
				renderScreen();
			} else {
				paintScene();
			}
			g.drawImage(backBuffer, 0, 0, 20);
			hasSelection = true;
		}
	}

	private static void flushFrame() {
		if (hasSelection) {
			exitRequested = false;
			dialogOpen = true;
			instance.createBackBuffer();
			// Polls every 10 ms until paint sets hasSelection, so callers wait for the loading
			// frame to reach the screen.
			do {
				try {
					Thread.sleep(10L);
				} catch (Exception exception) {
				}
			} while (!hasSelection);
			dialogOpen = false;
			System.gc();
		}
	}

	private static boolean openUrl(String url) {
		try {
			// The app exits only when platformRequest reports that it must close first; any
			// exception reports failure instead.
			if (app.platformRequest(url)) {
				exitApp();
			}
		} catch (Exception localException) {
			return false;
		}
		return true;
	}
}
