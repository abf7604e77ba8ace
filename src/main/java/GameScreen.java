import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] pixelBuffer;
	private static int bufferCount;
	private static int frameCounter;
	private static int chunkLength;
	private static byte[] chunkIhdr = "IHDR".getBytes();
	private static byte[] chunkPlte = "PLTE".getBytes();
	private static byte[] chunkTrns = "tRNS".getBytes();
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static short[][] tileData;
	private static byte[] readBuffer = new byte[4096];
	private static byte[] imageBuffer = new byte[196386];
	private static int imageDepth;
	private static boolean flipFlag;
	private static int fontSize;
	private static int currentSprite;
	private static byte[] imageBufferB = new byte[196386];
	private static int bufferOffset;
	private static Image[] frames = new Image[2876];
	private static int[] frameTypes = new int[2876];
	private static int animTick2;
	private static int frameCounter2 = 0;
	private static int tickCounter = 0;
	private static byte[] iconData;
	private static Player currentPlayer;
	private static int speedLimit = 100;
	private static Object[] cachedObjects;
	private static boolean paused2 = false;
	private static Font fontSmall = Font.getFont(64, 1, 8);
	private static Font menuFont = Font.getFont(64, 1, 0);
	private static Font boldFont = Font.getFont(64, 1, 16);
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static int lastKey2 = -1;
	private static int lastCommand = -1;
	private static Graphics lastGraphics = null;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int frameCounter3;
	private static int elapsedTicks;
	private static int accumulatedTime;
	private static int frameDelta;
	private static boolean allowEdgeHints;
	private static int blinkTime;
	private static boolean isSelecting;
	private static int currentTime;
	private static int previousTime;
	private static int sampleCount;
	private static int frameInterval;
	private static int timeBase;
	private static int[] tileCounts = new int[4];
	private static byte[] optionFlags;
	private static byte[] glyphMetrics;
	private static short[] codeTable;
	private static int[] dataSizes;
	private static boolean dirty2;
	private static boolean hasPendingHit;
	private static boolean active = true;
	private static DataInputStream dataStream;
	private static String[] stringTable = new String[697];
	private static int[] keyQueue = new int[20];
	private static boolean[] boolFlags = new boolean[111];
	private static boolean[] keyQueued = new boolean[20];
	private static int bonusCount = 0;
	private static boolean dirty3;
	private static Graphics graphics;
	private static boolean gameOver;
	public static boolean paused;
	private static boolean exitRequested;
	private static GameScreen instance;
	private static int menuIndex;
	private static Object frameLock = new Object();
	private static boolean bossSpawned;
	private static boolean inGame;
	private static boolean isPaused;
	private static int nextFrameDeadline;

	private static void unloadImages(int id) {
		int i = codeTable[id + 2397];
		while (i < codeTable[2397 + (id + 1)]) {
			frames[i] = null;
			i++;
		}
	}

	/**
	 * Reads one frame record from dataStream and returns the next free frame slot. The header
	 * gives a width, a height and a depth, and depth 255 means four bytes per pixel. The pixel
	 * data is read to the tail of imageBuffer, leaving room in front for buildPng. The low four
	 * bits of the next byte count extra transformed copies. Each copy goes into the following slot
	 * with its code in frameTypes, and a closing 15 marks the end of the run. A read failure is
	 * swallowed, and only one slot is then skipped.
	 */
	private static int loadFrame(int index) {
		try {
			fontSize = dataStream.readUnsignedShort();
			currentSprite = dataStream.readUnsignedShort();
			imageDepth = dataStream.readUnsignedByte();
			int n = imageDepth == 255 ? fontSize << 2 : fontSize;
			int sz = n * currentSprite;
			// Example: 10 by 20 pixels at depth 255 gives 800 bytes, so the data starts at 196386
			// - 800 - 1 = 195585.
			int pos = 196386 - sz - 1;
			readFully(pos, sz, imageBuffer);
			flipFlag = false;
			n = sz;
			int l2 = pos;
			bufferOffset = pos;
			// keep an untouched copy of the pixel data for the transformed variants
			int l3 = 0;
			while (l3 < n) {
				imageBufferB[l3] = imageBuffer[l3 + l2];
				l3++;
			}
			buildPng(pos);
			frames[index] = createImage(imageBuffer, 0, chunkLength);

			int badStarts = dataStream.readByte();
			int m = badStarts & 15;
			if (m > 0) {
				int[] k = new int[m];
				int n2 = 0;
				while (n2 < m) {
					k[n2] = dataStream.readByte();
					n2++;
				}

				int i = 0;
				while (i < m) {
					int cmd = k[i];

					int x = 0;
					// Restores the pristine pixels before each transform, so every variant is
					// built from the original and not from the previous variant. The copy runs to
					// animTick2, not to sz.
					while (x < animTick2) {
						imageBuffer[x + bufferOffset] = imageBufferB[x];
						x++;
					}

					switch (cmd) {
						case 1:
							rotatePixels(true, false);
							break;
						case 2:
							flipPixels(true, true);
							break;
						case 3:
							rotatePixels(false, true);
							break;
						case 4:
							flipPixels(true, false);
							break;
						case 5:
							flipPixels(false, true);
							break;
						case 6:
							rotatePixels(false, false);
							break;
						case 7:
							rotatePixels(true, true);
					}

					buildPng(bufferOffset);
					frames[index + 1] = createImage(imageBuffer, 0, chunkLength);
					frameTypes[index] = k[i];
					index++;
					i++;
				}
				frameTypes[index] = 15;
			}
		} catch (Exception iOException) {
		}

		index++;
		return index;
	}

	private static void drawFrame(int frame, int x, int y, int anchor, int transform) {
		int w = getFrameWidth(frame);
		int h = getFrameHeight(frame);

		// Transforms 1, 3, 6 and 7 turn the image a quarter, so width and height are swapped
		// before anchoring.
		if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
			int tmp = w;
			w = h;
			h = tmp;
		}

		x -= anchorX(anchor, w);
		y -= anchorY(anchor, h);
		int frameIndex = getFrameIndex(frame, transform);
		graphics.drawImage(frames[frameIndex], x, y, 0);
	}

	private static String getMimeType(int code) {
		switch (code) {
			case 1:
				return "audio/midi";
			case 3:
				return "audio/x-wav";
			case 4:
				return "audio/amr";
			case 9:
				return "audio/mpeg";
			case 15:
				return "audio/aac";
			case 16:
				return "audio/mp4";
		}
		return null;
	}

	private static void setVolume(int n) {
		if (!paused2) {
			initSounds();
		}
		// Maps a 0..64 input to the 0..100 percent scale of VolumeControl. Example: 64 gives 6400
		// >> 6 = 100, and 32 gives 50.
		n = (n * 100 >> 6) * 256 >> 8;
		if (n > 100) {
			n = 100;
		} else if (n < 0) {
			n = 0;
		}
		speedLimit = n;
		int i = 0;
		while (i < 42) {
			if (cachedObjects[i] instanceof Player) {
				try {
					((VolumeControl) ((Player) cachedObjects[i]).getControl("VolumeControl")).setLevel(speedLimit);
				} catch (Exception e) {
				}
			}
			i++;
		}

		if (currentPlayer instanceof Player) {
			try {
				((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(speedLimit);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Lazily allocates the sound state: four group states and 42 sound slots. Group state 0 means
	 * idle, 1 requested and 2 loaded.
	 */
	private static void initSounds() {
		iconData = new byte[4];
		cachedObjects = new Object[42];

		for (int i = 0; i < 4; i++) {
			iconData[i] = 0;
		}

		paused2 = true;
	}

	/**
	 * Loads every group marked requested. The group's sounds are read one after another from
	 * resource "s", then the group is marked loaded. Type 3 sounds become prefetched players, and
	 * other types are kept as raw bytes for playSound to play.
	 */
	private static void loadSounds() {
		if (!paused2) {
			initSounds();
		}

		for (int i = 0; i < 4; i++) {
			if (iconData[i] == 1) {
				short startSound = codeTable[i + 5225];
				short numSounds = codeTable[i + 5221];
				openResource("s", dataSizes[startSound + 4]);
				System.gc();
				int j = startSound;

				while (j < startSound + numSounds) {
					updateFrame(3, j);
					int type = glyphMetrics[j + 6975];
					if (type != 0) {
						int size = dataSizes[j + 156];
						int index = codeTable[j + 5229];

						try {
							byte[] byteArray = new byte[size];
							readFully(0, size, byteArray);
							try {
								if (type == 0) {
									cachedObjects[index] = null;
								} else if (type != 3) {
									cachedObjects[index] = byteArray;
								} else {
									cachedObjects[index] = Manager.createPlayer(new ByteArrayInputStream(byteArray), getMimeType(type));
									((Player) cachedObjects[index]).prefetch();

									try {
										((VolumeControl) ((Player) cachedObjects[index]).getControl("VolumeControl")).setLevel(speedLimit);
									} catch (Exception e) {
									}
								}
							} catch (Exception e) {
							}
						} catch (Exception e) {
						}
					}

					j++;
				}

				iconData[i] = 2;
			}
		}
	}

	/**
	 * Only marks a group as requested. The loading itself happens at once only when sound is
	 * enabled in optionFlags[0].
	 */
	private static void requestSound(int cacheIndex) {
		if (!paused2) {
			initSounds();
		}

		if (iconData[cacheIndex] > 0) {
			return;
		}

		iconData[cacheIndex] = 1;
		if (optionFlags[0] != 0) {
			loadSounds();
		}
	}

	private static void releaseSound(int cacheIndex) {
		if (!paused2) {
			return;
		}

		stopSound(cacheIndex);
		if (iconData[cacheIndex] == 2) {
			short startSound = codeTable[cacheIndex + 5225];
			short numSounds = codeTable[cacheIndex + 5221];
			int j = startSound;

			while (j < startSound + numSounds) {
				int type = glyphMetrics[j + 6975];
				if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
					short index = codeTable[j + 5229];

					try {
						if (cachedObjects[index] instanceof Player) {
							((Player) cachedObjects[index]).close();
						}

						cachedObjects[index] = null;
					} catch (Exception e) {
					}
				}

				j++;
			}
		}

		iconData[cacheIndex] = 0;
	}

	/**
	 * Sounds other than type 3 share one priority slot, and frameCounter2 is the time the current
	 * one ends. loopCount 0 means endless and maps to -1 for Player. Only type 3 has a cached
	 * player. Any other type closes the previous one-shot player before creating a new one.
	 */
	private static void playSound(int cacheOffset, int priority, int loopCount) {
		int type = glyphMetrics[cacheOffset + 6975];
		if (optionFlags[0] != 0 && type != 0) {
			// a lower-priority sound does not interrupt one that is still playing
			if (type != 3 && priority < tickCounter && elapsedTicks < frameCounter2) {
				return;
			}

			if (type != 3) {
				frameCounter2 = loopCount == 0 ? Integer.MAX_VALUE : elapsedTicks + dataSizes[cacheOffset + 80] * loopCount;
				tickCounter = priority;
			}

			int index = codeTable[cacheOffset + 5229];
			if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
				try {
					if (cachedObjects[index] instanceof Player) {
						if (loopCount != 1) {
							try {
								((Player) cachedObjects[index]).setLoopCount(loopCount == 0 ? -1 : loopCount);
							} catch (Exception e) {
							}
						}

						((Player) cachedObjects[index]).setMediaTime(0L);
						((Player) cachedObjects[index]).start();
						return;
					}

					if (currentPlayer != null) {
						currentPlayer.close();
					}

					currentPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[]) cachedObjects[index]), getMimeType(type));
					currentPlayer.realize();

					try {
						((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(speedLimit);
					} catch (Exception e) {
					}

					currentPlayer.prefetch();
					if (loopCount != 1) {
						currentPlayer.setLoopCount(loopCount == 0 ? -1 : loopCount);
					}

					currentPlayer.setMediaTime(0L);
					currentPlayer.start();
				} catch (Exception e) {
				}
			}
		}
	}

	private static void stopSound(int cacheIndex) {
		if (iconData[cacheIndex] == 2) {
			short startSound = codeTable[cacheIndex + 5225];
			short numSounds = codeTable[cacheIndex + 5221];
			int j = startSound;

			while (j < startSound + numSounds) {
				int index = j;
				index = codeTable[index + 5229];
				int type = glyphMetrics[j + 6975];
				if (paused2 && (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15)) {
					if (type != 3) {
						// Ends the priority window, so the next sound of any priority may play.
						frameCounter2 = -2147483647;
					}

					try {
						if (cachedObjects[index] instanceof Player) {
							((Player) cachedObjects[index]).stop();
						} else if (currentPlayer != null) {
							currentPlayer.close();
						}
					} catch (Exception e) {
					}
				}

				j++;
			}

		}
	}

	private static void stopAllSounds() {
		if (paused2) {
			for (int i = 0; i < 4; i++) {
				stopSound(i);
			}

		}
	}

	/**
	 * Bit 1 centres horizontally and bit 8 right-aligns. Centring wins when both bits are set.
	 */
	private static int anchorX(int anchor, int width) {
		if ((anchor & 1) != 0) {
			return width >> 1;
		}

		if ((anchor & 8) != 0) {
			return width;
		}

		return 0;
	}

	/**
	 * Bit 2 centres vertically and bit 32 bottom-aligns. The second parameter is a height despite
	 * its name.
	 */
	private static int anchorY(int anchor, int width) {
		if ((anchor & 2) != 0) {
			return width >> 1;
		}

		if ((anchor & 32) != 0) {
			return width;
		}

		return 0;
	}

	/**
	 * The low seven bits of type pick the font. Values 3 and up use the bitmap glyph font, which
	 * is anchored here. Lower values use system fonts and pass the anchor to drawString. The font
	 * is set again only when the Graphics, the frame or the font changes.
	 */
	private static void drawText(int type, String text, int x, int y, int anchor) {
		if (text == null) {
			text = "";
		}

		if ((type & 127) >= 3) {
			x -= anchorX(anchor, getTextWidth(type, text));
			y -= anchorY(anchor, getFontHeight(type));
		}

		Graphics g = graphics;
		int index = type & 127;
		int font = index & 127;
		if (lastGraphics != g || lastCommand != frameCounter3 || lastKey2 != font) {
			lastGraphics = g;
			lastCommand = frameCounter3;
			lastKey2 = font;
			g.setFont(getFont(font));
		}

		int color = graphics.getColor();
		graphics.setColor(0);
		// bit 0x400 draws a black outline around the text
		if ((type & 1024) != 0) {
			if ((type & 127) >= 3) {
				drawBitmapText(type & 127, text, x - 1, y);
			} else {
				graphics.drawString(text, x - 1, y, anchor);
			}

			if ((type & 127) >= 3) {
				drawBitmapText(type & 127, text, x, y - 1);
			} else {
				graphics.drawString(text, x, y - 1, anchor);
			}

			if ((type & 127) >= 3) {
				drawBitmapText(type & 127, text, x + 1, y);
			} else {
				graphics.drawString(text, x + 1, y, anchor);
			}

			if ((type & 127) >= 3) {
				drawBitmapText(type & 127, text, x, y + 1);
			} else {
				graphics.drawString(text, x, y + 1, anchor);
			}
		}

		graphics.setColor(color);
		if ((type & 127) >= 3) {
			drawBitmapText(type & 127, text, x, y);
		} else {
			graphics.drawString(text, x, y, anchor);
		}

	}

	/**
	 * Bitmap text width is the sum of per-glyph advances from glyphMetrics. A character is looked
	 * up through findCharIndex.
	 */
	private static int getTextWidth(int type, String text) {
		if ((type & 127) >= 3) {
			String str = text;
			int index = type & 127;
			int width = 0;
			int i = 0;

			while (i < str.length()) {
				int idx = findCharIndex(index, str.charAt(i));
				width += glyphMetrics[codeTable[30 + (index - 3)] + idx];
				i++;
			}

			return width;
		}

		Font font = getFont(type);
		return font.stringWidth(text);
	}

	private static Font getFont(int index) {
		switch (index &= 127) {
			case 0:
				return fontSmall;
			case 1:
				return menuFont;
			case 2:
				return boldFont;
			case 16:
				return smallFont;
		}

		return null;
	}

	/**
	 * Returns -1 for a system font index that has no mapping.
	 */
	private static int getFontHeight(int face) {
		if ((face &= 127) >= 3) {
			return glyphMetrics[6966 + (face - 3)];
		}

		switch (face) {
			case 0:
				return fontSmall.getHeight();
			case 1:
				return menuFont.getHeight();
			case 2:
				return boldFont.getHeight();
			case 16:
				return smallFont.getHeight();
			default:
				return -1;
		}
	}

	private static void setClipRect(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void resetTimer() {
		frameCounter3 = 0;
		sampleCount = 0;
		frameDelta = 0;
		accumulatedTime = 0;
		isSelecting = false;
		elapsedTicks = (int) System.currentTimeMillis() - timeBase;

		for (int i = 0; i < 4; i++) {
			tileCounts[i] = 0;
		}

		allowEdgeHints = true;
		blinkTime = 0;
	}

	private static void updateTimer() {
		frameCounter3++;
		previousTime = elapsedTicks;
		currentTime = (int) System.currentTimeMillis() - timeBase;
		int delta = currentTime - previousTime;

		// tileCounts acts as a four-slot history of frame times, oldest first. resetTimer must
		// zero it, or stale times would skew the average.
		for (int i = 0; i < 3; i++) {
			tileCounts[i] = tileCounts[i + 1];
		}

		tileCounts[3] = currentTime;
		if (sampleCount < 4) {
			sampleCount++;
		}

		// average interval over the last few frames
		if (sampleCount > 1) {
			// The divisor is the number of gaps, one less than the samples. Example: four samples
			// at 0, 30, 60 and 100 give (100 - 0) / 3 = 33.
			frameInterval = (currentTime - tileCounts[4 - sampleCount]) / (sampleCount - 1);
		} else {
			frameInterval = 0;
		}

		// advance by the average and pull a quarter of the way toward the real time
		frameDelta = elapsedTicks;
		elapsedTicks += frameInterval;
		// Moves elapsedTicks a quarter of the remaining gap toward the wall clock. Example:
		// elapsedTicks 1000, frameInterval 20 and currentTime 1100 give 1020 + (80 >> 2) = 1040.
		elapsedTicks += currentTime - elapsedTicks >> 2;
		frameDelta = elapsedTicks - frameDelta;
		// A jump of more than one second either way is treated as a clock change, not real time,
		// so the step is pinned to 10 ms.
		if (delta < -1000 || delta > 1000) {
			frameDelta = 10;
		}

		if (frameDelta < 0) {
			frameDelta = 0;
		}

		if (gameOver) {
			accumulatedTime += frameDelta;
		}

		// Toggles allowEdgeHints every 300 ms of smoothed time, giving a blink.
		if (elapsedTicks - blinkTime > 300) {
			allowEdgeHints = !allowEdgeHints;
			blinkTime = elapsedTicks;
		}

	}

	private static void saveOptions() {
		writeRecord("ropt", optionFlags);
	}

	/**
	 * Does nothing unless dirty2 is set. The arguments are not used in this body.
	 */
	private static void updateFrame(int timeLimit, int op) {
		if (!dirty2) {
			return;
		}

		updateTimer();
		// If the deadline lies in the future, for example after a timer reset, it is pulled one
		// second back. The check below then flushes immediately instead of stalling.
		if (nextFrameDeadline > elapsedTicks) {
			nextFrameDeadline = elapsedTicks - 1000;
		}

		// Flushes at most once every 200 ms while loading, so progress redraws do not slow the
		// load.
		if (elapsedTicks - nextFrameDeadline > 200) {
			flushFrame();
			nextFrameDeadline = elapsedTicks;
		}

	}

	/**
	 * Stops sound whenever the canvas is hidden. The game is reset when over, and marked paused
	 * only while active.
	 */
	public final void hideNotify() {
		if (bossSpawned && !inGame) {
			instance.keyPressed(codeTable[17] - 50);
		}

		stopAllSounds();
		if (!active) {
			return;
		}

		if (gameOver) {
			reset();
		}

		paused = true;
	}

	public final void showNotify() {
		if (hasPendingHit) {
			isPaused = true;
		}

		resetKeys2();
		exitRequested = true;
		if (bossSpawned && !inGame) {
			instance.keyPressed(codeTable[17] - 50);
		}

		paused = false;
	}

	/**
	 * Returns record 1 of the store, or null when the store is missing or unreadable. The store is
	 * always closed.
	 */
	private static byte[] readRecord(String name) {
		RecordStore recordStore = null;
		byte[] record = null;

		try {
			recordStore = RecordStore.openRecordStore(name, false);
			record = recordStore.getRecord(1);
		} catch (Exception e) {
		}

		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}

		return record;
	}

	/**
	 * Keeps a single record: it adds record 1 the first time and overwrites it afterwards. Returns
	 * false on any failure.
	 */
	private static boolean writeRecord(String name, byte[] data) {
		RecordStore recordStore = null;
		boolean result = true;

		try {
			recordStore = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream baos;
			(baos = new ByteArrayOutputStream()).write(data, 0, data.length);
			byte[] byteArray = baos.toByteArray();
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(byteArray, 0, byteArray.length);
			} else {
				recordStore.setRecord(1, byteArray, 0, byteArray.length);
			}
		} catch (Exception e) {
			result = false;
		}

		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}

		return result;
	}

	private static void closeStream() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception e) {
			}

			dataStream = null;
		}

	}

	/**
	 * Skips in a loop because skip may cover fewer bytes than asked. On failure dataStream stays
	 * null, since it was already closed.
	 */
	private static void openResource(String filename, long offset) {
		try {
			updateFrame(4, (int) offset);
			closeStream();
			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(filename).toString()));

			long o;
			for (o = offset; o > 0L; o -= dis.skip(o)) {
			}

			dataStream = dis;
		} catch (Exception e) {
		}

	}

	/**
	 * Loops because read may return fewer bytes than requested.
	 */
	private static void readFully(int offset, int length, byte[] dest) {
		try {
			while (length > 0) {
				int n = dataStream.read(dest, offset, length);
				offset += n;
				length -= n;
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}

	}

	private static byte[] loadBlock(int blockId, int fileOffset, int size, byte[] unused) {
		byte[] b = new byte[size];

		try {
			openResource(new StringBuffer("b").append(blockId).toString(), fileOffset);
			readFully(0, size, b);
			closeStream();
		} catch (Exception e) {
		}

		return b;
	}

	/**
	 * Decodes big-endian 32-bit values. size is expected to be a multiple of 4. Always reads block
	 * "b0", whatever blockId is.
	 */
	private static int[] loadIntArray(int blockId, int fileOffset, int size, int[] unused) {
		int[] result = new int[size >> 2];
		byte[] bytes = loadBlock(0, fileOffset, size, (byte[]) null);

		for (int i = 0; i < size; i += 4) {
			result[i >> 2] = ((bytes[i] & 255) << 24) + ((bytes[i + 1] & 255) << 16) + ((bytes[i + 2] & 255) << 8)
					+ (bytes[i + 3] & 255);
		}

		return result;
	}

	private static short[] loadShortArray(int blockId, int fileOffset, int size, short[] unused) {
		short[] result = new short[size >> 1];
		byte[] bytes = loadBlock(0, fileOffset, size, (byte[]) null);

		for (int i = 0; i < size; i += 2) {
			result[i >> 1] = (short) (((bytes[i] & 255) << 8) + (bytes[i + 1] & 255));
		}

		return result;
	}

	private static void vibrate(int duration) {
		if (optionFlags[1] != 0) {
			try {
				DeviceControl.stopVibra();
				DeviceControl.startVibra(50, 100);
			} catch (Exception e) {
			}

		}
	}

	private static void unloadStrings(int id) {
		int i = codeTable[id + 2392];
		while (i < codeTable[2392 + (id + 1)]) {
			stringTable[i] = null;
			i++;
		}

	}

	/**
	 * A group whose first string is already set counts as loaded.
	 */
	private static void loadStrings(int id) {
		if (stringTable[codeTable[id + 2392]] != null) {
			return;
		}

		try {
			openResource("l", dataSizes[id]);
			int i = codeTable[id + 2392];

			while (i < codeTable[2392 + (id + 1)]) {
				stringTable[i] = dataStream.readUTF();
				i++;
			}

			closeStream();
		} catch (Exception e) {
		}

	}

	/**
	 * Replaces only the first occurrence of "%num". Example: "%1 of %2" with arg "3" and num 1
	 * gives "3 of %2".
	 */
	private static String replacePlaceholder(String str, String arg, int num) {
		String placeholder = new StringBuffer("%").append(num).toString();
		int index = str.indexOf(placeholder);
		if (index == -1) {
			return str;
		}

		str = new StringBuffer().append(str.substring(0, index)).append(arg).append(str.substring(index + placeholder.length(), str.length())).toString();
		return str;
	}

	private static String formatString(String template, String[] args) {
		int i = 0;
		while (i < args.length) {
			template = replacePlaceholder(template, args[i], i + 1);
			i++;
		}

		return template;
	}

	private static void resetKeys2() {
		bonusCount = 0;
		int i = 0;
		while (i < 111) {
			boolFlags[i] = false;
			i++;
		}
	}

	/**
	 * Records a key press. The key code is shifted by 50 and queued only when it falls in -50..60,
	 * so it indexes 0..110. Out-of-range codes still wake the frame lock and stamp menuIndex, but
	 * are dropped. When 19 keys are already queued, the queue and all 111 boolFlags are cleared
	 * first. This keeps bonusCount below the 20-slot keyQueue and keyQueued arrays.
	 */
	public final void keyPressed(int keyCode) {
		// Stamped before the range check, so even ignored key codes count as activity.
		menuIndex = (int) System.currentTimeMillis();
		synchronized (frameLock) {
			frameLock.notifyAll();
		}

		// key codes are stored shifted by 50 and must fit into 0..110
		int tooHigh = keyCode + 50;
		tooHigh = tooHigh >= 111 ? 1 : 0;
		int tooLow = 0;
		if (keyCode < -50) {
			tooLow = 1;
		}

		if ((tooHigh | tooLow) != 0) {
			return;
		}

		dirty3 = true;
		// Clearing at 19 rather than 20 means index bonusCount never exceeds 19 below.
		if (bonusCount >= 19) {
			resetKeys2();
		}

		keyCode += 50;
		keyQueue[bonusCount] = keyCode;
		keyQueued[bonusCount] = true;
		bonusCount++;

	}
}
