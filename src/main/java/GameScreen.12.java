import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	private static int[] pixelBuffer;
	private static int frameCounter; //帧
	private static int chunkLength;
	private static byte[] iendTag = "IEND".getBytes();//解决png图片
	private static byte[] readBuffer = new byte[4096];
	private static byte[] imageBuffer = new byte[196386];
	private static int fontSize;
	private static byte[] imageBufferB = new byte[196386];
	private static int accumulatedTime; //累计的时间
	private static int cursorY;
	private static String[] stringTable = new String[697];//本地语言翻译
	private static int bonusCount = 0;//统计
	private static Image backBuffer;
	private static Graphics bufferGraphics;
	private static Graphics graphics;//图画
	private static ByteArrayOutputStream byteBuffer;
	private static DataOutputStream output;
	private static boolean active2;
	private static Object frameLock = new Object();//锁
	private static boolean drawing;//画图
	private static int ammo; //子弹
	private static int[] itemIndices = new int[9];//物品
	private static int cursorX;
	private static int cursor2; 
	private static int menuHeight;//菜单高
	private static int coins;//金币
	private static int cameraX; //镜头
	private static int scrollLimit;
	private static int[] cursorDelta;
	private static int bonus;
	private static int[] columnOffsets;
	private static int freeCount;
	private static int attackBonus;//子弹奖励
	private static int activeButton;//活性按钮 
	private static short[] glyphWidths = new short[800];
	private static short[] keyBuffer = new short[200];
	private static String bodyText;
	private static int menuIndex2; //菜单索引
	private static int pageIndex; 
	private static boolean needsRedraw; //需要的重绘
	private static boolean musicOn; //开关音乐
	private static String statusText2; //状态的xiaoxi2
	private static int[] actionFlags;
	private static boolean busy;//暂停
	private static int clock;
	private static int cameraWidth;//镜头宽
	private static boolean fullscreen; //全屏
	private static int[] channelA; //频道A
	private static int[] entities;
	private static int[] indexes;
	private static int camX; //镜头位置坐标X
	private static int camY; //镜头位置坐标Y
	private static int camZoom; //放大
	private static boolean alarm;//警报
	private static int bandTimer;//带计时器
	private static int accumulator;
	private static int bonusPoints2;//奖励点
	private static int levelTime;
	private static int messageStage;
	private static short[] digitNames;
	private static int randomSeed;
	private static int chainDelay;
	private static int[] animFrames2;
	private static int[] animTimes;
	private static int[] animLoops;
	private static int[] animSpeeds;
	private static int cameraX2;
	private static int menuState;//菜单状态
	private static int scrollOffset;//滚动抵消
	private static short[] animFlags;
	private static int[] boneX;
	private static int[] bandProgress;//带进度
	private static int[] boneAngle;//骨头角度
	private static int[] ammo2;//子弹2
	private static int[] angles;//角度
	private static int[] boneColor;//骨头颜色
	private static int[] boneZ;//骨头3D的Z坐标
	private static int[] boneAlpha;
	private static int[] boneScale;
	private static int currentSound;//声音
	private static int difficulty;
	private static int[] boneLink;
	private static int[] boneKind;
	private static byte[] mapData;//地图数据
	private static short[] animFrames;
	private static byte facing;
	private static int menuLeft2;
	private static int menuTop;
	private static int menuOffset;
	private static int hudY2;
	private static int[] cardOffsets;
	private static byte flagBits;
	private static int[] buttonRects;//按钮矩形
	private static int currentStage;
	private static int[] activeTowers;
	private static int difficulty2;
	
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
	private static void mapRegion(int[] dims, int[] out, int column, int row) {
		out[0] = dims[0] + dims[dims[8] + column];
		out[1] = dims[1] + dims[dims[9] + row];
		out[2] = dims[dims[6] + column];
		out[3] = dims[dims[7] + row];
	}
	/**
	 * Same as mapRegion, but the width adds up spanA columns and the height adds up spanB rows. A
	 * span of 0 or 1 gives a single cell.
	 */
	private static void mapRegionSpan(int[] dims, int[] out, int column, int row, int spanA, int spanB) {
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
	private static void wrapText(int[] entry, int maxWidth, String e) {
		entry[2] = maxWidth;
		int f = entry[0];
		int o = 0;// 行数
		int len = e.length();

		int end;
		// The next line starts at end + 1, which skips the space the break was taken on.
		for (int start = 0; start < len; start = end + 1) {// 字符
			end = start;
			// The width test is strict, so a line exactly maxWidth wide is broken.
			while (end < len) {
				int lastBreak = end;
				while (++end < len && e.charAt(end) != ' ') {
				}
				if (getTextWidth(f, e.substring(start, end)) < maxWidth) {
					continue;
				}
				// 超出宽度时退回到上一个空格
				if (lastBreak > start) {
					end = lastBreak;
				}
				break;
			}
			entry[4 + (o << 1)] = start;
			entry[4 + (o << 1) + 1] = end - start;
			++o;
		}

		// An empty string gives zero lines, so textHeight returns 0.
		entry[3] = o;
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
		int count = 0;
		int f = entry[0];
		int width = entry[2];
		int index = 4;
		int end = 4 + (entry[3] << 1);
		while (index < end) {
			int remaining = width;
			int start = entry[index++];
			int stop = start + (count = entry[index++]);
			int lineX;
			if (align > 0) {
				remaining -= getTextWidth(f, s.substring(start, stop));
				lineX = x + ((remaining * align) >> 12);
			} else {
				lineX = x;
			}
			drawText(f, s.substring(start, start + count), lineX, y, 20);
			y += getFontHeight(f);
		}
	}
	
	private static void clearBandEntries(BandEntry[] bandEntrys) {// 消除带集合
		for (int n = 0; n < bandEntrys.length; ++n) {
			if (bandEntrys[n].data != null)
				bandEntrys[n].data = null;
			bandEntrys[n] = null;
		}
	}
	
	/**
	 * Results pack width << 16 | height. 1179662 is 18 by 14, 1114129 is 17 by 17, 2228241 is 34
	 * by 17, 1179663 is 18 by 15, and 65540 is 1 by 4. The result is 0 when active2 is off, when
	 * musicOn is set, or when the top entry is 2002.
	 */
	private static int getBonusInfo(int stageId) {
		int e = peekEntry();
		if (!active2 || musicOn || peekEntry() == 2002) {
			return 0;
		}
		switch (stageId) {
		case 2:
			// cameraX2 is divided by 1000 with integer division before it is shown, so 2999 shows
			// as 2.
			return (getTextWidth(3, replacePlaceholder(stringTable[468], new StringBuffer().append(cameraX2 / 1000).toString(), 1)) << 16)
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
			int i = 0;
			if (e == 2064 || (peekEntry() == 2012 && difficulty2 >= 0 && difficulty2 <= 4))
				i = computeScore();
			else if (e == 2066 || e == 2067 || (peekEntry() == 2012 && difficulty2 == 6))
				i = difficulty;
			return (getTextWidth(3, formatSigned(i)) << 16) | getFontHeight(3);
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
	
	private static int getTileSize() {
		int e = peekEntry();
		if ((peekEntry() == 2012 && difficulty2 == 5) || (peekEntry() == 2012 && difficulty2 >= 0 && difficulty2 <= 4)
				|| (peekEntry() == 2012 && difficulty2 == 6))
			return 10;
		if (e == 2062)
			return 8;
		if (e == 2064)
			return 8;
		if (e == 2066)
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
	 * First it picks one row of indexes (5 ints per row) by weight base + chainDelay / divisor. A
	 * divisor of 0 throws. Then, for each of that row's miles placements, it picks outcome 1 or 2
	 * with weights total * attack% against total.
	 */
	private static void layoutMenu(int sends, boolean recovering) {
		fillInts(animFrames2, 0);
		fillInts(animTimes, 0);
		for (int start = 0; start < indexes.length; start += 5) {
			int base = indexes[start];
			int divisor = indexes[start + 1];
			int weight = base + chainDelay / divisor;
			animFrames2[start / 5 << 1] = weight;
			animFrames2[(start / 5 << 1) + 1] = start / 5;
		}
		pickWeighted(animTimes, 0, 1, animFrames2, 10);
		int picked = animTimes[0];
		int token = picked * 5;
		int miles = indexes[token + 4];
		int total = indexes[token + 2];
		int matching = total * computeAttack(currentStage) / 100;
		fillInts(animFrames2, 0);
		fillInts(animTimes, 0);
		animFrames2[0] = matching;
		animFrames2[1] = 1;
		animFrames2[2] = total;
		animFrames2[3] = 2;
		pickWeighted(animTimes, 0, miles, animFrames2, 2);
		int placed = 0;
		int lastIndex = 0;
		for (int i = 0; i < entities.length; i += 6) {
			// Only free slots or slots already on layer sends are reused. After miles placements
			// the loop stops.
			if (entities[i + 4] == 0 || entities[i + 3] == sends) {
				int prev = randomSeed;
				int rand;
				// Draws again until rand differs from randomSeed, so those entities never get the
				// seed's kind.
				while ((rand = nextBoundedRandom(4)) == prev)
					;
				setEntity(i, animTimes[i / 6] == 1 ? randomSeed : rand, sends);
				placed++;
			}
			lastIndex = i;
			if (placed >= miles)
				break;
		}
		// The kind-6 entity goes one slot after the last visited slot, and the kind 4 and 5 run
		// starts one slot after that. The entities array must have room for fullCount + extraCount
		// more slots.
		setEntity(lastIndex + 6, 6, sends);
		int fullCount = chainDelay - 2;
		int extraCount;
		// extraCount is at least 1, except when recovering overrides it with sends / 4, which can
		// be 0.
		if ((extraCount = (chainDelay - 2) / 4) <= 0) {
			extraCount = 1;
		}
		if (recovering) {
			fullCount = sends;
			extraCount = sends / 4;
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
			setEntity(i, 5 - reduce, sends);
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
		if (messageStage >= 4) {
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
			int cornerWidth = getSpriteWidth(base);
			int cornerHeight = getSpriteHeight(base);
			drawTiled(base + 3, left + cornerWidth, top, width - cornerWidth, getSpriteHeight(base + 3));
			drawTiled(base + 5, left + cornerWidth, bottom, width - cornerWidth, getSpriteHeight(base + 5));
			drawTiled(base + 1, left, top + cornerHeight, getSpriteWidth(base + 1), height - cornerHeight);
			drawTiled(base + 7, right, top + cornerHeight, getSpriteWidth(base + 7), height - cornerHeight);
			drawFrame(base, left, top, 20, 0);
			drawFrame(base + 2, left, bottom, 20, 0);
			drawFrame(base + 6, right, top, 20, 0);
			drawFrame(base + 8, right, bottom, 20, 0);
		}

		// Layer 3 is drawn first so that nearer layers cover it. Layer 3 entities show only while
		// alarm is set.
		for (int layer = 3; layer > 0; --layer) {
			for (int i = 0; i < entities.length; i += 6) {
				if ((alarm || entities[i + 3] < 3) && entities[i + 4] == 1 && entities[i + 3] == layer) {
					int screenX = toScreenX(entities[i], entities[i + 3]);
					int screenY = toScreenY(entities[i + 1], entities[i + 3]) + offsetY;
					int kind = entities[i + 2];
					int frame = 0;
					if (!alarm) {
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

		for (int i = animLoops.length - 1; i > 0; --i) {
			drawFrame(1575 + randomSeed * 6 + (animLoops.length - 1 - i), (animLoops[i] - camX >> 12) + 120, (animSpeeds[i] - camY >> 12) + 160 + offsetY, 3, 0);
		}

		drawFrame(1571 + randomSeed, 120, offsetY + 160, 3, 0);
		if (messageStage >= 4) {
			drawProgressBar(20, accumulator >> 12, 500, 1542 + randomSeed, true);
			drawText(3, stringTable[661], 5, 23, 20);
			boolean blink = false;
			// The remaining time blinks during the last 12000 of the 60000 span. It toggles every
			// 500 clock units.
			if (60000 - bonusPoints2 < 12000 && clock / 500 % 2 == 0) {
				blink = true;
			}

			drawText(3, stringTable[662].toLowerCase(), 10, 302 - getFontHeight(3) - 6, 20);
			int remaining = 0;
			if (!blink) {
				remaining = 60000 - bonusPoints2;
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
		int offset = x - (camX >> 12);
		int scaled = camZoom == 0 ? offset / z : offset * 4096 / (4096 * z - camZoom);
		return scaled + 120;
	}
	
	private static int toScreenY(int y, int z) {
		int offset = y - (camY >> 12);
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
					} else if (kind == randomSeed) {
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
	
	
	private static int getModeIcon() {
		switch (messageStage) {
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
	
	private static void drawMenuScreen() {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 240, 320);
		int state = menuState;
		int titleY = 345 + absInt(564 - getModeIcon());
		drawAnimatedFrame((state & 0x3f) - 1, 120, titleY, 33, true);
		drawFrame(1798, 120, 320 + absInt(564 - getModeIcon()), 33, 0);
		// During the first 750 of stage 1, 1 then 2 then 3 digits appear at 500-unit steps.
		int last = messageStage == 1 && levelTime <= 750 ? (levelTime > 500 ? 1 : 0) : 2;

		for (int i = 0; i <= last; ++i) {
			drawFrame(i + 1795, digitNames[i << 1] + 120 - 100 + scrollOffset, 242 - digitNames[(i << 1) + 1] + absInt(564 - getModeIcon()), 20, 0);
		}

		if (messageStage >= 2) {
			boolean animating = messageStage == 2 && levelTime < 1125;
			drawFrame(1768 + ((animating ? clock / 100 % 4 : randomSeed) << 1), digitNames[4] + 120 - 100 + 35 + scrollOffset, 242 - digitNames[5] + absInt(564 - getModeIcon()) + 34, 3, 0);
		}

		if (messageStage == 3) {
			drawGradient(0, -64 + absInt(564 - getModeIcon()), 240, 64, 0, 16777215, 40);
			drawBoard(-getModeIcon());
		}

	}
	
	/**
	 * Returns bandTimer / 500 as a 12-bit fraction clamped to 0..4096. The checks against 2048 and
	 * 3276 are 50% and 80%.
	 */
	private static int getProgress() {
		return clamp(4096 * bandTimer / 500, 0, 4096);
	}
	
	private static void showResult(boolean won) {
		finishStage();
		resetTables();
		closeMenu();
		String template = won ? stringTable[659] : stringTable[658];
		if (getProgress() >= 2048) {
			playSound(60, 1, 1);
		} else {
			playSound(61, 1, 1);
		}

		boolean used = false;
		if (getProgress() < 3276) {
			used = tryAbility(currentStage, 18);
		}

		int spawnId = pickSpawnId(2);
		int progress = getProgress();
		if (!used) {
			int slot = -1;

			// activeTowers holds triples of id, stage and progress, and a negative id marks a free
			// triple. When none is free the result is not stored, but the history is still pushed.
			for (int i = 0; i < activeTowers.length; i += 3) {
				if (activeTowers[i] < 0) {
					slot = i;
					break;
				}
			}

			if (slot != -1) {
				activeTowers[slot] = spawnId;
				activeTowers[slot + 1] = currentStage;
				activeTowers[slot + 2] = progress;
			}

			pushHistory(1, progress);
		}

		String message = replacePlaceholder(template, formatItemName(spawnId), 1);
		int miss;
		// The suffix is added only when rollMiss is negative.
		if ((miss = rollMiss(currentStage)) < 0) {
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
		currentSound = 0;
		mapData = loadBlock(0, 5016, 10, null);
		refreshStageIds(12);
	}
	
	private static void initCamera() {
		initTree();
		cameraWidth = 33;
	}
	
	private static void layoutButtons() {
		short barHeight = readPackedShort(16384);
		int left;
		// Splits the height left after the bar and 146 px into thirds, floored at 0. menuOffset is
		// 70% of the way from max(menuLeft2, 21) to menuLeft2 + barHeight.
		menuLeft2 = left = max(0, (320 - barHeight - 146) / 3);
		menuTop = 174 - left;
		int minLeft = menuLeft2 >= 21 ? menuLeft2 : 21;
		menuOffset = minLeft + (menuLeft2 + barHeight - minLeft) * 7 / 10;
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

}
