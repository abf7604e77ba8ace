import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] crc32Table;
	private static int bufferCount;
	private static int frameCounter;
	private static int pngSize;
	private static byte[] chunkIhdr = "IHDR".getBytes();
	private static byte[] chunkPlte = "PLTE".getBytes();
	private static byte[] chunkTrns = "tRNS".getBytes();
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static short[][] tileData;
	private static byte[] readBuffer = new byte[4096];
	private static byte[] imageBuffer = new byte[196386];
	private static int imageDepth;
	private static boolean sizeSwapped;
	private static int decodeWidth;
	private static int decodeHeight;
	private static byte[] pristinePixels = new byte[196386];
	private static int bufferOffset;
	private static Image[] frames = new Image[2876];
	private static int[] frameTypes = new int[2876];
	private static int pixelByteCount;
	private static int soundEndTime = 0;
	private static int soundPriority = 0;
	private static byte[] soundGroupStates;
	private static Player currentPlayer;
	private static int volumePercent = 100;
	private static Object[] soundCache;
	private static boolean soundsInitialized = false;
	private static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static int cachedFontFace = -1;
	private static int cachedFontFrame = -1;
	private static Graphics lastGraphics = null;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int frameNumber;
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
	private static int[] frameTimes = new int[4];
	private static byte[] optionFlags;
	private static byte[] glyphMetrics;
	private static short[] codeTable;
	private static int[] dataSizes;
	private static boolean setupDone;
	private static boolean imagesLoaded;
	private static boolean active = true;
	private static DataInputStream dataStream;
	private static String[] stringTable = new String[697];
	private static int[] keyQueue = new int[20];
	private static boolean[] heldKeyFlags = new boolean[111];
	private static boolean[] queuedKeyPressed = new boolean[20];
	private static int keyQueueLength = 0;
	private static boolean inputArrived;
	private static Graphics graphics;
	private static boolean inPlay;
	private static boolean repaintRequested;
	private static GameScreen instance;
	private static int lastInputTime;
	private static Object frameLock = new Object();
	private static boolean introActive;
	private static boolean confirmBoxShown;
	private static boolean introSceneStarted;
	private static int lastFlushTime;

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
			decodeWidth = dataStream.readUnsignedShort();
			decodeHeight = dataStream.readUnsignedShort();
			imageDepth = dataStream.readUnsignedByte();
			int rowBytes = imageDepth == 255 ? decodeWidth << 2 : decodeWidth;
			int sz = rowBytes * decodeHeight;
			// Example: 10 by 20 pixels at depth 255 gives 800 bytes, so the data starts at 196386
			// - 800 - 1 = 195585.
			int pos = 196386 - sz - 1;
			readFully(pos, sz, imageBuffer);
			sizeSwapped = false;
			bufferOffset = pos;
			// keep an untouched copy of the pixel data for the transformed variants
			int j = 0;
			while (j < sz) {
				pristinePixels[j] = imageBuffer[j + pos];
				j++;
			}
			buildPng(pos);
			frames[index] = Image.createImage(imageBuffer, 0, pngSize);

			int variantByte = dataStream.readByte();
			int variantCount = variantByte & 15;
			if (variantCount > 0) {
				int[] transforms = new int[variantCount];
				int t = 0;
				while (t < variantCount) {
					transforms[t] = dataStream.readByte();
					t++;
				}

				int i = 0;
				while (i < variantCount) {
					int cmd = transforms[i];

					int p = 0;
					// Restores the pristine pixels before each transform, so every variant is
					// built from the original and not from the previous variant. The copy runs to
					// pixelByteCount, not to sz.
					while (p < pixelByteCount) {
						imageBuffer[p + bufferOffset] = pristinePixels[p];
						p++;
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
					frames[index + 1] = Image.createImage(imageBuffer, 0, pngSize);
					frameTypes[index] = transforms[i];
					index++;
					i++;
				}
				frameTypes[index] = 15;
			}
		} catch (Exception e) {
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

	private static void setVolume(int level) {
		if (!soundsInitialized) {
			initSounds();
		}
		// Maps a 0..64 input to the 0..100 percent scale of VolumeControl. Example: 64 gives 6400
		// >> 6 = 100, and 32 gives 50.
		level = (level * 100 >> 6) * 256 >> 8;
		if (level > 100) {
			level = 100;
		} else if (level < 0) {
			level = 0;
		}
		volumePercent = level;
		int i = 0;
		while (i < 42) {
			if (soundCache[i] instanceof Player) {
				try {
					((VolumeControl) ((Player) soundCache[i]).getControl("VolumeControl")).setLevel(volumePercent);
				} catch (Exception e) {
				}
			}
			i++;
		}

		if (currentPlayer instanceof Player) {
			try {
				((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(volumePercent);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Lazily allocates the sound state: four group states and 42 sound slots. Group state 0 means
	 * idle, 1 requested and 2 loaded.
	 */
	private static void initSounds() {
		soundGroupStates = new byte[4];
		soundCache = new Object[42];

		for (int i = 0; i < 4; i++) {
			soundGroupStates[i] = 0;
		}

		soundsInitialized = true;
	}

	/**
	 * Loads every group marked requested. The group's sounds are read one after another from
	 * resource "s", then the group is marked loaded. Type 3 sounds become prefetched players, and
	 * other types are kept as raw bytes for playSound to play.
	 */
	private static void loadSounds() {
		if (!soundsInitialized) {
			initSounds();
		}

		for (int i = 0; i < 4; i++) {
			if (soundGroupStates[i] == 1) {
				short startSound = codeTable[i + 5225];
				short numSounds = codeTable[i + 5221];
				openResource("s", dataSizes[startSound + 4]);
				System.gc();
				int j = startSound;

				while (j < startSound + numSounds) {
					refreshLoadingScreen(3, j);
					int type = glyphMetrics[j + 6975];
					if (type != 0) {
						int size = dataSizes[j + 156];
						int index = codeTable[j + 5229];

						try {
							byte[] byteArray = new byte[size];
							readFully(0, size, byteArray);
							try {
								if (type == 0) {
									soundCache[index] = null;
								} else if (type != 3) {
									soundCache[index] = byteArray;
								} else {
									soundCache[index] = Manager.createPlayer(new ByteArrayInputStream(byteArray), getMimeType(type));
									((Player) soundCache[index]).prefetch();

									try {
										((VolumeControl) ((Player) soundCache[index]).getControl("VolumeControl")).setLevel(volumePercent);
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

				soundGroupStates[i] = 2;
			}
		}
	}

	/**
	 * Only marks a group as requested. The loading itself happens at once only when sound is
	 * enabled in optionFlags[0].
	 */
	private static void requestSound(int group) {
		if (!soundsInitialized) {
			initSounds();
		}

		if (soundGroupStates[group] > 0) {
			return;
		}

		soundGroupStates[group] = 1;
		if (optionFlags[0] != 0) {
			loadSounds();
		}
	}

	private static void releaseSound(int group) {
		if (!soundsInitialized) {
			return;
		}

		stopSound(group);
		if (soundGroupStates[group] == 2) {
			short startSound = codeTable[group + 5225];
			short numSounds = codeTable[group + 5221];
			int j = startSound;

			while (j < startSound + numSounds) {
				int type = glyphMetrics[j + 6975];
				if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
					short index = codeTable[j + 5229];

					try {
						if (soundCache[index] instanceof Player) {
							((Player) soundCache[index]).close();
						}

						soundCache[index] = null;
					} catch (Exception e) {
					}
				}

				j++;
			}
		}

		soundGroupStates[group] = 0;
	}

	/**
	 * Sounds other than type 3 share one priority slot, and soundEndTime is the time the current
	 * one ends. loopCount 0 means endless and maps to -1 for Player. Only type 3 has a cached
	 * player. Any other type closes the previous one-shot player before creating a new one.
	 */
	private static void playSound(int sound, int priority, int loopCount) {
		int type = glyphMetrics[sound + 6975];
		if (optionFlags[0] != 0 && type != 0) {
			// a lower-priority sound does not interrupt one that is still playing
			if (type != 3 && priority < soundPriority && elapsedTicks < soundEndTime) {
				return;
			}

			if (type != 3) {
				soundEndTime = loopCount == 0 ? Integer.MAX_VALUE : elapsedTicks + dataSizes[sound + 80] * loopCount;
				soundPriority = priority;
			}

			int index = codeTable[sound + 5229];
			if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
				try {
					if (soundCache[index] instanceof Player) {
						if (loopCount != 1) {
							try {
								((Player) soundCache[index]).setLoopCount(loopCount == 0 ? -1 : loopCount);
							} catch (Exception e) {
							}
						}

						((Player) soundCache[index]).setMediaTime(0L);
						((Player) soundCache[index]).start();
						return;
					}

					if (currentPlayer != null) {
						currentPlayer.close();
					}

					currentPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[]) soundCache[index]), getMimeType(type));
					currentPlayer.realize();

					try {
						((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(volumePercent);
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

	private static void stopSound(int group) {
		if (soundGroupStates[group] == 2) {
			short startSound = codeTable[group + 5225];
			short numSounds = codeTable[group + 5221];
			int j = startSound;

			while (j < startSound + numSounds) {
				int index = codeTable[j + 5229];
				int type = glyphMetrics[j + 6975];
				if (soundsInitialized && (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15)) {
					if (type != 3) {
						// Ends the priority window, so the next sound of any priority may play.
						soundEndTime = -2147483647;
					}

					try {
						if (soundCache[index] instanceof Player) {
							((Player) soundCache[index]).stop();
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
		if (soundsInitialized) {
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
	 * Bit 2 centres vertically and bit 32 bottom-aligns.
	 */
	private static int anchorY(int anchor, int height) {
		if ((anchor & 2) != 0) {
			return height >> 1;
		}

		if ((anchor & 32) != 0) {
			return height;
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
		int font = type & 127;
		if (lastGraphics != g || cachedFontFrame != frameNumber || cachedFontFace != font) {
			lastGraphics = g;
			cachedFontFrame = frameNumber;
			cachedFontFace = font;
			g.setFont(getFont(font));
		}

		int color = graphics.getColor();
		graphics.setColor(0);
		// bit 0x400 draws a black outline around the text
		if ((type & 1024) != 0) {
			if ((type & 127) >= 3) {
				drawText(type & 127, text, x - 1, y);
			} else {
				graphics.drawString(text, x - 1, y, anchor);
			}

			if ((type & 127) >= 3) {
				drawText(type & 127, text, x, y - 1);
			} else {
				graphics.drawString(text, x, y - 1, anchor);
			}

			if ((type & 127) >= 3) {
				drawText(type & 127, text, x + 1, y);
			} else {
				graphics.drawString(text, x + 1, y, anchor);
			}

			if ((type & 127) >= 3) {
				drawText(type & 127, text, x, y + 1);
			} else {
				graphics.drawString(text, x, y + 1, anchor);
			}
		}

		graphics.setColor(color);
		if ((type & 127) >= 3) {
			drawText(type & 127, text, x, y);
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
			int face = type & 127;
			int width = 0;
			int i = 0;

			while (i < text.length()) {
				int idx = findCharIndex(face, text.charAt(i));
				width += glyphMetrics[codeTable[30 + (face - 3)] + idx];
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
				return smallBoldFont;
			case 1:
				return menuFont;
			case 2:
				return boldFont;
			case 16:
				return smallFont;
		}

		// the default font, as setFont(null) means in MIDP; MicroEmulator throws on null
		return Font.getDefaultFont();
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
				return smallBoldFont.getHeight();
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
		frameNumber = 0;
		sampleCount = 0;
		frameDelta = 0;
		accumulatedTime = 0;
		isSelecting = false;
		elapsedTicks = (int) System.currentTimeMillis() - timeBase;

		for (int i = 0; i < 4; i++) {
			frameTimes[i] = 0;
		}

		allowEdgeHints = true;
		blinkTime = 0;
	}

	private static void updateTimer() {
		frameNumber++;
		previousTime = elapsedTicks;
		currentTime = (int) System.currentTimeMillis() - timeBase;
		int delta = currentTime - previousTime;

		// frameTimes acts as a four-slot history of frame times, oldest first. resetTimer must
		// zero it, or stale times would skew the average.
		for (int i = 0; i < 3; i++) {
			frameTimes[i] = frameTimes[i + 1];
		}

		frameTimes[3] = currentTime;
		if (sampleCount < 4) {
			sampleCount++;
		}

		// average interval over the last few frames
		if (sampleCount > 1) {
			// The divisor is the number of gaps, one less than the samples. Example: four samples
			// at 0, 30, 60 and 100 give (100 - 0) / 3 = 33.
			frameInterval = (currentTime - frameTimes[4 - sampleCount]) / (sampleCount - 1);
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

		if (inPlay) {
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
	 * Does nothing unless setupDone is set. The arguments are not used in this body.
	 */
	private static void refreshLoadingScreen(int step, int detail) {
		if (!setupDone) {
			return;
		}

		updateTimer();
		// If the deadline lies in the future, for example after a timer reset, it is pulled one
		// second back. The check below then flushes immediately instead of stalling.
		if (lastFlushTime > elapsedTicks) {
			lastFlushTime = elapsedTicks - 1000;
		}

		// Flushes at most once every 200 ms while loading, so progress redraws do not slow the
		// load.
		if (elapsedTicks - lastFlushTime > 200) {
			flushFrame();
			lastFlushTime = elapsedTicks;
		}

	}

	/**
	 * Stops sound whenever the canvas is hidden. The game is reset when over, and marked paused
	 * only while active.
	 */
	public final void hideNotify() {
		if (introActive && !confirmBoxShown) {
			instance.keyPressed(codeTable[17] - 50);
		}

		stopAllSounds();
		if (!active) {
			return;
		}

		if (inPlay) {
			reset();
		}

		paused = true;
	}

	public final void showNotify() {
		if (imagesLoaded) {
			introSceneStarted = true;
		}

		clearKeyQueue();
		repaintRequested = true;
		if (introActive && !confirmBoxShown) {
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
			refreshLoadingScreen(4, (int) offset);
			closeStream();
			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(filename).toString()));

			long remaining;
			for (remaining = offset; remaining > 0L; remaining -= dis.skip(remaining)) {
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
		byte[] bytes = loadBlock(0, fileOffset, size, null);

		for (int i = 0; i < size; i += 4) {
			result[i >> 2] = ((bytes[i] & 255) << 24) + ((bytes[i + 1] & 255) << 16) + ((bytes[i + 2] & 255) << 8)
					+ (bytes[i + 3] & 255);
		}

		return result;
	}

	private static short[] loadShortArray(int blockId, int fileOffset, int size, short[] unused) {
		short[] result = new short[size >> 1];
		byte[] bytes = loadBlock(0, fileOffset, size, null);

		for (int i = 0; i < size; i += 2) {
			result[i >> 1] = (short) (((bytes[i] & 255) << 8) + (bytes[i + 1] & 255));
		}

		return result;
	}

	private static void vibrate(int duration) {
		if (optionFlags[1] != 0) {
			try {
				DeviceControl.stopVibra();
				DeviceControl.startVibra(50, duration);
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

	private static void clearKeyQueue() {
		keyQueueLength = 0;
		int i = 0;
		while (i < 111) {
			heldKeyFlags[i] = false;
			i++;
		}
	}

	/**
	 * Records a key press. The key code is shifted by 50 and queued only when it falls in -50..60,
	 * so it indexes 0..110. Out-of-range codes still wake the frame lock and stamp lastInputTime, but
	 * are dropped. When 19 keys are already queued, the queue and all 111 heldKeyFlags are cleared
	 * first. This keeps keyQueueLength below the 20-slot keyQueue and queuedKeyPressed arrays.
	 */
	public final void keyPressed(int keyCode) {
		// Stamped before the range check, so even ignored key codes count as activity.
		lastInputTime = (int) System.currentTimeMillis();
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

		inputArrived = true;
		// Clearing at 19 rather than 20 means index keyQueueLength never exceeds 19 below.
		if (keyQueueLength >= 19) {
			clearKeyQueue();
		}

		keyCode += 50;
		keyQueue[keyQueueLength] = keyCode;
		queuedKeyPressed[keyQueueLength] = true;
		keyQueueLength++;

	}


	private static int[] intTable;
	private static boolean running = false;


	private static int volume = 100;

	private static int tickCounter2;



	private static int anchorY;

	private static boolean layoutInProgress;
	private static int loadingDotCount;


	private static Image backBuffer;
	private static Graphics bufferGraphics;

	private static boolean renderPending = false, framePainted, gameSessionStarted;
	private static boolean flushingFrame;
	private static AppMidlet app;

	private static boolean menuClosed;
	private static boolean dialogConfirmable;

	private static boolean menusBuilt;

	private static int[] stateFlags = new int[5];
	private static int[] itemIndices = new int[9];
	private static int menuStackTop;
	private static int menuSelection;
	private static int itemCount;
	private static int currentMenuType;
	private static int cursor;
	private static int confirmPage;
	private static int nodeFocusMode;
	private static int[] eventArgValues;
	private static int activeButton;
	private static int textScrollPos;
	private static int textScrollMode;
	private static int pageCount;
	private static int textPageCount;
	private static int pageIndex;
	private static int musicTrack;

	public final void keyReleased(int key) {
		// Releasing any key drops every other held flag, so isKeyHeld reports nothing held until
		// the next press; the released key's own flag is left to processKeys, which runs its
		// release.
		for (int i = 0; i < 111; ++i) {
			if (heldKeyFlags[i] && i != key + 50) {
				heldKeyFlags[i] = false;
				if (inPlay) {
					releaseHeldKey();
				}
			}
		}
		// Only codes in -50..60 are queued; adding 50 maps them onto the 0..110 range of
		// heldKeyFlags, so anything outside would index past the array.
		if ((key + 50 >= 111) | (key < -50)) {
			return;
		}
		inputArrived = true;
		// The queue holds 20 entries; once 19 are pending it is cleared before adding, so the
		// write at keyQueueLength never overruns keyQueue.
		if (keyQueueLength >= 19) {
			clearKeyQueue();
		}
		key += 50;
		keyQueue[keyQueueLength] = key;
		// A release is queued with queuedKeyPressed false; processKeys treats false entries as releases
		// and clears the held flag only if it was set.
		queuedKeyPressed[keyQueueLength] = false;
		++keyQueueLength;
	}

	// Records a tap; processKeys handles it on the game's thread.
	public final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerState = 1;
	}

	private static void processKeys() {
		int key;
		// Entries are handled in arrival order, and the queue is emptied only after the whole
		// batch, so a press and release in one tick are both seen.
		for (int i = 0; i < keyQueueLength; ++i) {
			key = keyQueue[i];
			if (queuedKeyPressed[i]) {
				heldKeyFlags[key] = true;
				if (textScrollMode != 0 && (textScrollMode & 1) == 1) {
					if (matchesKey(key, 131085)) {
						handleScroll(4);
						continue;
					}
					if (matchesKey(key, 131087)) {
						handleScroll(2);
						continue;
					}
				}
				removeExpiredNode();
				// nodeFocusMode is sampled between removeExpiredNode calls; navigation keys are forwarded only
				// when it read 1 at that point.
				final int state = nodeFocusMode;
				removeExpiredNode();
				enableFocusMode(1);
				eventArgValues[0] = key;
				fireNodeEvent(selectedNode, 1);
				if (state == 1) {
					handleNavigationKeys(key, true);
				}
				removeExpiredNode();
				if (selectedNode != 0) {
					continue;
				}
				if (inPlay) {
					if (getState(0) == 5) {
						handleKeyInput(key);
					}
					continue;
				}
				if (menuClosed) {
					continue;
				}
				if (confirmBoxShown) {
					if (matchesKey(key, 196625)) {
						handleMenuAction(12, 1);
					}
					if (matchesKey(key, 43)) {
						handleMenuAction(13, 1);
					}
					// confirmPage is clamped to 0..textPageCount-1; with textPageCount of 5, pressing the right
					// key at 4 stays at 4.
					if (matchesKey(key, 131085) && --confirmPage < 0) {
						confirmPage = 0;
					}
					if (matchesKey(key, 131087) && ++confirmPage >= textPageCount - 1) {
						confirmPage = textPageCount - 1;
					}
				} else if (introActive) {
					if (introSceneStarted && matchesKey(key, 262166)) {
						introActive = false;
						unloadStrings(1);
						enterMenus();
						clearKeyQueue();
					}
				} else {
					switch (currentMenuType) {
					case 0:
					case 5: {
						int dir = 0;
						if (matchesKey(key, 131085)) {
							dir = -1;
						}
						if (matchesKey(key, 131087)) {
							dir = 1;
						}
						// step through the list, skipping entries that are not selectable
						while (dir != 0) {
							allowEdgeHints = true;
							blinkTime = elapsedTicks;
							// The index wraps both ways; with itemCount 3, stepping left from 0
							// lands on 2, and right from 2 lands on 0.
							if ((menuSelection += dir) < 0) {
								menuSelection = itemCount - 1;
							}
							if (menuSelection >= itemCount) {
								menuSelection = 0;
							}
							// The loop only stops on an entry whose third short in its 4-short
							// record is zero; if no entry has that, it never ends.
							if (codeTable[5391 + ((itemIndices[menuSelection] << 2) + 2)] == 0) {
								dir = 0;
							}
						}
						int item = itemIndices[menuSelection];
						if (!matchesKey(key, 196625) && !matchesKey(key, 131098) && !matchesKey(key, 131100)) {
							break;
						}
						int action = 1;
						if (!matchesKey(key, 196625)) {
							if (matchesKey(key, 131098)) {
								action = 2;
							} else if (matchesKey(key, 131100)) {
								action = 3;
							}
						}
						handleMenuAction(item, action);
						break;
					}
					case 1: {
						int topMenu = 0;
						if (menusBuilt && menuStackTop >= 0) {
							topMenu = menuStack[menuStackTop];
						}
						if (topMenu == 5) {
							if (matchesKey(key, 131087)) {
								if (pageIndex < pageCount - 1) {
									handleScroll(2);
								}
							} else if (matchesKey(key, 131085)) {
								// Going back is allowed on page 0 while textScrollPos is positive, so
								// the first page can still step left.
								if (pageIndex > 0 || textScrollPos > 0) {
									handleScroll(4);
								}
							} else if (matchesKey(key, 43)) {
								popMenu();
							} else if (matchesKey(key, 196625)) {
								if (topMenu == 5) {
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
					if (matchesKey(key, 43)) {
						if (menuStackTop == 0) {
							if (!gameSessionStarted) {
								handleMenuAction(5, 1);
							}
						} else {
							handleMenuAction(11, 1);
						}
					}
				}
			} else if (heldKeyFlags[key]) {
				heldKeyFlags[key] = false;
				removeExpiredNode();
				int state = nodeFocusMode;
				enableFocusMode(1);
				eventArgValues[0] = key;
				fireNodeEvent(selectedNode, 2);
				if (state == 1) {
					handleNavigationKeys(key, false);
				}
				removeExpiredNode();
				if (selectedNode == 0 && inPlay) {
					releaseHeldKey();
				}
			}
		}
		keyQueueLength = 0;
		// A tap in the hub does what fire does on the button under it (buttonRects, moved by the
		// hub's scroll as it draws them); selectedMenu names the button for the click event.
		if (pointerState != 0) {
			pointerState = 0;
			for (int i = 1; inPlay && peekEntry() == 2002 && i <= 9; i++) {
				int b = (i << 2) - 3;
				int x = pointerX - getAnimX(0) - buttonRects[b];
				int y = pointerY - getAnimY(0) - buttonRects[b + 1];
				if (x >= 0 && y >= 0 && x < buttonRects[b + 2] && y < buttonRects[b + 3]) {
					int savedMenu = selectedMenu;
					selectedMenu = i;
					fireNodeEvent(findSlot(i), 64);
					selectedMenu = savedMenu;
					break;
				}
			}
		}
	}

	private static boolean isKeyHeld(int key) {
		// Small values are plain key indices; anything at 65536 or above is a packed group
		// reference.
		if (key < 65536) {
			if (key < 111) {
				return heldKeyFlags[key];
			}
			return false;
		}
		// high 16 bits: number of key codes, low 16 bits: their offset in codeTable
		for (int i = 0; i < (key >> 16); ++i) {
			short code = codeTable[(key & 0xFFFF) + i];
			if (code < 111) {
				if (heldKeyFlags[code]) {
					return true;
				}
			}
		}

		return false;
	}

	private static boolean matchesKey(int key, int ref) {
		if (ref < 65536) {
			return key == ref;
		}
		// high 16 bits: number of key codes, low 16 bits: their offset in codeTable
		for (int i = 0; i < (ref >> 16); ++i) {
			if (codeTable[(ref & 0xFFFF) + i] == key) {
				return true;
			}
		}
		return false;
	}

	private void repaintAndWait() {
		// The 240x320 buffer is created once and reused; only a missing image or graphics triggers
		// a rebuild.
		if ((backBuffer == null) || (bufferGraphics == null)) {
			backBuffer = Image.createImage(240, 320);
			bufferGraphics = backBuffer.getGraphics();
		}
		framePainted = false;
		renderPending = true;
		// serviceRepaints blocks until paint has run, so framePainted is false until that frame is
		// drawn.
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		// paint only renders when renderPending was set by repaintAndWait; other repaints just leave
		// the last frame.
		cachedFontFace = -1;
		if (renderPending) {
			renderPending = false;
			DirectUtils.getDirectGraphics(bufferGraphics);
			graphics = bufferGraphics;
			if (flushingFrame) {
				if (layoutInProgress) {

					String message = stringTable[19];

					// The dot count cycles 1, 2, 3 on successive paints because loadingDotCount
					// advances each time.
					for (int dot = 0; dot < 1 + (loadingDotCount % 3); ++dot) {
						message += '.';
					}
					loadingDotCount++;
					// Width is measured with three dots so the box does not change size as dots
					// are added; w >> 2 adds a quarter as padding.
					int w = getTextWidth(0, stringTable[19] + "...");

					w += w >> 2;

					int h = smallBoldFont.getHeight();
					int y = 160 - (h >> 1) - h;

					graphics.setColor(0x000000);

					graphics.fillRect(120 - (w >> 1) - 1, y + 2, w, h << 1);
					graphics.setColor(0x000000);
					graphics.fillRect(120 - (w >> 1), y, w, h << 1);
					graphics.setColor(0xFFFFFF);
					graphics.drawRect(120 - (w >> 1), y, w, h << 1);
					drawText(0, message, 120 - (getTextWidth(0, stringTable[19] + "...") >> 1), 160, 36);
					layoutInProgress = false;
				} else {
					drawLoadingScreen();
				}
			} else if (!inPlay) {
				renderScreen();
			} else {
				paintScene();
			}
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			framePainted = true;
		}
	}

	private static void flushFrame() {
		if (framePainted) {
			repaintRequested = false;
			flushingFrame = true;
			instance.repaintAndWait();
			// Polls every 10 ms until paint sets framePainted, so callers wait for the loading
			// frame to reach the screen.
			do {
				try {
					Thread.sleep(10L);
				} catch (Exception exception) {
				}
			} while (!framePainted);
			flushingFrame = false;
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
		} catch (Exception e) {
			return false;
		}
		return true;
	}

    private static int pixels[];
    private static int imageWidth;
    private static int imageHeight;
    private static boolean imageReady;
    private static byte pngEndChunk[] = "IEND".getBytes();
    private static byte pngDataChunk[] = "IDAT".getBytes();
    private static byte chunkBuffer[] = new byte[4096];
    private static int imageLength = 0;
    private static int imageOffset = 0;
    private static Player player;
    private static int volumeLevel = 100;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int soundId;
    private static int queuedSound = -1;
    private static int currentSound = -1;
    private static int soundTimer;
    private static int vibrateTimer;
    private static int keyCode;
    private static int lastKeyTime;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int heldKeys;
    private static int repeatKeys;
    private static int startTime;
    private static byte options[];
    private static byte resourceBytes[];
    private static short data[];
    private static int intData[];
    private static boolean layoutReady;
    private static byte savedVolume;
    private static boolean inputBlocked;
    private static DataInputStream input;
    private static String texts[] = new String[697];
    private static boolean repaintPending;
    private static boolean paintDone;
    private static boolean gameStarted;
    private static boolean gamePainted;
    private static boolean needsRepaint;
    public static Thread thread;
    private static int lastActivity;
    private static Object idleLock = new Object();
    private static boolean idle;
    private static boolean menuDone;
    private static boolean showIntro;
    private static boolean confirmShown;
    private static boolean introStarted;
    private static boolean menusPrepared;
    private static String confirmText;
    private static int selectedRow;
    private static int[] selectionStack = new int[5];
    private static int confirmItem;
    private static int savedScrollMode;
    private static int menuType;
    private static int firstVisible;
    private static int pendingMenu;
    private static int resumeMenu;
    private static int visibleRows;
    private static int selectionY;
    private static int gameMode;
    private static UiNode actors[];
    private static int actorSlots[];
    private static int actorOrder[];
    private static int actorCount;
    private static int tickAccumulator;
    private static int selectedItem;
    private static KeyBinding effects[];
    private static int effectCount;
    private static int highlightColor;
    private static int lineOffset;
    private static int lineLimit;
    private static int lineStep;
    private static int scrollMode;
    private static int messageScrollMode;
    private static String pendingText;
    private static int savedMessageX;
    private static int savedMessageY;
    private static int savedMessageWidth;
    private static int savedMessageHeight;
    private static String savedMessage;
    private static boolean savedMessageFlag;
    private static int savedTextStart;
    private static int savedTextLength;
    private static int savedTextLine;
    private static int savedTextLines;
    private static int savedTextPage;
    private static int savedTextPages;
    private static int textStart;
    private static int textLength;
    private static int textLine;
    private static int textLines;
    private static int textPage;
    private static int textPages;
    private static int pendingEvent;
    private static int eventDelay;
    private static boolean resumeRequested;
    private static boolean leaveGame;
    private static int history[];
    private static int historyIndex;
    private static int historyLength;
    private static int slotX[];
    private static int slotY[];
    private static int queueHead;
    private static int queueTail;
    private static int trackKeys[];
    private static int trackValues[];
    private static int bonusSlotCount;
    private static short sineTable[];
    private static int bonusSlots[];
    private static boolean restartRequested;
    private static boolean quitRequested;
    private static boolean menuDirty;
    private static int scoreTable[];
    private static int spawnX[];
    private static int spawnY[];
    private static int spawnType[];
    private static Building particles[];
    private static boolean bossActive;
    private static int worldCameraX;
    private static int cameraY;
    private static int cameraShake;
    private static boolean cameraLocked;
    private static int scrollX;
    private static int scrollY;
    private static int velocityX;
    private static int velocityY;
    private static int velocityZ;
    private static int jumpTimer;
    private static int lives;
    private static int fallDistance;
    private static int hitTimer;
    private static int runScore;
    private static int runBonusScore;
    private static int runCoins;
    private static int gems;
    private static int keysCollected;
    private static int kills;
    private static int combo;
    private static int comboTimer;
    private static int multiplier;
    private static int distance;
    private static int levelScore;
    private static int levelCoins;
    private static int levelGems;
    private static int levelKills;
    private static int levelTime;
    private static byte rank;
    private static boolean newRecord;
    private static int statPage;
    private static int statLine;
    private static int statTimer;
    private static int statCount;
    private static int statTotal;
    private static int statDelay;
    private static int maxHealth;
    private static boolean facingRight;
    private static boolean climbing;
    private static boolean falling;
    private static int climbTimer;
    private static int animFrame;
    private static int animDirection;
    private static boolean grounded;
    private static int walkTimer;
    private static int targetIndex;
    private static int lastTarget;
    private static int targetTimer;
    private static boolean targetLocked;
    private static int targetDelay;
    private static int hurtTimer;
    private static int pickupIndex;
    private static int pickupTimer;
    private static boolean invincible;
    private static int speedFactor;
    private static int jumpFactor;
    private static int carriedItem;
    private static boolean segmentsReady;
    private static Segment segments[];
    private static int segmentStart;
    private static int segmentEnd;
    private static int segmentCount;
    private static int segmentOffset;
    private static int segmentLength;
    private static int layerCount;
    private static int layerX;
    private static int layerY;
    private static boolean layersReady;
    private static int doorIndex;
    private static int doorTarget;
    private static boolean doorOpen;
    private static byte doorState;
    private static int doorTimer;
    private static int switchTimer;
    private static boolean switchOn;
    private static int bossHealth;
    private static int bossX;
    private static int bossY;
    private static int bossTimer;
    private static boolean bossHit;
    private static boolean bossDefeated;
    private static int bossPhase;
    private static int bossAttack;
    private static int bossAttackTimer;
    private static int bossMoveX;
    private static int bossMoveY;
    private static boolean bossCharging;
    private static boolean bossVisible;
    private static int bossFrame;
    private static int timeLimit;
    private static boolean timeOut;

    public GameScreen(AppMidlet midlet)
    {
        super(false);
        setFullScreenMode(true);
        instance = this;
        app = midlet;
    }

    public final void run()
    {
        // Flags are reset before loading so that a failed load below leaves setupDone false and
        // the full setup block still runs.
        setupDone = false;
        framePainted = true;
        textScrollMode = 0;
        startScroll(0, 0);
        textScrollPos = 0;
        lineStep = 0;
        lineLimit = 0;
        laidOutText = null;
        // Reads the packed "i" resource: 7051 raw bytes, 7823 shorts into codeTable, then 292 ints
        // into dataSizes, in that order. Any exception is swallowed, so the arrays may be partly filled.
        try
        {
            openResource("i", 0L);
            glyphMetrics = new byte[7051];
            readFully(0, 7051, glyphMetrics);
            codeTable = new short[7823];
            for(int i = 0; i < 7823; i++)
            {
                codeTable[i] = dataStream.readShort();
            }

            dataSizes = new int[292];
            for(int i = 0; i < 292; i++)
            {
                dataSizes[i] = dataStream.readInt();
            }

            closeStream();
        }
        catch(Exception exception) { }
        if(!setupDone)
        {
            timeBase = (int)System.currentTimeMillis();
            lastKeyTime = 0;
            pressedKeys = 0;
            releasedKeys = 0;
            clearKeyQueue();
            // A missing record or one whose length is not 6 is replaced with defaults, so optionFlags
            // can always be indexed 0 to 5.
            if((optionFlags = readRecord("ropt")) == null || optionFlags.length != 6)
            {
                optionFlags = new byte[6];
                for(int i = 0; i < 6; i++)
                {
                    optionFlags[i] = 0;
                }
                optionFlags[0] = 1;
                optionFlags[1] = 1;
                optionFlags[2] = 0;
            }
            // Index 0 is forced off at startup. The stored value of index 2 moves to savedVolume
            // and index 2 stays 0 until menu item 7 restores it.
            optionFlags[0] = 0;
            savedVolume = optionFlags[2];
            optionFlags[2] = 0;
            requestSound(0);
            nodes = new UiNode[250];
            for(int i = 0; i < 250; i++)
            {
                nodes[i] = new UiNode();
            }
            freeSlots = new int[250];
            freeSlotCount = 0;
            eventArgValues = new int[4];
            nodeKeyBindings = new KeyBinding[25];
            for(int i = 0; i < 25; i++)
            {
                nodeKeyBindings[i] = new KeyBinding();
            }
            keyBindingCount = 0;
            resetSoftKeyLayouts();
            introActive = true;
            pendingMenu = -1;
            introSceneStarted = false;
            menusBuilt = false;
            resumeMenu = -1;
            menuHeight = -1;
            confirmBoxShown = false;
            menuDirty = true;
            queueHead = 0;
            queueTail = 0;
            additionalInteract = 0;
            historyCount = 0;
            bonusSlotCount = 0;
            history = new int[16];
            bonusSlots = new int[4];
            trackKeys = new int[8];
            trackValues = new int[8];
            fillInts(trackKeys, -1);
            fillInts(trackValues, -1);
            // The sine table holds 512 steps per full turn, scaled so 4096 is the peak; index 128
            // is the maximum and index 384 the minimum.
            // 512-entry sine table scaled to 4096, built by a fixed-point recurrence
            short table[] = new short[512];
            // Seeds of the recurrence in 2^30 fixed point: the first is cos(0), the second the
            // cosine of one table step.
            long previous = 1073741824L;
            long current = 1073660973L;
            table[128] = 4096;
            table[129] = 4095;
            // Chebyshev step next = 2*cos(step)*current - previous. The multiplier is 2*cos(step)
            // in 2^30 fixed point, and >> 18 rescales the result from 2^30 to 4096, filling
            // indices 130 to 255.
            for(int i = 2; i < 128; i++)
            {
                long next = (current * 2147321946L >> 30) - previous;
                table[i + 128 & 0x1ff] = (short)(next >> 18);
                previous = current;
                current = next;
            }
            // Mirrors the rising quarter into indices 257 to 384 as negatives. This must run
            // before the next loop, which reads those entries.
            for(int i = 127; i >= 0; i--)
            {
                table[384 - i & 0x1ff] = (short)-table[i + 128 & 0x1ff];
            }
            // Fills 385 to 511 and wraps (mask 0x1ff) into 0 to 127 by negating the
            // half-turn-earlier entry. Index 256 is never written and stays 0.
            for(int i = 255; i > 0; i--)
            {
                table[i + 384 & 0x1ff] = (short)-table[i + 128 & 0x1ff];
            }
            sineTable = table;
            initTables();
            initColors();
            counters = new int[23];
            actionFlags = new int[23];
            resetLevel();
            bossActive = false;
            timeLimit = 4320;
            timeOut = false;
            climbTimer = 0;
            climbing = false;
            falling = false;
            maxHealth = 4;
            facingRight = true;
            resetPlayer();
            worldCameraX = 250;
            cameraY = 250;
            velocityX = 0;
            velocityY = 0;
            velocityZ = 0;
            scrollX = 0;
            scrollY = 0;
            fallDistance = 0;
            cameraShake = 0;
            cameraLocked = false;
            lives = 4;
            jumpTimer = 0;
            hitTimer = 0;
            resetCamera();
            runScore = 0;
            runBonusScore = 0;
            runCoins = 0;
            gems = 0;
            keysCollected = 0;
            kills = 0;
            combo = 0;
            comboTimer = 0;
            multiplier = 0;
            levelScore = 0;
            levelCoins = 0;
            levelGems = 0;
            levelKills = 0;
            levelTime = 0;
            rank = 0;
            newRecord = false;
            statPage = 0;
            statLine = 0;
            statTimer = 0;
            statCount = 0;
            statTotal = 0;
            statDelay = 0;
            distance = 0;
            hurtTimer = 0;
            pickupIndex = 0;
            pickupTimer = 0;
            invincible = false;
            animFrame = 1;
            animDirection = 1;
            walkTimer = 0;
            targetIndex = -1;
            grounded = true;
            lastTarget = -1;
            targetDelay = 0;
            targetTimer = 0;
            targetLocked = false;
            doorIndex = -1;
            doorTarget = -1;
            doorState = 4;
            doorTimer = 0;
            doorOpen = false;
            speedFactor = 1;
            jumpFactor = 1;
            pickupIndex = -1;
            carriedItem = -1;
            segmentStart = 0;
            segmentEnd = 0;
            segmentCount = 0;
            segmentOffset = 0;
            segmentLength = 0;
            segments = null;
            segmentsReady = false;
            switchTimer = 0;
            switchOn = false;
            layerCount = 1;
            layersReady = false;
            layerX = 0;
            layerY = 0;
            bossX = 0;
            bossY = 0;
            bossTimer = 0;
            bossHit = false;
            bossDefeated = false;
            firstHistory = new int[10];
            secondHistory = new int[10];
            thirdHistory = new int[10];
            chartEntries = new Entity[100];
            for(int i = 0; i < 100; i++)
            {
                chartEntries[i] = new Entity();
                resetUnit(i);
            }

            buildings = new Building[50];
            for(int i = 0; i < 50; i++)
            {
                buildings[i] = new Building();
                resetParticle(i);
            }

            bossHealth = 0;
            bossPhase = -1;
            bossAttack = 0;
            bossAttackTimer = 0;
            bossMoveX = 0;
            bossMoveY = 0;
            bossCharging = false;
            bossVisible = false;
            bossFrame = 0;
            checkCooldown();
            restartRequested = false;
            quitRequested = false;
            loadStrings(0);
            setupDone = true;
            loadImages(0);
            imagesLoaded = true;
        }
        gameSessionStarted = false;
        inPlay = false;
        flushingFrame = false;
        repaintRequested = false;
        layoutInProgress = false;
        paused = false;
        enterMenus();
        resetTimer();
        // Every exit path tests gameThread for null, because shutdown() clears it from another thread
        // to stop this loop.
        mainLoop:
        while(true)
        {
            if(gameThread == null)
            {
                return;
            }
            drawing = false;
            do
            {
                if(!paused)
                {
                    readKeys();
                    processKeys();
                    if(gameThread == null)
                    {
                        return;
                    }
                    // Scrolling text moves 48 units per elapsed time unit. Up is allowed only when
                    // not at the top; down only before the last page.
                    if(textScrollMode != 0 && (textScrollMode & 1) != 0)
                    {
                        if(isKeyHeld(131085) && !isScrollActive() && (pageIndex > 0 || textScrollPos > 0))
                        {
                            addScroll(-frameDelta * 48);
                        }
                        if(isKeyHeld(131087) && !isScrollActive() && pageIndex < pageCount - 1)
                        {
                            addScroll(frameDelta * 48);
                        }
                    }
                    // Logic advances in fixed 16-unit steps whatever the frame time. For example,
                    // a frameDelta of 40 gives two ticks and carries 8 into the next frame.
                    tickAccumulator += frameDelta;
                    while(tickAccumulator >= 16)
                    {
                        // In mode 1 the selection falls back to item 0 whenever the current item
                        // is no longer selectable.
                        if(nodeFocusMode == 1)
                        {
                            if(!isValid(selectedNode))
                            {
                                selectedNode = 0;
                            }
                            setSelectedNode(selectedNode);
                        }
                        updatePhysics(nodes[0]);
                        tickAccumulator -= 16;
                    }
                    updateFlags(nodes[0]);
                    if(inPlay)
                    {
                        if(!leaveGame)
                        {
                            // A retry enters the minigame's screen anew.
                            if(restartRequested)
                            {
                                restartRequested = false;
                                replaceEntry(peekEntry(), false);
                            }
                            // After a retry the music track (musicTrack) starts again from its
                            // beginning: it is cleared first, so startMusic plays it anew.
                            if(resumeRequested)
                            {
                                if(musicTrack >= 0 && eventDelay == 0)
                                {
                                    int event = musicTrack;
                                    musicTrack = -1;
                                    startMusic(event, 0);
                                }
                                resumeRequested = false;
                            }
                            updateFrame(frameDelta);
                            // No repaint is requested on the frame that leaves the game.
                            repaintRequested = !leaveGame;
                        }
                        if(leaveGame)
                        {
                            if(gameThread == null)
                            {
                                return;
                            }
                            // Images are released from index 31 down to 1; index 0 is kept.
                            for(int i = 31; i >= 1; i--)
                            {
                                freeResourceGroup(i);
                            }
                            exitApp();
                            clearKeyQueue();
                            gameSessionStarted = false;
                            inPlay = false;
                            repaintRequested = false;
                            enterMenus();
                            resetTimer();
                        }
                    }
                    else
                    {
                        int menuBusy;
                        if(introActive)
                        {
                            if(!introSceneStarted && !confirmBoxShown)
                            {
                                resetView();
                                timeLimit = 4320;
                                loadModule(7);
                                replaceEntry(0, true);
                                introSceneStarted = true;
                            }
                            repaintRequested = true;
                            menuBusy = 1;
                        }
                        else if(!menuClosed)
                        {
                            // Slides the window just enough to keep menuSelection inside
                            // [scrollValue, scrollValue + visibleRows).
                            while(scrollValue > menuSelection)
                            {
                                scrollValue--;
                            }
                            while(scrollValue + visibleRows <= menuSelection)
                            {
                                scrollValue++;
                            }
                            updateHighlightY();
                            updateScroll();
                            repaintRequested = true;
                            menuBusy = 1;
                        }
                        else
                        {
                            menuBusy = 0;
                        }
                        // menuBusy is 0 only when the menu has finished, which switches the loop
                        // into the game.
                        if(menuBusy == 0)
                        {
                            if(gameThread == null)
                            {
                                return;
                            }
                            repaintRequested = false;
                            inPlay = true;
                            // A first entry resets view, level and game state. A later entry
                            // instead restores the saved message box and its text paging.
                            if(!gameSessionStarted)
                            {
                                unloadStrings(2);
                                confirmText = null;
                                clearKeyQueue();
                                gameSessionStarted = true;
                                resetView();
                                resetView();
                                resetLevel();
                                checkCooldown();
                                replaceEntry(2000, true);
                                leaveGame = false;
                            }
                            else if(savedMessage != null)
                            {
                                layoutMessage(savedMessageX, savedMessageY, savedMessage, savedMessageWidth, savedMessageHeight, false, savedMessageFlag);
                                textStart = savedTextStart;
                                textLength = savedTextLength;
                                textLine = savedTextLine;
                                textLines = savedTextLines;
                                textPage = savedTextPage;
                                textPages = savedTextPages;
                                textScrollMode = pendingCount;
                            }
                            resetTimer();
                        }
                    }
                    if(gameThread == null)
                    {
                        return;
                    }
                    updateTimer();
                    if(repaintRequested)
                    {
                        instance.repaintAndWait();
                        // inputArrived is cleared each pass, so the loop waits until painting
                        // has finished and no new request arrived during the sleep.
                        do
                        {
                            inputArrived = false;
                            try
                            {
                                Thread.sleep(10L);
                            }
                            catch(Exception exception) { }
                        }
                        while(!framePainted || inputArrived);
                        repaintRequested = false;
                    }
                    else
                    {
                        if(gameThread == null)
                        {
                            return;
                        }
                        try
                        {
                            Thread.sleep(10L);
                        }
                        catch(Exception exception) { }
                    }
                    // Outside the game, after 10000 ms without activity, the thread blocks on
                    // frameLock for up to 10 s. Times are truncated to int, so the comparison
                    // relies on wrapping arithmetic. An interrupt counts as activity.
                    boolean canWait = !inPlay & drawing;
                    boolean timedOut = false;
                    if(lastInputTime + 10000 < (int)System.currentTimeMillis())
                    {
                        timedOut = true;
                    }
                    if(canWait & timedOut)
                    {
                        synchronized(frameLock)
                        {
                            try
                            {
                                frameLock.wait(10000L);
                            }
                            catch(Exception exception)
                            {
                                lastInputTime = (int)System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception exception) { }
            }
            while(gameThread != null);
            return;
        }
    }

    /**
     * Clearing gameThread first makes the run loop return at its next check; the options are written
     * after sounds stop.
     */
    public static void shutdown()
    {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void exitApp()
    {
        app.destroyApp(false);
    }

    private static void reset()
    {
        stopAllSounds();
        // the menu takes the keys only while the root has the focus (processKeys)
        setSelectedNode(0);
        inPlay = false;
        enterMenus();
    }

    /**
     * With the intro pending, only the intro item 7 is offered and sound stays off. In game, the
     * resume menu or menu 2 is pushed. Otherwise the main menu is built.
     */
    private static void enterMenus()
    {
        if(introActive)
        {
            loadStrings(1);
            optionFlags[0] = 0;
            tryShowItem(7);
            return;
        }
        menuClosed = false;
        // menuStackTop -1 means an empty stack; pushMenu stores the first menu at 0.
        menuStackTop = -1;
        if(gameSessionStarted)
        {
            if(resumeMenu != -1)
            {
                pushMenu(resumeMenu);
                resumeMenu = -1;
            }
            else
            {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadStrings(2);
        if(!menusBuilt)
        {
            try
            {
                String url;
                // Without the URL property, the state word of item 14 (5391 + 14*4 + 2) is set to
                // 2, which buildTextMenu treats as hidden.
                if((url = app.getAppProperty("X-Mrg-GMG-URL")) == null || url.equals(""))
                {
                    codeTable[5449] = 2;
                }
            }
            catch(Exception exception)
            {
                codeTable[5449] = 2;
            }
            insertItem(0, 14, 24);
            insertItem(2, 14, 24);
            if(!menusBuilt)
            {
                menuClosed = true;
                menusBuilt = true;
            }
        }
        pushMenu(0);
        if(pendingMenu != -1)
        {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    // Shows a confirmation box for items that need one; returns true when the item can run directly.
    private static boolean tryShowItem(int item)
    {
        short confirmFlag = codeTable[5391 + ((item << 2) + 1)];
        if(!confirmBoxShown && confirmFlag == 1)
        {
            confirmBoxShown = true;
            confirmItem = item;
            savedScrollMode = textScrollMode;
            String prompt = null;
            if(item == 7)
            {
                prompt = stringTable[41];
            }
            if((confirmText = prompt) == null)
            {
                // Items other than 7 build their prompt from template text 4 and the item'prompt own
                // text id.
                confirmText = replacePlaceholder(stringTable[4], stringTable[codeTable[5391 + ((item << 2) + 3)]], 1);
            }
            // The box spans from the tip line to the bottom bar, whose height is the larger of
            // font 3'prompt height and 26.
            setTextArea(5, new StringBuffer("\26").append(confirmText).toString(), 50, getTipY(), 140, 320 - max(getFontHeight(3), 26) - getTipY(), 0, 0, 15, false);
            setScrollTarget(-1, false);
            confirmPage = 0;
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * action is 1 for select and 2 or 3 for raising or lowering an adjustable value; type selects
     * submenu (1), command (2, 3), toggle (4) or slider (5).
     */
    private static void handleMenuAction(int item, int action)
    {
        short type = codeTable[5391 + (item << 2)];
        short value = codeTable[5391 + ((item << 2) + 1)];
        if(action == 1 && item == 14)
        {
            checkUrlAndExit();
        }
        if(type == 1 && action == 1)
        {
            pushMenu(value);
        }
        if(type == 4 && action == 1)
        {
            // Toggles flip between 0 and 1 and are saved immediately.
            optionFlags[value] = (byte)(1 - optionFlags[value]);
            saveOptions();
            if(value == 0)
            {
                stopAllSounds();
            }
            if(value == 1 && optionFlags[1] != 0)
            {
                vibrate(100);
            }
            maybePlayIntro(value);
        }
        if(type == 5)
        {
            if(action == 1)
            {
                // Select on a slider passes 100 to adjustVolume; the arrow actions pass +1 and -1.
                adjustVolume(value, 100);
            }
            if(action == 2)
            {
                adjustVolume(value, 1);
            }
            if(action == 3)
            {
                adjustVolume(value, -1);
            }
            if(value == 0 && optionFlags[value] == 0)
            {
                stopAllSounds();
            }
            saveOptions();
            maybePlayIntro(value);
        }
        // Commands that need confirmation return here only once tryShowItem has accepted them.
        if(type == 2 && action == 1 && tryShowItem(item))
        {
            if(item == 9)
            {
                menuClosed = true;
            }
            if(item == 5)
            {
                exitApp();
            }
            if(item == 11)
            {
                popMenu();
            }
            if(item == 12)
            {
                // Item 12 confirms: it reruns the stored item's select action with the box still
                // marked shown, which lets that call pass tryShowItem, then restores scrolling.
                if(confirmItem != -1)
                {
                    handleMenuAction(confirmItem, 1);
                    confirmBoxShown = false;
                    setScrollTarget(savedScrollMode, false);
                }
                else
                {
                    confirmBoxShown = false;
                }
            }
            if(item == 13)
            {
                confirmBoxShown = false;
                if(confirmItem != -1)
                {
                    setScrollTarget(savedScrollMode, false);
                }
            }
            // Item 7 turns sound on, using the saved level or 64 when that was 0.
            if(item == 7)
            {
                optionFlags[2] = savedVolume;
                if(optionFlags[2] == 0)
                {
                    optionFlags[2] = 64;
                }
                optionFlags[0] = 1;
                setVolume(optionFlags[2]);
                loadSounds();
            }
        }
        if(type == 3 && action == 1 && tryShowItem(item))
        {
            switch(item)
            {
            case 1:
                menuClosed = true;
                return;

            case 9:
                menuClosed = true;
                restartRequested = true;
                resumeRequested = true;
                return;

            case 10:
                return;

            case 21:
                resetGameState();
                saveGame();
                return;

            case 22:
                menuClosed = true;
                leaveGame = true;
                return;

            case 23:
                menuClosed = true;
                replaceEntry(2002, true);
                return;

            case 24:
                quitRequested = true;
                menuClosed = true;
                enterScreen(2002, false);
                break;

            default:
                break;
            }
        }
    }

    /**
     * A menu record starts at codeTable[5305 + offset], where offset comes from
     * codeTable[5379 + menu]. Word 0 is the type (high bit masked off), word 2 the entry count,
     * and entries start at word 3.
     */
    private static void buildTextMenu()
    {
        int menu = menuStack[menuStackTop];
        short offset = codeTable[menu + 5379];
        currentMenuType = (short)(codeTable[offset + 5305] & ~0x8000);
        itemCount = 0;
        scrollValue = 0;
        setScrollTarget(0, false);
        int rowHeight = getFontHeight(5);
        if(currentMenuType == 5)
        {
            rowHeight = getScaledSpacing();
        }
        // Rows fit the height between the tip line and the bottom bar. For example, tipY 40 and
        // row height 20 give (320 - 26 - 40) / 20 = 12 rows.
        visibleRows = (320 - max(getFontHeight(3), 26) - getTipY()) / rowHeight;
        if(scrollValue > menuSelection)
        {
            scrollValue = menuSelection;
        }
        if(scrollValue <= menuSelection - visibleRows)
        {
            scrollValue = (menuSelection - visibleRows) + 1;
        }
        if(currentMenuType == 5)
        {
            visibleRows = (320 - max(getFontHeight(3), 26) - getTipY()) / getScaledSpacing();
        }
        else
        {
            visibleRows = (320 - max(getFontHeight(3), 26) - getTipY()) / getFontHeight(5);
        }
        if(currentMenuType == 0 || currentMenuType == 5)
        {
            int firstEnabled = -1;
            for(int i = 3; i < codeTable[offset + 2 + 5305] + 3; i++)
            {
                short entry;
                // Empty entries (-1) and hidden items (state 2) are left out of the list.
                if((entry = codeTable[offset + i + 5305]) != -1 && codeTable[(entry << 2) + 2 + 5391] != 2)
                {
                    itemIndices[itemCount] = entry;
                    if(firstEnabled == -1 && codeTable[(entry << 2) + 2 + 5391] == 0)
                    {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }

            // If the remembered row points at a non-enabled item, the first enabled one is chosen
            // instead.
            if(codeTable[(itemIndices[menuSelection] << 2) + 2 + 5391] != 0 && firstEnabled > -1)
            {
                menuSelection = firstEnabled;
            }
        }
        else
        if(currentMenuType == 1)
        {
            String text = "";
            short count = codeTable[offset + 2 + 5305];
            short textId = codeTable[offset + 3 + 5305];
            if(count == 1)
            {
                text = stringTable[textId];
                if(menu == 3)
                {
                    text = new StringBuffer().append(text).append("\n\n").append(stringTable[648]).toString();
                }
            }
            setTextArea(5, text, 50, getTipY(), 140, 320 - max(getFontHeight(3), 26) - getTipY(), 0, 0, 15, false);
            setScrollTarget(-1, false);
            itemCount++;
        }
        menuDirty = false;
        if(imagesLoaded)
        {
            resetSoftKeyLayouts();
        }
        updateHighlightY();
    }

    private static void pushMenu(int menu)
    {
        // The current row is stored so popMenu can return to it.
        if(menuStackTop >= 0)
        {
            selectionStack[menuStackTop] = menuSelection;
        }
        menuStack[++menuStackTop] = menu;
        menuSelection = 0;
        buildTextMenu();
    }

    /**
     * Needs menuStackTop of at least 1, since the entry below the top is read.
     */
    private static void popMenu()
    {
        menuSelection = selectionStack[--menuStackTop];
        buildTextMenu();
    }

    private static int indexOfItem(int menu, int entry)
    {
        short offset = codeTable[menu + 5379];
        for(int i = 0; i < codeTable[offset + 5305 + 2]; i++)
        {
            if(codeTable[offset + i + 3 + 5305] == entry)
            {
                return i;
            }
        }

        return -1;
    }

    private static void insertItem(int menu, int newItem, int anchorItem)
    {
        int anchorIndex = indexOfItem(menu, 24);
        short menuOffset = codeTable[menu + 5379];
        short nextItem = codeTable[menuOffset + 4 + anchorIndex + 5305];
        int item = 14;
        int index = indexOfItem(menu, nextItem);
        short offset = codeTable[menu + 5379];
        // Entries from index up are moved one place toward the end, dropping the last one, and the
        // new item goes into the freed slot.
        for(int l = codeTable[offset + 2 + 5305] - 1; l > index; l--)
        {
            codeTable[l + 3 + offset + 5305] = codeTable[l + 2 + offset + 5305];
        }

        codeTable[index + 3 + offset + 5305] = (short)item;
    }

    private static void checkUrlAndExit()
    {
        // The app closes only when the link was opened.
        if(openUrl(app.getAppProperty("X-Mrg-GMG-URL")))
        {
            exitApp();
        }
    }

    private static void updateHighlightY()
    {
        if(currentMenuType != 0 && currentMenuType != 5)
        {
            menuHeight = -1;
        }
        else
        {
            int rowHeight = getFontHeight(5);
            if(currentMenuType == 5)
            {
                rowHeight = getScaledSpacing();
            }
            // Highlight position is the offset of the selection inside the visible window. For
            // example, tipY 40, row 5, scrollValue 2 and height 20 give 100. It is -1 while a
            // confirmation box is shown or the menu has no rows.
            menuHeight = getTipY() + (menuSelection - scrollValue) * rowHeight;
        }
        if(confirmBoxShown)
        {
            menuHeight = -1;
        }
    }

    private static int pngReadPos;
    private static int pngChunkLength;
    private static byte[] compressedData = new byte[196386];
    private static int compressedLength;
    private static boolean streamEnded;
    private static int bitBuffer;
    private static int bitCount;
    private static byte[] pixelData = new byte[196386];
    private static int pixelLength;
    private static int decodeIndex = 0;
    private static int decodeCount = 0;
    private static Object[] objectCache;
    private static boolean started = false;
    private static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static int textEffect;
    private static int currentState = -1;
    private static int pendingState;
    private static int previousState;
    private static int frameCount;
    private static int progressValue;
    private static boolean allowEdgeArrows;
    private static boolean altLayout;
    private static int activeScreen;
    private static byte[] saveData;
    private static short[] uiData;
    private static int[] layoutValues;
    private static boolean softKeyIconsEnabled;
    private static int currentMenu;
    private static boolean overlayMode;
    private static boolean overlayMenu;
    private static boolean drawing;
    private static boolean loadingScreen;
    private static boolean scrollTextMode;
    private static boolean subMenuActive;
    private static int[] menuStack = new int[5];
    private static int[] visibleItems = new int[9];
    private static int scrollValue;
    private static int selectMode;
    private static UiNode[] nodes;
    private static int[] eventParams;
    private static int selectedNode;
    private static int hitNode;
    private static KeyBinding[] keyBindings;
    private static int keyBindingCount;
    private static int offsetRight;
    private static int offsetDown;
    private static int offsetLeft;
    private static int offsetUp;
    private static int scrollPosition;
    private static int lineCount;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static int textX;
    private static int textY;
    private static int topLine;
    private static int listX;
    private static int[] auxTable;

    private static void drawScrollArrows(boolean showUp, boolean showDown) {
        if (layoutInProgress) {
            return;
        }
        int stackEntry = 0;
        if (menusBuilt && menuStackTop >= 0) {
            stackEntry = menuStack[menuStackTop];
        }
        short menuId = codeTable[5379 + stackEntry];
        boolean customArea = false;
        if ((codeTable[menuId + 5305] & 0x8000) != 0) {
            customArea = true;
        }
        int x;
        int topY;
        int bottomY;
        // The fixed full-screen position is used unless the menu entry has the 0x8000 custom-area
        // bit or an overlay menu is showing; otherwise the arrows follow the current text area.
        if (!customArea && (!gameSessionStarted || !inPlay && gameSessionStarted)) {
            x = 120;
            topY = getTipY();
            bottomY = 320 - max(getFontHeight(3), 26);
        } else {
            x = textBoxX + textBoxWidth / 2;
            topY = textBoxY;
            bottomY = topY + textBoxHeight;
        }
        if (showUp) {
            drawFrame(36, x, topY, 33, 1);
        }
        if (showDown) {
            drawFrame(36, x, bottomY, 17, 3);
        }
    }

    private static void drawSoftKeyLabels(int leftLabel, int rightLabel) {
        if (layoutInProgress) {
            return;
        }
        // An icon drawn in place of a label consumes it, so the text label is suppressed for that
        // side.
        if (drawSoftKeyIcon(true, leftLabel)) {
            leftLabel = -1;
        }
        if (drawSoftKeyIcon(false, rightLabel)) {
            rightLabel = -1;
        }
        tickCounter2 = 0;
        graphics.setColor(8947848);
        if (leftLabel != -1) {
            drawText(3, stringTable[leftLabel], 3, 319, 36);
        }
        if (rightLabel != -1) {
            drawText(3, stringTable[rightLabel], 237, 319, 40);
        }
    }

    private static void renderScreen() {
        setClipRect(0, 0, 240, 320);
        if (confirmBoxShown) {
            drawMenu();
            int textTop = textDrawY;
            graphics.setColor(11184810);
            drawMessage(5, textDrawX, textTop, textScrollPos >> 10);
            boolean canScrollUp = false;
            // Up is possible while any sub-line scroll remains even on the first line;
            // textScrollPos holds 10 fractional bits, hence the shift by 10 when drawing.
            if (pageIndex > 0 || textScrollPos > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (pageIndex < pageCount - 1) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
            drawSoftKeyLabels(2, 3);
            return;
        }
        if (introActive) {
            updateFrame(frameDelta);
            paintScene();
            drawSoftKeyLabels(645, -1);
            return;
        }
        drawing = true;
        drawMenu();
        int y = getTipY();
        int leftLabel = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightLabel;
        if (menuStackTop > 0) {
            rightLabel = 6;
        } else if (gameSessionStarted) {
            rightLabel = -1;
        } else {
            rightLabel = 8;
        }
        switch (currentMenuType) {
            case 0:
                for (int item = scrollValue; item < itemCount && item - scrollValue < visibleRows; item++) {
                    // Each menu item takes 4 shorts from offset 5391: type, option index, disabled
                    // flag and string id.
                    int entry = itemIndices[item] << 2;
                    short type = codeTable[entry + 5391];
                    short option = codeTable[5391 + (entry + 1)];
                    short disabled = codeTable[5391 + (entry + 2)];
                    short textId = codeTable[5391 + (entry + 3)];
                    String text = stringTable[textId];
                    int color = 16777215;
                    if (type == 4) {
                        String prefix = new StringBuffer().append(text).append(" : ").toString();
                        if (optionFlags[option] == 1) {
                            text = new StringBuffer().append(prefix).append(stringTable[10]).toString();
                        } else {
                            text = new StringBuffer().append(prefix).append(stringTable[11]).toString();
                        }
                    }
                    int x = 120;
                    if (type == 5) {
                        text = new StringBuffer().append(text).append(" : ").toString();
                        int textWidth = getTextWidth(5, text);
                        // Centres label plus 60-pixel bar as one block at x 120; the label is then
                        // centred on its own half. E.g. textWidth 40: barX 110, x 90.
                        int barX = 120 - (textWidth + 60 >> 1) + textWidth;
                        x = barX - (textWidth >> 1);
                        // Option 0 stands for the volume slider, whose level lives in
                        // optionFlags[2].
                        if (option == 0) {
                            drawLevelMeter(barX, y, 60, getFontHeight(5), optionFlags[2]);
                        } else {
                            drawLevelMeter(barX, y, 60, getFontHeight(5), optionFlags[option]);
                        }
                    }
                    if (disabled == 1) {
                        color = 5592405;
                    } else if (item == menuSelection) {
                        color = 8947848;
                        if (type == 4) {
                            leftLabel = 7;
                        } else if (type == 5) {
                            if (option == 0) {
                                int enabled = 0;
                                if (optionFlags[2] != 0) {
                                    enabled = 1;
                                }
                                // Picks string 10 or 11 by whether the option is currently
                                // non-zero.
                                leftLabel = enabled + 10;
                            } else {
                                int enabled = 0;
                                if (optionFlags[option] != 0) {
                                    enabled = 1;
                                }
                                leftLabel = enabled + 10;
                            }
                        } else {
                            leftLabel = 5;
                        }
                    }
                    tickCounter2 = 0;
                    graphics.setColor(color);
                    drawText(item == menuSelection ? 6 : 5, text, x, y, 17);
                    if ((type == 5 || type == 6) && item == menuSelection) {
                        int labelWidth = getTextWidth(5,
                                new StringBuffer().append(stringTable[codeTable[5391 + ((entry >> 2 << 2) + 3)]])
                                .append(type == 5 ? " : " : "").toString());
                        int extraWidth = 1;
                        if (type == 5) {
                            extraWidth = 60;
                        }
                        int rowY = y;
                        int totalWidth = labelWidth + extraWidth + 2 + 3;
                        if (!layoutInProgress) {
                            // left/right arrows around the selected adjustable item
                            int centerY = rowY + (getFontHeight(5) >> 1);
                            int halfHeight = getFontHeight(5) >> 1;
                            int halfWidth = totalWidth >> 1;
                            int leftX = 120 - halfWidth;
                            int rightX = halfWidth + 120;
                            // Arrow width is forced odd so the triangle tip sits on a whole pixel.
                            int arrowWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
                            boolean clipped = false;
                            if (leftX - arrowWidth < 0) {
                                leftX = arrowWidth;
                                clipped = true;
                            }
                            if (rightX + arrowWidth >= 240) {
                                rightX = 240 - arrowWidth;
                                clipped = true;
                            }
                            // Arrows pushed in at the screen edge are drawn only if
                            // allowEdgeHints is set.
                            if (!clipped || allowEdgeHints) {
                                graphics.setColor(16777215);
                                DirectUtils.getDirectGraphics(graphics)
                                        .fillTriangle(leftX - 1, centerY - halfHeight, leftX - arrowWidth, centerY,
                                        leftX - 1, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000);
                                DirectUtils.getDirectGraphics(graphics)
                                        .fillTriangle(rightX + 1, centerY - halfHeight, rightX + arrowWidth, centerY,
                                        rightX + 1, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000);
                            }
                        }
                    }
                    y += getFontHeight(5);
                }
                if (scrollValue > 0) {
                    canScrollUp = true;
                }
                if (scrollValue < itemCount - visibleRows) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeyLabels(leftLabel, rightLabel);
                return;
            case 1:
                {
                    graphics.setColor(16777215);
                    drawMessage(5, 50, textBoxY, textScrollPos >> 10);
                    boolean upArrow = false;
                    if (pageIndex > 0 || textScrollPos > 0) {
                        upArrow = true;
                    }
                    boolean downArrow = false;
                    if (pageIndex < pageCount - 1) {
                        downArrow = true;
                    }
                    drawScrollArrows(upArrow, downArrow);
                    drawSoftKeyLabels(-1, rightLabel);
                    break;
                }
            case 5:
                for (int item = scrollValue; item < itemCount && item - scrollValue < visibleRows; item++) {
                    int entry = itemIndices[item] << 2;
                    short type = codeTable[entry + 5391];
                    if (codeTable[5391 + (entry + 2)] != 1 && item == menuSelection) {
                        if (type != 4 && type != 5) {
                            leftLabel = 5;
                        } else {
                            leftLabel = 7;
                        }
                    }
                    int index = entry >> 2;
                    int rowY = y;
                    int x = listX;
                    String text = stringTable[codeTable[5391 + ((index << 2) + 3)]];
                    if (codeTable[5391 + (index << 2)] == 5) {
                        getTextWidth(5, text);
                        drawLevelMeter(120, rowY, 60, getFontHeight(5), optionFlags[2]);
                    }
                    if (codeTable[5391 + (index << 2)] == 4) {
                        String withLabel = replacePlaceholder(stringTable[43], text, 1);
                        text = replacePlaceholder(withLabel,
                                optionFlags[codeTable[5391 + ((index << 2) + 1)]] == 1 ? stringTable[10] : stringTable[11], 2);
                    }
                    int itemFont;
                    // The highlight tile is drawn before the text so the text stays on top of it.
                    if (index != itemIndices[menuSelection]) {
                        itemFont = 5;
                    } else {
                        drawHorizontalFrame(62, x - 5, rowY + (getFontHeight(6) - 20 >> 1), getTextWidth(6, text) + 10);
                        itemFont = 6;
                    }
                    drawText(itemFont, text, x, rowY, 20);
                    y += getScaledSpacing();
                }
                if (scrollValue > 0) {
                    canScrollUp = true;
                }
                if (scrollValue < itemCount - visibleRows) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeyLabels(leftLabel, rightLabel);
                return;
            default:
                break;
        }
    }

    private static boolean drawSoftKeyIcon(boolean leftSide, int labelId) {
        int icon = -1;
        if (imagesLoaded) {
            int found = getSoftKeyIcon(labelId);
            if (found != -1) {
                icon = found;
            }
        }
        if (icon == -1) {
            return false;
        }
        int anchor = leftSide ? 36 : 40;
        int x = 1;
        // Anchor 40 has the RIGHT bit set, so the right-side icon is pinned at x 239; the left one
        // stays at x 1.
        if ((anchor & 0xd) == 8) {
            x = 239;
        }
        drawFrame(icon, x, 319, anchor, 0);
        return true;
    }

    private static void adjustVolume(int setting, int direction) {
        if (setting == 0) {
            byte previous = optionFlags[2];
            if (direction == 100) {
                if (optionFlags[2] > 0) {
                    optionFlags[2] = 0;
                } else {
                    optionFlags[2] = 64;
                }
            } else if (direction > 0) {
                // Stepping past 64 wraps to 0 and below 0 wraps to 64, so the volume cycles
                // through nine levels in steps of 8. Direction 100 toggles between mute and full.
                if ((optionFlags[2] += 8) > 64) {
                    optionFlags[2] = 0;
                }
            } else if ((optionFlags[2] -= 8) < 0) {
                optionFlags[2] = 64;
            }
            if (optionFlags[2] == 0) {
                optionFlags[0] = 0;
            } else {
                // Sounds are loaded whenever the volume is non-zero, so muting and then unmuting
                // loads them again.
                optionFlags[0] = 1;
                loadSounds();
            }
            // The intro cue only plays when sound switches between off and on, not on each volume
            // step.
            if (optionFlags[2] == 0 && previous != 0 || optionFlags[2] != 0 && previous == 0) {
                maybePlayIntro(2);
            }
            setVolume(optionFlags[2]);
        }
    }

    private static void drawLevelMeter(int x, int y, int width, int height, int level) {
        int step = (width << 8) / 8;
        for (int segment = 0; segment < 8; segment++) {
            // Maps a 0..64 level onto 8 lit segments; e.g. level 24 gives 24*8/64 = 3 lit
            // segments. Segment width is kept in 8.8 fixed point.
            if (level << 3 >> 6 > segment) {
                graphics.setColor(-1);
            } else {
                graphics.setColor(-12303292);
            }
            graphics.fillRect(x + segment * (step >> 8), y + 1, (step >> 8) - 1, height - 2);
        }
    }

    private static int[] growIntArray(int[] values) {
        int[] grown;
        if (values != null) {
            // Doubles capacity and copies the old contents; a null array starts at 8 slots.
            grown = new int[values.length << 1];
            for (int i = 0; i < values.length; i++) {
                grown[i] = values[i];
            }
            return grown;
        }
        grown = new int[8];
        return grown;
    }

    private static int roundToNearestMultiple(int value, int step) {
        // For negative values the remainder is taken upward so it lands in [0, step); e.g. value
        // -7, step 5: remainder 3, result -5.
        int remainder = value >= 0 ? value % step : value - step * ((value + 1) / step - 1);
        // Ties round up: value 5, step 10 gives remainder 5, 10 < 10 fails, so the result is 10.
        if (remainder * 2 < step) {
            return value - remainder;
        }
        return value - remainder + step;
    }

    private static int findNodeIndex(int id) {
        // Node ids hash into a 250-slot table by id % 250; the search walks down from the home
        // slot first, then up from the slot above it, skipping removed entries. Returns -1 if no
        // live node has this id.
        for (int i = id % 250; i >= 0; i--) {
            if (!nodes[i].free && nodes[i].id == id) {
                return i;
            }
        }
        for (int i = id % 250 + 1; i < 250; i++) {
            if (!nodes[i].free && nodes[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    private static void setSelectedNode(int nodeId) {
        // Clears state 1 on the old selection and on every ancestor still in state 1 before
        // marking the new chain, so only one path is ever highlighted.
        if (isValid(selectedNode) && selectedNode != -1) {
            int previous = selectedNode;
            setState(previous, 0);
            for (int parent = nodes[findNodeIndex(previous)].parentId; parent != -1; parent = nodes[findNodeIndex(parent)].parentId) {
                if (getState(parent) == 1) {
                    setState(parent, 0);
                }
            }
        }
        // Only nodes with flag 0x80 that are not special types get marked; selectedNode is still
        // updated for any other id, including -1.
        if (nodeId != -1 && (nodes[findNodeIndex(nodeId)].flags & 0x80) != 0 && !isSpecialType(nodeId)) {
            setState(nodeId, 1);
            for (int parent = nodes[findNodeIndex(nodeId)].parentId; parent != -1; parent = nodes[findNodeIndex(parent)].parentId) {
                if (getState(parent) == 0) {
                    setState(parent, 1);
                }
            }
        }
        selectedNode = nodeId;
    }

    private static int findNodeAt(int startId, int dx, int dy, boolean fallbackToRoot) {
        // fallbackToRoot is not forwarded; this overload always searches without wrap-around and
        // with no required flags.
        return findNodeAtWithDepth(startId, dx, dy, false, 0);
    }

    private static int findNodeAtWithDepth(int startId, int dx, int dy, boolean fallbackToRoot, int requiredFlags) {
        UiNode start = nodes[findNodeIndex(startId)];
        int px = start.width >> 1;
        int py = start.height >> 1;
        int found = -1;
        // Walks up the parent chain until a hit is found; px/py accumulate each level's offset so
        // the probe point stays in the next parent's coordinates.
        for (int id = startId; found == -1 && id != -1; id = nodes[findNodeIndex(id)].parentId) {
            found = findHitNode(id, px, py, dx, dy, requiredFlags);
            px += nodes[findNodeIndex(id)].x;
            py += nodes[findNodeIndex(id)].y;
        }
        if (fallbackToRoot && found == -1) {
            // restart from the root's edge opposite to the movement direction
            UiNode root = nodes[findNodeIndex(0)];
            int backX = -dx;
            int backY = -dy;
            int edgeX = px;
            int edgeY = py;
            if (backX < 0) {
                edgeX = root.x;
            }
            if (backX > 0) {
                edgeX = root.x + root.width;
            }
            if (backY < 0) {
                edgeY = root.y;
            }
            if (backY > 0) {
                edgeY = root.y + root.height;
            }
            // Projects the start point along the movement line onto the chosen root edge, so the
            // wrap-around search keeps the same row or column. The dy form runs before the dx
            // form, and the dx form reuses the adjusted edgeX.
            if (dy != 0) {
                edgeX = (dx * (edgeY - py) + px * dy) / dy;
            }
            if (dx != 0) {
                edgeY = (dy * (edgeX - px) + py * dx) / dx;
            }
            found = findHitNode(0, edgeX, edgeY, dx, dy, requiredFlags);
        }
        return found;
    }

    private static void nudgeSelectedNode(int dx, int dy) {
        if (selectedNode == -1) {
            return;
        }
        int lengthSq = dx * dx + dy * dy;
        int root = 0;
        int shift = 0;
        // Shrinks the squared length by 4 per step until it is below 32768, so every candidate
        // squared in the 16-bit root search stays inside int range; the root is scaled back by the
        // same shift afterwards.
        while (lengthSq >= 32768) {
            lengthSq >>= 2;
            shift++;
        }
        // integer square root, one bit at a time
        for (int bit = 15; bit >= 0; bit--) {
            int candidate;
            if ((candidate = root | 1 << bit) * candidate <= lengthSq) {
                root |= candidate;
            }
        }
        int length = root << shift;
        // Unit direction in 1/128 fixed point; e.g. dx 1, dy 0 gives length 1 and unitX 128. A
        // zero vector would divide by zero, so callers pass a non-zero step.
        int unitX = (dx << 7) / length;
        int unitY = (dy << 7) / length;
        UiNode current = nodes[findNodeIndex(selectedNode)];
        eventArgValues[0] = unitX;
        eventArgValues[1] = unitY;
        fireNodeEvent(current.id, 2097152);
        int target;
        if (selectedNode == -1) {
            target = -1;
        } else {
            int[] direction = new int[2];
            direction[0] = unitX;
            direction[1] = unitY;
            target = resolveLayout(selectedNode, 2, direction);
        }
        // Integer.MIN_VALUE from the directional lookup means no explicit target was found; only
        // then does the geometric search run, limited to nodes carrying flag 0x80.
        if (target != Integer.MIN_VALUE) {
            setSelectedNode(target);
            return;
        }
        int hitId;
        if ((hitId = findNodeAtWithDepth(selectedNode, unitX, unitY, true, 128)) != -1) {
            setSelectedNode(hitId);
        }
    }

    private static void clampNodeInParent(int nodeId) {
        UiNode node;
        // Climbs the tree and, at each level, retargets the parent so that applying its velocity
        // would not push this node outside the parent's bounds. Integer.MIN_VALUE leaves that axis
        // unchanged. Stops at the first parent with no velocity.
        for (; (node = nodes[findNodeIndex(nodeId)]).parentId != -1; nodeId = node.parentId) {
            UiNode parent = nodes[findNodeIndex(node.parentId)];
            if (parent.transform == null) {
                return;
            }
            int moveX = layoutX(node.id, parent.transform[0] >> 7);
            int moveY = layoutY(node.id, parent.transform[1] >> 7);
            if (node.x + moveX < 0) {
                setTarget(node.parentId, -node.x, Integer.MIN_VALUE);
            } else if (node.x + node.width + moveX > parent.width) {
                setTarget(node.parentId, parent.width - node.width - node.x, Integer.MIN_VALUE);
            }
            if (node.y + moveY < 0) {
                setTarget(node.parentId, Integer.MIN_VALUE, -node.y);
            } else if (node.y + node.height + moveY > parent.height) {
                setTarget(node.parentId, Integer.MIN_VALUE, parent.height - node.height - node.y);
            }
        }
    }

    private static void handleNavigationKeys(int key, boolean pressed) {
        if (pressed) {
            boolean handled = false;
            // Every matching binding runs, not just the first; the arrow and fire defaults only
            // apply when none consumed the key. A binding only fires after tickCount passes its
            // minTick.
            for (int i = 0; i < keyBindingCount; i++) {
                if (matchesKey(key, nodeKeyBindings[i].keyCode) && isValid(nodeKeyBindings[i].targetNode)
                        && elapsedTicks > nodeKeyBindings[i].minTick) {
                    int target = nodeKeyBindings[i].targetNode;
                    int action = nodeKeyBindings[i].action;
                    boolean consumed;
                    if (isSpecialType(target)) {
                        consumed = false;
                    } else {
                        switch (action) {
                            case 0:
                                if (nodeFocusMode == 1) {
                                    setSelectedNode(target);
                                }
                                break;
                            case 1:
                                eventArgValues[2] = getWidth(target) >> 1;
                                eventArgValues[3] = getHeight(target) >> 1;
                                fireNodeEvent(target, 64);
                                break;
                            default:
                                break;
                        }
                        consumed = true;
                    }
                    if (consumed) {
                        handled = true;
                    }
                }
            }
            if (!handled) {
                if (matchesKey(key, 131074)) {
                    nudgeSelectedNode(0, 1);
                }
                if (matchesKey(key, 131072)) {
                    nudgeSelectedNode(0, -1);
                }
                if (matchesKey(key, 131076)) {
                    nudgeSelectedNode(-1, 0);
                }
                if (matchesKey(key, 131078)) {
                    nudgeSelectedNode(1, 0);
                }
                if (matchesKey(key, 196616)) {
                    fireNodeEvent(selectedNode, 64);
                }
            }
        }
    }

    private static int findHitNode(int parentId, int px, int py, int dx, int dy, int requiredFlags) {
        hitNode = -1;
        findHitNodeInChildren(parentId, px, py, dx, dy, requiredFlags, Integer.MIN_VALUE);
        return hitNode;
    }

    /**
     * Recursive search returning the best score so far; the winning child id is left in hitNode,
     * which findHitNode resets to -1 first.
     */
    private static int findHitNodeInChildren(int parentId, int px, int py, int dx, int dy, int requiredFlags, int bestScore) {
        UiNode parent = nodes[findNodeIndex(parentId)];
        if (parent.transform != null) {
            layoutX(parentId, parent.transform[0] >> 7);
            layoutY(parentId, parent.transform[1] >> 7);
        }
        for (int childIndex = 0; childIndex < parent.childCount; childIndex++) {
            UiNode child = nodes[findNodeIndex(parent.children[childIndex])];
            // The selected node and special-type nodes are never candidates, so a move cannot land
            // back on the start.
            if (child.id != selectedNode && !isSpecialType(child.id)) {
                int left = child.x;
                int top = child.y;
                int width = child.width;
                int height = child.height;
                int right = left + width;
                int centerX = left + (width >> 1);
                int centerY = top + (height >> 1);
                if ((child.flags & requiredFlags) != requiredFlags) {
                    // not selectable itself: search inside it, in its own coordinates
                    computeBounds(child.id);
                    int padX = 0;
                    int padY = 0;
                    if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                        if (dy > 0) {
                            padY = 0 + childrenTop;
                        } else {
                            padY = 0 + childrenBottom;
                        }
                    } else if (dx > 0) {
                        padX = 0 + childrenLeft;
                    } else {
                        padX = 0 + childrenRight;
                    }
                    bestScore = findHitNodeInChildren(child.id, px - left + padX, py - top + padY, dx, dy, requiredFlags, bestScore);
                } else {
                    int relX = px - centerX;
                    int relY = py - centerY;
                    if (relX != 0 || relY != 0) {
                        int cornerX = right - centerX;
                        int cornerY = top - centerY;
                        // which side of the child's diagonals the point lies on
                        boolean pastDiagonal = cornerX * relY < cornerY * relX;
                        boolean pastAntiDiagonal = cornerX * relY < -cornerY * relX;
                        boolean inDirection = pastDiagonal && pastAntiDiagonal ? dy > 0
                                : !pastDiagonal && !pastAntiDiagonal ? dy < 0
                                : pastDiagonal && !pastAntiDiagonal ? dx > 0 : dx < 0;
                        if (inDirection) {
                            int toX = -relX;
                            int toY = -relY;
                            int distanceSq = toX * toX + toY * toY;
                            if (distanceSq != 0) {
                                // Score is the dot product of the direction with the vector to the
                                // child, divided by the squared distance and scaled by 128, so
                                // nearer and better-aligned children score higher. Negative scores
                                // are rejected.
                                int score = ((toX * dx + toY * dy) << 7) / distanceSq;
                                if (score >= 0 && score > bestScore) {
                                    bestScore = score;
                                    hitNode = child.id;
                                }
                            }
                        }
                    }
                }
            }
        }
        return bestScore;
    }

    private static void setNodeSelected(int nodeId, int extra, boolean selected) {
        if (selected) {
            addNodeFlags(nodeId, 128);
            return;
        }
        removeNodeFlags(nodeId, 128);
    }

    private static void addNodeFlags(int nodeId, int flags) {
        UiNode node = nodes[findNodeIndex(nodeId)];
        node.flags |= flags;
    }

    private static void removeNodeFlags(int nodeId, int flags) {
        UiNode node = nodes[findNodeIndex(nodeId)];
        node.flags &= ~flags;
    }

    private static void removeNodeMask(int nodeId, int mask) {
        UiNode node = nodes[findNodeIndex(nodeId)];
        node.eventMask &= ~mask;
    }

    private static void addNodeMask(int nodeId, int mask) {
        UiNode node = nodes[findNodeIndex(nodeId)];
        if ((mask & 0x7380) != 0) {
            ensureTransform(node);
        }
        node.eventMask |= mask;
    }

    private static int[] crcTable;
    private static int currentLength;
    private static byte[] IEND = "IEND".getBytes();
    private static byte[] IDAT = "IDAT".getBytes();
    private static byte[] CHARBUFFER = new byte[4096];
    private static int tileMapOriginY;
    private static int tileIndex;
    private static int tileMapOriginX;
    private static int soundVolume = 100;
    private static Font gameFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static int keyState;
    private static int pressedKeyCode = -1;
    private static int releasedKeyCode = -1;
    private static Graphics screenGraphics = null;
    private static int frameDelay;
    private static byte[] resourceData;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static byte language;
    private static boolean firstFrame = true;
    private static boolean[] keyFlags = new boolean[20];
    private static boolean loading;
    private static boolean debugMode = false;
    private static DataOutputStream pngOutput;
    private static boolean navigationLocked;
    private static boolean navigationOverride;
    private static int focusMode;
    private static int nodeCount;
    private static int[] eventArgs;
    private static int nextNodeId;
    // Stack of unused slots in nodes
    private static int[] freeSlots;
    private static int freeSlotCount;
    private static int modalNode;
    private static int selectionIndex;
    private static int pendingFocus;
    private static String statusText;
    private static short menuCursor;
    private static int[] tagNodes;
    private static int[] listSizes;
    private static int currentTag;
    // Rows of 7: screen, sub screen, tag, then the target tag for each of the four directions
    private static short[] navTable;
    private static int subScreen;
    private static int[] pageEntries;
    private static int dragNode;
    private static int scrollNode;
    private static int stageCount;
    private static int listId;
    private static int tabIndex;
    private static int scrollTick;
    private static byte phase;

    private static void removeNode(int id, boolean parentRemoved) {
        // The removal event fires before any child is removed or the slot is released, so handlers
        // can still read the whole subtree.
        fireNodeEvent(id, 131072);
        UiNode node = nodes[findNodeIndex(id)];
        for (int i = 0; i < node.childCount; i++) {
            // Children are removed first and told their parent is going, so each child frees its
            // own slot without editing this node's child array while it is being walked.
            removeNode(node.children[i], true);
        }
        UiNode parent = nodes[findNodeIndex(node.parentId)];
        // The parent lookup above runs before the -1 check, so slotOf(-1) is evaluated even for
        // the root; the unlink is skipped when the parent itself is being removed, since that
        // parent's child list is discarded anyway.
        if (node.parentId != -1 && !parentRemoved) {
            for (int i = 0; i < parent.childCount; i++) {
                if (parent.children[i] == id) {
                    for (int j = i; j < parent.childCount - 1; j++) {
                        parent.children[j] = parent.children[j + 1];
                    }
                    parent.childCount--;
                    break;
                }
            }
        }
        // The slot goes back on the free stack, and createNode hands out the most recently freed
        // slot next.
        freeSlots[freeSlotCount] = findNodeIndex(id);
        freeSlotCount++;
        releaseNode(node);
        nodeCount--;
    }

    private static int childSlot(UiNode node, int index) {
        return findNodeIndex(node.children[index]);
    }

    private static void setPriority(int id, int priority) {
        UiNode node = nodes[findNodeIndex(id)];
        boolean raised = false;
        // Only a raised priority triggers a reorder; reorderInParent only moves a node toward the
        // front, so a lowered priority keeps its current position.
        if (priority > node.priority) {
            raised = true;
        }
        node.priority = priority;
        if (raised) {
            reorderInParent(id);
        }
    }

    // Moves the node forward among its siblings by priority, then does the same for each ancestor
    private static void reorderInParent(int id) {
        while (true) {
            UiNode node;
            if ((node = nodes[findNodeIndex(id)]).parentId == -1) {
                return;
            }
            UiNode parent = nodes[findNodeIndex(node.parentId)];
            int from = -1;
            for (int i = 0; i < parent.childCount; i++) {
                if (parent.children[i] == node.id) {
                    from = i;
                    break;
                }
            }
            int to = -1;
            // Scans back from the node's own index to the first sibling whose priority is strictly
            // higher; equal priorities do not pass each other, so among equals the earlier one
            // stays first.
            for (int i = from; i >= 0; i--) {
                if (i == 0 || nodes[findNodeIndex(parent.children[i - 1])].priority > node.priority) {
                    to = i;
                    break;
                }
            }
            // Shifts the skipped siblings back one place to open the slot at index to; for
            // example, from 4 and to 1 moves entries 1..3 to 2..4.
            for (int i = from; i > to; i--) {
                parent.children[i] = parent.children[i - 1];
            }
            parent.children[to] = node.id;
            if (node.parentId == -1) {
                break;
            }
            // Climbs one level and repeats, so the parent is also moved forward among its own
            // siblings; the loop ends at the root, whose parentId is -1.
            id = node.parentId;
        }
    }

    private static void ensureTransform(UiNode node) {
        if (node.transform == null) {
            node.transform = new int[36];
            int[] t = node.transform;
            t[0] = t[1] = 0;
            t[2] = t[3] = 0;
            t[4] = t[5] = 0;
            t[6] = t[7] = 0;
            // Minimum and maximum sentinels at 8..11 and 28..29 mark bounds that have not been set
            // yet.
            t[11] = t[9] = Integer.MIN_VALUE;
            t[10] = t[8] = Integer.MAX_VALUE;
            t[28] = t[29] = Integer.MIN_VALUE;
            // 1024 and 256 are the starting values for these entries; animation positions in 0..3
            // use 7 fraction bits, as the >> 7 in findNearestChild shows.
            t[12] = 1024;
            t[13] = 1024;
            t[32] = 0;
            t[33] = 0;
            t[14] = 256;
            t[15] = 256;
            t[16] = 256;
            t[17] = 256;
            t[18] = 256;
            t[19] = 1024;
            t[20] = 1024;
            t[21] = 0;
            t[22] = 256;
            t[23] = 256;
        }
    }

    private static void setStateRecursive(int id, int state) {
        UiNode node = nodes[findNodeIndex(id)];
        setState(id, state);
        for (int i = 0; i < node.childCount; i++) {
            setStateRecursive(node.children[i], state);
        }
    }

    private static void setEnabled(int id, boolean enabled) {
        if (!enabled) {
            setStateRecursive(id, 5);
            return;
        }
        if (getState(id) == 5) {
            setStateRecursive(id, 0);
        }
    }

    private static UiNode createNode(int type, int parentId) {
        // Takes the top of the free stack with no empty check, so creating a node when all 250
        // slots are in use fails on the array index.
        int slot = freeSlots[freeSlotCount - 1];
        freeSlotCount--;
        UiNode node;
        (node = nodes[slot]).free = false;
        node.id = nextNodeId++;
        node.parentId = parentId;
        node.types = null;
        node.typeCount = 0;
        node.handlers = null;
        node.handlerCount = 0;
        // types was nulled just above, so this always allocates a fresh array for the first type.
        if (node.types == null || node.typeCount >= node.types.length) {
            node.types = growIntArray(node.types);
        }
        node.types[node.typeCount] = type;
        node.typeCount++;
        node.name = null;
        node.priority = 0;
        node.height = 0;
        node.width = 0;
        node.y = 0;
        node.x = 0;
        node.value = 0;
        node.payload = null;
        node.flags = 831;
        node.eventMask = 12520575;
        node.nextTime = -1;
        node.transform = null;
        node.counter = 0;
        node.children = null;
        node.childCount = 0;
        node.vars = new int[24];
        nodeCount++;
        // Setting state to -1 first makes the setState(0) call below count as a change, so the new
        // node receives its state-change event.
        node.state = -1;
        setState(node.id, 0);
        if (parentId != -1) {
            UiNode parent = nodes[findNodeIndex(parentId)];
            UiNode child = nodes[findNodeIndex(node.id)];
            child.parentId = parent.id;
            // The child array grows only when full; growArray is called with null for a parent's
            // first child.
            if (parent.children == null || parent.childCount >= parent.children.length) {
                parent.children = growIntArray(parent.children);
            }
            parent.children[parent.childCount] = child.id;
            parent.childCount++;
        }
        // The creation event fires only after the node is linked into its parent.
        fireNodeEvent(node.id, 1024);
        return node;
    }

    // anchor bits: 1 and 8 add half or all of the width, 2 and 0x20 half or all of the height
    private static int findNearestChild(int id, int x, int y, int anchor) {
        UiNode node;
        int originX = (node = nodes[findNodeIndex(id)]).transform[0] >> 7;
        int originY = node.transform[1] >> 7;
        // Distances are squared and kept in longs so large offsets cannot overflow; a child
        // exactly 2147483647 or more away is never picked, and with no children the result is -1.
        long bestDistance = 2147483647L;
        int nearest = -1;
        for (int i = 0; i < node.childCount; i++) {
            UiNode child;
            int childX = (child = nodes[findNodeIndex(node.children[i])]).x + layoutX(child.id, originX);
            int childY = child.y + layoutY(child.id, originY);
            if ((anchor & 1) != 0) {
                childX += child.width >> 1;
            }
            if ((anchor & 8) != 0) {
                childX += child.width;
            }
            if ((anchor & 2) != 0) {
                childY += child.height >> 1;
            }
            if ((anchor & 0x20) != 0) {
                childY += child.height;
            }
            long dx = childX - x;
            long dy = childY - y;
            long distance;
            if ((distance = dx * dx + dy * dy) < bestDistance) {
                bestDistance = distance;
                nearest = child.id;
            }
        }
        return nearest;
    }

    private static void setState(int id, int state) {
        if (id == -1) {
            return;
        }
        UiNode node;
        // State 4 is final: once a node reaches it, later state changes are ignored.
        if ((node = nodes[findNodeIndex(id)]).state == 4) {
            return;
        }
        if (node.state != state) {
            int oldState = node.state;
            if (state == 4) {
                fireNodeEvent(id, 2048);
            }
            if (state == 5) {
                fireNodeEvent(id, 524288);
            } else if (node.state == 5) {
                fireNodeEvent(id, 262144);
            }
            // Transitions into or out of state 3 fire none of the transition events below, but
            // still fire the generic change event at the end.
            if (state != 3 && node.state != 3) {
                if (node.state == 2) {
                    if (state == 0) {
                        fireNodeEvent(id, 32);
                    }
                } else if (node.state == 0) {
                    if (state == 1) {
                        fireNodeEvent(id, 4);
                    } else if (state == 2) {
                        fireNodeEvent(id, 16);
                    }
                } else if (node.state == 1) {
                    if (state == 0) {
                        fireNodeEvent(id, 8);
                    } else if (state == 2) {
                        fireNodeEvent(id, 16);
                    }
                }
            }
            // Entering state 2 moves the node forward among siblings of higher or equal priority
            // before the new state is stored.
            if (state == 2) {
                reorderInParent(node.id);
            }
            node.state = state;
            // The generic change event receives the old and new state through eventArgValues[0] and
            // eventArgValues[1], and fires only for visible nodes.
            if (isVisible(id)) {
                eventArgValues[0] = oldState;
                eventArgValues[1] = state;
                fireNodeEvent(id, 1048576);
            }
        }
    }

    private static int getState(int id) {
        if (id == -1) {
            return -1;
        }
        return nodes[findNodeIndex(id)].state;
    }

    private static int getParent(int id) {
        if (id == -1) {
            // Unlike the other getters, a missing node reports parent 0, which is the root id.
            return 0;
        }
        return nodes[findNodeIndex(id)].parentId;
    }

    private static int getX(int id) {
        if (id == -1) {
            return 0;
        }
        return nodes[findNodeIndex(id)].x;
    }

    private static int getY(int id) {
        if (id == -1) {
            return 0;
        }
        return nodes[findNodeIndex(id)].y;
    }

    private static int getWidth(int id) {
        if (id == -1) {
            return 0;
        }
        return nodes[findNodeIndex(id)].width;
    }

    private static int getHeight(int id) {
        if (id == -1) {
            return 0;
        }
        return nodes[findNodeIndex(id)].height;
    }

    // Mode 2 moves the focus by the key direction in args; the other modes give no layout override
    private static int resolveLayout(int id, int mode, int[] args) {
        if (id == -1) {
            return -1;
        }
        if (mode != 2) {
            return Integer.MIN_VALUE;
        }
        int stepX = args[0];
        int stepY = args[1];
        // Only the horizontal step is clamped to -1, 0 or 1; stepY keeps its raw sign and size.
        if (stepX > 0) {
            stepX = 1;
        } else if (stepX < 0) {
            stepX = -1;
        }
        if (peekEntry() == 2012 && id == 0) {
            return findSlot(29);
        }
        if (peekEntry() == 2008) {
            if (pageTurning) {
                return id;
            }
            if (pageNumber > 12 && stepX > 0) {
                return id;
            }
        }
        if (getValue(id, 1) == 1) {
            if (peekEntry() == 2008 && pagePhase == 2 || peekEntry() == 2005 && activeItem != -1) {
                return id;
            }
            int moveX = args[0];
            int moveY = args[1];
            boolean scrolled;
            // Property 21 picks how a scrollable node handles keys: 2 moves horizontally, 3
            // vertically, by property 32792 per press; any other value jumps to a reachable child.
            switch (getAttribute(id, 21)) {
                case 2:
                    if (moveX > 0) {
                        setTarget(id, getAnimX(id) - getAttribute(id, 32792), getAnimY(id));
                    } else if (moveX < 0) {
                        setTarget(id, getAnimX(id) + getAttribute(id, 32792), getAnimY(id));
                    }
                    scrolled = moveX != 0;
                    break;
                case 3:
                    if (moveY > 0) {
                        setTarget(id, getAnimX(id), getAnimY(id) - getAttribute(id, 32792));
                    } else if (moveY < 0) {
                        setTarget(id, getAnimX(id), getAnimY(id) + getAttribute(id, 32792));
                    }
                    scrolled = moveY != 0;
                    break;
                default: {
                    int target;
                    if ((target = findNodeAt(getProgress(id), moveX << 7, moveY << 7, false)) != -1 && hasChild(id, target)) {
                        alignNodeAt(target, getAttribute(id, 25), getAttribute(id, 26), getAttribute(id, 24));
                        scrolled = true;
                        break;
                    }
                    scrolled = false;
                    break;
                }
            }
            if (scrolled) {
                return id;
            }
        }
        if (stepY > 0 && peekEntry() == 2012 && gameMode == 3) {
            int size = getListSize(currentBand);
            int tag;
            int next;
            // On the last list entry, pressing down leaves the list for tag 100 when that node is
            // visible; tags of list entries start at 1001.
            if ((tag = getValue(id, 0)) >= size + 1001 - 1 && isVisible(next = findSlot(100))) {
                return next;
            }
        } else if (getValue(id, 0) == 260 && peekEntry() == 2005) {
            // The page is clamped to the existing entries, and the strip only slides 60 pixels
            // when the page really changed.
            int page = clamp(selectedMember + stepX, 0, collectFreeSlots(memberIcons) - 1);
            if (stepX != 0 && selectedMember != page) {
                setTarget(findSlot(260), getAnimX(scrollNode) - stepX * 60, 0);
            }
            selectedMember = page;
            if (args[1] == 0) {
                return id;
            }
        }
        if (getValue(id, 0) == 28 && peekEntry() == 2012) {
            if (stepY != 0) {
                currentTag = 29;
                return findSlot(29);
            }
            return id;
        } else if (getValue(id, 0) == 29 && peekEntry() == 2012) {
            if (stepY != 0 && formedBandCount > 1) {
                currentTag = 28;
                return findSlot(28);
            }
            return id;
        } else if (peekEntry() == 2002) {
            if (!inPlay && gameSessionStarted) {
                return id;
            }
            int keyX = args[0];
            int keyY = args[1];
            int direction = -1;
            if (keyX != 0 && (peekEntry() == 2008 && pagePhase == 2 || peekEntry() == 2005 && activeItem != -1)) {
                return id;
            }
            if (keyX != 0) {
                direction = keyX < 0 ? 0 : 1;
            } else if (keyY != 0) {
                direction = keyY < 0 ? 2 : 3;
            }
            int screen;
            // Key 19660801 is screen 300 with sub screen 1 packed as high and low 16 bits,
            // matching how blendTable rows are searched; screen 2005 uses sub screen from subScreen.
            int key = (screen = peekEntry()) == 2002 ? 19660801
                    : screen == 2005 ? 0x10000 | subScreen & 0xFFFF : -1;
            int row = -1;
            if (key != -1) {
                int keyScreen = key >> 16;
                short keySub = (short) key;
                int tag = currentTag;
                for (int i = 0; i < blendTable.length; i += 7) {
                    if (blendTable[i] == keyScreen && blendTable[i + 1] == keySub && blendTable[i + 2] == tag) {
                        row = i;
                        break;
                    }
                }
            }
            if (row == -1) {
                return id;
            }
            short target;
            // In the table, -2 means no focus override for that direction and -1 keeps the focus
            // where it is.
            if ((target = blendTable[row + 3 + direction]) == -2) {
                return Integer.MIN_VALUE;
            }
            if (target == -1) {
                return id;
            }
            if (peekEntry() == 2002 && (!canSelectItem(target + 1456 - 1) || target == 7 || target == 8 || target == 9)) {
                // Pick the visible child of the root that lies most in the pressed direction
                int bestDot = -1;
                int bestDistance = Integer.MAX_VALUE;
                int best = -1;
                int fromX = getX(id) + getWidth(id) / 2;
                int fromY = getY(id) + getHeight(id) / 2;
                int visited = 0;
                // Walks the root's children exactly once, wrapping with the modulo; with no
                // children the loop never runs.
                int candidate = nodes[findNodeIndex(0)].childCount > 0 ? nodes[findNodeIndex(0)].children[0] : -1;
                while (visited < nodes[findNodeIndex(0)].childCount) {
                    int left = getX(candidate);
                    int top = getY(candidate);
                    int width = getWidth(candidate);
                    int height = getHeight(candidate);
                    int centerX = left + width / 2;
                    int centerY = top + height / 2;
                    int dx = centerX - fromX;
                    int dy = centerY - fromY;
                    int distanceSq = dx * dx + dy * dy;
                    int dot = dx * keyX + dy * keyY;
                    if (isVisible(candidate) && dot > 0) {
                        int tag = getValue(candidate, 0);
                        // The first comparison divides by Integer.MAX_VALUE, giving a best score
                        // of 0, so any positive dot can win; distanceSq is never 0 here because dot
                        // > 0 needs a nonzero offset.
                        int bestScore = bestDot * 100 / bestDistance;
                        // Score is the cosine-like ratio dot over squared distance times 100; for
                        // example, dx 10, dy 0 pressing right gives 10*100/100 = 10.
                        int score = dot * 100 / distanceSq;
                        if (score > bestScore && candidate != id && (peekEntry() != 2002 || canSelectItem(tag + 1456
                                - 1) && tag != 7 && tag != 8 && tag != 9)) {
                            best = candidate;
                            bestDot = dot;
                            bestDistance = distanceSq;
                        }
                    }
                    int[] rootChildren = nodes[findNodeIndex(0)].children;
                    visited++;
                    candidate = rootChildren[visited % nodes[findNodeIndex(0)].childCount];
                }
                if (best != -1) {
                    currentTag = getValue(best, 0);
                }
            } else {
                currentTag = target;
            }
            return findSlot(currentTag);
        }
        return Integer.MIN_VALUE;
    }

    private static int layoutX(int id, int fallback) {
        int resolved;
        if ((resolved = resolveLayout(id, 0, null)) != Integer.MIN_VALUE) {
            fallback = resolved;
        }
        return fallback;
    }

    private static int layoutY(int id, int fallback) {
        int resolved;
        if ((resolved = resolveLayout(id, 1, null)) != Integer.MIN_VALUE) {
            fallback = resolved;
        }
        return fallback;
    }

    // Blends the current and previous position by the animation step
    private static int getAnimX(int id) {
        UiNode node;
        if ((node = nodes[findNodeIndex(id)]).transform == null) {
            return 0;
        }
        // textScrollMode runs 0..16 in 128ths: at step 16 the weight is 128 and the current position in
        // slot 0 is used in full, at step 0 the previous position in slot 2 is used.
        long weight = ((long) tickAccumulator << 7) / 16L;
        // The shift by 14 removes both the 7 bits of the weight and the 7 fraction bits of the
        // stored position; for example, 1280 (10.0) at full weight gives 10.
        return (int) (node.transform[0] * weight + node.transform[2] * (128L - weight) >> 14);
    }

    private static int getAnimY(int id) {
        UiNode node;
        if ((node = nodes[findNodeIndex(id)]).transform == null) {
            return 0;
        }
        long weight = ((long) tickAccumulator << 7) / 16L;
        return (int) (node.transform[1] * weight + node.transform[3] * (128L - weight) >> 14);
    }

    private static int sumAbsoluteX(int id, int x) {
        int parentId;
        for (; id != -1; id = parentId) {
            UiNode node = nodes[findNodeIndex(id)];
            int offset = 0;
            if (node.parentId != -1) {
                // The offset comes from the parent's animated position unless resolveLayout
                // returns an override for this node.
                offset = layoutX(node.id, getAnimX(node.parentId));
            }
            parentId = node.parentId;
            x = x + node.x + offset;
        }
        return x;
    }

    private static int sumAbsoluteY(int id, int y) {
        int parentId;
        for (; id != -1; id = parentId) {
            UiNode node = nodes[findNodeIndex(id)];
            int offset = 0;
            if (node.parentId != -1) {
                offset = layoutY(node.id, getAnimY(node.parentId));
            }
            parentId = node.parentId;
            y = y + node.y + offset;
        }
        return y;
    }

    private static void releaseNode(UiNode node) {
        if (node.children != null) {
            node.children = null;
        }
        if (node.types != null) {
            node.types = null;
            node.typeCount = 0;
        }
        if (node.vars != null) {
            node.vars = null;
        }
        if (node.transform != null) {
            node.transform = null;
        }
        if (node.name != null) {
            node.name = null;
        }
        node.free = true;
    }

    private static void setPendingFocus(int id) {
        pendingFocus = id;
        // Focus is applied at once only in focus mode 1 and when no modal node with flag 0x80 is
        // open; otherwise it stays pending.
        if (nodeFocusMode == 1 && pendingFocus != -1 && (modalNode == -1 || (nodes[findNodeIndex(modalNode)].flags & 0x80) == 0)) {
            setSelectedNode(pendingFocus);
        }
    }

    private static void resetNodes() {
        for (int i = 0; i < 250; i++) {
            releaseNode(nodes[i]);
        }
        freeSlotCount = 0;
        // Slots are pushed in descending order, so the first created node, the root, gets slot 0
        // and id 0.
        for (int i = 249; i >= 0; i--) {
            freeSlots[freeSlotCount] = i;
            freeSlotCount++;
        }
        nodeCount = 0;
        nextNodeId = 0;
        tickAccumulator = 0;
        UiNode root = createNode(0, -1);
        root.y = 0;
        root.x = 0;
        root.width = 240;
        root.height = 320;
        setNodeName(0, "ROOT");
        // Focus mode is switched to 1 only around the call, so clearing the pending focus applies
        // at once, then returns to 0.
        nodeFocusMode = 1;
        setPendingFocus(-1);
        nodeFocusMode = 0;
        enableFocusMode(1);
        modalNode = -1;
        setSelectedNode(0);
        selectedNode = 0;
        pendingFocus = -1;
    }

    private static void setNodeName(int id, String name) {
        nodes[findNodeIndex(id)].name = new StringBuffer().append(name).toString();
    }

    private static String getNodeName(int id) {
        return nodes[findNodeIndex(id)].name;
    }

    private static int cursorY;
    private static int lives2;
    private static int gameMode2;
    private static int anchorX;
    private static int ammo;
    private static int cursorX;
    private static int menuHeight;
    private static KeyBinding[] nodeKeyBindings;
    private static int actionCount;
    private static int childrenLeft;
    private static int childrenTop;
    private static int childrenRight;
    private static int childrenBottom;
    private static int scrollPos;
    private static int scrollStartPos;
    private static int scrollDuration;
    private static int scrollStartTime;
    private static int scrollDistance;
    private static int scrollVelocity;
    private static int momentumTime;
    private static String laidOutText;
    private static short[] lineTops = new short[800];
    private static int[] counters;
    private static String pendingHelpText;
    private static int[] actionFlags;
    private static int stageResult;
    private static int budget;
    private static short bulletSpeed;
    private static int[] indexes;
    private static int[] boneColor;
    private static int[] boneZ;
    private static int[] cardSlotB;
    private static int[] buttonPositions;
    private static int[] boxCoords;
    private static int jukeboxTrack;
    private static boolean jukeboxOn;
    private static int idleFrames;
    private static int holdFrames;
    private static byte jukeboxPresses;
    private static int currentCommand;
    private static int gameState;
    private static int chosenCardSlot;
    private static int aimOffset;
    private static int aimSlot;
    private static int activeItem;
    private static int pickedSlot;
    private static int formedBandCount;
    private static int currentBand;
    private static int activityChoice;
    private static int productState;
    private static int productCount;
    private static int[] mistY;
    private static int currentSlot;
    private static int dialogChoice;
    private static boolean isBusy;
    private static byte dialogState2;
    private static int dialogDelay;
    private static int eventMode;
    private static int[] eventTable;
    private static int[] eventStates;
    private static int eventIndex;
    private static int eventTarget;
    private static boolean fadeActive;
    private static boolean resultPending;
    private static boolean resumeFlag;

    // Returns attribute 35 of node id.
    private static int getVelocityY(int id) {
        UiNode node = nodes[findNodeIndex(id)];
        return node.transform[35];
    }

    // Switches the menu to mode 1 and reselects the current item.
    private static void enableFocusMode(int mode) {
        if (nodeFocusMode != 1) {
            int previous = nodeFocusMode;
            nodeFocusMode = 1;
            if (combo != -1) {
                selectMenu(combo);
            }
            else {
                selectMenu(0);
            }

            if (previous == 1) {
                selectMenu(-1);
            }
        }
    }

    // Sets the eventArgValues slot to the given value.
    private static void setEventArg(int index, int value) {
        eventArgValues[index] = value;
    }

    // Returns true if the node has an attributes array.
    private static boolean hasTransform(int id) {
        return nodes[findNodeIndex(id)].transform != null;
    }

    // Returns the first value of eventArgValues.
    private static int getEventArg(int i) {
        return eventArgValues[0];
    }

    // Handles event n on the node with the given id; events the node does not accept go to its parent.
    private static void fireNodeEvent(int id, int event) {
        // A node id of -1 ends the climb up the parent chain, so an event that no ancestor accepts
        // is dropped without effect.
        if (id == -1) return;
        UiNode node = nodes[findNodeIndex(id)];
        // The event goes to the nearest node, this one or an ancestor, whose eventMask shares at
        // least one bit with event. Only that node records times and runs the handlers below.
        if ((event & node.eventMask) == 0) {
            fireNodeEvent(node.parentId, event);
            return;
        }
        int bits = event;
        // Each of the low 24 bits of event that is set stamps the matching eventTimes slot with the
        // current tick. Bits above 23 are never recorded.
        for (int i = 0; i < 24; ++i) {
            if ((bits & 1) == 1) {
                node.vars[i] = elapsedTicks;
            }
            bits >>= 1;
        }
        if (event == 128) {
            node.transform[30] = getAnimX(id);
        }
        if (event == 4096) {
            node.transform[31] = getAnimY(id);
        }
        // This branch removes every queued action that belongs to this node. The entries after the
        // match shift down one place and keyBindingCount shrinks.
        if (event == 131072) {
            // remove node's actions
            for (int j = 0; j < keyBindingCount; ++j) {
                if (nodeKeyBindings[j].targetNode == id) {
                    --keyBindingCount;
                    for (int k = j; k < keyBindingCount; ++k) {
                        nodeKeyBindings[k].keyCode = nodeKeyBindings[k + 1].keyCode;
                        nodeKeyBindings[k].targetNode = nodeKeyBindings[k + 1].targetNode;
                        nodeKeyBindings[k].minTick = nodeKeyBindings[k + 1].minTick;
                        nodeKeyBindings[k].action = nodeKeyBindings[k + 1].action;
                    }
                    // After the shift, index j holds the entry that came after the removed one.
                    // Stepping back makes sure that entry is checked too, so adjacent matches are
                    // all removed.
                    --j;
                }
            }
        }
        int[] nodeTypes = node.types;
        int screen = peekEntry();
        idleFrames = 0;
        holdFrames = 0;
        // The second and third conditions together reduce to inPlay, so this branch runs only
        // while both gameSessionStarted and inPlay hold.
        if (event == 1
                && gameSessionStarted
                && (inPlay
                || !gameSessionStarted)) {
            int eventKey = getEventArg(0);
            int nodeType = nodeTypes[0];

            if (isValid(id)) {
                switch (screen) {
                    case 2005: {
                        if (isHintOpen()) {
                            return;
                        }
                        if (matchesKey(eventKey, 43) || matchesKey(eventKey, 43)) {
                            handleInput(4);
                            return;
                        }
                        if (matchesKey(eventKey, 196616)) {
                            handleInput(3);
                            return;
                        }
                        break;
                    }

                    case 2008: {
                        if (!matchesKey(eventKey, 44)
                                && !matchesKey(eventKey, 131083)) {
                            break;
                        }
                        if (isHintOpen()) {
                            return;
                        }
                        // Only choices from 1 to 13 are accepted; any other value leaves the
                        // dialog unchanged.
                        if (pageNumber < 1 || pageNumber > 13) {
                            return;
                        }

                        int choice = pageNumber;
                        if (choice != pageNumber
                                && choice + 10 != 100) {
                            return;
                        }
                        // Dialog state 2 closes the menu and moves to state 3, while state 4 moves
                        // back to state 1. Both set pageTurning.
                        if (pagePhase == 2) {
                            closeMenu();
                            clearItem(findSlot(100));
                            pagePhase = 3;
                            pageTurning = true;
                            return;
                        }
                        if (pagePhase == 4) {
                            pagePhase = 1;
                            pageTurning = true;
                        }

                        currentSlot = choice;
                        return;
                    }

                    default: {
                        break;
                    }
                }

                if (!isHintOpen()) {
                    handleKeyInput(eventKey);
                }

                if (screen != 2061) {
                    releaseHeldKey();
                }
            }
            return;
        }

        if (event == 2 && gameSessionStarted && (inPlay || !gameSessionStarted) && screen == 2061) {
            releaseHeldKey();
        }

        if (event == 64) {
            int value = nodeTypes[0];
            int eventKey = getEventArg(0);

            if (isHintOpen()) {
                handleDialogKey(3);
            }
            else if (id != 0 && !isHintOpen()) {
                int entry = peekEntry();
                if (entry == 2002) {
                    int command = selectedMenu;
                    if (!isHintOpen()) {
                        if (resumeFlag && 1 == getFocusMode()) {
                            resumeFlag = false;
                        }
                        else {
                            if (counters[13] > -1) {
                                closeMenu();
                            }

                            int button = command;
                            // Commands 7 and 8 reuse the handlers of buttons 1 and 3.
                            if (command == 7) {
                                button = 1;
                            }
                            else if (button == 8) {
                                button = 3;
                            }

                            // Item ids start at 1456 for button 1, so button 2 maps to 1457 and
                            // button 6 to 1461. Button 9 gets item 1464, but its case below never
                            // uses it.
                            int item = button + 1456 - 1;
                            boolean select = false;
                            switch (button) {
                                case 1:
                                case 7: {
                                    if (canSelectItem(item)) {
                                        playSoundEffect(31);
                                        replaceEntry(2005, false);
                                        select = true;
                                    }
                                    break;
                                }

                                case 2: {
                                    if (canSelectItem(item)) {
                                        playSoundEffect(32);
                                        replaceEntry(2012, false);
                                        select = true;
                                    }
                                    break;
                                }

                                case 3:
                                case 8: {
                                    if (canSelectItem(item)) {
                                        playSoundEffect(29);
                                        replaceEntry(2009, false);
                                        select = true;
                                    }
                                    break;
                                }

                                case 4: {
                                    if (canSelectItem(item)) {
                                        playSoundEffect(34);
                                        replaceEntry(2007, false);
                                        select = true;
                                    }
                                    break;
                                }

                                case 5: {
                                    if (canSelectItem(item)) {
                                        playSoundEffect(30);
                                        replaceEntry(2003, false);
                                        select = true;
                                    }
                                    break;
                                }

                                case 6: {
                                    if (canSelectItem(item)) {
                                        playSoundEffect(33);
                                        replaceEntry(2008, false);
                                        select = true;
                                    }
                                    break;
                                }

                                case 9: {
                                    // The cycle resets and returns to row 4 after formedBandCount + 2
                                    // presses.
                                    if (++jukeboxPresses == formedBandCount + 2) {
                                        jukeboxOn = false;
                                        stopMusic();
                                        jukeboxTrack = 4;
                                        jukeboxPresses = 0;
                                    }
                                    else if (!jukeboxOn) {
                                        jukeboxTrack = 4;
                                        jukeboxOn = true;
                                        playMusic(jukeboxTrack);
                                    }
                                    else {
                                        // step to the next row that one of the cards uses, or row 4
                                        boolean found = false;
                                        // Rows wrap modulo 25, and a row is accepted if any card
                                        // uses it or if it is row 4, so the loop ends within 25
                                        // steps. When formedBandCount is 0 the loop does not run and
                                        // jukeboxTrack stays as it was.
                                        while (!found && formedBandCount > 0) {
                                            jukeboxTrack = (jukeboxTrack + 1) % 25;
                                            for (int i = 0; i < formedBandCount; ++i) {
                                                int card = getSelectedCard(i);
                                                int row = lookupCardField(card, 16);
                                                if (!jukeboxOn) {
                                                    jukeboxTrack = 4;
                                                    jukeboxOn = true;
                                                    found = true;
                                                    playMusic(jukeboxTrack);
                                                    break;
                                                }
                                                if (jukeboxTrack == row || 4 == jukeboxTrack) {
                                                    jukeboxOn = true;
                                                    found = true;
                                                    playMusic(jukeboxTrack);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }

                                default: {
                                    break;
                                }
                            }

                            // if select item, play sound
                            if (select) {
                                playSoundEffect(1);
                            }

                            idleFrames = 0;
                        }
                    }
                }
                else if (entry == 2065) {
                    if (value == 1 && !matchesKey(eventKey, 131083)) {
                        handleScreenKey(entry, 4);
                    }
                }
                else if (entry == 2005) {
                    handleBandScreenSelect(value, id, eventKey);
                }
                else if (entry == 2012) {
                    handleCommand(value);
                }
                else if (entry == 2007) {
                    if (taskState == 1) {
                        if (productCount != 0) {
                            if (value >= 10
                                    && value <= 40) {
                                // Values 10 to 40 list the products in reverse order. With
                                // productCount 5, value 10 selects item 4 and value 14 selects
                                // item 0.
                                selectedTask = productCount - (value - 10) - 1;
                                setTaskState(2);
                            }
                        }
                    }
                    else if (taskState == 2 && value == 1) {
                        // taskData stores 6 ints per item, and slot 2 of each record is the one set
                        // here.
                        taskData[selectedTask * 6 + 2] = 1;
                        setTaskState(1);
                    }
                }
                else if (entry == 2009) {
                    if (resultPending) {
                        resultPending = false;
                    }
                    else if (value == 100) {
                        handleScreenKey(peekEntry(), 3);
                    }
                    else if (value == 101) {
                        handleScreenKey(peekEntry(), 4);
                    }
                    else if (0 == eventMode) {
                        eventIndex = value - 1;

                        // eventTable stores 4 ints per event, with the cost first. The shift by 2
                        // multiplies the index by 4, and this check keeps the read inside the
                        // table.
                        if (eventIndex << 2 < eventTable.length) {
                            int cost = eventTable[eventIndex << 2];
                            if (formedBandCount > 0
                                    && eventStates[eventIndex] == 0) {
                                // A purchase is allowed while the budget after the cost stays at
                                // -10000 or above, so the budget may go negative down to that
                                // floor.
                                if (money - cost >= -10000) {
                                    setScreen(1);
                                }
                                else {
                                    fadeActive = true;
                                    setScreen(3);
                                }
                            }
                            else {
                                fadeActive = false;
                                setScreen(3);
                            }
                        }
                    }
                    else if (2 == eventMode) {
                        setScreen(0);
                    }
                    else if (1 == eventMode
                            && value >= 20
                            && value < 20 + formedBandCount + 1) {
                        eventTarget = value - 20;
                        setScreen(2);
                    }
                }
                else if (entry == 2013) {
                    handleScreenKey(entry, 3);
                }
                else if (entry == 2066) {
                    handleScreenKey(entry, 3);
                }
                else if (entry == 2067) {
                    handleScreenKey(entry, 3);
                }
                else if (entry == 2062) {
                    handleScreenKey(entry, 3);
                }
                else if (entry == 2064) {
                    handleScreenKey(entry, 3);
                }
            }
        }

        if (event == 4) {
            int nodeType = nodeTypes[0];
            if (id != 0) {
                int entry = peekEntry();
                if (entry == 2002) {
                    selectMenu(nodeType);
                }
                else if (entry == 2005 && gameState == 5
                        && nodeType >= 1536
                        && nodeType < 1541) {
                    pointedCardSlot = nodeType - 1536;
                    int limit;
                    if ((limit = findEmptySlot(currentBand)) > 0
                            && nodeType >= limit + 1536) {
                        stageResult = 34;
                    }
                    else if (pointedCardSlot == chosenCardSlot) {
                        stageResult = 388;
                    }
                    else {
                        stageResult = 5;
                    }
                }
            }
        }

        if (event == 65536) {
            if (screen == 2005) {
                if (activeItem == -1
                        && counters[13] <= -1
                        && actionFlags[13] <= -1) {
                    if (gameState != 8
                            && nodeTypes[0] == 262) {
                        aimSlot = getEventArg(0);
                        // cardCursor is stored relative to 1280.
                        cardCursor = getValue(aimSlot, 0) - 1280;
                    }
                }
            }
            else if (screen == 2012) {
                int eventNode = getEventArg(0);
                int eventTag = getValue(eventNode, 0);
                // One value range picks the band (0 to 4) and another the activity (50 to
                // 59 maps to 0 to 9). Values outside both ranges change neither.
                if (eventTag >= 0 && eventTag < 5) {
                    currentBand = eventTag;
                }
                if (eventTag >= 50 && eventTag < 60) {
                    activityChoice = eventTag - 50;
                }
            }
            else if (screen == 2008) {
                int eventNode = getEventArg(0);
                if (pageFade <= 0) {
                    if (pagePhase == 4) {
                        // Dialog values are offset by 10, so value 11 becomes choice 1.
                        pageNumber = getValue(eventNode, 0) - 10;
                    }
                }
            }
        }

        if (event == 16) {
            int nodeType = nodeTypes[0];
            if (id != 0) {
                if (!isHintOpen() && peekEntry() == 2002) {
                    selectMenu(nodeType);
                }
            }
        }

        if (event == 32) {

            if (id != 0 && peekEntry() == 2002 && !isHintOpen()) {
                closeMenu();
            }
        }

        // Of the bits 128, 256 and 512, only 512 may be set, so an event that also carries bit 128
        // or 256 does not cancel the dialog here.
        if ((event & 0x380) == 512
                && screen == 2008) {
            currentSlot = -1;
            closeMenu();
            clearItem(findSlot(100));
        }
    }

    // Computes the node's bounds and sets its limits with the given margin.
    private static void setLimitsToChildBounds(int id, int margin) {
        computeBounds(id);
        int nodeHeight = getHeight(id);
        int nodeWidth = getWidth(id);
        // A negative measured extent is pushed outward by the margin, while any other value
        // becomes just the margin. For example, with margin = 4 and a width excess of -10, the limit
        // is -14.
        int topExcess = -childrenTop;
        int bottomExcess = nodeHeight - childrenBottom;
        int leftExcess = -childrenLeft;
        int rightExcess = nodeWidth - childrenRight;
        int minX = rightExcess < 0 ? rightExcess - margin : (-margin);
        int minY = bottomExcess < 0 ? bottomExcess - margin : (-margin);
        int maxX = leftExcess > 0 ? leftExcess + margin : margin;
        int maxY = topExcess > 0 ? topExcess + margin : margin;
        setLimits(id, minX, minY, maxX, maxY);
    }

    // Centers the sprite with the given id.
    private static void centerSprite(int id) {
        int minCenterX = Integer.MAX_VALUE;
        int maxCenterX = Integer.MIN_VALUE;
        int minCenterY = Integer.MAX_VALUE;
        int maxCenterY = Integer.MIN_VALUE;
        int visited = 0;
        // This loop scans the children for the smallest and largest center coordinates.
        int childId = (nodes[findNodeIndex(id)].childCount > 0) ? nodes[findNodeIndex(id)].children[0] : -1;
        while (visited < nodes[findNodeIndex(id)].childCount) {
            final int centerX = getX(childId) + (getWidth(childId) >> 1);
            final int centerY = getY(childId) + (getHeight(childId) >> 1);
            if (centerX < minCenterX) {
                minCenterX = centerX;
            }
            if (centerX > maxCenterX) {
                maxCenterX = centerX;
            }
            if (centerY < minCenterY) {
                minCenterY = centerY;
            }
            if (centerY > maxCenterY) {
                maxCenterY = centerY;
            }
            // The modulo makes the last step read children[0] in place of indexing past
            // childCount, and the loop condition then stops the scan.
            childId = nodes[findNodeIndex(id)].children[++visited % nodes[findNodeIndex(id)].childCount];
        }
        final int halfWidth = getWidth(id) >> 1;
        final int halfHeight = getHeight(id) >> 1;
        final int maxY = halfHeight - minCenterY;
        final int minY = halfHeight - maxCenterY;
        final int maxX = halfWidth - minCenterX;
        final int minX = halfWidth - maxCenterX;
        // Each limit is the distance from this node's center to the farthest child center on that
        // side, and a side with no excess gets 0. For example, with a half width of 50 and child
        // centers at x = 20 and 90, the limits are -40 on one side and 30 on the other.
        setLimits(id, (minX < 0) ? minX : 0, (minY < 0) ? minY : 0, (maxX > 0) ? maxX : 0, (maxY > 0) ? maxY : 0);
        setAttribute(id, 21, 1);
        setAttribute(id, 24, 3);
        setAttribute(id, 25, getWidth(id) >> 1);
        setAttribute(id, 26, getHeight(id) >> 1);
    }

    // Moves the parent of the sprite with the given id so that the sprite's anchor lies at the given position.
    private static void alignNodeAt(int id, int x, int y, int anchor) {
        UiNode node = nodes[findNodeIndex(id)];
        int adjustedX = layoutX(id, getAnimX(node.parentId));
        int adjustedY = layoutY(id, getAnimY(node.parentId));
        int pointX = node.x + adjustedX;
        int pointY = node.y + adjustedY;
        int width = getWidth(id);
        int height = getHeight(id);
        // the bits in 0xD pick the horizontal anchor, the bits in 0x32 the vertical one
        if ((anchor & 0xD) == 0x1) pointX += width >> 1;
        if ((anchor & 0xD) == 0x8) pointX += width;
        if ((anchor & 0x32) == 0x2) pointY += height >> 1;
        if ((anchor & 0x32) == 0x20) pointY += height;
        // The parent moves by the distance between the wanted point (x, y) and the anchor point
        // the sprite has now.
        setTarget(node.parentId, adjustedX + (x - pointX), adjustedY + (y - pointY));
    }

    // Returns true if scrolling is currently taking place.
    private static boolean isScrollActive() {
        boolean scrolling = false;
        // Scrolling counts as active until scrollStartTime + scrollDuration ticks have passed.
        // When scrollDuration is 0 it is never active.
        if (scrollStartTime + scrollDuration > elapsedTicks) {
            scrolling = true;
        }
        return scrolling;
    }

    // Start scrolling
    private static void startScroll(int duration, int amount) {
        // An eased scroll starts from the current position, and scrollDistance is measured in the
        // same units as textScrollPos.
        scrollStartPos = textScrollPos;
        scrollStartTime = elapsedTicks;
        scrollDistance = amount;
        scrollDuration = duration;
        scrollVelocity = 0;
    }

    /**
     * Adds momentum to the scroll. Setting scrollDistance to 0 keeps the non-eased path of
     * updateScroll from jumping once momentum has run out.
     */
    private static void addScroll(int impulse) {
        scrollVelocity += impulse;
        scrollDistance = 0;
    }

    private static void clampScroll() {
        // textScrollPos is kept between 0 and the last lineTops entry shifted left by 10, so it
        // uses 1024 units for each lineTops unit.
        if (textScrollPos < 0) {
            textScrollPos = 0;
            return;
        }
        if (pageCount > 0
                && textScrollPos > lineTops[pageCount - 1] << 10) {
            textScrollPos = lineTops[pageCount - 1] << 10;
        }
    }

    private static void updateScroll() {
        if (laidOutText == null) {
            return;
        }
        if (scrollStartTime + scrollDuration > elapsedTicks
                && scrollDuration != 0) {
            // ease in and out over the scroll duration
            int offset = elapsedTicks - scrollStartTime - (scrollDuration >> 1);
            int abs = offset < 0 ? -offset : offset;
            int remaining = (scrollDuration >> 1) - abs;
            int eased = (scrollDuration >> 1) - remaining * remaining / (scrollDuration >> 1);
            if (offset < 0) {
                eased = -eased;
            }
            textScrollPos = scrollStartPos + (eased + (scrollDuration >> 1)) * scrollDistance / scrollDuration;
            return;
        }
        if (scrollVelocity != 0) {
            // Momentum is applied once for each 10 units of momentumTime gathered through frameDelta.
            momentumTime += frameDelta;
            while (momentumTime > 10) {
                scrollStartPos = textScrollPos += scrollVelocity;
                // Each step keeps 920/1024 of the speed, about 0.9, so 1000 becomes 898. Speeds
                // below 10 in magnitude snap to 0, which ends the momentum.
                scrollVelocity = scrollVelocity * 920 >> 10;
                if (scrollVelocity > -10
                        && scrollVelocity < 10) {
                    scrollVelocity = 0;
                }
                clampScroll();
                momentumTime -= 10;
            }
        }
        else {
            textScrollPos = scrollStartPos + scrollDistance;
        }
        clampScroll();
        // Page i covers lineTops[i] up to lineTops[i+1], so the table needs pageCount + 1
        // ascending entries. If no page matches, pageIndex keeps its old value.
        for (int i = 0; i < pageCount; ++i) {
            if (lineTops[i] <= textScrollPos >> 10
                    && lineTops[i + 1] > textScrollPos >> 10) {
                pageIndex = i;
                return;
            }
        }
    }

    private static void setScrollTarget(int value, boolean setPending) {
        // textScrollMode is always set, but pendingCount is updated only when setPending is true.
        if (setPending) {
            pendingCount = value;
        }
        textScrollMode = value;
    }

    private static int[] itemStates = new int[5];
    private static int[] horizontalShuffles;
    private static short[] textRuns = new short[4800];
    private static short[] textImages = new short[200];
    private static int textRunLength;
    private static int iconCount;
    private static int layoutMaxHeight;
    private static int totalTextHeight;
    private static int layoutStartFrame;
    private static int lastLayoutStartFrame;
    private static int stopLine;
    private static int linesPerBox;
    private static int maxScrollLine;
    private static int lastLayoutFontId;
    private static int lastLayoutWidth;
    private static int lastLayoutHeight;
    private static String lastLayoutText;
    private static boolean lastLayoutCentered;
    private static int savedTextBoxX;
    private static int savedTextBoxY;
    private static int savedTextBoxWidth;
    private static int savedTextBoxHeight;
    private static int savedTextDrawX;
    private static int savedTextDrawY;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int textDrawX;
    private static int textDrawY;
    private static int maxLineWidth;
    private static int areaFontId;
    private static boolean layoutDone;
    private static short[][] spriteTables;
    private static boolean needsRedraw;
    private static boolean busy;
    private static boolean musicOn;
    private static int[] menuSprites;
    private static int elapsedSinceStart;
    private static short[] shortTable;
    private static int difficulty;
    private static int elapsedTotal;
    private static int gigElapsedMs;
    private static int creditCount2;

    /**
     * Lays out text into word runs, control entries and image entries for drawMessage. Runs are
     * six shorts in textRuns (start, length, x, y, width, height); negative entries are single
     * font or colour codes; images are four shorts in textImages (id, x, y, height). lineTops
     * collects the top y of each line, with line 0 at 0.
     */
    private static void layoutMessage(int startFrame, int fontId, String text, int maxWidth, int maxHeight, boolean save, boolean centered) {
        pageIndex = 0;
        lineCount = 0;
        textScrollPos = 0;
        startScroll(0, 0);
        int startTime = (int) System.currentTimeMillis();
        layoutDone = false;
        // Only a saving call records its arguments, so the same layout can be built again later
        // from these fields.
        if (save) {
            lastLayoutStartFrame = startFrame;
            lastLayoutFontId = fontId;
            lastLayoutWidth = maxWidth;
            lastLayoutHeight = maxHeight;
            lastLayoutText = text;
            lastLayoutCentered = centered;
        }
        layoutStartFrame = startFrame;
        laidOutText = null;
        laidOutText = text;
        layoutMaxHeight = maxHeight;
        textRunLength = 0;
        pageCount = 0;
        maxLineWidth = 0;
        stopLine = -1;
        int runIdx = 0;
        int textPos = 0;
        int itemX = 0;
        int naturalY = 0;
        // fontH and spaceW follow the current font and are refreshed by every font code in the
        // text.
        int fontH = getFontHeight(fontId);
        int spaceW = getTextWidth(fontId, " ");
        int lineHeight = 0;
        // Alignment modes are 0 left, 1 right and 2 centred; a centred call starts in mode 2.
        int alignMode = centered ? 2 : 0;
        lineTops[0] = 0;
        int lineIdx = 1;
        int penX = 0;
        int rightLimit = maxWidth;
        int iconIdx = 0;
        int leftMargin = 0;
        int winMaxWidth = maxWidth;
        // floatBottom stays -1 while no image is floating beside the text; otherwise it is the y
        // where the float ends.
        int floatBottom = -1;
        int iconAlignY = 0;
        int iconAlignX = 0;
        int wordWidth = 0;
        int runAlignY = 0;
        boolean alignChanged = false;
        int runAlignX = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = alignMode;
        int len = text.length();
        while (textPos < len) {
            // keep the screen updated while a long text is being laid out
            if ((!gameSessionStarted || !inPlay && gameSessionStarted) && (int) (System.currentTimeMillis() - startTime) > 250) {
                layoutInProgress = true;
                flushFrame();
                startTime = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(textPos);
            textPos++;
            boolean linebreak = false;
            boolean explicitBreak = false;
            switch (ch) {
                case 10:
                    // A newline under a float makes sure the next line does not start higher than
                    // the bottom of that float.
                    if (naturalY < floatBottom - lineHeight) {
                        naturalY = floatBottom - lineHeight;
                    }
                    floatBottom = -1;
                    linebreak = true;
                    explicitBreak = true;
                    break;
                case 19:
                case 25:
                case 27:
                case 28: {
                    // control code followed by a decimal number and ':'
                    int cmdStart = textPos - 1;
                    int value = 0;
                    // The number must end with ':'; if it does not, charAt runs past the end of
                    // the text and throws.
                    for (; text.charAt(textPos) != ':'; textPos++) {
                        value = value * 10 + (text.charAt(textPos) - 48);
                    }
                    textPos++;
                    // Codes 25 and 28 are images; 27 is a colour and 19 is a font.
                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            // Colour codes are stored as -(value + 16384), so drawMessage can tell
                            // them from font codes below 16383. For example, colour 2 is stored as
                            // -16386.
                            textRuns[runIdx++] = (short) -(value + 1 + 16383);
                            break;
                        }
                        // Font codes are stored as -(value + 1), so font 0 becomes -1 and never
                        // collides with a run start of 0 or more.
                        textRuns[runIdx++] = (short) -(value + 1);
                        fontId = mapChannel(value);
                        spaceW = getTextWidth(fontId, " ");
                        fontH = getFontHeight(fontId);
                        // At the start of a line the line height follows the new font and not the
                        // previous one.
                        if (penX == lineStartX) {
                            lineHeight = fontH;
                        }
                        break;
                    }
                    int size = inlineIconSize(value);
                    // inlineIconSize returns width in the upper 16 bits and height in the lower 16.
                    int imageW = (size >> 16) & 65535;
                    int imageH = size & 65535;
                    if (ch == '\u0019') {
                        // image inside the line
                        itemX = penX;
                        // An image that does not fit wraps to the next line, but only if it would
                        // fit on an empty line; otherwise it overflows so the loop cannot repeat
                        // forever.
                        if ((penX += imageW) > rightLimit && maxWidth >= imageW) {
                            // textPos goes back to the control code so that the image is read
                            // again on the new line.
                            textPos = cmdStart;
                            linebreak = true;
                            penX -= imageW;
                            break;
                        }
                        textImages[iconIdx++] = (short) value;
                        textImages[iconIdx++] = (short) itemX;
                        textImages[iconIdx++] = (short) naturalY;
                        textImages[iconIdx++] = (short) imageH;
                        if (lineHeight < imageH) {
                            lineHeight = imageH;
                        }
                        lineEndX = penX;
                        if (textPos == len) {
                            linebreak = true;
                        }
                        break;
                    }
                    // A floating image can only start at the very beginning of a line; otherwise
                    // the line is broken and the code is read again on the next one.
                    if (penX == 0) {
                        // image the text flows around
                        switch (alignMode) {
                            case 0:
                                itemX = 0;
                                // A left float moves the text start of the following lines to the
                                // right of the image.
                                leftMargin = imageW;
                                penX = imageW;
                                break;
                            case 1: {
                                int right = maxWidth - imageW;
                                itemX = right;
                                winMaxWidth = right;
                                rightLimit = right;
                                break;
                            }
                            case 2:
                                // A centred image sits alone on its line, and extra line marks are
                                // added every fontH pixels down its height, so scrolling can stop
                                // inside it.
                                itemX = (maxWidth - imageW) / 2;
                                lineHeight = imageH;
                                linebreak = true;
                                explicitBreak = true;
                                for (int markY = fontH; markY < imageH; markY += fontH) {
                                    lineTops[lineIdx] = (short) (naturalY + markY);
                                    lineIdx++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStartX = penX;
                        floatBottom = naturalY + imageH + 2;
                        textImages[iconIdx++] = (short) value;
                        textImages[iconIdx++] = (short) itemX;
                        textImages[iconIdx++] = (short) naturalY;
                        textImages[iconIdx++] = (short) imageH;
                        // The new image must not be shifted by the alignment pass of lines that
                        // are already finished.
                        iconAlignY = iconIdx;
                        iconAlignX = iconIdx;
                        break;
                    }
                    linebreak = true;
                    explicitBreak = true;
                    textPos = cmdStart;
                    break;
                }
                case 20:
                case 21:
                case 22:
                    alignChanged = true;
                    // Codes 20, 21 and 22 select alignment 0, 1 and 2 for the text that follows.
                    nextAlign = ch - 20;
                    // A switch away from right or centred alignment ends the current line only if
                    // that line already holds content.
                    if (centered && alignMode == 1 && nextAlign == 0 && penX > lineStartX) {
                        linebreak = true;
                    }
                    if (alignMode == 2 && nextAlign != 2 && penX > lineStartX) {
                        linebreak = true;
                    }
                    break;
                case 32:
                    // Leading spaces on a line take no width, and repeated spaces count as one.
                    if (penX > lineStartX) {
                        penX += spaceW;
                    }
                    for (; textPos < len && text.charAt(textPos) == ' '; textPos++) {}
                    break;
                default: {
                    textPos--;
                    int wStart = textPos;
                    int lastBreak = -1;
                    int availW = rightLimit - penX;
                    boolean breakAfter = false;
                    int availMaxW = winMaxWidth - leftMargin;
                    // Each pass of this loop tries to extend the word to the next separator.
                    // lastBreak remembers the last point that still fits.
                    for (; textPos <= len; textPos++) {
                        int c = textPos == len ? -1 : text.charAt(textPos);
                        if (c == 32 || c == 10 || c == 9 || c >= 19 && c <= 28 || c == -1) {
                            int curWidth = getTextWidth(fontId, text.substring(wStart, textPos));
                            if (curWidth > availW) {
                                if (lastBreak >= 0) {
                                    textPos = lastBreak;
                                    // If the overflow happens at a space and the rest would fit on
                                    // a fresh line, the line breaks after the part that fits.
                                    if (c == 32 && curWidth - wordWidth < availMaxW) {
                                        breakAfter = true;
                                    }
                                    break;
                                }
                                // A word that fits an empty line moves to the next line whole
                                // instead of being cut.
                                if (availW < availMaxW && curWidth < availMaxW) {
                                    textPos = wStart;
                                    linebreak = true;
                                    break;
                                }
                                // the word is wider than a line: cut it where it still fits
                                textPos = wStart + 1;
                                int partWidth;
                                int fitWidth = partWidth = getTextWidth(fontId, text.substring(wStart, textPos));
                                // The loop grows the part one character at a time until it passes
                                // the available width; the decrement below takes off the character
                                // that overflowed.
                                for (; partWidth <= availW; partWidth = getTextWidth(fontId, text.substring(wStart, textPos))) {
                                    textPos++;
                                    fitWidth = partWidth;
                                }
                                wordWidth = fitWidth;
                                // If not even one character fits, the line breaks when a fresh
                                // line would help; otherwise one character is placed anyway, so
                                // every pass moves forward.
                                if (wStart == --textPos) {
                                    if (partWidth < availMaxW) {
                                        linebreak = true;
                                        break;
                                    }
                                    textPos++;
                                    wordWidth = getTextWidth(fontId, text.substring(wStart, textPos));
                                }
                                break;
                            }
                            lastBreak = textPos;
                            wordWidth = curWidth;
                            if (c != 32) {
                                // Trailing spaces before a newline, tab or control code are not
                                // counted in the run width.
                                for (; text.charAt(textPos - 1) == ' '; textPos--) {}
                                int trimmedWidth = 0;
                                if (textPos > wStart) {
                                    trimmedWidth = getTextWidth(fontId, text.substring(wStart, textPos));
                                }
                                wordWidth = trimmedWidth;
                                break;
                            }
                        }
                    }
                    if (!linebreak) {
                        itemX = penX;
                        lineEndX = penX += wordWidth;
                        textRuns[runIdx++] = (short) wStart;
                        textRuns[runIdx++] = (short) (textPos - wStart);
                        textRuns[runIdx++] = (short) itemX;
                        textRuns[runIdx++] = (short) naturalY;
                        textRuns[runIdx++] = (short) wordWidth;
                        textRuns[runIdx++] = (short) fontH;
                        if (breakAfter) {
                            linebreak = true;
                        }
                        if (lineHeight < fontH) {
                            lineHeight = fontH;
                        }
                    }
                    break;
                }
            }
            if (textPos == len) {
                linebreak = true;
            }
            if (alignChanged || linebreak) {
                if (maxLineWidth < penX) {
                    maxLineWidth = penX;
                }
                if (alignMode != 0) {
                    // shift the finished part of the line for right or centred alignment
                    int shift = rightLimit - lineEndX;
                    if (alignMode == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (runAlignX < runIdx) {
                        // Negative control entries are one short long and have no x, so they are
                        // skipped one by one.
                        if (textRuns[runAlignX] >= 0) {
                            textRuns[runAlignX + 2] += shift;
                            runAlignX += 6;
                            continue;
                        }
                        runAlignX++;
                    }
                    for (; iconAlignX < iconIdx; iconAlignX += 4) {
                        textImages[iconAlignX + 1] += shift;
                    }
                    if (alignMode == 1) {
                        maxLineWidth = rightLimit;
                        penX = lineStartX;
                        // After a right-aligned part, left text on the same line may only fill the
                        // space to the left of it.
                        rightLimit = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        penX = lineEndX;
                    } else {
                        penX = lineStartX;
                        // After a centred part, text that follows is limited by taking away the
                        // width already used.
                        rightLimit -= lineEndX;
                    }
                } else {
                    // A left-aligned line needs no shift; the markers simply move past it.
                    runAlignX = runIdx;
                    iconAlignX = iconIdx;
                }
                lineStartX = penX;
                alignChanged = false;
                alignMode = nextAlign;
            }
            if (linebreak) {
                // centre the items of the line vertically
                while (runAlignY < runIdx) {
                    if (textRuns[runAlignY] >= 0) {
                        textRuns[runAlignY + 3] += (lineHeight - textRuns[runAlignY + 5]) / 2;
                        runAlignY += 6;
                        continue;
                    }
                    runAlignY++;
                }
                for (; iconAlignY < iconIdx; iconAlignY += 4) {
                    textImages[iconAlignY + 2] += (lineHeight - textImages[iconAlignY + 3]) / 2;
                }
                naturalY += lineHeight;
                lineHeight = fontH;
                // Once the line is below a float, the full width comes back; until then the
                // float's margins stay in place.
                if (naturalY > floatBottom) {
                    penX = 0;
                    rightLimit = maxWidth;
                    leftMargin = 0;
                    winMaxWidth = maxWidth;
                } else {
                    penX = leftMargin;
                    rightLimit = winMaxWidth;
                }
                lineStartX = penX;
                lineEndX = penX;
                lineTops[lineIdx] = (short) naturalY;
                lineIdx++;
            }
        }
        // Lines are added until the text reaches past the last float, so the image is never cut
        // off at the bottom.
        while (naturalY <= floatBottom) {
            naturalY += fontH;
            lineTops[lineIdx] = (short) naturalY;
            lineIdx++;
        }
        totalTextHeight = naturalY;
        textRunLength = runIdx;
        iconCount = iconIdx;
        lineCount = lineIdx;
        // This finds the first line from which the rest of the text fits in maxHeight. That line
        // is the last scroll stop, and pageCount stores it.
        while (lineIdx > 1) {
            lineIdx--;
            if (lineTops[lineCount - 1] - lineTops[lineIdx - 1] > maxHeight) {
                lineIdx++;
                break;
            }
        }
        pageCount = lineIdx;
        // drawMessage draws nothing until this flag shows the layout is finished.
        layoutDone = true;
        layoutInProgress = false;
    }

    /**
     * Draws the laid-out text, clipped to the text area. scrollY is capped so the last page lines
     * up with the bottom of the area.
     */
    private static void drawMessage(int fontId, int x, int y, int scrollY) {
        if (!layoutDone) {
            return;
        }
        int color = graphics.getColor();
        int baseFont = fontId;
        int runIdx = 0;
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        int clipEndX = savedClipX + savedClipWidth;
        int clipEndY = savedClipY + savedClipHeight;
        int top = y - 1;
        int areaBottom = top + textBoxHeight - ((textDrawY - textBoxY) << 1) + 2;
        int startClipX = savedClipX < 0 ? 0 : savedClipX;
        int startClipY = top > savedClipY ? top : savedClipY;
        // The clip is limited to the 240 pixel wide screen and to the bottom of the text area.
        setClipRect(startClipX, startClipY, (240 < clipEndX ? 240 : clipEndX) - startClipX, (areaBottom < clipEndY ? areaBottom : clipEndY) - startClipY);
        int offset = scrollY;
        // With an active slot, drawing stops at that line's y; otherwise it stops one pixel below
        // the visible height.
        int limit = stopLine >= 0 ? lineTops[stopLine] : layoutMaxHeight + 1;
        int overflow;
        if ((overflow = totalTextHeight - layoutMaxHeight) > 0 && scrollY > overflow) {
            offset = overflow;
        }
        while (runIdx < textRunLength) {
            if (textRuns[runIdx] < 0) {
                // negative entries switch the font or the colour
                int code = -textRuns[runIdx] - 1;
                if (code < 16383) {
                    fontId = code == 0 ? baseFont : mapChannel(code);
                } else {
                    code -= 16383;
                    int newColor;
                    switch (code) {
                        case 0:
                            // Colour 0 goes back to the colour that was set on entry.
                            newColor = color;
                            break;
                        case 1:
                            newColor = 16777215;
                            break;
                        case 2:
                            newColor = 0;
                            break;
                        case 3:
                            newColor = 16777215;
                            break;
                        case 4:
                            newColor = 0;
                            break;
                        case 5:
                            newColor = 16777215;
                            break;
                        case 6:
                            newColor = 8947848;
                            break;
                        case 7:
                            newColor = 16745472;
                            break;
                        case 8:
                            newColor = 16711680;
                            break;
                        default:
                            newColor = 16777215;
                            break;
                    }
                    graphics.setColor(newColor);
                }
                runIdx++;
                continue;
            }
            int runY = textRuns[runIdx + 3] - offset;
            // Runs are stored in order of y, so the first run past the limit ends the loop.
            if (runY >= limit) {
                break;
            }
            // A run is drawn if any part of its height is visible. A run below the visible area
            // ends the loop, but one above it is skipped.
            if (runY > -textRuns[runIdx + 5] && runY <= layoutMaxHeight) {
                int screenY = runY + y;
                int screenX = x + textRuns[runIdx + 2];
                short start = textRuns[runIdx];
                drawText(fontId, laidOutText.substring(start, start + textRuns[runIdx + 1]), screenX, screenY, 20);
            } else if (runY >= 0) {
                break;
            }
            runIdx += 6;
        }
        int iconY;
        for (int iconIdx = 0; iconIdx < iconCount && (iconY = textImages[iconIdx + 2] - offset) < limit; iconIdx += 4) {
            if (iconY >= -textImages[iconIdx + 3] && iconY < layoutMaxHeight) {
                int iconX = x + textImages[iconIdx + 1];
                short kind = textImages[iconIdx];
                int iconDrawY = iconY + y;
                int entry = peekEntry();
                // Live values for the icons are only drawn while active and not busy, and never
                // for entry 2002.
                if (gameSessionStarted && !busy && peekEntry() != 2002) {
                    int amount = 0;
                    switch (kind) {
                        case 1: {
                            int iconFont = getValueFont();
                            int value = 0;
                            if (entry != 2062 && (peekEntry() != 2012 || activityChoice != 5)) {
                                if (entry != 2064 && (peekEntry() != 2012 || activityChoice < 0 || activityChoice > 4)) {
                                    if (entry == 2066 || peekEntry() == 2012 && activityChoice == 6) {
                                        // Amounts use 12-bit fixed point: 5*x*10 >> 12 scales x by
                                        // 50/4096.
                                        value = 5 * getTakeQuality() * 10 >> 12;
                                    }
                                } else {
                                    value = (5 * nonNegativeCash() * 10 >> 12) + (5 * creditCount * 10 >> 12);
                                }
                            } else {
                                value = 5 * getSongProgress() * 10 >> 12;
                            }
                            // Icon values grow with getProgressFraction, which is also 12-bit
                            // fixed point.
                            int scaled = value * getProgressFraction(200, 800) >> 12;
                            int rowH = max(10, getFontHeight(iconFont));
                            drawFrame(getSoundId(iconFont), iconX, iconDrawY + (rowH >> 1), 6, 0);
                            drawText(iconFont, formatTenths(scaled), iconX + (getTextWidth(3, "888") + 10), iconDrawY + ((rowH - getFontHeight(iconFont)) >> 1), 24);
                            break;
                        }
                        case 2: {
                            int seconds = 0;
                            int iconFont = getValueFont();
                            if (entry == 2062) {
                                seconds = songElapsedMs / 1000;
                            }
                            if (entry == 2064) {
                                seconds = gigElapsedMs / 1000;
                            }
                            if (entry == 2066 || entry == 2067) {
                                seconds = elapsedTotal / 1000;
                            }
                            int scaled = seconds * getProgressFraction(1000, 800) >> 12;
                            drawText(iconFont, replacePlaceholder(stringTable[468], new StringBuffer().append(scaled).toString(), 1), iconX, iconDrawY, 20);
                            break;
                        }
                        case 3:
                            drawFrame(2056, iconX, iconDrawY, 20, 0);
                            break;
                        case 4:
                            drawFrame(2055, iconX, iconDrawY, 20, 0);
                            break;
                        case 5:
                            drawFrame(2058, iconX, iconDrawY, 20, 0);
                            break;
                        case 6:
                            drawFrame(2057, iconX, iconDrawY, 20, 0);
                            break;
                        case 7:
                            drawFrame(2059, iconX, iconDrawY, 20, 0);
                            break;
                        case 8: {
                            int iconFont = getValueFont();
                            if (entry != 2064 && (peekEntry() != 2012 || activityChoice < 0 || activityChoice > 4)) {
                                if (entry == 2066 || entry == 2067 || peekEntry() == 2012 && activityChoice == 6) {
                                    amount = difficulty * getProgressFraction(2000, 800) >> 12;
                                }
                            } else {
                                amount = computeScore() * getProgressFraction(200, 800) >> 12;
                            }
                            int textWidth = getTextWidth(iconFont, formatSigned(amount));
                            // Anchor 17 centres the text horizontally, so half the width is added
                            // to put its centre at iconX plus half the width.
                            drawText(iconFont, formatSigned(amount), iconX + textWidth / 2, iconDrawY, 17);
                            break;
                        }
                        case 9:
                            drawFrame(2060, iconX, iconDrawY, 20, 0);
                            break;
                        case 10:
                            drawFrame(2062, iconX + 17, iconDrawY, 20, 0);
                            break;
                        case 11:
                            drawFrame(2061, iconX, iconDrawY, 20, 0);
                            break;
                        case 12: {
                            // row of frames across the text area
                            int stripX = textBoxX;
                            int stripWidth = textBoxWidth;
                            int margin = getMenuMargin(4);
                            // The row is clipped to the inner width. Afterwards the clip is reset
                            // to the full 240x320 screen, not to the clip saved earlier.
                            setClipRect(stripX, 0, stripWidth - margin, 320);
                            for (int offsetX = margin; offsetX < stripWidth - margin; offsetX += 35) {
                                drawFrame(entry == 2008 ? 2297 : 1498, stripX + offsetX, iconDrawY, 6, 0);
                            }
                            setClipRect(0, 0, 240, 320);
                            break;
                        }
                        case 13:
                            drawFrame(2062, iconX, iconDrawY, 20, 0);
                            break;
                        case 14: {
                            int iconFont = getValueFont();
                            String str = formatTenths(5 * creditCount * 10 >> 12);
                            int rowH = max(10, getFontHeight(iconFont));
                            drawFrame(getSoundId(iconFont), iconX, iconDrawY + (rowH >> 1), 6, 0);
                            drawText(iconFont, str, iconX + (getTextWidth(3, "888") + 10), iconDrawY, 24);
                            break;
                        }
                        case 15: {
                            int iconFont = getValueFont();
                            String str = formatTenths(5 * nonNegativeCash() * 10 >> 12);
                            int rowH = max(10, getFontHeight(iconFont));
                            drawFrame(getSoundId(iconFont), iconX, iconDrawY + (rowH >> 1), 6, 0);
                            drawText(iconFont, str, iconX + (getTextWidth(3, "888") + 10), iconDrawY, 24);
                            break;
                        }
                        case 16: {
                            int iconFont = getValueFont();
                            int total = scaledTotal();
                            drawText(iconFont, new StringBuffer().append(total).toString(), iconX, iconDrawY, 20);
                            break;
                        }
                        default:
                            break;
                    }
                }
            } else if (iconY >= 0) {
                break;
            }
        }
        // The caller's clip and colour are put back, even if codes in the text changed them.
        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        graphics.setColor(color);
    }

    /**
     * Lays out text inside a box with padX/padY padding and sets the page and scroll values. Bits 1
     * and 2 of align control horizontal placement and bits 4 and 8 control vertical placement.
     * When save is true the results are also saved.
     */
    private static void setTextArea(int fontId, String text, int areaLeft, int areaTop, int maxWidth, int maxHeight, int padX, int padY, int align, boolean save) {
        int innerHeight = maxHeight - (padY << 1);
        int innerWidth = maxWidth - (padX << 1);
        // Two pixels are taken off the width as a margin for the centred layout.
        layoutMessage(-1, fontId, text, innerWidth - 2, innerHeight, save, true);
        linesPerBox = innerHeight / getFontHeight(fontId);
        if (linesPerBox < 1) {
            linesPerBox = 1;
        }
        // count the pages
        textPageCount = 1;
        for (int i = 1; i < lineCount; i++) {
            // A new page starts at the line before the one that would overflow the height, so
            // pages overlap by one line.
            if (lineTops[i] - lineTops[pageIndex] >= layoutMaxHeight) {
                pageIndex = i - 1;
                textPageCount++;
            }
        }
        maxScrollLine = pageCount - 1;
        textBoxX = areaLeft + padX;
        textBoxY = areaTop + padY;
        textBoxWidth = maxWidth - (padX << 1);
        textBoxHeight = maxHeight - (padY << 1);
        textDrawX = textBoxX;
        textDrawY = textBoxY;
        int textHeight = totalTextHeight;
        if (textHeight < textBoxHeight) {
            // Text shorter than the area is centred vertically in it.
            textDrawY += (textBoxHeight - textHeight) >> 1;
        }
        if (align != 0) {
            // Vertical alignment only applies when the text fits on one page.
            if (textPageCount == 1) {
                int spareY = maxHeight - (padY << 1) - textHeight;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    textBoxY += spareY >> 1;
                    textBoxHeight -= spareY;
                } else if ((align & 4) != 0) {
                    textBoxY = textDrawY = textBoxY + textBoxHeight - textHeight;
                    textBoxHeight = textHeight;
                } else if ((align & 8) != 0) {
                    textDrawY = textBoxY;
                    textBoxHeight = textHeight;
                }
            }
            int spareX = maxWidth - (padX << 1) - maxLineWidth;
            if ((align & 1) != 0 && (align & 2) != 0) {
                textBoxX += spareX >> 1;
                textBoxWidth -= spareX;
            } else if ((align & 1) != 0) {
                textBoxX += spareX >> 1;
                textBoxWidth -= spareX >> 1;
            } else if ((align & 2) != 0) {
                textBoxWidth -= spareX >> 1;
            }
        }
        // The padding is added back, so the stored box is the outer frame.
        textBoxX -= padX;
        textBoxY -= padY;
        textBoxWidth += padX << 1;
        textBoxHeight += padY << 1;
        areaFontId = fontId;
        pageIndex = 0;
        if (save) {
            savedTextBoxX = textBoxX;
            savedTextBoxY = textBoxY;
            savedTextBoxWidth = textBoxWidth;
            savedTextBoxHeight = textBoxHeight;
            savedTextDrawX = textDrawX;
            savedTextDrawY = textDrawY;
        }
    }

    /**
     * Scrolls by a line with key 2 (down) or 4 (up). It returns false at either end. textScrollPos holds
     * the scroll offset in 10-bit fixed point.
     */
    private static boolean handleScroll(int key) {
        // snap back to the current line when scrolling up from between lines
        if (key == 4 && (textScrollPos & 1023) != 0 && !isScrollActive()) {
            startScroll(250, -(textScrollPos - (lineTops[pageIndex] << 10)));
            return true;
        }
        if (key == 2 && ++pageIndex > maxScrollLine) {
            pageIndex = maxScrollLine;
            return false;
        }
        if (key == 4 && --pageIndex < 0) {
            pageIndex = 0;
            return false;
        }
        startScroll(250, (lineTops[pageIndex] << 10) - textScrollPos);
        return true;
    }

    /**
     * Loads table "k"+index once, reading col shorts into an array with one extra slot. Read
     * errors are ignored and leave a partly filled table.
     */
    private static void loadSpriteTable(int index, int count) {
        try {
            if (spriteTables == null) {
                spriteTables = new short[3][];
            }
            if (spriteTables[index] == null) {
                spriteTables[index] = new short[(count + 1)];
                openResource(new StringBuffer().append("k").append(index).toString(), 0L);
                for (int i = 0; i < count; i++) {
                    spriteTables[index][i] = dataStream.readShort();
                }
                closeStream();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The upper bits of tileRef select the table and the low 13 bits select the entry. The entry at 1+index
     * is an offset from position 3 of that table.
     */
    private static short getTile(int tileRef) {
        int table = tileRef >>> 13;
        int index = tileRef & 8191;
        int start = 3 + spriteTables[table][1 + index];
        return spriteTables[table][start];
    }

    private static int[] rgbBuffer;

    // Current clip rectangle.

    private static int keysDown;
    private static int keysPressed;
    private static int keysReleased;
    private static int pointerX;
    private static int pointerY;
    private static int lastTime;
    private static int[] sndLoops = new int[4];
    private static byte[] byteData;
    private static int[] offsets;
    private static int pendingCount = 0;
    private static Image bufferImage;
    private static Graphics g2d;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static DataInputStream dataIn;
    private static boolean isLoading;
    private static boolean isRunning;
    private static int animTimer;
    private static short[] shortBuffer = new short[4800];
    private static int[] frameValues = new int[512];
    private static Random RND;
    private static int musicLoopCount;
    private static int menuBoxX;
    private static int menuWidth;

    // Screen history stack.
    private static int historyCount;
    private static int additionalInteract;
    private static int[] layerData;
    private static int[] levelTable;
    private static int[] timeTable;
    private static int[] bonusTable;
    private static int[] rankTable;
    private static int[] unlockTable;

    /**
     * Frame ids keep the sprite index in the bits above 13 and a frame index of 0..8191 below; the
     * frame's offset table starts one past the sprite's first entry.
     */
    private static short getPackedFrameHeight(int p) {
        int sprite = p >>> 13;
        return spriteTables[sprite][4 + spriteTables[sprite][(p & 8191) + 1]];
    }

    // Frame ids hold the sprite in the bits above 13 and the frame below; blend runs from 0 to 65536
    // between the two palettes.
    private static void drawSprite(int frameId, int pal1, int pal2, int blend, int x, int y, int anchor, int mode) {
        // Past the halfway point the palettes swap and blend mirrors, so the arithmetic below only
        // sees weights of 0..32767; 40000 becomes 25536 toward the former pal1.
        if (blend > 32767) {
            int swap = pal1;
            pal1 = pal2;
            pal2 = swap;
            blend = 65536 - blend;
        }
        short[] sprite = spriteTables[frameId >>> 13];
        int p = sprite[(frameId & 8191) + 1];
        short stride = sprite[p++];
        int left;
        int top;
        // A value of 1024 means no anchor; the frame's own stored origin is used, and mode 4
        // measures it from the right edge instead.
        if (anchor != 1024) {
            left = x - anchorX(anchor, getFrameWidth(frameId));
            top = y - anchorY(anchor, getPackedFrameHeight(frameId));
        } else {
            left = x - (mode != 4 ? sprite[p] : sprite[p + 2] - sprite[p]);
            top = y - sprite[p + 1];
        }
        // Frames lying wholly outside the 240x320 screen draw nothing.
        if (left < 240 && top < 320 && left + sprite[p + 2] > 0 && top + sprite[p + 3] > 0) {
            int heapSize = 0;
            // This holds only for a frame id of -1; that case works through 120x160 screen cells,
            // at most three in each direction from the top-left visible cell.
            if (frameId + 1 == 0) {
                int cols = (sprite[p + 2] + 120 - 1) / 120;
                int rows = (sprite[p + 3] + 160 - 1) / 160;
                int row;
                int rowEnd = (row = -top / 160) + 3;
                for (; row < rowEnd; row++) {
                    int col;
                    int colEnd = (col = -left / 120) + 3;
                    for (; col < colEnd; col++) {
                        if (col >= 0 && row >= 0 && col < cols && row < rows) {
                            int cell = row * cols + col;
                            for (int i = ((short[]) null)[cell]; i < ((short[]) null)[cell + 1]; i++) {
                                int pos = heapSize++;
                                short value = ((short[]) null)[i];
                                short parentValue;
                                int parent;
                                // A binary min-heap insert: the parent of slot pos is (pos - 1) >>
                                // 1, and larger parents move down until the new value fits.
                                for (; pos > 0 && (parentValue = ((short[]) null)[parent = pos - 1 >> 1]) > value; pos = parent) {
                                    ((short[]) null)[pos] = parentValue;
                                }
                                ((short[]) null)[pos] = value;
                            }
                        }
                    }
                }
                ((short[]) null)[heapSize] = 32767;
            }
            p += 4;
            short segHeader;
            // A zero header ends the segment list; the low 8 bits give how many values follow.
            while ((segHeader = sprite[p++]) != 0) {
                short palMask = 0;
                // With a stride above 1, a bit mask comes next; set bits mark values that hold one
                // entry per palette, read at offsets pal1 and pal2 and then skipped by stride.
                if (stride > 1) {
                    palMask = sprite[p++];
                }
                int segLength = segHeader & 0xff;
                int bits = palMask;
                int valueIndex = 0;
                while (valueIndex < segLength) {
                    if ((bits & 1) == 0) {
                        // Entries 0..255 hold the first palette's values and 256..511 the
                        // second's; fixed values go into both halves.
                        frameValues[valueIndex] = frameValues[valueIndex + 256] = sprite[p++];
                    } else {
                        frameValues[valueIndex] = sprite[p + pal1];
                        frameValues[valueIndex + 256] = sprite[p + pal2];
                        p += stride;
                    }
                    valueIndex++;
                    bits >>= 1;
                }
                int srcClr = frameValues[2];
                int destClr = frameValues[258];
                // Mixes two RGB565 colours by blend/65536 and widens them to 8-bit channels;
                // multiplying by 33 or 65 copies the top bits into the low bits, so 0x1f becomes
                // 0xff.
                graphics.setColor(((srcClr & 0xf800) * (65536 - blend) + (destClr & 0xf800) * blend >>> 13) * 33 & 0xff0000
                        | ((srcClr & 0x7e0) * (65536 - blend) + (destClr & 0x7e0) * blend >>> 17) * 65 & 0xff00
                        | ((srcClr & 0x1f) * (65536 - blend) + (destClr & 0x1f) * blend) * 33 >>> 18 & 0xff);
                // Segments with bit 14 set only set the colour and draw nothing.
                if ((segHeader & 0x4000) != 16384) {
                    int command = segHeader & 0x3fff;
                    // Blend the whole value set towards the second palette.
                    for (int i = 0; i < 256; i++) {
                        int delta = frameValues[i + 256] - frameValues[i];
                        frameValues[i + 256] = frameValues[i];
                        // The +32768 rounds to nearest; afterwards the upper half holds the values
                        // before mixing, so entry 258 is still the raw frame code of the first
                        // palette.
                        frameValues[i] += delta * blend + 32768 >> 16;
                    }
                    int offX = frameValues[0];
                    int offY = frameValues[1];
                    if (mode == 4) {
                        if (command >> 8 == 0) {
                            if (frameValues[258] == -1) {
                                continue;
                            }
                            int width = getFrameWidth(frameValues[258] >> 3);
                            // The mask 0xca picks transforms 1, 3, 6 and 7, which swap width and
                            // height, so the mirrored offset must use the other side.
                            if ((1 << (frameValues[258] & 7) & 0xca) != 0) {
                                width = getFrameHeight(frameValues[258] >> 3);
                            }
                            // Mirrors the offset across the frame; an odd width shifts it one more
                            // pixel so the sides stay lined up.
                            offX = -offX - (width & 1);
                            // Changes the transform code to its horizontally mirrored form.
                            frameValues[258] ^= (frameValues[258] - 1 & 2) == 0 ? 7 : 4;
                        }
                        offX += getFrameWidth(frameId);
                    }
                    int drawX = offX + left;
                    int drawY = offY + top;
                    switch (command >> 8) {
                        case 0:
                            if (frameValues[258] != -1) {
                                drawFrame(frameValues[258] >> 3, drawX, drawY, 3, frameValues[258] & 7);
                            }
                            continue;
                        case 1:
                            {
                                int tileH = getFrameHeight(frameValues[2] >> 3);
                                int tileW = getFrameWidth(frameValues[2] >> 3);
                                if ((1 << (frameValues[2] & 7) & 0xca) != 0) {
                                    int swap = tileW;
                                    tileW = tileH;
                                    tileH = swap;
                                }
                                int areaW = frameValues[3];
                                int areaH = frameValues[4];
                                int clipTop = drawY;
                                int clipLeft = drawX;
                                int clipRight = drawX + areaW;
                                int clipBottom = clipTop + areaH;
                                if (clipLeft < clipX) {
                                    clipLeft = clipX;
                                }
                                if (clipTop < clipY) {
                                    clipTop = clipY;
                                }
                                if (clipRight > clipWidth + clipX) {
                                    clipRight = clipWidth + clipX;
                                }
                                if (clipBottom > clipHeight + clipY) {
                                    clipBottom = clipHeight + clipY;
                                }
                                graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                                int endX = drawX + frameValues[3];
                                int endY = drawY + frameValues[4];
                                if (drawX < 0) {
                                    // Moves a negative start forward by whole tiles toward 0, so
                                    // the tile pattern stays aligned and fewer off-screen tiles
                                    // are drawn.
                                    drawX -= drawX / tileW * tileW;
                                }
                                if (drawY < 0) {
                                    drawY -= drawY / tileH * tileH;
                                }
                                if (endX > 240) {
                                    endX = 240;
                                }
                                if (endY > 320) {
                                    endY = 320;
                                }
                                for (int ty = drawY; ty < endY; ty += tileH) {
                                    for (int tx = drawX; tx < endX; tx += tileW) {
                                        drawFrame(frameValues[2] >> 3, tx, ty, 0, frameValues[2] & 7);
                                    }
                                }
                                // Puts back the clip saved in clipX..clipHeight, which setClip
                                // above changed.
                                applyClip();
                                continue;
                            }
                        default:
                            continue;
                    }
                }
            }
            return;
        }
    }

    private static int findCharIndex(int fontId, char ch) {
        // Characters for font fontId take the codeTable range 70+[start, end), where start and end
        // come from the table at 60 indexed by fontId - 3; fonts begin at 3.
        for (int i = 0; i < codeTable[60 + (fontId + 1 - 3)] - codeTable[60 + (fontId - 3)]; i++) {
            if (codeTable[70 + (codeTable[60 + (fontId - 3)] + i)] == ch) {
                return i;
            }
        }
        // A character not found uses glyph 0.
        return 0;
    }

    private static void drawText(int fontId, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            int glyph = findCharIndex(fontId, text.charAt(i));
            short frame;
            // Stored frame numbers are one higher than the real ones; 0 means the glyph has no
            // image, though its advance is still applied.
            if ((frame = codeTable[5501 + (codeTable[5491 + (fontId - 3)] + glyph)]) > 0) {
                drawFrame(frame - 1, x + glyphMetrics[2322 + (codeTable[40 + (fontId - 3)] + glyph)],
                        y + glyphMetrics[4644 + (codeTable[50 + (fontId - 3)] + glyph)], 20, 0);
            }
            x += glyphMetrics[codeTable[30 + (fontId - 3)] + glyph];
        }
    }

    private static int abs(int v) {
        return v < 0 ? -v : v;
    }
    
    private static int nextRandom() {
        if (RND == null) {
            RND = new Random();
        }
        // Masking the sign bit keeps the result in 0..2^31-1, so callers may use % without a
        // negative result.
        return RND.nextInt() & Integer.MAX_VALUE;
    }

    private static int interpolate(int min, int max, int progress, int duration) {
        // Eases progress/duration along a curve; eased is below 0 early on and above duration late,
        // and both get clamped to the end values.
        int eased = (progress * 4 * progress / duration - progress) / 3;
        if (eased < 0) {
            return min;
        } else if (eased > duration) {
            return max;
        } else {
            return (min * (duration - eased) + max * eased) / duration;
        }
    }

    private static int interpolateClamped(int min, int max, int progress, int duration, int eps) {
        if (progress < 0) {
            return min;
        } else if (progress > duration) {
            return max;
        } else {
            // Works in 16.16 fixed point to get t*(2 - t), an ease-out; with duration = 4 and
            // progress = 2 the weight is 3 and the result is (min + 3*max)/4.
            int slope = -0x10000 / duration;
            return (min * (duration - (progress * (slope * progress + 0x20000) >> 16)) + max * (progress * (slope * progress + 0x20000) >> 16)) / duration;
        }
    }
    
    private static String insertSeparators(String txt, String sep) {
        int txtLen = txt.length();
        StringBuffer res = new StringBuffer();
        int i;
        // The first group has txtLen % 3 characters, so "1234567" becomes "1" + sep + "234" + sep
        // + "567"; the i > 0 check keeps a separator off the front when the length divides by 3.
        res.append(txt.substring(0, i = txtLen % 3));
        for (; i < txtLen; i += 3) {
            if (i > 0) {
                res.append(sep);
            }
            res.append(txt.substring(i, i + 3));
        }
        return res.toString();
    }

    private static void fillTiled(int frame, int x, int y, int w, int h) {
        int savedX = clipX;
        int savedY = clipY;
        int savedWidth = clipWidth;
        int savedHeight = clipHeight;
        // The saved clip is put back afterwards, so any clip the caller set survives this call.
        setClipRect(x, y, w, h);
        int tileWidth = getFrameWidth(frame);
        int tileHeight = getFrameHeight(frame);
        for (int tileY = y; tileY < y + h; tileY += tileHeight) {
            for (int tileX = x; tileX < x + w; tileX += tileWidth) {
                drawFrame(frame, tileX, tileY, 20, 0);
            }
        }
        setClipRect(savedX, savedY, savedWidth, savedHeight);
    }

    // Fills full-width bands fading from black towards color2.
    private static void drawGradient(int x, int y, int w, int h, int color1, int color2, int steps) {
        if (y >= 320 || y + h < 0 || h < 0) {
            return;
        }
        // Band height and colour steps use 8 fractional bits, so rounding does not add up over
        // many steps; each band gets one extra pixel so there are no gaps between them.
        int stepHeight = (h << 8) / steps;
        int fillHeight = (stepHeight >> 8) + 1;
        int dr = (((color2 >> 16) & 255) << 8) / steps;
        int dg = (((color2 >> 8) & 255) << 8) / steps;
        int db = ((color2 & 255) << 8) / steps;
        int r = 0;
        int g = 0;
        int b = 0;
        // Bands always span the full 240 width whatever x and w say, and stop at the bottom of the
        // screen.
        for (int fixedY = (y << 8); fixedY < ((y + h) << 8); fixedY += stepHeight) {
            if ((fixedY >> 8) >= 320) {
                return;
            }
            graphics.setColor((r << 8) & 16711680 | (g) & 65280 | (b >> 8) & 255);
            graphics.fillRect(0, fixedY >> 8, 240, fillHeight);
            r += dr;
            g += dg;
            b += db;
        }
    }

    private static int multiplyFixed(int x, int y) {
        // Both operands drop 6 fractional bits before multiplying, which keeps the product from
        // overflowing at the cost of precision.
        return ((x >> 6) * (y >> 6));
    }

    private static int scaleFixed(int x, int y) {
        return ((x << 6) / 20480 << 6);
    }

    private static int clampStep(int current, int target, int rate, int minStep) {
        int diff = target - current;
        int move = (diff >> 6);
        move = move * (rate >> 6);
        if (diff < 0) {
            // Goes from current toward target by a proportion of the gap plus minStep, and never
            // goes past target.
            if ((move -= minStep) < diff) {
                return target;
            }
        } else if ((move += minStep) > diff) {
            return target;
        }
        return current + move;
    }

    private static int max(int a, int b) {
        return a > b ? a : b;
    }

    private static int min(int a, int b) {
        return a < b ? a : b;
    }

    private static int clamp(int v, int min, int max) {
        if (v <= min) {
            return min;
        } else if (v >= max) {
            return max;
        } else {
            return v;
        }
    }

    private static int absValue(int v) {
        return v < 0 ? -v : v;
    }

    private static int fmod(int x, int y) {
        int v;
        // Java's % keeps the sign of x; this moves it into 0..y-1, so fmod(-1, 5) is 4.
        if ((v = x % y) < 0) {
            v += y;
        }
        return v;
    }

    private static int nextBoundedRandom(int bound) {
        // A bound of zero or less is returned as it is, not drawn at random.
        return bound > 0 ? nextRandom() % bound : bound;
    }

    private static int getHalfWord(int packed, int half) {
        // An even half reads the signed high 16 bits and an odd half the signed low 16 bits.
        return (half & 1) == 0 ? packed >> 16 : (short) packed;
    }

    private static int packHighHalf(int packed, int value) {
        return packed & 65535 | value << 16;
    }

    private static int replaceLowHalf(int packed, int value) {
        return packed & -65536 | value & 65535;
    }

    private static int packHalf(int packed, int half, int value) {
        return (half & 1) == 0 ? packHighHalf(packed, value) : replaceLowHalf(packed, value);
    }

    private static void stopMusic() {
        stopAllSounds();
        musicTrack = -1;
        needsRedraw = false;
        musicLoopCount = 0;
    }

    private static void playMusic(int music) {
        if (musicTrack != music) {
            startMusic(music, 0);
        }
    }

    private static void startMusic(int music, int delay) {
        if (musicTrack != music) {
            // Stops sounds and sets the state back before the new screen id is stored;
            // restartMusic then starts its sound.
            stopMusic();

            musicTrack = music;
            musicLoopCount = 0;
            restartMusic();
        }
    }

    private static void playSoundEffect(int sound) {
        playSound(sound, 1, 1);
    }

    private static void restartMusic() {
        // An id of -1 means no screen is active.
        if (musicTrack != -1) {
            stopAllSounds();
            playSound(musicTrack, 200, musicLoopCount);
        }
    }

    
    private static void drawMenu() {
        int w = 0;
        if (!confirmBoxShown) {
            for (int i = 0; i < itemCount; i++) {
                int item, w2;
                // Each menu entry takes four shorts from 5391: type, option index, another value,
                // and string id; a negative index or string id skips it.
                if ((item = itemIndices[i]) >= 0 && (w2 = codeTable[5391 + (item << 2) + 3]) >= 0) {
                    String label = stringTable[w2];
                    if (codeTable[5391 + ((item) << 2)] == 4) {
                        label = replacePlaceholder(stringTable[43], label, 1);
                        label = replacePlaceholder(label,
                                optionFlags[codeTable[5391 + (item << 2) + 1]] == 1 ? stringTable[10] : stringTable[11], 2);
                    }
                    // The selected entry is measured in font 6, the others in font 5, so the width
                    // fits whichever is highlighted.
                    w2 = getTextWidth(5 + (item == itemIndices[menuSelection] ? 1 : 0), label);
                    if (codeTable[5391 + ((item) << 2)] == 5) {
                        w2 += 64;
                    }
                    w = max(w, w2);
                }
            }
        }

        // The menu is never narrower than 168 pixels.
        w = max(w, 168);
        menuWidth = w + 33;
        menuBoxX = (240 - w) >> 1;

        drawGradient(0, 0, 240, 320, 0, 0, 40);

        int y;
        if (imagesLoaded) {
            if (!confirmBoxShown) {
                drawBackground();
            } else {
                drawFrame(68, 120, 160, 3, 0);
            }

            fillTiled(37, 0, 0, 240, 320);

            // Item states 6..10 hide the logo strip, and the panel then starts at the top.
            boolean hideLogo = ((menusBuilt && menuStackTop >= 0 ? menuStack[menuStackTop] : 0) == 6
                    || (menusBuilt && menuStackTop >= 0 ? menuStack[menuStackTop] : 0) == 7
                    || (menusBuilt && menuStackTop >= 0 ? menuStack[menuStackTop] : 0) == 8
                    || (menusBuilt && menuStackTop >= 0 ? menuStack[menuStackTop] : 0) == 9
                    || (menusBuilt && menuStackTop >= 0 ? menuStack[menuStackTop] : 0) == 10);

            y = 0;

            if (!hideLogo) {
                int x = 64;
                int logoY = 63;
                for (int i = 0; i < 3; i++) {
                    drawFrame(67, x, logoY, 33, 0);
                    logoY -= 21;
                    x += 56;
                }

                drawFrame(65, 120, 10, 17, 0);

                y = 90;
            }

            w = max(menuWidth, 168) - 40;

            graphics.setColor(0);
            graphics.fillRect((240 - w) >> 1, y, w, 320 - y);

            int edgeWidth = 20;

            int leftX = (240 - w >> 1) - edgeWidth;

            setClipRect(leftX, 0, edgeWidth, 320);
            for (int rowY = y; rowY < 320; rowY += 55) {
                drawFrame(66, leftX, rowY, 20, 0);
            }

            int rightX = leftX + (w + edgeWidth);
            setClipRect(rightX, 0, edgeWidth, 320);
            for (int rowY = y; rowY < 320; rowY += 55) {
                drawFrame(66, rightX + edgeWidth, rowY, 24, 0);
            }

            setClipRect(0, 0, 240, 320);
        }

        if (currentMenuType == 0 && !confirmBoxShown) {
            int entryOffset = itemIndices[menuSelection] << 2;

            int optionIndex = codeTable[5391 + entryOffset + 1];
            StringBuffer text = new StringBuffer();
            text.append(stringTable[codeTable[5391 + entryOffset + 3]]);

            if (codeTable[5391 + entryOffset] == 4) {
                text.append(" : ");
                text.append(optionFlags[optionIndex] != 0 ? stringTable[10] : stringTable[11]);
                w = getTextWidth(6, text.toString());
            } else if (codeTable[5391 + entryOffset] == 5) {
                text.append(" : ");
                int textW = getTextWidth(6, text.toString()) + 60 + 2 + 3;
                int half;
                // An odd half height keeps the slider graphic centred on a whole pixel.
                if (((half = getFontHeight(5) >> 1) & 1) == 0) {
                    half++;
                }
                w = textW + half * 2;
            } else {
                w = getTextWidth(6, text.toString());
            }

            y = menuHeight;
            int x = 120 - w / 2;
            int h = menuHeight + getFontHeight(5) - y;
            int tipY = getTipY();

            // Keeps the highlight bar below the tip area and above the bottom soft-key row, which
            // is at least 26 pixels high.
            setClipRect(0, tipY, 240, 320 - max(getFontHeight(3), 26) - tipY);
            drawHorizontalFrame(62, x - 10, y + (h - 20 >> 1), w + (10 << 1));
            setClipRect(0, 0, 240, 320);
        }
    }

    private static int getTipY() {
        return imagesLoaded && ((menusBuilt && menuStackTop >= 0 ? menuStack[menuStackTop] : 0) >= 6
                && (menusBuilt && menuStackTop >= 0 ? menuStack[menuStackTop] : 0) <= 10)
                ? getFrameHeight(36)
                : 63 + max(31, 5);
    }

    private static int getSoftKeyIcon(int action) {
        switch (action) {
            case 645:
                return 0;
            default:
                return -1;
        }
    }

    private static int getScaledSpacing() {
        return (getFontHeight(5) * 3 / 2);
    }

    private static void maybePlayIntro(int option) {
        if (option == 0) {
            if (optionFlags[0] != 0 && gameSessionStarted) {
                playSound(1, 1, 1);
            }
        }
    }

    private static void resetToEntry(int entry) {
        replaceEntry(entry, true);
    }

    private static void replaceEntry(int entry, boolean reset) {
        // A reset empties the history; otherwise the top entry is replaced.
        if (reset) {
            historyCount = 0;
        } else {
            historyCount--;
        }

        pushEntry(entry);
    }

    private static void pushEntry(int entry) {
        // There is no bounds check; the history array has to be large enough for the deepest chain
        // of screens.
        history[historyCount++] = entry;
        additionalInteract = 0;
        resetKeys();
        enterScreen(entry, false);
    }

    private static void popEntry() {
        historyCount--;
        additionalInteract = 0;
        resetKeys();
        // Re-enters the screen now on top, and true marks this entry as a return rather than a new
        // one.
        enterScreen(peekEntry(), true);
    }

    private static int peekEntry() {
        // An empty stack gives -1.
        if (historyCount <= 0) {
            return -1;
        } else {
            return history[historyCount - 1];
        }
    }


    public static boolean paused = false;


    private static boolean dirty;

    private static int menuIndex2;


    private static int defaultX;
    private static boolean toggled;

    private static int keyHits[] = new int[5];


    private static int cooldownTicks;
    private static short bulletY;


    private static int[] laneIndex;
    private static int[] leftKeyLayout;
    private static int[] rightKeyLayout;
    private static int[] clipRect;
    private static int[] bonusValues;

    private static int menuIndex3;

    private static String helpText;

    private static int offsetX;
    private static int offsetY;

    private static int bfCounter;
    private static int cameraWidth;


    private static int apCounter;
    private static int cellWidth;
    private static int cellHeight;


    private static boolean updateMenuLayout(int[] state, int menuId, int side) {
        // Layout is recomputed only when the requested entry differs from the cached one in
        // state[4]; passing the same id again keeps the old geometry and just reports whether the
        // slot is shown.
        if (state[4] != menuId) {
            state[4] = menuId;
            int strId = -1, iconId = -1;
            int width = 0, height = 0;
            if (menuId != -1) {
                iconId = getSoftKeyIcon(menuId);
                if (iconId != -1) {
                    width = getFrameWidth(iconId);
                    height = getFrameHeight(iconId);
                } else {
                    strId = menuId;
                    height = getFontHeight(3);
                    width = getTextWidth(3, stringTable[strId]);
                    if (menuId == 36)
                    {
                        // Entry 36 is drawn with the following string (37) on a second line, so
                        // the width must fit the wider of both and never less than 29 pixels for
                        // the icon.
                        width = max(width, getTextWidth(3, stringTable[37]));
                        width = max(width, 29);
                        // Entry 36 is three rows high: two text lines of the given height plus a
                        // 32-pixel icon row, e.g. a 16-pixel font gives 16+16+32=64.
                        height += (height + 32);
                    }
                }
            }
            // With no label and no icon (menuId -1 or zero size) the previous position is kept;
            // only the ids in state[5] and state[6] are overwritten.
            if (width > 0 && height > 0) {
                int anchor = (side == 0) ? 36 : 40; // left/right ? BOTTOM | LEFT : BOTTOM | RIGHT
                int x = (side == 0) ? 1 : 239; // left / right
                // Only bits 0xd are tested, so VCENTER/TOP/BOTTOM bits in the anchor never shift
                // x; with the two fixed anchors only the RIGHT case fires, moving the right soft
                // key left by its full width from x=239.
                if ((anchor & 0xd) == 1) { // HCENTER
                    x -= (width >> 1);
                }
                else if ((anchor & 0xd) == 8) { // RIGHT
                    x -= width;
                }
                state[0] = x;

                int y = 319;
                // Vertical bits are masked with 0x32; with BOTTOM (32) the item top becomes
                // 319-height, e.g. a 20-pixel-high label starts at y=299.
                if ((anchor & 0x32) == 2) { // VCENTER
                    y = 319-(height >> 1);
                }
                else if ((anchor & 0x32) == 32) { // BOTTOM
                    y = 319-height;
                }
                state[1] = y;
                state[2] = width;
                state[3] = height;
                state[7] = anchor;
            }
            state[5] = strId;
            state[6] = iconId;
        }
        boolean changed = false;
        if (state[4] != -1) {
            changed = true;
        }
        return changed;
    }

    private static void updateMenuItems(int menu1, int menu2) {
        if (updateMenuLayout(leftKeyLayout, menu1, 0/*left*/)) {
            drawMenuItem(leftKeyLayout);
        }
        if (updateMenuLayout(rightKeyLayout, menu2, 1/*right*/)) {
            drawMenuItem(rightKeyLayout);
        }
    }

    /**
     * State layout: [0]=x, [1]=y, [2]=width, [3]=height, [4]=entry id, [5]=string id, [6]=icon id,
     * [7]=anchor; an id of -1 means the slot is empty.
     */
    private static void drawMenuItem(int[] state) {
        if (state[4] == -1) {
            return;
        }
        int anchor = state[7];
        int width = state[2];
        int strId = state[5];
        int transform = 0;
        int baseY;
        if ((anchor & 0x32) == 16) { // TOP
            baseY = 0;
            transform = 5;
        }
        else {
            baseY = 294;
        }
        int height = state[3] + 2;
        graphics.setColor(0);
        int alt = 0;
        // These four entries on top of the stack switch both the soft-key graphics and the label
        // font to the alternate set.
        if (peekEntry() == 2061 || peekEntry() == 2062
                || peekEntry() == 2063 || peekEntry() == 2064) {
            alt = 1;
        }
        if (state[4] != 36) { // single-line item
            int fillId = alt != 0 ? 12 : 10;
            int capId = alt != 0 ? 13 : 11;
            if ((anchor & 0xd) == 4) { // LEFT
                fillTiled(fillId, 0, baseY, width - 13, 26);
                drawFrame(capId, width + 0 - 13, baseY, 20, transform);
            }
            else {
                // Right-hand caps reuse the left cap image with a different transform, so the
                // frame is mirrored rather than stored twice.
                int capTransform = transform != 0 ? 2 : 4;
                int x = 240 - width - 13;
                drawFrame(capId, x, baseY, 20, capTransform);
                fillTiled(fillId, x + 26, baseY, width - 13, 26);
            }
        }
        else {
            int top = state[1];
            if ((anchor & 0x32) == 16) { // TOP
                top = 0;
            }
            graphics.setColor(0);
            int stripWidth = 0, stripHeight = 0;
            // The 29-pixel corner frames already cover part of the edge, so the filler strips only
            // span what remains and never go negative.
            if (width - 29 > 0) {
                stripWidth = width - 29;
            }
            if (height - 29 > 0) {
                stripHeight = height - 29;
            }
            if ((anchor & 0xd) == 4) { // LEFT
                if ((anchor & 0x32) == 16) { // TOP
                    graphics.fillRect(0, top, width, height);
                    drawFrame(1522, width + 0, top + height, 24, 4);
                    drawFrame(1523, width + 0, top + height, 36, 4);
                    graphics.fillRect(0, top + height, stripWidth, 9);
                    graphics.fillRect(width + 0, top, 9, stripHeight);
                }
                else {
                    graphics.fillRect(0, top, width, height);
                    drawFrame(1522, width + 0, top, 40, 2);
                    drawFrame(1523, width + 0, top, 20, 2);
                    graphics.fillRect(0, top - 9, stripWidth, 9);
                    graphics.fillRect(width + 0, top + height - stripHeight, 9, stripHeight);
                }
            }
            else if ((anchor & 0x32) == 16) { // TOP
                int x = 240 - width;
                graphics.fillRect(x, top, width, height);
                drawFrame(1522, x, top + height, 20, 0);
                drawFrame(1523, x, top + height, 40, 0);
                graphics.fillRect(x + width - stripWidth, top + height, stripWidth, 9);
                graphics.fillRect(x - 9, top, 9, stripHeight);
            }
            else {
                int x = 240 - width;
                graphics.fillRect(x, top, width, height);
                drawFrame(1522, x, top, 36, 5);
                drawFrame(1523, x, top, 24, 5);
                graphics.fillRect(x + width - stripWidth, top - 9, stripWidth, 9);
                graphics.fillRect(x - 9, top + height - stripHeight, 9, stripHeight);
            }
        }

        // draw the item's label
        int labelX = state[0];
        int labelY = state[1];
        int font = alt + 3;
        int gap = 0;
        // The assignment inside the condition centres the label across width+13; a label wider
        // than that yields a negative gap, clamped to 0. Entry 36 keeps gap 0.
        if (state[4] != 36 && (gap = (width + 13
                - getTextWidth(3, stringTable[strId].toLowerCase()))/2) < 0) {
            gap = 0;
        }
        int labelShift = 0;
        // Only left-anchored items use the centring gap; right-anchored labels start at state[0].
        if ((anchor & 0xd) == 4) { // LEFT
            labelShift = gap;
        }
        drawText(font, stringTable[strId].toLowerCase(), labelX+labelShift,
                labelY, 20/*TOP | LEFT*/);
        if (state[4] == 36)
        { // second line and icon
            int itemHeight = getFontHeight(3);
            // Entry 36 relies on the next string id holding its second line.
            drawText(font, stringTable[strId+1].toLowerCase(),
                    labelX, labelY+itemHeight, 20/*TOP | LEFT*/);
            drawFrame ( 75, labelX, labelY+(itemHeight << 1), 20,  0 );
        }
    }

    private static int getLeftSoftKey() {
        // The menu position overrides the default only while a menu is active and at least one of
        // its coordinates is set; x alone being -1 still returns -1.
        if (counters[13] > -1
                && (counters[21] != -1
                || counters[22] != -1))
        {
            return counters[21];
        }
        return leftSoftKey;
    }

    private static int getRightSoftKey() {
        if (counters[13] > -1
                &&( counters[21] != -1
                || counters[22] != -1))
        {
            return counters[22];
        }
        return rightSoftKey;
    }

    private static void resetMenu() {
        // counters[13] is the menu phase: -1 hidden, 0 opening or shown, 1 closing.
        counters[13] = -1;
        helpText = "";
        actionFlags[13] = -1;
        pendingHelpText = "";
        setScrollTarget(0,true);

        busy = false;

        offsetX = offsetY = 0;

        setMenuBounds(0, 0, 0, 0);
    }

    private static void closeMenu() {
        // Only a menu in phase 0 is switched to closing; its timer restarts at 0 so the close
        // animation plays from its start.
        if (counters[13] == 0) {
            counters[13] = 1;
            counters[17] = 0;
        }
        setScrollTarget(0,true);
        dirty = false;
        setMenuBounds(0, 0, 0, 0);
    }

    private static void openMenu(String text, boolean animate) {
        defaultX = 0;
        pendingHelpText = text;
        // actionFlags holds the pending menu; updateMenuTimer copies it into counters once the
        // current menu is gone.
        fillInts(actionFlags, 0);
        actionFlags[21] = -1;
        actionFlags[22] = -1;
        for (int i = 0; i < 4; ++i) {
            // -2 in a slot means use the default margin (32 for the first two, 24 for the others);
            // other negative values leave the slot unchanged.
            clipRect[i] = -2;
        }
        setMenuSlots(clipRect, 15);
        actionFlags[20] = 2;
        setMenuTimer(1, 0, 3, 250, 0, 0);
        setMenuTimer(1, 1, 3, 150, 0, 0);
        actionFlags[13] = 0;
        // A menu already showing is asked to close first; the new one is swapped in after the
        // close animation ends.
        if (counters[13] > -1)
        {
            closeMenu();
        }
    }

    private static void setMenuBounds(int xArea, int yArea,
            int widthArea, int heightArea)
    {
        actionFlags[9] = xArea;
        // Order matters: indices 9–12 are read back by layoutMenu as min width, min height, max
        // width, max height.
        actionFlags[10] = widthArea;
        actionFlags[11] = yArea;
        actionFlags[12] = heightArea;
        layoutMenu(1);
    }

    private static void setMenuSlots(int[] params, int arg) {
        actionFlags[4] = 15;
        for (int i = 0; i < 4; ++i) {
            int slot = params[i];
            if (slot == -2) { // default slot value
                slot = (i < 2) ? 32 : 24;
                actionFlags[5 + i] = slot;
            } else if (slot >= 0) {
                actionFlags[5 + i] = slot;
            }
        }
        layoutMenu(1);
    }

    private static void loadMenuSlots(int[] state) {
        for (int i = 0; i < 4; ++i) {
            state[i] = actionFlags[5 + i];
        }
    }

    private static int[] getMenuState(int id) {
        if (id == 0) {
            return counters;
        } else if (id == 1)  {
            return actionFlags;
        }
        return null;
    }

    private static void setMenuTimer(int id, int index,
            int messageType, int duration, int unused1, int unused2)
    {
        int[] state = getMenuState(1);
        // Each int packs two 16-bit halves, one per phase (0 opening, 1 closing): [15] holds the
        // transition type, [16] its duration in time units.
        state[15] = packHalf(state[15],
                index, 3);
        state[16] = packHalf(state[16],
                index, duration);
        state[17] = 0;
        if (index == 0) {
            state[18] = state[19] = 0;
        }
    }

    private static void layoutMenu(int id) {
        // Any id other than 0 or 1 lays out menu 1 first and then continues as menu 0.
        for (; id != 0 && id != 1; id = 0) {
            layoutMenu(1);
        }
        // The loop body repeats the same id twice, so the layout is computed twice with identical
        // input.
        for (int i = 0; i < 2; ++i) {
            int[] state = getMenuState(id);
            if (state[13] == -1) {
                continue;
            }
            int top = state[5];
            int left = state[7];
            // The bottom keeps one and a half font lines free for the soft keys, e.g. a 16-pixel
            // font leaves 24 pixels.
            int bottom = min(320 - getFontHeight(3) * 3 / 2,
                    320 - state[6]);
            int right = 240 - state[8];
            int width = right - left;
            int height = bottom - top;
            int centerX = left + width / 2;
            int centerY = top + height / 2;

            int minWidth = state[9];
            int minHeight = state[10];
            int maxWidth = state[11];
            int maxHeight = state[12];
            // A size is only clamped when a maximum is set; the box then shrinks around the
            // original centre and never exceeds the 240-pixel width.
            if (maxWidth > 0) {
                width = min(clamp(width, minWidth, maxWidth), 240);
                left = centerX - width / 2;
                right = left + width;
            }
            if (maxHeight > 0) {
                height = min(clamp(height, minHeight, maxHeight), 320
                        - state[6]);
                top = centerY - height / 2;
            }

            state[0] = right;
            state[1] = top;
            state[2] = width;
            state[3] = height;
            if (id == 0) {
                int margin = getMenuMargin(state[20]);
                setTextArea(3, helpText, left, top, width, height, margin, margin,
                        state[4], true);
                setScrollTarget(-1,true);
            }
        }
    }

    private static void updateMenuTimer(int time) {
        if (counters[13] > -1) {
            int phase = counters[13];
            int elapsed = counters[17] + time;
            int transition = 0;
            // A positive type in the half for this phase means a transition is running; once the
            // elapsed time reaches its duration the type is cleared to 0, ending it.
            if ((transition = getHalfWord(counters[15], phase)) > 0) {
                if (elapsed >= getHalfWord(counters[16], phase)) {
                    elapsed = 0;
                    transition = 0;
                    counters[15] = packHalf(
                            counters[15], phase, 0);
                }
            }
            counters[17] = elapsed;
            // Finishing the closing transition hides the menu, which lets a pending menu be
            // promoted below in the same call.
            if (transition == 0 && phase == 1) {
                counters[13] = -1;
                setScrollTarget(0,true);
            }
        }
        if (counters[13] <= -1) {
            if (actionFlags[13] > -1) {
                // All 23 state entries are copied, so both arrays must hold at least 23 ints.
                for (int i = 0; i < 23; ++i) {
                    counters[i] = actionFlags[i];
                }
                fillInts(actionFlags, 0);
                actionFlags[13] = -1;
                helpText = pendingHelpText;
                pendingHelpText = "";
                layoutMenu(0);
            }
        }
        if (counters[13] <= -1) {
            busy = false;
        }
    }

    /**
     * Draws the menu background, or its transition while the menu opens or closes.
     */
    private static boolean drawPopupBox() {
        if (counters[13] > -1) {
            int style = counters[20];
            int margin = getMenuMargin(style);
            int left = textBoxX - margin;
            int top = textBoxY - margin;
            int width = textBoxWidth + (margin << 1);
            int height = textBoxHeight + (margin << 1);
            boolean showContents = true;
            int phase = counters[13];
            int transition = getHalfWord(counters[15], phase);
            int duration = getHalfWord(counters[16], phase);
            int elapsed = counters[17];
            // While a transition is running only the animated badge is drawn and false is returned
            // so the caller skips the menu contents.
            if (transition > 0 ) {
                showContents = false;
                if (phase == 1) {
                    // Closing runs the opening animation backwards by counting down from the
                    // duration.
                    elapsed = duration - elapsed;
                }
                if (transition == 3) {
                    // The high half of [15] is the closing type; zero there selects the opening
                    // direction of the badge.
                    int closingType = counters[15] >> 16;
                    boolean hFlip = false;
                    if (style == 1 || style == 2
                            || style == 3
                            || style == 6)
                    {
                        hFlip = true;
                    }
                    if (peekEntry() == 2061 || peekEntry() == 2062
                            || peekEntry() == 2063 || peekEntry() == 2064)
                    {
                        hFlip = false;
                    }
                    if (style != 0) {
                        drawArcBadge(left, top, width, height, 0,
                                elapsed, duration, (closingType == 0), hFlip);
                    }
                }
            }
            if (showContents) {
                if (style != 0) {
                    fillTiled(37, 0, 0, 240, 320);
                }
                if (style == 1) {
                    graphics.setColor(0xaaaaaa);
                    graphics.fillRect(left, top, width, height);
                    graphics.setColor(0); // black border
                    graphics.drawRect(left, top, width, height);
                    graphics.setColor(0xffffff); // inner white border
                    graphics.drawRect(left + 2, top + 2, width - 4, height - 4);
                } else if (style == 2) {
                    drawNineSlice(14 ,left, top, width, height );
                } else if (style == 3) {
                    drawNineSlice(1489, left, top, width, height);
                } else if (style == 4) {
                    drawNineSlice(23, left, top, width, height);
                } else if (style == 6)
                {
                    int id = peekEntry();
                    int altSet = (id == 2061 || id == 2063) ? 1 : 0;
                    if (counters[13] > -1) {
                        int x = 0, y = 0, pointerFrame = 0, transform = 0, anchor = 0;
                        int dir = getDirection(getPointerX(), getPointerY());
                        switch(dir) {
                            case 0:
                                x = left + width / 2;
                                y = top + height;
                                pointerFrame = (altSet == 0) ? 56 : 58;
                                transform = 5; anchor = 17;
                                break;
                            case 1:
                                x = left + width / 2;
                                y = top;
                                pointerFrame = (altSet == 0) ? 56 : 58;
                                transform = 0; anchor = 33;
                                break;
                            case 2:
                                x = left + 3;
                                y = top + 5;
                                pointerFrame = (altSet == 0) ? 57 : 59;
                                transform = 4; anchor = 3;
                                break;
                            case 3:
                                x = left + width - 5;
                                y = top + 5;
                                pointerFrame = (altSet == 0) ? 57 : 59;
                                transform = 0; anchor = 3;
                                break;
                            case 4:
                                x = left;
                                y = top + height - 5;
                                pointerFrame = (altSet == 0) ? 57 : 59;
                                transform = 2; anchor = 3;
                                break;
                            case 5:
                                x = left + width;
                                y = top + height - 5;
                                pointerFrame = (altSet == 0) ? 57 : 59;
                                transform = 5; anchor = 3;
                                break;
                            case 7:
                                x = left;
                                y = top + height / 2;
                                pointerFrame = (altSet == 0) ? 56 : 58;
                                transform = 3; anchor = 10;
                                break;
                            case 8:
                                x = left + width - 1;
                                y = top + height / 2;
                                pointerFrame = (altSet == 0) ? 56 : 58;
                                transform = 1; anchor = 6;
                                break;
                            default:
                                break;
                        }
                        // Direction 6 has no pointer, and while closing the pointer is only drawn
                        // after the closing transition has ended.
                        if (dir != 6
                                && (counters[13] != 1
                                || (short)counters[15] == 0)
                        ) {
                            drawFrame ( pointerFrame, x, y, anchor, transform );
                        }
                    }
                    drawNineSlice(altSet == 0 ? 38 : 47, left-1, top-1, width+2, height+2 );
                }
            }
            return showContents;
        }
        return false;
    }

    private static void drawPopupContents() {
        graphics.setColor(0xffffff);
        drawMessage(areaFontId,textDrawX,textDrawY,textScrollPos >> 10);
        boolean showUp = false, showDown = false;
        // The up arrow also appears on the first page while textScrollPos is positive, i.e. when the view
        // is scrolled within that page.
        if (pageIndex > 0 || textScrollPos > 0) {
            showUp = true;
        }
        if (pageIndex < pageCount - 1) {
            showDown = true;
        }
        drawScrollArrows(showUp,showDown);
    }

    private static int getProgressFraction(int min, int max) {
        if (counters[13] == 0 && min >= 0) {
            int prog = clamp(counters[17], min, min + 800);
            // Progress is 4096-based fixed point over 800 time units, e.g. 400 units past min
            // gives 2048, half way; it stays 0 unless the menu is in phase 0.
            return (4096 * (prog - min)) / 800;
        }
        return 0;
    }

    /**
     * Sizes 1 and 6 get a 5-pixel margin, 2 and 4 get 10, anything else none.
     */
    private static int getMenuMargin(int style) {
        if (style == 1) {
            return 5;
        } else if (style == 2) {
            return 10;
        } else if (style == 4) {
            return 10;
        } else if (style == 6)
        {
            return 5;
        }
        return 0;
    }

    private static void checkCooldown() {
        if (cooldownTicks <= 0) {
            loadModule(0);
        }
    }


   private static int crcRegister;
   private static byte[] iendChunkType = "IEND".getBytes();
   private static byte[] idatChunkType = "IDAT".getBytes();
   private static byte[] deflateBuffer = new byte[4096];
   private static int deflateLength;
   private static int pixelOffset;
   private static int j_ind = 0;
   private static int playerMaxHp = 100;
   private static Object[] resourceTable;
   private static int g_dStatePointer;
   private static int playerExpRequired;
   private static int f_aStatusCharge;
   private static int playerExp;
   private static int itemMaxCount;
   private static int playerHp;
   private static int updateTeamPower_menuLockout;
   private static int updateTeamPower_scriptCliffTriggered;
   private static int f_aBadStatus_1;
   private static byte[] sm_wUserRecord;
   private static short[] keyCodeTable;
   private static byte g_dCancelCount;
   private static int updateTeamPower_cliffScrollMin;
   private static String[] d_lang = new String[697];
   private static int g_dGameFrame = 0;
   private static boolean f_bParalyzeAttack = false;
   private static boolean f_bBindTeamPower;
   private static DataOutputStream recordOutput;
   private static boolean g_bAutoRecoveryIdleCompleted;
   private static boolean g_bSlowFlg;
   private static GameScreen i_cmd;
   private static boolean g_bPauseState;
   private static int updateTeamPower_cliffScrollMax;
   private static int[] battleActionQueue = new int[5];
   private static int g_dDeadCount;
   private static int f_aBadStatus_0;
   private static int partyOrder;
   private static int g_dPartyCount;
   private static int currentTrapId;
   private static int g_dScanNumber;
   private static int f_aStatusTurn;
   private static int battleTurnIndex;
   private static int encounterTableRowCount;
   private static int d_font;
   private static int creatureMaxHp;
   private static int respawnTimer;
   private static int encounterTableBase;
   private static int encounterMinLevel;
   private static int g_dSelectEventFrame;
   private static int creatureExpYield;
   private static int playerAtkPower;
   private static int joystickCountY;
   private static int g_dTempStrWidth;
   private static short[] traceBuffer = new short[200];
   private static int g_dLastKey;
   private static int battlePrimaryTypeId;
   private static int d_speed;
   private static int playerAtkSpeed;
   private static int customLevelResult;
   private static int boardX;
   private static int boardY;
   private static int sm_dMouseDownX;
   private static int sm_dMouseUpX;
   private static short[][] pathTable;
   private static int elapsedTime;
   private static int[] headerMenuSlots;
   private static int[] pickupTable;
   private static int currentY;
   private static int logicTime;
   private static int heldKey;
   private static int keyCheckStrong;
   private static int keyCheckCode;
   private static int keyRepeatTimer;
   private static int g_dBeforeKey;
   private static int g_dAllFlg;
   private static int[] diffTable;
   private static boolean layoutRebuildPending;
   private static boolean musicRestartPending;
   private static int expValue;
   private static int goldValue;
   private static int[] targetBoardTable;
   private static short keyCounter;
   private static short pathClock;
   private static short pathIndex;
   private static Entity[] _button;
   private static int[] targetData;
   private static int g_dZoomIndex;
   private static boolean rowsAdvancing;
   private static int roundScore;
   private static int shownScore;
   private static int roundTime;
   private static int warningTimer;
   private static int introTimer;
   private static int introStage;
   private static int creatureTypeId;
   private static int sparkleTime;
   private static int g_dKeyGetCount;
   private static int[] slotAllocTable;
   private static int[] trailX;
   private static int[] pickBuffer;
   private static int g_dGetLastKey;
   private static int trailTimer;
   private static int[] respawnCounters;
   private static int[] creatureDeathCounts;
   private static int headerMenuRectY;
   private static int highlightTimer;
   private static int g_dMaxSpeed;
   private static int sm_dMouseDownY;
   private static int g_dDrawLastKey;
   private static boolean g_bClearFieldKeepCar;
   private static int[] buttonRects;
   private static int g_dActionCode;
   private static int g_dGroupId;
   private static int[] cursorFrameRect;
   private static boolean cursorFramePending;
   private static int g_dCollidedIndex;
   private static int nameNode;
   private static int nameChoice;
   private static int g_dSubState;
   private static boolean nameRerollPending;
   private static int g_dLeftMenuIndex;
   private static int[] g_dSetGroupId;
   private static int g_dWeaponId;
   private static int g_dCacheLimit;
   private static int[] thresholdTable;
   private static boolean g_bShieldOk;
   private static boolean g_bAutoPilotReqd;
   private static int shownTaskState;
   private static boolean g_bBombOk;
   private static boolean g_bJumpRing;
   private static int g_dSetKind;
   private static boolean g_bFireOk;
   private static int shownHintId;
   private static int g_dStageCode;
   private static int logoLeftX;
   private static int logoRightX;
   private static int logoDropY;
   private static boolean g_bTopFlg;

   private static void updateFrame(int elapsed) {
      // Touch-triggered layout rebuilds run once per flag: the flag is cleared after
      // layoutMenu(-1) so the rebuild is not repeated on following frames until it is set again.
      if (layoutRebuildPending) {
         switch(peekEntry()) {
         case 2002:
            initButtonRects();
            buildHubMenu();
            loadDefaults();
            break;
         case 2003:
            buildMenu();
            break;
         case 2005:
            if (counters[13] > -1 && gameState == 6) {
               closeMenu();
            }

            reenterState(gameState, gameState);
            break;
         case 2007:
            initLayout();
            buildScreen(shownTaskState);
            buildMenuList();
            break;
         case 2008:
            showTrophyRoom();
            break;
         case 2009:
            initLayoutTables();
            break;
         case 2012:
            if (gameState == 3) {
               showScreen(1);
            }

            layoutMainMenu();
            buildBandMenu();
            break;
         case 2063:
            initButtonPositions();
            break;
         case 2065:
            layoutButtons();
         }

         layoutMenu(-1);
         layoutRebuildPending = false;
      }

      applyPendingMusicRestart();
      // Each pass advances by at most 400 ms, so a long stall (e.g. resuming from pause) cannot
      // push every timer through several thresholds at once; below it the logic loop runs at most
      // 20 steps per frame.
      int step = min(elapsed, 400);
      if (keyRepeatTimer > 0) {
         if (heldKey != -1) {
            // Key repeat: while a key is held the countdown re-fires handleKeyInput every 200 ms
            // after the first delay; once the key is gone (heldKey == -1) the repeat state
            // is cleared instead.
            if ((keyRepeatTimer -= step) <= 0) {
               handleKeyInput(heldKey);
               keyRepeatTimer = 200;
            }
         } else {
            releaseHeldKey();
         }
      }

      currentY += step;
      elapsedTime += step;
      switch(peekEntry()) {
      case 2002:
         tryShowHint(37);
         tryShowHint(0);
         tryShowHint(1);
         tryShowHint(2);
         tryShowHint(3);
         tryShowHint(4);
         tryShowHint(5);
         tryShowHint(6);
         tryShowHint(38);
         tryShowHint(32);
         g_bClearFieldKeepCar = false;
         if (!isHintOpen() && messageCount > 0) {
            openMessageScreen();
            playSound(34, 1, 1);
         }

         if (counters[13] <= -1) {
            // The second counter only accumulates after the first passes 3000 ms; both reset
            // together, cycling idleBounceItem through 0..5.
            if ((highlightTimer += step) > 3000 && (idleBounceTime += step) > 900) {
               highlightTimer = 0;
               idleBounceTime = 0;
               idleBounceItem = (idleBounceItem + 1) % 6;
            }

            labelFade += step;
            menuTimer += step;
         }
         break;
      case 2005:
         if (nameRerollPending && (animTime += step) >= 350) {
            nameRerollPending = false;
            animTime = 0;
            // Picks an index below 100 - formedBandCount into sortKeys; the result is used as
            // an offset from stringTable[278], so the table values must keep 278 + value inside the 697
            // entries.
            nameChoice = nextBoundedRandom(100 - formedBandCount);
            setNodeName(nameNode, stringTable[278 + sortKeys[nameChoice]]);
         }

         highlightTimer += step;
         if (activeItem != -1 || gameState == 8) {
            drawCenteredSlot(aimSlot);
         }

         if (tryShowHint(8) || tryShowHint(9)) {
            setRootChildrenDisabled(true);
         }
         break;
      case 2008:
         if (tryShowHint(35)) {
            setRootChildrenDisabled(true);
         }
         break;
      case 2011:
         // After 1700 ms in action 5 this state pops itself; action 7 prevents the same transition
         // from firing again.
         if (summaryPhase == 5 && (summaryTimer += step) >= 1700) {
            buildHubMenu();
            loadDefaults();
            summaryPhase = 7;
            g_bClearFieldKeepCar = true;
            popEntry();
         }
         break;
      case 2061:
         if (!isHintOpen()) {
            if (introStage >= 4) {
               songElapsedMs += step;
               roundTime += step;
               // The countdown is clamped at 0; sparkles are spawned only on ticks where the
               // remaining time is an exact multiple of 10, so with typical step sizes this fires
               // irregularly.
               if ((sparkleTime -= step) < 0) {
                  sparkleTime = 0;
               } else if (sparkleTime % 10 == 0) {
                  for(int n = 0; n < 10; ++n) {
                     spawnRing(10, 286, 60, 14, false, true);
                  }
               }

               // entities is laid out in records of 6 ints: x, y, kind, layer, active flag, and
               // one more field. Layer 1 is the nearest row, the only one that can be hit.
               for(int slot = 0; slot < entities.length; slot += 6) {
                  if (entities[slot + 3] == 1 && entities[slot + 4] != 0) {
                     int screenX = toScreenX(entities[slot], entities[slot + 3]);
                     int screenY = toScreenY(entities[slot + 1], entities[slot + 3]);
                     int kind = entities[slot + 2];
                     // only targets close to the screen centre are hit
                     if (screenX - 120 < 30 && screenX - 120 > -30 && screenY - 160 < 30 && screenY - 160 > -30) {
                        if (kind != 6) {
                           entities[slot + 4] = 0;

                           for(int n = 0; n < 10; ++n) {
                              int life = nextBoundedRandom(400);
                              // Packs two signed offsets in one int: the high 16 bits hold dx and
                              // the low 16 bits hold dy, each in -20..19.
                              addObject(6, life + 400, nextBoundedRandom(4), nextBoundedRandom(40) - 20 << 16 & ~0xffff | nextBoundedRandom(40) - 20 & 0xffff, life);
                           }

                           if (entities[slot + 2] == 4) {
                              roundTime += 20000;
                              vibrate(100);
                              playSound(42, 1, 1);
                              continue;
                           }

                           if (entities[slot + 2] == 5) {
                              // Kind 5 costs 10000 (clamped at 0) and starts the 2500 ms sparkle
                              // countdown; kind 4 adds 20000. Both skip the scoring below.
                              if ((roundTime -= 10000) < 0) {
                                 roundTime = 0;
                              }

                              sparkleTime = 2500;
                              playSound(57, 1, 1);
                              continue;
                           }

                           int voice = nextBoundedRandom(7);
                           // Hitting the wanted type scores 15, any other type only 2.
                           if (kind != wantedKind) {
                              roundScore += 2;
                           } else {
                              if (voice == 0) {
                                 playSound(44, 1, 1);
                              } else if (voice == 1) {
                                 playSound(46, 1, 1);
                              } else if (voice == 2) {
                                 playSound(48, 1, 1);
                              } else if (voice == 3) {
                                 playSound(50, 1, 1);
                              } else if (voice == 4) {
                                 playSound(52, 1, 1);
                              } else if (voice == 5) {
                                 playSound(54, 1, 1);
                              } else if (voice == 6) {
                                 playSoundEffect(56);
                              }

                              roundScore += 15;
                           }

                           scatterParticles(roundScore, 500, 5);
                           continue;
                        }

                        // A kind 6 target is never consumed; touching it starts one charge, which
                        // advances the rows below.
                        if (!rowsAdvancing) {
                           rowsAdvancing = true;
                           playSoundEffect(58);
                        }
                     }
                  }
               }

               // shownScore is fixed-point with 12 fractional bits; leaving the 0..499 range or
               // exceeding 60000 ends the round.
               if (shownScore >> 12 >= 500 || roundTime > 60000 || shownScore >> 12 < 0) {
                  replaceEntry(2062, false);
               }

               if (rowsAdvancing) {
                  // 204 per frame reaches 4096 (1.0 in 12-bit fixed point) after 21 frames.
                  camZoom += 204;
               }

               if (rowsAdvancing && camZoom >= 4096) {
                  camZoom = 0;
                  rowsAdvancing = false;
                  chargeCount++;

                  // Any row-1 targets left when the charge completes are removed before the rows
                  // shift, and a new row is spawned at layer 3 after it so three layers stay filled.
                  for(int slot = 0; slot < entities.length; slot += 6) {
                     if (entities[slot + 3] == 1) {
                        entities[slot + 4] = 0;
                     }
                  }

                  // move the remaining rows one layer closer
                  for(int slot = 0; slot < entities.length; slot += 6) {
                     if (entities[slot + 3] == 2) {
                        entities[slot + 3] = 1;
                     } else if (entities[slot + 3] == 3) {
                        entities[slot + 3] = 2;
                     }
                  }

                  spawnTargetRow(3, false);
               }

               // The trail is shifted oldest-first at most every 50 ms; the newest cursor position
               // always goes in the last slot.
               if ((trailTimer += step) > 50) {
                  int length = trailPosX.length;

                  for(int n = 1; n < length; ++n) {
                     trailPosX[n - 1] = trailPosX[n];
                     trailPosY[n - 1] = trailPosY[n];
                  }

                  trailPosX[length - 1] = cursorX;
                  trailPosY[length - 1] = cursorY;
                  trailTimer = 0;
               }

               // Above 40000 a warning repeats every 5000 ms; dropping back resets it so the next
               // warning waits the full period.
               if (roundTime > 40000) {
                  if ((warningTimer += step) >= 5000) {
                     playSoundEffect(59);
                     warningTimer = 0;
                  }
               } else if (warningTimer > 0) {
                  warningTimer = 0;
               }
            } else {
               introTimer += step;
               // Intro stages 1 to 3 last 1000, 1500 and 2500 ms; reaching 4 starts the main
               // phase, which the update and paint code test with >= 4.
               switch(introStage) {
               case 1:
                  if (introTimer > 1000) {
                     introTimer = 0;
                     introStage = 2;
                  }
                  break;
               case 2:
                  if (introTimer > 1500) {
                     introTimer = 0;
                     introStage = 3;
                  }
                  break;
               case 3:
                  if (introTimer > 2500) {
                     introTimer = 0;
                     introStage = 4;

                     for(int n = 0; n < 10; ++n) {
                        spawnRing(10, 286, 60, 14, true, false);
                     }
                  }
               }
            }
         }

         if (introStage >= 4) {
            tryShowHint(16);
            tryShowHint(17);
            tryShowHint(18);
            tryShowHint(19);
            tryShowHint(20);
            tryShowHint(21);
         }
         break;
      case 2063:
         if (!isHintOpen()) {
            tickRound(step);
         }

         tryShowHint(22);
         tryShowHint(23);
         tryShowHint(24);
         tryShowHint(25);
         tryShowHint(26);
         tryShowHint(27);
         tryShowHint(36);
         break;
      case 2065:
         updateRecording(step);
         tryShowHint(28);
         tryShowHint(29);
         tryShowHint(30);
         tryShowHint(31);
      }

      updateState(step, false);
      updateNodes(step);
      updateMenuTimer(step);

      // fixed 20 ms logic steps
      for(logicTime += step; logicTime > 0; logicTime -= 20) {
         updateScreen(peekEntry());
      }

   }

   private static void paintScene() {
      int state = peekEntry();
      setClipRect(0, 0, 240, 320);
      if (state == 0) {
         g_bTopFlg = true;
         if (elapsedTime < timeLimit) {
            if (elapsedTime < 1100) {
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, 240, 320);
               drawFrame(2318, interpolateClamped(-120, 120, elapsedTime, 1100, 0), 160, 3, 0);
            } else if (elapsedTime < 1820) {
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, 240, 320);
               // Maps 0..720 ms onto 12 frames in 12-bit fixed point: at 360 ms, 360*4096/720 =
               // 2048, times 12 = 24576, >>12 = 6, so frame 2302 + 6 = 2308.
               fillTiled(((elapsedTime - 1100) * 4096 / 720 * 12 >> 12) + 2302, 0, 0, 240, 320);
               if (elapsedTime < 1460) {
                  drawFrame(2318, 120, 160, 3, 0);
               }
            } else if (elapsedTime < 2320) {
               fillTiled(2314, 0, 0, 240, 320);
               int progress = elapsedTime - 1820;
               // The three parts slide in over 480 ms, then go from their reached positions to the
               // centre (120,160) over the next 300 ms; the stored positions are reused as start
               // points in the next phase.
               logoLeftX = interpolate(-65, 120, progress, 480);
               logoRightX = interpolate(305, 120, progress, 480);
               logoDropY = interpolate(366, 160, progress, 480);
               drawFrame(2315, logoLeftX, 160, 3, 0);
               drawFrame(2316, logoRightX, 160, 3, 0);
               drawFrame(2317, 120, logoDropY, 3, 0);
            } else if (elapsedTime < 2620) {
               fillTiled(2314, 0, 0, 240, 320);
               int progress = elapsedTime - 2320;
               int firstX = interpolate(logoLeftX, 120, progress, 300);
               int secondX = interpolate(logoRightX, 120, progress, 300);
               int thirdY = interpolate(logoDropY, 160, progress, 300);
               drawFrame(2315, firstX, 160, 3, 0);
               drawFrame(2316, secondX, 160, 3, 0);
               drawFrame(2317, 120, thirdY, 3, 0);
            } else if (elapsedTime < 4620) {
               fillTiled(2314, 0, 0, 240, 320);
               drawFrame(2315, 120, 160, 3, 0);
               drawFrame(2316, 120, 160, 3, 0);
               drawFrame(2317, 120, 160, 3, 0);
            }
         } else {
            // Once the splash time is over a key press is faked so the splash ends as if the user
            // had pressed it.
            instance.keyPressed(codeTable[17] - 50);
            freeResourceGroup(7);
         }
      } else {
         if (state == 2002 || state == 2012 || state == 2009 || state == 2007 || state == 2008 || state == 2011 || state == 2003
               || state == 2013) {
            drawBackground();
         }

         if (state == 2012 || state == 2009 || state == 2007 || state == 2008 || state == 2003) {
            fillTiled(37, 0, 0, 240, 320);
         }

         switch(state) {
         case 2002:
            drawMenuItems();
            int scrollX = -getAnimX(0);
            int scrollY = -getAnimY(0);
            int frame;
            if ((frame = elapsedTime / 100) > 5) {
               frame = 5;
            }

            if ((levelUpPending || optionFlags[4] > 0) && canSelectItem(1456)) {
               drawFrame(frame + 1515, buttonRects[1] - scrollX, buttonRects[2] - scrollY, 3, 0);
            }

            if (!marketVisited) {
               boolean slotReady = false;

               // Slots are records of 19 entries; the search stops at the first slot that has
               // field 11 equal to 0 and field 3 above any threshold (thresholds are every 5th
               // entry from offset 2).
               search:
               for(int slot = 0; slot < formedBandCount; slot += 19) {
                  for(int n = 0; n < gigVenues.length; n += 5) {
                     if (getSlotValue(slot, 11) == 0 && gigVenues[n + 2] < getSlotValue(slot, 3)) {
                        slotReady = true;
                        break search;
                     }
                  }
               }

               if (slotReady && canSelectItem(1457)) {
                  drawFrame(frame + 1515, buttonRects[5] - scrollX, buttonRects[6] - scrollY, 3, 0);
               }
            }

            if (g_bBombOk && canSelectItem(1459)) {
               drawFrame(frame + 1515, buttonRects[13] - scrollX, buttonRects[14] - scrollY, 3, 0);
            }

            boolean buttonReady = false;
            if (!scheduleVisited) {
               // Assumes chartEntries holds at least 100 entries.
               for(int n = 0; n < 100; ++n) {
                  if (chartEntries[n].state == 1 && chartEntries[n].kind < 16 && chartEntries[n].rank <= 20 && chartEntries[n].rank > 0) {
                     buttonReady = true;
                     break;
                  }
               }
            }

            if (buttonReady && canSelectItem(1460)) {
               drawFrame(frame + 1515, buttonRects[17] - scrollX, buttonRects[18] - scrollY, 3, 0);
            }

            if ((achievementsUnlocked || optionFlags[5] > 0) && canSelectItem(1461)) {
               drawFrame(frame + 1515, buttonRects[21] + buttonRects[23] - scrollX, buttonRects[22] + buttonRects[24] / 2 - scrollY, 3, 4);
            }

            int panelWidth;
            drawBar(panelWidth = clamp(180, 280, 300), true, false, 0, false);
            int labelHeight = getFontHeight(3);
            int valueHeight = getFontHeight(7);
            int leftX = 120 - panelWidth / 2 + 35;
            int rightX = 120 + panelWidth / 2 - 70;
            int labelY;
            // Labels and values are centred vertically in a 35-pixel band; the value line overlaps
            // the label by 4 pixels.
            int valueY = (labelY = 0 + (max(0, 35 - labelHeight - valueHeight) >> 1)) + labelHeight - 4;
            int leftLabelWidth = getTextWidth(3, stringTable[50]);
            int rightLabelWidth = getTextWidth(3, stringTable[51]);
            int leftAnchor = 17;
            int rightAnchor = 17;
            int leftValueShift = leftLabelWidth / 2;
            int rightValueShift = rightLabelWidth / 2;
            int leftValueWidth = getTextWidth(7, String.valueOf(score));
            int rightValueWidth = getTextWidth(7, formatMoney(money));
            int labelInset = 5;
            int leftLimit;
            // Each label must fit in twice its margin from the edge, and never less than 60
            // pixels; the value limits also add the label width.
            leftLimit = max(60, 120 - leftX * 2);
            int rightLimit = max(60, 120 - (240 - rightX << 1));
            int leftValueLimit = max(60, leftLabelWidth + 2 * leftX);
            int rightValueLimit = max(60, rightLabelWidth + (240 - rightX << 1));
            // texts do not fit: switch to the wide panel layout
            if (leftLabelWidth > leftLimit || rightLabelWidth > rightLimit || leftValueWidth > leftValueLimit || rightValueWidth > rightValueLimit) {
               leftX = 3;
               rightX = 237;
               panelWidth = 310;
               leftAnchor = 20;
               rightAnchor = 24;
               leftValueShift = 0;
               rightValueShift = 0;
               labelInset = 0;
            }

            // The scroll offset is always 0 here.
            int scroll = 0 >> 12;
            drawBar(panelWidth, true, true, 0, false);
            int yOffset = -scroll;
            drawText(3, stringTable[50], leftX + labelInset, labelY + yOffset, 20);
            drawText(7, String.valueOf(score), leftX + leftValueShift, valueY + yOffset, leftAnchor);
            drawText(3, stringTable[51], rightX, labelY + yOffset, 24);
            drawText(7, formatMoney(money), rightX - rightValueShift, valueY + yOffset, rightAnchor);
            drawRoot();
            if (isHintOpen() && shownHintId == 37) {
               drawFrame(68, 120, 160, 3, 0);
            }

            drawSelectedLabel();
            if (drawPopupBox()) {
               drawPopupContents();
            }
            break;
         case 2003:
            fillTiled(37, 0, 0, 240, 320);
            drawRoot();
            break;
         case 2005:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            drawRoot();
            drawStatusBanner();
            break;
         case 2007:
            drawNineSlice(2137, 20, 140, 200, 180);
            drawFrame(2127, 120, 159, 24, 0);
            drawText(3, String.valueOf(countCompleted()), 120, 157, 20);
            drawRoot();
            break;
         case 2008:
            drawRoot();
            break;
         case 2009:
            drawSelectionList();
            drawRoot();
            break;
         case 2011:
            drawScreenFrame();
            drawRoot();
            break;
         case 2012:
            if (drawPopupBox()) {
               drawPopupContents();
            }

            drawRoot();
            break;
         case 2061:
         case 2062:
            if (introStage < 4) {
               drawSongIntro();
               break;
            }

            drawBoard(0);
            break;
         case 2063:
         case 2064:
            drawGigRound();
            break;
         case 2065:
            paintRecording();
            drawRoot();
            break;
         case 2066:
         case 2067:
            paintRecording();
         }

         if (drawPopupBox()) {
            drawPopupContents();
         }

         // The cursor frame is drawn once per selection and never in the board or round states
         // 2061 to 2067.
         if (cursorFramePending && peekEntry() != 2061 && peekEntry() != 2062 && peekEntry() != 2063 && peekEntry() != 2064
               && peekEntry() != 2065 && peekEntry() != 2066 && peekEntry() != 2067 && !isHintOpen()) {
            drawCursorFrame(cursorFrameRect, 0);
            cursorFramePending = false;
         }

         drawAll(0, 0);
      }

      // State 0 is the splash; menu items are updated in every other state.
      if (state != 0) {
         updateMenuItems(getLeftSoftKey(), getRightSoftKey());
      }

   }

   private static void handleKeyInput(int key) {
      int previousKey = heldKey;
      boolean moved = false;
      heldKey = key;
      // Each axis is -1, 0 or +1; the first listed code wins if both directions match.
      inputDx = matchesKey(key, 131076) ? -1 : matchesKey(key, 131078) ? 1 : 0;
      inputDy = matchesKey(key, 131072) ? -1 : matchesKey(key, 131074) ? 1 : 0;
      if (matchesKey(key, 44)) {
         handleScreenKey(peekEntry(), 3);
      } else if (!matchesKey(key, 43) && !matchesKey(key, 43)) {
         if (matchesKey(key, 131083)) {
            handleScreenKey(peekEntry(), 1);
         } else if (inputDx != 0 || inputDy != 0) {
            handleScreenKey(peekEntry(), 2);
            moved = true;
         }
      } else {
         handleScreenKey(peekEntry(), 4);
      }

      // a new or held direction waits longer before repeating
      if (moved && (previousKey == -1 || previousKey == key)) {
         keyRepeatTimer = 600;
      }

   }

   private static void resetKeys() {
      g_dBeforeKey = -1;
      g_dAllFlg = -1;
   }

   private static void releaseHeldKey() {
      heldKey = -1;
      inputDx = 0;
      inputDy = 0;
      keyRepeatTimer = 0;
   }

   private static void applyPendingMusicRestart() {
      // A pending music restart is only applied when g_bSlowFlg is set or gameSessionStarted is not set;
      // otherwise it stays pending for a later frame.
      if (musicRestartPending && (g_bSlowFlg || !gameSessionStarted)) {
         musicRestartPending = false;
         restartMusic();
      }

   }

   private static void fillInts(int[] values, int value) {
      int length = values.length;

      for(int n = 0; n < length; ++n) {
         values[n] = value;
      }

   }

   /**
    * The value argument is ignored: every entry is always set to -1.
    */
   private static void fillShorts(short[] values, int value) {
      int length = values.length;

      for(int n = 0; n < length; ++n) {
         values[n] = -1;
      }

   }

   // weightedValues holds (weight, value) pairs
   private static void pickWeighted(int[] out, int offset, int count, int[] weightedValues, int pairCount) {
      int total = 0;
      int end = pairCount << 1;

      for(int n = 0; n < end; n += 2) {
         total += weightedValues[n];
      }

      // A roll always finds a pair, since sums grow to total and the roll is below it when all
      // weights are non-negative.
      for(int n = 0; n < count; ++n) {
         int roll = nextBoundedRandom(total);
         int sum = 0;

         for(int pair = 0; pair < end; pair += 2) {
            if ((sum += weightedValues[pair]) > roll) {
               // Draw n writes out[n]; offset is not used.
               out[n + 0] = weightedValues[pair + 1];
               break;
            }
         }
      }

   }

  public static Thread gameThread;
  private static boolean alarm;
  private static int[] trailPosX;
  private static int[] trailPosY;
  private static int imageBufferLength;
  private static int imageBufferBLength;
  private static int[] frameOffsets;
  private static int chainCount;
  private static int adTick;
  private static int marqueeClock;
  private static int[] layerOffsets;
  private static int camX;
  private static int camY;
  private static int[] nodePool;
  private static short bulletX;

  private static int[] createTable(int columns, int rows) {
    // Layout: slots 0-3 hold totals and scratch, 4-5 the column and row counts, 6-9 the start
    // indices of the column sizes, row sizes, column offsets and row offsets. For 3 columns and 2
    // rows the array is 10 + 10 = 20 ints, with starts 10, 13, 15 and 18.
    int[] table = new int[10 + (columns + rows << 1)];
    fillInts(table, 0);
    table[4] = columns;
    table[5] = rows;
    table[6] = 10;
    table[7] = columns + 10;
    table[8] = columns + 10 + rows;
    table[9] = 10 + (columns << 1) + rows;
    return table;
  }

  private static void clearTable(int[] table) {
    int columns = table[4];
    int rows = table[5];

    int i;
    for(i = 0; i < 4; ++i) {
      table[i] = 0;
    }

    // Shift binds looser than plus, so this clears (columns + rows) * 2 entries: the sizes and
    // offsets of both axes, leaving the layout header in slots 4-9 intact.
    for(i = 0; i < columns + rows << 1; ++i) {
      table[i + 10] = 0;
    }

  }

  // Rebuilds the running offsets of both axes from the stored sizes and keeps the totals in slots 2 and 3.
  private static void accumulateTable(int[] table) {
    for(int axis = 0; axis < 2; ++axis) {
      int count = table[axis + 4];
      // The first offset is 0 and each later one is the previous offset plus the previous size.
      // Sizes 5, 7, 3 give offsets 0, 5, 12 and a total of 15.
      table[table[axis + 8]] = 0;

      int i;
      for(i = 1; i < count; ++i) {
        table[table[axis + 8] + i] = table[table[axis + 8] + (i - 1)] + table[table[axis + 6] + (i - 1)];
      }

      // Reads index count - 1, so an axis with a count of 0 reads the slot just before its own
      // offsets.
      table[axis + 2] = table[table[axis + 8] + (count - 1)] + table[table[axis + 6] + (count - 1)];
    }

  }

  private static void setEntry(int[] table, int axis, int index, int size) {
    table[table[axis + 6] + index] = size;
    accumulateTable(table);
  }

  // Shares the space left by the fixed entries among the weighted ones.
  private static void distributeValues(int[] table, int axis, int total, int[] weights) {
    int count = table[axis + 4];
    int weightSum = 0;

    int i;
    for(i = 0; i < count; ++i) {
      // A weight of 0 marks a fixed entry whose stored size is kept and taken off the total first.
      if (weights[i] == 0) {
        total -= table[table[axis + 6] + i];
      } else {
        weightSum += weights[i];
      }
    }

    for(i = 0; i < count; ++i) {
      if (weights[i] > 0) {
        // Both the remaining weight and the remaining total shrink after each share, so the last
        // weighted entry takes whatever is left and rounding never loses pixels. Total 10 with
        // weights 1, 1, 1 gives 3, 3, 4. If every weight is 0, weightSum stays 0 but this line is
        // never reached.
        int share = total * weights[i] / weightSum;
        weightSum -= weights[i];
        total -= share;
        table[table[axis + 6] + i] = share;
      }
    }

    accumulateTable(table);
  }

  private static void setPoint(int[] point, int x, int y) {
    point[0] = x;
    point[1] = y;
  }

  private static int newNodeInRect(int depth, int color, int[] rect, boolean filled) {
    return newNode(depth, color, rect[0], rect[1], rect[2], rect[3], filled);
  }

  private static int newTextNodeInRect(int depth, int color, String text, int[] rect) {
    return newTextNode(depth, color, text, rect[0], rect[1], rect[2], rect[3]);
  }

  private static void sortRange(int[] values, int low, int high) {
    int right;
    // Only the left part is sorted by recursion; the right part is handled by looping, which keeps
    // the recursion depth down on that side.
    for(; low < high; low = right + 1) {
      int left = low + 1;
      right = high;
      int pivot = values[low];

      while(true) {
        // Scans right past values not above the pivot; the right scan stops at values not above
        // it, so equal values gather on the left.
        if (left <= high && values[left] <= pivot) {
          ++left;
          continue;
        }

        while(right > low && values[right] > pivot) {
          --right;
        }

        if (left >= right) {
          break;
        }

        int swap = values[left];
        values[left] = values[right];
        values[right] = swap;
      }

      // Right now marks the last value not above the pivot, so the pivot is swapped there and is
      // in its final place.
      values[low] = values[right];
      values[right] = pivot;
      sortRange(values, low, right - 1);
    }
  }

  private static void shiftLeft(int[] values, int length, int offset, int shift, int fill) {
    if (shift > 0) {
      // Moves length - shift values down by shift and fills the freed tail. A shift of 0 or less
      // does nothing, and a shift larger than length only fills.
      int kept = max(0, length - shift);

      int i;
      for(i = 0; i < kept; ++i) {
        values[offset + i] = values[offset + i + shift];
      }

      for(i = kept; i < length; ++i) {
        values[offset + i] = fill;
      }
    }
  }

  private static int allocNode(int header) {
    // Nodes are 8-int blocks whose header in slot 0 is non-zero while in use. With no free block
    // the array is doubled and the search runs again, so the call always returns a node. The
    // header must be non-zero or the block would still look free.
    while(true) {
      int length = nodePool.length;

      for(int node = 0; node < length; node += 8) {
        if (nodePool[node] == 0) {
          nodePool[node] = header;
          return node;
        }
      }

      int[] grown = new int[length << 1];
      fillInts(grown, 0);
      System.arraycopy(nodePool, 0, grown, 0, length);
      nodePool = null;
      nodePool = grown;
    }
  }

  private static void resetTables() {
    fillInts(layerOffsets, 0);
    fillInts(nodePool, 0);
    // slot 0 holds the list head and is never handed out
    nodePool[0] = -559087361;
  }

  private static int lookupFrameOffset(int id) {
    int[] table = frameOffsets;
    int length = table.length;
    int packed = 0;

    int i;
    for(i = 0; i < length; i += 5) {
      if (table[i] == id) {
        // The packed value holds the field at i + 1 in the upper 16 bits and the low 16 bits of
        // the field at i + 2 in the lower half. A packed value of 0 counts as not found and falls
        // through to frameBoxTable.
        packed = table[i + 1] << 16 & -65536 | table[i + 2] & '\uffff';
        break;
      }
    }

    if (packed != 0) {
      return packed;
    }

    length = frameBoxTable.length;

    for(i = 0; i < length; i += 5) {
      if (frameBoxTable[i] == id) {
        return frameBoxTable[i + 1] << 16 & -65536 | frameBoxTable[i + 2] & '\uffff';
      }
    }

    return 0;
  }

  private static int lookupPacked(int id) {
    int[] table = frameBoxTable;
    int length = table.length;

    for(int i = 0; i < length; i += 5) {
      // Always searches entry 1916; the id argument is ignored.
      if (table[i] == 1916) {
        return table[i + 3] << 16 & -65536 | table[i + 4] & '\uffff';
      }
    }

    return getFrameWidth(1916) << 16 & -65536 | getFrameHeight(1916) & '\uffff';
  }

  private static void drawAnchored(int frame, int x, int y, int anchor, int unused) {
    if (frame >= 0) {
      int length = frameBoxTable.length;

      for(int i = 0; i < length; i += 5) {
        if (frameBoxTable[i] == frame) {
          int offsetX = frameBoxTable[i + 1];
          int offsetY = frameBoxTable[i + 2];
          int width = frameBoxTable[i + 3];
          int height = frameBoxTable[i + 4];
          int drawX = x + offsetX;
          int drawY = y + offsetY;
          // Mask 13 picks the horizontal anchor bits: 8 shifts left by the full width and 1 shifts
          // left by half. Mask 50 does the same vertically with 32 and 2. The frame is then drawn
          // top-left (20) at the adjusted point.
          if ((anchor & 13) == 8) {
            drawX -= width;
          } else if ((anchor & 13) == 1) {
            drawX -= width / 2;
          }

          if ((anchor & 50) == 32) {
            drawY -= height;
          } else if ((anchor & 50) == 2) {
            drawY -= height / 2;
          }

          drawFrame(frame, drawX, drawY, 20, 0);
          return;
        }
      }

      // A frame with no frameBoxTable entry is drawn with the caller's anchor unchanged.
      drawFrame(frame, x, y, anchor, 0);
    }
  }

  private static int addObject(int kind, int duration, int param1, int param2, int param3) {
    int node = allocNode(3 | kind << 8);
    nodePool[node + 3] = 0;
    // Duration is at least 1 because the draw code divides by it.
    nodePool[node + 4] = max(1, duration);
    nodePool[node + 5] = param1;
    nodePool[node + 6] = param2;
    nodePool[node + 7] = param3;
    return node;
  }

  private static void drawAll(int offsetX, int offsetY) {
    int layerX = 0;
    int layerY = 0;
    int index = 0;
    int threshold = layerOffsets[0];

    for(int node = nodePool[2]; node != 0; node = nodePool[node + 2]) {
      int depth = nodePool[node + 1];

      // layerOffsets holds triples of depth threshold, x and y, ended by a threshold of 0 or less. Each
      // node takes the offset of the last threshold its depth has reached.
      while(threshold > 0 && depth >= threshold) {
        layerX = layerOffsets[index + 1];
        layerY = layerOffsets[index + 2];
        index += 3;
        threshold = layerOffsets[index];
      }

      drawNode(node, layerX, layerY);
    }

    int length = nodePool.length;

    // Nodes of depth 0 are not in the draw list; they are drawn last, without a layer offset.
    for(int node = 0; node < length; node += 8) {
      if (nodePool[node] != 0 && nodePool[node + 1] == 0) {
        drawNode(node, 0, 0);
      }
    }

  }

  private static void drawNode(int node, int offsetX, int offsetY) {
    int x = nodePool[node + 3] + offsetX;
    int y = nodePool[node + 4] + offsetY;
    int type;
    if ((type = nodePool[node] & 255) == 1) {
      int frame;
      if ((frame = nodePool[node + 5]) != -1) {
        int repeat;
        if ((repeat = nodePool[node + 6]) == 0) {
          drawFrame(frame, x, y, 20, nodePool[node + 7]);
          return;
        }

        int width = getFrameWidth(frame);
        int height = getFrameHeight(frame);
        // The repeat slot packs the column count into the upper 16 bits and the row count into the
        // lower 16.
        int columns = repeat >> 16;
        short rows = (short)repeat;
        int transform = nodePool[node + 7];
        int rowY = y;

        for(int row = 0; row < rows; ++row) {
          int columnX = x;

          for(int column = 0; column < columns; ++column) {
            drawFrame(frame, columnX, rowY, 20, transform);
            columnX += width;
          }

          rowY += height;
        }
      }
      return;
    }

    if (type == 4) {
      int width = nodePool[node + 5] >> 16;
      short height = (short)nodePool[node + 5];
      int color = nodePool[node + 6];
      int fill = nodePool[node + 7];
      graphics.setColor(color);
      if (fill != -1) {
        graphics.fillRect(x, y, width, height);
        return;
      }

      graphics.drawRect(x, y, width, height);
    } else if (type == 3) {
      int effect = nodePool[node] >> 8;
      int elapsed = nodePool[node + 3];
      int duration = nodePool[node + 4];
      int param1 = nodePool[node + 5];
      int param2 = nodePool[node + 6];
      int param3 = nodePool[node + 7];
      if (effect == 6) {
        if (elapsed >= param3) {
          int progress = elapsed - param3;
          int frameStep = progress * 6 / duration;
          int trailIndex = 4 - progress * 4 / duration;
          // The frame advances through 0-5 over the run and trailIndex walks from 4 down toward 1.
          // Camera-relative values are in 12-bit fixed point, moved to the screen centre (120,
          // 160) plus a packed offset.
          drawFrame((param1 < 1 ? 1546 : 1966) + frameStep, (trailPosX[trailIndex] - cursorX >> 12) + 120 + (param2 >> 16), (trailPosY[trailIndex] - cursorY >> 12) + 160 + (short)param2, 3, 0);
        }
      } else if (effect == 7) {
        int frameStep;
        // The frame counts down to at most -6 over the run.
        if ((frameStep = -elapsed * 6 / duration) < -6) {
          frameStep = -6;
        }

        drawFrame(frameStep + 1884, param1 >> 16, (short)param1 + ((param3 << 12) * elapsed / duration >> 12), 3, 0);
      } else if (effect == 9) {
        int frameStep = elapsed * 5 / duration;
        int overlayStep = elapsed * 4 / duration;
        drawAnchored(frameStep + 1917, param1, param2, 20, 0);
        drawFrame(overlayStep + 1927, param1 + 25, param2 + 25, 6, 0);
      } else if (effect == 11) {
        if (elapsed >= param3) {
          int progress = elapsed - param3;
          drawFrame(progress * 6 / duration + 1966, param1, param2 + progress * -7 / duration, 3, 0);
        }
      } else if (effect == 12) {
        int startX = param1 >> 16;
        short startY = (short)param1;
        int delay = param2 >> 16;
        short distance = (short)param2;
        if (elapsed >= delay) {
          int progress = elapsed - delay;
          int frameStep = progress * 15 / duration;
          int travelled = distance * progress / duration;
          // sineTable has 512 entries and a quarter turn is 128, so the +128 index reads the
          // cosine. param3 >> 3 is the angle, and the 12-bit products scale it by the distance so
          // far.
          drawAnchored(frameStep + 1499, startX + (sineTable[(param3 >> 3) + 128 & 511] * travelled >> 12), startY + (sineTable[param3 >> 3 & 511] * travelled >> 12), 3, 0);
        }
      } else if (effect == 13) {
        int startX = param1 >> 16;
        short startY = (short)param1;
        int delay = param2 >> 16;
        short variant = (short)param2;
        if (elapsed >= delay) {
          int progress = elapsed - delay;
          int frameStep = progress * 6 / duration;
          int rise = 10;
          // Effect 13 rises by 10 pixels over its run, or sinks by 10 while chainCount is
          // positive.
          if (chainCount > 0) {
            rise = -10;
          }

          int offset = rise * progress / duration;
          drawAnchored(1524 + variant * 6 + frameStep, startX, startY + offset, 3, 0);
        }
      }
    }

  }

  private static void updateNodes(int delta) {
    int length = nodePool.length;

    for(int node = 0; node < length; node += 8) {
      if ((nodePool[node] & 255) == 3) {
        int duration = nodePool[node + 4];
        // Elapsed is clamped to the duration, so a finished node stays at its last state until it
        // is freed.
        int elapsed = min(nodePool[node + 3] + delta, duration);
        nodePool[node + 3] = elapsed;
        int effect = nodePool[node] >> 8;
        boolean finished = elapsed >= duration;
        if (effect == 13 && nodePool[node + 7] == 1 && finished && peekEntry() == 2061) {
          spawnRing(10, 296, 60, 14, true, false);
        }

        // Only headers that are positive are freed. Unlinking before zeroing keeps the list from
        // pointing into a cleared block.
        if (elapsed == duration && nodePool[node] > 0) {
          // unlink the finished node from the draw list, then free its slot
          int previous = 0;

          for(int current = nodePool[2]; current > 0; current = nodePool[current + 2]) {
            if (current == node) {
              // When the node is first, previous is 0, so this rewrites the list head in nodePool[2].
              nodePool[previous + 2] = nodePool[current + 2];
              break;
            }

            previous = current;
          }

          for(int i = 0; i < 8; ++i) {
            nodePool[node + i] = 0;
          }
        }
      }
    }

  }

  private static void drawNineSlice(int frame, int x, int y, int width, int height) {
    int leftWidth = getFrameWidth(frame + 1);
    int rightWidth = getFrameWidth(frame + 7);
    int topHeight = getFrameHeight(frame + 3);
    int bottomHeight = getFrameHeight(frame + 5);
    int minWidth = leftWidth + rightWidth;
    int minHeight = topHeight + bottomHeight;
    int innerWidth = width - minWidth;
    int innerHeight = height - minHeight;
    // A box smaller than its edges is centred on the requested area and drawn at the minimum size.
    // Shifting a negative value right rounds toward minus infinity here, unlike the division in
    // drawBorder.
    if (innerWidth < 0) {
      x += innerWidth >> 1;
      innerWidth = 0;
      width = minWidth;
    }

    if (innerHeight < 0) {
      y += innerHeight >> 1;
      innerHeight = 0;
      height = minHeight;
    }

    drawFrame(frame, x, y, 20, 0);
    drawFrame(frame + 6, x + width, y, 24, 0);
    drawFrame(frame + 2, x, y + height, 36, 0);
    drawFrame(frame + 8, x + width, y + height, 40, 0);
    fillTiled(frame + 3, x + leftWidth, y, innerWidth, getFrameHeight(frame + 3));
    fillTiled(frame + 1, x, y + topHeight, getFrameWidth(frame + 1), innerHeight);
    fillTiled(frame + 7, x + width - rightWidth, y + topHeight, getFrameWidth(frame + 7), innerHeight);
    fillTiled(frame + 5, x + leftWidth, y + height - bottomHeight, innerWidth, getFrameHeight(frame + 5));
    fillTiled(frame + 4, x + leftWidth, y + topHeight, innerWidth, innerHeight);
  }

  private static void drawBorderAt(int frame, int[] rect) {
    drawBorder(frame, rect[0], rect[1], rect[2], rect[3]);
  }

  private static void inflateRect(int[] rect, int dx, int dy) {
    rect[0] -= dx;
    rect[1] -= dy;
    rect[2] += dx << 1;
    rect[3] += dy << 1;
  }

  private static void setRect(int[] rect, int[] source, int left, int right, int top, int bottom) {
    rect[0] = source[0] - left;
    rect[1] = source[1] - top;
    rect[2] = source[2] + left + right;
    rect[3] = source[3] + top + bottom;
  }

  private static void drawNineSliceAt(int frame, int[] rect) {
    drawNineSlice(frame, rect[0], rect[1], rect[2], rect[3]);
  }

  private static void drawBorder(int frame, int x, int y, int width, int height) {
    int cornerWidth = getFrameWidth(frame);
    int cornerHeight = getFrameHeight(frame);
    int innerWidth = width - (cornerWidth << 1);
    int innerHeight = height - (cornerHeight << 1);
    if (innerWidth < 0) {
      x += innerWidth / 2;
      innerWidth = 0;
      width = cornerWidth << 1;
    }

    if (innerHeight < 0) {
      y += innerHeight / 2;
      innerHeight = 0;
      height = cornerHeight << 1;
    }

    int right = x + width;
    int bottom = y + height;
    drawFrame(frame, x, y, 20, 0);
    drawFrame(frame + 6, right - cornerWidth, y, 20, 0);
    drawFrame(frame + 2, x, bottom - cornerHeight, 20, 0);
    drawFrame(frame + 8, right - cornerWidth, bottom - cornerHeight, 20, 0);
    if (innerWidth > 0) {
      drawTiled(frame + 3, x + cornerWidth, y, innerWidth, cornerHeight);
      drawTiled(frame + 5, x + cornerWidth, bottom - cornerHeight, innerWidth, cornerHeight);
    }

    if (innerHeight > 0) {
      drawTiled(frame + 1, x, y + cornerHeight, cornerWidth, innerHeight);
      drawTiled(frame + 7, right - cornerWidth, y + cornerHeight, cornerWidth, innerHeight);
      if (innerWidth > 0) {
        drawTiled(frame + 4, x + cornerWidth, y + cornerHeight, innerWidth, innerHeight);
      }
    }

  }

  private static void drawTiled(int frame, int x, int y, int width, int height) {
    int savedX = clipX;
    int savedY = clipY;
    int savedWidth = clipWidth;
    int savedHeight = clipHeight;
    clipRect[0] = savedX;
    clipRect[1] = savedY;
    clipRect[2] = savedWidth;
    clipRect[3] = savedHeight;

    // intersect the current clip with the target area on both axes
    for(int axis = 0; axis < 2; ++axis) {
      int start = axis == 0 ? x : y;
      int size = axis == 0 ? width : height;
      // Trims the clip's far edge, then its near edge, to the target area. The saved clip is
      // restored afterwards even when nothing was drawn.
      int overflow = clipRect[axis] + clipRect[axis + 2] - (start + size);
      if (overflow > 0) {
        clipRect[axis + 2] -= overflow;
      }

      int inset = start - clipRect[axis];
      if (inset > 0) {
        clipRect[axis] += inset;
        clipRect[axis + 2] -= inset;
      }
    }

    if (clipRect[2] > 0 && clipRect[3] > 0) {
      setClipRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
      int tileWidth = getFrameWidth(frame);
      int tileHeight = getFrameHeight(frame);

      for(int tileY = y; tileY < y + height; tileY += tileHeight) {
        for(int tileX = x; tileX < x + width; tileX += tileWidth) {
          drawFrame(frame, tileX, tileY, 20, 0);
        }
      }
    }

    setClipRect(savedX, savedY, savedWidth, savedHeight);
  }

  private static void drawUnscaled(int frame, int[] rect) {
    drawScaledAt(frame, rect, 2048, 2048, 0, 0);
  }

  private static void drawScaled(int frame, int[] rect, int alignX, int alignY) {
    // alignX is ignored; the image is always centred horizontally. Alignment is 12-bit fixed
    // point, so 2048 means half and 4096 means the far edge.
    drawScaledAt(frame, rect, 2048, alignY, 0, 0);
  }

  private static void drawScaledAt(int frame, int[] rect, int alignX, int alignY, int offsetX, int offsetY) {
    drawFrame(frame, offsetX + (rect[0] + ((rect[2] - getFrameWidth(frame)) * alignX >> 12)), offsetY + (rect[1] + ((rect[3] - getFrameHeight(frame)) * alignY >> 12)), 20, 0);
  }

  private static void drawTextCentered(int font, String text, int[] rect) {
    drawTextAt(font, text, rect, 2048, 2048, 0, 0);
  }

  private static void drawTextScaled(int font, String text, int[] rect, int alignX, int alignY) {
    drawTextAt(font, text, rect, alignX, alignY, 0, 0);
  }

  private static void drawTextAt(int font, String text, int[] rect, int alignX, int alignY, int offsetX, int offsetY) {
    drawText(font, text, offsetX + (rect[0] + ((rect[2] - getTextWidth(font, text)) * alignX >> 12)), offsetY + (rect[1] + ((rect[3] - getFontHeight(font)) * alignY >> 12)), 20);
  }

  private static void drawTextMarquee(int font, String text, int[] rect, int alignX, int alignY, int padding, int node, boolean scroll, boolean showOverflow) {
    boolean scrollable = false;
    int clipTop = 0;
    int clipSize = 0;
    if (node != -1) {
      int parent = getParent(node);
      int kind = getState(node);
      if (kind == 1 || kind == 2) {
        scrollable = true;
      }

      clipTop = sumAbsoluteY(parent, 0);
      clipSize = getHeight(parent);
    }

    drawTextFitted(font, text, rect, alignX, alignY, 0, 0, padding, clipTop, clipSize, scrollable || scroll);
    if (showOverflow && getTextWidth(font, text) > rect[2]) {
      drawFrame(1521, rect[0] + rect[2], rect[1], 24, 4);
    }
  }

  private static void drawTextFitted(int font, String text, int[] rect, int alignX, int alignY, int offsetX, int offsetY, int padding, int clipTop, int clipSize, boolean scroll) {
    int textX = rect[0] + ((rect[2] - getTextWidth(font, text)) * alignX >> 12);
    int textY = offsetY + (rect[1] + ((rect[3] - getFontHeight(font)) * alignY >> 12));
    int savedX = clipX;
    int savedY = clipY;
    int savedWidth = clipWidth;
    int savedHeight = clipHeight;
    if (clipSize == 0) {
      setClipRect(rect[0], rect[1], rect[2] - (padding << 1), rect[3]);
    } else {
      setClipRect(rect[0], clipTop, rect[2] - (padding << 1), clipSize);
    }

    int visibleWidth = rect[2] - (padding << 1);
    int textWidth = getTextWidth(font, text);
    if (textWidth >= visibleWidth && scroll) {
      // text wider than the box: hold for 3 s, then scroll it through in 4 s with a trailing copy
      int left = rect[0];
      int gap = 0;
      int shift = padding;
      // marqueeClock is used as a millisecond clock with a 7-second cycle. The trailing copy sits
      // textWidth + 15 pixels after the first and is drawn only while it starts before x 240
      // within the box.
      int phase = marqueeClock % 7000;
      if (phase >= 3000) {
        int scrollTime = phase - 3000;
        gap = textWidth + 15;
        shift = padding - gap * (scrollTime % 4000) / 4000;
      }

      drawText(font, text, shift + left, textY, 20);
      if (gap > 0) {
        int next = shift + gap;
        if (next < 240) {
          drawText(font, text, next + left, textY, 20);
        }
      }
    } else {
      drawText(font, text, textX, textY, 20);
    }

    setClipRect(savedX, savedY, savedWidth, savedHeight);
  }

	private static ByteArrayOutputStream byteBuffer;
	private static DataOutputStream output;
	private static int cursor2; 
	private static int scrollLimit;
	private static int bonus;
	private static int[] columnOffsets;
	private static int freeCount;
	private static int attackBonus;//子弹奖励
	private static String bodyText;
	private static int clock;
	private static boolean fullscreen; //全屏
	private static int[] channelA; //频道A
	private static int[] entities;
	private static int camZoom; //放大
	private static int bandTimer;//带计时器
	private static int accumulator;
	private static int bonusPoints2;//奖励点
	private static int messageStage;
	private static short[] introPositions;
	private static int wantedKind;
	private static int chargeCount;
	private static int[] weightPairs;
	private static int[] animTimes;
	private static int cameraX2;
	private static int menuState;//菜单状态
	private static int scrollOffset;//滚动抵消
	private static short[] animFlags;
	private static int[] boneX;
	private static int[] bandProgress;//带进度
	private static int[] boneAngle;//骨头角度
	private static int[] ammo2;//子弹2
	private static int[] angles;//角度
	private static int[] boneAlpha;
	private static int[] boneScale;
	private static int[] boneLink;
	private static int[] boneKind;
	private static byte[] mapData;//地图数据
	private static short[] animFrames;
	private static byte facing;
	private static int buttonMargin;
	private static int menuTop;
	private static int menuOffset;
	private static int hudY2;
	private static int[] cardOffsets;
	private static int[] writtenSongs;
	
	/**
	 * Text entries store the wrapped width at index 2 and the line count at index 3; readColumns
	 * and readRows only read those two slots.
	 */
	private static int readColumns(int[] entry) {
		return entry[2];
	}
	
	private static int readRows(int[] entry) {
		return entry[3];
	}
	
	/**
	 * dims holds an origin at 0 and 1, and at 6, 7, 8 and 9 the start indexes of its width,
	 * height, x-offset and y-offset tables. out gets x, y, width, height for one cell.
	 */
	private static void layoutCell(int[] dims, int[] out, int column, int row) {
		out[0] = dims[0] + dims[dims[8] + column];
		out[1] = dims[1] + dims[dims[9] + row];
		out[2] = dims[dims[6] + column];
		out[3] = dims[dims[7] + row];
	}
	/**
	 * Same as layoutCell, but the width adds up spanA columns and the height adds up spanB rows. A
	 * span of 0 or 1 gives a single cell.
	 */
	private static void layoutCellSpan(int[] dims, int[] out, int column, int row, int spanA, int spanB) {
		out[0] = dims[0] + dims[dims[8] + column];
		out[1] = dims[1] + dims[dims[9] + row];
		out[2] = dims[dims[6] + column];

		for (int i = 1; i < spanA; i += 1) {
			out[2] += dims[dims[6] + (column + i)];
		}

		out[3] = dims[dims[7] + row];

		for (int i = 1; i < spanB; i += 1) {
			out[3] += dims[dims[7] + (row + i)];
		}
	}
	
	private static void copyRect(int[] src, int[] dst) {
		dst[0] = src[0];
		dst[1] = src[1];
		dst[2] = src[2];
		dst[3] = src[3];
	}
	
	/**
	 * Layout is font id at 0, string id at 1, width at 2 and line count at 3. Each line then takes
	 * a start and length pair from index 4. The 16 extra slots hold at most 8 lines, and a longer
	 * text overflows the array.
	 */
	private static int[] newTextEntry(int id, int kind) {
		int[] row;
		(row = new int[16 + 4])[0] = id;
		row[1] = kind;
		return row;
	}
	
	private static void layoutText(int[] entry, int maxWidth) {
		wrapText(entry, maxWidth, stringTable[entry[1]]);
	}
	
	/**
	 * The font comes from entry[0]. Each pass adds candidate words while the measured width stays
	 * below maxWidth. When a word does not fit, the line goes back to the previous space. A single
	 * word wider than maxWidth is still kept whole, so every line has at least one word.
	 */
	private static void wrapText(int[] entry, int maxWidth, String text) {
		entry[2] = maxWidth;
		int font = entry[0];
		int lines = 0;// 行数
		int len = text.length();

		int end;
		// The next line starts at end + 1, which skips the space the break was taken on.
		for (int start = 0; start < len; start = end + 1) {// 字符
			end = start;
			// The width test is strict, so a line exactly maxWidth wide is broken.
			while (end < len) {
				int lastBreak = end;
				while (++end < len && text.charAt(end) != ' ') {
				}
				if (getTextWidth(font, text.substring(start, end)) < maxWidth) {
					continue;
				}
				// 超出宽度时退回到上一个空格
				if (lastBreak > start) {
					end = lastBreak;
				}
				break;
			}
			entry[4 + (lines << 1)] = start;
			entry[4 + (lines << 1) + 1] = end - start;
			++lines;
		}

		// An empty string gives zero lines, so textHeight returns 0.
		entry[3] = lines;
	}
	
	private static int textHeight(int[] entry) {
		return getFontHeight(entry[0]) * entry[3];
	}
	
	/**
	 * align is a 12-bit fraction of the leftover width: 0 is left, 2048 is centered, 4096 is
	 * right. For example, with 40 px spare and align 2048 the line moves 20 px right. Lines are
	 * anchored top-left (20), and each line moves down by one font height.
	 */
	private static void drawWrappedText(int[] entry, String s, int x, int y, int align) {
		int length = 0;
		int font = entry[0];
		int width = entry[2];
		int index = 4;
		int end = 4 + (entry[3] << 1);
		while (index < end) {
			int remaining = width;
			int start = entry[index++];
			int stop = start + (length = entry[index++]);
			int lineX;
			if (align > 0) {
				remaining -= getTextWidth(font, s.substring(start, stop));
				lineX = x + ((remaining * align) >> 12);
			} else {
				lineX = x;
			}
			drawText(font, s.substring(start, start + length), lineX, y, 20);
			y += getFontHeight(font);
		}
	}
	
	private static void clearBandEntries(BandEntry[] entries) {// 消除带集合
		for (int n = 0; n < entries.length; ++n) {
			if (entries[n].text != null)
				entries[n].text = null;
			entries[n] = null;
		}
	}
	
	/**
	 * Results pack width << 16 | height. 1179662 is 18 by 14, 1114129 is 17 by 17, 2228241 is 34
	 * by 17, 1179663 is 18 by 15, and 65540 is 1 by 4. The result is 0 when gameSessionStarted is off, when
	 * musicOn is set, or when the top entry is 2002.
	 */
	private static int inlineIconSize(int stageId) {
		int topEntry = peekEntry();
		if (!gameSessionStarted || musicOn || peekEntry() == 2002) {
			return 0;
		}
		switch (stageId) {
		case 2:
			// songElapsedMs is divided by 1000 with integer division before it is shown, so 2999 shows
			// as 2.
			return (getTextWidth(3, replacePlaceholder(stringTable[468], new StringBuffer().append(songElapsedMs / 1000).toString(), 1)) << 16)
					| getFontHeight(3);
		case 3:
			return 1179662;
		case 4:
			return 1179662;
		case 5:
			return 1179662;
		case 6:
			return 1179662;
		case 7:
			return 1179662;
		case 8:
			int value = 0;
			if (topEntry == 2064 || (peekEntry() == 2012 && activityChoice >= 0 && activityChoice <= 4))
				value = computeScore();
			else if (topEntry == 2066 || topEntry == 2067 || (peekEntry() == 2012 && activityChoice == 6))
				value = difficulty;
			return (getTextWidth(3, formatSigned(value)) << 16) | getFontHeight(3);
		case 9:
			return 1114129;
		case 10:
			return 2228241;
		case 11:
			return 1179663;
		case 12:
			return 65540;
		case 13:
			return 1114129;
		case 14:
			// "888" measures three wide digits. 10 px is added to the width, and the height is at
			// least 10.
			return ((getTextWidth(3, "888") + 10) << 16) | max(10, getFontHeight(3));
		case 15:
			return ((getTextWidth(3, "888") + 10) << 16) | max(10, getFontHeight(3));
		case 16:
			int points = scaledTotal();
			return (getTextWidth(3, new StringBuffer().append(points).toString()) << 16) | getFontHeight(3);
		case 1:
			return ((getTextWidth(3, "888") + 10) << 16) | max(10, getFontHeight(3));
		}
		return 0;
	}
	
	/**
	 * Channels 1 to 6 map to 3 to 8, 7 maps to 10 and 8 maps to 11. Any other value falls back to
	 * 3.
	 */
	private static int mapChannel(int channel) {
		return channel == 1 ? 3 : 
			(channel == 2 ? 4 : 
				(channel == 3 ? 5 : 
					(channel == 4 ? 6 : 
						(channel == 5 ? 7 : 
							(channel == 6 ? 8 : 
								(channel == 7 ? 10 : 
									(channel != 8 ? 3 : 11)))))));
	}
	
	/**
	 * Splits value into whole 52s and a remainder. For example, 110 gives high 2 and value 6 for
	 * template 466. Below 52 only the remainder is shown, through template 467.
	 */
	private static String formatCard(int value) {
		int high = value / 52;
		value -= high * 52;
		String text;
		if (high > 0) {
			text = replacePlaceholder(replacePlaceholder(stringTable[466], (new StringBuffer()).append(high).toString(), 1), (new StringBuffer()).append(value).toString(), 2);
		} else {
			text = replacePlaceholder(stringTable[467], (new StringBuffer()).append(value).toString(), 1);
		}
		return text;
	}
	
	private static void resetRange() {
		actionFlags[21] = 27;
		actionFlags[22] = -1;
	}
	
	private static void setRangeDefault() {
		actionFlags[21] = 32;
		actionFlags[22] = 31;
	}
	
	private static int getValueFont() {
		int topEntry = peekEntry();
		if ((peekEntry() == 2012 && activityChoice == 5) || (peekEntry() == 2012 && activityChoice >= 0 && activityChoice <= 4)
				|| (peekEntry() == 2012 && activityChoice == 6))
			return 10;
		if (topEntry == 2062)
			return 8;
		if (topEntry == 2064)
			return 8;
		if (topEntry == 2066)
			return 10;
		return 8;
	}
	
	private static int getSoundId(int id) {
		if (id == 4 || id == 8)
			return 73;
		if (id == 10)
			return 74;
		return 72;
	}
	
	/**
	 * First it picks one row of indexes (5 ints per row) by weight base + chargeCount / divisor. A
	 * divisor of 0 throws. Then, for each of that row's placements, it picks outcome 1 or 2
	 * with weights total * attack% against total.
	 */
	private static void spawnTargetRow(int layer, boolean recovering) {
		fillInts(weightPairs, 0);
		fillInts(pickBuffer, 0);
		for (int start = 0; start < indexes.length; start += 5) {
			int base = indexes[start];
			int divisor = indexes[start + 1];
			int weight = base + chargeCount / divisor;
			weightPairs[start / 5 << 1] = weight;
			weightPairs[(start / 5 << 1) + 1] = start / 5;
		}
		pickWeighted(pickBuffer, 0, 1, weightPairs, 10);
		int picked = pickBuffer[0];
		int rowStart = picked * 5;
		int placements = indexes[rowStart + 4];
		int total = indexes[rowStart + 2];
		int wantedWeight = total * computeAttack(currentBand) / 100;
		fillInts(weightPairs, 0);
		fillInts(pickBuffer, 0);
		weightPairs[0] = wantedWeight;
		weightPairs[1] = 1;
		weightPairs[2] = total;
		weightPairs[3] = 2;
		pickWeighted(pickBuffer, 0, placements, weightPairs, 2);
		int placed = 0;
		int lastIndex = 0;
		for (int i = 0; i < entities.length; i += 6) {
			// Only free slots or slots already on this layer are reused. After the row's placements
			// the loop stops.
			if (entities[i + 4] == 0 || entities[i + 3] == layer) {
				int prev = wantedKind;
				int rand;
				// Draws again until rand differs from wantedKind, so those entities never get the
				// seed's kind.
				while ((rand = nextBoundedRandom(4)) == prev)
					;
				setEntity(i, pickBuffer[placed] == 1 ? wantedKind : rand, layer);
				placed++;
			}
			lastIndex = i;
			if (placed >= placements)
				break;
		}
		// The kind-6 entity goes one slot after the last visited slot, and the kind 4 and 5 run
		// starts one slot after that. The entities array must have room for fullCount + extraCount
		// more slots.
		setEntity(lastIndex + 6, 6, layer);
		int fullCount = chargeCount - 2;
		int extraCount;
		// extraCount is at least 1, except when recovering overrides it with layer / 4, which can
		// be 0.
		if ((extraCount = (chargeCount - 2) / 4) <= 0) {
			extraCount = 1;
		}
		if (recovering) {
			fullCount = layer;
			extraCount = layer / 4;
		}
		int first = lastIndex + 12;
		int end = first + (fullCount + extraCount) * 6;
		int count = 0;
		// The first fullCount entities are kind 4 and the rest are kind 5.
		for (int i = first; i < end; i += 6) {
			int reduce = 0;
			if (count < fullCount) {
				reduce = 1;
			}
			setEntity(i, 5 - reduce, layer);
			count++;
		}
	}
	
	/**
	 * Entity layout, 6 ints per entity: x and y in 0..499, kind, layer, and an active flag of 1.
	 * Slot 5 is not written here.
	 */
	private static void setEntity(int index, int kind, int layer) {
		entities[index] = nextBoundedRandom(500);
		entities[index + 1] = nextBoundedRandom(500);
		entities[index + 2] = kind;
		entities[index + 3] = layer;
		entities[index + 4] = 1;
	}
	
	private static void drawBoard(int offsetY) {
		graphics.setColor(0);
		if (introStage >= 4) {
			graphics.fillRect(0, 0, 240, 320);
		} else {
			graphics.fillRect(0, offsetY, 240, 500);
		}

		// Layer 2 is drawn before layer 1, so the near frame covers the far one. Edges are tiled
		// first and corners drawn last on top.
		for (int layer = 2; layer >= 1; --layer) {
			int left = toScreenX(0, layer);
			int top = toScreenY(0, layer);
			int right = toScreenX(500, layer);
			int bottom = toScreenY(500, layer) + offsetY;
			boolean near = layer == 1;
			left -= 36;
			top -= 36;
			int width = right - left;
			int height = bottom - top;
			int base = near ? 1552 : 1561;
			int cornerWidth = getFrameWidth(base);
			int cornerHeight = getFrameHeight(base);
			drawTiled(base + 3, left + cornerWidth, top, width - cornerWidth, getFrameHeight(base + 3));
			drawTiled(base + 5, left + cornerWidth, bottom, width - cornerWidth, getFrameHeight(base + 5));
			drawTiled(base + 1, left, top + cornerHeight, getFrameWidth(base + 1), height - cornerHeight);
			drawTiled(base + 7, right, top + cornerHeight, getFrameWidth(base + 7), height - cornerHeight);
			drawFrame(base, left, top, 20, 0);
			drawFrame(base + 2, left, bottom, 20, 0);
			drawFrame(base + 6, right, top, 20, 0);
			drawFrame(base + 8, right, bottom, 20, 0);
		}

		// Layer 3 is drawn first so that nearer layers cover it. Layer 3 entities show only while
		// alarm is set.
		for (int layer = 3; layer > 0; --layer) {
			for (int i = 0; i < entities.length; i += 6) {
				if ((rowsAdvancing || entities[i + 3] < 3) && entities[i + 4] == 1 && entities[i + 3] == layer) {
					int screenX = toScreenX(entities[i], entities[i + 3]);
					int screenY = toScreenY(entities[i + 1], entities[i + 3]) + offsetY;
					int kind = entities[i + 2];
					int frame = 0;
					if (!rowsAdvancing) {
						if (kind != 6) {
							if (entities[i + 3] == 1) {
								frame = 1768 + (kind << 1);
							} else if (entities[i + 3] == 2) {
								frame = 1767 + (kind << 1);
							}
						} else {
							int anim = clock / 100 % 8;
							if (entities[i + 3] == 1) {
								frame = anim + 1787;
							} else if (entities[i + 3] == 2) {
								frame = anim + 1779;
							}
						}
					} else {
						int entityLayer = entities[i + 3];
						int step;
						// The zoomed sprite step is camZoom / 512, capped at 8. Each kind has 24
						// frames, 8 for each layer.
						if ((step = camZoom / 512) > 8) {
							step = 8;
						}
						if (kind != 6) {
							if (entityLayer == 1) {
								frame = step + 1615 + kind * 24;
							} else if (entityLayer == 2) {
								frame = step + 1607 + kind * 24;
							} else if (entityLayer == 3) {
								frame = step + 1599 + kind * 24;
							}
						} else if (entityLayer == 1) {
							frame = step + 1759;
						} else if (entityLayer == 2) {
							frame = step + 1751;
						} else if (entityLayer == 3) {
							frame = step + 1743;
						}
					}
					drawFrame(frame, screenX, screenY, 3, 0);
				}
			}
		}

		for (int i = trailPosX.length - 1; i > 0; --i) {
			drawFrame(1575 + wantedKind * 6 + (trailPosX.length - 1 - i), (trailPosX[i] - cursorX >> 12) + 120, (trailPosY[i] - cursorY >> 12) + 160 + offsetY, 3, 0);
		}

		drawFrame(1571 + wantedKind, 120, offsetY + 160, 3, 0);
		if (introStage >= 4) {
			drawVerticalGauge(20, shownScore >> 12, 500, 1542 + wantedKind, true);
			drawText(3, stringTable[661], 5, 23, 20);
			boolean blink = false;
			// The remaining time blinks during the last 12000 of the 60000 span. It toggles every
			// 500 clock units.
			if (60000 - roundTime < 12000 && clock / 500 % 2 == 0) {
				blink = true;
			}

			drawText(3, stringTable[662].toLowerCase(), 10, 302 - getFontHeight(3) - 6, 20);
			int remaining = 0;
			if (!blink) {
				remaining = 60000 - roundTime;
			}

			drawGauge(4, 7, 10, 296, 60, remaining, 60000, false, false);
		}

	}
	
	/**
	 * Camera values are 20.12 fixed point. A larger z, the layer, divides the offset more. When
	 * zoom is set, the divisor is 4096 * z - camZoom, and this divides by zero if camZoom reaches
	 * 4096 * z. 120 and 160 are the screen centre.
	 */
	private static int toScreenX(int x, int z) {
		int offset = x - (cursorX >> 12);
		int scaled = camZoom == 0 ? offset / z : offset * 4096 / (4096 * z - camZoom);
		return scaled + 120;
	}
	
	private static int toScreenY(int y, int z) {
		int offset = y - (cursorY >> 12);
		int scaled = camZoom == 0 ? offset / z : offset * 4096 / (4096 * z - camZoom);
		return scaled + 160;
	}
	
	/**
	 * Only looks at active layer-1 entities within 60 by 80 px of the centre. It returns the first
	 * match packed as x << 16 | (y & 0xffff). It returns 0 when nothing matches, which cannot be
	 * told apart from a hit at (0, 0).
	 */
	private static int findObjectAt(int type) {
		for (int i = 0; i < entities.length; i += 6) {
			if (entities[i + 3] == 1 && entities[i + 4] != 0) {
				int screenX = toScreenX(entities[i], entities[i + 3]);
				int screenY = toScreenY(entities[i + 1], entities[i + 3]);
				int kind = entities[i + 2];
				if (screenX - 120 < 60 && screenX - 120 > -60 && screenY - 160 < 80 && screenY - 160 > -80) {
					if (kind == 4) {
						if (type == 21) {
							return screenX << 16 & ~65535 | screenY & '\uffff';
						}
					} else if (kind == 5) {
						if (type == 20) {
							return screenX << 16 & ~65535 | screenY & '\uffff';
						}
					} else if (kind == 6) {
						if (type == 19) {
							return screenX << 16 & ~65535 | screenY & '\uffff';
						}
					} else if (kind == wantedKind) {
						if (type == 18) {
							return screenX << 16 & ~65535 | screenY & '\uffff';
						}
					} else if (type == 17) {
						return screenX << 16 & ~65535 | screenY & '\uffff';
					}
				}
			}
		}

		return 0;
	}
	
	
	private static int introSlideOffset() {
		switch (introStage) {
			case 2:
			case 1:
				return 564;
			case 3:
				// In stage 3 the offset moves from 564 to 0 over 2500 time units.
				return max(0, interpolateClamped(564, 0, levelTime, 2500, 0));
			case 4:
				return 0;
			default:
				return 0;
		}
	}
	
	private static void drawSongIntro() {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 240, 320);
		int card = leaderCard;
		int titleY = 345 + abs(564 - introSlideOffset());
		drawCardPicture((card & 0x3f) - 1, 120, titleY, 33, true);
		drawFrame(1798, 120, 320 + abs(564 - introSlideOffset()), 33, 0);
		// During the first 750 of stage 1, 1 then 2 then 3 digits appear at 500-unit steps.
		int last = introStage == 1 && levelTime <= 750 ? (levelTime > 500 ? 1 : 0) : 2;

		for (int i = 0; i <= last; ++i) {
			drawFrame(i + 1795, introPositions[i << 1] + 120 - 100 + scrollOffset, 242 - introPositions[(i << 1) + 1] + abs(564 - introSlideOffset()), 20, 0);
		}

		if (introStage >= 2) {
			boolean animating = introStage == 2 && levelTime < 1125;
			drawFrame(1768 + ((animating ? clock / 100 % 4 : wantedKind) << 1), introPositions[4] + 120 - 100 + 35 + scrollOffset, 242 - introPositions[5] + abs(564 - introSlideOffset()) + 34, 3, 0);
		}

		if (introStage == 3) {
			drawGradient(0, -64 + abs(564 - introSlideOffset()), 240, 64, 0, 16777215, 40);
			drawBoard(-introSlideOffset());
		}

	}
	
	/**
	 * Returns roundScore / 500 as a 12-bit fraction clamped to 0..4096. The checks against 2048 and
	 * 3276 are 50% and 80%.
	 */
	private static int getSongProgress() {
		return clamp(4096 * roundScore / 500, 0, 4096);
	}
	
	private static void showResult(boolean won) {
		stopMusic();
		resetTables();
		closeMenu();
		String template = won ? stringTable[659] : stringTable[658];
		if (getSongProgress() >= 2048) {
			playSound(60, 1, 1);
		} else {
			playSound(61, 1, 1);
		}

		boolean used = false;
		if (getSongProgress() < 3276) {
			used = tryAbility(currentBand, 18);
		}

		int spawnId = pickSongTitle(2);
		int progress = getSongProgress();
		if (!used) {
			int slot = -1;

			// writtenSongs holds triples of id, band and progress, and a negative id marks a free
			// triple. When none is free the result is not stored, but the history is still pushed.
			for (int i = 0; i < writtenSongs.length; i += 3) {
				if (writtenSongs[i] < 0) {
					slot = i;
					break;
				}
			}

			if (slot != -1) {
				writtenSongs[slot] = spawnId;
				writtenSongs[slot + 1] = currentBand;
				writtenSongs[slot + 2] = progress;
			}

			pushHistory(1, progress);
		}

		String message = replacePlaceholder(template, formatItemName(spawnId), 1);
		int miss;
		// The suffix is added only when rollMiss is negative.
		if ((miss = rollMiss(currentBand)) < 0) {
			String suffix = replacePlaceholder(won ? stringTable[456] : stringTable[457], (new StringBuffer()).append(miss).toString(), 1);
			message = (new StringBuffer()).append(message).append(suffix).toString();
		}

		openMenu(message, true);
		if (!won) {
			actionFlags[20] = 4;
		}

		resetRange();
		setMenuBounds(180, 180, 200, 250);
		saveGame();
	}
	
	/**
	 * 初始化一些数组
	 */
	private static void initArrays() {
		ammo2 = new int[5];
		boneColor = new int[5];
		angles = new int[5];
		boneZ = new int[5];
		bandProgress = new int[5];
		boneAngle = new int[5];
		boneKind = new int[5];
		boneX = new int[5];
		boneLink = new int[10];
		boneAlpha = new int[5];
		animFrames = new short[15];
		boneScale = new int[5];
		animFlags = loadShortArray(0, 5026, 140, null);

		// Every loaded value is halved with an arithmetic shift, so negative odd values round
		// down.
		for (int i = 0; i < animFlags.length; ++i) {
			animFlags[i] = (short) (animFlags[i] >> 1);
		}

		// layoutButtons reads animFlags and boneLink, so it must run after both are set up above.
		layoutButtons();
		resetGame();
		rewardRate = 0;
		mapData = loadBlock(0, 5016, 10, null);
		refreshStageIds(12);
	}
	
	private static void initCamera() {
		resetNodes();
		cameraWidth = 33;
	}
	
	private static void layoutButtons() {
		short barHeight = getPackedFrameHeight(16384);
		int margin;
		// Splits the height left after the bar and 146 px into thirds, floored at 0. menuOffset is
		// 70% of the way from max(buttonMargin, 21) to buttonMargin + barHeight.
		buttonMargin = margin = max(0, (320 - barHeight - 146) / 3);
		menuTop = 174 - margin;
		int minLeft = buttonMargin >= 21 ? buttonMargin : 21;
		menuOffset = minLeft + (buttonMargin + barHeight - minLeft) * 7 / 10;
		hudY2 = getTextWidth(7, formatSigned(99999));

		int pos = 0;
		// animFlags rows are 14 shorts wide. Fields 8 and 9 of each of the 5 rows give button
		// offsets relative to -45 and menuTop.
		for (int i = 0; i < 5; ++i) {
			boneLink[pos] = -45 + animFlags[i * 14 + 8];
			boneLink[pos + 1] = menuTop + animFlags[i * 14 + 9];
			pos += 2;
		}

		initCamera();
	}


	private static int crcValue;
	private static byte[] pngData = new byte[196386];
	private static int pngDataLength;
	private static int pngOutputPos = 0;
	private static ByteArrayOutputStream byteStream;
	private static int currentKey;
	private static int keyHoldTime;
	private static int menuCount;
	private static int menuScroll;
	private static int nextScreen;
	private static int screenDelay;
	private static int[] optionValues;
	private static int[] sceneParams;
	private static int bestLevel;
	private static int[] cardTable;
	private static int[] nameTable;
	private static int[] difficultyTable;
	private static int[] historyTable;
	private static int[] slotTable;
	private static int[] cardValues;
	private static int[] cardsFaceUp;
	private static int[] inputMarks;
	private static int roundTotal;
	private static int fundAmount;
	private static int winCount;
	private static int hitGauge;
	private static int comboStep;
	private static int cardIndex;
	private static boolean isBetting;
	private static int[] inputSequence;
	private static int compareBlink;
	private static int cardScroll;
	private static int cardScrollTarget;
	private static int fadeLevel;
	private static int pauseTimer;
	private static int pressedButton;
	private static int pressTime;
	private static boolean hasBonusStage;
	private static int cashCount;
	private static int creditCount;
	private static int compareTimer;
	private static int beatCount;
	private static int posZ;
	private static int bombCount;
	private static int roundPhase;
	private static int roundStreak;
	private static int phaseLimit;
	private static boolean isBonusShown;
	private static int bonusTimer;
	private static boolean isWideLayout;
	private static boolean isFirstLoad;
	private static int[] bandRecords;
	private static int[] gigVenues;

	private static void tickRound(int delta) {
		// Outside mode 5 the round logic is skipped and only the cards keep scrolling.
		if(bannerStage != 5)
		{
			for(int i = 0; i < cardOffsets.length; i++)
			{
				cardOffsets[i]+=81;
			}
			return;
		}
		gigElapsedMs+=delta;
		if(roundPhase == 0) pauseTimer+=delta;
		// Only the first overrun starts the compare phase with vibration and sound; once
		// roundPhase is 1 the overrun just resets the timer.
		if(pauseTimer > inputWindowMs) {
			if(roundPhase != 1){
				vibrate(100);
				playSound(64, 1, 1);
			}
			isBetting = false;
			roundPhase = 1;
			pauseTimer = 0;
		}
		if(clock - pressTime > 100) {
			pressedButton = -1;
		}
		// 比大小阶段, 持续300帧
		if(roundPhase == 1)
		{
			compareTimer+=delta;
			// After 300 accumulated ticks the compare phase ends and the bet is settled exactly
			// once, because roundPhase moves to 2 and compareTimer is reset.
			if(compareTimer > 300) // 300帧过后 切换到下一个小阶段
			{
				roundPhase = 2;
				if(isBetting) { // 如果是押注的
					int payout; // 收益
					winCount += 1; // 胜利次数
					roundStreak = (roundStreak+1); // 连胜次数
					// 大球数量 = 连胜次数 除以 2
					int ballCount=roundStreak/2;
					for (int i = 0; i < ballCount; i++) {
						// 加入大球
						addObject(7, 1000, (48+nextBoundedRandom(80))<<16 & ~0xffff | 0x100, 0, -(20+nextBoundedRandom(10)));
					}
					// cardValues holds the card level offset by 10; levels up to 4, 5..9, and 10
					// or more map to the three payout tiers 81, 409 and 819.
					int level = cardValues[cardIndex] - 10;
					if(level <= 4) {
						payout = 81;
						playSound(65, 1, 1);
						scatterParticles(fundAmount / 10, 4096, 2); // 代币微粒效果
					}
					else if(level <= 9)
					{
						payout = 409;
						playSound(66, 1, 1);
						scatterParticles(fundAmount / 10, 4096, 4);// 代币微粒效果
					}
					else
					{
						payout = 819;
						playSound(67, 1, 1);
						scatterParticles(fundAmount / 10, 4096, 6);// 代币微粒效果
					}
					if(hasBonusStage == false) cashCount += payout; // 非奖励模式计入现金
					else creditCount += payout; // 奖励模式计入代币
					roundTotal = cashCount + creditCount; // 总盈利
				}
				else // 如果没有押注
				{
					int level = cardValues[cardIndex] - 10;
					int loss;
					if(level <= 4) {
						loss = 81;
					}
					else if(level <= 9)
					{
						loss = 409;
					}
					else
					{
						loss = 819;
					}
					// Cash may go negative here; only credit is clamped at zero, and a total at or
					// below zero triggers the reset below.
					if(hasBonusStage == false)cashCount -= loss;//减少
					else {
						creditCount -= loss;
						if(creditCount < 0) creditCount = 0;
					}
					roundTotal = cashCount + creditCount;
					roundStreak = 0;
				}
				// Caps the combined total at 4096 by trimming only creditCount; cashCount is left
				// as is, so creditCount may become negative if cashCount alone exceeds 4096.
				if(roundTotal > 4096) creditCount = 4096 - cashCount;

				cardIndex++;
				comboStep = 0;
				fillInts(inputSequence, -1);
				cardScrollTarget += 204800;
				// Bankrupt: all money is cleared and entry 2064 is replaced, which the command
				// handler maps to nextScreen 27.
				if(roundTotal <= 0){
					fundAmount = 0;
					cashCount = 0;
					creditCount = 0;
					replaceEntry(2064, false);
					playSound(69, 1, 1);
				}
				fillInts(inputMarks, 0);
				compareTimer = 0; //比大小阶段的滚动条
				compareBlink = 0;
				pauseTimer = 0;
			}
			// Counts elapsed 60-tick blocks; drawBoard flashes the current card on even values.
			compareBlink = compareTimer / 60;
		}
		for(int i = 0; i < cardOffsets.length; i++) // 移动卡片
		{
			cardOffsets[i]+=81;
		}
		// The bonus effect fires once when hitGauge first reaches 32768; isBonusShown stops it
		// from repeating.
		if(hitGauge >= 32768 && isBonusShown == false) {
			isBonusShown = true;
			bonusTimer = 0;
			int x = 240 - (isWideLayout ? 22 : 34) - 8;
			int y = 107;
			spawnSparks(x, y, 38, 106, 50);
		}
		if(isBonusShown)
			bonusTimer += delta;
	}

	private static void drawGigRound() {
		graphics.setColor(0x0);
		graphics.fillRect(0, 0, 240, 320);
		drawFrame(1878, (isWideLayout ? 12 : 7) + 46 + (bannerScale>>12), 0, 20, 0);

		//底色渐变
		drawGradient(0, 116, 240, 320, 0, 3358248, 25);

		int stage = currentBand;
		int top = 80 + (bannerScale>>12);
		int bottom = 192 + (bannerScale>>12);
		int py = top;
		int base = stage*19;
		int shown = 0;
		for (int slot = 5; slot <=9 ; slot++) {
			if(bandRecords[base+slot]>0) {
				shown++;
			}
		}
		// One fewer gap than shown markers; forcing at least 1 avoids dividing by zero when zero
		// or one marker is shown.
		if(--shown <= 0) shown = 1;
		int step = (bottom - py) / shown;
		for (int slot = 5; slot <=9 ; slot++) { //由于这些道具需要永久显示, 所以单独显示
			if(bandRecords[base+slot]>0) { // 如果这种道具≥1
				// Marker spacing follows the item slot (slot - 5), not the count of shown items, so
				// an absent item leaves a gap; only the low 6 bits of the count pick the marker.
				drawCardPicture((bandRecords[base+slot]&0x3F)-1, py + step*(slot-5), 160, 3, true);
			}
		}

		//3行条纹背景
		for(int j=0;j < 3;j++)
		{
			// 浪花起伏
			int waveHeight;
			// Wave height scales with the win streak; the index is masked to 0..511, so sineTable
			// must hold at least 512 entries, and negative heights are clamped to 0.
			waveHeight = (sineTable[(cardOffsets[j]>>3) & 0x1FF]*(5 + roundStreak)) >> 12;
			if(waveHeight < 0) waveHeight = 0;
			for (int i = 0; i < 3; i++) {
				drawFrame(1877,
						i*237 - (bannerFade>>12) - 240 + j*10,
						320+waveHeight,
						36, 0);
			}
		}
		// 奖励模式只显示第10张以后的卡牌
		for(int j = 0; j < (hasBonusStage == false ? 10 : 16); j++)
		{
			// In bonus mode only indices 11..15 are drawn; in normal mode 0..9 are drawn.
			if(j > 10 || !hasBonusStage) {
				int x;
				x = (isWideLayout ? 12 : 7) + j * 46 - (cardScroll / 50 * 46 >> 12);
				int y;
				y = max(26, 20);
				if(j == cardIndex)
				{
					drawTimerBar(x, max(26, 20), true);
					if(roundPhase == 1 && isBetting == false) {
						drawProgressBar(x, max(26, 20), true);
					} else {
						drawProgressBar(x, max(26, 20), false);
					}
				} else if(j == cardIndex - 1 && roundPhase == 2) {
					//倒计时剩余
					drawTimerBar(x, max(26, 20), false);
				}
				drawCard(x + (titleAlpha>>12), y,
						cardValues[j],
						false, cardsFaceUp[j] == 1, false);
				if(cardIndex == j)
				{
					int x1 = x + 22;
					int y1 = y + 36 + 4;
					y1 += 5;
					for (int i = 0; i < 4; i++) {
						// findSlot returns index + 1, or -1 when the current card is missing; such
						// a card has no directions to draw.
						int cardSlot = findCardSlot();
						if (cardSlot < 0) break;
						int wanted = cardSlotB[cardSlot + i];
						int markTime = inputMarks[(i<<1) + 0];
						int face = inputMarks[(i<<1) + 1];
						int faceStep = (clock-markTime)/60;

						setClipRect(0, max(26, 20) + 31, 240, 320);
						// Content slides up by (4096 - distanceScale)/4096 of 158 pixels, so it rests
						// in place once distanceScale reaches 4096.
						int drawY = y1 - ((4096 - distanceScale) * (max(26, 20) + 132) >> 12);
						if(face == 0) drawFrame(1876, x1, drawY, 17, 0); //表情
						else if(face == 1) {
							int frame = 1870;
							// During the first 300 ticks after markTime, the frame steps once every 60
							// ticks to animate the face.
							if(clock-markTime < 300) frame = faceStep + 1866;
							drawFrame(frame, x1, drawY, 17, 0);
						}
						else if(face == 3) {
							int frame = 1875;
							if(clock-markTime < 300) frame = 1875 - faceStep;
							drawFrame(frame, x1, drawY, 17, 0);
						}
						drawFrame(wanted + 1799, x1, drawY + 15, 3, 0);
						setClipRect(0, 0, 240, 320);
						y1 += 12*2;
					}
					drawCard(x, y, cardValues[j], true, true, false);
					// 未押注时闪烁
					if(roundPhase == 1 && isBetting == false && compareBlink % 2 == 0)
						drawCard(x, y, cardValues[j], true, true, true);
				}
			}
		}
		if(bannerStage != 5) {
			if(hasBonusStage){
				drawText(5, stringTable[124], bannerX >> 12, 80, 20);
			} else {
				int index = activityChoice * 5;
				int headerId = gigVenues[index];
				int nameId = getSlotValue(currentBand, 0) + 278;
				drawText(5, stringTable[nameId], bannerX >> 12, 80, 20);
				drawText(3, stringTable[headerId], bannerX >> 12, 80 + getFontHeight(5), 20);
				getTextWidth(3, stringTable[126]);
				getFontHeight(5);
				String label = labelFor(currentBand, activityChoice, true);
				String template = stringTable[126];
				drawText(3, replacePlaceholder(template, label, 1), bannerX >> 12, 80 + getFontHeight(5) * 3, 20);
			}
		}

		for(int j = 0; j < 8; j += 2) {
			int n = j / 2;
			int buttonY;
			if(bannerStage == 5) {
				buttonY = buttonPositions[(n << 1) + 1];
			}
			else {
				int reached = countdownValue/4096;
				if(reached < n){
					buttonY = 370;
				} else if(n == reached)
				{
					// 按钮从屏幕外滑入
					int restY = buttonPositions[(n << 1) + 1];
					// countdownValue counts buttons in 4096 units; with countdownValue = 6144,
					// reached = 1 and fraction = 2048, so button 1 is halfway in.
					int fraction = countdownValue - (reached<<12);
					// Linear blend in 12-bit fixed point: fraction is the part of the current step
					// (0..4095), so the button slides from y = 370 toward its rest y. With fraction =
					// 2048 and restY = 156, (2048*370 + 2048*156) >> 12 = 263.
					buttonY = (4096 - fraction) * 370 + fraction * restY >> 12;
				}else{
					buttonY = reached > n ? buttonPositions[(n << 1) + 1] : 0;
				}
			}
			if(pressedButton != j/2) {
				drawFrame(1833, buttonPositions[j], buttonY, 20, 0); //按钮图标
				drawFrame(1803 + j/2, buttonPositions[j]+26, buttonY + 26, 3, 0); //按钮标签
			} else {
				drawFrame(1834, buttonPositions[j], buttonY, 20, 0);
				drawFrame(1807 + j/2, buttonPositions[j]+26, buttonY + 26, 3, 0);
			}
		}
		drawVerticalGauge(20, fundAmount/10, 4096, -1, true);
		// 绘制盈利进度条
		if(bannerStage == 5 && !hasBonusStage) {
			drawGauge(1888, 1891, 240 - (isWideLayout ? 22 : 34), 107, 106, min(hitGauge, 32768), 32768, true, true);
			if(isBonusShown && bonusTimer <= 3000) {
				int y = 160 + (sineTable[((clock*3)>>3)&0x1FF]*20 >> 12) - 3;
				drawText(3, stringTable[124], 240 - (isWideLayout ? 22 : 34) - 3, y - getFontHeight(3) / 2, 24);
				drawText(3, stringTable[125], 240 - (isWideLayout ? 22 : 34) - 3, y + getFontHeight(3) / 2, 24);
			}
		}
	}

	private static void initButtonPositions() {
		isWideLayout = false;
		for (int i = 0; i < 2; i++) {
			isWideLayout = true;
			// The condition is always true, so the fixed diamond layout below is used and the loop
			// and the code after the return never run.
			if (true != false) {
				buttonPositions[0] = 120;
				buttonPositions[1] = 156;
				buttonPositions[2] = buttonPositions[0];
				buttonPositions[3] = buttonPositions[1] + 82;
				buttonPositions[4] = buttonPositions[0] - 41;
				buttonPositions[5] = buttonPositions[1] + 41;
				buttonPositions[6] = buttonPositions[0] + 41;
				buttonPositions[7] = buttonPositions[1] + 41;
				return;
			}
			int spacing = clamp(48, 52, 104);
			buttonPositions[0] = isWideLayout ? 12 : 7;
			buttonPositions[1] = 248;
			buttonPositions[2] = buttonPositions[0] + spacing;
			buttonPositions[3] = 258;
			buttonPositions[6] = 178;
			buttonPositions[7] = 248;
			buttonPositions[4] = buttonPositions[6] - spacing;
			buttonPositions[5] = 258;
		}
	}

	private static void drawCard(int x, int y, int level, boolean isborder, boolean faceUp, boolean blink) {
		// Levels are stored offset by 10; subtracting it picks the face frame tier and the digit
		// frame 1817 + level.
		level -= 10;
		int faceFrame; // 按等级选择卡牌图层
		if(level <= 4)
			faceFrame = 1885;
		else if(level <= 9)
			faceFrame = 1886;
		else
			faceFrame = 1887;
		if(faceUp)
		{
			if(!blink)
				drawFrame(faceFrame, x+2, y+2, 20, 0);
			else
				drawFrame(1835, x+2, y+2, 20, 0);
		}
		else if(!isborder)
			drawFrame(1815, x+2, y+2, 20, 0);
		else
			drawFrame(faceFrame, x+2, y+2, 20, 0);

		if(faceUp) {
			drawFrame(level + 1817, x+2, y+2, 20, 0);
		}
	}

	private static int findCardSlot() {
		int found = -1; // 未发现
		for (int i = 0; i < cardSlotB.length; i++) {
			if(cardSlotB[i] == cardValues[cardIndex]) {
				// Returns a 1-based position so that -1 can mean not found.
				found = i + 1;
				break;
			}
		}
		return found;
	}

	private static void drawTimerBar(int x, int y, boolean isTurn) {
		// distanceScale is a 12-bit fraction: the bar grows from 0 to 146 while it is the current turn
		// and shrinks on the card before it, never below 42.
		int lineWidth = 146*distanceScale >> 12;
		if(isTurn == false) {
			if(distanceScale < 4096)
				lineWidth = 146*(4096 - distanceScale) >> 12;
			else
				lineWidth = 146;
		}
		drawVerticalFrame(1812, x, y, max(lineWidth, 42));
	}

	private static void drawProgressBar(int x, int y, boolean isTurn) {
		// 限定长度
		int lineWidth = 146*pauseTimer/inputWindowMs;
		lineWidth = max(lineWidth, 42);
		int frame;
		if(isTurn)
			frame = 1845;
		else
			frame = 1848;
		drawVerticalFrame(frame, x, y, lineWidth);
	}

	private static void resetOffsets(boolean isInit) {
		bannerX = 983040;
		if(isInit == false)
		{
			bannerFade = -983040;
			bannerScale = 983040;
			titleAlpha = 983040;
		}
	}

	private static void resolveGigQuickly() {
		// 难度 id
		int tier = computeStyleFit(currentBand, activityChoice);
		// 系数
		int coeff;
		if(tier == 0) {
			coeff = 6;
		} else if(tier == 1) {
			coeff = 3;
		} else if(tier == 2) {
			coeff = 1;
		} else coeff = 1;

		// The base roll lies in 0..8191 plus a defense bonus, divided by 5, then scaled by the
		// difficulty factor (coeff*1024) and clamped to 0..4096.
		roundTotal = (nextBoundedRandom(8192) + 8192 * computeDefense(currentBand) / 100) / 5;
		roundTotal = multiplyFixed(roundTotal, coeff * 1024);
		roundTotal = clamp(roundTotal, 0, 4096);
		creditCount = 0;

		if(roundTotal > 2457){
			// Above 2457 (about 60% of 4096), up to 4 * 4096 / 25 = 655 of the total is moved into
			// credit.
			creditCount = (nextBoundedRandom(5)<<12) / 25;
		}
		cashCount = roundTotal - creditCount;
		showGigResult(true);
	}

	private static int computeScore() {
		// 0~4096
		int total = roundTotal;
		if(total < 0) total = 0;
		int coeff = gigVenues[activityChoice * 5 + 1];

		int multiplier = findEmptySlot(currentBand);
		// When no empty slot is found, the multiplier is treated as 5.
		if(multiplier < 0) multiplier = 5;

		// coeff is a 12-bit fraction of the clamped total; with coeff 2048 and total 4096 the
		// result is 5 * 2048 = 10240 when ndiff is 5.
		return multiplier * (coeff * total >> 12);
	}

	private static int clampedTotal() {
		// 0~4096 //总金额
		int total = cashCount + creditCount;
		total=clamp(total, 0, 0x1000);
		return total;
	}

	private static int scaledTotal() {
		int coeff = gigVenues[activityChoice * 5 + 3];
		// 0~4096
		int total = clampedTotal();
		int scaled = coeff * total;
		// 12-bit fixed-point scale: coeff 4096 passes the clamped total through unchanged.
		scaled >>= 12;
		return scaled;
	}

	private static int nonNegativeCash() {
		// 0~4096
		return cashCount < 0 ? 0 : cashCount;
	}

	private static void showGigResult(boolean isWin) {
		// 成绩单
		pushHistory(0, clampedTotal());
		tryAbility(currentBand, 16);
		tryAbility(currentBand, 15);

		int cost = computeScore(); // 申请
		addIncome(cost, false);

		int spoil = scaledTotal(); // 缴获
		adjustStat(currentBand, spoil, true);

		int miss = rollMiss(currentBand);
		saveGame();
		String suffixTemplate = isWin ? stringTable[456] : stringTable[457];
		// 成绩单标题
		String message = isWin ? stringTable[656] : stringTable[655];

		// The level text is appended only when rollMiss returns a negative value.
		if(miss < 0){
			String suffix = replacePlaceholder(suffixTemplate, new StringBuffer().append(miss).toString(), 1);
			message += suffix;
		}
		openMenu(message, true);
		if(!isWin)
		{
			// Marks the result menu as a loss for later handling.
			actionFlags[20] = 4;
		}
		setMenuBounds(180, 180, 200, 250);
		resetRange();
	}

	private static void refreshSlot() {
		int mode = lookupCardField(getSelectedCard(currentBand), 16);
		stopMusic();
		startMusic(mode, 0);
	}

	private static void setupSoftKeys(int command) {
		resetKeys();
		switch(command) {
			case 2001:
				leftSoftKey = 27;
				break;
			case 2002:
				// On a first load this command only acts once currentWeek exceeds 4.
				if(!isFirstLoad || currentWeek > 4)
				{
					if(isHintSeen(32))
						leftSoftKey = 36;
					rightSoftKey = 30;
				}
				break;
			case 2003:
				rightSoftKey = 6;
				break;
			case 2005:
				setSoftKeysForState();
				break;
			case 2007:
				leftSoftKey = 27;
				rightSoftKey = 6;
				break;
			case 2008:
				leftSoftKey = 27;
				rightSoftKey = 6;
				break;
			case 2009:
				setCampaignSoftKeys();
				break;
			case 2011:
				leftSoftKey = 27;
				break;
			case 2012:
				leftSoftKey = 27;
				rightSoftKey = 6;
				break;
			case 2013:
				leftSoftKey = 27;
				break;
			case 2061:
				rightSoftKey = 30;
				break;
			case 2062:
				leftSoftKey = 27;
				break;
			case 2063:
				rightSoftKey = 30;
				break;
			case 2064:
				leftSoftKey = 27;
				break;
			case 2065:
				refreshSlot();
				break;
			case 2066:
				leftSoftKey = 27;
				break;
			case 2067:
				leftSoftKey = 27;
				break;
			default:
				break;
		}
	}


  private static int[] imagePixels;
  private static byte[] compressedBuffer = new byte[196386];
  private static int loadStep = 0;
  private static int loadStepCount = 100;
  private static int canvasWidth;
  private static int canvasHeight;
  private static int lastKeys;
  private static int tickTime;
  private static int[] clipBounds = new int[4];
  private static byte[] noticeFlags;
  private static int fontHeight;
  private static boolean[] unlockFlags = new boolean[111];
  private static DataOutputStream saveOutput;
  private static DataInputStream saveInput;
  private static int saveVersion;
  private static int dialogLine;
  private static int scrollTargetX;
  private static int scrollTargetY;
  private static int popupState;
  private static int popupTimer;
  private static int popupX;
  private static int popupY;
  private static int popupWidth;
  private static int popupHeight;
  private static short[] textOffsets = new short[200];
  private static int listCursor;
  private static int listScroll;
  private static int listSize;
  private static int listTop;
  private static int listHeight;
  private static int listTimer;
  private static int statusTimer;
  private static int statusColor;
  private static int statusX;
  private static int statusY;
  private static int fadeTarget;
  private static int fadeSpeed;
  private static int[] playerStats;
  private static int[] slotStates;
  private static int[] rosterIds;
  private static int[] rosterStats;
  private static int careerScore;
  private static int balance;
  private static int rankIndex;
  private static int scoreDelta;
  private static int baseIncome;
  private static int bonusIncome;
  private static int expenses;
  private static int turnCount;
  private static short seasonYear;
  private static int cursorVelX;
  private static int cursorVelY;
  private static int zoomLevel;
  private static int zoomCurrent;
  private static int mapScore;
  private static int mapHits;
  private static int mapTimer;
  private static int mapPhase;
  private static int mapVariant;
  private static int mapCombo;
  private static int mapLives;
  private static int[] mapTargetsX;
  private static int[] mapTargetsY;
  private static int songElapsedMs;
  private static int leaderCard;
  private static int mapTargetCount;
  private static int[] barBase;
  private static int[] barTarget;
  private static int[] barValue;
  private static int[] barGlow;
  private static int[] barFlash;
  private static int rewardRate;
  private static int targetCount;
  private static int resultState;
  private static int[] laneSpeeds;
  private static int[] laneOffsets;
  private static int[] laneEnabled;
  private static int[] laneTimers;
  private static int baseSpeed;
  private static int displaySpeed;
  private static int hitCount;
  private static int displayHits;
  private static int stepTimer;
  private static int stepIndex;
  private static boolean stepLocked;
  private static int[] laneMarks;
  private static int streak;
  private static int distanceShown;
  private static int distanceTarget;
  private static int distanceScale;
  private static int comboCount;
  private static int trackOffsetX;
  private static int trackOffsetY;
  private static int bonusRoundCount;
  private static boolean bonusRound;
  private static int bonusSpeed;
  private static int[] noiseSeeds;
  private static int bannerStage;
  private static int bannerX;
  private static int bannerFade;
  private static int bannerScale;
  private static int titleAlpha;
  private static int countdownValue;
  private static int turnPhase;
  private static int inputWindowMs;
  private static int[] workValues;
  private static int[] cellTypes;
  private static int pendingScreen;
  private static boolean hasPendingScreen;
  private static byte soundMode;
  private static int summaryFade;
  private static int summaryPhase;
  private static int summaryTimer;
  private static int[] ownedItems;
  private static int stageNumber;
  private static int activeUnit;
  private static int selectedTarget;
  private static boolean levelUpPending;
  private static boolean marketVisited;
  private static int[] targetBuffer;
  private static int firstItem;
  private static int secondItem;
  private static int thirdItem;
  private static int selectedEntry;
  private static int pageLayer;
  private static int pageNumber;
  private static boolean pageTurning;
  private static byte pagePhase;
  private static int pageFade;
  private static boolean scheduleVisited;
  private static boolean achievementsUnlocked;
  private static boolean trainingVisited;
  private static boolean pagesVisited;

  private static void enterScreen(int id, boolean resuming) {
    resetMenu();
    setupSoftKeys(id);
    switch (id) {
    case 2000:
      loadModule(1);
      setSoftkeyMode(true);
      resetTables();
      // The boot command chains straight into the main menu setup.
      resetToEntry(2002);
      return;
    case 2001:
      releaseHeldKey();
      return;
    case 2002:
      resetMenuState();
      buildHubMenu();
      resetTables();
      freeResourceGroup(2);
      freeResourceGroup(4);
      freeResourceGroup(3);
      freeResourceGroup(6);
      freeResourceGroup(8);
      loadModule(5);
      loadModule(1);
      setSoftkeyMode(true);
      // The jukebox's track (jukeboxTrack, while jukeboxOn) plays again only after every table and
      // module is reset.
      if (jukeboxOn) {
        startMusic(jukeboxTrack, 0);
      }
      return;
    case 2003:
      buildChartRows();
      buildMenu();
      scheduleVisited = true;
      return;
    case 2005:
      {
        playMusic(11);
        int mode = 1;
        // With no band yet the screen runs in training mode 2; once a band is formed, mode 1.
        if (formedBandCount == 0) {
          mode = 2;
        }
        setGameState(mode, mode, false);
        trainingVisited = true;
        optionFlags[4] = 0;
        levelUpPending = false;
        return;
      }
    case 2007:
      setTaskState(1);
      return;
    case 2008:
      loadPages();
      pagePhase = 4;
      currentBand = -1;
      currentSlot = -1;
      pageNumber = -1;
      buildTrophyPages();
      pagesVisited = true;
      optionFlags[5] = 0;
      return;
    case 2009:
      setScreen(0);
      setLimitsToChildBounds(0, 50);
      addNodeMask(0, 29568);
      return;
    case 2011:
      // A resumed summary keeps its phase, but the fade always restarts from 0.
      if (!resuming) {
        summaryPhase = 0;
      }
      summaryFade = 0;
      // triples of x, y and speed
      for (int i = 0; i < 150; i += 3) {
        boxCoords[i] = nextBoundedRandom(360) - 120;
        boxCoords[i + 1] = nextBoundedRandom(480) - 160;
        boxCoords[i + 2] = nextBoundedRandom(5);
      }
      resetFade();
      return;
    case 2012:
      {
        resetFade();
        resetTables();
        freeResourceGroup(2);
        freeResourceGroup(4);
        freeResourceGroup(3);
        freeResourceGroup(6);
        freeResourceGroup(8);
        loadModule(5);
        loadModule(1);
        setSoftkeyMode(true);
        selectedEntry = -1;
        currentBand = -1;
        layoutMainMenu();
        buildBandMenu();
        showScreen(1);
        showBandHint();
        boolean eventActive;
        // While event 34 is active, the three lists (as showScreen's default case leaves them) and
        // entries 50000..50003 are disabled, and the first two lists lose flag 128.
        if (eventActive = isHintShowing(34)) {
          setEnabled(menuRoot, false);
          setEnabled(commandList, false);
          setEnabled(bandList, false);
          setRangeEnabled(50000, 50003, false);
          removeNodeFlags(menuRoot, 128);
          removeNodeFlags(commandList, 128);
        }
        marketVisited = true;
        if (jukeboxOn) {
          startMusic(jukeboxTrack, 0);
        }
        return;
      }
    case 2013:
      enterMessageScreen();
      break;
    case 2061:
      {
        freeResourceGroup(5);
        loadModule(2);
        loadModule(8);
        introStage = 1;
        introTimer = 0;
        wantedKind = nextBoundedRandom(4);
        playMusic(11);
        int level = leaderCard = getSelectedCard(currentBand);
        int rowStart = 0;
        // level table rows are 18 values wide
        for (int row = 0; row < cardTable.length; row += 18) {
          if (cardTable[row] == level) {
            rowStart = row;
            break;
          }
        }
        // Column 11 of the matched row feeds getTargetTotal; a third of that total becomes the
        // number of map targets.
        mapTargetCount = getTargetTotal(cardTable[rowStart + 11]) / 3;
        songElapsedMs = 0;
        chargeCount = 4;
        cursorX = 250;
        cursorY = 250;
        cursorVelX = 0;
        cursorVelY = 0;
        for (int slot = 1; slot <= 3; slot++) {
          spawnTargetRow(slot, true);
        }
        roundTime = 0;
        songElapsedMs = 0;
        roundScore = 0;
        shownScore = 0;
        // 1024000 is 250 << 12. It puts the cursor at the centre of the 0..500 map in 12-bit fixed
        // point; updateState reads the position back with >> 12.
        cursorX = 1024000;
        cursorY = 1024000;
        cursorVelX = 0;
        cursorVelY = 0;
        warningTimer = 0;
        mapCombo = 0;
        releaseHeldKey();
        startMusic(40, 0);
        setSoftkeyMode(false);
        resetFade();
        return;
      }
    case 2062:
      releaseHeldKey();
      showResult(false);
      return;
    case 2063:
      {
        resetFade();
        freeResourceGroup(5);
        loadModule(3);
        loadModule(6);
        loadModule(8);
        resetTrack();
        gigElapsedMs = 0;
        pressedButton = 0;
        playMusic(12);
        fillInts(cardValues, -1);
        fillInts(inputMarks, 0);
        fillInts(boxCoords, 0);
        fillInts(cells, 0);
        int experience = getExperience(currentBand);
        // pairs of weight and cell type
        boxCoords[0] = 40;
        boxCoords[1] = 1;
        boxCoords[2] = experience / 15;
        boxCoords[3] = 2;
        boxCoords[4] = experience / 30;
        boxCoords[5] = 3;
        int remaining = 16;
        int cellIndex = 0;
        int totalWeight = 0;
        // first pass sums the weights, second pass fills the cells in proportion
        for (int pass = 0; pass < 2; pass++) {
          for (int i = 0; i < 6; i += 2) {
            int weight;
            if ((weight = boxCoords[i]) > 0) {
              if (pass != 0) {
                int countToFill = remaining * weight / totalWeight;
                for (int c = 0; c < countToFill; c++) {
                  cells[cellIndex++] = boxCoords[i + 1];
                }
                totalWeight -= weight;
                remaining -= countToFill;
                continue;
              }
              totalWeight += weight;
            }
          }
        }
        // Each cell i is swapped with one picked from i to 15, so every arrangement of the 16 cell
        // types is possible. The last cell needs no swap.
        for (int i = 0; i < 15; i++) {
          int swapIndex = i + nextRandom() % (16 - i);
          int temp = cells[i];
          cells[i] = cells[swapIndex];
          cells[swapIndex] = temp;
        }
        // The speed depends on the cell type: type 1 adds 10 to nextBoundedRandom(5), type 2 adds 15 to
        // nextBoundedRandom(6), and type 3 adds 20 to nextBoundedRandom(5). Any other type leaves 0.
        for (int i = 0; i < 16; i++) {
          int type = cells[i];
          int amount = 0;
          if (type == 1) {
            amount = nextBoundedRandom(5) + 10;
          } else if (type == 2) {
            amount = nextBoundedRandom(6) + 4 + 1 + 10;
          } else if (type == 3) {
            amount = nextBoundedRandom(5) + 9 + 1 + 10;
          }
          cardValues[i] = amount;
        }
        comboStep = 0;
        cardIndex = -1;
        compareBlink = 0;
        isBetting = false;
        cardScroll = 0;
        cardScrollTarget = 0;
        pauseTimer = 0;
        // 819 is about 0.2 in 12-bit fixed point (4096 = 1.0). displaySpeed starts at ten times
        // this, the same target that updateState eases it toward.
        roundTotal = 819;
        winCount = 0;
        pressTime = 0;
        hasBonusStage = false;
        compareTimer = 0;
        resetOffsets(false);
        bannerStage = 0;
        cashCount = 819;
        fundAmount = roundTotal * 10;
        for (int i = 0; i < cardOffsets.length; i++) {
          cardOffsets[i] = nextBoundedRandom(4096);
        }
        fillInts(cardsFaceUp, 0);
        if (isHintSeen(22)) {
          int slotIndex = computeStyleFit(currentBand, activityChoice);
          inputWindowMs = 1250;
          int chance = 0;
          if (slotIndex == 0) {
            inputWindowMs = 4000;
            chance = 0;
          } else if (slotIndex == 1) {
            inputWindowMs = 2500;
            chance = 25;
          } else if (slotIndex == 2) {
            inputWindowMs = 1250;
            chance = 50;
          }
          // chance is a percentage tested against nextBoundedRandom(101). A lane that passes the test is
          // stored as 0 (off); every other lane stays 1 (on), so slot 0 with chance 0 leaves all
          // lanes on.
          for (int i = 0; i < cardsFaceUp.length; i++) {
            int val = 0;
            if (nextBoundedRandom(101) < chance) {
              val = 1;
            }
            cardsFaceUp[i] = 1 - val;
          }
        } else {
          inputWindowMs = 4000;
          fillInts(cardsFaceUp, 1);
          // The three picks can hit the same lane, so between one and three lanes end up off.
          for (int i = 0; i < 3; i++) {
            cardsFaceUp[nextBoundedRandom(16)] = 0;
          }
          // In this branch lanes 2 and 3 always get fixed speeds, overriding the random ones set
          // above.
          cardValues[2] = 24;
          cardValues[3] = 19;
        }
        playJingle(62);
        resetTrackView();
        resetTimers();
        setSoftkeyMode(false);
        return;
      }
    case 2064:
      releaseHeldKey();
      showGigResult(false);
      return;
    case 2065:
      freeResourceGroup(5);
      // A negative target count is replaced with 5.
      if ((targetCount = findEmptySlot(currentBand)) < 0) {
        targetCount = 5;
      }
      loadModule(6);
      loadModule(4);
      loadModule(8);
      resetBars();
      resetTimers();
      setSoftkeyMode(false);
      // This state reloads its assets after setting up the bars; setupSoftKeys already ran at
      // the top of handleCommand.
      setupSoftKeys(id);
      return;
    case 2066:
      {
        releaseHeldKey();
        String template = stringTable[657];
        int pool = pickSongTitle(1);
        boolean skipped = false;
        // 3276 is about 0.8 in 12-bit fixed point, so the trait check only runs when getTakeQuality()
        // falls below it.
        if (getTakeQuality() < 3276) {
          skipped = tryAbility(currentBand, 18);
        }
        // A skipped match still reports the opponent pool's name and still applies any penalty,
        // but gives no reward and no fatigue.
        if (skipped) {
          String text = replacePlaceholder(template, formatItemName(pool), 1);
          int penalty;
          // rollMiss reports a loss as a negative value; only then is the penalty text
          // appended to the message.
          if ((penalty = rollMiss(currentBand)) < 0) {
            String penaltyTemplate;
            String penaltyText = replacePlaceholder(penaltyTemplate = stringTable[456], new StringBuffer().append(penalty).toString(), 1);
            text = new StringBuffer().append(text).append(penaltyText).toString();
          }
          openMenu(text, true);
          resetRange();
        } else {
          addSlotGroup(selectedTarget = allocateGroup(pool, currentBand), targetBuffer);
          addAttack(currentBand, 3);
          int stat;
          // The target's stat 3 is replaced by the mean of its old value and a random fixed-point
          // value, which pulls it toward the random draw.
          int averaged = ((stat = getRuleValue(selectedTarget, 3)) + getTakeQuality()) / 2;
          setRuleValue(selectedTarget, 3, averaged);
          pushHistory(2, getTakeQuality());
          int nameId;
          String text = replacePlaceholder(template, formatItemName(nameId = groupNameCode(selectedTarget)), 1);
          addChartEntry(currentBand, nameId, averaged * 5, -1, selectedTarget);
          // 20480 is 5.0 in fixed point, and the product is divided by 10 before dropping the 12
          // fraction bits. If multiplyFixed returns 20480, a skill of 100 gives 100*20480/10 >> 12 =
          // 50. Large skill values can overflow int before the shift.
          int reward = computeDefense(currentBand) * multiplyFixed(rewardRate, 20480) / 10 >> 12;
          adjustStat(currentBand, reward, true);
          updateRankings();
          int penalty;
          if ((penalty = rollMiss(currentBand)) < 0) {
            String penaltyTemplate;
            String penaltyText = replacePlaceholder(penaltyTemplate = stringTable[456], new StringBuffer().append(penalty).toString(), 1);
            text = new StringBuffer().append(text).append(penaltyText).toString();
          }
          openMenu(text, true);
          resetRange();
        }
        setMenuBounds(180, 180, 200, 250);
        saveGame();
        return;
      }
    case 2067:
      {
        releaseHeldKey();
        difficulty = 0;
        String text;
        openMenu(text = stringTable[660], true);
        resetRange();
        rollMiss(currentBand);
        setResultStyle(getLossStyle());
        return;
      }
    default:
      break;
    }
  }

  private static void updateScreen(int id) {
    switch (id) {
    case 2008:
      if (pagePhase == 1) {
        // Phase 1 fades in by 204 per frame, about 20 frames to reach 4096, before the page opens.
        // The layer is then shifted 149 pixels per page, so page 3 sits at -298.
        if ((pageFade = clampStep(pageFade, 4096, 0, 204)) == 4096) {
          pagePhase = 2;
          openPage(currentSlot);
          setTarget(pageLayer, -(pageNumber - 1) * 149, 0);
        }
        return;
      }
      // Phase 3 fades out and returns to phase 4, the idle state. currentSlot is reset to -1 so that
      // no page counts as open.
      if (pagePhase == 3 && (pageFade = clampStep(pageFade, 0, 0, 204)) == 0) {
        resetMenu();
        pagePhase = 4;
        pageTurning = false;
        currentSlot = -1;
        addNodeMask(pageLayer, 896);
      }
      break;
    case 2011:
      if (summaryPhase == 0) {
        // 40960 is 10.0 in fixed point. Reaching it moves to phase 3, which builds the summary
        // once and parks in phase 2 until something else sets phase 1.
        if ((summaryFade = clampStep(summaryFade, 40960, 409, 2048)) == 40960) {
          summaryPhase = 3;
        }
        break;
      }
      if (summaryPhase == 1) {
        if ((summaryFade = clampStep(summaryFade, 0, 409, 2048)) == 0) {
          summaryPhase = 4;
        }
        break;
      }
      if (summaryPhase == 3) {
        // The net figure counts bonus income as income before subtracting expenses.
        int net = totalEarned + moneyEarned - moneySpent;
        String rankName = getRankName(currentWeek);
        String[] values = new String[7];
        values[0] = new StringBuffer().append(formedBandCount).toString();
        values[1] = new StringBuffer().append(earningCount).toString();
        values[2] = formatMoney(totalEarned + moneyEarned);
        values[3] = formatMoney(moneySpent);
        values[4] = formatMoney(net);
        values[5] = rankName;
        int delta = totalScore;
        String deltaTemplate;
        String deltaText;
        String signedText;
        // Negative deltas already carry their minus sign, so "+" is inserted only for zero or
        // positive values.
        values[6] = signedText = replacePlaceholder(deltaText = replacePlaceholder(deltaTemplate = stringTable[473], new StringBuffer().append(delta).toString(), 1),
            delta < 0 ? "" : "+", 2);
        String[] summaryValues = values;
        resetMenu();
        openMenu(formatString(stringTable[476], summaryValues), true);
        actionFlags[20] = 4;
        resetCells(cells);
        setMenuBounds(180, 180, 200, 250);
        summaryPhase = 2;
        break;
      }
      if (summaryPhase == 4) {
        // The turn is closed before the per-turn totals are zeroed. Each achievement is only
        // checked while it is still locked.
        endTurn();
        totalScore = 0;
        moneyEarned = 0;
        moneySpent = 0;
        boolean unlocked = false;
        if (isAchievementLocked(5)) {
          unlocked = false | checkSoloTopTenAchievement();
        }
        if (isAchievementLocked(3)) {
          unlocked |= checkTopTenAchievement();
        }
        if (isAchievementLocked(12)) {
          boolean before = unlocked;
          boolean reached;
          if (money >= 1000000) {
            queueEvent(12, -1, 1000, -1);
            setAchievementBit(12);
            reached = true;
          } else {
            reached = false;
          }
          unlocked = before | reached;
        }
        if (isAchievementLocked(4)) {
          unlocked |= checkCardTraitTopTenAchievement();
        }
        if (isAchievementLocked(6)) {
          unlocked |= checkFirstYearNumberOneAchievement();
        }
        if (isAchievementLocked(1)) {
          boolean before = unlocked;
          boolean reached;
          if (bandRecords[0] >= 0) {
            queueEvent(1, 0, getSelectedCard(0), -1);
            setAchievementBit(1);
            reached = true;
          } else {
            reached = false;
          }
          unlocked = before | reached;
        }
        if (isAchievementLocked(2)) {
          unlocked |= checkTopTwentyAchievement();
        }
        if (isAchievementLocked(8)) {
          unlocked |= checkFirstEntryNumberOneAchievement();
        }
        if (isAchievementLocked(10)) {
          boolean before = unlocked;
          boolean reached;
          if (score > 1000000) {
            queueEvent(10, -1, 1001, -1);
            setAchievementBit(10);
            reached = true;
          } else {
            reached = false;
          }
          unlocked = before | reached;
        }
        if (isAchievementLocked(11)) {
          unlocked |= checkCard20NumberOneAchievement();
        }
        if (isAchievementLocked(9)) {
          unlocked |= checkHighDefenseNumberOneAchievement();
        }
        if (isAchievementLocked(7)) {
          unlocked |= checkNumberOneAchievement();
        }
        int sound = 35;
        playSound(35, 1, 1);
        boolean debtsChanged;
        // The non-short-circuit | makes every check below run, so each can show its own notice
        // even when an earlier one already returned true.
        boolean noticesShown = debtsChanged = false | checkDebts();
        boolean overdrawn;
        if (money < -10000) {
          queueEvent(14, 0, 1000, -1);
          overdrawn = true;
        } else {
          overdrawn = false;
        }
        boolean afterDebts = noticesShown | overdrawn;
        levelUpPending = checkLevelUp();
        boolean afterLevelUp;
        boolean afterGoal0;
        boolean afterGoal1;
        boolean afterGoal2;
        // All three goals are always evaluated, for the same reason.
        boolean afterGoals = afterGoal2 = (afterGoal1 = (afterGoal0 = (afterLevelUp = afterDebts | levelUpPending) | checkGoal(0)) | checkGoal(1)) | checkGoal(2);
        int badgeGranted;
        if (score >= 1000 && isBadgeAvailable(8)) {
          grantBadge(8);
          badgeGranted = 1;
        } else {
          badgeGranted = 0;
        }
        boolean badgeShown;
        if (badgeGranted != 0) {
          queueEvent(27, 0, 1003, -1);
          badgeShown = true;
        } else {
          badgeShown = false;
        }
        boolean anyNotice;
        // A single notice sound plays no matter how many notices were raised.
        if (anyNotice = afterGoals | badgeShown) {
          int noticeSound = 34;
          playSound(34, 1, 1);
        }
        achievementsUnlocked = unlocked;
        // Achievements are saved only when at least one was newly unlocked; the game itself is
        // always saved.
        if (unlocked) {
          saveAchievements();
        }
        // The day advances before the save, so a restart reads the bands of the new week.
        advanceTurn();
        saveGame();
        resetMenu();
        summaryTimer = 0;
        summaryPhase = 5;
        // The per-day visit flags are cleared only after the day advances, so each screen counts
        // as unvisited for the new day.
        generateVenues();
        scheduleVisited = false;
        trainingVisited = false;
        pagesVisited = false;
        marketVisited = false;
      }
      return;
    case 2061:
      if (!isHintOpen() && introStage >= 4) {
        // friction on released directions (heldKey is the key held down)
        if (cursorVelX > 0 && !matchesKey(heldKey, 131078)) {
          cursorVelX -= 315;
        } else if (cursorVelX < 0 && !matchesKey(heldKey, 131076)) {
          cursorVelX += 315;
        }
        if (cursorVelY > 0 && !matchesKey(heldKey, 131074)) {
          cursorVelY -= 315;
        } else if (cursorVelY < 0 && !matchesKey(heldKey, 131072)) {
          cursorVelY += 315;
        }
        cursorX += cursorVelX;
        cursorY += cursorVelY;
        int x = cursorX >> 12;
        int y = cursorY >> 12;
        // Leaving 0..500 on either axis undoes this frame's move and sends the cursor back at half
        // speed. For example, a velocity of 4096 becomes -2048.
        if (x > 500 || y > 500 || x < 0 || y < 0) {
          // bounce off the map edge
          cursorX -= cursorVelX;
          cursorY -= cursorVelY;
          cursorVelX = -cursorVelX / 2;
          cursorVelY = -cursorVelY / 2;
          int sound = 41;
          playSound(41, 1, 1);
        }
        // The score is a whole step, so it is shifted into fixed point before easing.
        shownScore = clampStep(shownScore, roundScore << 12, 256, 256);
      }
      return;
    case 2063:
      if (!isHintOpen()) {
        if (bannerStage != 5) {
          switch (bannerStage) {
          case 0:
            bannerX = clampStep(bannerX, 245760, 409, 1);
            bannerFade = clampStep(bannerFade, 0, 0, 2048);
            bannerScale = clampStep(bannerScale, 0, 0, 2048);
            // Stage 0 ends as soon as bannerX is at or below 60.0.
            if (bannerX <= 245760) {
              bannerStage = 1;
            }
            break;
          case 1:
            {
              int labelId = getSlotValue(currentBand, 0) + 278;
              int labelWidth = getTextWidth(3, stringTable[labelId]);
              // The target is the smaller of -120 and the label width minus 10, always in whole
              // pixels scaled by 4096.
              bannerX = clampStep(bannerX, 4096 * min(-120, labelWidth - 10), 819, 819);
              bannerFade = clampStep(bannerFade, 0, 409, 819);
              if ((bannerScale = clampStep(bannerScale, 0, 409, 1)) == 0) {
                bannerStage = 2;
              }
              break;
            }
          case 2:
            if ((titleAlpha = clampStep(titleAlpha, 0, 409, 819)) == 0) {
              bannerStage = 3;
            }
            break;
          case 3:
            // The countdown ends at 5.0. Only then does the race step start and roundPhase become
            // 2.
            if ((countdownValue = clampStep(countdownValue, 20480, 102, 819)) == 20480) {
              bannerStage = 5;
              roundPhase = 2;
              cardIndex++;
            }
            break;
          // Stage 4 slides the banner out at the start of the bonus round. It returns early, so
          // the speed and hit displays are not eased during it.
          case 4:
            if ((bannerX = clampStep(bannerX, -491520, 102, 4096)) == -491520) {
              bannerStage = 5;
            }
            return;
          default:
            return;
          }
        } else {
          if (roundPhase == 2) {
            cardScroll = clampStep(cardScroll, cardScrollTarget, 512, 512);
            // distanceScale falls below 4096 by 1/50 of the remaining gap and reaches 4096 once
            // the shown distance catches up.
            distanceScale = 4096 - (cardScrollTarget - cardScroll) / 50;
            if (cardScroll == cardScrollTarget) {
              roundPhase = 0;
              // After step 10, fewer than 8 hits ends the race. Otherwise a bonus round starts and
              // runs until step 16.
              if (cardIndex == 10 && !hasBonusStage) {
                if (winCount < 8) {
                  replaceEntry(2064, false);
                  int sound = 68;
                  playSound(68, 1, 1);
                } else {
                  distanceScale = 0;
                  int sound = 68;
                  playSound(68, 1, 1);
                  hasBonusStage = true;
                  bannerStage = 4;
                  resetOffsets(true);
                  roundPhase = 1;
                  compareTimer = 0;
                  compareBlink = 0;
                  pauseTimer = 0;
                }
              }
              if (cardIndex == 16 && hasBonusStage) {
                replaceEntry(2064, false);
                int sound = 68;
                playSound(68, 1, 1);
              }
            }
          }
          fundAmount = clampStep(fundAmount, roundTotal * 10, 204, 204);
          hitGauge = clampStep(hitGauge, 4096 * winCount, 204, 204);
        }
      }
      return;
    case 2065:
      if (!isHintOpen()) {
        for (int i = 0; i < 5; i++) {
          barValue[i] = clampStep(barValue[i], barTarget[i], 819, 204);
          // The glow is 3276 (about 0.8) minus how far the bar has risen above its base, kept
          // within 0..4096.
          barGlow[i] = clampStep(barGlow[i], 3276 - (barValue[i] - barBase[i]), 819, 204);
          barGlow[i] = clamp(barGlow[i], 0, 4096);
          barFlash[i] = clampStep(barFlash[i], 0, 819, 204);
        }
        return;
      }
      return;
    default:
      break;
    }
  }

    private static int[] workTable;
    private static int workIndex;
    private static boolean workFlag;
    private static int paintCounter = 0;
    private static int actionCounter = 0;
    private static int speedLimitCopy = 100;
    private static int paintOffsetY;
    private static int paintOffsetX;
    private static int journeyStep;
    private static int numOfActions;
    private static int frameValue;
    private static boolean pause = true;
    private static ByteArrayInputStream phoneInputStream;
    private static DataInputStream phoneInput;
    private static boolean canResume;
    private static boolean menuVisible;
    private static int frameTimer;
    private static int scrollSpeed;
    private static int scrollTarget;
    private static int pageHeight;
    private static int textColor;
    private static int lastLine;
    private static int textWidth;
    private static int textHeight;
    private static int textStyle;
    private static int firstLine;
    private static int currentLine;
    private static int[] gameVars;
    private static int[] statusValues;
    private static int inputDx;
    private static int inputDy;
    private static int loadedModules;
    private static int[] eventFlags;
    private static int[] eventTimers;
    private static int savedScore;
    private static int savedCash;
    private static int dayCount;
    private static int savedTime;
    private static int totalEarned;
    private static int earningCount;
    private static int[] recordValues;
    private static int[] recordDays;
    private static int[] recordTimes;
    private static short savedLevel;
    private static short savedStage;
    private static short savedBonus;
    private static short savedRank;
    private static short savedMood;
    private static short savedWeather;
    private static short savedSeason;
    private static Entity[] chartEntries;
    private static Building[] markers;
    private static int[] particleData;
    private static int[] particleTable;
    private static int shakeX;
    private static int shakeY;
    private static int effectTimer;
    private static int effectStage;
    private static short[] effectPoints;
    private static int[] slotsA;
    private static int[] slotsB;
    private static int[] spriteIds;
    private static int[] spriteFrames;
    private static short[] spriteOffsets;
    private static int[] buttonStates;
    private static int[] buttonLayout;
    private static int[] panelX;
    private static int[] panelY;
    private static int[] panelFlags;
    private static int[] tabStates;
    private static int[] tabCounts;
    private static int[] queueItems;
    private static int[] queueTimes;
    private static int[] queueHeads;
    private static int[] priceTable;
    private static int[] costTable;
    private static int hoverIndex;
    private static int[] noticeList;
    private static int noticeState;
    private static int noticeTimer;
    private static int[] levelValues;
    private static int[] levelLimits;
    private static short[] blendTable;
    private static int tutorialStep;
    private static int tutorialPage;
    private static int tutorialTimer;
    private static int tutorialX;
    private static int tutorialY;
    private static boolean tutorialDone;
    private static int[] staffList;
    private static int[] staffCounts;
    private static int selectedStaff;
    private static int[] staffTable;
    private static int[] staffStats;
    private static int[] staffSlots;
    private static boolean staffChanged;
    private static int[] itemStock;
    private static int[] itemTable;
    private static int[] itemFlags;
    private static int[] orderList;
    private static int[] orderTimes;
    private static int[] orderCosts;
    private static int[] orderSlots;
    private static short[] orderLayout;
    private static int orderState;
    private static int previousOrderState;
    private static int selectedCategory;
    private static boolean deliveryAllowed;
    private static int[] categoryTable;
    private static int[] requestList;
    private static int[] requestFlags;
    private static int pendingOrder;
    private static int[] supplierTable;
    private static int[] supplierStock;
    private static int[] supplierPrices;
    private static int[] supplierSlots;
    private static int taskState;
    private static int[] taskSlots;
    private static int selectedTask;
    private static int[] taskData;
    private static boolean eventFinished;
    private static byte eventStage;
    private static int[] eventData;
    private static short[] mapTiles;
    private static short[] mapObjects;
    private static int shopState;
    private static int[] shopOffers;
    private static int[] activeOffers;
    private static int selectedOffer;
    private static int offerTarget;
    private static int[] offerSlots;
    private static int[] bonusLevels;
    private static int[] bonusCosts;
    private static int[] bonusFlags;
    private static int[] goalTable;
    private static int[] goalRewards;
    private static boolean goalReached;
    private static int goalIndex;
    private static boolean hasSingleOption;
    private static int[] achievementTable;
    private static int[] achievementState;
    private static int[] achievementRewards;
    private static boolean bonusUnlocked;
    private static boolean bonusShown;
    private static byte[] trophyFlags;
    private static int[] trophyTable;
    private static int playTime;

    // Handles a key action on a screen: 1 and 3 confirm, 4 goes back, 2 is a held key.
    private static void handleScreenKey(int screen, int action) {
        int handled;
        // The labelled blocks pick one outcome for action 1: consume it here (handled = 1), or
        // fall through to the screen dispatch below (handled = 0).
        dialog: {
            if (action == 1) {
                fallback: {
                    int scrollMode;
                    // counters[13] selects how a confirm press is spent. When it is 0, the high
                    // half of counters[15] must be clear before the text can page forward.
                    if ((scrollMode = counters[13]) == 0) {
                        advance: {
                            int highHalf;
                            // A nonzero high half means a step is still pending. The press only
                            // clears it and the text does not scroll.
                            if ((highHalf = counters[15] >> 16) == 0) {
                                // Paging only happens while a later line exists. On the last line,
                                // control falls through to the screen's own confirm handling.
                                if (currentLine < lineCount - 1) {
                                    int step = 1;
                                    int line = currentLine + 1;
                                    // This scans forward for the furthest line whose cumulative
                                    // offset stays within one page height of the current line. It
                                    // stops at lineLimit or after lastLine.
                                    while (true) {
                                        int moved;
                                        // Reaching lineLimit before a page boundary means nothing
                                        // moves (moved = 0), and the key falls through to screen
                                        // handling.
                                        if (line >= lineLimit) {
                                            moved = 0;
                                        } else {
                                            // lineTops holds a running offset per line. The
                                            // difference between two entries is the height between
                                            // those lines. For example, offsets of 40 and 130 with
                                            // a pageHeight of 100 fit on one page.
                                            if (lineTops[line] - lineTops[currentLine] <= pageHeight && line <= lastLine) {
                                                line++;
                                                continue;
                                            }
                                            // Step back to the last line that still fit.
                                            line--;
                                            // If not even the next line fits, advance by one
                                            // anyway so a press never leaves the view stuck.
                                            if (currentLine != line) {
                                                currentLine = line;
                                            } else {
                                                currentLine++;
                                            }
                                            // The target is the line offset in the <<10
                                            // fixed-point units that scrollPosition uses. The
                                            // argument is the distance still to travel, not an
                                            // absolute position.
                                            startScroll(500, (lineTops[currentLine] << 10) - textScrollPos);
                                            moved = 1;
                                        }
                                        if (moved != 0) {
                                            break advance;
                                        }
                                        break;
                                    }
                                }
                                break fallback;
                            }
                        }
                        // The pending step is cleared and the hold time reset, so a held key does
                        // not repeat the press straight away.
                        counters[15] = packHighHalf(counters[15], 0);
                        keyHoldTime = 0;
                        handled = 1;
                        break dialog;
                    }
                    // In mode 1 the press only clears a nonzero low half of counters[15].
                    if (scrollMode == 1 && (short) counters[15] != 0) {
                        counters[15] = replaceLowHalf(counters[15], 0);
                        keyHoldTime = 0;
                        handled = 1;
                        break dialog;
                    }
                }
                // If nothing above consumed action 1, an open dialog gets it as a confirm (3).
                // Otherwise only the listed screens, or screen 2005 at tutorialStep 8, re-enter
                // with action 3. All other screens go on to the general dispatch with action 1.
                int screenId = peekEntry();
                if (isHintOpen()) {
                    handleDialogKey(3);
                    handled = 1;
                } else if (screenId != 2003 && (screenId == 2011 || screenId == 2013 || screenId == 2062 || screenId == 2063 || screenId == 2064
                        || screenId == 2005 && tutorialStep == 8)) {
                    // This is a recursive call with action 3. It cannot loop, because this branch
                    // only runs for action 1.
                    handleScreenKey(screenId, 3);
                    handled = 1;
                } else {
                    handled = 0;
                }
            } else {
                handled = 0;
            }
        }
        if (handled != 0) {
            return;
        }
        // Both 1 and 3 count as confirm; only 4 counts as back.
        int confirm = 0;
        if (action == 1 || action == 3) {
            confirm = 1;
        }
        int back = 0;
        if (action == 4) {
            back = 1;
        }
        // An open dialog takes every remaining key ahead of the screen handlers.
        if (isHintOpen()) {
            handleDialogKey(action);
            return;
        }
        if (screen == 2001) {
            if (confirm != 0) {
                setScreen(2002);
            }
            return;
        }
        if (screen == 2002) {
            if (back != 0) {
                resetMenu();
                keyHoldTime = 0;
                // Going back returns to the game if it can be resumed. Otherwise the state changes
                // to 2 instead.
                if (!gameSessionStarted) {
                    leaveToMenu(2);
                    return;
                }
                pauseToMenu();
            } else if (action == 3 && isHintSeen(32) && !isHintOpen() && getLeftSoftKey() == 36) {
                // The day count goes up first, so the expiry check below compares against the new
                // day.
                currentWeek++;
                updateUnits(21, false);
                updateAllUnits(true);
                // The daily totals are reset before the loop, because the loop adds into them for
                // every active group.
                totalEarned = 0;
                earningCount = 0;
                for (int group = 0; group < getSlotCount(); group++) {
                    if (isGroupActive(group)) {
                        int earned = 0;
                        // Exactly 100 entities are scanned. This matches the count that is loaded
                        // from the save record.
                        for (int index = 0; index < 100; index++) {
                            if (chartEntries[index].kind == group && chartEntries[index].earnings > 0) {
                                earned += chartEntries[index].earnings;
                                earningCount++;
                            }
                        }
                        int income = sumSlotValues(group);
                        totalEarned += earned;
                        // Each group's entity earnings are added to funds, and the group's own
                        // weekly cost is taken from them.
                        addIncome(earned, true);
                        spendBudget(income);
                    }
                }
                // Offers keep their expiry day in the high half; expired ones are cleared.
                for (int offer = 0; offer < 9; offer++) {
                    int expiry = eventStates[offer] >> 16;
                    // An offer stays active through its expiry day and is cleared on the first day
                    // after it. For example, an expiry of 12 is cleared when currentWeek reaches 13.
                    // An offer of 0 means an empty slot.
                    if (eventStates[offer] > 0 && currentWeek > expiry) {
                        eventStates[offer] = 0;
                    }
                }
                pushEntry(2011);
                playMusic(27);
                return;
            }
            return;
        }
        if (screen == 2062) {
            if (confirm != 0) {
                replaceEntry(2012, false);
                resetTables();
                closeMenu();
            }
            return;
        }
        if (screen == 2064) {
            if (confirm != 0) {
                replaceEntry(2012, false);
                resetTables();
                closeMenu();
            }
            return;
        }
        if (screen == 2066) {
            if (confirm != 0) {
                replaceEntry(2012, false);
                // Only screen 2066 spends pendingFunds() before returning to screen 2012.
                spendBudget(pendingFunds());
                resetTables();
                closeMenu();
            }
            return;
        }
        if (screen == 2067) {
            replaceEntry(2012, false);
            return;
        }
        if (screen == 2005) {
            if (action == 3 || action == 4) {
                handleInput(action);
            }
            return;
        }
        if (screen == 2012) {
            int goBack = 0;
            if (action == 4) {
                goBack = 1;
            }
            int accept = 0;
            if (action == 1 || action == 3) {
                accept = 1;
            }
            if (goBack != 0 || accept != 0) {
                // The order screen is a state machine. Each state decides what accept and back
                // mean.
                switch (gameMode) {
                    case 1:
                        // Category 6 goes to state 3 only at item level 3 or above, and sets
                        // requestFlags[0]. Below that it goes to state 6.
                        if (accept != 0 && canUseCommand(currentBand, activityChoice)) {
                            if (activityChoice == 6) {
                                if (countLinks(currentBand) >= 3) {
                                    showScreen(3);
                                    tickedRows[0] = 1;
                                    break;
                                }
                                showScreen(6);
                                break;
                            }
                            showScreen(2);
                            break;
                        }
                        // If the item cannot be used, accept stays in state 1 while counters[13]
                        // is not negative, and goes to state 6 otherwise. Back leaves for screen
                        // 2002.
                        if (accept != 0 && counters[13] > -1) {
                            showScreen(1);
                            break;
                        }
                        if (accept != 0) {
                            showScreen(6);
                            break;
                        }
                        replaceEntry(2002, false);
                        break;
                    case 2:
                        {
                            boolean unlocked = false;
                            if (accept != 0) {
                                // Categories 0–4 need unlock 0, flag 22 and delivery to be
                                // allowed. Categories 5 and 6 each need their own unlock.
                                if (activityChoice >= 0 && activityChoice <= 4) {
                                    boolean available = false;
                                    if (isUnlocked(0) && isHintSeen(22) && bonusUnlocked) {
                                        available = true;
                                    }
                                    unlocked = available;
                                }
                                if (activityChoice == 5) {
                                    unlocked = isUnlocked(1);
                                }
                                if (activityChoice == 6) {
                                    unlocked = isUnlocked(2);
                                }
                                // Categories 7 and 8 never reach state 8, even when unlocked.
                                if (unlocked && activityChoice != 8 && activityChoice != 7) {
                                    showScreen(8);
                                    break;
                                }
                                confirmSelection();
                                break;
                            }
                            // This branch runs inside case 2, where gameMode is 2.
                            if (gameMode == 3) {
                                clearItem(songPickPanel);
                            }
                            showScreen(1);
                            break;
                        }
                    case 3:
                        if (goBack != 0) {
                            clearItem(songPickPanel);
                            showScreen(1);
                        }
                        break;
                    case 5:
                        showScreen(1);
                        showQueuedMessages();
                        break;
                    case 6:
                        showScreen(1);
                        break;
                    case 7:
                        confirmSelection();
                        break;
                    case 8:
                        // State 8 returns to the state that came before it before acting on the
                        // key.
                        gameMode = prevScreenId;
                        if (accept != 0) {
                            handleCommand(102);
                            break;
                        }
                        confirmSelection();
                        break;
                    default:
                        break;
                }
                // A negative counters[13] skips the final redraw.
                if (counters[13] > -1) {
                    closeMenu();
                }
            }
            return;
        }
        if (screen == 2009) {
            if (back != 0 || confirm != 0) {
                int goBack = 0;
                if (action == 4) {
                    goBack = 1;
                }
                int accept = 0;
                if (action == 1 || action == 3) {
                    accept = 1;
                }
                // Shop state 3 is a notice that only accept closes. In key focus mode
                // resultPending then swallows the click that the same fire key makes.
                if (eventMode == 3) {
                    if (accept != 0) {
                        setScreen(0);
                        boolean single = false;
                        if (getFocusMode() == 1) {
                            single = true;
                        }
                        resultPending = single;
                    }
                    return;
                }
                if (eventMode == 0) {
                    if (goBack != 0) {
                        replaceEntry(2002, false);
                    }
                    return;
                }
                if (eventMode == 1) {
                    if (goBack != 0) {
                        setScreen(0);
                    }
                    return;
                }
                if (eventMode == 2) {
                    if (accept != 0) {
                        // Each shop offer takes 4 ints. Index 0 is the price and index 3 is the
                        // duration in days.
                        int price = eventTable[eventIndex << 2];
                        int duration = eventTable[(eventIndex << 2) + 3];
                        // Expiry day in the high half, target in the low half.
                        eventStates[eventIndex] = currentWeek + duration << 16 & ~0xffff | eventTarget & (char) -1;
                        // The stat rises by a tenth of the price, using integer division, so a
                        // price of 95 gives 9.
                        adjustStat(eventTarget, price / 10, false);
                        spendBudget(price);
                        saveGame();
                        setScreen(0);
                        boolean single = false;
                        if (getFocusMode() == 1) {
                            single = true;
                        }
                        resultPending = single;
                        return;
                    }
                    if (goBack != 0) {
                        setScreen(0);
                    }
                }
            }
            return;
        }
        if (screen == 2011) {
            if (confirm != 0 || back != 0) {
                hoverIndex = -1;
                // Each notice state moves on by one step per key. State 5 instead sets summaryTimer
                // to 1700.
                if (summaryPhase == 0) {
                    summaryPhase = 3;
                    return;
                }
                if (summaryPhase == 2) {
                    summaryPhase = 1;
                    return;
                }
                if (summaryPhase == 5) {
                    summaryTimer = 1700;
                }
            }
            return;
        }
        if (screen == 2007) {
            int goBack = 0;
            if (action == 4) {
                goBack = 1;
            }
            int accept = 0;
            if (action == 1 || action == 3) {
                accept = 1;
            }
            if (accept != 0 || goBack != 0) {
                switch (taskState) {
                    case 1:
                        if (goBack != 0) {
                            replaceEntry(2002, false);
                        }
                        break;
                    case 2:
                        {
                            setTaskState(1);
                            // Each task takes 6 ints. Slot 2 is marked 1 when the task is
                            // accepted.
                            int taskOffset = selectedTask * 6;
                            taskData[taskOffset + 2] = 1;
                            closeMenu();
                            break;
                        }
                    default:
                        break;
                }
                if (counters[13] > -1) {
                    closeMenu();
                }
            }
            return;
        }
        if (screen == 2061) {
            if (back != 0) {
                resetMenu();
                keyHoldTime = 0;
                if (!gameSessionStarted) {
                    leaveToMenu(2);
                    return;
                }
                pauseToMenu();
            } else {
                int dx = inputDx;
                int dy = inputDy;
                int accept = 0;
                if (action == 1 || action == 3) {
                    accept = 1;
                }
                int held = 0;
                if (action == 2) {
                    held = 1;
                }
                // Before stage 4, accept jumps straight to stage 4 with timer 2501 and spawns 10
                // particles. Other keys are ignored.
                if (introStage < 4) {
                    if (accept != 0) {
                        introTimer = 2501;
                        introStage = 4;
                        for (int n = 0; n < 10; n++) {
                            spawnRing(10, 286, 60, 14, true, false);
                        }
                        return;
                    }
                    return;
                }
                if (held != 0) {
                    // While the key is held, the cursor velocity moves in the input direction by a
                    // random step. The step is random(2, 3) << 12 plus 315, which is fixed-point
                    // with 4096 per unit.
                    cursorVelX += dx * ((random(2, 3) << 12) + 315);
                    cursorVelY += dy * ((random(2, 3) << 12) + 315);
                    // The velocity is clamped to a random bound of 1 to 5 units (times 4096), with
                    // each bound drawn separately.
                    cursorVelX = clamp(cursorVelX, -(4096 * random(1, 5)), 4096 * random(1, 5));
                    cursorVelY = clamp(cursorVelY, -(4096 * random(1, 5)), 4096 * random(1, 5));
                }
            }
            return;
        }
        if (screen == 2063) {
            if (back != 0) {
                resetMenu();
                keyHoldTime = 0;
                if (!gameSessionStarted) {
                    leaveToMenu(2);
                    return;
                }
                pauseToMenu();
            } else {
                enterDirection(inputDx, inputDy);
            }
            return;
        }
        if (screen == 2065) {
            handleRecordingKey(action, inputDx, inputDy);
            return;
        }
        if (screen == 2008) {
            int goBack = 0;
            if (action == 4) {
                goBack = 1;
            }
            if (goBack != 0) {
                // With a page open (phase 2), back closes it and its button 100 and starts the
                // fade-out instead of leaving the screen.
                if (pagePhase == 2) {
                    closeMenu();
                    clearItem(findSlot(100));
                    pagePhase = 3;
                    pageTurning = true;
                    return;
                }
                replaceEntry(2002, false);
            }
            return;
        }
        if (screen == 2003) {
            handleChartKey(action);
            return;
        }
        if (screen == 2013) {
            handleMessageKey(action);
        }
    }

    /**
     * Switches a fixed set of codeTable entries between 0 and 2, mirrored by which way enabled
     * points. Entry 5433 is always set to 2. pause is left as the inverse of enabled.
     */
    private static void setSoftkeyMode(boolean enabled) {
        codeTable[5485] = (short) (enabled ? 2 : 0);
        codeTable[5429] = (short) (enabled ? 2 : 0);
        codeTable[5477] = (short) (enabled ? 0 : 2);
        codeTable[5405] = (short) (enabled ? 0 : 2);
        codeTable[5489] = (short) (enabled ? 0 : 2);
        codeTable[5481] = (short) (enabled ? 0 : 2);
        codeTable[5433] = 2;
        active = !enabled;
    }

    // Loads a module once; loadedModules keeps one bit per module already loaded.
    private static void loadModule(int module) {
        // A module whose bit is already set is skipped, so repeated calls are harmless.
        if ((loadedModules & 1 << module) != 0) {
            return;
        }
        // The bit is set before loading, so a load that fails partway is still never retried.
        loadedModules |= 1 << module;
        switch (module) {
            case 0:
                {
                    boxCoords = new int[200];
                    cells = new int[200];
                    dialogBounds = new int[4];
                    nodePool = new int[128];
                    layerOffsets = new int[30];
                    resetTables();
                    // Each loadIntArray call reads a block of the given length from resource 0 at the
                    // given offset.
                    frameBoxTable = loadIntArray(0, 0, 1920, (int[]) null);
                    eventTable = loadIntArray(0, 5700, 144, (int[]) null);
                    eventStates = new int[9];
                    offerSlots = new int[4];
                    campaignGridLayout = createTable(7, 10);
                    campaignCellLayout = createTable(3, 5);
                    campaignPanelLayout = createTable(5, 5);
                    bandStatsLayout = createTable(4, 1);
                    infoText = newCampaignText(4, 446);
                    campaignPanelText = newCampaignText(5, 445);
                    fadeActive = false;
                    gridRootNode = -1;
                    resultPending = false;
                    valueCurve = loadIntArray(0, 5380, 320, (int[]) null);
                    taskSlots = new int[5];
                    taskData = new int[180];
                    bandRecords = new int[95];
                    itemFlags = new int[25];
                    cardTable = loadIntArray(0, 2856, 1800, (int[]) null);
                    writtenSongs = new int[300];
                    releaseSongs = new int[600];
                    releaseTable = new int[250];
                    abilityTable = loadShortArray(0, 5844, 32, (short[]) null);
                    initOrders();
                    gigVenues = new int[25];
                    // fillInts is used here to give messageQueue a starting value of 0 in
                    // every entry.
                    fillInts(messageQueue = new int[150], 0);
                    trophyLevels = loadIntArray(0, 5876, 48, (int[]) null);
                    frameOffsets = loadIntArray(0, 1920, 40, (int[]) null);
                    entryRect = new int[4];
                    levelLimits = new int[4];
                    blendTable = loadShortArray(0, 5986, 168, (short[]) null);
                    buttonRects = new int[50];
                    priceTable = loadIntArray(0, 1960, 60, (int[]) null);
                    itemPositions = loadIntArray(0, 5166, 40, (int[]) null);
                    valueRangeTable = loadShortArray(0, 5206, 78, (short[]) null);
                    nameTemplates = loadShortArray(0, 5284, 96, (short[]) null);
                    sortKeys = new int[100];
                    memberIcons = new int[11];
                    contentRect = new int[4];
                    frameRect = createTable(7, 11);
                    frameLayout = createTable(7, 4);
                    tutorialStep = 1;
                    tutorialPage = 1;
                    selectedStaff = -1;
                    tutorialTimer = 0;
                    panelIndex = 0;
                    animTime = 0;
                    isCompact = false;
                    staffChanged = false;
                    layoutTable = loadIntArray(0, 4656, 180, (int[]) null);
                    currentBand = -1;
                    activityChoice = -1;
                    songPickPanel = -1;
                    menuLayout = createTable(1, 3);
                    buttonLayout = createTable(5, 4);
                    exitPanelLayout = createTable(6, 5);
                    requestList = new int[50];
                    tickedRows = new int[50];
                    cachedSummary = new int[25];
                    eventData = new int[40];
                    resetMessageQueue();
                    bonusUnlocked = false;
                    bonusShown = false;
                    trophyTable = loadIntArray(0, 5924, 36, (int[]) null);
                    trophyFlags = loadBlock(0, 5960, 26, (byte[]) null);
                    // Defaults are reset first, so a missing record still leaves a complete state.
                    resetGameState();
                    int loaded = 0;
                    byte[] data;
                    // The "stf" record is read as fixed-width fields in a fixed order. Any change
                    // to the order, widths or counts makes older records unreadable.
                    if ((data = readRecord("stf")) != null) {
                        try {
                            phoneInputStream = new ByteArrayInputStream(data);
                            score = (dataIn = new DataInputStream(phoneInputStream)).readInt();
                            money = dataIn.readInt();
                            // The day count is stored as a short, so it is limited to 32767 in the
                            // record.
                            currentWeek = dataIn.readShort();
                            totalScore = dataIn.readInt();
                            firstHistoryCount = dataIn.readShort();
                            secondHistoryCount = dataIn.readShort();
                            thirdHistoryCount = dataIn.readShort();
                            for (int n = 0; n < 10; n++) {
                                firstHistory[n] = dataIn.readInt();
                                secondHistory[n] = dataIn.readInt();
                                thirdHistory[n] = dataIn.readInt();
                            }
                            topRankCount = dataIn.readShort();
                            eventCount = dataIn.readShort();
                            soldCount = dataIn.readShort();
                            resetCount = dataIn.readShort();
                            for (int n = 0; n < 100; n++) {
                                chartEntries[n].kind = dataIn.readByte();
                                chartEntries[n].state = dataIn.readByte();
                                chartEntries[n].key = dataIn.readInt();
                                chartEntries[n].startValue = dataIn.readInt();
                                chartEntries[n].peakValue = dataIn.readInt();
                                chartEntries[n].endValue = dataIn.readInt();
                                // Four bytes are stored packed in one int.
                                int packed = dataIn.readInt();
                                // The packed int is split into four bytes, high byte first. The >>
                                // shifts are fine because each result is cast down to a byte.
                                chartEntries[n].riseTime = (byte) (packed >>> 24);
                                chartEntries[n].holdTime = (byte) (packed >> 16);
                                chartEntries[n].fallTime = (byte) (packed >> 8);
                                chartEntries[n].elapsed = (byte) packed;
                                chartEntries[n].lag1 = dataIn.readInt();
                                chartEntries[n].lag2 = dataIn.readInt();
                                chartEntries[n].lag3 = dataIn.readInt();
                                chartEntries[n].lag4 = dataIn.readInt();
                                chartEntries[n].lag5 = dataIn.readInt();
                                chartEntries[n].rank = dataIn.readByte();
                                chartEntries[n].totalValue = dataIn.readInt();
                                chartEntries[n].scored = dataIn.readBoolean();
                                chartEntries[n].slotId = dataIn.readInt();
                            }
                            for (int n = 0; n < 50; n++) {
                                buildings[n].unitType = dataIn.readInt();
                                buildings[n].baseValue = dataIn.readInt();
                                buildings[n].position = dataIn.readInt();
                            }
                            // The number of offers read is eventStates.length, which is 9. This
                            // ties the record layout to that array size.
                            for (int n = 0; n < eventStates.length; n++) {
                                eventStates[n] = dataIn.readInt();
                            }
                            savedCounter = dataIn.readInt();
                            // The loaded data is applied before the check value is read. A record
                            // with a bad check value has already changed the state, and
                            // resetGameState below is what overwrites it.
                            loadState();
                            // The record ends with a check value; only then is it valid.
                            int validValue = 0;
                            // Only a matching trailing value marks the record as loaded. A short
                            // read throws, and the exception leaves loaded at 0.
                            if (dataIn.readInt() == 16440237) {
                                validValue = 1;
                            }
                            loaded = validValue;
                            phoneInputStream = null;
                            dataIn = null;
                        } catch (Exception ignored) {}
                    }
                    // If the check fails, or any read fails, the defaults are restored.
                    if (loaded == 0) {
                        resetGameState();
                    }
                    updateAllUnits(false);
                    finishSetup();
                    return;
                }
            case 1:
                prepareHubModule();
                loadImages(1);
                loadStrings(3);
                loadStrings(2);
                return;
            case 2:
                loadImages(2);
                // Each stage module loads its own image set and unloads the one before it. Because
                // of this, modules 2–4 are meant to load in sequence.
                unloadImages(1);
                entities = new int[1800];
                fillInts(trailPosX = new int[6], 0);
                fillInts(trailPosY = new int[6], 0);
                weightPairs = new int[300];
                indexes = loadIntArray(0, 4836, 180, (int[]) null);
                pickBuffer = new int[300];
                (introPositions = new short[6])[0] = 107;
                introPositions[1] = 46;
                introPositions[2] = 119;
                introPositions[3] = 60;
                introPositions[4] = 107;
                introPositions[5] = 126;
                return;
            case 3:
                loadImages(3);
                unloadImages(2);
                cardSlotB = loadIntArray(0, 2020, 300, (int[]) null);
                inputSequence = new int[4];
                cardValues = new int[16];
                buttonPositions = new int[8];
                inputMarks = new int[8];
                cardOffsets = new int[3];
                cardsFaceUp = new int[16];
                return;
            case 4:
                loadImages(4);
                unloadImages(3);
                initArrays();
                return;
            case 5:
                loadImages(6);
                return;
            case 6:
                return;
            case 7:
                loadImages(7);
                return;
            case 8:
                loadImages(5);
                break;
            default:
                break;
        }
    }

	
	private static int[] rgbData;
	private static byte[] trnsChunk = "tRNS".getBytes();
	private static byte[] iendChunk = "IEND".getBytes();
	private static int readLength;
	private static byte[] pngBuffer = new byte[196386];
	private static int pngLength;
	private static int loadCursor = 0;
	private static int keysHeld;
	private static int lastFrameTime;
	private static byte[] statusBytes;
	private static int[] keyQueueCopy = new int[20];
	private static int cursorMode;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static boolean redrawAll;
	private static short[][] shortTables;
	private static int loadedGroups;
	private static boolean sceneReady;
	private static int[] frameBoxTable;
	private static int[] waveData;
	private static short pointerState;
	private static boolean pointerDown;
	private static int[] animFrameOffsets;
	private static int[] boneDepth;
	private static int[] boneType;
	private static int[] effectX;
	private static int[] effectY;
	private static int[] effectZ;
	private static int selectTime;
	private static boolean highlightOn;
	private static int[] indexTable;
	private static int[] itemPositions;
	private static int menuTimer;
	private static int idleBounceItem;
	private static int idleBounceTime;
	private static int selectedMenu;
	private static int labelTextId;
	private static int labelFade;
	private static byte menuFlag;
	private static int introMode;
	private static int introTime;
	private static int[] entryRect;
	private static int[] colorB;
	private static int currentTarget;
	private static int[] slotWidth;
	private static int[] slotHeight;
	private static int[] slotState;
	private static int[] trackX;
	private static int[] trackY;
	private static int[] trackSpeed;
	private static int dotCount;
	private static int[] noteTimes;
	private static int[] noteLanes;
	private static int[] noteKinds;
	private static int[] noteHits;
	private static short[] abilityTable;
	private static BandEntry[] bandEntries;
	private static int[] layoutTable;
	private static int[] activeIds;
	private static int[] tickedRows;
	private static int[] optionTable;
	private static int[] buttonSize;
	private static int[] exitPanelLayout;
	private static int[] cachedSummary;
	private static int[] fogNear;
	private static int[] fogFar;
	private static int[] fogColor;
	private static int[] fogDensity;
	private static int[] scoreDigits;
	private static int[] scoreTargets;
	private static int[] bandX;
	private static short[] valueRangeTable;
	private static short[] nameTemplates;
	private static int[] bandY;
	private static int[] bandWidth;
	private static int[] bandHeight;
	private static int[] bandFrames;
	private static int[] bandTimers;
	private static int[] bandStates;
	private static int[] bandColors;
	private static int[] bandSpeeds;
	private static int[] bandDelays;
	private static int[] costValues;
	private static int[] trophyLevels;
	private static int bonusItem;
	private static int bonusActive;
	private static int bonusTime;
	private static byte[] audioBytes;
	private static int[] audioTable;

	// Releases the data of one resource group if it is currently loaded
	private static void freeResourceGroup(int group)
	{
		// Each group owns one bit of loadedModules; an unloaded group is skipped, so calling this
		// twice for the same group is harmless.
		if ((loadedModules & 1 << group) == 0) {
			return;
		}
		// The bit is cleared before the arrays are released, so a group is marked unloaded even if
		// a release step below throws.
		loadedModules &= ~(1 << group);
		switch (group)
		{
		case 0: 
			boxCoords = null;
			cells = null;
			dialogBounds = null;
			nodePool = null;
			layerOffsets = null;
			frameOffsets = null;
			entryRect = null;
			levelLimits = null;
			blendTable = null;
			buttonRects = null;
			priceTable = null;
			itemPositions = null;
			bandRecords = null;
			cardTable = null;
			itemFlags = null;
			writtenSongs = null;
			releaseSongs = null;
			releaseTable = null;
			gigVenues = null;
			abilityTable = null;
			valueRangeTable = null;
			nameTemplates = null;
			costValues = null;
			trophyLevels = null;
			taskSlots = null;
			taskData = null;
			sortKeys = null;
			memberIcons = null;
			contentRect = null;
			frameRect = null;
			frameLayout = null;
			layoutTable = null;
			requestList = null;
			tickedRows = null;
			menuLayout = null;
			buttonLayout = null;
			exitPanelLayout = null;
			cachedSummary = null;
			// Slots are cleared only when the array exists, because group 0 may be freed before
			// its band entries were built.
			if (bandEntries != null)
			{
				clearBandEntries(bandEntries);
				bandEntries = null;
			}
			eventData = null;
			bandWidth = null;
			bandY = null;
			bandHeight = null;
			bandFrames = null;
			bandTimers = null;
			bandStates = null;
			bandColors = null;
			bandSpeeds = null;
			bandDelays = null;
			trophyFlags = null;
			trophyTable = null;
			frameBoxTable = null;
			break;
		case 5: 
			unloadImages(6);
			break;
		case 1: 
			fogDensity = null;
			fogNear = null;
			fogFar = null;
			fogColor = null;
			// Only entries 0 and 2 of spriteTables belong to this group; the other entries stay
			// loaded.
			spriteTables[0] = null;
			spriteTables[2] = null;
			unloadImages(8);
			unloadImages(1);
			unloadStrings(3);
			unloadStrings(2);
			break;
		case 3: 
			unloadImages(3);
			releaseSound(2);
			cardSlotB = null;
			inputSequence = null;
			cardValues = null;
			buttonPositions = null;
			inputMarks = null;
			cardOffsets = null;
			cardsFaceUp = null;
			break;
		// Group 6 owns no data here; freeing it only clears its loaded bit.
		case 6: 
			break;
		case 7: 
			unloadImages(7);
			break;
		case 2: 
			unloadImages(2);
			releaseSound(1);
			entities = null;
			trailPosX = null;
			trailPosY = null;
			weightPairs = null;
			pickBuffer = null;
			indexes = null;
			introPositions = null;
			break;
		case 4: 
			unloadImages(4);
			releaseSound(3);
			ammo2 = null;
			boneColor = null;
			angles = null;
			boneZ = null;
			animFlags = null;
			bandProgress = null;
			boneAngle = null;
			boneKind = null;
			boneX = null;
			boneLink = null;
			animFrames = null;
			boneAlpha = null;
			boneScale = null;
			mapData = null;
			break;
		// Group 8 holds images in image set 5, not set 8, so group and set numbers do not line up.
		case 8: 
			unloadImages(5);
		}
	}
	
	private static void spawnSparks(int x, int y, int spreadX, int spreadY, int unused)
	{
		for (int i = 0; i < 50; i++)
		{
			int px = x + nextBoundedRandom(spreadX);
			int py = y + nextBoundedRandom(spreadY);
			int startDelay = nextBoundedRandom(500);
			int runTime = nextBoundedRandom(500) + 300;
			addObject(11, startDelay + runTime, px, py, startDelay);
		}
	}
	
	private static void spawnSmoke(int x, int y, int spreadX, int spreadY, int unused)
	{
		for (int i = 0; i < 50; i++)
		{
			int startDelay = nextBoundedRandom(650);
			int angle = nextBoundedRandom(4096);
			int radius = nextBoundedRandom(100);
			// Point on a circle around (120, 160), packed as (x << 16) | y
			int startX = 120 + (sineTable[(angle >> 3) + 128 & 0x1FF] * radius >> 12);
			int startY = 160 + (sineTable[angle >> 3 & 0x1FF] * radius >> 12);
			// Both the position and the delay/radius pairs are packed into one int each, high
			// half first, each half masked to 16 bits.
			addObject(12, startDelay + 1300, (startX << 16) & 0xFFFF0000 | startY & 0xFFFF, (startDelay << 16) & 0xFFFF0000 | radius & 0xFFFF, angle);
		}
	}
	
	private static void spawnRing(int x, int y, int spreadX, int spreadY, boolean respawns, boolean shortRun)
	{
		// Every random part is drawn once and packed two to an int for addObject, with each half
		// masked to 16 bits.
		int startX = 10 + nextBoundedRandom(60);
		int startY = y + nextBoundedRandom(14);
		int startDelay = nextBoundedRandom(1000);
		int runTime = 500 + nextBoundedRandom(200);
		// With shortRun set, runTime ends up in 166..233 instead of 500..699.
		runTime /= shortRun ? 3 : 1;
		addObject(13, startDelay + runTime, (startX << 16) & 0xFFFF0000 | startY & 0xFFFF, (startDelay << 16) & 0xFFFF0000 | nextBoundedRandom(3) & 0xFFFF, respawns ? 1 : 0);
	}
	
	private static void resetMenuState()
	{
		labelTextId = -1;
		selectedMenu = 0;
		menuTimer = 0;
		idleBounceItem = 0;
		idleBounceTime = 0;
		labelFade = 0;
		menuFlag = 1;
	}
	
	private static void loadDefaults()
	{
		setLimitsToChildBounds(0, 50);
		addNodeMask(0, 29568);
		setAttribute(0, 14, 4096);
		setAttribute(0, 15, 4096);
	}
	
	private static void buildHubMenu()
	{
		resetNodes();
		initButtonRects();
		byte rectStart = 0;
		for (int i = 0; i < 9; i++)
		{
			// Each button has four consecutive entries starting at index 1 (x, y, width, height),
			// so button i uses entries 4i+1 to 4i+4.
			rectStart = (byte)((i << 2) + 1);
			newTextNode(i + 1, 0, "", buttonRects[rectStart], buttonRects[(rectStart + 1)], buttonRects[(rectStart + 2)], buttonRects[(rectStart + 3)]);
			// Items 1456 onward map to nodes 1 onward; canSelectItem also enables the node when it
			// returns true, so only locked items are disabled here.
			if (!canSelectItem(i + 1456)) {
				toggleItem(i + 1, false);
			}
		}
		// Nodes 7 to 9 are always disabled, whatever canSelectItem returned above.
		toggleItem(7, false);
		toggleItem(8, false);
		toggleItem(9, false);
		// restoreMenuItems needs the nodes created and toggled first, since it picks the target
		// from them.
		restoreMenuItems();
		
		loadDefaults();
	}
	
	private static void restoreMenuItems()
	{
		if (canSelectItem(1457)) {
			focusById(2);
		} else if (!canSelectItem(1456)) {
			// Loops over items 1..8 and keeps the last one that is selectable; 7 and 8 are skipped
			// and 9 is out of range.
			for (byte i = 1; i <= 8; i = (byte)(i + 1)) {
				if ((i != 7) && (i != 8) && (i != 9) && (canSelectItem((i + 1456 - 1)))) {
					focusById(i);
				}
			}
		} else {
			focusById(1);
		}
		// Item value 7 or 8 is folded into 1 or 3 by selectMenu.
		selectMenu(getValue(currentTarget, 0));
	}
	
	private static void initButtonRects()
	{
		// Entries 1 to 36 are the x, y, width and height of nine buttons; entry 0 is left as it
		// is.
		buttonRects[5] = 110;
		buttonRects[6] = 150;
		buttonRects[7] = 50;
		buttonRects[8] = 50;
		buttonRects[9] = 36;
		buttonRects[10] = 193;
		buttonRects[11] = 75;
		buttonRects[12] = 50;
		
		buttonRects[29] = 10;
		buttonRects[30] = 160;
		buttonRects[31] = 90;
		buttonRects[32] = 33;
		
		buttonRects[13] = 88;
		buttonRects[14] = 237;
		buttonRects[15] = 54;
		buttonRects[16] = 50;
		buttonRects[21] = 14;
		buttonRects[22] = 53;
		buttonRects[23] = 95;
		buttonRects[24] = 43;
		buttonRects[17] = 212;
		buttonRects[18] = 60;
		buttonRects[19] = 50;
		buttonRects[20] = 50;
		
		buttonRects[1] = 164;
		buttonRects[2] = 135;
		buttonRects[3] = 75;
		buttonRects[4] = 65;
		
		buttonRects[25] = 115;
		buttonRects[26] = 200;
		buttonRects[27] = 115;
		buttonRects[28] = 35;
		
		buttonRects[33] = -50;
		buttonRects[34] = 115;
		buttonRects[35] = 50;
		buttonRects[36] = 50;
	}
	
	private static void drawBackground()
	{
		graphics.setColor(16761416);
		graphics.fillRect(0, 0, 240, 160);
		graphics.setColor(4991772);
		graphics.fillRect(0, 160, 240, 160);
		
		// The scroll is negated twice (here and in the subtractions below), so the layout moves in
		// the same direction as the scroll.
		int offsetX = -getAnimX(0);
		int offsetY = -getAnimY(0);
		// On screen entry 2009 the background ignores scrolling.
		if (peekEntry() == 2009)
		{
			offsetX = 0;
			offsetY = 0;
		}
		int x = -100;
		int y = -60;
		drawFrame(1, x - offsetX, y - offsetY, 20, 0);
		
		x -= offsetX;
		y -= offsetY;
		int drift = 0;
		while (x > 0)
		{
			// 10649 in 20.12 fixed point is about 2.6 pixels of vertical drift for each 27-pixel
			// step.
			drift += 10649;
			drawFrame(2, x, y - (drift >> 12), 24, 0);
			x -= 27;
		}
		x = -100 - offsetX;
		x += getFrameWidth(1);
		// 176128 is 43 in 20.12 fixed point, so the second row starts 43 pixels lower and keeps
		// dropping.
		drift = 176128;
		while (x < 240)
		{
			drift += 10649;
			drawFrame(2, x, y + (drift >> 12), 20, 0);
			x += 27;
		}
	}
	
	private static void drawSelectedLabel()
	{
		if (labelTextId > -1)
		{
			int labelHeight = getFontHeight(3);
			String labelText = stringTable[labelTextId];
			int labelWidth = getTextWidth(3, labelText);
			
			int point = transformPoint(selectedMenu, 0, 0);
			if (selectedMenu > 0)
			{
				switch (selectedMenu)
				{
				case 5: 
					point = transformPoint(selectedMenu, 0, 4096);
					break;
				case 6: 
					point = transformPoint(selectedMenu, 2048, 4096);
				}
			}
			int pointX = point >> 16;
			// The point is packed as (x << 16) | y; the short cast restores the sign of y.
			int pointY = (short)point;
			int labelLeft = pointX - (labelWidth >> 1);
			int labelTop = pointY - (labelHeight >> 1);
			// The right edge is clamped first and the left edge last, so a label wider than 240 is
			// aligned to the left.
			if (labelLeft + labelWidth > 240) {
				labelLeft = 240 - labelWidth;
			}
			if (labelLeft < 0) {
				labelLeft = 0;
			}
			// labelFade ranges up to 200; at 200 or more the full framed label is drawn, and below
			// that a partial badge shows the fade.
			if (labelFade >= 200)
			{
				drawNineSlice(1489, labelLeft - 6, labelTop - 6, labelWidth + 12, labelHeight + 12);
				drawText(3, labelText, labelLeft, labelTop, 20);
				return;
			}
			if (labelFade > 0) {
				drawArcBadge(labelLeft, labelTop, labelWidth, labelHeight, 12, labelFade, 200, true, true);
			}
		}
	}
	
	private static int applyIdleBounce(int index, int position)
	{
		// Each charge mode moves exactly one item off screen, except for the currently selected
		// item.
		if (((idleBounceItem == 0) && (index == 1459)) || ((idleBounceItem == 1) && (index == 1458)) || ((idleBounceItem == 2) && (index == 1457)) || ((idleBounceItem == 3) && (index == 1456)) || ((idleBounceItem == 4) && (index == 1460)) || ((idleBounceItem == 5) && (index == 1461)))
		{
			if (selectedMenu - 1 + 1456 == index) {
				return position;
			}
			// When slideOffset gives 0, callers keep the original position.
			return slideOffset(-150, position, 20, idleBounceTime, 0, 250, 500, 700, 900);
		}
		return position;
	}
	
	private static void drawMenuItems()
	{
		int offsetX = -getAnimX(0);
		int offsetY = -getAnimY(0);
		int x = 0;
		int y = 0;
		for (int j = 0; j < priceTable.length; j++) {
			for (int i = 1456; i <= 1470; i++) {
				if (i == priceTable[j])
				{
					int point = lookupFrameOffset(i);
					int frame = i;
					int offset = 0;
					
					// The selected item bobs up and down
					if (selectedMenu - 1 == i - 1456) {
						// Square of the sine (4096 = 1.0) shifted up by 2, so the bob runs from 0
						// to about -4 pixels and never goes below the rest position.
						offset = -(multiplyFixed(sineTable[clock >> 3 & 0x1FF], sineTable[clock >> 3 & 0x1FF]) << 2 >> 12);
					}
					if (i == 1464)
					{
						if ((optionFlags[0] > 0) && (jukeboxOn))
						{
							frame = 1471 + (elapsedTicks >> 7) % 3;
							point = lookupFrameOffset(frame);
						}
						else
						{
							frame = i;
							offset = 0;
						}
					}
					x = (point >> 16) - offsetX - 100;
					y = (short)point - offsetY - 60;
					if (canSelectItem(i))
					{
						if (i == 1461)
						{
							x = buttonRects[21] - offsetX;
							y = buttonRects[22] - offsetY;
							if (summaryPhase == 5)
							{
								int slideStart = hubItemSlideDelay(i);
								if (summaryTimer < slideStart) {
									// Before its start time an item is not drawn at all while
									// the summary's phase 5 slides the buttons in.
									continue;
								}
								int slidY = slideOffset(-150, y, 30, summaryTimer - slideStart, 200, 450, 700, 900, 1100);
								drawBadges(x, slidY + offset + bonusSlideOffset(i, y + offset));
							}
							else
							{
								int adjY = applyIdleBounce(i, y);
								if (adjY != 0) {
									y = adjY;
								}
								drawBadges(x, y + offset + bonusSlideOffset(i, y + offset));
							}
						}
						else if (summaryPhase == 5)
						{
							if ((i < 1456) || (i >= 1461))
							{
								drawFrame(frame, x, y + offset + bonusSlideOffset(i, y + offset), 20, 0);
							}
							else
							{
								int slideStart = hubItemSlideDelay(i);
								if (summaryTimer < slideStart) {
									continue;
								}
								int slidY = slideOffset(-150, y, 30, summaryTimer - slideStart, 200, 450, 700, 900, 1100);
								drawFrame(frame, x, slidY + offset + bonusSlideOffset(i, y + offset), 20, 0);
								if (i == 1456) {
									drawDots(x, slidY + offset + bonusSlideOffset(i, y + offset));
								}
							}
						}
						else
						{
							int adjY = applyIdleBounce(i, y);
							if (adjY != 0) {
								y = adjY;
							}
							drawFrame(frame, x, y + offset + bonusSlideOffset(i, y + offset), 20, 0);
							if (i == 1456) {
								drawDots(x, y + offset + bonusSlideOffset(i, y + offset));
							}
						}
					}
				}
			}
		}
	}
	
	private static void selectMenu(int index)
	{
		if (isHintOpen()) {
			return;
		}
		// Menu indices 7 and 8 share labels with items 1 and 3, so the cases for 7 and 8 below can
		// never be reached.
		if (index == 7) {
			index = 1;
		} else if (index == 8) {
			index = 3;
		}
		selectTime = 0;
		int mode = -1;
		selectedMenu = index;
		// Menu indices start at 1 and items start at 1456.
		int item = index + 1456 - 1;
		switch (index)
		{
		case 1: 
		case 7: 
			if (canSelectItem(item)) {
				mode = 44;
			}
			break;
		case 2: 
			if (canSelectItem(item)) {
				mode = 45;
			}
			break;
		case 3: 
		case 8: 
			if (canSelectItem(item)) {
				mode = 46;
			}
			break;
		case 4: 
			if (canSelectItem(item))
			{
				if (hasTransform(getParent(findSlot(index)))) {
					alignNodeAt(findSlot(4), 120, 160, 17);
				}
				mode = 47;
			}
			break;
		case 5: 
			if (canSelectItem(item)) {
				mode = 48;
			}
			break;
		case 6: 
			if (canSelectItem(item)) {
				mode = 49;
			}
			if (hasTransform(getParent(findSlot(6)))) {
				alignNodeAt(findSlot(6), 120, 70, 17);
			}
		}
		// mode stays -1 when the item is locked, and -1 hides the label in drawSelectedLabel.
		labelTextId = mode;
		menuTimer = 0;
		labelFade = 0;
	}
	
	/**
	 * This has a side effect: when it returns true the matching node is enabled. Items outside
	 * 1456..1461 are always selectable.
	 */
	private static boolean canSelectItem(int item)
	{
		if (item == 1456)
		{
			if ((currentWeek >= 0) && (isHintSeen(3)) && (isHintSeen(1)) && (bonusItem != 3))
			{
				toggleItem(item - 1456 + 1, true);
				return true;
			}
		}
		else if (item == 1457)
		{
			if ((currentWeek >= 1) && (isHintSeen(2)))
			{
				toggleItem(item - 1456 + 1, true);
				return true;
			}
		}
		else if (item == 1461)
		{
			if ((currentWeek >= 0) && (isHintSeen(3)))
			{
				toggleItem(item - 1456 + 1, true);
				return true;
			}
		}
		else if (item == 1459)
		{
			if ((currentWeek >= 2) && (isHintSeen(4)))
			{
				toggleItem(item - 1456 + 1, true);
				return true;
			}
		}
		else if (item == 1458)
		{
			if ((currentWeek >= 3) && (isHintSeen(5)))
			{
				toggleItem(item - 1456 + 1, true);
				return true;
			}
		}
		else if (item == 1460)
		{
			if ((currentWeek >= 4) && (isHintSeen(5)) && (bonusItem != 5) && (isHintSeen(6)))
			{
				toggleItem(item - 1456 + 1, true);
				return true;
			}
		}
		else {
			return true;
		}
		return false;
	}
	
	private static int bonusSlideOffset(int index, int position)
	{
		boolean active = false;
		if (bonusActive == 1) {
			active = true;
		}
		if (!active) {
			return 0;
		}
		boolean hasBonus = false;
		// Only items 1456..1461 can receive a bonus; bonusItem values 1..6 each pick one of them.
		if ((index < 1456) || (index > 1461)) {
			return 0;
		}
		if (bonusItem == 1)
		{
			if (index == 1456) {
				hasBonus = true;
			}
		}
		else if (bonusItem == 2)
		{
			if (index == 1457) {
				hasBonus = true;
			}
		}
		else if (bonusItem == 3)
		{
			if (index == 1461) {
				hasBonus = true;
			}
		}
		else if (bonusItem == 4)
		{
			if (index == 1459) {
				hasBonus = true;
			}
		}
		else if (bonusItem == 5)
		{
			if (index == 1458) {
				hasBonus = true;
			}
		}
		else if ((bonusItem == 6) && 
				(index == 1460)) {
			hasBonus = true;
		}
		if (!hasBonus) {
			return 0;
		}
		int slidPosition = slideOffset(-150, position, 30, bonusTime, 200, 450, 700, 900, 1100);
		// Returns only the displacement, so callers add it to their own position.
		return slidPosition - position;
	}
	
	private static int getButtonCenter(int index)
	{
		int x = 0;
		int y = 0;
		// The rectangles are refilled before every read, so this works even before the menu is
		// built.
		initButtonRects();
		if (index == 1)
		{
			x = buttonRects[1] + buttonRects[3] / 2;
			y = buttonRects[2] + buttonRects[4] / 2;
		}
		else if (index == 2)
		{
			x = buttonRects[5] + buttonRects[7] / 2;
			// The height uses button 1's entry 4 rather than entry 8.
			y = buttonRects[6] + buttonRects[4] / 2;
		}
		else if (index == 4)
		{
			x = buttonRects[13] + buttonRects[15] / 2;
			y = buttonRects[14];
		}
		else if (index == 5)
		{
			x = buttonRects[9] + buttonRects[15] / 2;
			y = buttonRects[10];
		}
		else if (index == 6)
		{
			x = buttonRects[17] + buttonRects[19] / 2;
			y = buttonRects[18];
		}
		else if (index == 3)
		{
			x = buttonRects[21] + buttonRects[19] / 2;
			y = buttonRects[22] + buttonRects[24];
		}
		// Packed as (x << 16) | (y & 0xFFFF) in scrolled coordinates.
		return (x + getAnimX(0) << 16 & 0xFFFF0000) + (y + getAnimY(0) & 0xFFFF);
	}
	
	private static void drawBadges(int x, int y)
	{
		for (int i = 0; i < 12; i++)
		{
			// Twelve badges fill a 6 by 3 grid from right to left; row is i / 6 and column is i %
			// 6.
			int level = trophyLevels[(i + 1 - 1)];
			boolean lit = !isAchievementLocked(i + 1);
			int dx = 20;
			int dy = -22;
			int gridPos = i % 6;
			if (gridPos == 0) {
				dx += 62;
			} else if (gridPos == 1) {
				dx += 46;
			} else if (gridPos == 2) {
				dx += 30;
			} else if (gridPos == 3) {
				dx += 15;
			} else if (gridPos == 4) {
				dx += 0;
			} else if (gridPos == 5) {
				dx += -15;
			}
			gridPos = i / 6;
			if (gridPos == 0) {
				dy += 45;
			} else if (gridPos == 1) {
				dy += 22;
			} else if (gridPos == 2) {
				dy += 0;
			}
			int baseFrame = lit ? 1480 : 1484;
			drawFrame(1488, x + dx - 2, y + dy - 2, 20, 0);
			// Lit badges use frames from 1480 and unlit ones from 1484, both offset by the level
			// value minus 2.
			drawFrame(baseFrame + level - 2, x + dx, y + dy, 20, 0);
		}
	}
	
	private static void drawDots(int x, int y)
	{
		for (int i = 0; i < formedBandCount; i++)
		{
			int dotFrame = 0;
			if (isBandIdle(i)) {
				dotFrame = 2239;
			} else {
				dotFrame = 2252 + (getSlotValue(i, 11) - 1);
			}
			// itemPositions holds x and y pairs, one pair per dot.
			drawFrame(dotFrame, x + itemPositions[(i * 2)], y + itemPositions[(i * 2 + 1)], 3, 0);
			int overlayFrame = 2240;
			drawFrame(overlayFrame += getSlotValue(i, 10), x + itemPositions[(i * 2)], y + itemPositions[(i * 2 + 1)], 3, 0);
		}
	}

    private static int[] palette;
    private static int decodedLength;
    private static byte[] decodedData = new byte[196386];
    private static int decodePos;
    private static int pressedKey = -1;
    private static int lastKey = -1;
    private static boolean soundOn = true;
    private static boolean[] settings = new boolean[20];
    private static boolean initialized = false;
    private static int screenState;
    private static int nextScreenState;
    private static int focusedNode;
    private static String messageText;
    private static int[] scores;
    private static Record[] records;
    private static boolean menuClosing;
    private static int[] levelData;
    private static int[] workRect;
    private static int transitionProgress;
    private static int chargeStage;
    private static int[] drawRect;
    private static int[] focusRect;
    private static boolean focusRectValid;
    private static int focusedId;
    private static int selectedSlot;
    private static int entryCount;
    private static int unlockedBits;
    private static int[] levelStats;
    private static int currentLevel;
    private static int headerNode;
    private static int footerNode;
    private static int[] footerRect;
    private static byte subState;

    // Returns the screen position packed as (x << 16) | (y & 0xFFFF); relX and relY are 12-bit fractions of the rect.
    private static int transformPoint(int id, int relX, int relY) {
        // The offsets are the negated scroll of node 0, so subtracting them adds the root scroll
        // back into the result.
        int offX = -getAnimX(0);
        int offY = -getAnimY(0);
        int rectX = 0;
        int rectY = 0;
        int rectW = 0;
        int rectH = 0;
        // Ids outside 1 to 6 leave the rect at zero, and the result is then just the scroll
        // offset.
        if (id == 1) {
            rectX = buttonRects[1];
            rectY = buttonRects[2];
            rectW = buttonRects[3];
            rectH = buttonRects[4];
        } else if (id == 2) {
            rectX = buttonRects[5];
            rectY = buttonRects[6];
            rectW = buttonRects[7];
            rectH = buttonRects[8];
        } else if (id == 4) {
            rectX = buttonRects[13];
            rectY = buttonRects[14];
            rectW = buttonRects[15];
            rectH = buttonRects[16];
        } else if (id == 3) {
            rectX = buttonRects[9];
            rectY = buttonRects[10];
            rectW = buttonRects[11];
            rectH = buttonRects[12];
        } else if (id == 5) {
            rectX = buttonRects[17];
            rectY = buttonRects[18];
            rectW = buttonRects[19];
            rectH = buttonRects[20];
        } else if (id == 6) {
            rectX = buttonRects[21];
            rectY = buttonRects[22];
            rectW = buttonRects[23];
            rectH = buttonRects[24];
        }
        // relX and relY are 12-bit fractions, so 4096 is the full extent: relX 2048 on a rect 100
        // wide at x 10 gives 10 + 50 = 60 before the scroll offset is subtracted.
        int x = rectX + (rectW * relX >> 12) - offX;
        int y = rectY + (rectH * relY >> 12) - offY;
        // The packed value only round-trips when x and y each fit in 16 bits; callers must take y
        // back with a sign-extending shift, for example (short) result, if y can be negative.
        return (x << 16) & 0xFFFF0000 | y & 65535;
    }

    /**
     * Piecewise offset over time. Before easeInEnd it eases in from -150 to start. It then dips
     * toward start - end (entry) or start - end/3 (exit) and eases back to start. Outside every
     * window it stays at start.
     */
    private static int slideOffset(int unused, int start, int end, int time, int easeInEnd, int entryDipEnd, int exitDipStart, int exitDipEnd, int exitRecoverEnd) {
        if (time < easeInEnd) {
            return interpolate(-150, start, time, easeInEnd);
        }
        // The entry window runs from easeInEnd to entryDipEnd and the exit window from exitDipStart to
        // exitDipEnd. The exit uses a third of the overshoot, so end 90 dips 90 on entry but only
        // 30 on exit.
        if ((time >= easeInEnd && time < entryDipEnd) || (time >= exitDipStart && time < exitDipEnd)) {
            boolean exit = time >= exitDipStart;
            int localTime = time - (exit ? exitDipStart : easeInEnd);
            int denom = exit ? 3 : 1;
            int overshoot = end / denom;
            return interpolateClamped(start, start - overshoot, localTime, 250, 0);
        }
        // Recovery windows follow each dip. On exit the return takes 200 time units instead of
        // 250, so it is slightly quicker.
        if ((time >= entryDipEnd && time < exitDipStart) || (time >= exitDipEnd && time < exitRecoverEnd)) {
            boolean exit = time >= exitDipEnd;
            int localTime = time - (exit ? exitDipEnd : entryDipEnd);
            int denom = exit ? 3 : 1;
            int overshoot = end / denom;
            int recoverTime = exit ? 200 : 250;
            return interpolate(start - overshoot, start, localTime, recoverTime);
        }
        return start;
    }

    private static void drawScreenFrame() {
        int curtainSize = 240;
        // The progress is a 12-bit fraction of ten curtain widths: progress 20480 (5.0) gives 5 *
        // 240 / 10 = 120 pixels.
        int offset = summaryFade * curtainSize / 10 >> 12;
        // Stages 2 and 3 force a fully closed curtain and stage 4 a fully open one, whatever the
        // progress value is.
        if ((summaryPhase == 3) || (summaryPhase == 2)) {
            offset = 240;
        } else if (summaryPhase == 4) {
            offset = 0;
        }
        int i;
        // Stages 0 and 2 grow the curtain from the left edge; every other stage grows it from the
        // right edge.
        if ((summaryPhase == 0) || (summaryPhase == 2)) {
            fillTiled(37, 0, 0, offset, 320);
            setClipRect(0, 0, offset, 320);
        } else {
            fillTiled(37, 240 - offset, 0, offset, 320);
            setClipRect(240 - offset, 0, offset, 320);
        }
        // boxCoords is read as 50 triples (x, y, graphic), so it must hold at least 150 entries.
        // The boxes are clipped to the curtain area.
        for (i = 0; i < 150; i += 3) {
            int x = boxCoords[i];
            int y = boxCoords[i + 1];
            int graphicId = boxCoords[i + 2];
            drawFrame(2271 + graphicId, x, y, 20, 0);
        }
        // The clip is reset to the full 240x320 screen before the menu draws, so the menu is not
        // cut to the curtain.
        setClipRect(0, 0, 240, 320);
        if (summaryPhase == 5) {
            drawMenuItems();
        }
    }

    private static int hubItemSlideDelay(int key) {
        if (key == 1456) {
            return 500;
        }
        if (key == 1457) {
            return 400;
        }
        if (key == 1461) {
            return 200;
        }
        if (key == 1459) {
            return 0;
        }
        if (key == 1458) {
            return 50;
        }
        if (key == 1460) {
            return 600;
        }
        // Any key not listed, and key 1459, maps to 0.
        return 0;
    }

    private static void toggleItem(int id, boolean show) {
        int node = findSlot(id);
        if (!isValid(node)) {
            return;
        }
        if (show) {
            addNodeFlags(node, 128);
        } else {
            removeNodeFlags(node, 128);
        }
    }

    private static void clearItem(int node) {
        if (isValid(node)) {
            focusedNode = -1;
            UiNode entry = nodes[findNodeIndex(node)];
            entry.nextTime = -2;
            entry.interval = -2;
            setState(node, 4);
        }
    }

    private static void buildButtons(int scrolledNode, int[] dims, boolean horizontal, int scrollStep, int basePriority) {
        int width = horizontal ? 17 : 23;
        int height = horizontal ? 23 : 17;
        boolean foundFree = false;
        int index = 0;
        // find the first free pair of arrow ids
        while (!foundFree) {
            int currentId = 50000 + index;
            if (!isValid(findSlot(currentId))) {
                foundFree = true;
            } else {
                index += 2;
            }
        }

        int primaryX = 0;
        int primaryY = 0;
        int secondaryX = 0;
        int secondaryY = 0;
        if (horizontal) {
            primaryX = dims[0] - width;
            // Horizontal arrows sit just outside the left and right edges, centred vertically.
            // Vertical arrows sit above the rect and below it, offset by half their height.
            primaryY = dims[1] + dims[3] / 2 - height / 2;
            secondaryX = dims[0] + dims[2];
            secondaryY = primaryY;
        } else {
            primaryX = dims[0] + dims[2] / 2 - width / 2;
            primaryY = dims[1] - width;
            secondaryX = primaryX;
            secondaryY = dims[1] + dims[3] + width / 2;
        }

        for (int side = 0; side < 2; side++) {
            int x;
            int y;
            if (horizontal) {
                x = side == 0 ? primaryX : secondaryX;
                y = primaryY;
            } else {
                x = primaryX;
                y = side == 0 ? primaryY : secondaryY;
            }
            int id = 50000 + index + side;
            int button = newTextNode(id, 0, "", x, y, width, height);
            setValue(button, 2, scrolledNode);
            setValue(button, 3, horizontal ? 1 : 0);
            setValue(button, 4, scrollStep);
            setValue(button, 5, 0);
            // Value 6 holds the scroll direction: -1 for the first arrow, +1 for the second.
            setValue(button, 6, (side << 1) - 1);
            setValue(button, 7, 0);
            // Arrows get a priority one above basePriority, so they sort over the content they scroll.
            setPriority(button, basePriority + 1);
            setNodeSelected(button, 128, false);
        }
    }

    private static void clearRange(int fromId, int toId) {
        for (int id = fromId; id <= toId; id++) {
            clearItem(findSlot(id));
        }
    }

    private static void setRangeEnabled(int fromId, int toId, boolean enabled) {
        for (int id = fromId; id <= toId; id++) {
            int node;
            if (isValid(node = findSlot(id))) {
                setEnabled(node, enabled);
            }
        }
    }

    private static void setRootChildrenDisabled(boolean disabled) {
        int i = 0;
        // Children form a ring indexed modulo childCount. Each pass re-reads the count, so
        // visiting every child depends on it not changing while the loop runs.
        int child = nodes[findNodeIndex(0)].childCount > 0 ? nodes[findNodeIndex(0)].children[0] : -1;
        while (i < nodes[findNodeIndex(0)].childCount) {
            setEnabled(child, !disabled);
            int[] children = nodes[findNodeIndex(0)].children;
            i++;
            child = children[i % nodes[findNodeIndex(0)].childCount];
        }
    }

    /**
     * Recursion follows the child tree, so a cycle in the children would never end.
     */
    private static void setNodeFlagsRecursive(boolean set, int node) {
        if (set) {
            addNodeFlags(node, 128);
        } else {
            removeNodeFlags(node, 128);
        }
        int i = 0;
        int child = nodes[findNodeIndex(node)].childCount > 0 ? nodes[findNodeIndex(node)].children[0] : -1;
        while (i < nodes[findNodeIndex(node)].childCount) {
            setNodeFlagsRecursive(set, child);
            int[] children = nodes[findNodeIndex(node)].children;
            i++;
            child = children[i % nodes[findNodeIndex(node)].childCount];
        }
    }

    private static int nodeStateOf(int node) {
        if (isValid(node)) {
            return getState(node);
        }
        // A handle that is not valid reports state 5, which callers treat as neither focused nor
        // pressed.
        return 5;
    }

    private static void drawUiNode(int node, int[] data, int pass, int x, int y, int width, int height) {
        if (peekEntry() == 0) {
            return;
        }
        // Non-zero passes only record the focus rect and draw nothing. focusRectValid stays set
        // until something outside this method clears it.
        if (pass != 0) {
            int state = nodeStateOf(node);
            boolean focused = false;
            if (getValue(node, 3) == 1 && (state == 1 || state == 2)) {
                focused = true;
            }
            if (focused) {
                focusRect[0] = x;
                focusRect[1] = y;
                focusRect[2] = width;
                focusRect[3] = height;
                focusRectValid = true;
            }
            // Node id 259 widens focusRect even when this node is not focused, so it can enlarge a
            // rect left over from an earlier node.
            if (getValue(node, 0) == 259) {
                inflateRect(focusRect, 5, 5);
            }
            if (focused && peekEntry() == 2003) {
                inflateRect(focusRect, 8, 8);
            }
            return;
        }
        drawRect[0] = x;
        drawRect[1] = y;
        drawRect[2] = width;
        drawRect[3] = height;
        switch (peekEntry()) {
            case 2003:
                drawItem(node, data, pass, x, y, width, height);
                break;
            case 2005:
                drawListNode(node, data, pass, x, y, width, height);
                break;
            case 2007:
                drawPanelNode(node, pass, x, y, width, height);
                break;
            case 2008:
                drawTrophyNode(node, pass, x, y, width, height);
                break;
            case 2009:
                {
                    int[] rect = drawRect;
                    if (pass != 1) {
                        int id = getValue(node, 0);
                        int state = nodeStateOf(node);
                        boolean focused = false;
                        if (state == 1 || state == 2) {
                            focused = true;
                        }
                        if (id == 10) {
                            drawSelectedIcon(id);
                            break;
                        }
                        if (id < 10) {
                            drawEntry(id - 1, rect);
                            if (focused) {
                                drawCursorFrame(rect, 0);
                            }
                            break;
                        }
                        if (id >= 20 && id < 20 + formedBandCount + 1) {
                            drawStatsPanel(node, id - 20, rect, focused);
                        }
                    }
                    break;
                }
            case 2012:
                {
                    int[] rect = drawRect;
                    if (pass == 0) {
                        if (node == menuRoot) {
                            int savedX = clipX;
                            int savedY = clipY;
                            int savedW = clipWidth;
                            int savedH = clipHeight;
                            setClipRect(0, 0, 240, 320);
                            setRect(workRect, rect, 0, 0, 40, 16);
                            workRect[2] = alignPosition(workRect[2]);
                            drawNineSliceAt(2128, workRect);
                            setClipRect(savedX, savedY, savedW, savedH);
                        }
                        if (node == songPickPanel) {
                            copyRect(exitPanelLayout, workRect);
                            drawNineSliceAt(14, workRect);
                            layoutCellSpan(exitPanelLayout, workRect, 1, 1, 4, 1);
                            drawTextScaled(5, stringTable[137], workRect, 0, 682);
                            int stars = countSelected();
                            layoutCell(exitPanelLayout, workRect, 4, 1);
                            drawTextScaled(5, new StringBuffer().append(stars).append("/3").toString(), workRect, 2048, 682);
                        }
                        int id;
                        if ((id = getValue(node, 0)) >= 50 && id < 60) {
                            int[] slotRect = rect;
                            int level = id - 50;
                            int savedX = clipX;
                            int savedY = clipY;
                            int savedW = clipWidth;
                            int savedH = clipHeight;
                            // The clip is narrowed by 5 pixels on each side of the current clip
                            // and restored below. Every early exit inside this block would need to
                            // restore it too.
                            setClipRect(clipX + 5, 0, clipWidth - 10, 320);
                            int labelHeight = getFontHeight(4) + 2;
                            setRect(workRect, slotRect, 0, 0, -labelHeight, 0);
                            int textId;
                            int frameId;
                            if (level < 5) {
                                // gigVenues holds 5 ints per level: index 1 is the score, 3 the
                                // best and 4 the medal.
                                int medal = gigVenues[level * 5 + 4];
                                textId = medal + 104;
                                // Without flag 22 and the bonus unlock, every medal text is
                                // replaced by text 663.
                                if (!isHintSeen(22) || !bonusUnlocked) {
                                    textId = 663;
                                }
                                frameId = medal + 2276;
                                int[] box = workRect;
                                // Shifting left 11 and then right 12 halves the difference, which
                                // centres the frame box inside workRect.
                                box[0] = box[0] + (workRect[2] - getFrameWidth(frameId) << 11 >> 12);
                                box[1] = box[1] + (workRect[3] - getFrameHeight(frameId) << 11 >> 12);
                                box[2] = getFrameWidth(frameId);
                                box[3] = getFrameHeight(frameId);
                                int savedWidth = workRect[2];
                                workRect[2] = max(72, getTextWidth(3, stringTable[120]));
                                setRect(workRect, workRect, 4, 4, 4, 8);
                                drawNineSliceAt(2100, workRect);
                                workRect[2] = savedWidth;
                                setRect(workRect, slotRect, 0, 0, -labelHeight, 0);
                            } else {
                                textId = 133 + (level - 5);
                                frameId = 2110 + (level - 5);
                                drawUnscaled(2109, workRect);
                            }
                            drawScaled(frameId, workRect, 2048, 2048);
                            // Scores show for the first 5 levels when the bonus is unlocked, and
                            // otherwise only for level 0.
                            if (level < (isHintSeen(22) && bonusUnlocked ? 5 : 1)) {
                                int top = slotRect[1];
                                int best = gigVenues[level * 5 + 3];
                                int score = gigVenues[level * 5 + 1];
                                drawNumberLeft(workRect[0], top + getFontHeight(4) + 61, score);
                                drawNumberRight(workRect[0] + workRect[2], top + getFontHeight(4) + 61, best);
                            }
                            drawTextScaled(4, stringTable[textId], slotRect, 2048, 0);
                            if (!canUseCommand(currentBand, level)) {
                                drawTiled(2258, slotRect[0], slotRect[1], slotRect[2], slotRect[3]);
                            }
                            drawCommandBadge(level, slotRect[0] + (slotRect[2] >> 1), slotRect[1] + (slotRect[3] + labelHeight >> 1));
                            setClipRect(savedX, savedY, savedW, savedH);
                        } else if (id >= 0 && id < formedBandCount) {
                            drawSlotCard(id, rect);
                        } else if (id == 6) {
                            drawPanel(rect);
                            drawTextCentered(6, stringTable[454], rect);
                        } else if (id >= 1001 && id <= 1021) {
                            int state = nodeStateOf(node);
                            boolean focused = false;
                            if (state == 1 || state == 2) {
                                focused = true;
                            }
                            drawOptionRow(id, rect, focused);
                        } else if (id == 7) {
                            drawUnscaled(canUseCommand(currentBand, activityChoice) ? 70 : 1992, rect);
                            drawUnscaled(2296, rect);
                        }
                        if (gameMode == 3) {
                            int iconX = rect[0];
                            int iconY = rect[1];
                            if (id == 100) {
                                drawIcon(71, iconX, iconY, 20, countSelected() >= 3);
                                break;
                            }
                            if (id == 102) {
                                drawIcon(35, iconX, iconY, 20, countSelected() >= 3);
                                break;
                            }
                            if (id == 101) {
                                drawIcon(34, iconX, iconY, 20, true);
                            }
                        }
                    }
                    break;
                }
            case 2065:
                {
                    if (getValue(node, 0) == 1) {
                        drawFrame(1961, 240, 320, 40, 2);
                        drawFrame(1962, x + 8, y + 10, 20, 0);
                    }
                    break;
                }
            default:
                break;
        }
        int id = getValue(node, 0);
        int target;
        if (!isValid(target = getValue(node, 2))) {
            return;
        }
        boolean showArrows;
        if (peekEntry() != 2012) {
            showArrows = true;
        } else {
            showArrows = findSlot(focusedId) == target;
            if (gameMode == 3 && (getValue(target, 0) == 28 || getValue(target, 0) == 29)) {
                showArrows = false;
            }
            if (getValue(target, 0) == 28 && formedBandCount < 2) {
                showArrows = false;
            }
        }
        // Arrows are hidden when screen 2008 is in sub-state 2, or when screen 2005 has a slot
        // selected: neither list scrolls then.
        if ((peekEntry() != 2008 || pagePhase != 2) && (peekEntry() != 2005 || activeItem == -1) && showArrows) {
            boolean atLimit = false;
            int scrolled = getValue(node, 2);
            int direction = getValue(node, 6);
            if (getValue(scrolled, 7) != 0) {
                int first = -1;
                int last = -1;
                int focusedChild = -1;
                int count = 0;
                int i = 0;
                int child = nodes[findNodeIndex(scrolled)].childCount > 0 ? nodes[findNodeIndex(scrolled)].children[0] : -1;
                while (i < nodes[findNodeIndex(scrolled)].childCount) {
                    if (count == 0) {
                        first = child;
                    }
                    if (getState(child) == 1) {
                        focusedChild = child;
                    }
                    last = child;
                    count++;
                    int[] children = nodes[findNodeIndex(scrolled)].children;
                    i++;
                    child = children[i % nodes[findNodeIndex(scrolled)].childCount];
                }
                // An arrow hides when focus already sits on the first child (backward arrow) or
                // the last child (forward arrow).
                if (last != -1 && first != -1 && focusedChild != -1) {
                    if (direction < 0 && first == focusedChild) {
                        atLimit = true;
                    }
                    if (direction > 0 && last == focusedChild) {
                        atLimit = true;
                    }
                }
                int scrollPos = getAnimY(scrolled);
                int scrollStart = getAttribute(scrolled, 10);
                int scrollEnd = getAttribute(scrolled, 11);
                // It also hides once the scroll has passed the start or end bound for its
                // direction.
                if (direction < 0 && scrollPos >= scrollStart || direction > 0 && scrollPos <= scrollEnd) {
                    atLimit = true;
                }
            } else if (getAttribute(scrolled, 21) == 1) {
                // Otherwise it tests whether a step of 128 units in that direction would be
                // allowed.
                atLimit = !hasChild(scrolled, findNodeAt(getProgress(scrolled), direction << 7, 0, false));
            }
            if (!atLimit) {
                // Even ids are the first arrow of a pair and odd ids the second; only the first
                // three pairs are drawn.
                if (id == 50000 || id == 50002 || id == 50004) {
                    int horizontal = 0;
                    if (1 == getValue(node, 3)) {
                        horizontal = 1;
                    }
                    drawFrame(36, x, y, 20, 1 - horizontal);
                    return;
                }
                if (id == 50001 || id == 50003 || id == 50005) {
                    int horizontal = 0;
                    if (1 == getValue(node, 3)) {
                        horizontal = 1;
                    }
                    drawFrame(36, x, y, 20, horizontal + 3);
                }
            }
        }
    }

    private static void focusById(int id) {
        int node;
        if (isValid(node = findSlot(id))) {
            focusedId = id;
            setSelectedNode(node);
        }
    }

    /**
     * This scans all 250 slots starting at slot 0 and returns the handle of the first used slot
     * whose value 0 equals id, or -1 if none matches.
     */
    private static int findSlot(int id) {
        int i = 0;
        int handle = nodes[0].id;
        while (i < 250) {
            if (!nodes[i].free && getValue(handle, 0) == id) {
                return handle;
            }
            i++;
            handle = nodes[i % 250].id;
        }
        return -1;
    }

    private static int drawBar(int width, boolean top, boolean visible, int progress, boolean selected) {
        getFontHeight(3);
        if (peekEntry() == 2002) {
            getFontHeight(3);
            getFontHeight(7);
        }
        int barWidth = width - 104;
        int left = 240 - barWidth >> 1;
        int barY = top ? 0 : 285;
        int transform = top ? 5 : 0;
        // Progress is a 12-bit fraction of the 35-pixel bar height: 4096 moves the bar a full 35
        // pixels up, off the top edge.
        int offset = -(progress * 35 >> 12);
        if (visible) {
            graphics.setColor(0);
            graphics.fillRect(left, barY + offset, barWidth, 35);
            drawFrame(3, left, barY + offset, 24, transform);
            drawFrame(3, left + barWidth, barY + offset, 20, top ? 2 : 4);
        }
        return 0;
    }

    private static void drawGauge(int frame, int fillFrame, int x, int y, int length, int value, int max, boolean vertical, boolean reversed) {
        int piece = frame;
        int capSize = vertical ? getFrameHeight(frame) : getFrameWidth(frame);
        int thickness = vertical ? getFrameWidth(frame) : getFrameHeight(frame);
        int middle = length - (capSize << 1);
        // max must be non-zero. With length 100, value 30 and max 60, 50 pixels are filled.
        int filled = length * value / max;
        int pos = 0;
        // first pass draws the background, second pass the filled part
        for (int layer = 0; layer < 2; layer++) {
            if (layer == 1) {
                piece = fillFrame;
            }
            if (reversed) {
                // Reversed gauges start two frames later and step backward through them on the
                // vertical path.
                piece += 2;
            }
            for (int part = 0; part < 3; part++) {
                int size = part % 2 == 0 ? capSize : middle;
                // Only the fill layer is cut short at the filled length; a partly filled piece is
                // drawn at the remaining size.
                if (layer == 1 && filled < pos + size) {
                    size = filled - pos;
                }
                if (!vertical) {
                    fillTiled(piece++, x + pos, y, size, thickness);
                } else if (reversed) {
                    fillTiled(piece--, x, y + length - pos - size, thickness, size);
                } else {
                    fillTiled(piece++, x, y + pos, thickness, size);
                }
                pos += size;
                if (layer == 1 && filled <= pos) {
                    break;
                }
            }
            pos = 0;
        }
    }

    private static void drawHorizontalFrameInRect(int frame, int[] rect) {
        // Shifting by 2 places the frame a quarter of the spare height down, not centred.
        int frameY = rect[1] + (rect[3] - getFrameHeight(frame) >> 2);
        drawHorizontalFrame(frame, rect[0], frameY, rect[2]);
    }

    private static void drawHorizontalFrame(int frame, int x, int y, int width) {
        int capWidth = getFrameWidth(frame);
        int capHeight = getFrameHeight(frame);
        drawFrame(frame, x, y, 20, 0);
        // The middle piece is frame + 1 stretched between the two caps. It goes negative when
        // width is less than twice the cap width.
        drawTiled(frame + 1, x + capWidth, y, width - capWidth * 2, capHeight);
        drawFrame(frame + 2, x + width - capWidth, y, 20, 0);
    }

    private static void drawVerticalFrame(int frame, int x, int y, int height) {
        int capWidth = getFrameWidth(frame);
        int capHeight = getFrameHeight(frame);
        drawFrame(frame, x, y, 20, 0);
        drawTiled(frame + 1, x, y + capHeight, capWidth, height - capHeight * 2);
        drawFrame(frame + 2, x, y + height - capHeight, 20, 0);
    }

    private static int[] paletteData;
    private static int readLimit;
    private static int textMode;
    private static int tickCount = 0;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int viewStep;
    private static boolean vibrationOn;
    private static boolean overlayShown;
    private static int loadProgress = 0;
    private static boolean inputLocked;
    private static int inputKey;
    private static int inputRepeat;
    private static int menuBottom;
    private static int menuLeft;
    private static int menuRight;
    private static int selectedOption;
    private static int savedState;
    private static Random random;
    private static int[] layoutParams;
    private static short textCount;
    private static boolean textReady;
    private static int[] rowX;
    private static int[] rowY;
    private static int[] rowWidth;
    private static int[] rowHeight;
    private static int[] rowType;
    private static int[] rowParent;
    private static int[] rowFlags;
    private static short[] rowIds;
    private static int[] rowOrder;
    private static int[] dialogMargins;
    private static int[] textRect;
    private static int returnState;
    private static int panelIndex;
    private static int animTime;
    private static boolean isCompact;
    private static int cardCursor;
    private static int[] memberIcons;
    private static int[] frameRect;
    private static int[] frameLayout;
    private static int[] contentRect;
    private static int pointedCardSlot;
    private static boolean skipNextKey;
    private static int selectedMember;
    // each member occupies 19 entries; entries 5..9 hold its cards
    private static short[] textStarts;
    private static short[] textLengths;

    private static void handleInput(int key) {
        // In mode 1, the first key after a refresh is used only to clear the flag, so that key
        // press does nothing else.
        if (skipNextKey && 1 == nodeFocusMode) {
            skipNextKey = false;
            return;
        }
        boolean selectPressed = key == 4;
        boolean backPressed = key == 1 || key == 3;
        boolean firePressed = key == 3;

        switch (gameState) {
            case 1:
                if (selectPressed) {
                    gameState = 1;
                    replaceEntry(2002, false);
                }
                return;

            case 2:
                if (selectPressed) {
                    if (formedBandCount == 0) {
                        gameState = 1;
                        replaceEntry(2002, false);
                        break;
                    }
                    setGameState(1, 1, false);
                }
                return;

            case 3:
                if (selectPressed) {
                    setGameState(1, 1, false);
                }
                return;

            case 5:
                if (selectPressed) {
                    setGameState(3, 3, false);
                    break;
                }
                if (firePressed) {
                    int slot = findEmptySlot(currentBand);
                    // The card list opens only once pointedCardSlot has reached the empty-slot
                    // index. When there is no empty slot (slot <= 0), control falls through to the
                    // round check.
                    if (slot > 0 && pointedCardSlot >= slot) {
                        skipNextKey = true;
                        setGameState(6, 6, false);
                        break;
                    }
                    if (pointedCardSlot == chosenCardSlot) {
                        setGameState(16, 5, false);
                    }
                }
                return;

            case 6: {
                int cardList = findSlot(262);
                if (selectPressed) {
                    // When an item is active, the select key only closes it and restores the node
                    // mask. It does not leave the state.
                    if (activeItem != -1) {
                        activeItem = -1;
                        closeMenu();
                        addNodeMask(cardList, 896);
                        setNodeFlagsRecursive(true, cardList);
                        setSoftKeysForState();
                        break;
                    }
                    if (isSlotOpen(currentBand)) {
                        setGameState(5, 5, false);
                        break;
                    }
                    removeSlot(currentBand);
                    // currentBand goes down after its slot is discarded, so the next band
                    // handled is the one before it.
                    currentBand--;
                    setGameState(2, 2, false);
                }
                return;
            }

            case 8:
                if (backPressed) {
                    int slot = findEmptySlot(currentBand);
                    // cardCursor wraps with the modulo, so any non-negative cursor picks a valid
                    // available card. itemFlags holds offsets into cardTable, where each card
                    // takes 18 entries. Dividing by 18 gives the card number, and card * 18 is
                    // where its record starts.
                    int card = itemFlags[cardCursor % countAvailableCards()] / 18;
                    // The index is read from findEmptySlot again here instead of reusing slot. The
                    // card lands in the first empty entry of the member's five card entries.
                    bandRecords[currentBand * 19 + 5 + findEmptySlot(currentBand)] = cardTable[card * 18];
                    // When the hand was empty before this card, the new card is marked as the
                    // selected one. Otherwise the member's attack is adjusted by 1.
                    if (slot == 0) {
                        markSlotSelected(currentBand, 0);
                    } else {
                        addAttack(currentBand, 1);
                    }
                    collectAvailableCards(itemFlags);
                    setGameState(5, 5, false);
                    playSound(36, 1, 1);
                    saveGame();
                }
                if (selectPressed) {
                    addNodeMask(findSlot(262), 896);
                    setGameState(6, 6, true);
                }
                return;

            case 9:
                if (backPressed) {
                    int base = currentBand * 19;
                    // remove the chosen card and shift the following ones down
                    bandRecords[base + 5 + chosenCardSlot] = 0;
                    // Shifts the cards after the removed one down by one place, from entry
                    // chosenCardSlot+5 up to entry 8. For example, with chosenCardSlot 1, entry 7 takes
                    // entry 8 and entry 8 takes entry 9, and entry 6 is then overwritten by entry
                    // 7. Entry 9 is cleared afterwards, so the hand stays packed from entry 5 with
                    // no gaps.
                    for (int i = chosenCardSlot + 5; i < 9; i++) {
                        bandRecords[base + i] = bandRecords[base + i + 1];
                    }
                    // Entry 9 would otherwise keep a copy of the card that was shifted down into
                    // entry 8.
                    bandRecords[base + 9] = 0;
                    skipNextKey = true;
                    playSound(37, 1, 1);
                    chosenCardSlot = 0;
                    if (isSlotOpen(currentBand)) {
                        boolean hasSelected = findSelectedSlot(currentBand) != -1;
                        if (!hasSelected) {
                            skipNextKey = true;
                            setGameState(11, 11, false);
                        } else {
                            setGameState(5, 5, false);
                        }
                    } else {
                        skipNextKey = true;
                        collectAvailableCards(itemFlags);
                        setGameState(6, 6, false);
                    }
                    skipNextKey = true;
                    // This runs after every branch above, so the -2 applies whichever state is
                    // entered next.
                    addAttack(currentBand, -2);
                    saveGame();
                }
                if (selectPressed) {
                    setGameState(5, 5, true);
                }
                return;

            case 10:
                if (backPressed) {
                    removeSlot(currentBand);
                    playSound(37, 1, 1);
                    saveGame();
                    setGameState(1, 1, false);
                    break;
                }
                setGameState(3, 3, false);
                return;

            case 12:
                if (backPressed) {
                    setGameState(3, 3, false);
                    skipNextKey = (1 == nodeFocusMode);
                }
                return;

            case 13:
                if (backPressed) {
                    setGameState(1, 1, true);
                    skipNextKey = true;
                }
                return;

            case 14:
                if (backPressed) {
                    removeSlot(currentBand);
                    playSound(37, 1, 1);
                    saveGame();
                    setGameState(1, 1, false);
                    break;
                }
                if (selectPressed) {
                    setGameState(5, 5, true);
                }
                return;

            case 15:
                if (backPressed) {
                    setGameState(3, 3, false);
                    skipNextKey = (1 == nodeFocusMode);
                }
                break;

            case 16:
                if (selectPressed) {
                    setGameState(5, 5, false);
                    break;
                }
                if (backPressed) {
                    // When no slots are filled and the chosen card is the selected one, the other
                    // confirmation dialog (state 14) is used in place of state 9.
                    if (countFilledSlots(currentBand) <= 0 && findSelectedSlot(currentBand) == chosenCardSlot) {
                        setGameState(14, 5, false);
                        break;
                    }
                    setGameState(9, 5, false);
                }
                return;

            default:
                break;
        }
    }

    private static void setGameState(int state, int returnTo, boolean reopen) {
        // Entering the state you return to without reopening is passed to reenterState first,
        // while gameState still holds the old value.
        if (returnTo == state && !reopen) {
            reenterState(returnTo, state);
        }
        gameState = state;
        returnState = returnTo;
        // Node 264 is hidden while the card detail dialog (state 16) is shown. It is shown again
        // when state 5 is reopened, or built anew when state 5 is entered again.
        if (state == 16) {
            setEnabled(findSlot(264), false);
        } else if (state == 5 && reopen) {
            setEnabled(findSlot(264), true);
        }
        setSoftKeysForState();
        // Each state change resets the card slot index that case 5 of handleInput compares
        // against.
        pointedCardSlot = 0;
        if (state == 5) {
            if (!isInputActive() && gameState == 5) {
                releaseFocus();
            }
            focusById(1536 + chosenCardSlot);
        }
        closeMenu();
        if (gameState == 3) {
            layoutCell(frameRect, contentRect, 1, 1);
            // Centres 47 pixels of indent within the content width, never less than 0. For
            // example, a width of 147 gives (147 - 47) >> 1 = 50.
            int textIndent = max(0, contentRect[2] - 47 >> 1);
            layoutCellSpan(frameLayout, contentRect, 1, 1, 3, 1);
            int panelLeft = sumAbsoluteX(panelIndex, 0);
            int panelTop = sumAbsoluteY(panelIndex, 0);
            int member = currentBand;
            int top = panelTop + contentRect[1];
            // The bottom and right margins are measured from a 320 by 240 screen edge. The 11
            // pulls the bottom margin in by 11 pixels.
            int bottom = 320 - (panelTop + contentRect[1] + contentRect[3] - 11);
            int left = panelLeft + contentRect[0] + textIndent;
            int right = 240 - (panelLeft + contentRect[0] + contentRect[2]);
            String text = stringTable[52];
            // Entry 13 of the member's 19-entry record is formatted as the amount for placeholder
            // 7.
            String amount = formatCard(bandRecords[member * 19 + 13]);
            text = replacePlaceholder(text, stringTable[278 + getSlotValue(member, 0)], 1);
            text = replacePlaceholder(text, stringTable[getSlotIcon(member)], 2);
            text = replacePlaceholder(text, formatNumber(computeDefense(member)), 3);
            text = replacePlaceholder(text, "" + computeTotal(member), 4);
            text = replacePlaceholder(text, formatNumber(computeAttack(member)), 5);
            text = replacePlaceholder(text, "" + countLinks(member), 6);
            text = replacePlaceholder(text, "" + amount, 7);
            text = replacePlaceholder(text, "" + stringTable[pickDominantIcon(member)], 8);
            openMenu(text, true);
            dialogMargins[0] = top;
            dialogMargins[1] = bottom;
            dialogMargins[2] = left;
            dialogMargins[3] = right;
            setMenuSlots(dialogMargins, 15);
            actionFlags[20] = 0;
        } else if (gameState == 8) {
            // With no available cards, or a negative cursor, the code falls back to state 6
            // instead of showing an empty card dialog.
            if (countAvailableCards() > 0 && cardCursor >= 0) {
                int card = itemFlags[cardCursor % countAvailableCards()] / 18;
                String text = replacePlaceholder(stringTable[53], "" + stringTable[cardTable[card * 18 + 1]], 1);
                openMenu(text, true);
                setMenuBounds(180, 180, 200, 250);
                setRangeDefault();
            } else {
                setGameState(6, 6, false);
            }
        } else if (gameState == 9) {
            String text = stringTable[138];
            int nameIndex = getSlotField(currentBand, chosenCardSlot, 1);
            openMenu(replacePlaceholder(text, stringTable[nameIndex], 1), true);
            actionFlags[20] = 2;
            dialogMargins[1] = 32;
            dialogMargins[0] = 32;
            dialogMargins[3] = 20;
            dialogMargins[2] = 20;
            setMenuSlots(dialogMargins, 15);
            setRangeDefault();
        } else if (gameState == 14) {
            String text = stringTable[140];
            int nameIndex = getSlotField(currentBand, chosenCardSlot, 1);
            openMenu(replacePlaceholder(text, stringTable[nameIndex], 1), true);
            actionFlags[20] = 2;
            dialogMargins[1] = 32;
            dialogMargins[0] = 32;
            dialogMargins[3] = 30;
            dialogMargins[2] = 30;
            setMenuSlots(dialogMargins, 15);
            setRangeDefault();
        } else if (gameState == 16) {
            // The low 6 bits of a card entry hold the card number plus one, so 0 means an empty
            // entry. Card number c uses text entry c + 79.
            int card = (bandRecords[currentBand * 19 + 5 + chosenCardSlot] & 0x3f) - 1;
            openMenu(stringTable[card + 79], true);
            actionFlags[20] = 2;
            dialogMargins[1] = 32;
            dialogMargins[0] = 32;
            dialogMargins[3] = 30;
            dialogMargins[2] = 30;
            setMenuSlots(dialogMargins, 15);
            actionFlags[21] = 169;
            actionFlags[22] = 6;
        } else if (gameState == 10) {
            openMenu(stringTable[139], true);
            actionFlags[20] = 2;
            dialogMargins[1] = 32;
            dialogMargins[0] = 32;
            dialogMargins[3] = 20;
            dialogMargins[2] = 20;
            setMenuSlots(dialogMargins, 15);
            setRangeDefault();
        } else if (gameState == 12) {
            String template = stringTable[488];
            String text;
            if (!hasRuleFor(currentBand)) {
                text = stringTable[492];
            } else {
                text = replacePlaceholder(replacePlaceholder(template, describeGroups(currentBand, true), 1),
                        describeGroups(currentBand, false), 2);
            }
            openMenu(text, true);
            actionFlags[20] = 0;
            loadMenuSlots(dialogMargins);
            // The top margin is twice the height of font 3, but never under 32, plus 23. For
            // example, a height of 20 gives max(40, 32) + 23 = 63.
            dialogMargins[0] = max(getFontHeight(3) << 1, 32) + 23;
            dialogMargins[1] = 33;
            setMenuSlots(dialogMargins, 15);
        } else if (gameState == 15) {
            String template = stringTable[488];
            String text;
            if (!hasBlock(currentBand)) {
                text = stringTable[494];
            } else {
                text = replacePlaceholder(replacePlaceholder(template, describeBlocks(currentBand), 1), "", 2);
            }
            openMenu(text, true);
            actionFlags[20] = 0;
            loadMenuSlots(dialogMargins);
            dialogMargins[0] = max(getFontHeight(3) << 1, 32) + 23;
            dialogMargins[1] = 33;
            setMenuSlots(dialogMargins, 15);
        } else if (gameState == 13) {
            openMenu(stringTable[141], true);
            actionFlags[20] = 2;
            dialogMargins[1] = 32;
            dialogMargins[0] = 32;
            dialogMargins[3] = 20;
            dialogMargins[2] = 20;
            setMenuSlots(dialogMargins, 15);
            resetRange();
        }
        refreshLayout();
    }

    private static void layoutMemberBar(int container) {
        int count = collectFreeSlots(memberIcons);
        int height = getHeight(container);
        // Both end nodes are 37 wide and every icon node is 45 wide, all centred vertically (half
        // the height minus 22). Icons start at x 51 and are spaced 52 apart, leaving a gap of 7.
        newTextNode(0, container, "", 7, (height >> 1) - 22, 37, 45);
        int x = 51;
        for (int i = 0; i < count; i++) {
            // Icon node ids are 512 plus the member index. drawListNode decodes them back with the
            // same offset.
            int node = newTextNode(i + 512, container, "", x, (height >> 1) - 22, 45, 45);
            setValue(node, 1, 18);
            x += 52;
        }
        newTextNode(0, container, "", x, (height >> 1) - 22, 37, 45);
        setLimitsToChildBounds(container, 0);
    }

    private static void drawListNode(int node, int[] data, int pass, int x, int y, int width, int height) {
        // Only pass 0 draws anything. Every other pass is ignored.
        if (pass != 0) {
            return;
        }
        switch (getValue(node, 1)) {
            case 16:
                if (data[0] == 256) {
                    if (gameState == 1) {
                        x -= 10;
                        width += 20;
                    }
                    drawBorder(2146, x, y, width, height);
                }
                return;

            case 17:
                if (data[0] == 273) {
                    layoutCellSpan(frameLayout, contentRect, 3, 0, 3, 3);
                    int member = currentBand;
                    int left = x + contentRect[0];
                    int baseY = y + contentRect[1] + contentRect[3];
                    int span = contentRect[2];
                    int base = member * 19;
                    int cards = 0;
                    for (int i = 5; i <= 9; i++) {
                        if (bandRecords[base + i] > 0) {
                            cards++;
                        }
                    }
                    // Each card needs 50 pixels. When that total is narrower than the content
                    // width, the row is narrowed and centred. Otherwise the full width is shared
                    // out.
                    int needed = cards * 50;
                    int center = left + (span >> 1);
                    if (center - (needed >> 1) > left) {
                        left = center - (needed >> 1);
                        span = needed;
                    }
                    // cards is never 0 here as long as the member has a card. An empty hand would
                    // divide by zero.
                    int step = span / cards;
                    int firstX = left + (step >> 1);
                    // selected is 4 when findSelectedSlot returns -1; then no card is drawn on top.
                    int selected = findSelectedSlot(member) + 5;
                    // the selected card is drawn last so it lies on top
                    for (int i = 9; i >= 5; i--) {
                        if (bandRecords[base + i] > 0 && i != selected) {
                            // Each later card is drawn 3 pixels higher than the one before it, so
                            // the cards fan out. The selected card is drawn at baseY with no
                            // offset.
                            drawCardPicture((bandRecords[base + i] & 0x3f) - 1, firstX + step * (i - 5), baseY - (i - 5) * 3, 33, true);
                        }
                    }
                    if (selected >= 5) {
                        drawCardPicture((bandRecords[base + selected] & 0x3f) - 1, firstX + step * (selected - 5), baseY, 33, true);
                    }
                }
                return;

            case 18: {
                int status = nodeStateOf(node);
                int id = data[0];
                String text = getNodeName(node);
                int focused = 0;
                if (status == 1 || status == 2) {
                    focused = 1;
                }
                if (id == 259) {
                    int lineHeight = getFontHeight(4);
                    int boxHeight = isCompact ? height - lineHeight : height;
                    int extra = isCompact ? 12 : 0;
                    drawBorder(2010, x, y + (boxHeight - extra >> 1), width - 23, lineHeight + extra);
                    textRect[0] = x;
                    textRect[1] = y + (boxHeight - extra >> 1);
                    textRect[2] = width - 47;
                    textRect[3] = lineHeight + extra;
                    drawTextMarquee(4, text, textRect, 204, 2048, 0, node, false, false);
                    // Cycles through 7 frames, moving one frame every 50 units of animTime.
                    drawIcon(animTime / 50 % 7 + 1999, x + width, y, 24, true);
                    if (!isCompact) {
                        drawText(4, stringTable[389], x + (width >> 1), y, 17);
                    }
                    break;
                }
                if (id == 261) {
                    int font = 6;
                    // The box width is the 47-pixel icon area, the text width, and 30 pixels of
                    // padding. When the node is not focused it is centred in the node, and in
                    // compact mode it is left-aligned.
                    int boxWidth = 47 + getTextWidth(5, text) + 30;
                    int boxX = isCompact ? x : x + (width - boxWidth >> 1);
                    if (focused == 0) {
                        drawButton(boxX, y, boxWidth, height, false);
                        font = 5;
                    }
                    drawText(font, text, boxX + 47 + 10, y + (height - getFontHeight(5) >> 1), 20);
                    drawIcon(71, boxX, y, 20, true);
                    break;
                }
                if (id != 263 && id != 272) {
                    if (id == 274) {
                        drawIcon(1998, x, y, 20, true);
                        break;
                    }
                    if (id == 275) {
                        drawIcon(2008, x, y, 20, true);
                        break;
                    }
                    if (id == 276) {
                        drawIcon(2006, x, y, 20, true);
                        break;
                    }
                    if (id == 278) {
                        drawArrow(x, y, true);
                        break;
                    }
                    if (id == 279) {
                        drawFrame(focused + 2052, x + (width >> 1), y + (height >> 1), 3, 0);
                        break;
                    }
                    // The id ranges from 512 and 768 upward are each 256 ids wide. The offset from
                    // the range start is the member or row number.
                    if (id >= 512 && id < 768) {
                        int member = id - 512;
                        if (id == 512 + selectedMember) {
                            drawFrame(2009, x + (width >> 1), y + (height >> 1), 3, 0);
                        }
                        drawFrame(1989, x + (width >> 1), y + (height >> 1), 3, 0);
                        drawFrame(1972 + memberIcons[member], x, y, 20, 0);
                        break;
                    }
                    if (id >= 768 && id < 1024) {
                        drawText(4, text, x, y + (height - getFontHeight(4) >> 1), 20);
                        break;
                    }
                    if (id >= 1024 && id < 1280) {
                        int font = 6;
                        int row = id - 1024;
                        if (focused != 0) {
                            font = 5;
                            drawButton(x, y, width, height, false);
                        }
                        // While the party is below maxPartySize, each later row shows member row -
                        // 1. Once it is full, rows match members one to one.
                        if (row != 0 || formedBandCount >= getSlotCount()) {
                            // while the party is not full, row 0 is the "new member" entry
                            int member = formedBandCount < getSlotCount() ? row - 1 : row;
                            int nameIndex = bandRecords[member * 19];
                            int icon = bandRecords[member * 19 + 10];
                            int title = getSlotIcon(member);
                            drawFrame(1989, x + 22, y + (height >> 1), 3, 0);
                            drawFrame(icon + 1972, x, y + (height >> 1), 6, 0);
                            // A focused row uses font 3 for the title, and an unfocused row uses
                            // font 4.
                            int titleFont = 4 - focused;
                            drawText(font, stringTable[nameIndex + 278], x + 55,
                                    y + (height - (getFontHeight(titleFont) + getFontHeight(font)) >> 1), 20);
                            drawText(titleFont, stringTable[title], x + 45 + 10,
                                    y + (height - (getFontHeight(titleFont) + getFontHeight(font)) >> 1) + getFontHeight(font),
                                    20);
                            break;
                        }
                        int centerY = y + (height >> 1);
                        drawFrame(1993, x, centerY, 6, 0);
                        drawFrame(1990, x, centerY, 6, 0);
                        drawText(font, stringTable[378], x + 47 + 10, y + (height - getFontHeight(font) >> 1), 20);
                    } else {
                        if (id == 265) {
                            drawArrow(x, y, false);
                            break;
                        }
                        // Ids from 1536 upward are card slots, matching focusById(1536 +
                        // chosenCardSlot) in setGameState.
                        if (id >= 1536) {
                            int slot = id - 1536;
                            int cardId = getSlotField(currentBand, slot, 0);
                            boolean isSelected = findSelectedSlot(currentBand) == slot;
                            int level = getSlotField(currentBand, slot, 10);
                            // A slot with card id 0 or a level below 0 is drawn as an empty slot
                            // sprite.
                            if (cardId != 0 && level > -1) {
                                int current = 0;
                                if (chosenCardSlot == slot) {
                                    current = 1;
                                }
                                drawFrame(2028 + (1 - current), x, y, 20, 0);
                                drawFrame((chosenCardSlot == slot ? 2030 : 2041) + level, x, y, 20, 0);
                                if (isSelected) {
                                    drawFrame(2054, x, y, 20, 0);
                                }
                                break;
                            }
                            drawIcon(1991 - focused, x, y, 20, focused != 0);
                        }
                    }
                    return;
                }
                break;
            }

            case 19:
                drawFrame(1521, x, y, 20, 0);
                drawFrame(36, x, y + (height >> 1), 6, 0);
                return;

            case 20:
                drawFrame(1521, x + 1, y, 20, 4);
                drawFrame(36, x + 37, y + (height >> 1), 10, 4);
                return;

            case 21:
                // Items lying wholly outside the 240-pixel-wide screen are skipped.
                if (x > -width && x < 240) {
                    drawCardSlot(data[0], x, y, width, height);
                }
                break;

            default:
                break;
        }
    }

    private static void drawButton(int x, int y, int width, int height, boolean selected) {
        drawFrame(2087, x, y, width, height);
    }

  private static int layerIndex;
  private static byte[] packData;
  private static int entityCount;
  private static short[] pathNodes = new short[200];
  private static int cameraW;
  private static int cameraH;
  private static int saveSlot;
  private static int[] nodeData;
  private static short[] textIds;
  private static int displayValue;
  private static int[] listY;
  private static int[] listW;
  private static int[] listH;
  private static int[] rowW;
  private static int[] rowH;
  private static int[] rowState;
  private static short[] rowText;
  private static int[] iconX;
  private static int[] iconY;
  private static int[] iconState;
  private static short[] dialogText;
  private static int stateMark;
  private static int[] actionTable;
  private static int[] boundsRect;
  // 19 ints per slot; entries 5..9 hold card ids (low 6 bits) and the selection flag (0x100)
  // 18 ints per card; entry 0 is the card id
  private static int[] releaseSongs;
  private static int[] releaseTable;
  private static short[] messageIds;
  private static int gold;
  private static int achievementBits;
  private static int bonus3;
  private static boolean introShown;
  private static boolean hintShown;

  private static void drawCardSlot(int iSlot, int x, int y, int w, int h) {
    if (iSlot == GameScreen.activeItem) {
      drawBorder(2073, x, y, w, h);
    } else {
      int iSlotBase = GameScreen.currentBand * 19;
      int iCardRow = -1;
      if (GameScreen.gameState == 11) {
        int iTargetPos = iSlot - 1280;
        int iPos = -1;
        for (int iItem = 5; iItem <= 9; ++iItem) {
          // Only entries from 1 to 20 count as filled; values holding the 0x100 selection flag are
          // above 20 and are skipped. The card shown is the one at position (iSlot - 1280) among
          // the filled entries.
          if (GameScreen.bandRecords[iSlotBase + iItem] > 0 && GameScreen.bandRecords[iSlotBase + iItem] <= 20 && ++iPos >= iTargetPos) {
            // Card ids are 1-based, so id 3 maps to row offset (3 - 1) * 18 = 36 in cardTable.
            iCardRow = ((GameScreen.bandRecords[iSlotBase + iItem] & 0x3F) - 1) * 18;
            break;
          }
        }
      } else if (iSlot == 264) {
        // Slot 264 shows the card at the current battle round's position, counted from entry 5.
        iCardRow = ((GameScreen.bandRecords[iSlotBase + 5 + GameScreen.chosenCardSlot] & 0x3F) - 1) * 18;
      } else {
        // In this branch itemFlags already holds a row offset into cardTable rather than a card
        // id.
        iCardRow = GameScreen.itemFlags[iSlot - 1280];
      }
      int iNameId = GameScreen.cardTable[iCardRow + 1];
      int iAttack = GameScreen.cardTable[iCardRow + 3];
      int iDefense = GameScreen.cardTable[iCardRow + 4];
      int nCost = GameScreen.cardTable[iCardRow + 8];
      int nIsSpell = GameScreen.cardTable[iCardRow + 10];
      // Card ids stored in cardTable are 1-based, while the frame index needs a 0-based value.
      int nCardId = GameScreen.cardTable[iCardRow] - 1;
      int dx = 0;
      int nAnchorBottom = y + h;
      if (iSlot != 264) {
        drawBorder(2064, x, y, w, h);
        layoutCell(GameScreen.frameRect, GameScreen.contentRect, 4, 1);
        drawFrame(2052, x + GameScreen.contentRect[0] +
                  (GameScreen.contentRect[2] >> 1), y +
                  GameScreen.contentRect[1] +
                  (GameScreen.contentRect[3] >> 1), 3, 0);
        layoutCell(GameScreen.frameRect, GameScreen.contentRect, 1, 1);
        drawText(6, GameScreen.stringTable[iNameId], x +
                 GameScreen.contentRect[0], y +
                 GameScreen.contentRect[1] +
                 GameScreen.contentRect[3], 36);
      } else {
        layoutCell(GameScreen.frameRect, GameScreen.contentRect, 1, 9);
        nAnchorBottom = GameScreen.contentRect[1] +
                        ((GameScreen.contentRect[3] - 47) >> 1);
        // Centers a 47-pixel-wide block in the region; max keeps the offset from going negative
        // when the region is narrower than 47.
        dx = max(0, (GameScreen.contentRect[2] - 47) >> 1);
        fillTiled(1498, x +
                  GameScreen.contentRect[0] + dx, y +
                  nAnchorBottom, w -
                  ((GameScreen.contentRect[0] + dx) << 1), 4);
        layoutCell(GameScreen.frameRect, GameScreen.contentRect, 1, 2);
        drawText(6, GameScreen.stringTable[iNameId], x +
                 GameScreen.contentRect[0] + dx, y +
                 GameScreen.contentRect[1] +
                 GameScreen.contentRect[3] - 7, 36);
      }
      // Skips the stat text when the card is more than half off the left edge of the 240-pixel
      // screen.
      if (x > -(w >> 1)) {
        int nFontSize = 4;
        int nFontHeight = getFontHeight(4);
        layoutCell(GameScreen.frameRect, GameScreen.contentRect, 1, 8);
        if (iSlot != 264) {
          GameScreen.contentRect[0] += x;
          GameScreen.contentRect[1] += y;
          drawCenteredText(GameScreen.contentRect, nCost, 3);
        } else {
          drawFrame(2057, x + GameScreen.contentRect[0] + dx, y +
                    GameScreen.contentRect[1] +
                    (GameScreen.contentRect[3] >> 1), 6, 0);
          drawText(4, new StringBuffer().append("").append(nCost).toString(), x +
                   GameScreen.contentRect[0] + 14 + 4 + dx, y +
                   GameScreen.contentRect[1] +
                   ((GameScreen.contentRect[3] - nFontHeight) >> 1), 20);
        }
        layoutCell(GameScreen.frameRect, GameScreen.contentRect, 1, 6);
        drawFrame(2056, x + GameScreen.contentRect[0] + dx, y +
                  GameScreen.contentRect[1] + (GameScreen.contentRect[3] >> 1),
                  6, 0);
        drawText(4, formatNumber(iAttack), x +
                 GameScreen.contentRect[0] + 14 + 4 + dx, y +
                 GameScreen.contentRect[1] + ((GameScreen.contentRect[3] -
                                              nFontHeight) >> 1), 20);
        layoutCell(GameScreen.frameRect, GameScreen.contentRect, 1, 7);
        drawFrame(2058, x + GameScreen.contentRect[0] + dx, y +
                  GameScreen.contentRect[1] + (GameScreen.contentRect[3] >> 1),
                  6, 0);
        drawText(4, formatNumber(iDefense), x +
                 GameScreen.contentRect[0] + 14 + 4 + dx, y +
                 GameScreen.contentRect[1] + ((GameScreen.contentRect[3] -
                                              nFontHeight) >> 1), 20);
        for (int iProp = 0; iProp < 3; ++iProp) {
          int nPropId = GameScreen.cardTable[iCardRow + 5 + iProp];
          // A property value of 20 means the property is empty; other values are offsets into
          // stringTable starting at 104.
          if (nPropId != 20) {
            nPropId += 104;
            layoutCell(GameScreen.frameRect, GameScreen.contentRect, 1, iProp + 3);
            if (iProp == 1) {
              nFontSize = 8;
            }
            drawText(nFontSize, GameScreen.stringTable[nPropId], x +
                     GameScreen.contentRect[0] + dx, y +
                     GameScreen.contentRect[1] + GameScreen.contentRect[3], 36);
          }
        }
      }
      // Skips the artwork when the card is more than half off the right edge of the 240-pixel
      // screen.
      if (x < 240 - (w >> 1)) {
        int iRegion = 0;
        if (iSlot == 264) {
          iRegion = 1;
        }
        layoutCell(GameScreen.frameRect, GameScreen.contentRect, iRegion + 4, 2);
        // The current clip is saved here and restored below, so nothing drawn after this card
        // inherits the narrowed clip.
        int iClipX = GameScreen.clipX;
        int iClipY = GameScreen.clipY;
        int iClipW = GameScreen.clipWidth;
        int iClipH = GameScreen.clipHeight;
        if (iSlot != 264) {
          int iNewClipW = w - 3;
          int iNewClipX = x;
          // Narrows the clip to the saved clip on the right and on the left, so card art does not
          // spill past the visible list area.
          if (iClipX + iClipW < x + w) {
            iNewClipW = iClipW;
            iNewClipX = iClipX;
          }
          if (x < iClipX) {
            iNewClipX = iClipX;
            iNewClipW -= iClipX - x;
          }
          setClipRect(iNewClipX, y, iNewClipW, h - 3);
          drawCardPicture(nCardId, x + GameScreen.contentRect[0], y +
                            GameScreen.contentRect[1], 17, true);
          layoutCell(GameScreen.frameRect, GameScreen.contentRect, 2, 6);
          drawFrame(2028, x +
                    GameScreen.contentRect[0] +
                    (GameScreen.contentRect[2] >> 1), y +
                    GameScreen.contentRect[1], 17, 0);
          drawFrame(nIsSpell + 2030, x +
                    GameScreen.contentRect[0] +
                    (GameScreen.contentRect[2] >> 1), y +
                    GameScreen.contentRect[1], 17, 0);
        } else {
          setClipRect(x, y, w, nAnchorBottom);
          drawFrame(2063, x + GameScreen.contentRect[0] + 5, y +
                    GameScreen.contentRect[1] +
                    (getTile(nCardId) >> 1), 17, 0);
          drawCardPicture(nCardId, x + GameScreen.contentRect[0], y +
                            GameScreen.contentRect[1], 17, true);
        }
        setClipRect(iClipX, iClipY, iClipW, iClipH);
      }
    }
  }

  private static void drawStatusBanner() {
    String str = "";
    boolean bHasText = false;
    if (GameScreen.returnState == 5 || GameScreen.returnState == 3 ||
        GameScreen.returnState == 6) {
      str = formatSigned(GameScreen.displayValue);
      int nStrWidth = getTextWidth(3, str);
      int nBoxHeight = getFontHeight(3) * 3 / 2;
      // The trailing "* 0 >> 12" terms always evaluate to 0 and have no effect on the position.
      drawBorder(38, (240 - nStrWidth) >> 1, 320 - nBoxHeight /
                 1 + (nBoxHeight * 0 >> 12), nStrWidth, nBoxHeight);
      drawText(3, str, 120, 320 - getFontHeight(3) /
               3 + (nBoxHeight * 0 >> 12), 33);
    }
    if (GameScreen.returnState == 1) {
      bHasText = true;
      str = GameScreen.stringTable[379];
    } else if (GameScreen.returnState == 2) {
      bHasText = true;
      str = GameScreen.stringTable[378];
    } else if (GameScreen.returnState == 3) {
      bHasText = true;
      str = GameScreen.stringTable[384];
    } else if (GameScreen.returnState == 5) {
      bHasText = true;
      str = GameScreen.stringTable[383];
    } else if (GameScreen.returnState == 6) {
      bHasText = true;
      // Chooses between two texts depending on whether the current band still has a free card
      // entry.
      if (!isSlotOpen(GameScreen.currentBand)) {
        str = GameScreen.stringTable[382];
      } else {
        str = GameScreen.stringTable[381];
      }
    } else if (GameScreen.returnState == 11) {
      bHasText = true;
      str = GameScreen.stringTable[385];
    } else if (GameScreen.returnState == 12) {
      bHasText = true;
      str = GameScreen.stringTable[386];
    } else if (GameScreen.returnState == 15) {
      bHasText = true;
      str = GameScreen.stringTable[387];
    }
    // The background is repainted only while returnState differs from gameState.
    if (GameScreen.returnState != GameScreen.gameState) {
      fillTiled(37, 0, 0, 240, 320);
    }
    if (bHasText) {
      int nStrWidth2 = getTextWidth(3, str);
      drawBorder(38, (240 - nStrWidth2) >> 1, -(0 *
        getFontHeight(3) * 3 / 2 >> 12), nStrWidth2, getFontHeight(3) *
               3 / 2);
      drawText(3, str, 120, getFontHeight(3) / 3 - (0 *
        getFontHeight(3) * 3 / 2 >> 12), 17);
    }
  }

  private static void drawCenteredSlot(int iSlot) {
    if (isValid(iSlot)) {
      int iParentNode = getParent(iSlot);
      int iW = getWidth(iParentNode);
      // Offset that centers the child inside its parent, e.g. a parent 200 wide and a child 50
      // wide gives -100 + 25 = -75.
      int iCenterOffset = -(iW / 2) + getWidth(iSlot) / 2;
      if (hasTransform(iParentNode)) {
        setTarget(iParentNode, -getX(iSlot) - iCenterOffset, 0);
      }
    }
  }

  private static void confirmLeader() {
    GameScreen.activeItem = -1;
    int iSelPos = -1;
    // Picks the position of the cardCursor-th filled entry, counting from 0; if no entry qualifies,
    // iSelPos stays -1 and is still passed on to markSlotSelected.
    int iPos = GameScreen.cardCursor;
    int iFilled = -1;
    int iBase = GameScreen.currentBand * 19;
    for (int i = 5; i <= 9; ++i) {
      if (GameScreen.bandRecords[iBase + i] > 0 &&
          GameScreen.bandRecords[iBase + i] <= 20 && ++iFilled >= iPos) {
        iSelPos = i - 5;
        break;
      }
    }
    markSlotSelected(GameScreen.currentBand, iSelPos);
    setGameState(5, 5, false);
    // Saves right after the selection is marked, so the stored data includes the 0x100 flag.
    saveGame();
  }

  private static void saveState() {
    try {
      // The field order here must match loadState exactly, because the stream carries no tags or
      // lengths; any write error is swallowed.
      output.writeByte(GameScreen.formedBandCount);
      output.writeByte(GameScreen.currentBand);
      for (int i = 0; i < GameScreen.bandRecords.length; ++i) {
        output.writeInt(GameScreen.bandRecords[i]);
      }
      for (int i = 0; i < GameScreen.itemFlags.length; ++i) {
        output.writeInt(GameScreen.itemFlags[i]);
      }
      for (int i = 0; i < GameScreen.writtenSongs.length; ++i) {
        output.writeInt(GameScreen.writtenSongs[i]);
      }
      for (int i = 0; i < GameScreen.releaseSongs.length; ++i) {
        output.writeInt(GameScreen.releaseSongs[i]);
      }
      for (int i = 0; i < GameScreen.releaseTable.length; ++i) {
        output.writeInt(GameScreen.releaseTable[i]);
      }
      for (int i = 0; i < GameScreen.taskData.length; ++i) {
        output.writeInt(GameScreen.taskData[i]);
      }
      for (int i = 0; i < GameScreen.gigVenues.length; ++i) {
        output.writeInt(GameScreen.gigVenues[i]);
      }
      output.writeInt(GameScreen.gold);
      output.writeInt(GameScreen.achievementBits);
      output.writeInt(GameScreen.lives);
      output.writeInt(GameScreen.bonus3);
      for (int i = 0; i < GameScreen.eventStates.length; ++i) {
        output.writeInt(GameScreen.eventStates[i]);
      }
    } catch (Exception e) {
    }
  }

  private static void loadState() {
    try {
      // Reads back in the same order saveState writes; a failed read stops at that point and
      // leaves the remaining fields unchanged.
      GameScreen.formedBandCount = dataIn.readByte();
      GameScreen.currentBand = dataIn.readByte();
      for (int i = 0; i < GameScreen.bandRecords.length; ++i) {
        GameScreen.bandRecords[i] = dataIn.readInt();
      }
      for (int i = 0; i < GameScreen.itemFlags.length; ++i) {
        GameScreen.itemFlags[i] = dataIn.readInt();
      }
      for (int i = 0; i < GameScreen.writtenSongs.length; ++i) {
        GameScreen.writtenSongs[i] = dataIn.readInt();
      }
      for (int i = 0; i < GameScreen.releaseSongs.length; ++i) {
        GameScreen.releaseSongs[i] = dataIn.readInt();
      }
      for (int i = 0; i < GameScreen.releaseTable.length; ++i) {
        GameScreen.releaseTable[i] = dataIn.readInt();
      }
      for (int i = 0; i < GameScreen.taskData.length; ++i) {
        GameScreen.taskData[i] = dataIn.readInt();
      }
      for (int i = 0; i < GameScreen.gigVenues.length; ++i) {
        GameScreen.gigVenues[i] = dataIn.readInt();
      }
      GameScreen.gold = dataIn.readInt();
      GameScreen.achievementBits = dataIn.readInt();
      GameScreen.lives = dataIn.readInt();
      GameScreen.bonus3 = dataIn.readInt();
      for (int i = 0; i < GameScreen.eventStates.length; ++i) {
        GameScreen.eventStates[i] = dataIn.readInt();
      }
    } catch (Exception e) {
    }
  }

  private static void resetBandRecords() {
    GameScreen.formedBandCount = 0;
    GameScreen.currentBand = 0;
    // Every item entry starts as -1, which marks it empty; entries 0 and 10 of the first five
    // slots are set to -1 once more.
    fillInts(GameScreen.bandRecords, -1);
    for (int i = 0; i < 5; ++i) {
      GameScreen.bandRecords[i * 19] = -1;
      GameScreen.bandRecords[i * 19 + 10] = -1;
    }
    fillInts(GameScreen.itemFlags, 0);
    fillInts(GameScreen.writtenSongs, -1);
    fillInts(GameScreen.releaseSongs, 0);
    fillInts(GameScreen.releaseTable, 0);
    fillInts(GameScreen.taskData, 0);
    GameScreen.lives = 0;
    GameScreen.bonus3 = 0;
    GameScreen.gold = 0;
    GameScreen.achievementBits = 0;
    GameScreen.introShown = false;
    GameScreen.hintShown = false;
  }

  private static void removeSlot(int iSlot) {
    // Entries are 3 ints wide with the slot index in entry 1; every entry that names the removed
    // slot is cleared, not just the first.
    for (int iEntry = 0; iEntry < GameScreen.writtenSongs.length; iEntry += 3) {
      if (GameScreen.writtenSongs[iEntry + 1] == iSlot) {
        GameScreen.writtenSongs[iEntry] = -1;
        GameScreen.writtenSongs[iEntry + 1] = -1;
        GameScreen.writtenSongs[iEntry + 2] = 0;
      }
    }
    // Entries are 4 ints wide with the slot index in entry 1.
    for (int iEntry = 0; iEntry < GameScreen.releaseSongs.length; iEntry += 4) {
      if (GameScreen.releaseSongs[iEntry + 1] == iSlot) {
        GameScreen.releaseSongs[iEntry] = -1;
        GameScreen.releaseSongs[iEntry + 1] = -1;
        GameScreen.releaseSongs[iEntry + 2] = 0;
        GameScreen.releaseSongs[iEntry + 3] = 0;
      }
    }
    // Entries are 5 ints wide with the slot index in entry 2.
    for (int iEntry = 0; iEntry < GameScreen.releaseTable.length; iEntry += 5) {
      if (GameScreen.releaseTable[iEntry + 2] == iSlot) {
        GameScreen.releaseTable[iEntry] = 0;
        GameScreen.releaseTable[iEntry + 1] = 0;
        GameScreen.releaseTable[iEntry + 2] = -1;
        GameScreen.releaseTable[iEntry + 3] = 0;
      }
    }
    // Removing a slot closes the gap: every later 19-int block moves down one block and the freed
    // tail is refilled with -1, so slot indices above iSlot drop by one.
    int iBase = iSlot * 19;
    if (GameScreen.formedBandCount > 0) {
      shiftLeft(GameScreen.bandRecords, GameScreen.bandRecords.length -
                   iBase, iBase, 19, -1);
      GameScreen.formedBandCount -= 1;
      GameScreen.bandRecords[(getSlotCount() - 1) * 19] = -1;
      GameScreen.bandRecords[(getSlotCount() - 1) * 19 + 10] = -1;
    }
    // After the shift, links, edges and event states that pointed past the removed slot must be
    // decremented so they still name the same slot as before.
    if (GameScreen.formedBandCount > iSlot) {
      for (int iEntry = 0; iEntry < GameScreen.writtenSongs.length; iEntry += 3) {
        if (GameScreen.writtenSongs[iEntry + 1] > iSlot) {
          GameScreen.writtenSongs[iEntry + 1] -= 1;
        }
      }
      for (int iEntry = 0; iEntry < GameScreen.releaseSongs.length; iEntry += 4) {
        if (GameScreen.releaseSongs[iEntry + 1] > iSlot) {
          GameScreen.releaseSongs[iEntry + 1] -= 1;
        }
      }
      for (int iEntry = 0; iEntry < GameScreen.releaseTable.length; iEntry += 5) {
        if (GameScreen.releaseTable[iEntry + 2] > iSlot) {
          GameScreen.releaseTable[iEntry + 2] -= 1;
        }
      }
    }
    // the low 16 bits of each event state hold a slot index
    for (int i = 0; i < 9; ++i) {
      if (GameScreen.eventStates[i] > 0) {
        short nStateSlot = (short)GameScreen.eventStates[i];
        if (iSlot == nStateSlot) {
          GameScreen.eventStates[i] = 0;
        } else if (nStateSlot > iSlot) {
          // Keeps the upper 16 bits and writes the slot index minus one into the low 16 bits, e.g.
          // 0x00030005 becomes 0x00030004 when slot 2 is removed.
          GameScreen.eventStates[i] = GameScreen.eventStates[i] >> 16 << 16 &
                    0xFFFF0000 | nStateSlot - 1 & 0xFFFF;
        }
      }
    }
    // Buttons whose owner is the removed slot are handed to a free slot with a fresh spawn id;
    // owner values 16 and up are not slot indices and are left unchanged.
    for (int i = 0; i < 100; ++i) {
      int iOwner = GameScreen.chartEntries[i].kind;
      if (iSlot == iOwner) {
        int iFreeSlot = findFreeSlot();
        int nSpawnId = pickSongTitle(1);
        GameScreen.chartEntries[i].kind = (byte)(16 + iFreeSlot);
        GameScreen.chartEntries[i].key = nSpawnId;
      } else if (iOwner > iSlot && iOwner < 16) {
        GameScreen.chartEntries[i].kind--;
      }
    }
  }

  private static int findEmptySlot(int iSlot) {
    int iBase = iSlot * 19;
    for (int i = 5; i <= 9; ++i) {
      // Treats both -1 and 0 as empty, and returns the entry's position from 0 to 4 or -1 when all
      // are taken.
      if (GameScreen.bandRecords[iBase + i] == -1 || GameScreen.bandRecords[iBase + i] ==
          0) {
        return i - 5;
      }
    }
    return -1;
  }

  private static int getSlotIcon(int iSlot) {
    int iBase = iSlot * 19;
    int iSelected = findSelectedSlot(iSlot);
    // Assumes a selected entry exists; if findSelectedSlot returns -1, this reads entry 4 of the
    // slot block instead.
    int iCard = GameScreen.bandRecords[iBase + iSelected + 5] & 0x3F;
    return lookupCardField(iCard, 5) + 104;
  }

  private static int pickDominantIcon(int iSlot) {
    int iBase = iSlot * 19;
    fillInts(GameScreen.boxCoords, 0);
    int iCount = 0;
    // Counts how often each property (card fields 5 to 7) appears among the slot's unselected
    // cards; a value of 20 means no property.
    for (int iItem = 5; iItem <= 9; ++iItem) {
      if (GameScreen.bandRecords[iBase + iItem] > 0) {
        ++iCount;
        int iCard = GameScreen.bandRecords[iBase + iItem] & 0x3F;
        if (iCard != getSelectedCard(iSlot)) {
          for (int iPropField = 5; iPropField <= 7; ++iPropField) {
            int iProp = lookupCardField(iCard, iPropField);
            if (iProp != 20) {
              GameScreen.boxCoords[iProp]++;
            }
          }
        }
      }
    }
    // With only one card in the slot, that card's own field 6 is used.
    if (iCount == 1) {
      return 104 + lookupCardField(getSelectedCard(iSlot), 6);
    }
    int iMax = 0;
    int iMaxIdx = -1;
    for (int k = 0; k < GameScreen.boxCoords.length; ++k) {
      if (GameScreen.boxCoords[k] > iMax) {
        iMax = GameScreen.boxCoords[k];
        iMaxIdx = k;
      }
    }
    boolean bTied = false;
    // When more than one property shares the highest count, the first unselected card's field 5
    // wins; if none is found, the selected card's field 6 is used.
    for (int k = 0; k < GameScreen.boxCoords.length; ++k) {
      if (GameScreen.boxCoords[k] == iMax && iMaxIdx != k) {
        bTied = true;
        break;
      }
    }
    if (bTied) {
      int iIcon = 0;
      for (int iItem = 5; iItem <= 9; ++iItem) {
        if (GameScreen.bandRecords[iBase + iItem] > 0) {
          int iCard = GameScreen.bandRecords[iBase + iItem] & 0x3F;
          if (iCard != getSelectedCard(iSlot)) {
            int iProp = lookupCardField(iCard, 5);
            if (iProp != 20) {
              iIcon = iProp;
              break;
            }
          }
        }
      }
      if (iIcon == 0) {
        return 104 + lookupCardField(getSelectedCard(iSlot), 6);
      }
      return 104 + iIcon;
    }
    return 104 + iMaxIdx;
  }

  private static boolean isSlotOpen(int iSlot) {
    int iEmpty = findEmptySlot(iSlot);
    boolean bRet = false;
    // Returns true when the first free entry is not position 0, or when there is no free entry at
    // all.
    if (iEmpty > 0 || iEmpty == -1) {
      bRet = true;
    }
    return bRet;
  }

  private static int countFilledSlots(int iSlot) {
    int iCount = 0;
    int iBase = iSlot * 19;
    for (int iItem = 5; iItem <= 9; ++iItem) {
      if (GameScreen.bandRecords[iBase + iItem] > 0 &&
          GameScreen.bandRecords[iBase + iItem] <= 20) {
        ++iCount;
      }
    }
    return iCount;
  }

  private static int lookupCardField(int iCardId, int iField) {
    for (int iRow = 0; iRow < GameScreen.cardTable.length; iRow += 18) {
      if (GameScreen.cardTable[iRow] == iCardId) {
        return GameScreen.cardTable[iRow + iField];
      }
    }
    return -1;
  }

  private static int getSlotField(int iSlot, int nPos, int iField) {
    int iEntry = GameScreen.bandRecords[iSlot * 19 + 5 + nPos];
    int iCard = iEntry & 0x3F;
    return lookupCardField(iCard, iField);
  }

  private static boolean isCardUnused(int iCard) {
    for (int iBase = 0; iBase < GameScreen.bandRecords.length; iBase += 19) {
      for (int iItem = 5; iItem <= 9; ++iItem) {
        int iEntry = GameScreen.bandRecords[iBase + iItem] & 0x3F;
        // Card ids live in the low 6 bits, so a selected entry (with 0x100 set) still counts as
        // using its card.
        if (iEntry == iCard &&
            iEntry <= 20) {
          return false;
        }
      }
    }
    return true;
  }

  private static int sumSlotValues(int iSlot) {
    int iTotal = 0;
    int iBase = iSlot * 19;
    for (int iItem = 5; iItem <= 9; ++iItem) {
      if (GameScreen.bandRecords[iBase + iItem] > 0) {
        iTotal += lookupCardField(GameScreen.bandRecords[iBase + iItem] & 0x3F, 8);
      }
    }
    return iTotal;
  }

  private static int getSlotValue(int iSlot, int nValueIdx) {
    if (iSlot < 0) {
      return -1;
    }
    return GameScreen.bandRecords[iSlot * 19 + nValueIdx];
  }

  private static int countAvailableCards() {
    int iCount = 0;
    for (int iEntry = 0; iEntry < GameScreen.cardTable.length; iEntry += 18) {
      if (isCardUnused(GameScreen.cardTable[iEntry]) &&
          isMusicianCard(GameScreen.cardTable[iEntry])) {
        ++iCount;
      }
    }
    return iCount;
  }

  private static void collectAvailableCards(int[] cardRows) {
    int iCount = 0;
    fillInts(cardRows, -1);
    for (int iEntry = 0; iEntry < GameScreen.cardTable.length; iEntry += 18) {
      if (isCardUnused(GameScreen.cardTable[iEntry]) &&
          isMusicianCard(GameScreen.cardTable[iEntry])) {
        cardRows[iCount] = iEntry;
        ++iCount;
      }
    }
  }

  private static void markSlotSelected(int iSlot, int nPos) {
    int iIdx = iSlot * 19 + 5 + nPos;
    GameScreen.bandRecords[iIdx] |= 0x100;
  }

  private static int findSelectedSlot(int iSlot) {
    int iBase = iSlot * 19;
    int iRet = -1;
    if (iBase < 0) {
      return iRet;
    }
    for (int iItem = 5; iItem <= 9; ++iItem) {
      // Matches only when bit 8 is the sole bit above the low byte, so any higher bit stops an
      // entry from counting as selected.
      if (GameScreen.bandRecords[iBase + iItem] >> 8 == 1) {
        iRet = iItem - 5;
        break;
      }
    }
    return iRet;
  }

  private static int getSelectedCard(int iSlot) {
    int iIdx = findSelectedSlot(iSlot);
    return GameScreen.bandRecords[iSlot * 19 + iIdx + 5] & 0x3F;
  }

  private static int findFreeEntry(int[] table, int nStep) {
    for (int iEntry = 0; iEntry < table.length; iEntry += nStep) {
      // Both 0 and -1 mark an unused entry; the return value is the array index of that entry, not
      // the entry number.
      if (table[iEntry] == 0 || table[iEntry] == -1) {
        return iEntry;
      }
    }
    return -1;
  }

  private static int getRuleValue(int iKey, int iSlot) {
    // Matches on entry 0 of each 5-int block and returns entry 3; iSlot is not used.
    for (int iEntry = 0; iEntry < GameScreen.releaseTable.length; iEntry += 5) {
      if (GameScreen.releaseTable[iEntry] == iKey) {
        return GameScreen.releaseTable[iEntry + 3];
      }
    }
    return -1;
  }

  private static void setRuleValue(int iKey, int iSlot, int iVal) {
    for (int iEntry = 0; iEntry < GameScreen.releaseTable.length; iEntry += 5) {
      if (GameScreen.releaseTable[iEntry] == iKey) {
        GameScreen.releaseTable[iEntry + 3] = iVal;
      }
    }
  }

  private static int countLinks(int iSlot) {
    int iCount = 0;
    for (int iEntry = 0; iEntry < GameScreen.writtenSongs.length; iEntry += 3) {
      if (GameScreen.writtenSongs[iEntry + 1] == iSlot &&
          GameScreen.writtenSongs[iEntry + 2] > 0) {
        ++iCount;
      }
    }
    return iCount;
  }

  private static int findLinkIndex(int iSlot, int iLinkIdx) {
    // The bound is checked against countLinks, which counts only entries with entry 2 greater than
    // 0, while the loop below counts every entry that names the slot.
    if (iLinkIdx <= countLinks(iSlot) && iLinkIdx >= -1) {
      int iPos = 0;
      for (int iEntry = 0; iEntry < GameScreen.writtenSongs.length; iEntry += 3) {
        if (GameScreen.writtenSongs[iEntry + 1] == iSlot) {
          if (iPos == iLinkIdx) {
            return iEntry;
          }
          ++iPos;
        }
      }
      return -1;
    }
    return -1;
  }

  private static boolean hasRuleFor(int iKey) {
    int iCount = 0;
    for (int iEntry = 0; iEntry < GameScreen.releaseTable.length; iEntry += 5) {
      if (GameScreen.releaseTable[iEntry + 2] == iKey && GameScreen.releaseTable[iEntry + 1] != 0) {
        ++iCount;
      }
    }
    boolean bRet = false;
    if (iCount > 0) {
      bRet = true;
    }
    return bRet;
  }

	private static int[] scratchInts;
	private static int scratchValue;
	private static int bonusPoints;
	private static int animTick;
	private static int spawnCount;
	private static short heroHealth;
	private static short cursorRow2;
	private static int[] cells;
	// 19 ints per slot
	// 3 ints per entry
	// 4 ints per entry
	// 5 ints per entry: id, value, slot, level, creation stamp
	private static boolean fullRoster;

	private static void addSlotGroup(int groupId, int[] slots) {
		int total = 0;
		int count = 0;
		int slot = findFreeEntry(releaseSongs, 4);
		int idx;
		// Stops at the first negative index, so the slots array may be padded with -1 after the
		// last real index.
		for (int n = 0; n < slots.length && (idx = slots[n]) >= 0; n++) {
			releaseSongs[slot] = writtenSongs[idx];
			releaseSongs[slot + 1] = writtenSongs[idx + 1];
			releaseSongs[slot + 2] = writtenSongs[idx + 2];
			releaseSongs[slot + 3] = groupId;
			slot += 4;
			total += writtenSongs[idx + 2];
			count++;
			// Marks the moved tower with -10 so the loop below can drop it; the mark goes into the
			// slot field, so the entry no longer matches any slot index.
			writtenSongs[idx + 1] = -10;
		}
		// Walks the 3-int entries from the last one down so that shifting a marked entry out never
		// skips an entry not yet checked; index 0 is never visited, so a mark left on the first
		// entry stays.
		for (int n = writtenSongs.length - 3; n > 0; n -= 3) {
			if (writtenSongs[n + 1] == -10) shiftLeft(writtenSongs, writtenSongs.length - n, n, 3, -1);
		}
		if (count > 0) {
			// Stores the integer average of the moved towers' third values; for 7, 8 and 10 the
			// average is 25 / 3 = 8.
			setRuleValue(groupId, 3, total / count);
		} else {
			setRuleValue(groupId, 3, 0);
		}
	}

	private static int allocateGroup(int id, int slotIndex) {
		int maxLive = 9;
		// Runs at most ten rounds, evicting one group per round, until a slot holds no more than
		// nine live groups (value field above zero).
		for (int round = 0; round < maxLive + 1; round++) {
			int matches = 0;
			int best = -1;
			int bestValue = Integer.MAX_VALUE;
			for (int n = 0; n < releaseTable.length; n += 5) {
				if (releaseTable[n + 2] == slotIndex && releaseTable[n + 1] > 0) {
					matches++;
					// Picks the group with the smallest creation stamp, which is the oldest one.
					if (releaseTable[n + 4] < bestValue) {
						best = n;
						bestValue = releaseTable[n + 4];
					}
				}
			}
			if (matches <= maxLive) break;
			if (matches > 0) {
				// drop the oldest group of this slot
				int oldId = releaseTable[best];
				// Only the first button that belongs to the evicted group is moved to a free slot
				// offset by 16; any later matching button keeps its group id.
				for (int m = 0; m < 100; m++) {
					if (chartEntries[m].kind != slotIndex || chartEntries[m].slotId != oldId) continue;
					int freeSlot = findFreeSlot();
					int spawn = pickSongTitle(1);
					chartEntries[m].kind = (byte)(freeSlot + 16);
					chartEntries[m].key = spawn;
					break;
				}
				releaseTable[best] = 0;
				releaseTable[best + 1] = 0;
				releaseTable[best + 2] = -1;
				releaseTable[best + 3] = 0;
				// Clears every releaseSongs entry that was tied to the evicted group id.
				for (int q = 0; q < releaseSongs.length; q += 4) {
					if (oldId != releaseSongs[q + 3]) continue;
					releaseSongs[q] = -1;
					releaseSongs[q + 1] = -1;
					releaseSongs[q + 2] = 0;
					releaseSongs[q + 3] = 0;
				}
			}
		}
		int slot = findFreeEntry(releaseTable, 5);
		// Group ids are the entry position plus one, so id 0 never names a live group; a freed
		// entry has id 0.
		releaseTable[slot] = slot / 5 + 1;
		releaseTable[slot + 1] = id;
		releaseTable[slot + 2] = slotIndex;
		// The creation stamp is currentWeek, which is what the eviction above compares.
		releaseTable[slot + 4] = currentWeek;
		int base = slotIndex * 19;
		// A value of -1 marks a slot with no first group yet; only the first group allocated for
		// the slot is recorded there.
		if (bandRecords[base + 17] == -1) {
			bandRecords[base + 17] = id;
			bandRecords[base + 18] = releaseTable[slot];
		}
		return releaseTable[slot];
	}

	private static String describeGroups(int slotIndex, boolean referenced) {
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		while (i < releaseTable.length) {
			int found = 0;
			int k = 0;
			while (k < 100) {
				if (chartEntries[k].slotId == releaseTable[i]) found = 1;
				k++;
			}
			// With referenced set, only groups that some button refers to are listed; without it, only
			// groups no button refers to.
			if ((!referenced || found != 0) && (referenced || found == 0) && releaseTable[i + 2] == slotIndex && releaseTable[i + 1] > 0) {
				String text;
				// The third field is multiplied by 5 for display, so a stored 8 is shown as 40.
				buffer.append(replacePlaceholder(replacePlaceholder(text = referenced ? stringTable[490] : stringTable[489], formatItemName(releaseTable[i + 1]), 1), formatDecimal(releaseTable[i + 3] * 5), 2));
				buffer.append(describeSlots(releaseTable[i]));
				buffer.append("\n");
			}
			i += 5;
		}
		String text;
		return text = buffer.toString();
	}

	private static String describeSlots(int groupId) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < releaseSongs.length; i += 4) {
			if (releaseSongs[i + 3] != groupId || releaseSongs[i] <= 0) continue;
			String text;
			buffer.append(replacePlaceholder(text = stringTable[491], formatItemName(releaseSongs[i]), 1));
		}
		String text;
		return text = buffer.toString();
	}

	private static String describeBlocks(int slotIndex) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < writtenSongs.length; i += 3) {
			if (writtenSongs[i + 1] != slotIndex || writtenSongs[i] <= 0) continue;
			String text;
			buffer.append(replacePlaceholder(replacePlaceholder(text = stringTable[493], formatItemName(writtenSongs[i]), 1), formatDecimal(5 * writtenSongs[i + 2]), 2));
		}
		String text;
		return text = buffer.toString();
	}

	private static boolean hasBlock(int slotIndex) {
		for (int i = 0; i < writtenSongs.length; i += 3) {
			if (writtenSongs[i + 1] != slotIndex || writtenSongs[i] <= 0) continue;
			return true;
		}
		return false;
	}

	private static int groupNameCode(int id) {
		for (int i = 0; i < releaseTable.length; i += 5) {
			if (releaseTable[i] != id) continue;
			return releaseTable[i + 1];
		}
		return -1;
	}

	private static void adjustStat(int slotIndex, int amount, boolean addPts) {
		// Field 3 of a slot is never left below zero, but addPoints still receives the full
		// amount, including the part that was clipped.
		bandRecords[slotIndex * 19 + 3] += amount;
		if (addPts) {
			addPoints(amount);
		}
		if (bandRecords[slotIndex * 19 + 3] < 0) {
			bandRecords[slotIndex * 19 + 3] = 0;
		}
	}

	private static void addBonus(int slotIndex, int amount) {
		bandRecords[slotIndex * 19 + 2] += amount;
	}

	private static int computeDefense(int slotIndex) {
		int sum = 0;
		int count = 0;
		for (int n = 0; n < 5; n++) {
			int base = slotIndex * 19;
			int idx;
			// The low six bits of a card field hold a card id starting at 1; the table holds 18
			// ints per card. A zero id gives a negative index and is skipped.
			if (bandRecords[base + 5 + n] <= 0 || (idx = ((bandRecords[base + 5 + n] & 63) - 1) * 18) < 0) continue;
			sum += cardTable[idx + 3];
			count++;
		}
		if (count > 0) {
			// Takes the integer average over the filled card fields only; an empty slot gives 0
			// plus the bonus.
			sum /= count;
		}
		// The result is clamped to the range 0 to 100.
		return clamp(sum + bandRecords[slotIndex * 19 + 2], 0, 100);
	}

	private static int computeTotal(int slotIndex) {
		return bandRecords[slotIndex * 19 + 3] + sumMatchingValues(slotIndex);
	}

	private static int computeAttack(int slotIndex) {
		int sum = 0;
		int count = 0;
		for (int n = 0; n < 5; n++) {
			int base = slotIndex * 19;
			int idx;
			if (bandRecords[base + 5 + n] <= 0 || (idx = ((bandRecords[base + 5 + n] & 63) - 1) * 18) < 0) continue;
			sum += cardTable[idx + 4];
			count++;
		}
		if (count > 0) {
			sum /= count;
		}
		return clamp(sum + bandRecords[slotIndex * 19 + 12], 0, 100);
	}

	private static void addAttack(int slotIndex, int amount) {
		bandRecords[slotIndex * 19 + 12] += amount;
	}

	private static int rollMiss(int slotIndex) {
		int result = 0;
		bandRecords[slotIndex * 19 + 14]++;
		int roll;
		// The miss chance grows by 2 each call, because field 14 is incremented first: 52 out of
		// 101 on the first roll, then 54, and so on.
		if ((roll = nextBoundedRandom(101)) < 50 + 2 * bandRecords[slotIndex * 19 + 14]) {
			addAttack(slotIndex, -1);
			result = -1;
		}
		return result;
	}

	private static void advanceTurn() {
		for (int base = 0; base < bandRecords.length; base += 19) {
			// State 7 falls back to 6 for one more turn; every other state resets to 0.
			if (bandRecords[base + 11] == 7) {
				bandRecords[base + 11] = 6;
			} else {
				bandRecords[base + 11] = 0;
			}
			// A negative first field marks an unused slot, so its counters are left alone.
			if (bandRecords[base] < 0) continue;
			bandRecords[base + 13]++;
			bandRecords[base + 15] = -1;
		}
	}

	private static void setMemberState(int slotIndex, int state) {
		bandRecords[slotIndex * 19 + 11] = state;
	}

	private static void startUnit(int slotIndex, int mode, int target) {
		int base = slotIndex * 19;
		setMemberState(slotIndex, 1);
		bandRecords[base + 15] = target;
	}

	private static int computeStyleFit(int slotIndex, int iconIndex) {
		// Icon values are offset by 104; the subtraction gives a position from 0 up.
		int leaderIcon = getSlotIcon(slotIndex) - 104;
		int dominantIcon = pickDominantIcon(slotIndex) - 104;
		int target = gigVenues[iconIndex * 5 + 4];
		if (leaderIcon == target) {
			return 0;
		}
		if (dominantIcon == target) {
			return 1;
		}
		return 2;
	}

	private static String labelFor(int slotIndex, int iconIndex, boolean flag) {
		int pos = computeStyleFit(slotIndex, iconIndex);
		if (!flag) {
			return stringTable[pos + 130];
		}
		return stringTable[pos + 127];
	}

	private static int findTarget(int slotIndex, int bit) {
		int base = slotIndex * 19;
		for (int n = 5; n <= 9; n++) {
			int id;
			int value;
			// Returns the first card in fields 5 to 9 whose field 2 has the given bit set.
			if (bandRecords[base + n] <= 0 || ((value = lookupCardField(id = bandRecords[base + n] & 63, 2)) & 1 << bit) == 0) continue;
			return id;
		}
		return -1;
	}

	private static boolean tryAbility(int slotIndex, int abilityId) {
		int n = 0;
		int idx;
		while (true) {
			if (n >= abilityTable.length) {
				idx = -1;
				break;
			}
			if (abilityTable[n] == abilityId) {
				idx = n;
				break;
			}
			n += 4;
		}
		short targetBit = abilityTable[idx + 3];
		short limit = abilityTable[idx + 1];
		int target = findTarget(slotIndex, targetBit);
		int selectedCard = getSelectedCard(slotIndex);
		// A limit of -1 means the ability always fires once a target exists; otherwise it fires
		// when a roll from 0 to 100 falls below the limit.
		if (target <= -1 || nextBoundedRandom(101) >= limit && limit != -1) return false;
		queueEvent(abilityId, slotIndex, selectedCard, target);
		return true;
	}

	private static void buildOrder(int[] order) {
		fillInts(order, -1);
		fillInts(cells, -1);
		for (int i = 0; i < getSlotCount(); i++) {
			cells[i] = getSlotValue(i, 0);
		}
		for (int i = 0; i < 100; i++) {
			order[i] = i;
		}
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 100; j++) {
				if (cells[i] == -1 || cells[i] != order[j]) continue;
				// Removes the ids held in the first five cells from the 0..99 order, shifting
				// later entries forward and filling the tail with 0.
				shiftLeft(order, order.length - j, j, 1, 0);
			}
		}
	}

	private static int collectFreeSlots(int[] free) {
		fillInts(free, -1);
		int count = 0;
		// Positions 0 to 10 count as free when no live slot has that position in field 10.
		for (int i = 0; i < 11; i++) {
			int used = 0;
			for (int n = 0; n < getSlotCount(); n++) {
				if (getSlotValue(n, 0) < 0 || getSlotValue(n, 10) != i) continue;
				used = 1;
			}
			if (used != 0) continue;
			free[count] = i;
			count++;
		}
		return count;
	}

	private static boolean isBandIdle(int slotIndex) {
		int value;
		if ((value = getSlotValue(slotIndex, 11)) > 0) {
			return false;
		}
		return true;
	}

	private static int pickRandomTarget() {
		fillInts(cells, 0);
		int count = 0;
		for (int i = 0; i < formedBandCount; i++) {
			int leaderIcon = getSlotIcon(i) - 104;
			int dominantIcon = pickDominantIcon(i) - 104;
			int ok = 0;
			if (leaderIcon >= 0 && leaderIcon <= 19 && dominantIcon >= 0 && dominantIcon <= 19) {
				ok = 1;
			}
			if (ok == 0) continue;
			// Packs each valid pair of icon positions, so the random pick may return either
			// position.
			cells[count] = leaderIcon;
			cells[count + 1] = dominantIcon;
			count += 2;
		}
		if (count > 0) {
			return cells[nextBoundedRandom(count)];
		}
		return -1;
	}

	private static int alignPosition(int position) {
		int block = position / 44;
		int aligned;
		if ((aligned = block * 44) < 200) {
			// Positions below 200 use a 46-unit step; for 100 the block is 2, giving 92 instead of
			// 88.
			aligned = block * 46;
		}
		return aligned;
	}

	private static void generateVenues() {
		int[] sizeRows = new int[5];
		int[] shiftRows = new int[5];
		fillInts(boxCoords, 0);
		fillInts(cells, 0);
		int count = 0;
		// The first 30 layout ints form five 6-int rows; entries from index 30 on are 3-int rows.
		for (int i = 0; i < 30; i += 6) {
			boxCoords[count] = layoutTable[i + 1];
			boxCoords[count + 1] = layoutTable[i];
			count += 2;
		}
		pickWeighted(sizeRows, 0, 5, boxCoords, 5);
		int k = 0;
		for (int i = 30; i < layoutTable.length; i += 3) {
			boxCoords[k] = layoutTable[i];
			boxCoords[k + 1] = k / 2;
			k += 2;
		}
		pickWeighted(shiftRows, 0, 5, boxCoords, 5);
		fillInts(cells, 0);
		fillInts(boxCoords, -1);
		for (int i = 0; i < 5; i++) {
			int roll = nextBoundedRandom(20);
			int done = 0;
			int tries = 0;
			if (i == 0) {
				roll = pickRandomTarget();
				// The first entry tries up to ten times to reuse a board position from 0 to 19,
				// then falls back to a plain roll.
				while ((roll < 0 || roll > 19) && tries < 10) {
					roll = pickRandomTarget();
					tries++;
				}
				if (roll >= 0 && roll <= 19) {
					done = 1;
				}
				if (done == 0) {
					roll = nextBoundedRandom(20);
				}
			}
			// reroll until the position is not taken yet
			while (done == 0) {
				int dup = 0;
				for (int j = 0; j < i; j++) {
					if (boxCoords[j] == roll) {
						dup = 1;
						roll = nextBoundedRandom(20);
						break;
					}
				}
				if (dup == 0) {
					done = 1;
				}
			}
			if (roll < 0 && roll > 19) {
				roll = 19;
			}
			boxCoords[i] = roll;
			int sizeRow = (sizeRows[i] - 1) * 6;
			int shiftRow = shiftRows[i] * 3 + 30;
			int priceShift = layoutTable[shiftRow + 1];
			int powerShift = layoutTable[shiftRow + 2];
			int powerRow = clamp(sizeRows[i] - 1 + powerShift, -1, 4) * 6;
			int priceRow = clamp(sizeRows[i] - 1 + priceShift, -1, 4) * 6;
			// A neighbour index clamped to -1 means it is off the table, so fixed defaults of 50
			// and 5 are used.
			int power = powerRow < 0 ? 50 : layoutTable[powerRow + 2];
			int price = priceRow < 0 ? 5 : layoutTable[priceRow + 4];
			int required = sizeRow < 0 ? 0 : layoutTable[sizeRow + 5];
			int base = i * 5;
			gigVenues[base] = roll + 143;
			gigVenues[base + 1] = power;
			gigVenues[base + 2] = required;
			gigVenues[base + 3] = price;
			gigVenues[base + 4] = roll;
		}
		// Only the first entry is sorted and kept unless bit 22 is set and the full roster is on.
		System.arraycopy(gigVenues, 0, cachedSummary, 0, 5 * (isHintSeen(22) && bonusUnlocked ? 5 : 1));
		fillInts(boxCoords, -1);
		// order the entries by their third value, highest first
		for (int i = 0; i < (isHintSeen(22) && bonusUnlocked ? 5 : 1); i++) {
			int best = Integer.MIN_VALUE;
			for (int n = 0; n < (isHintSeen(22) && bonusUnlocked ? 5 : 1); n++) {
				int used = 0;
				for (int j = 0; j < i; j++) {
					if (boxCoords[j] != n) continue;
					used = 1;
					break;
				}
				int value;
				if (used != 0 || (value = cachedSummary[n * 5 + 2]) < best) continue;
				best = value;
				boxCoords[i] = n;
			}
			int src = boxCoords[i] * 5;
			System.arraycopy(cachedSummary, src, gigVenues, i * 5, 5);
		}
		if (isHintSeen(22) && bonusUnlocked) return;
		int first;
		if (formedBandCount > 0) {
			first = getSlotIcon(0) - 104;
		} else {
			first = nextBoundedRandom(20);
		}
		// Without the full roster the fifth entry is fixed, with only its position taken from the
		// first slot's icon or a random roll.
		gigVenues[20] = 663;
		gigVenues[21] = 300;
		gigVenues[22] = 0;
		gigVenues[23] = 200;
		gigVenues[24] = first;
	}

   private static int pixelWidth;
   private static int pixelHeight;
   private static int imageLengthB;
   private static int readPosition = 0;
   private static int writePosition = 0;
   private static int currentScreen;
   private static int keyStates;
   private static int keyPressed;
   private static boolean repaintNeeded;
   private static int boxX;
   private static int boxY;
   private static int boxWidth;
   private static int boxHeight;
   private static int frameTime;
   private static int selectedIndex;
   private static short[] imgData = new short[800];
   private static int cursorWidth;
   private static int cursorHeight;
   private static int cursorFlags;
   private static int leftCommand;
   private static int[] keyCodes;
   private static int bestScore;
   private static int bonusDelta;
   private static int baseScore;
   private static int extraScore;
   private static int penalty;
   private static int[] channelB;
   private static int[] channelC;
   private static short heroLevel;
   private static short attack;
   private static Entity[] items;
   private static Building[] buildings;
   private static int[] slotValues;
   private static int[] dialogBounds;
   private static int[] tempRect;
   // Pairs per list row: count, then index into items.
   private static int[] chartRows;
   private static int itemTotal;
   private static int[] campaignGridLayout;
   private static int[] campaignCellLayout;
   private static int[] campaignPanelLayout;
   private static int[] bandStatsLayout;
   private static int[] infoText;
   private static int[] campaignPanelText;
   private static int gridRootNode;
   private static int[] curveTable;
   private static int audioOffset;

   private static void buildMenu() {
      resetNodes();
      // The width is the larger of the two, so 280, which exceeds 240 and switches to the wider
      // frame shifted left.
      int width = max(280, 216);
      int offsetX = 12;
      if (width > 240) {
         width = 264;
         offsetX = -12;
      }

      int frame = newNode(16, 0, offsetX, 16, width, 288, true);
      // 78 is held back from the frame width for the title and list columns.
      width -= 78;
      int fontHeight = getFontHeight(3);
      int title = newNode(17, frame, 25, 20, width, fontHeight, true);
      String template = stringTable[441];
      String count = new StringBuffer().append(countReadyItems()).toString();
      setNodeName(title, replacePlaceholder(template, count, 1));
      int listTopY = 20 + fontHeight;
      // The list fills the 288-high frame below the title, less 45 for margins.
      int listHeight = 288 - fontHeight - 45;
      int list = newNode(19, frame, 25, listTopY, width, listHeight, true);
      dialogBounds[0] = 0;
      dialogBounds[1] = listTopY;
      dialogBounds[2] = 240;
      dialogBounds[3] = listHeight;
      buildButtons(list, dialogBounds, false, 60, 1);
      setValue(list, 7, 1);
      int rowY = 5;
      // Each row is two lines of font 3 plus 6 of padding. drawItem trims 3 from each side of
      // that.
      int rowHeight = (getFontHeight(3) << 1) + 6;

      for(int row = 0; row < itemTotal; ++row) {
         // Odd slots of chartRows hold the item index for each row and even slots hold the count.
         int itemIndex = chartRows[(row << 1) + 1];
         int entry = newTextNode(20, list, formatItemName(chartEntries[itemIndex].key), 5, rowY, width - 10, rowHeight);
         // Row numbers are stored offset by 256, and drawItem subtracts 256 to get the row back.
         setValue(entry, 1, row + 256);
         setValue(entry, 3, 1);
         rowY += rowHeight;
         // The first row created gets the initial selection.
         if (row == 0) {
            setSelectedNode(entry);
         }
      }

      setLimitsToChildBounds(list, 0);
      addNodeMask(list, 28672);
   }

   private static void handleChartKey(int mode) {
      boolean matches = false;
      if (mode == 4) {
         matches = true;
      }

      if (matches) {
         replaceEntry(2002, false);
      }

      if (counters[13] > -1) {
         closeMenu();
      }

   }

   private static int countReadyItems() {
      int count = 0;

      for(int row = 0; row < itemTotal; ++row) {
         int itemIndex = chartRows[(row << 1) + 1];
         if (itemIndex > -1) {
            byte kind = chartEntries[itemIndex].kind;
            // Only kinds below 16 count as ready. Rows with index -1 are skipped.
            if (kind < 16) {
               ++count;
            }
         }
      }

      return count;
   }

   private static void drawItem(int node, int[] args, int state, int x, int y, int width, int height) {
      if (state == 0) {
         switch(getValue(node, 0)) {
         case 16:
            drawNineSlice(2208, x, y, width, height);
            break;
         case 17:
            String title = getNodeName(node);
            setClipRect(x, y, width, height);
            drawHorizontalFrame(2217, x, y, width);
            drawText(3, title, x + 10, y + (height - getFontHeight(3) >> 1), 20);
            break;
         case 19:
         default:
            break;
         case 20:
            // Recovers the row from the value stored offset by 256 in buildMenu.
            int row = args[1] - 256;
            String text = getNodeName(node);
            int rowY = y + 3;
            int rowHeight = height - 6;
            boolean ready = false;
            int icon = -1;
            // The item index is read and dereferenced before the itemIndex >= 0 test below. A row
            // holding -1 would throw here, so that later test only guards the label.
            int itemIndex = chartRows[(row << 1) + 1];
            byte kind = chartEntries[itemIndex].kind;
            if (kind < 16) {
               icon = getSlotValue(kind, 10) + 2240;
               ready = true;
            }

            String label;
            if (itemIndex >= 0) {
               kind = chartEntries[itemIndex].kind;
               // Kinds below 16 use a per-kind label through bandRecords with a stride of 19. Kind
               // 127 has no label, and other kinds map from 495 upward.
               if (kind < 16) {
                  label = stringTable[bandRecords[kind * 19] + 278];
               } else if (kind != 127) {
                  label = stringTable[kind - 16 + 495];
               } else {
                  label = "";
               }
            } else {
               label = "";
            }

            String count = stringTable[236];
            String number = new StringBuffer().append(chartRows[row << 1]).toString();
            count = replacePlaceholder(count, number, 1);
            graphics.setColor(0);
            int countWidth = getTextWidth(3, count) + 3;
            // The count badge sits above the row's vertical centre, one font height tall.
            graphics.fillRect(x, rowY + (rowHeight >> 1) - getFontHeight(3), countWidth, getFontHeight(3));
            dialogBounds[0] = x;
            dialogBounds[1] = rowY;
            dialogBounds[2] = countWidth;
            dialogBounds[3] = getFontHeight(3);
            drawTextCentered(3, count, dialogBounds);
            String price;
            if (chartEntries[itemIndex].delta >= 1000) {
               int value = chartEntries[itemIndex].delta;
               price = stringTable[440];
               // Values of 1000 and up are shown in thousands, rounded half up, e.g. 1499 gives 1
               // and 1500 gives 2.
               number = new StringBuffer().append((value + 500) / 1000).toString();
               price = replacePlaceholder(price, number, 1);
            } else {
               int value = chartEntries[itemIndex].delta;
               price = stringTable[471];
               number = new StringBuffer().append(value).toString();
               price = replacePlaceholder(price, number, 1);
               price = replacePlaceholder(price, "", 2);
            }

            // The price column is sized for four digits whatever the actual price is, so labels
            // line up across rows.
            int priceWidth = getTextWidth(4, "9999") + 3;
            int offset = max(priceWidth, countWidth);
            drawText(4, price, x, rowY + rowHeight, 36);
            dialogBounds[0] = x + offset;
            dialogBounds[1] = rowY;
            dialogBounds[2] = width - 23 - offset;
            dialogBounds[3] = rowHeight;
            drawTextMarquee(4, label, dialogBounds, 0, 0, 0, node, false, true);
            drawTextMarquee(8, text, dialogBounds, 0, 4096, 0, node, false, true);
            if (!ready) {
               // Frame 2238 marks an item that is not ready and 2239 marks one that is ready. The
               // kind icon is then drawn over the same spot.
               drawFrame(2238, x + width, rowY + (rowHeight >> 1), 10, 0);
            } else {
               drawFrame(2239, x + width, rowY + (rowHeight >> 1), 10, 0);
            }

            if (icon > -1) {
               drawFrame(icon, x + width, rowY + (rowHeight >> 1), 10, 0);
            }
            break;
         }

      }
   }

   // Name code: template index in the top byte, two 12-bit word indices below it.
   private static String formatItemName(int nameCode) {
      // The template index comes from nameTemplates, which uses a stride of 3 per template, while
      // both word indices are offset by 545 into stringTable. The >>> keeps the top byte unsigned,
      // so it stays in 0..255.
      String name = stringTable[nameTemplates[(nameCode >>> 24) * 3]];
      name = replacePlaceholder(name, stringTable[((nameCode >> 12) & 4095) + 545], 1);
      name = replacePlaceholder(name, stringTable[(nameCode & 4095) + 545], 2);
      return name;
   }

   private static int pickSetBit(int mask) {
      if (mask == 0) {
         return 0;
      } else {
         int bit;
         do {
            // Retries random bit positions until one is set in mask. The zero check above is what
            // keeps this loop finite. With a single set bit it takes about 32 tries on average.
            bit = nextBoundedRandom(32);
         } while((mask & (1 << bit)) == 0);

         return bit;
      }
   }

   private static int readTableValue(int key) {
      for(int index = 0; index < valueRangeTable.length; index += 3) {
         if (valueRangeTable[index] == key) {
            // valueRangeTable is read as triples of key, base and random spread. The first matching key
            // wins, and an absent key yields 0.
            return valueRangeTable[index + 1] + nextBoundedRandom(valueRangeTable[index + 2]);
         }
      }

      return 0;
   }

   private static void setScreen(int mode) {
      eventMode = mode;
      closeMenu();
      initLayoutTables();
      String text;
      if (eventMode == 2) {
         // eventTable holds four ints per event: reward, amount, icon count and duration.
         int reward = eventTable[eventIndex << 2];
         int amount = eventTable[(eventIndex << 2) + 1];
         int duration = eventTable[(eventIndex << 2) + 3];
         // Events 0-2, 3-5 and 6 onward take successive level names from 442, 443 and 444.
         String level = eventIndex >= 6 ? stringTable[444] : (eventIndex >= 3 ? stringTable[443] : stringTable[442]);
         text = replacePlaceholder(stringTable[447], level, 1);
         String number = new StringBuffer().append(duration).toString();
         text = replacePlaceholder(text, number, 2);
         number = new StringBuffer().append(amount).toString();
         text = replacePlaceholder(text, number, 3);
         number = new StringBuffer().append(reward).toString();
         text = replacePlaceholder(text, number, 4);
         openMenu(text, true);
         setRangeDefault();
         actionFlags[20] = 2;
      } else if (eventMode == 3) {
         // With no items, string 449 is shown whatever fadeActive is.
         if (formedBandCount > 0) {
            text = fadeActive ? stringTable[450] : stringTable[448];
         } else {
            text = stringTable[449];
         }

         openMenu(text, true);
         resetRange();
         actionFlags[20] = 2;
      }

      setCampaignSoftKeys();
   }

   private static void setCampaignSoftKeys() {
      resetKeys();
      switch(eventMode) {
      case 0:
      case 1:
         leftSoftKey = 5;
         rightSoftKey = 6;
         break;
      case 2:
         leftSoftKey = 27;
         rightSoftKey = 6;
         break;
      case 3:
         leftSoftKey = 27;
      }

   }

   private static void initLayoutTables() {
      // This is reset so that setCampaignSoftKeys sets it only in mode 0, and the hidden-state step at
      // the end is skipped otherwise.
      gridRootNode = -1;
      clearTable(campaignCellLayout);
      setEntry(campaignCellLayout, 1, 0, 8);
      setEntry(campaignCellLayout, 1, 1, 42);
      setEntry(campaignCellLayout, 1, 2, 14);
      setEntry(campaignCellLayout, 1, 3, 26);
      setEntry(campaignCellLayout, 1, 4, 8);
      setEntry(campaignCellLayout, 0, 0, 8);
      // The column is wide enough for an eight-digit value but never narrower than 58.
      setEntry(campaignCellLayout, 0, 1, max(58, getTextWidth(3, "50000000")));
      setEntry(campaignCellLayout, 0, 2, 8);
      clearTable(campaignGridLayout);
      setEntry(campaignGridLayout, 1, 0, 16);
      setEntry(campaignGridLayout, 1, 1, 23);
      setEntry(campaignGridLayout, 1, 2, 8);
      // Index 3 is read back as the row height set for row 1 above. The same value is reused for
      // the 3 grid rows.
      int rowHeight = campaignCellLayout[3];

      for(int row = 0; row < 3; ++row) {
         setEntry(campaignGridLayout, 1, 3 + (row << 1), 19);
         setEntry(campaignGridLayout, 1, 4 + (row << 1), rowHeight);
      }

      setEntry(campaignGridLayout, 1, 9, 16);
      int columnWidth = campaignCellLayout[2];
      setEntry(campaignGridLayout, 0, 0, 16);
      setEntry(campaignGridLayout, 0, 1, columnWidth);
      setEntry(campaignGridLayout, 0, 2, columnWidth);
      setEntry(campaignGridLayout, 0, 3, columnWidth);
      setEntry(campaignGridLayout, 0, 4, 8);
      setEntry(campaignGridLayout, 0, 5, 116);
      setEntry(campaignGridLayout, 0, 6, 16);
      layoutText(infoText, 116);
      clearTable(bandStatsLayout);
      setEntry(bandStatsLayout, 1, 0, max(50, getFontHeight(3) * 3));
      setEntry(bandStatsLayout, 0, 0, 51);
      setEntry(bandStatsLayout, 0, 1, 18);
      setEntry(bandStatsLayout, 0, 2, getTextWidth(3, "500000"));
      setEntry(bandStatsLayout, 0, 3, 4);
      clearTable(campaignPanelLayout);
      setEntry(campaignPanelLayout, 0, 0, 16);
      setEntry(campaignPanelLayout, 0, 1, columnWidth);
      setEntry(campaignPanelLayout, 0, 2, 8);
      setEntry(campaignPanelLayout, 0, 3, bandStatsLayout[2]);
      setEntry(campaignPanelLayout, 0, 4, 16);
      int totalWidth = 0;

      for(int column = 0; column < 3; ++column) {
         // campaignPanelLayout[6] acts as the base offset of the column widths, and the three columns
         // after it are summed.
         totalWidth += campaignPanelLayout[campaignPanelLayout[6] + (column + 1)];
      }

      // Wrapped text is capped at 235 so it fits within the 240-wide screen.
      int textWidth = min(totalWidth, 235);
      layoutText(campaignPanelText, textWidth);
      setEntry(campaignPanelLayout, 1, 0, 16);
      setEntry(campaignPanelLayout, 1, 1, textHeight(campaignPanelText));
      setEntry(campaignPanelLayout, 1, 2, 8);
      setEntry(campaignPanelLayout, 1, 3, rowHeight);
      setEntry(campaignPanelLayout, 1, 4, 16);
      // If the panel grows wider than the screen, the value column shrinks to fit four digits.
      if (campaignPanelLayout[2] > 240) {
         setEntry(bandStatsLayout, 0, 2, getTextWidth(3, "5000"));
      } else {
         setEntry(bandStatsLayout, 0, 2, getTextWidth(3, "500000"));
      }

      // Centres the panel on the 240x320 screen.
      setPoint(campaignPanelLayout, 240 - campaignPanelLayout[2] >> 1, 320 - campaignPanelLayout[3] >> 1);
      resetNodes();
      int root;
      switch(eventMode) {
      case 0:
         // Leaves room at the bottom for the soft-key bar, at least 26 high.
         root = newNode(1792, 0, 0, 0, 240, 320 - max(getFontHeight(3), 26), false);
         removeNodeFlags(root, 128);

         for(int row = 0; row < 3; ++row) {
            for(int column = 0; column < 3; ++column) {
               layoutCell(campaignGridLayout, drawRect, column + 1, 4 + (row << 1));
               // Grid ids run 1..9 row by row. id 1 gets the first selection.
               int id = 1 + row * 3 + column;
               int entry = newTextNodeInRect(id, root, "", drawRect);
               setValue(entry, 1, 0);
               if (id == 1) {
                  focusById(id);
               }
            }
         }

         setLimitsToChildBounds(root, 0);
         addNodeMask(root, 29568);
         // Records the grid root so drawSelectionList can follow its scroll position.
         gridRootNode = root;
         setLimitsToChildBounds(root, 50);
         addNodeMask(gridRootNode, 29568);
         break;
      case 1:
         layoutCell(campaignPanelLayout, drawRect, 3, 3);
         root = newNodeInRect(10, 0, drawRect, true);
         setValue(root, 1, 1);
         addNodeMask(root, 28672);
         copyRect(bandStatsLayout, drawRect);

         for(int index = 0; index < formedBandCount; ++index) {
            int entry = newTextNodeInRect(index + 20, root, "", drawRect);
            setValue(entry, 1, 0);
            drawRect[1] += drawRect[3];
            if (index == 0) {
               focusById(20);
            }
         }

         setLimitsToChildBounds(root, 0);
         layoutCell(campaignPanelLayout, drawRect, 3, 3);
         // Scroll buttons are added only when the list area is shorter than childrenBottom, placed 11
         // below the area's top.
         if (drawRect[3] < childrenBottom) {
            setValue(root, 7, 1);
            layoutCell(campaignPanelLayout, drawRect, 3, 3);
            drawRect[1] += 11;
            drawRect[3] -= 11;
            buildButtons(root, drawRect, false, 45, 0);
         }
      }

      if (gridRootNode > -1) {
         setEnabled(gridRootNode, true);
      }

      removeNodeMask(0, 29568);
   }

   private static void drawSelectionList() {
      int node = gridRootNode;
      if (node != -1) {
         setPoint(campaignGridLayout, getAnimX(node), getAnimY(node));
      }

      copyRect(campaignGridLayout, drawRect);
      drawNineSliceAt(2155, drawRect);
      layoutCellSpan(campaignGridLayout, drawRect, 1, 1, 5, 1);
      drawUnscaled(2236, drawRect);
      layoutCellSpan(campaignGridLayout, drawRect, 5, 3, 1, 6);
      drawScaled(2225, drawRect, 2048, 0);
      int textX = drawRect[0];
      int textY = drawRect[1] + 68;
      drawWrappedText(infoText, stringTable[infoText[1]], textX, textY, 0);
      int offsetY = 68 + textHeight(infoText);
      drawScaledAt(2235, drawRect, 2048, 0, 0, offsetY);
      offsetY += 14;

      for(int index = 0; index < 4; ++index) {
         drawScaledAt(2224, drawRect, 2048, 0, 0, offsetY);
         offsetY += 49;
      }

      for(int index = 0; index < 3; ++index) {
         layoutCellSpan(campaignGridLayout, drawRect, 1, 3 + (index << 1), 3, 1);
         drawNineSliceAt(38, drawRect);
         drawScaledAt(index + 2221, drawRect, 0, 2048, 4, 0);
         drawTextAt(3, stringTable[index + 442], drawRect, 4096, 2048, -4, 0);
      }

      if (eventMode != 0) {
         for(int row = 0; row < 3; ++row) {
            for(int column = 0; column < 3; ++column) {
               layoutCell(campaignGridLayout, entryRect, column + 1, 4 + (row << 1));
               drawEntry(row * 3 + column, entryRect);
            }
         }
      }

   }

   private static void drawSelectedIcon(int index) {
      drawNineSliceAt(1489, campaignPanelLayout);
      layoutCellSpan(campaignPanelLayout, drawRect, 1, 1, 3, 1);
      String text = stringTable[campaignPanelText[1]];
      // Centres the wrapped text in the region: the leftover space is halved with <<11>>12.
      int textX = drawRect[0] + (drawRect[2] - campaignPanelText[2] << 11 >> 12);
      int textY = drawRect[1] + (drawRect[3] - textHeight(campaignPanelText) << 11 >> 12);
      drawWrappedText(campaignPanelText, text, textX, textY, 2048);
      layoutCell(campaignPanelLayout, drawRect, 1, 3);
      drawNineSliceAt(2262, drawRect);
      drawEntry(eventIndex, drawRect);
   }

   private static void drawStatsPanel(int node, int band, int[] position, boolean highlighted) {
      setPoint(bandStatsLayout, position[0], position[1]);
      int colour = getSlotValue(band, 10);
      int defense = computeDefense(band);
      int total = computeTotal(band);
      int attackValue = computeAttack(band);
      int font = 3;
      if (highlighted) {
         drawHorizontalFrameInRect(2259, bandStatsLayout);
         font = 4;
      }

      layoutCell(bandStatsLayout, drawRect, 0, 0);
      drawUnscaled(2028, drawRect);
      drawUnscaled(colour + 1972, drawRect);
      layoutCell(bandStatsLayout, drawRect, 1, 0);
      int spacing = max(14, getFontHeight(3));
      drawScaledAt(2055, drawRect, 0, 2048, 0, -spacing);
      drawScaledAt(2056, drawRect, 0, 2048, 0, 0);
      drawScaledAt(2058, drawRect, 0, 2048, 0, spacing);
      layoutCell(bandStatsLayout, drawRect, 2, 0);
      int parent = getParent(node);
      int offsetY = sumAbsoluteY(parent, 0);
      int nodeHeight = getHeight(parent);
      drawTextFitted(font, Integer.toString(total), drawRect, 0, 2048, 0, -spacing, 0, offsetY, nodeHeight, true);
      drawTextFitted(font, Integer.toString(defense), drawRect, 0, 2048, 0, 0, 0, offsetY, nodeHeight, true);
      drawTextFitted(font, Integer.toString(attackValue), drawRect, 0, 2048, 0, spacing, 0, offsetY, nodeHeight, true);
   }

   private static void drawEntry(int index, int[] position) {
      // Resets the clip only when gridRootNode is not 0.
      if (gridRootNode != 0) {
         setClipRect(0, 0, 240, 320);
      }

      setPoint(campaignCellLayout, position[0], position[1]);
      layoutCell(campaignCellLayout, drawRect, 1, 1);
      drawUnscaled(index + 2226, drawRect);
      if (eventStates[index] != 0) {
         // An entry's state packs a level in the high 16 bits and a band in the low 16 bits. The
         // cast to short keeps only the band, with sign extension.
         int level = eventStates[index] >> 16;
         short band = (short)eventStates[index];
         int colour = getSlotValue(band, 10);
         // Bar width scales the elapsed levels to the 42-pixel cell over the entry's duration. For
         // example level 5, week 3 and duration 6 give (5-3+1)*42/6 = 21. A duration of zero
         // in eventTable would throw ArithmeticException.
         int barWidth = (level - currentWeek + 1) * 42 / eventTable[(index << 2) + 3];
         // Clips the progress sprite to the bar width, then restores the full-screen clip before
         // the icons are drawn.
         setClipRect(drawRect[0], drawRect[1], barWidth, drawRect[3]);
         drawUnscaled(70, drawRect);
         setClipRect(0, 0, 240, 320);
         drawUnscaled(2239, drawRect);
         drawUnscaled(colour + 2240, drawRect);
      }

      int count = eventTable[(index << 2) + 2];
      layoutCell(campaignCellLayout, drawRect, 1, 2);

      // Icons 14 wide with 6 of overlap, centred in the cell.
      for(int icon = 0; icon < count; ++icon) {
         // Centres the icon strip in the cell: strip width is count*14 - (count-1)*6, e.g. count 3
         // gives 42-12=30, and the leftover space is halved with <<11>>12. Each later icon then
         // steps right by 8, which is 14 wide less the 6 of overlap.
         dialogBounds[0] = drawRect[0]
            + (drawRect[2] - (count * 14 + (count - 1) * -6) << 11 >> 12)
            + (icon << 3);
         dialogBounds[2] = 14;
         dialogBounds[1] = drawRect[1];
         dialogBounds[3] = drawRect[3];
         drawUnscaled(2055, dialogBounds);
      }

      int value = eventTable[index << 2];
      layoutCell(campaignCellLayout, drawRect, 1, 3);
      drawCenteredText(drawRect, value, 3);
   }

   private static int sumMatchingValues(int band) {
      int sum = 0;

      for(int index = 0; index < 9; ++index) {
         // An entry counts only when its state is positive, its low 16 bits equal band and its
         // packed level has not dropped below currentWeek. A state with the top bit set is negative
         // and is never summed.
         if (eventStates[index] > 0 && (short)eventStates[index] == band && currentWeek <= eventStates[index] >> 16) {
            sum += eventTable[(index << 2) + 1];
         }
      }

      return sum;
   }

   private static void resetGameState() {
      score = 0;
      // A new game starts with a budget of 25000.
      money = 25000;
      currentWeek = 0;
      totalScore = 0;

      for(int unit = 0; unit < 100; ++unit) {
         resetUnit(unit);
      }

      int pointCount = valueCurve.length >> 1;

      for(int index = 0; index < 50; ++index) {
         removeUnitsOfType(index);
         buildings[index].state = 1;
         // Spreads the 50 buildings evenly along the curve's points, which are stored as pairs
         // with the x value first.
         int point = pointCount * index / 50;
         buildings[index].baseValue = valueCurve[point << 1];
         // Each building gets a base delay of 12288 plus up to 2047 of random jitter, so they do
         // not all fire at once.
         buildings[index].position = 12288 + nextBoundedRandom(2048);
      }

      updateUnits(21, true);
      updateAllUnits(false);
      moneyEarned = 0;
      totalEarned = 0;
      moneySpent = 0;
      earningCount = 0;
      // -1 marks empty channel slots.
      fillInts(firstHistory, -1);
      fillInts(secondHistory, -1);
      fillInts(thirdHistory, -1);
      firstHistoryCount = 0;
      secondHistoryCount = 0;
      thirdHistoryCount = 0;
      topRankCount = 0;
      eventCount = 0;
      soldCount = 0;
      resetCount = 0;
      optionFlags[4] = 1;
      optionFlags[5] = 1;
      audioOffset = 0;
      // Clears every event's packed level and band, so drawEntry shows no progress bar.
      fillInts(eventStates, 0);
      resetBandRecords();
   }

  private static int[] workInts;
  private static int readOffset = 0;
  private static int writeOffset = 0;
  private static int cursorIndex;
  private static int menuDepth = 0;
  private static ByteArrayOutputStream saveBuffer;
  private static DataOutputStream saveStream;
  private static int currentMode;
  private static int selectedColumn;
  private static int timer;
  private static int blinkTimer;
  private static int viewOffset;
  private static int[] menuParams;
  private static int score;
  private static int money;
  private static int currentWeek;
  private static int totalScore;
  private static int moneyEarned;
  private static int moneySpent;
  private static int[] firstHistory;
  private static int[] secondHistory;
  private static int[] thirdHistory;
  private static short firstHistoryCount;
  private static short secondHistoryCount;
  private static short thirdHistoryCount;
  private static short topRankCount;
  private static short eventCount;
  private static short soldCount;
  private static short resetCount;
  private static int[] slotTotals;
  private static int[] slotFlags;
  private static int[] selectedCards;
  private static int[] sortKeys;
  private static int[] setBits;
  private static int[] valueTable;
  private static int[] matchValues;
  private static int[] auxValues;
  private static int[] slotData;
  private static int[] slotExtra;
  private static int entryIndex;
  private static int[] scheduleEntries;
  private static int[] scheduleData;
  private static int[] scheduleExtra;
  private static short[] spawnTable;
  private static int[] trackedStats;
  private static int[] valueCurve;
  private static int messageIndex;
  private static int[] messageQueue;
  private static int messageCount;
  private static boolean modeOneActive;
  private static int savedCounter;


  /**
   * Field order here is the save format; reading code must follow the same sequence, ending with
   * the fixed marker value.
   */
  private static void saveGame() {
    try {
      saveBuffer = new ByteArrayOutputStream();
      output = new DataOutputStream(saveBuffer);
      output.writeInt(score);
      output.writeInt(money);
      output.writeShort(currentWeek);
      output.writeInt(totalScore);
      output.writeShort(firstHistoryCount);
      output.writeShort(secondHistoryCount);
      output.writeShort(thirdHistoryCount);

      for(int k = 0; k < 10; ++k) {
        output.writeInt(firstHistory[k]);
        output.writeInt(secondHistory[k]);
        output.writeInt(thirdHistory[k]);
      }

      output.writeShort(topRankCount);
      output.writeShort(eventCount);
      output.writeShort(soldCount);
      output.writeShort(resetCount);

      for(int unit = 0; unit < 100; ++unit) {
        output.writeByte(chartEntries[unit].kind);
        output.writeByte(chartEntries[unit].state);
        output.writeInt(chartEntries[unit].key);
        output.writeInt(chartEntries[unit].startValue);
        output.writeInt(chartEntries[unit].peakValue);
        output.writeInt(chartEntries[unit].endValue);
        // Each time is truncated to 8 bits when packed, so all four must stay within 0..255 or
        // they spill into the neighbouring field; addChartEntry keeps rise and fall at 1..5 and hold
        // at 2..10.
        int packedTimes = chartEntries[unit].riseTime << 24 | chartEntries[unit].holdTime << 16 | chartEntries[unit].fallTime << 8 | chartEntries[unit].elapsed;
        output.writeInt(packedTimes);
        output.writeInt(chartEntries[unit].lag1);
        output.writeInt(chartEntries[unit].lag2);
        output.writeInt(chartEntries[unit].lag3);
        output.writeInt(chartEntries[unit].lag4);
        output.writeInt(chartEntries[unit].lag5);
        output.writeByte(chartEntries[unit].rank);
        output.writeInt(chartEntries[unit].totalValue);
        output.writeBoolean(chartEntries[unit].scored);
        output.writeInt(chartEntries[unit].slotId);
      }

      for(int slot = 0; slot < 50; ++slot) {
        output.writeInt(buildings[slot].unitType);
        output.writeInt(buildings[slot].baseValue);
        output.writeInt(buildings[slot].position);
      }

      for(int k = 0; k < eventStates.length; ++k) {
        output.writeInt(eventStates[k]);
      }

      output.writeInt(savedCounter);
      saveState();
      // Written last so a truncated record can be detected on load.
      output.writeInt(16440237);
      byte[] data = saveBuffer.toByteArray();
      saveBuffer = null;
      output = null;
      // Any exception leaves the previous record untouched; options are still saved below.
      writeRecord("stf", data);
    } catch (Exception e) {
    }

    saveOptions();
  }

  private static boolean spendBudget(int amount) {
    // Spending never fails, so money may go negative.
    moneySpent += amount;
    money -= amount;
    return true;
  }

  private static void addIncome(int amount, boolean excludeFromEarned) {
    // With excludeFromEarned set, the amount adds to money without counting in moneyEarned.
    if(!excludeFromEarned) {
      moneyEarned += amount;
    }

    money += amount;
  }

  private static void addPoints(int points) {
    // Score is held at 0 or above, while totalScore takes the raw points including negatives.
    score = clamp(score + points, 0, Integer.MAX_VALUE);
    totalScore += points;
  }

  private static void addDefaultBonus() {
    addPoints(500);
  }

  private static int pickSongTitle(int mode) {
    int spawnId;
    boolean unique;
    do {
      int row = nextBoundedRandom(nameTemplates.length / 3);
      int base = row * 3;
      int first = readTableValue(pickSetBit(nameTemplates[base + 1])) - 545;
      int second;
      // The second pick is redrawn until it differs from the first.
      do {
        second = readTableValue(pickSetBit(nameTemplates[base + 2])) - 545;
      } while(first == second);

      // The spawn id packs the table row in the top byte and the two picked values in two 12-bit
      // fields; values below 545 are stored as 0.
      spawnId = row << 24 | max(0, first) << 12 | max(0, second);
      unique = true;
      // Mode 2 rejects ids already in the schedule entries, mode 1 rejects ids held by a live
      // unit; any other mode accepts the first draw.
      if(mode == 2) {
        for(int entry = 0; entry < formedBandCount; ++entry) {
          for(int k = 0; k < writtenSongs.length; k += 3) {
            unique &= writtenSongs[k + 1] != entry || writtenSongs[k] != spawnId;
          }
        }
      } else if(mode == 1) {
        for(int unit = 0; unit < 100; ++unit) {
          unique &= chartEntries[unit].kind == 127 || chartEntries[unit].key != spawnId;
        }
      }
    } while(!unique);

    return spawnId;
  }

  private static void pushHistory(int channel, int value) {
    if(channel == 0) {
      // Each channel is a ring of the last 10 values, overwritten oldest first once the count
      // passes 10.
      firstHistory[firstHistoryCount % 10] = value;
      ++firstHistoryCount;
    } else if(channel == 1) {
      secondHistory[secondHistoryCount % 10] = value;
      ++secondHistoryCount;
    } else if(channel == 2) {
      thirdHistory[thirdHistoryCount % 10] = value;
      ++thirdHistoryCount;
    }

  }

  private static String averageHistory(int channel) {
    int sum = 0;
    int samples = 0;

    for(int k = 0; k < 10; ++k) {
      if(channel == 0) {
        if(firstHistory[k] > 0) {
          sum += firstHistory[k];
          ++samples;
        }
      } else if(channel == 1) {
        if(secondHistory[k] > 0) {
          sum += secondHistory[k];
          ++samples;
        }
      } else if(channel == 2 && thirdHistory[k] > 0) {
        sum += thirdHistory[k];
        ++samples;
      }
    }

    // Only positive samples count; with none, 0 is formatted instead of dividing by zero.
    if(samples == 0) {
      return formatDecimal(0);
    } else {
      // Integer average first, then times 5, e.g. samples 7 and 8 give 7*5 = 35.
      return formatDecimal(sum / samples * 5);
    }
  }

  private static void resetUnit(int idx) {
    // Kind 127 marks an empty unit entry throughout this class.
    chartEntries[idx].kind = 127;
    chartEntries[idx].state = 0;
    chartEntries[idx].key = 0;
    chartEntries[idx].startValue = 0;
    chartEntries[idx].peakValue = 0;
    chartEntries[idx].endValue = 0;
    chartEntries[idx].riseTime = 0;
    chartEntries[idx].holdTime = 0;
    chartEntries[idx].fallTime = 0;
    chartEntries[idx].elapsed = 0;
    chartEntries[idx].lag1 = 0;
    chartEntries[idx].lag2 = 0;
    chartEntries[idx].lag3 = 0;
    chartEntries[idx].lag4 = 0;
    chartEntries[idx].lag5 = 0;
    chartEntries[idx].delta = 0;
    chartEntries[idx].rank = 0;
    chartEntries[idx].prevRank = 0;
    chartEntries[idx].totalValue = 0;
    chartEntries[idx].scored = false;
    chartEntries[idx].slotId = -1;
  }

  private static void removeUnitsOfType(int type) {
    for(int unit = 0; unit < 100; ++unit) {
      // Kinds 16 and up belong to building slot kind-16.
      if(chartEntries[unit].kind == type + 16) {
        resetUnit(unit);
      }
    }

  }

  /**
   * Callers using the result as an index into buildings need at least one slot without a unit.
   */
  private static int findFreeSlot() {
    // Starts at a random slot and probes forward with wrap-around, so all 50 slots are tried once;
    // -1 means every slot already has a unit.
    int slot = nextBoundedRandom(50);

    for(int attempt = 0; attempt < 50; ++attempt) {
      int found = 0;

      for(int unit = 0; unit < 100; ++unit) {
        if(chartEntries[unit].kind == slot + 16) {
          ++found;
          break;
        }
      }

      if(found == 0) {
        return slot;
      }

      slot = (slot + 1) % 50;
    }

    return -1;
  }

  private static int addChartEntry(int unitType, int key, int lane, int valueScale, int slotId) {
    // Lane is a 12-bit fixed-point position; with lane clamped to 4096..20480 by the caller,
    // (lane*5+2048)>>12 rounds to 5..25, and the clamp then holds the duration at 1..5.
    int duration = clamp(lane * 5 + 2048 >> 12, 1, 5);
    if(valueScale < 0) {
      valueScale = 256;
    }

    int baseValue = unitType >= 16?buildings[unitType - 16].baseValue : computeTotal(unitType);
    int curveValue;
    // valueCurve holds (threshold, value) pairs in descending threshold order; values above the
    // first threshold scale linearly from the first pair instead.
    if(baseValue <= valueCurve[0]) {
      // walk the (threshold, value) pairs and interpolate between neighbours
      int length = valueCurve.length;
      int k = 2;
      while(true) {
        if(k >= length) {
          curveValue = valueCurve[length - 1];
          break;
        }
        int threshold = valueCurve[k];
        if(baseValue >= threshold) {
          int previousThreshold = valueCurve[k - 2];
          int nextValue = valueCurve[k + 1];
          // Linear interpolation between this pair and the previous one, e.g. thresholds 1000 and
          // 500, baseValue 750, gives the midpoint of the two values.
          curveValue = nextValue + (valueCurve[k - 1] - nextValue) * (baseValue - threshold) / (previousThreshold - threshold);
          break;
        }
        k += 2;
      }
    } else {
      // Both operands are shifted down by 8 bits first so the product stays within int range for
      // large base values.
      curveValue = valueCurve[1] * (baseValue >> 8) / (valueCurve[0] >> 8);
    }

    // valueScale is an 8.8 fixed-point factor: 256 leaves the curve value unchanged, 156..355 from
    // updateUnits gives about 0.6x to 1.4x.
    int scaled = curveValue * valueScale >> 8;
    // Random 205..307 times 217..317, shifted by 8, gives a peak factor of roughly 174..380, so
    // the peak is about 0.7x to 1.5x of the scaled value.
    int peakFactor = (307 - nextBoundedRandom(102)) * (192 + duration * 25) >> 8;
    // 51/256 and 102/256 set the start and end levels at about 20% and 40% of the scaled value.
    int startValue = scaled * 51 >> 8;
    int peakValue = peakFactor * scaled >> 8;
    int endValue = scaled * 102 >> 8;
    int holdTime = duration << 1;

    int slot = -1;
    // Takes the first free entry; if all 100 are in use slot stays -1 and the writes below throw.
    for(int unit = 0; unit < 100; ++unit) {
      if(chartEntries[unit].kind == 127) {
        resetUnit(unit);
        slot = unit;
        break;
      }
    }

    resetUnit(slot);
    chartEntries[slot].kind = (byte)unitType;
    chartEntries[slot].state = 1;
    chartEntries[slot].key = key;
    chartEntries[slot].startValue = startValue;
    chartEntries[slot].peakValue = peakValue;
    chartEntries[slot].endValue = endValue;
    chartEntries[slot].riseTime = (byte)duration;
    chartEntries[slot].holdTime = (byte)holdTime;
    chartEntries[slot].fallTime = (byte)duration;
    chartEntries[slot].slotId = slotId;
    return slot;
  }

  private static void updateUnits(int mode, boolean useRandomPos) {
    int active = 0;

    for(int unit = 0; unit < 100; ++unit) {
      byte kind = chartEntries[unit].kind;
      if(kind != 127 && chartEntries[unit].state == 1) {
        // A unit stays alive while it is still inside its rise+hold+fall span; units of kind 16
        // and up also need a non-zero last delta.
        if((chartEntries[unit].delta != 0 || kind < 16) && chartEntries[unit].elapsed < chartEntries[unit].riseTime + chartEntries[unit].holdTime + chartEntries[unit].fallTime) {
          ++active;
        } else {
          resetUnit(unit);
          if(kind >= 16) {
            int remaining = 0;

            for(int other = 0; other < 100; ++other) {
              if(chartEntries[other].kind == kind) {
                ++remaining;
              }
            }

            if(remaining == 0) {
              removeUnitsOfType(kind - 16);
            }
          }
        }
      }
    }

    // Tops the field back up to 21 active units each update.
    for(int count = active; count < 21; ++count) {
      int slot = findFreeSlot();
      int valueScale = 156 + nextBoundedRandom(200);
      int offset = -4096 + nextBoundedRandom(12288);
      // Spawns are scattered up to one unit behind and two ahead of the building position, then
      // held to the 4096..20480 lane range.
      int lane = clamp(buildings[slot].position + offset, 4096, 20480);
      int unit = addChartEntry(slot + 16, pickSongTitle(1), lane, valueScale, -1);
      // Fast-forwarding a random number of steps makes fresh units appear at different points of
      // their curve.
      if(useRandomPos) {
        int steps = nextBoundedRandom(chartEntries[unit].riseTime + chartEntries[unit].holdTime + chartEntries[unit].fallTime);

        for(int step = 0; step < steps; ++step) {
          moveUnit(unit, true, 0);
        }
      }
    }

  }

  private static int moveUnit(int idx, boolean applyMovement, int keyIndex) {
    if(chartEntries[idx].kind != 127) {
      int value = 0;
      byte elapsed = chartEntries[idx].elapsed;
      if(elapsed < chartEntries[idx].riseTime + chartEntries[idx].holdTime + chartEntries[idx].fallTime) {
        int bonus = 0;
        if(chartEntries[idx].kind < 16) {
          int matched = sumMatchingValues(chartEntries[idx].kind);

          for(int k = 2; k < valueCurve.length; k += 2) {
            if(matched < valueCurve[k - 2] && matched > valueCurve[k]) {
              bonus = valueCurve[k + 1];
              break;
            }
          }
        }

        // rise, hold and fall phases follow the sine table
        int level;
        byte step = chartEntries[idx].elapsed;
        if(step < chartEntries[idx].riseTime) {
          // riseTime and holdTime are at least 1 for spawned units, so these divisions never
          // divide by zero.
          level = ((chartEntries[idx].peakValue - chartEntries[idx].startValue) * sineTable[step * 1024 / chartEntries[idx].riseTime >> 3 & 511] >> 12) + chartEntries[idx].startValue;
        } else {
          int holdStep = step - chartEntries[idx].riseTime;
          if(holdStep < chartEntries[idx].holdTime) {
            level = ((chartEntries[idx].peakValue - chartEntries[idx].endValue) * sineTable[1024 + holdStep * 1024 / chartEntries[idx].holdTime >> 3 & 511] >> 12) + chartEntries[idx].endValue;
          } else {
            int fallStep = holdStep - chartEntries[idx].holdTime;
            level = chartEntries[idx].endValue * (4096 + sineTable[2048 + fallStep * 1024 / chartEntries[idx].fallTime >> 3 & 511]) >> 12;
          }
        }

        // Level is floored at 1 so every live unit has a positive value before bonus and the
        // delayed lag1 contribution.
        value = max(1, level) + bonus + chartEntries[idx].lag1;
        if(applyMovement) {
          chartEntries[idx].elapsed = (byte)(elapsed + 1);
          chartEntries[idx].totalValue += value;
          // The lag fields form a five-step delay line: a value placed in lag5 is added four steps
          // later through lag1.
          chartEntries[idx].lag1 = chartEntries[idx].lag2;
          chartEntries[idx].lag2 = chartEntries[idx].lag3;
          chartEntries[idx].lag3 = chartEntries[idx].lag4;
          chartEntries[idx].lag4 = chartEntries[idx].lag5;
          chartEntries[idx].lag5 = 0;
        }
      }

      chartEntries[idx].delta = value;
      chartEntries[idx].prevRank = chartEntries[idx].rank;
      chartEntries[idx].rank = 0;
      // larger values give smaller keys and sort first; the unit index sits in the low 9 bits
      sortKeys[keyIndex++] = 1048575 - value << 9 | idx;
    }

    return keyIndex;
  }

  private static void updateAllUnits(boolean applyMovement) {
    // Clearing the keys matters because sortRange only covers the entries written this pass.
    fillInts(sortKeys, 0);
    int keyCount = 0;

    for(int unit = 0; unit < 100; ++unit) {
      keyCount = moveUnit(unit, applyMovement, keyCount);
    }

    // keyCount can be 0, giving the range 0..-1.
    sortRange(sortKeys, 0, keyCount - 1);
    int rank = 0;

    for(int k = 0; k < keyCount; ++k) {
      int unit = sortKeys[k] & 511;
      ++rank;
      chartEntries[unit].rank = (byte)rank;
      // topRankCount counts each unit at most once, and only units created with a slot id.
      if(chartEntries[unit].rank == 1 && !chartEntries[unit].scored && chartEntries[unit].slotId > -1) {
        chartEntries[unit].scored = true;
        ++topRankCount;
      }

      // prevRank ends as old rank minus new rank, so a positive value means the unit climbed;
      // units on their first step report 0.
      chartEntries[unit].prevRank -= chartEntries[unit].rank;
      if(chartEntries[unit].elapsed == 0) {
        chartEntries[unit].prevRank = 0;
      }
    }

  }

  private static void enterMessageScreen() {
    resetNodes();
    screenState = 27;
    showNextMessage();
    playSound(34, 1, 1);
  }

  private static void openMessageScreen() {
    pushEntry(2013);
    resetNodes();
    screenState = 27;
  }

  private static void handleMessageKey(int key) {
    boolean skipAll = key == 4;
    // Key 4 skips the rest of the queue; otherwise messages are shown one per call until the queue
    // is used up.
    if(messageIndex < messageCount && !skipAll) {
      showNextMessage();
    } else {
      messageCount = 0;
      messageIndex = 0;
      fillInts(messageQueue, 0);
      popEntry();
      modeOneActive = false;
      if(1 == currentMode) {
        modeOneActive = true;
      }

    }
  }

  private static void showNextMessage() {
    closeMenu();
    // messageQueue holds triples of slot, type and parameter.
    int slot = messageQueue[messageIndex * 3];
    int type = messageQueue[messageIndex * 3 + 1];
    String template;
    // Message type picks the text block: 1..12 built labels, 13..14, 15..18, 19..23, and 24 onward
    // map into separate ranges of texts.
    if(type >= 1 && type <= 12) {
      template = getAchievementText(type, 0);
      spawnSmoke(120, 160, 100, 50, 1300);
    } else if(type >= 15 && type <= 18) {
      template = stringTable[type + 263 - 15];
    } else if(type >= 19 && type < 24) {
      template = stringTable[type + 267 - 19];
    } else if(type >= 13 && type <= 14) {
      template = stringTable[type + 261 - 13];
    } else {
      template = stringTable[type + 272 - 24];
    }

    int slotValue = getSlotValue(slot, 0);
    String message;
    if(type >= 15 && type <= 18) {
      message = replacePlaceholder(template, stringTable[54 + messageQueue[messageIndex * 3 + 2] - 1], 1);
    } else {
      message = replacePlaceholder(template, stringTable[slotValue + 278], 1);
    }

    openMenu(message, true);
    actionFlags[20] = 2;
    setMenuBounds(180, 180, 200, 250);
    resetRange();
    ++messageIndex;
    if(type >= 1 && type <= 12) {
      // trophyLevels has one entry per type 1..12; only levels 2, 3 and 5 award points.
      int level = trophyLevels[type - 1];
      switch(level) {
      case 2:
        addPoints(500);
        return;
      case 3:
        addPoints(1000);
        return;
      case 5:
        addPoints(2000);
        return;
      default:
        return;
      }
    } else if(type == 13) {
      int total = computeTotal(slot);
      // Selling a slot costs a tenth of its total.
      spendBudget(total / 10);
      ++soldCount;
      removeSlot(slot);
    } else if(type == 14) {
      ++resetCount;
      money = 20000;
      formedBandCount = 0;
      currentBand = 0;
      // Each slot record is 19 ints; fields 0 and 10 are reset to -1 as their empty marker.
      fillInts(bandRecords, 0);

      for(int k = 0; k < 5; ++k) {
        bandRecords[k * 19 + 0] = -1;
        bandRecords[k * 19 + 10] = -1;
      }

      fillInts(itemFlags, 0);
      fillInts(writtenSongs, -1);
      fillInts(releaseSongs, 0);
      fillInts(releaseTable, 0);
      fillInts(eventStates, 0);
    } else if(type == 16) {
      bandRecords[slot * 19 + 11] = 7;
    } else if(type == 17) {
      bandRecords[slot * 19 + 11] = 6;
    } else if(type == 15) {
      money = money;
    }

  }

  private static boolean checkTopTenAchievement() {
    for(int unit = 0; unit < 100; ++unit) {
      // Each trySend helper queues the event for the first qualifying unit of kind below 16 only,
      // sets the matching flag bit, and returns true; false means no unit qualified.
      if(chartEntries[unit].kind < 16 && chartEntries[unit].rank <= 10) {
        queueEvent(3, chartEntries[unit].kind, getSelectedCard(chartEntries[unit].kind), -1);
        setAchievementBit(3);
        return true;
      }
    }

    return false;
  }

  private static boolean checkNumberOneAchievement() {
    for(int unit = 0; unit < 100; ++unit) {
      if(chartEntries[unit].kind < 16 && chartEntries[unit].rank == 1) {
        queueEvent(7, chartEntries[unit].kind, getSelectedCard(chartEntries[unit].kind), -1);
        setAchievementBit(7);
        return true;
      }
    }

    return false;
  }

  private static boolean checkSoloTopTenAchievement() {
    for(int unit = 0; unit < 100; ++unit) {
      if(chartEntries[unit].kind < 16 && chartEntries[unit].rank <= 10 && findEmptySlot(chartEntries[unit].kind) == 1) {
        queueEvent(5, chartEntries[unit].kind, getSelectedCard(chartEntries[unit].kind), -1);
        setAchievementBit(5);
        return true;
      }
    }

    return false;
  }

  private static boolean checkCardTraitTopTenAchievement() {
    for(int unit = 0; unit < 100; ++unit) {
      if(chartEntries[unit].kind < 16 && chartEntries[unit].rank <= 10) {
        byte kind = chartEntries[unit].kind;
        int matches = 0;
        boolean qualifies = true;

        for(int slot = 0; slot < 5; ++slot) {
          int field = getSlotField(kind, slot, 15);
          // Any field of 0 disqualifies the kind; other non-1 values are simply not counted.
          if(field == 1) {
            ++matches;
          } else if(field == 0) {
            qualifies = false;
            break;
          }
        }

        if(qualifies && matches >= 3) {
          queueEvent(4, chartEntries[unit].kind, getSelectedCard(chartEntries[unit].kind), -1);
          setAchievementBit(4);
          return true;
        }
      }
    }

    return false;
  }

  private static boolean checkFirstYearNumberOneAchievement() {
    for(int unit = 0; unit < 100; ++unit) {
      if(chartEntries[unit].kind < 16 && chartEntries[unit].rank == 1 && getSlotValue(chartEntries[unit].kind, 13) < 52) {
        queueEvent(6, chartEntries[unit].kind, getSelectedCard(chartEntries[unit].kind), -1);
        setAchievementBit(6);
        return true;
      }
    }

    return false;
  }

  private static boolean checkTopTwentyAchievement() {
    for(int unit = 0; unit < 100; ++unit) {
      if(chartEntries[unit].kind < 16 && chartEntries[unit].rank <= 20) {
        queueEvent(2, chartEntries[unit].kind, getSelectedCard(chartEntries[unit].kind), -1);
        setAchievementBit(2);
        return true;
      }
    }

    return false;
  }

  private static boolean checkFirstEntryNumberOneAchievement() {
    for(int unit = 0; unit < 100; ++unit) {
      if(chartEntries[unit].kind < 16 && chartEntries[unit].rank == 1) {
        int base = chartEntries[unit].kind * 19;
        if(bandRecords[base + 17] == chartEntries[unit].key && bandRecords[base + 18] == chartEntries[unit].slotId) {
          queueEvent(8, chartEntries[unit].kind, getSelectedCard(chartEntries[unit].kind), -1);
          setAchievementBit(8);
          return true;
        }
      }
    }

    return false;
  }

  private static boolean checkCard20NumberOneAchievement() {
    for(int unit = 0; unit < 100; ++unit) {
      if(chartEntries[unit].kind < 16 && chartEntries[unit].rank == 1 && getSelectedCard(chartEntries[unit].kind) == 20) {
        queueEvent(11, chartEntries[unit].kind, getSelectedCard(chartEntries[unit].kind), -1);
        setAchievementBit(11);
        return true;
      }
    }

    return false;
  }

  private static boolean checkHighDefenseNumberOneAchievement() {
    for(int unit = 0; unit < 100; ++unit) {
      if(chartEntries[unit].kind < 16 && chartEntries[unit].rank == 1 && computeDefense(chartEntries[unit].kind) > 80) {
        queueEvent(9, chartEntries[unit].kind, getSelectedCard(chartEntries[unit].kind), -1);
        setAchievementBit(9);
        return true;
      }
    }

    return false;
  }



    private static boolean paused1 = false;
    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    // Appends zero entries to the node's item list, then stores the value at the given index.
    private static void setValue(int id, int index, int value) {
        // A negative index skips the growth loop. The store below then throws
        // ArrayIndexOutOfBoundsException.
        if (index >= 0) {
            // The loop runs index + 1 times regardless of the current itemCount. A write to slot 3
            // appends four zeros, even if slots already exist.
            for (int i = 0; i <= index; i++) {
                if (nodes[findNodeIndex(id)].types == null || nodes[findNodeIndex(id)].typeCount >= nodes[findNodeIndex(id)].types.length) {
                    nodes[findNodeIndex(id)].types = growIntArray(nodes[findNodeIndex(id)].types);
                }
                nodes[findNodeIndex(id)].types[nodes[findNodeIndex(id)].typeCount] = 0;
                nodes[findNodeIndex(id)].typeCount++;
            }
        }
        nodes[findNodeIndex(id)].types[index] = value;
    }

    private static int getValue(int id, int index) {
        return nodes[findNodeIndex(id)].types[index];
    }

    private static void drawNodeTree(UiNode node) {
        if ((node.flags & 1) != 0) {
            int savedClipX = clipX;
            int savedClipY = clipY;
            int savedClipWidth = clipWidth;
            int savedClipHeight = clipHeight;
            int originX = sumAbsoluteX(node.id, 0);
            int originY = sumAbsoluteY(node.id, 0);
            if ((node.flags & 64) != 0) {
                drawUiNode(node.id, node.types, 0, originX, originY, node.width, node.height);
            }
            int w = node.width + 1;
            int h = node.height + 1;
            // Children are clipped to the intersection of this node's area and the current clip.
            int left = originX;
            int top = originY;
            int rightEdge = originX + w;
            int bottomEdge = originY + h;
            int clipRight = clipX + clipWidth;
            int clipBottom = clipY + clipHeight;
            if (originX < clipX) {
                left = clipX;
            }
            if (rightEdge > clipRight) {
                rightEdge = clipRight;
            }
            if (originY < clipY) {
                top = clipY;
            }
            if (bottomEdge > clipBottom) {
                bottomEdge = clipBottom;
            }
            // The width or height can go negative when there is no overlap.
            setClipRect(left, top, rightEdge - left, bottomEdge - top);
            // Children are drawn last to first, so index 0 ends up on top.
            for (int k = node.childCount - 1; k >= 0; k--) {
                drawNodeTree(nodes[childSlot(node, k)]);
            }
            setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            if ((node.flags & 64) != 0) {
                drawUiNode(node.id, node.types, 1, originX, originY, node.width, node.height);
            }
        }
    }

    // Removes the first node whose timer has run out.
    private static void removeExpiredNode() {
        // This scans the 250 slots starting at slot 0. A nextTime of -1 means no timer and -2
        // means expire immediately. At most one node is removed per call.
        int index = 0;
        int id = nodes[0].id;
        while (index < 250) {
            UiNode node;
            if (!nodes[index].free && (node = nodes[findNodeIndex(id)]).nextTime != -1) {
                if (elapsedTicks - node.nextTime >= node.interval || node.nextTime == -2) {
                    removeNode(node.id, false);
                    return;
                }
            }
            index++;
            id = nodes[index % 250].id;
        }
    }

    private static void updateFlags(UiNode node) {
        // Expired nodes are removed both before and after the subtree walk. If this node itself
        // was removed, its flags and children are skipped.
        removeExpiredNode();
        if (node.free) {
            return;
        }
        if (node.transform != null) {
            int movingX = 0;
            if ((getVelocityX(node.id) < 0 ? -getVelocityX(node.id) : getVelocityX(node.id)) >= 64 || getState(node.id) == 3) {
                movingX = 1;
            }
            int movingY = 0;
            if ((getVelocityY(node.id) < 0 ? -getVelocityY(node.id) : getVelocityY(node.id)) >= 64 || getState(node.id) == 3) {
                movingY = 1;
            }
            int isMoving = 0;
            if (movingX != 0 || movingY != 0) {
                isMoving = 1;
            }
            int wasMoving = 0;
            if ((node.flagBits & 1) != 0) {
                wasMoving = 1;
            }
            // Event 8388608 fires once, on the frame a node goes from moving to still. Bit 1 of
            // flagBits remembers the previous frame's moving state.
            if (isMoving == 0 && wasMoving != 0) {
                fireNodeEvent(node.id, 8388608);
            }
            node.flagBits &= ~1;
            if (isMoving != 0) {
                node.flagBits |= 1;
            }
        }
        for (int i = 0; i < node.childCount; i++) {
            updateFlags(nodes[childSlot(node, i)]);
        }
        removeExpiredNode();
    }

    private static void computeBounds(int id) {
        // This computes the union of the children's rectangles into childrenLeft/childrenTop (minimum
        // left/top) and childrenRight/childrenBottom (maximum right/bottom). With no children they stay at
        // MAX_VALUE and MIN_VALUE.
        childrenLeft = Integer.MAX_VALUE;
        childrenTop = Integer.MAX_VALUE;
        childrenRight = Integer.MIN_VALUE;
        childrenBottom = Integer.MIN_VALUE;
        UiNode node = nodes[findNodeIndex(id)];
        for (int i = 0; i < node.childCount; i++) {
            UiNode child = nodes[findNodeIndex(node.children[i])];
            if (childrenLeft > child.x) {
                childrenLeft = child.x;
            }
            if (childrenTop > child.y) {
                childrenTop = child.y;
            }
            if (childrenRight < child.x + child.width) {
                childrenRight = child.x + child.width;
            }
            if (childrenBottom < child.y + child.height) {
                childrenBottom = child.y + child.height;
            }
        }
    }

    private static void drawRoot() {
        drawNodeTree(nodes[0]);
    }

    private static int newNode(int parentId, int index, int left, int top, int width, int height, boolean hasItems) {
        UiNode node;
        (node = createNode(parentId, index)).x = left;
        node.y = top;
        node.width = width;
        node.height = height;
        if (hasItems) {
            node.flags |= 64;
        }
        return node.id;
    }

    private static int newTextNode(int parentId, int index, String text, int left, int top, int width, int height) {
        int id;
        // A text node always has item painting enabled (flag 64) and is marked with flag 128.
        setNodeName(id = newNode(parentId, index, left, top, width, height, true), text);
        addNodeFlags(id, 128);
        return id;
    }

    private static boolean isSpecialType(int id) {
        int state = getState(id);
        boolean result = false;
        if (state == 5 || state == 4) {
            result = true;
        }
        return result;
    }

    private static void setLimits(int id, int minX, int minY, int maxX, int maxY) {
        UiNode node;
        // Limits take whole units. updatePhysics shifts them into fixed point.
        ensureTransform(node = nodes[findNodeIndex(id)]);
        node.transform[8] = maxX;
        node.transform[10] = maxY;
        node.transform[9] = minX;
        node.transform[11] = minY;
    }

    private static boolean isValid(int id) {
        boolean result = false;
        if (findNodeIndex(id) != -1) {
            result = true;
        }
        return result;
    }

    private static int getFocusMode() {
        return nodeFocusMode;
    }

    // Attribute ids with bit 0x8000 set are read and written as whole units (7 fractional bits).
    private static void setAttribute(int id, int attr, int value) {
        if ((attr & 0x8000) != 0) {
            attr &= ~0x8000;
            // Shifting left by 7 converts whole units to fixed point. For example, 5 becomes 640.
            value <<= 7;
        }
        ensureTransform(nodes[findNodeIndex(id)]);
        nodes[findNodeIndex(id)].transform[attr] = value;
    }

    private static int getAttribute(int id, int attr) {
        ensureTransform(nodes[findNodeIndex(id)]);
        if ((attr & 0x8000) != 0) {
            // The arithmetic shift rounds toward negative infinity. For example, -1 reads back as
            // -1.
            return nodes[findNodeIndex(id)].transform[attr & ~0x8000] >> 7;
        }
        return nodes[findNodeIndex(id)].transform[attr];
    }

    private static int offsetY(UiNode node, int pos) {
        int result = 0;
        if (node.transform != null) {
            int lowY = node.transform[11];
            int highY = node.transform[10];
            // The bounds are in whole units, so they are shifted into 7-bit fixed point.
            // Integer.MIN_VALUE and Integer.MAX_VALUE mean unbounded and disable the check. The
            // return value is the signed distance back inside the bounds, or 0 when inside.
            if (pos < lowY << 7 && lowY != Integer.MIN_VALUE) {
                result = (lowY << 7) - pos;
            }
            if (pos > highY << 7 && highY != Integer.MAX_VALUE) {
                result = (highY << 7) - pos;
            }
        }
        return result;
    }

    private static int offsetX(UiNode node, int pos) {
        int result = 0;
        if (node.transform != null) {
            int lowX = node.transform[9];
            int highX = node.transform[8];
            // This is the same rule as offsetY, applied to transform[9] (min) and transform[8] (max).
            if (pos < lowX << 7 && lowX != Integer.MIN_VALUE) {
                result = (lowX << 7) - pos;
            }
            if (pos > highX << 7 && highX != Integer.MAX_VALUE) {
                result = (highX << 7) - pos;
            }
        }
        return result;
    }

    private static boolean hasChild(int id, int childId) {
        int index = 0;
        // Since the scan starts at index 0, the modulo only wraps back to children[0] after the
        // last child. Each child is compared once.
        int child = nodes[findNodeIndex(id)].childCount > 0 ? nodes[findNodeIndex(id)].children[0] : -1;
        while (index < nodes[findNodeIndex(id)].childCount) {
            if (child == childId) {
                return true;
            }
            int[] children = nodes[findNodeIndex(id)].children;
            index++;
            child = children[index % nodes[findNodeIndex(id)].childCount];
        }
        return false;
    }

    private static void setTarget(int id, int x, int y) {
        UiNode node = nodes[findNodeIndex(id)];
        if (x != Integer.MIN_VALUE) {
            // The target is clamped to the whole-unit bounds before being stored as fixed point.
            // Integer.MIN_VALUE leaves that axis unchanged.
            if (x < node.transform[9]) {
                x = node.transform[9];
            }
            if (x > node.transform[8]) {
                x = node.transform[8];
            }
            node.transform[28] = x << 7;
        }
        if (y != Integer.MIN_VALUE) {
            if (y < node.transform[11]) {
                y = node.transform[11];
            }
            if (y > node.transform[10]) {
                y = node.transform[10];
            }
            node.transform[29] = y << 7;
        }
    }

    private static int getProgress(int id) {
        UiNode node;
        int value = (node = nodes[findNodeIndex(id)]).transform[27];
        switch (node.transform[21]) {
            case 1:
                return value;
            case 2:
            case 3:
                // In grid modes transform[27] holds a position, so dividing by the span gives a cell
                // index. For example, 96 / 32 = 3. A span below one whole unit makes this divide
                // by zero.
                return value / (node.transform[24] >> 7);
            default:
                return 0;
        }
    }

    // Fixed-point (7 fractional bits) movement step for a node, including snapping, then its children.
    private static void updatePhysics(UiNode node) {
        if (node.transform != null) {
            int posX = node.transform[0];
            int posY = node.transform[1];
            int targetX = node.transform[6];
            int targetY = node.transform[7];
            int baseX = node.transform[4];
            int baseY = node.transform[5];
            int minX = node.transform[9];
            int maxX = node.transform[8];
            int minY = node.transform[11];
            int maxY = node.transform[10];
            int prevX = node.transform[2];
            int prevY = node.transform[3];
            int setX = node.transform[28];
            int setY = node.transform[29];
            int mulX = node.transform[12];
            int mulY = node.transform[13];
            int mulOffX = node.transform[14];
            int mulOffY = node.transform[15];
            int frictionX = node.transform[16];
            int frictionY = node.transform[17];
            int dampFactor = node.transform[18];
            int accelX = node.transform[22];
            int accelY = node.transform[23];
            int snapTarget = node.transform[27];
            int anchorX = node.transform[30] << 7;
            int anchorY = node.transform[31] << 7;
            int keepOffY = 0;
            if ((node.flags & 512) != 0) {
                keepOffY = 1;
            }
            int keepOffX = 0;
            if ((node.flags & 256) != 0) {
                keepOffX = 1;
            }
            int dxTarget = targetX - baseX;
            int dyTarget = targetY - baseY;
            int offX = offsetX(node, posX);
            int offY = offsetY(node, posY);
            // Each axis's out-of-bounds correction is kept only when its flag is set. Flag 512
            // keeps Y (offY) and flag 256 keeps X (offX).
            if (keepOffY == 0) {
                offY = 0;
            }
            if (keepOffX == 0) {
                offX = 0;
            }
            int dxPrev = posX - prevX;
            int dyPrev = posY - prevY;
            long wOffY = mulOffY * offY;
            long wTargetY = mulY * dyTarget;
            long wOffX = mulOffX * offX;
            long wTargetX = mulX * dxTarget;
            int snapMode = node.transform[21];
            int snapOn = 0;
            if (snapMode != 0) {
                snapOn = 1;
            }
            int pullX = 0;
            int pullY = 0;
            if (snapOn != 0) {
                int slotY = node.transform[26];
                int slotX = node.transform[25];
                long velX = dxPrev;
                int signDX = 0;
                if (dxPrev != 0) {
                    signDX = dxPrev < 0 ? -1 : 1;
                }
                long relX = velX - (long) signDX * frictionX;
                long velY = dyPrev;
                int signDY = 0;
                if (dyPrev != 0) {
                    signDY = dyPrev < 0 ? -1 : 1;
                }
                long relY = velY - (long) signDY * frictionY;
                int signDX2 = 0;
                if (dxPrev != 0) {
                    signDX2 = dxPrev < 0 ? -1 : 1;
                }
                // The friction-adjusted velocity squared over friction, halved and signed like the
                // velocity, projects how far the node would still coast. A zero frictionX or
                // frictionY throws ArithmeticException here when the velocity is non-zero.
                long coastX = signDX2 * (relX * relX / frictionX) >> 1;
                int signDY2 = 0;
                if (dyPrev != 0) {
                    signDY2 = dyPrev < 0 ? -1 : 1;
                }
                long coastY = signDY2 * (relY * relY / frictionY) >> 1;
                int anchorPushX = 0;
                int anchorPushY = 0;
                // This adds a push of transform[32] (X) or transform[33] (Y) whole units toward the anchor
                // (transform[30], transform[31]). There is no push when the node sits exactly on the
                // anchor.
                if (posX - anchorX > 0) {
                    anchorPushX = -node.transform[32] << 7;
                }
                if (posX - anchorX < 0) {
                    anchorPushX = node.transform[32] << 7;
                }
                if (posY - anchorY > 0) {
                    anchorPushY = -node.transform[33] << 7;
                }
                if (posY - anchorY < 0) {
                    anchorPushY = node.transform[33] << 7;
                }
                if (snapMode == 1) {
                    int restX = (slotX << 7) - (int) coastX;
                    int restY = (slotY << 7) - (int) coastY;
                    int alignFlags = node.transform[24];
                    // Snapping to a node takes effect only when the projected rest point and the
                    // current point resolve to the same nearest node.
                    int restNode = findNearestChild(node.id, anchorPushX + restX >> 7, anchorPushY + restY >> 7, alignFlags);
                    int nearNode = findNearestChild(node.id, (anchorPushX >> 7) + slotX, (anchorPushY >> 7) + slotY, alignFlags);
                    if (restNode != -1 && nearNode != -1 && restNode == nearNode) {
                        UiNode other = nodes[findNodeIndex(restNode)];
                        if (snapTarget != nearNode) {
                            setEventArg(0, restNode);
                            node.transform[27] = restNode;
                            fireNodeEvent(node.id, 65536);
                            snapTarget = nearNode;
                        }
                        // The snap pull is applied only in node states 0 and 1.
                        if (node.state == 0 || node.state == 1) {
                            int ox = other.x + (posX >> 7);
                            int oy = other.y + (posY >> 7);
                            if ((alignFlags & 1) != 0) {
                                ox += other.width >> 1;
                            }
                            if ((alignFlags & 8) != 0) {
                                ox += other.width;
                            }
                            if ((alignFlags & 2) != 0) {
                                oy += other.height >> 1;
                            }
                            if ((alignFlags & 32) != 0) {
                                oy += other.height;
                            }
                            pullX = slotX - ox << 7;
                            pullY = slotY - oy << 7;
                        }
                    }
                }
                if (snapMode == 2 || snapMode == 3) {
                    int cellSize = node.transform[24] >> 7;
                    if (snapMode == 2) {
                        // restCell is the grid cell at the projected rest position and nearCell the cell at
                        // the current position. Both are clamped to [minX, maxX]. Pull toward restCell
                        // applies only when they agree.
                        int restCell = roundToNearestMultiple(anchorPushX + posX + (int) coastX >> 7, cellSize);
                        int nearCell = roundToNearestMultiple(anchorPushX + posX >> 7, cellSize);
                        if (restCell < minX) {
                            restCell = minX;
                        }
                        if (nearCell < minX) {
                            nearCell = minX;
                        }
                        if (restCell > maxX) {
                            restCell = maxX;
                        }
                        if (nearCell > maxX) {
                            nearCell = maxX;
                        }
                        if (snapTarget != restCell) {
                            // The slot index is restCell / cellSize. A cellSize of zero (transform[24] >> 7 == 0)
                            // throws here.
                            setEventArg(0, restCell / cellSize);
                            fireNodeEvent(node.id, 65536);
                            snapTarget = restCell;
                        }
                        if (restCell == nearCell && (node.state == 0 || node.state == 1)) {
                            pullX = (restCell << 7) - posX;
                        }
                    }
                    if (snapMode == 3) {
                        int restCell = roundToNearestMultiple(anchorPushY + posY + (int) coastY >> 7, cellSize);
                        int nearCell = roundToNearestMultiple(anchorPushY + posY >> 7, cellSize);
                        if (restCell < minY) {
                            restCell = minY;
                        }
                        if (nearCell < minY) {
                            nearCell = minY;
                        }
                        if (restCell > maxY) {
                            restCell = maxY;
                        }
                        if (nearCell > maxY) {
                            nearCell = maxY;
                        }
                        if (snapTarget != restCell) {
                            setEventArg(0, restCell / cellSize);
                            fireNodeEvent(node.id, 65536);
                            snapTarget = restCell;
                        }
                        if (restCell == nearCell && (node.state == 0 || node.state == 1)) {
                            pullY = (restCell << 7) - posY;
                        }
                    }
                }
            }
            int setDX = 0;
            int setDY = 0;
            // Once a set target is within one whole unit, it is cleared to Integer.MIN_VALUE,
            // which stops further steering. setDX still holds this frame's remaining distance.
            if (setX != Integer.MIN_VALUE && (setDX = setX - posX) >> 7 == 0) {
                node.transform[28] = Integer.MIN_VALUE;
            }
            if (setY != Integer.MIN_VALUE && (setDY = setY - posY) >> 7 == 0) {
                node.transform[29] = Integer.MIN_VALUE;
            }
            // While a set target is active, it overrides any snap pull on that axis.
            if (setDX != 0) {
                pullX = 0;
            }
            if (setDY != 0) {
                pullY = 0;
            }
            long accX1 = accelX * pullX;
            long accY1 = accelY * pullY;
            long accX2 = accelX * setDX;
            long accY2 = accelY * setDY;
            int forceX = (int) (wOffX + wTargetX + accX1 + accX2 >> 7);
            int forceY = (int) (wTargetY + wOffY + accY1 + accY2 >> 7);
            int limitX = 35 * node.transform[19];
            int limitY = 35 * node.transform[20];
            // The per-frame force is clamped to 35 times transform[19] (X) or transform[20] (Y). For
            // example, transform[19] = 4 gives a limit of ±140, which is about 1.09 units at 7
            // fractional bits.
            int clampX = forceX < -limitX ? -limitX : forceX > limitX ? limitX : forceX;
            int clampY = forceY < -limitY ? -limitY : forceY > limitY ? limitY : forceY;
            int nextX = dxPrev + clampX;
            int nextY = dyPrev + clampY;
            int dragSizeX = frictionX;
            int dragSizeY = frictionY;
            // Friction is multiplied by dampFactor only while the node is out of bounds or its
            // target moved this frame.
            if (offX != 0 || dxTarget != 0) {
                dragSizeX = frictionX * dampFactor;
            }
            if (offY != 0 || dyTarget != 0) {
                dragSizeY = frictionY * dampFactor;
            }
            int signNX = 0;
            if (nextX != 0) {
                signNX = nextX < 0 ? -1 : 1;
            }
            // Drag opposes the new velocity. Below, it is capped at the velocity's own magnitude
            // so friction can stop motion but never reverse it.
            int dragXv = dragSizeX * -signNX;
            int signNY = 0;
            if (nextY != 0) {
                signNY = nextY < 0 ? -1 : 1;
            }
            int dragYv = dragSizeY * -signNY;
            if ((dragXv < 0 ? -dragXv : dragXv) > (nextX < 0 ? -nextX : nextX)) {
                dragXv = -nextX;
            }
            if ((dragYv < 0 ? -dragYv : dragYv) > (nextY < 0 ? -nextY : nextY)) {
                dragYv = -nextY;
            }
            int finalX = nextX + dragXv;
            int finalY = nextY + dragYv;
            long sumY = accY2 + accY1 + wOffY + wTargetY;
            int weightOffY = 0;
            if (offY != 0) {
                weightOffY = mulOffY;
            }
            int baseWeightY = weightOffY + mulY;
            int weightPullY = 0;
            if (pullY != 0) {
                weightPullY = accelY;
            }
            int weightY = baseWeightY + weightPullY;
            int weightSetY = 0;
            if (setDY != 0) {
                weightSetY = accelY;
            }
            // This divides the total Y force by the summed weights of the active terms, giving an
            // equilibrium offset. The sum includes mulY whether or not its term is active, so a
            // zero mulY with no other active weight makes the divisor zero.
            int divY = (int) (sumY / (weightY + weightSetY));
            if (clampY != 0) {
                int signFY = 0;
                if (finalY + (clampY >> 1) != 0) {
                    signFY = finalY + (clampY >> 1) < 0 ? -1 : 1;
                }
                int signDivY = 0;
                if (divY != 0) {
                    signDivY = divY < 0 ? -1 : 1;
                }
                int lenY;
                // Rescaling happens only when the overshoot has the same sign as divY, is strictly
                // larger in magnitude, and is non-zero. lenY is assigned only inside this
                // condition, so the division never sees zero.
                if (signFY == signDivY
                        && (divY < 0 ? -divY : divY) < (finalY + (clampY >> 1) < 0 ? -(finalY + (clampY >> 1)) : finalY + (clampY >> 1))
                        && (lenY = finalY + (clampY >> 1) < 0 ? -(finalY + (clampY >> 1)) : finalY + (clampY >> 1)) > 0) {
                    // When the clamped step overshoots the equilibrium divY, the step and clampY
                    // are rescaled by |divY| / |finalY + clampY/2| and then halved. The
                    // intermediate products use long, so a large divY times clampY cannot
                    // overflow. The result is narrowed to int before the shift back by 7.
                    clampY = (int) (((long) (int) ((long) (divY < 0 ? -divY : divY) * clampY >> 7) << 7) / lenY) >> 1;
                    finalY = (int) (((long) (int) ((long) (divY < 0 ? -divY : divY) * finalY >> 7) << 7) / lenY) >> 1;
                }
            }
            long sumX = accX2 + accX1 + wOffX + wTargetX;
            int weightOffX = 0;
            if (offX != 0) {
                weightOffX = mulOffX;
            }
            int baseWeightX = weightOffX + mulX;
            int weightPullX = 0;
            if (pullX != 0) {
                weightPullX = accelX;
            }
            int weightX = baseWeightX + weightPullX;
            int weightSetX = 0;
            if (setDX != 0) {
                weightSetX = accelX;
            }
            // This is the X counterpart of divY. The divisor always includes mulX, and the other
            // weights count only when offX, pullX or setDX is non-zero.
            int divX = (int) (sumX / (weightX + weightSetX));
            if (clampX != 0) {
                int signFX = 0;
                if (finalX + (clampX >> 1) != 0) {
                    signFX = finalX + (clampX >> 1) < 0 ? -1 : 1;
                }
                int signDivX = 0;
                if (divX != 0) {
                    signDivX = divX < 0 ? -1 : 1;
                }
                int lenX;
                if (signFX == signDivX
                        && (divX < 0 ? -divX : divX) < (finalX + (clampX >> 1) < 0 ? -(finalX + (clampX >> 1)) : finalX + (clampX >> 1))
                        && (lenX = finalX + (clampX >> 1) < 0 ? -(finalX + (clampX >> 1)) : finalX + (clampX >> 1)) > 0) {
                    // This is the same overshoot rescale as on the Y axis, using |divX| / lenX and
                    // then halving.
                    clampX = (int) (((long) (int) ((long) (divX < 0 ? -divX : divX) * clampX >> 7) << 7) / lenX) >> 1;
                    finalX = (int) (((long) (int) ((long) (divX < 0 ? -divX : divX) * finalX >> 7) << 7) / lenX) >> 1;
                }
            }
            int boundX = finalX < -limitX ? -limitX : finalX > limitX ? limitX : finalX;
            int boundY = finalY < -limitY ? -limitY : finalY > limitY ? limitY : finalY;
            int halfX = boundX + (clampX >> 1);
            int halfY = boundY + (clampY >> 1);
            // transform[34] and transform[35] keep this frame's velocity. getVelocityX and getVelocityY
            // compare it against 64 (half a unit) to decide whether the node is moving.
            node.transform[34] = halfX;
            node.transform[35] = halfY;
            int newX = posX + halfX;
            int newY = posY + halfY;
            // The position from before this step becomes the previous position used for next
            // frame's velocity.
            node.transform[2] = posX;
            node.transform[3] = posY;
            node.transform[6] = targetX;
            node.transform[7] = targetY;
            node.transform[0] = newX;
            node.transform[1] = newY;
            node.transform[27] = snapTarget;
        }
        // Children step after the parent, depth first.
        for (int i = 0; i < node.childCount; i++) {
            updatePhysics(nodes[childSlot(node, i)]);
        }
    }

    private static int getVelocityX(int id) {
        return nodes[findNodeIndex(id)].transform[34];
    }


    private static int pendingBand;
    private static int menuLayerB;
    private static int menuLayerC;
    private static int bandIndex;
    private static int backTarget;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int moneyBeforeRecording;
    private static int[] bandStats;
    private static int bandCount;
    private static int prevScreenId;
    private static int menuRoot;
    private static int commandList;
    private static int bandList;
    private static int songPickPanel;
    private static int listLayer;
    private static int defenseGain;
    private static int attackGain;
    private static int attackLoss;
    private static int defenseLoss;
    private static int rollBonus;
    private static int[] menuLayout;
    private static int shownMessageCount;
    private static int queuedMessageCount;

    private static void showScreen(int screen) {
        activeButton = -1;
        switch (screen) {
            case 1:
                setRangeEnabled(50000, 50003, true);
                clearRange(50004, 50005);
                setEnabled(menuRoot, true);
                addNodeFlags(menuRoot, 128);
                addNodeFlags(commandList, 128);
                focusById(29);
                break;
            case 2:
                setEnabled(menuRoot, false);
                setEnabled(commandList, false);
                setEnabled(bandList, false);
                setNodeFlagsRecursive(false, menuRoot);
                setNodeFlagsRecursive(false, commandList);
                setRangeEnabled(50000, 50003, false);
                break;
            case 3:
                {
                    // Old entries release their slots before the array is rebuilt for the current
                    // band's link count.
                    if (bandEntries != null) {
                        clearBandEntries(bandEntries);
                    }
                    int songCount = countLinks(currentBand);
                    BandEntry[] entries = new BandEntry[songCount];
                    for (int i = 0; i < songCount; i++) {
                        entries[i] = new BandEntry();
                        entries[i].text = null;
                    }
                    bandEntries = entries;
                    setEnabled(menuRoot, false);
                    setEnabled(commandList, false);
                    setEnabled(bandList, false);
                    setNodeFlagsRecursive(false, menuRoot);
                    setNodeFlagsRecursive(false, commandList);
                    setRangeEnabled(50000, 50003, false);
                    fillInts(tickedRows, 0);
                    layoutMainMenu();

                    int rowCount = countLinks(currentBand);
                    copyRect(exitPanelLayout, dialogBounds);
                    // The exit panel is 23 pixels taller than the draw area to make room for the
                    // row of 47-pixel buttons along its bottom.
                    dialogBounds[3] += 23;
                    setNodeSelected(songPickPanel = newNodeInRect(10000, 0, dialogBounds, true), 128, false);
                    setPriority(songPickPanel, 10);
                    int basePosX = exitPanelLayout[0];
                    int basePosY = exitPanelLayout[1];
                    setPoint(exitPanelLayout, 0, 0);
                    copyRect(exitPanelLayout, dialogBounds);
                    int dialogX = dialogBounds[0];
                    int dialogY = dialogBounds[1];
                    int dialogWidth = dialogBounds[2];
                    int dialogHeight = dialogBounds[3];
                    int leftPosX = dialogX + 23;
                    int rightPosX = dialogX + dialogWidth - 70;
                    int buttonPosY = dialogY + dialogHeight - 23;

                    int button;
                    setPriority(button = newTextNode(100, songPickPanel, "", leftPosX, buttonPosY, 47, 47), 11);
                    setValue(button, 3, 1);
                    // Once the recording has been played (isUnlocked(2)) a centre quick button 102 is created,
                    // and the priority and value below then go to it instead of being set again on button 100.
                    if (isUnlocked(2)) {
                        button = newTextNode(102, songPickPanel, "", dialogX + dialogWidth / 2 - 23, buttonPosY, 47, 47);
                    }
                    setPriority(button, 11);
                    setValue(button, 3, 1);
                    int rightButton;
                    setPriority(rightButton = newTextNode(101, songPickPanel, "", rightPosX, buttonPosY, 47, 47), 11);
                    setValue(rightButton, 3, 1);

                    layoutCell(exitPanelLayout, dialogBounds, 3, 3);
                    int wrapWidth = dialogBounds[2];
                    layoutCellSpan(exitPanelLayout, dialogBounds, 1, 3, 4, 1);
                    listLayer = newNodeInRect(10002, songPickPanel, dialogBounds, true);
                    setNodeSelected(songPickPanel, 128, false);
                    int listWidth = dialogBounds[2];
                    int posY = 0;
                    for (int i = 0; i < rowCount; i++) {
                        int itemIndex = findLinkIndex(currentBand, i);
                        int itemId = writtenSongs[itemIndex];
                        bandEntries[i].text = newTextEntry(3, itemId);
                        int[] entryText = bandEntries[i].text;
                        wrapText(entryText, wrapWidth, formatItemName(entryText[1]));
                        int entryHeight = textHeight(bandEntries[i].text);
                        // List nodes get ids 1001 upward and are stacked by each entry's wrapped
                        // text height, so their ids match the toggles in handleCommand.
                        int node = newTextNode(i + 1001, listLayer, "", 0, posY, listWidth, entryHeight);
                        posY += entryHeight;
                        setValue(node, 0, i + 1001);
                        setValue(node, 1, 0);
                        setValue(node, 2, 0);
                        // The first song row takes the selection so the list opens with a
                        // highlighted entry.
                        if (i == 0) {
                            focusById(1001);
                        }
                    }
                    addNodeMask(listLayer, 28672);
                    setLimitsToChildBounds(listLayer, 10);
                    // The draw buffer origin was zeroed for local layout and is put back here
                    // before the scroll check uses the dialog bounds.
                    setPoint(exitPanelLayout, basePosX, basePosY);
                    // The list does not fit: add scroll buttons beside it
                    if (dialogBounds[3] < childrenBottom) {
                        centerSprite(listLayer);
                        layoutCellSpan(exitPanelLayout, dialogBounds, 1, 3, 4, 1);
                        buildButtons(listLayer, dialogBounds, false, 50, 12);
                    }
                    break;
                }
            default:
                setEnabled(menuRoot, false);
                setEnabled(commandList, false);
                setEnabled(bandList, false);
                setRangeEnabled(50000, 50003, false);
                removeNodeFlags(menuRoot, 128);
                removeNodeFlags(commandList, 128);
                break;
        }
        // The previous screen is saved before gameMode changes so the return path knows where it
        // came from; closeMenu must run before the new screen opens its own menu.
        prevScreenId = gameMode;
        gameMode = screen;
        closeMenu();

        if (gameMode == 2) {
            String messageString = "";
            if (activityChoice >= 0 && activityChoice <= 4) {
                String template = stringTable[451];
                // Each of commands 0 to 4 uses a five-int gigVenues record: field 0 is a string id for
                // the name, 1 the power, 3 the price.
                int recordBase = activityChoice * 5;
                int nameId = gigVenues[recordBase];
                int power = gigVenues[recordBase + 1];
                int price = gigVenues[recordBase + 3];
                int bandNameId = 278 + getSlotValue(currentBand, 0);
                String label = labelFor(currentBand, activityChoice, false);
                String extraLabel = labelFor(currentBand, activityChoice, true);
                messageString = replacePlaceholder(template, stringTable[nameId], 1);
                messageString = replacePlaceholder(messageString, stringTable[bandNameId], 2);
                messageString = replacePlaceholder(messageString, label, 5);
                int rank = 0;
                // Power is bucketed into ranks 0 to 4 at 1000, 3000, 10000 and 30000, so a power
                // of 5000 gives rank 2 and string 393.
                if (power >= 30000) {
                    rank = 4;
                } else if (power >= 10000) {
                    rank = 3;
                } else if (power >= 3000) {
                    rank = 2;
                } else if (power >= 1000) {
                    rank = 1;
                }
                messageString = replacePlaceholder(messageString, stringTable[rank + 391], 6);
                String priceText = stringTable[391];
                // A price that is none of the five listed values keeps the default string 391.
                switch (price) {
                    case 200:
                        priceText = stringTable[391];
                        break;
                    case 1000:
                        priceText = stringTable[392];
                        break;
                    case 5000:
                        priceText = stringTable[393];
                        break;
                    case 25000:
                        priceText = stringTable[394];
                        break;
                    case 125000:
                        priceText = stringTable[395];
                        break;
                    default:
                        break;
                }
                messageString = replacePlaceholder(messageString, priceText, 7);
                messageString = replacePlaceholder(messageString, extraLabel, 8);
            } else if (activityChoice == 5) {
                messageString = stringTable[164];
            } else if (activityChoice == 6) {
                messageString = stringTable[165];
            } else if (activityChoice == 7) {
                messageString = stringTable[166];
            } else if (activityChoice == 8) {
                messageString = stringTable[167];
            }
            openMenu(messageString, true);
            leftSoftKey = 32;
            rightSoftKey = 31;
            actionFlags[20] = 2;
            setMenuBounds(180, 180, 200, 250);
        } else if (gameMode == 5) {
            if (activityChoice >= 0 && activityChoice <= 4) {
                resolveGigQuickly();
                setMenuBounds(180, 180, 200, 250);
            } else if (activityChoice == 5) {
                // The timer is a random 0 to 299 plus twice the defense, clamped to 0 to 500, so a
                // defense of 150 gives at least 300.
                roundScore = clamp(nextBoundedRandom(300) + (computeDefense(currentBand) << 1), 0, 500);
                showResult(true);
                setMenuBounds(180, 180, 200, 250);
            } else if (activityChoice == 6) {
                moneyBeforeRecording = money;
                resolveQuickRecording();
            } else if (activityChoice == 8) {
                String messageString = replacePlaceholder(stringTable[452],
                        replacePlaceholder(stringTable[470], new StringBuffer().append(attackGain).toString(), 1), 1);
                if (defenseLoss < 0) {
                    String missText = replacePlaceholder(stringTable[455], new StringBuffer().append(defenseLoss).toString(), 1);
                    messageString = new StringBuffer().append(messageString).append(missText).toString();
                }
                openMenu(messageString, true);
                resetRange();
                setMenuBounds(180, 180, 200, 250);
            } else if (activityChoice == 7) {
                String messageString = replacePlaceholder(stringTable[453],
                        replacePlaceholder(stringTable[470], new StringBuffer().append(defenseGain).toString(), 1), 1);
                if (rollBonus > 0) {
                    String bonusText = replacePlaceholder(stringTable[458],
                            replacePlaceholder(stringTable[470], new StringBuffer().append(rollBonus).toString(), 1), 1);
                    messageString = new StringBuffer().append(messageString).append(bonusText).toString();
                }
                if (attackLoss < 0) {
                    String missText = replacePlaceholder(stringTable[456], new StringBuffer().append(attackLoss).toString(), 1);
                    messageString = new StringBuffer().append(messageString).append(missText).toString();
                }
                openMenu(messageString, true);
                resetRange();
                setMenuBounds(180, 180, 200, 250);
            }
        } else if (gameMode == 6) {
            int status = getCommandStatus(currentBand, activityChoice);
            // Status values 0 to 5 map to consecutive strings starting at 459; status 2 fills in
            // the required total from the third field of the command's five-int gigVenues record.
            String messageString = stringTable[status + 459];
            if (status == 2) {
                int requiredValue = gigVenues[activityChoice * 5 + 2];
                messageString = replacePlaceholder(messageString, new StringBuffer().append(requiredValue).toString(), 1);
            }
            openMenu(messageString, true);
            resetRange();
            setMenuBounds(180, 180, 200, 250);
        } else if (gameMode == 8) {
            openMenu(stringTable[142], true);
            setMenuBounds(180, 180, 200, 250);
        }
        setSoftKeysForScreen();
    }

    private static void layoutMainMenu() {
        setEntry(buttonLayout, 1, 0, getFontHeight(5));
        setEntry(buttonLayout, 1, 1, getFontHeight(3));
        setEntry(buttonLayout, 1, 2, getFontHeight(3));
        setEntry(buttonLayout, 1, 3, max(45, getFontHeight(3) * 3));
        setEntry(buttonLayout, 0, 1, 45);
        setEntry(buttonLayout, 0, 2, 20);
        setEntry(buttonLayout, 0, 3, 40);
        int widest = getTextWidth(6, stringTable[454]);
        for (int i = 0; i < formedBandCount; i++) {
            int width;
            if ((width = getTextWidth(6, stringTable[278 + getSlotValue(i, 0)])) > widest) {
                widest = width;
            }
        }
        // Widen the band buttons when a name does not fit
        if (widest > buttonLayout[2]) {
            for (int i = 0; i < 5; i++) {
                frameBoxTable[i] = 0;
            }
            frameBoxTable[0] = 1;
            frameBoxTable[4] = 1;
            distributeValues(buttonLayout, 0, widest, frameBoxTable);
        }
        clearTable(menuLayout);
        setEntry(menuLayout, 1, 0, 67 + getFontHeight(3));
        setEntry(menuLayout, 1, 2, buttonLayout[3]);
        menuLayout[menuLayout[7] + 1] = 23;
        accumulateTable(menuLayout);
        int height;
        // A menu taller than 320 has its spacer row shrunk to 343 - height so the total fits the
        // screen again.
        if ((height = menuLayout[3]) > 320) {
            menuLayout[menuLayout[7] + 1] = 343 - height;
            accumulateTable(menuLayout);
        }
        setEntry(menuLayout, 0, 0, alignPosition(240));
        // With these fixed arguments clamp gives 212 for the height and 190 for the width, so top
        // is 54 and the panel x is 25.
        int top = 160 - clamp(212, 150, 220) / 2;
        setPoint(exitPanelLayout, 120 - clamp(120, 190, 230) / 2, top);
        setEntry(exitPanelLayout, 1, 0, 16);
        setEntry(exitPanelLayout, 1, 1, getFontHeight(5) + 23);
        setEntry(exitPanelLayout, 1, 2, 8);
        setEntry(exitPanelLayout, 1, 3, 8);
        setEntry(exitPanelLayout, 1, 4, 48);
        fillInts(frameBoxTable, 0);
        frameBoxTable[2] = 1;
        frameBoxTable[3] = 10;
        distributeValues(exitPanelLayout, 1, clamp(212, 150, 220), frameBoxTable);
        setEntry(exitPanelLayout, 0, 0, 16);
        setEntry(exitPanelLayout, 0, 1, 11);
        setEntry(exitPanelLayout, 0, 2, 8);
        setEntry(exitPanelLayout, 0, 3, 8);
        setEntry(exitPanelLayout, 0, 4, 11 + getTextWidth(3, "888"));
        setEntry(exitPanelLayout, 0, 5, 16);
        fillInts(frameBoxTable, 0);
        frameBoxTable[2] = 1;
        frameBoxTable[3] = 10;
        distributeValues(exitPanelLayout, 0, clamp(120, 190, 230), frameBoxTable);
    }

    private static void buildBandMenu() {
        resetKeys();
        setNodeFlagsRecursive(false, 0);
        removeNodeFlags(0, 128);
        // The menu is centred horizontally: 240 - width shifted left 11 and right 12 halves it.
        // Vertically 2730/4096 is about two thirds, so a 200 high menu sits at 120 * 2730 >> 12 =
        // 79.
        setPoint(menuLayout, 240 - menuLayout[2] << 11 >> 12, (320 - menuLayout[3]) * 2730 >> 12);
        layoutCellSpan(menuLayout, dialogBounds, 0, 0, 0, 3);
        menuRoot = newNodeInRect(27, 0, dialogBounds, true);
        int offsetY = menuLayout[1];
        setPoint(menuLayout, 0, 0);
        layoutCell(menuLayout, dialogBounds, 0, 2);
        dialogBounds[2] -= 3;
        setValue(bandList = newNodeInRect(28, menuRoot, dialogBounds, true), 1, 1);
        if (formedBandCount != 0) {
            int posX = 0;
            for (int i = 0; i < formedBandCount; i++) {
                int node;
                // Band buttons are spaced by their width plus 32, and the first one makes band 0
                // the current band.
                setValue(node = newTextNode(i, bandList, new StringBuffer("Band button ").append(i).toString(), posX, 0, buttonLayout[2], buttonLayout[3]), 1, 0);
                posX += buttonLayout[2] + 32;
                setValue(node, 3, 1);
                if (i == 0) {
                    currentBand = 0;
                }
            }
        } else {
            int node;
            setValue(node = newTextNode(6, bandList, stringTable[454], 0, 0, buttonLayout[2], buttonLayout[3]), 1, 0);
            setNodeSelected(node, 128, true);
            removeNodeMask(bandList, 896);
        }
        layoutCell(menuLayout, dialogBounds, 0, 2);
        dialogBounds[0] += 19;
        dialogBounds[1] += offsetY;
        dialogBounds[2] = 202;
        buildButtons(bandList, dialogBounds, true, buttonLayout[2], 0);
        // The scroll mask is turned on only when there is more than one band to move between.
        if (formedBandCount > 1) {
            addNodeMask(bandList, 896);
        }
        centerSprite(bandList);
        layoutCell(menuLayout, dialogBounds, 0, 0);
        dialogBounds[2] -= 3;
        setValue(commandList = newNodeInRect(29, menuRoot, dialogBounds, true), 1, 1);
        int buttonWidth = max(72, getTextWidth(3, stringTable[120]));
        int buttonHeight = dialogBounds[3];
        int posX = 0;
        // The command row has nine buttons starting at id 50 when bit 22 and the full roster both
        // hold, otherwise five starting at 54, so ids always end at 58.
        for (int i = 0; i < (isHintSeen(22) && bonusUnlocked ? 5 : 1) + 4; i++) {
            int node;
            setValue(node = newTextNode(i + 50 + (isHintSeen(22) && bonusUnlocked ? 0 : 4), commandList, "", posX, 0, buttonWidth, buttonHeight), 1, 0);
            posX += buttonWidth + 8;
            setValue(node, 3, 1);
        }
        layoutCell(menuLayout, dialogBounds, 0, 0);
        dialogBounds[0] += 19;
        dialogBounds[1] += offsetY;
        dialogBounds[2] = 202;
        buildButtons(commandList, dialogBounds, true, buttonWidth + 8, 0);
        addNodeMask(commandList, 896);
        setLimitsToChildBounds(commandList, 0);
        centerSprite(commandList);
        setNodeFlagsRecursive(false, 0);
        setNodeSelected(commandList, 128, true);
        setNodeSelected(bandList, 128, true);
    }

    private static void showQueuedMessages() {
        if (messageCount > 0) {
            showNextMessage();
            prevScreenId = gameMode;
            gameMode = 7;
        }
    }

    private static void setSoftKeysForScreen() {
        resetSoftKeys();
        switch (gameMode) {
            case 1:
                leftSoftKey = 27;
                rightSoftKey = 6;
                return;
            case 2:
                leftSoftKey = 32;
                rightSoftKey = 31;
                return;
            case 3:
                leftSoftKey = 5;
                rightSoftKey = 6;
                return;
            case 5:
                leftSoftKey = 27;
                return;
            case 6:
                leftSoftKey = 27;
                return;
            case 8:
                leftSoftKey = 32;
                rightSoftKey = 31;
                break;
            default:
                break;
        }
    }

    private static void confirmSelection() {
        closeMenu();
        if (gameMode == 7) {
            // Messages are shown one at a time; only after the last one is the queue reset and the
            // screen returned to 1.
            if (messageIndex < messageCount) {
                showQueuedMessages();
                return;
            }
            showScreen(1);
            messageCount = 0;
            messageIndex = 0;
            fillInts(messageQueue, 0);
            return;
        }
        if (gameMode == 2) {
            boolean abilityFired;
            // When ability 17 fires only the queued messages are shown, yet for command 7 or 8
            // further down the state is still set even though abilityFired is false there.
            if (abilityFired = tryAbility(currentBand, 17)) {
                showQueuedMessages();
                return;
            }
            if (activityChoice < 5) {
                startUnit(currentBand, 1, activityChoice);
                if (!abilityFired) {
                    replaceEntry(2063, false);
                    prevScreenId = gameMode;
                    gameMode = 1;
                }
            } else {
                if (activityChoice != 5) {
                    if (activityChoice == 7) {
                        if (abilityFired) {
                            setMemberState(currentBand, 4);
                            return;
                        }
                        playSound(39, 1, 1);
                        int band = currentBand;
                        // Strength starts at 1 or 2, then a roll of 0 to 99 moves it to 4 above
                        // the window or to 1 below it. With defense 30 the spread is 30 and the
                        // low limit 70 * 30 / 100 = 21, so rolls 51 and up give 4 and rolls below
                        // 21 give 1.
                        int strength = nextBoundedRandom(2) + 1;
                        int defense = computeDefense(band);
                        // The spread is the defense itself up to 50, otherwise its distance from
                        // 100, and never below 20; for defense 90 that is max(10, 20) = 20.
                        int spread = max(defense <= 50 ? defense : absValue(defense - 100), 20);
                        int lowLimit = (100 - spread) * defense / 100;
                        int roll;
                        if ((roll = nextBoundedRandom(100)) >= lowLimit + spread) {
                            strength = 4;
                        } else if (roll < lowLimit) {
                            strength = 1;
                        }
                        defenseGain = rollDamage(100 - defense, strength);
                        addBonus(band, defenseGain);
                        rollBonus = 0;
                        // An extra point is granted only when the band still has a target and its
                        // defense is below 100, and rollBonus records it for the result screen.
                        if (findTarget(band, 0) > -1 && computeDefense(band) < 100) {
                            addBonus(band, 1);
                            rollBonus = 1;
                        }
                        setMemberState(band, 4);
                        attackLoss = rollMiss(band);
                        showScreen(5);
                        saveGame();
                    } else if (activityChoice == 8) {
                        if (!abilityFired) {
                            playSound(38, 1, 1);
                            int band = currentBand;
                            // Fields 14 and 16 of the band's nineteen-int bandRecords record are
                            // cleared before the attack roll.
                            bandRecords[band * 19 + 14] = 0;
                            bandRecords[band * 19 + 16] = 0;
                            setMemberState(band, 5);
                            int attack;
                            // A zero attack is raised to 1 so the window below and the 100 -
                            // attack passed to rollDamage come from a non-zero attack.
                            if ((attack = computeAttack(band)) == 0) {
                                attack = 1;
                            }
                            int strength = nextBoundedRandom(2) + 1;
                            int spread = max(attack <= 50 ? attack : absValue(attack - 100), 20);
                            int lowLimit = (100 - spread) * attack / 100;
                            int roll;
                            if ((roll = nextBoundedRandom(100)) >= lowLimit + spread) {
                                strength = 4;
                            } else if (roll < lowLimit) {
                                strength = 1;
                            }
                            int damage = rollDamage(100 - attack, strength);
                            addAttack(band, damage);
                            // One in four attacks costs a point
                            if (nextBoundedRandom(4096) < 1024) {
                                addBonus(band, -1);
                                defenseLoss = -1;
                            } else {
                                defenseLoss = 0;
                            }
                            attackGain = damage;
                            showScreen(5);
                            saveGame();
                            return;
                        }
                        setMemberState(currentBand, 5);
                    }
                    return;
                }
                setMemberState(currentBand, 2);
                if (!abilityFired) {
                    replaceEntry(2061, false);
                    prevScreenId = gameMode;
                    gameMode = 1;
                }
            }
        } else {
            if (gameMode == 5) {
                showScreen(1);
                showQueuedMessages();
                return;
            }
            if (gameMode == 6) {
                showScreen(1);
                return;
            }
            if (gameMode == 3) {
                // At least three songs must be ticked before this confirm applies; the list is
                // destroyed first so neither the ability path nor applySelection leaves it on screen.
                if (countSelected() < 3) {
                    return;
                }
                boolean abilityFired = tryAbility(currentBand, 17);
                clearItem(songPickPanel);
                if (abilityFired) {
                    showQueuedMessages();
                    setMemberState(currentBand, 3);
                    focusById(29);
                    return;
                }
                applySelection();
                setMemberState(currentBand, 3);
                replaceEntry(2065, false);
            }
        }
    }

    private static void handleCommand(int command) {
        // While queued messages are showing, any command just advances the queue instead of acting
        // on the current screen.
        if (peekEntry() == 7) {
            confirmSelection();
            return;
        }
        // Commands 100 and 103 confirm; everything else falls through to the list toggles and
        // command 7 once the cases for 101 and 102 are ruled out.
        if (command != 100 && command != 103) {
            if (command == 102) {
                closeMenu();
                focusById(29);
                if (gameMode == 2) {
                    boolean abilityFired;
                    if (abilityFired = tryAbility(currentBand, 17)) {
                        showQueuedMessages();
                    }
                    // Only the first five commands start a unit when bit 22 and the full roster
                    // both hold, otherwise only command 0 does; higher values stop here, except
                    // command 5 which first sets state 2.
                    if (activityChoice >= (isHintSeen(22) && bonusUnlocked ? 5 : 1)) {
                        if (activityChoice == 5 && !abilityFired) {
                            setMemberState(currentBand, 2);
                            showScreen(5);
                        }
                        return;
                    }
                    startUnit(currentBand, 1, activityChoice);
                    if (!abilityFired) {
                        showScreen(5);
                    }
                } else if (gameMode == 3) {
                    if (countSelected() <= 0) {
                        return;
                    }
                    boolean abilityFired;
                    if (abilityFired = tryAbility(currentBand, 17)) {
                        showQueuedMessages();
                        setMemberState(currentBand, 3);
                        clearItem(songPickPanel);
                        return;
                    }
                    applySelection();
                    setMemberState(currentBand, 3);
                    showScreen(5);
                    clearItem(songPickPanel);
                }
                return;
            }
            if (command == 101) {
                if (gameMode == 3) {
                    clearItem(songPickPanel);
                }
                showScreen(1);
                return;
            }
        } else {
            confirmSelection();
        }
        // Toggle a song in the list; at most three may be ticked
        if (command >= 1001 && command < 1021) {
            // A new song may not be ticked once three are, but a ticked one can always
            // be removed, so the count never exceeds three.
            if (countSelected() >= 3 && tickedRows[command - 1001] == 0) {
                return;
            }
            // The count only ever holds 0 or 1, so adding one modulo two flips the song between
            // ticked and not.
            tickedRows[command - 1001] = (tickedRows[command - 1001] + 1) % 2;
            return;
        }
        if (command == 7 && canUseCommand(currentBand, activityChoice)) {
            if (activityChoice == 6) {
                if (countLinks(currentBand) < 3) {
                    showScreen(6);
                    return;
                }
                showScreen(3);
            } else {
                showScreen(2);
            }
            return;
        }
        if (command == 7) {
            showScreen(6);
        }
    }

    private static boolean isCommandInUse(int command) {
        for (int i = 0; i < formedBandCount; i++) {
            if (getSlotValue(i, 15) == command) {
                return true;
            }
        }
        return false;
    }

    private static boolean canUseCommand(int band, int command) {
        if (band >= 0 && command >= 0) {
            if (!isBandIdle(band)) {
                return false;
            }
            // The recording command needs three songs, the same count confirmSelection
            // demands before applying the selection.
            if (command == 6 && countLinks(band) < 3) {
                return false;
            }
            if (command < 5) {
                // Commands 0 to 4 each own a five-int record in gigVenues; field 2 is the total the
                // band must reach, so command 3 reads gigVenues[17].
                if (gigVenues[command * 5 + 2] > computeTotal(band)) {
                    return false;
                }
                if (isCommandInUse(command)) {
                    return false;
                }
            }
            // Command 5 writes a song, so it is refused once the band has twenty, matching the
            // 1001 to 1020 id range the song list toggles use.
            if (command == 5 && countLinks(currentBand) >= 20) {
                return false;
            }
            return true;
        }
        return false;
    }

    // Returns why a command cannot be used, or -1 when it can
    private static int getCommandStatus(int band, int command) {
        if (formedBandCount < 1) {
            // Status codes: 3 = no bands at all, -2 = negative command, 0 = band not alive, 1 =
            // fewer than three links for command 6, 2 = total below the gigVenues requirement, 4 =
            // command already held by a band, 5 = band already has twenty links; -1 means usable.
            return 3;
        }
        if (command < 0) {
            return -2;
        }
        if (!isBandIdle(band)) {
            return 0;
        }
        if (command == 6 && countLinks(band) < 3) {
            return 1;
        }
        if (command < 5) {
            if (gigVenues[command * 5 + 2] > computeTotal(band)) {
                return 2;
            }
            if (isCommandInUse(command)) {
                return 4;
            }
        }
        if (command == 5 && countLinks(currentBand) >= 20) {
            return 5;
        }
        return -1;
    }

    private static void drawPanel(int[] bounds) {
        // The clip keeps a 5-pixel margin on both sides of the clip area over the full 320 height
        // before the bordered panel is drawn.
        setClipRect(clipX + 5, 0, clipWidth - 10, 320);
        setRect(dialogBounds, bounds, 16, 8, 8, 8);
        drawBorderAt(2019, dialogBounds);
    }

	/**
	 * Wraps the raw pixels at imageBuffer[pos..] into a PNG written from imageBuffer[0] and sets
	 * pngSize to its size. Depth 255 is 8-bit RGBA; any other depth is taken as one 8-bit grey
	 * byte per pixel. The IDAT holds stored (uncompressed) deflate blocks. The output stays behind
	 * the read position as long as the raw data is under about half of the buffer. After
	 * rotatePixels (sizeSwapped set) width and height are swapped.
	 */
	private static void buildPng(int pos) {
		int w = sizeSwapped ? decodeHeight : decodeWidth;
		int h = sizeSwapped ? decodeWidth : decodeHeight;
		int row = imageDepth == 255 ? w << 2 : w;
		pixelByteCount = row * h;
		// crc32Table holds the CRC-32 table
		if (crc32Table == null) {
			crc32Table = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
				}
				crc32Table[n] = c;
			}
		}
		byte[] b = imageBuffer;
		b[0] = (byte) 137;
		b[1] = 80;
		b[2] = 78;
		b[3] = 71;
		b[4] = 13;
		b[5] = 10;
		b[6] = 26;
		b[7] = 10;
		int p = putPngInt(8, 13);
		int start = p;
		System.arraycopy(chunkIhdr, 0, b, p, 4);
		p = putPngInt(p + 4, w);
		p = putPngInt(p, h);
		b[p++] = 8;
		b[p++] = (byte) (imageDepth == 255 ? 6 : 0);
		b[p++] = 0;
		b[p++] = 0;
		b[p++] = 0;
		p = endPngChunk(start, p);

		// Each row is its filter byte 0 and the row bytes; blocks hold at most 65535 bytes.
		int raw = (row + 1) * h;
		p = putPngInt(p, 2 + raw + 5 * ((raw + 65534) / 65535) + 4);
		start = p;
		System.arraycopy(idatTag, 0, b, p, 4);
		p += 4;
		b[p++] = 0x78;
		b[p++] = 1;
		int s1 = 1;
		int s2 = 0;
		int left = 0;
		int done = 0;
		int src = pos;
		for (int y = 0; y < h; y++) {
			for (int x = -1; x < row; x++) {
				if (left == 0) {
					left = raw - done < 65535 ? raw - done : 65535;
					b[p++] = (byte) (left == raw - done ? 1 : 0);
					b[p++] = (byte) left;
					b[p++] = (byte) (left >> 8);
					b[p++] = (byte) ~left;
					b[p++] = (byte) (~left >> 8);
				}
				int v = x < 0 ? 0 : b[src++] & 255;
				b[p++] = (byte) v;
				// Adler-32 of the uncompressed stream
				s1 = (s1 + v) % 65521;
				s2 = (s2 + s1) % 65521;
				left--;
				done++;
			}
		}
		p = putPngInt(p, s2 << 16 | s1);
		p = endPngChunk(start, p);

		p = putPngInt(p, 0);
		start = p;
		System.arraycopy(iendTag, 0, b, p, 4);
		pngSize = endPngChunk(start, p + 4);
	}

	private static int putPngInt(int p, int v) {
		imageBuffer[p] = (byte) (v >> 24);
		imageBuffer[p + 1] = (byte) (v >> 16);
		imageBuffer[p + 2] = (byte) (v >> 8);
		imageBuffer[p + 3] = (byte) v;
		return p + 4;
	}

	/**
	 * Writes the CRC of imageBuffer[start..end) (chunk type and data) at end and returns the
	 * position after it.
	 */
	private static int endPngChunk(int start, int end) {
		int c = -1;
		for (int i = start; i < end; i++) {
			c = crc32Table[(c ^ imageBuffer[i]) & 255] ^ (c >>> 8);
		}
		return putPngInt(end, ~c);
	}

	/**
	 * Rebuilds the pixels at bufferOffset from the untouched copy in pristinePixels, mirrored
	 * left-right and/or top-bottom. The size stays decodeWidth x decodeHeight.
	 */
	private static void flipPixels(boolean flipX, boolean flipY) {
		int bpp = imageDepth == 255 ? 4 : 1;
		int w = decodeWidth;
		int h = decodeHeight;
		int d = bufferOffset;
		for (int y = 0; y < h; y++) {
			int sy = flipY ? h - 1 - y : y;
			for (int x = 0; x < w; x++) {
				int s = (sy * w + (flipX ? w - 1 - x : x)) * bpp;
				for (int k = 0; k < bpp; k++) {
					imageBuffer[d++] = pristinePixels[s + k];
				}
			}
		}
		sizeSwapped = false;
	}

	/**
	 * Rebuilds the pixels at bufferOffset from pristinePixels turned a quarter: the image is
	 * transposed (rows become columns), then mirrored left-right and/or top-bottom. The result is
	 * decodeHeight wide and decodeWidth high, which sizeSwapped tells buildPng.
	 */
	private static void rotatePixels(boolean flipX, boolean flipY) {
		int bpp = imageDepth == 255 ? 4 : 1;
		int w = decodeWidth;
		int h = decodeHeight;
		int d = bufferOffset;
		for (int y = 0; y < w; y++) {
			int sx = flipY ? w - 1 - y : y;
			for (int x = 0; x < h; x++) {
				int s = ((flipX ? h - 1 - x : x) * w + sx) * bpp;
				for (int k = 0; k < bpp; k++) {
					imageBuffer[d++] = pristinePixels[s + k];
				}
			}
		}
		sizeSwapped = true;
	}

	/**
	 * Frame ids go through the map at codeTable[2407..] to the slot of their base image; the
	 * transformed copies follow it, frameTypes[slot + i] holding the code of copy i + 1 and 15
	 * ending the run.
	 */
	private static int getFrameIndex(int frame, int transform) {
		int slot = codeTable[2407 + frame];
		if (transform != 0) {
			for (int i = slot; frameTypes[i] != 15; i++) {
				if (frameTypes[i] == transform) {
					return i + 1;
				}
			}
		}
		return slot;
	}

	private static int getFrameWidth(int frame) {
		return frames[getFrameIndex(frame, 0)].getWidth();
	}

	private static int getFrameHeight(int frame) {
		return frames[getFrameIndex(frame, 0)].getHeight();
	}

	/**
	 * Reads the frame records of image group id into its slots, codeTable[2397 + id] up to
	 * codeTable[2398 + id]. The group starts at byte dataSizes[232 + id] of resource "g".
	 */
	private static void loadImages(int id) {
		openResource("g", dataSizes[232 + id]);
		int i = codeTable[2397 + id];
		while (i < codeTable[2398 + id]) {
			i = loadFrame(i);
		}
		closeStream();
	}

	private static void drawLoadingScreen() {
		setClipRect(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0xFFFFFF);
		// a system font: the bitmap font's glyph images may be the ones being loaded
		drawText(0, stringTable[19], 120, 160, 33);
	}

	/**
	 * Draws card n's picture (0-based), frame n of the vector sprite table k0, at x, y with the
	 * anchor. Every caller passes true for the flag.
	 */
	private static void drawCardPicture(int card, int x, int y, int anchor, boolean animated) {
		drawSprite(card, 0, 0, 0, x, y, anchor, 0);
	}

	/**
	 * Draws image frame `frame` at x, y with the anchor. active is false for a button that
	 * cannot be used yet (fewer than 3 songs picked) or an empty slot without focus; no separate
	 * look for it survives, so both draw the same image.
	 */
	private static void drawIcon(int frame, int x, int y, int anchor, boolean active) {
		drawFrame(frame, x, y, anchor, 0);
	}

	/**
	 * The arrow image 36 points left untransformed and right when mirrored (transform 4), as in
	 * drawScrollArrows.
	 */
	private static void drawArrow(int x, int y, boolean right) {
		drawFrame(36, x, y, 20, right ? 4 : 0);
	}

	private static RuntimeException rethrow(Throwable e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		return new RuntimeException(e.toString());
	}

	// n tenths as "n/10.n%10"; callers pass 0..50, i.e. "0.0".."5.0".
	private static String formatTenths(int n) {
		return new StringBuffer().append(n / 10).append('.').append(n % 10).toString();
	}

	// A 12-bit fixed-point value (4096 = 1.0) with one decimal.
	private static String formatDecimal(int v) {
		return formatTenths(v * 10 >> 12);
	}

	private static String formatNumber(int v) {
		return new StringBuffer().append(v).toString();
	}

	// Digits grouped by three with insertSeparators; the sign stays in front of the first group.
	private static String formatMoney(int v) {
		String digits = insertSeparators(new StringBuffer().append(v < 0 ? -v : v).toString(), ",");
		return v < 0 ? new StringBuffer("-").append(digits).toString() : digits;
	}

	// An amount with its sign always shown: "+" for zero and up, as the summary's delta.
	private static String formatSigned(int v) {
		return v < 0 ? formatMoney(v) : new StringBuffer("+").append(formatMoney(v)).toString();
	}

	// Random int in [a, b], both ends included.
	private static int random(int a, int b) {
		return a + nextBoundedRandom(b - a + 1);
	}

	// Progress flag n: set once hint n has been shown (tryShowHint records it in unlockFlags).
	private static boolean isHintSeen(int n) {
		return unlockFlags[n];
	}

	// Achievement bits 1..12 live in achievementBits, which the "stf" record saves and loads.
	private static void setAchievementBit(int n) {
		achievementBits |= 1 << n;
	}

	private static boolean isAchievementLocked(int n) {
		return (achievementBits & 1 << n) == 0;
	}

	private static void resetParticle(int i) {
		buildings[i].unitType = 0;
		buildings[i].baseValue = 0;
		buildings[i].position = 0;
		buildings[i].state = 0;
	}

	// The soft-key label caches of updateMenuItems: [4] = -1 makes the next call lay the label out
	// again, with the font and icon sizes known at that point.
	private static void resetSoftKeyLayouts() {
		leftKeyLayout = new int[8];
		rightKeyLayout = new int[8];
		leftKeyLayout[4] = -1;
		rightKeyLayout[4] = -1;
	}

	// Restarts the frame clocks of updateFrame, which the splash (state 0) animates by.
	private static void resetView() {
		elapsedTime = 0;
		logicTime = 0;
	}

	// Back key in game: keep the game's message box so the run loop can lay it out again on
	// resume, then leave the game for the in-game menu (resumeMenu or menu 2).
	private static void pauseToMenu() {
		savedMessage = lastLayoutText;
		savedMessageX = lastLayoutStartFrame;
		savedMessageY = lastLayoutFontId;
		savedMessageWidth = lastLayoutWidth;
		savedMessageHeight = lastLayoutHeight;
		savedMessageFlag = lastLayoutCentered;
		savedTextStart = textStart;
		savedTextLength = textLength;
		savedTextLine = textLine;
		savedTextLines = textLines;
		savedTextPage = textPage;
		savedTextPages = textPages;
		reset();
	}

	// Back key when the game cannot be resumed: the menu opens on top of the main menu.
	private static void leaveToMenu(int menu) {
		pendingMenu = menu;
		reset();
	}

	// processKeys drains the key queue; nothing reads polled key state.
	private static void readKeys() {
	}

	// The run() init calls below reset state that no surviving code reads.
	// The node tree with its root, and the rectangles that the layout and drawing code fill.
	private static void initTables() {
		resetNodes();
		clipRect = new int[4];
		workRect = new int[4];
		drawRect = new int[4];
		focusRect = new int[4];
		dialogMargins = new int[4];
		textRect = new int[4];
		boundsRect = new int[4];
	}

	private static void initColors() {
	}

	private static void resetLevel() {
	}

	private static void resetPlayer() {
	}

	private static void resetCamera() {
	}

	private static void resetGame() {
	}

	// Flag 1 is the node's visible bit (drawNodeTree skips the subtree without it). findSlot gives -1
	// for a missing tag, which counts as not visible.
	private static boolean isVisible(int id) {
		if (id == -1) {
			return false;
		}
		return (nodes[findNodeIndex(id)].flags & 1) != 0;
	}

	// The 2012 list of songs of band listId: its entries are tags 1001 upward, one per countLinks entry.
	private static int getListSize(int listId) {
		return countLinks(listId);
	}

	// A modal message box holds the game while it shows or closes, or waits to be shown (boot asks
	// before the box's arrays exist).
	// A blocking box (a tutorial hint) is open; the screens' own dialogs do not block.
	private static boolean isHintOpen() {
		return busy;
	}

	// Keys while the blocking box is open: confirm (1, 3) or back (4) close it, and the screen
	// under it, disabled while it showed (setRootChildrenDisabled(true) on 2005 and 2008; the run
	// loop keeps reselecting the focused node, so its subtree is enabled by itself), takes keys
	// again.
	private static void handleDialogKey(int action) {
		if (action == 1 || action == 3 || action == 4) {
			busy = false;
			closeMenu();
			setRootChildrenDisabled(false);
			setStateRecursive(selectedNode, 0);
		}
	}

	// The point the style-6 bubble points at.
	private static int getPointerX() {
		return panelIndex;
	}

	private static int getPointerY() {
		return animTime;
	}

	// Side of the message box (textBoxX/Y, textBoxWidth x textBoxHeight) that faces the point: 0 below,
	// 1 above, 2/3 above left/right, 4/5 below left/right, 6 inside (no pointer), 7/8 left/right.
	private static int getDirection(int x, int y) {
		int right = textBoxX + textBoxWidth;
		int bottom = textBoxY + textBoxHeight;
		if (y > bottom) {
			if (x < textBoxX) {
				return 4;
			}
			if (x > right) {
				return 5;
			}
			return 0;
		}
		if (y < textBoxY) {
			if (x < textBoxX) {
				return 2;
			}
			if (x > right) {
				return 3;
			}
			return 1;
		}
		if (x < textBoxX) {
			return 7;
		}
		if (x > right) {
			return 8;
		}
		return 6;
	}

	// Open/close transition of a box: the rect grown by margin is drawn as a round-cornered badge at
	// time/duration of its size. Opening grows it from its centre; otherwise it unrolls sideways from
	// the left edge, or from the right edge when flipped.
	private static void drawArcBadge(int x, int y, int width, int height, int margin, int time, int duration,
			boolean opening, boolean flip) {
		int progress = clamp((time << 12) / duration, 0, 4096);
		int fullWidth = width + margin;
		int fullHeight = height + margin;
		int left = x - (margin >> 1);
		int top = y - (margin >> 1);
		int w = fullWidth * progress >> 12;
		int h = fullHeight;
		if (opening) {
			h = fullHeight * progress >> 12;
			left += fullWidth - w >> 1;
			top += fullHeight - h >> 1;
		} else if (flip) {
			left += fullWidth - w;
		}
		int arc = min(w, h) >> 1;
		graphics.setColor(0xffffff);
		graphics.fillRoundRect(left, top, w, h, arc, arc);
		graphics.setColor(0);
		graphics.drawRoundRect(left, top, w, h, arc, arc);
	}

	// Focus frame around rect; style 0 (the only one used) is a two-pixel white outline.
	private static void drawCursorFrame(int[] rect, int style) {
		graphics.setColor(0xffffff);
		graphics.drawRect(rect[0] - 1, rect[1] - 1, rect[2] + 1, rect[3] + 1);
		graphics.drawRect(rect[0] - 2, rect[1] - 2, rect[2] + 3, rect[3] + 3);
	}

	private static void drawCenteredText(int[] rect, int value, int font) {
		drawTextCentered(font, new StringBuffer().append(value).toString(), rect);
	}

	// Key focus mode (getFocusMode() == 1); in the other mode no node keeps the focus.
	private static boolean isInputActive() {
		return getFocusMode() == 1;
	}

	private static void releaseFocus() {
		setSelectedNode(-1);
	}

	// Lays the message box out again (pending and shown) after setGameState has built it.
	private static void refreshLayout() {
		layoutMenu(-1);
	}

	// Soft-key labels of screen 2005 for gameState: 5 select, 6 back, 27 OK, 32/31 the yes/no of the
	// confirm dialogs (as MainCanvas's 2012 and 2009's setCampaignSoftKeys).
	private static void setSoftKeysForState() {
		resetSoftKeys();
		switch (gameState) {
			case 1:
			case 3:
			case 5:
			case 6:
				leftSoftKey = 5;
				rightSoftKey = 6;
				return;
			case 2:
				leftSoftKey = 27;
				rightSoftKey = 6;
				return;
			case 8:
			case 9:
			case 10:
			case 14:
				leftSoftKey = 32;
				rightSoftKey = 31;
				return;
			case 11:
				leftSoftKey = 5;
				return;
			case 12:
			case 13:
			case 15:
				leftSoftKey = 27;
				return;
			case 16:
				rightSoftKey = 6;
				return;
			default:
				return;
		}
	}

	// Select event (64) on screen 2005: value is the clicked node's tag, node its id, key the key code.
	// In key mode the fire key reaches handleInput first and then this, on the node focused by
	// then; a state that handleInput entered with skipNextKey set lets that select pass, as
	// handleInput does (fire in states 5, 8, 9, 10, 12..16 is handleInput's).
	private static void handleBandScreenSelect(int value, int node, int key) {
		if (skipNextKey && 1 == nodeFocusMode) {
			skipNextKey = false;
			return;
		}
		switch (gameState) {
			case 1:
				// Band rows are tags 1024 + row; while another band can be formed, row 0 is the
				// new-band row (as drawListNode draws them).
				if (value >= 1024 && value < 1280) {
					int row = value - 1024;
					if (formedBandCount < getSlotCount()) {
						if (row == 0) {
							setGameState(2, 2, false);
							return;
						}
						row--;
					}
					currentBand = row;
					setGameState(3, 3, false);
				}
				return;
			case 2:
				// 259 rolls another free name (updateFrame, after 350 ms); 512 + i picks colour i
				// of the strip; 261 forms the band from the name and colour shown, in the first
				// unused record (the records are packed), and opens its add-musician list.
				if (value == 259) {
					nameRerollPending = true;
				} else if (value >= 512 && value < 768) {
					selectedMember = value - 512;
				} else if (value == 261) {
					int newBand = formedBandCount;
					for (int i = 1; i < 19; i++) {
						bandRecords[newBand * 19 + i] = 0;
					}
					bandRecords[newBand * 19] = sortKeys[nameChoice];
					bandRecords[newBand * 19 + 10] = memberIcons[selectedMember];
					formedBandCount++;
					currentBand = newBand;
					setGameState(6, 6, false);
				}
				return;
			case 3:
				// 274 members, 275 releases, 276 songs, 279 disband; the texts open over the
				// band's page, whose keys bring it back (handleInput).
				if (value == 274) {
					setGameState(5, 5, false);
				} else if (value == 275) {
					setGameState(12, 3, false);
				} else if (value == 276) {
					setGameState(15, 3, false);
				} else if (value == 279) {
					setGameState(10, 3, false);
				}
				return;
			case 6:
				// Entries of the free-musician list 262 are tags 1280 + index; confirm in state 8.
				if (value >= 1280) {
					// As the list's snap (event 65536): state 8 keeps aimSlot centred.
					aimSlot = node;
					cardCursor = value - 1280;
					setGameState(8, 6, false);
				}
				return;
			case 11:
				// The leader is the picked card of the band's own list (cardCursor, as event 65536).
				if (value >= 1280) {
					cardCursor = value - 1280;
					confirmLeader();
				}
				return;
			default:
				return;
		}
	}

	private static boolean isGroupActive(int group) {
		// A negative name id marks an unused band slot.
		return getSlotValue(group, 0) >= 0;
	}

	private static int getSlotCount() {
		return bandRecords.length / 19;
	}

	/**
	 * Shows tutorial hint n once. The hint waits while another box is open. Hint texts are assumed
	 * to start at string 168 (strings 168..206 are read by no other code).
	 */
	private static boolean tryShowHint(int stage) {
		if (unlockFlags[stage] || isHintOpen()) {
			return false;
		}
		unlockFlags[stage] = true;
		shownHintId = stage;
		busy = true;
		openMenu(stringTable[168 + stage], true);
		setMenuBounds(180, 180, 200, 250);
		return true;
	}

	private static boolean isHintShowing(int stage) {
		return isHintOpen() && shownHintId == stage;
	}

	private static void showBandHint() {
		// The band screen's hint; while it shows, the caller hides the command items.
		tryShowHint(34);
	}

	private static boolean isUnlocked(int game) {
		// Minigame 0 gig, 1 write, 2 record may be resolved quickly once it has been played, i.e.
		// once its first hint has been seen.
		int stage = 28;
		if (game == 0) {
			stage = 22;
		} else if (game == 1) {
			stage = 16;
		}
		return unlockFlags[stage];
	}

	private static void enterDirection(int dx, int dy) {
		// The four directions shown under the current card are entered one per key while the
		// round waits (phase 0). Face states: 1 right, 3 wrong.
		if (roundPhase != 0 || comboStep >= 4 || dx == 0 && dy == 0) {
			return;
		}
		int dir = 3;
		if (dy < 0) {
			dir = 0;
		} else if (dx > 0) {
			dir = 1;
		} else if (dy > 0) {
			dir = 2;
		}
		int slot = findCardSlot();
		int wanted = slot < 0 ? -1 : cardSlotB[slot + comboStep];
		inputSequence[comboStep] = dir;
		inputMarks[comboStep << 1] = clock;
		inputMarks[(comboStep << 1) + 1] = dir == wanted ? 1 : 3;
		comboStep++;
		if (comboStep == 4) {
			boolean allRight = true;
			for (int i = 0; i < 4; i++) {
				if (inputMarks[(i << 1) + 1] != 1) {
					allRight = false;
				}
			}
			isBetting = allRight;
			// a right combo goes to the compare phase with its bet standing; a wrong one times out
			if (allRight) {
				roundPhase = 1;
			}
		}
	}

	private static int pendingFunds() {
		// No surviving code computes a cost or income for a finished recording.
		return 0;
	}

	private static void setTaskState(int state) {
		taskState = state;
		shownTaskState = state;
		closeMenu();
		initLayout();
		buildScreen(state);
		buildMenuList();
	}

	private static void initLayout() {
		resetNodes();
	}

	private static void buildScreen(int state) {
		leftSoftKey = -1;
		rightSoftKey = 6;
		if (state == 2) {
			// The opened record's text is shown in the box; node 1 accepts it.
			openMenu(stringTable[taskData[selectedTask * 6]], true);
			setMenuBounds(180, 180, 200, 250);
			int node = newNode(1, 0, 20, 140, 200, 180, true);
			setValue(node, 3, 1);
			focusById(1);
			leftSoftKey = 27;
		}
	}

	private static void buildMenuList() {
		// Records in use have a text id in field 0; they are listed newest first from value 10.
		productCount = 0;
		for (int i = 0; i < 30; i++) {
			if (taskData[i * 6] > 0) {
				productCount++;
			}
		}
		if (taskState != 1) {
			return;
		}
		// No row is focused: the key that accepts a record also clicks the focused node after this
		// rebuild, which would open a row again. The first arrow key picks the top row.
		int list = newNode(2, 0, 20, 180, 200, 130, true);
		int rowHeight = getFontHeight(3) + 6;
		for (int row = 0; row < productCount; row++) {
			int item = productCount - row - 1;
			int node = newTextNode(10 + row, list, stringTable[taskData[item * 6]], 5, row * rowHeight, 190, rowHeight);
			setValue(node, 1, item);
			setValue(node, 3, 1);
		}
		setLimitsToChildBounds(list, 0);
		addNodeMask(list, 28672);
	}

	private static int countCompleted() {
		int count = 0;
		for (int i = 0; i < 30; i++) {
			if (taskData[i * 6 + 2] == 1) {
				count++;
			}
		}
		return count;
	}

	private static void drawPanelNode(int node, int pass, int x, int y, int width, int height) {
		int id = getValue(node, 0);
		if (pass != 0 || id < 10 || id > 40) {
			return;
		}
		int state = nodeStateOf(node);
		if (state == 1 || state == 2) {
			drawHorizontalFrameInRect(2259, drawRect);
		}
		drawText(3, getNodeName(node), x + 3, y + 3, 20);
		// Accepted records carry the ready mark of the charts list.
		int item = getValue(node, 1);
		drawFrame(taskData[item * 6 + 2] == 1 ? 2239 : 2238, x + width, y + (height >> 1), 10, 0);
	}

	private static void showTrophyRoom() {
		loadPages();
		buildTrophyPages();
	}

	private static void drawTrophyNode(int node, int pass, int x, int y, int width, int height) {
		if (pass != 0) {
			return;
		}
		int id = getValue(node, 0);
		int state = nodeStateOf(node);
		boolean focused = state == 1 || state == 2;
		// Values 11..22 are the trophies of achievements 1..12, lit as in the hub's drawBadges.
		if (id >= 11 && id <= 22) {
			int index = id - 11;
			int frameBase = isAchievementLocked(index + 1) ? 1484 : 1480;
			drawFrame(1488, x - 2, y - 2, 20, 0);
			drawFrame(frameBase + trophyLevels[index] - 2, x, y, 20, 0);
		} else if (id == 100) {
			drawButton(x, y, width, height, focused);
		}
	}

	private static int countSelected() {
		int count = 0;
		for (int i = 0; i < 20; i++) {
			if (tickedRows[i] == 1) {
				count++;
			}
		}
		return count;
	}

	private static void applySelection() {
		// The ticked songs (at most 3), -1 padded, for addSlotGroup on screen 2066.
		targetBuffer = new int[3];
		fillInts(targetBuffer, -1);
		int picked = 0;
		for (int i = 0; i < 20 && picked < 3; i++) {
			if (tickedRows[i] == 1) {
				targetBuffer[picked] = findLinkIndex(currentBand, i);
				picked++;
			}
		}
	}

	private static int rollDamage(int headroom, int strength) {
		// Up to a quarter of the headroom at full strength (4), plus 0 or 1.
		return headroom * strength / 16 + nextBoundedRandom(2);
	}

	private static void resetSoftKeys() {
		leftSoftKey = -1;
		rightSoftKey = -1;
	}

	private static void resolveQuickRecording() {
		// The quick recording resolves as the release screen 2066 does.
		enterScreen(2066, false);
	}

	private static void drawOptionRow(int id, int[] rect, boolean focused) {
		int row = id - 1001;
		if (focused) {
			drawHorizontalFrameInRect(2259, rect);
		}
		int[] text = bandEntries[row].text;
		drawWrappedText(text, formatItemName(text[1]), rect[0], rect[1], 0);
		drawFrame(tickedRows[row] == 1 ? 2239 : 2238, rect[0] + rect[2], rect[1] + (rect[3] >> 1), 10, 0);
	}

	private static void drawSlotCard(int id, int[] rect) {
		drawPanel(rect);
		drawScaledAt(1972 + getSlotValue(id, 10), rect, 0, 2048, 8, 0);
		drawTextCentered(6, stringTable[278 + getSlotValue(id, 0)], rect);
	}

	private static void drawCommandBadge(int level, int x, int y) {
		drawFrame(canUseCommand(currentBand, level) ? 2239 : 2238, x, y, 3, 0);
	}

	private static void drawNumberLeft(int x, int y, int value) {
		drawText(4, String.valueOf(value), x, y, 20);
	}

	private static void drawNumberRight(int x, int y, int value) {
		drawText(4, String.valueOf(value), x, y, 24);
	}

	private static boolean isMusicianCard(int card) {
		// Only ids 1..20 are musicians; the other card rows are not offered.
		return card > 0 && card <= 20;
	}

	private static void initOrders() {
		// Song, release-draft and release records start empty, as resetBandRecords leaves them.
		fillInts(writtenSongs, -1);
		fillInts(releaseSongs, 0);
		fillInts(releaseTable, 0);
	}

	private static int[] newCampaignText(int font, int textId) {
		// The campaign screen's two texts (infoText and campaignPanelText): a text entry of font and string.
		return newTextEntry(font, textId);
	}

	private static void finishSetup() {
		// Nothing the callers read is left to set after the career is loaded.
	}

	// Module 1: the vector sprite tables k0 and k2 (their length is not recoverable; 64 shorts
	// hold the placeholder tables) and image group 8, which freeResourceGroup(1) releases.
	private static void prepareHubModule() {
		loadSpriteTable(0, 64);
		loadSpriteTable(2, 64);
		loadImages(8);
	}

	// Recording (2065): each band member has a level bar. A key pushes its bar up, the bar sinks
	// back to its base, and the time spent at a high level is the take's quality.
	private static void resetBars() {
		barBase = new int[5];
		barTarget = new int[5];
		barValue = new int[5];
		barGlow = new int[5];
		barFlash = new int[5];
		for (int i = 0; i < 5; i++) {
			int base = 0;
			if (i < targetCount) {
				base = nextBoundedRandom(2048);
			}
			barBase[i] = base;
			barTarget[i] = base;
			barValue[i] = base;
			bandProgress[i] = 0;
		}
	}

	// The elapsed clocks the result icons show: gigElapsedMs for the gig (2064), elapsedTotal for the
	// recording (2066/2067).
	private static void resetTimers() {
		gigElapsedMs = 0;
		elapsedTotal = 0;
	}

	// The gig's cells are allocated by module 3; what the 2063 entry does not set itself starts
	// over: the bonus-round credit, the win streak and the bonus banner.
	private static void resetTrack() {
		creditCount = 0;
		roundStreak = 0;
		isBonusShown = false;
	}

	// Start values of the values that updateState(2063) eases and resetOffsets does not park: the
	// countdown runs up to 5.0 (the four buttons slide in), the hits gauge starts empty.
	private static void resetTrackView() {
		countdownValue = 0;
		roundPhase = 0;
		distanceScale = 4096;
		hitGauge = 0;
	}

	// A one-shot tune at music priority.
	private static void playJingle(int id) {
		playSound(id, 200, 1);
	}

	// Quality of the last recording take, 0..4096 (set when 2065 ends).
	private static int getTakeQuality() {
		return rewardRate;
	}

	// Per-frame tick of 2065. The take lasts 30 s; at least half quality releases it (2066).
	private static void updateRecording(int step) {
		if (isHintOpen()) {
			return;
		}
		elapsedTotal += step;
		for (int i = 0; i < targetCount; i++) {
			barTarget[i] = max(barBase[i], barTarget[i] - step);
			bandProgress[i] += barValue[i] * step >> 12;
		}
		if (elapsedTotal >= 30000) {
			int sum = 0;
			for (int i = 0; i < targetCount; i++) {
				sum += bandProgress[i];
			}
			rewardRate = clamp((sum << 12) / (targetCount * elapsedTotal), 0, 4096);
			replaceEntry(rewardRate >= 2048 ? 2066 : 2067, false);
		}
	}

	// Key handler of 2065: fire/LSK push the middle bar, left/up/down/right the others; back opens
	// the in-game menu as on 2061 and 2063.
	private static void handleRecordingKey(int action, int dx, int dy) {
		if (action == 4) {
			resetMenu();
			keyHoldTime = 0;
			if (!gameSessionStarted) {
				leaveToMenu(2);
				return;
			}
			pauseToMenu();
			return;
		}
		int bar;
		if (action == 1 || action == 3) {
			bar = 2;
		} else if (action == 2) {
			if (dx < 0) {
				bar = 0;
			} else if (dy < 0) {
				bar = 1;
			} else if (dy > 0) {
				bar = 3;
			} else if (dx > 0) {
				bar = 4;
			} else {
				return;
			}
		} else {
			return;
		}
		if (isHintOpen() || bar >= targetCount) {
			return;
		}
		barTarget[bar] = min(4096, barTarget[bar] + 1024);
		barFlash[bar] = 4096;
	}

	// Scene of 2065..2067: each member's card over its level bar, and the time left.
	private static void paintRecording() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		drawGradient(0, 116, 240, 320, 0, 3358248, 25);
		for (int i = 0; i < targetCount; i++) {
			int x = 24 + i * 48;
			int card = (bandRecords[currentBand * 19 + 5 + i] & 0x3f) - 1;
			if (card >= 0) {
				drawCardPicture(card, x, menuTop, 33, true);
			}
			int height = 120 * barValue[i] >> 12;
			int color = barGlow[i] > 2048 ? 16737792 : 3394611;
			if (barFlash[i] > 2048) {
				color = 16777215;
			}
			graphics.setColor(color);
			graphics.fillRect(x - 8, 280 - height, 16, height);
		}
		drawGauge(4, 7, 10, 296, 60, max(0, 30000 - elapsedTotal), 30000, false, false);
	}

	// Sparkles at the fill point of the vertical gauge at x 20 (y 107..213) that shows value of max.
	private static void scatterParticles(int value, int max, int count) {
		int y = 213 - 106 * min(value, max) / max;
		for (int i = 0; i < count; i++) {
			int delay = nextBoundedRandom(200);
			addObject(11, delay + 300 + nextBoundedRandom(300), 12 + nextBoundedRandom(16), y - 4 + nextBoundedRandom(8), delay);
		}
	}

	// Module 4 (recording) init, after mapData is loaded; what it derives from mapData is unknown.
	private static void refreshStageIds(int count) {
	}

	// Band record field 3, the value adjustStat raises after every result.
	private static int getExperience(int slot) {
		return bandRecords[slot * 19 + 3];
	}

	// Total targets of row `row` of the module-2 target table (5 ints a row, [2] = total).
	private static int getTargetTotal(int row) {
		return indexes[row * 5 + 2];
	}

	// Chart positions after a release enters the chart, without moving sales.
	private static void updateRankings() {
		updateAllUnits(false);
	}

	// Menu style of a failed result, as showResult and showGigResult set it for a loss.
	private static int getLossStyle() {
		return 4;
	}

	// Per-frame animation clock of the minigame scenes (clock / 100 % 8 and the like).
	private static void updateState(int step, boolean hold) {
		if (!hold) {
			clock += step;
		}
	}

	// Queues one message for the news screen (2013): the queue holds triples of slot, type and
	// parameter, read back by showNextMessage. The target is not kept.
	private static void queueEvent(int type, int slot, int param, int target) {
		int base = messageCount * 3;
		messageQueue[base] = slot;
		messageQueue[base + 1] = type;
		messageQueue[base + 2] = param;
		messageCount++;
	}

	// Message template of achievement type 1..12; the two strings of each type follow text 236.
	private static String getAchievementText(int type, int variant) {
		return stringTable[237 + (type - 1) * 2 + variant];
	}

	private static String getRankName(int rank) {
		return replacePlaceholder(stringTable[236], new StringBuffer().append(rank).toString(), 1);
	}

	private static boolean isBadgeAvailable(int badge) {
		return trophyFlags[badge] == 0;
	}

	private static void grantBadge(int badge) {
		trophyFlags[badge] = 1;
	}

	private static void resetMessageQueue() {
		fillInts(messageQueue, 0);
	}

	private static void resetFade() {
		fadeLevel = 0;
		fadeTarget = 0;
		fadeSpeed = 0;
	}

	private static void resetCells(int[] cells) {
		fillInts(cells, 0);
	}

	// Chart rows for screen 2003: pairs of position and unit index, in chart order.
	private static void buildChartRows() {
		chartRows = new int[200];
		itemTotal = 0;
		for (int rank = 1; rank <= 100; rank++) {
			for (int unit = 0; unit < 100; unit++) {
				if (chartEntries[unit].kind != 127 && chartEntries[unit].rank == rank) {
					chartRows[itemTotal << 1] = rank;
					chartRows[(itemTotal << 1) + 1] = unit;
					itemTotal++;
					break;
				}
			}
		}
	}

	/**
	 * Builds the node tree of screen 2005 for a sub-state: from setGameState (returnTo == state, not
	 * reopened) and from the relayout in updateFrame (both arguments are the current state there).
	 * Tags and types (value 1) are the ones drawListNode paints and handleBandScreenSelect reads.
	 */
	private static void reenterState(int returnTo, int state) {
		// The relayout passes a dialog state itself; its nodes are those of the state beneath.
		if (state == 8 || state == 9 || state == 10 || state == 14 || state == 16) {
			state = returnState;
		}
		resetNodes();
		// No card of list 262 is open once its nodes are gone.
		activeItem = -1;
		switch (state) {
			case 1:
			case 13: {
				// 13 closes with setGameState(1, 1, true), which keeps the band list built here.
				int panel = newNode(256, 0, 20, 40, 200, 240, true);
				setValue(panel, 1, 16);
				// The rows scroll inside the panel, as 2009's list (value 1 = 1, mask 28672).
				int list = newNode(263, panel, 0, 10, 200, 220, true);
				setValue(list, 1, 1);
				addNodeMask(list, 28672);
				// Row 0 is the "new band" row while another band can be formed.
				int rows = formedBandCount < getSlotCount() ? formedBandCount + 1 : formedBandCount;
				for (int i = 0; i < rows; i++) {
					setValue(newTextNode(1024 + i, list, "", 0, i * 44, 200, 44), 1, 18);
				}
				setLimitsToChildBounds(list, 0);
				focusById(1024);
				return;
			}

			case 2: {
				// The name box 259 starts on a free name; updateFrame rolls it again through nameNode.
				buildOrder(sortKeys);
				nameChoice = nextBoundedRandom(100 - formedBandCount);
				nameNode = newTextNode(259, 0, stringTable[278 + sortKeys[nameChoice]], 20, 50, 200, 60);
				setValue(nameNode, 1, 18);
				setValue(nameNode, 3, 1);
				// The colour strip 260 takes the keys: left/right page through memberIcons (resolveLayout's
				// 260 case slides it from scrollNode); its icons 512+ are not focused themselves.
				int strip = newTextNode(260, 0, "", 0, 130, 240, 60);
				layoutMemberBar(strip);
				setNodeFlagsRecursive(false, strip);
				setNodeSelected(strip, 128, true);
				scrollNode = strip;
				selectedMember = 0;
				setValue(newTextNode(261, 0, stringTable[380], 0, 220, 240, 47), 1, 18);
				focusById(261);
				return;
			}

			case 3: {
				panelIndex = newNode(256, 0, 20, 40, 200, 220, true);
				setValue(panelIndex, 1, 16);
				// The card row lays itself out from frameLayout, from the panel's origin.
				setValue(newNode(273, panelIndex, 0, 0, 200, 220, true), 1, 17);
				// 274 members (5), 275 releases (12), 276 songs (15), 279 disband (10).
				int[] tags = { 274, 275, 276, 279 };
				for (int i = 0; i < 4; i++) {
					int button = newTextNode(tags[i], 0, "", 18 + i * 52, 266, 47, 47);
					setValue(button, 1, 18);
					setValue(button, 3, 1);
				}
				focusById(274);
				return;
			}

			case 5:
				// The five musician slots; setGameState focuses 1536 + chosenCardSlot.
				for (int i = 0; i < 5; i++) {
					setValue(newTextNode(1536 + i, 0, "", 8 + i * 46, 44, 44, 44), 1, 18);
				}
				// 264 shows the card of slot chosenCardSlot; setGameState hides it in state 16.
				setValue(newNode(264, 0, 20, 100, 200, 180, true), 1, 21);
				focusById(1536 + chosenCardSlot);
				return;

			case 6:
			case 11: {
				// List 262: the free musicians (itemFlags) in 6, the band's own cards in 11. Its snap
				// to a card raises event 65536 (aimSlot/aimOffset); entries are tags 1280 + index.
				int count;
				if (state == 6) {
					collectAvailableCards(itemFlags);
					count = countAvailableCards();
				} else {
					count = countFilledSlots(currentBand);
				}
				int strip = newNode(262, 0, 0, 60, 240, 200, true);
				setValue(strip, 1, 1);
				for (int i = 0; i < count; i++) {
					setValue(newTextNode(1280 + i, strip, "", 72 + i * 104, 20, 96, 160), 1, 21);
				}
				addNodeMask(strip, 896);
				centerSprite(strip);
				focusById(1280);
				return;
			}

			default:
				// 12 and 15 show only their text box.
				return;
		}
	}

	// ---- End of week, trophy room, minigame HUD ----

	// Closes the week for the bands before the summary totals are zeroed. Ability 17 (the one of
	// the four in abilityTable that no result screen rolls) is rolled once per band; its message
	// puts the band in state 6 for the coming week. Ages and states move on in advanceTurn.
	private static void endTurn() {
		for (int group = 0; group < getSlotCount(); group++) {
			if (isGroupActive(group)) {
				tryAbility(group, 17);
			}
		}
	}

	// No surviving code says which debt notice comes before the bankruptcy check (type 14 is
	// queued by the caller itself), so none is raised here.
	private static boolean checkDebts() {
		return false;
	}

	// levelUpPending makes the bands location glow until it is visited. No surviving code says
	// what raises it (stageNumber, once read as a career level, is the band count
	// formedBandCount by its slot), so nothing does here.
	private static boolean checkLevelUp() {
		return false;
	}

	// No surviving code gives the conditions of goals 0..2, so none is met here.
	private static boolean checkGoal(int goal) {
		return false;
	}

	// The achievement bits are in achievementBits, which saveGame writes right after this; what is left
	// is the "new" marker of the trophy location (options[5], cleared on entering 2008), which
	// saveGame's saveOptions keeps.
	private static void saveAchievements() {
		optionFlags[5] = 1;
	}

	// Trophy room (2008): a clean node tree for buildTrophyPages.
	private static void loadPages() {
		resetNodes();
	}

	// Trophy room (2008): the 13 entries (values 11..23; choice = value - 10) side by side on
	// pageLayer, one 149-pixel page each. As the band screen's lists, the layer itself has the
	// focus: a key moves it to the next entry and its snap (event 65536) names the entry in the
	// middle; it has the two arrow buttons; mask 896 is its scroll mask.
	private static void buildTrophyPages() {
		int[] rect = new int[] {45, 60, 149, 180};
		pageLayer = newNode(10, 0, rect[0], rect[1], rect[2], rect[3], true);
		for (int i = 0; i < 13; i++) {
			int entry = newTextNode(11 + i, pageLayer, "", i * 149, 0, 149, rect[3]);
			setValue(entry, 1, 0);
			setValue(entry, 3, 1);
		}
		setLimitsToChildBounds(pageLayer, 0);
		setValue(pageLayer, 1, 1);
		centerSprite(pageLayer);
		buildButtons(pageLayer, rect, true, 149, 0);
		addNodeMask(pageLayer, 896);
		setNodeFlagsRecursive(false, pageLayer);
		setNodeSelected(pageLayer, 128, true);
		focusById(10);
	}

	// Trophy room (2008), once the fade-in ends: the page of entry `index` (1..13) is the one the
	// caller scrolls to; its text opens in the box with the close button 100 below it. The layer
	// stops scrolling until the page closes (the close clears node 100 and restores mask 896).
	private static void openPage(int index) {
		pageNumber = index;
		removeNodeMask(pageLayer, 896);
		openMenu(getAchievementText(index, 1), true);
		setMenuBounds(180, 180, 200, 250);
		int button = newTextNode(100, 0, "", 97, 240, 47, 47);
		setPriority(button, 11);
		setValue(button, 3, 1);
		focusById(100);
	}

	// Result box style (getLossStyle gives 4, the loss style of showResult/showGigResult) and the
	// result box bounds, as the other result screens set them after openMenu.
	private static void setResultStyle(int style) {
		actionFlags[20] = style;
		setMenuBounds(180, 180, 200, 250);
	}

	// Vertical HUD gauge of the minigames, centred on x over y 107..213 like the one on the right
	// of 2063 (same frames), filled from the bottom when fromBottom is set; scatterParticles puts
	// its sparkles at the same fill point. frame, unless -1, is drawn on top of the gauge.
	private static void drawVerticalGauge(int x, int value, int max, int frame, boolean fromBottom) {
		drawGauge(1888, 1891, x - (getFrameWidth(1888) >> 1), 107, 106, min(value, max), max, true, fromBottom);
		if (frame != -1) {
			drawFrame(frame, x, 107, 33, 0);
		}
	}
}
