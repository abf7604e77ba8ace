import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] crcTable;
   private static int crcRegister;
   private static byte[] iendChunkType = "IEND".getBytes();
   private static byte[] idatChunkType = "IDAT".getBytes();
   private static byte[] deflateBuffer = new byte[4096];
   private static int deflateLength;
   private static byte[] pixelBuffer = new byte[196386];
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
   private static Image backBuffer;
   private static Graphics graphics;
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
   private static String statusText;
   private static int[] pickupTable;
   private static int currentY;
   private static int g_dPathStatus;
   private static int encounterTypeId;
   private static int keyCheckStrong;
   private static int keyCheckCode;
   private static int matchTileId;
   private static int g_dBeforeKey;
   private static int g_dAllFlg;
   private static int[] diffTable;
   private static boolean g_bTouchEnabled;
   private static boolean g_bLoadRecord;
   private static int expValue;
   private static int goldValue;
   private static int[] targetBoardTable;
   private static short keyCounter;
   private static short pathClock;
   private static short pathIndex;
   private static Button[] _button;
   private static int[] targetData;
   private static int cursorX;
   private static int cursorY;
   private static int g_dZoomIndex;
   private static boolean g_bChargeState;
   private static int g_dStartLv;
   private static int g_dDistance;
   private static int g_dKeyNum;
   private static int warningTimer;
   private static int introTimer;
   private static int g_dDrawCodeMin;
   private static int creatureTypeId;
   private static int g_dReplayTime;
   private static int g_dKeyGetCount;
   private static int[] slotAllocTable;
   private static int[] trailX;
   private static int[] trailY;
   private static int g_dGetLastKey;
   private static int trailTimer;
   private static int[] respawnCounters;
   private static int[] creatureDeathCounts;
   private static int headerMenuRectY;
   private static int g_dDefaultMenuIndex;
   private static int g_dMaxSpeed;
   private static int sm_dMouseDownY;
   private static int g_dDrawLastKey;
   private static boolean g_bClearFieldKeepCar;
   private static int[] buttonRects;
   private static int g_dActionCode;
   private static int g_dGroupId;
   private static int[] g_pOwnerData;
   private static boolean g_bSlotSelected;
   private static int g_dCollidedIndex;
   private static int g_dArmorId;
   private static int g_dMsgIndex;
   private static int g_dSubState;
   private static boolean g_bUpDownKeySelect;
   private static int g_dLeftMenuIndex;
   private static int[] g_dSetGroupId;
   private static int g_dWeaponId;
   private static int g_dCacheLimit;
   private static int[] thresholdTable;
   private static boolean g_bShieldOk;
   private static boolean g_bAutoPilotReqd;
   private static int g_dGotoGroup;
   private static boolean g_bBombOk;
   private static boolean g_bJumpRing;
   private static int g_dSetKind;
   private static boolean g_bFireOk;
   private static int g_dHintId;
   private static int g_dStageCode;
   private static int topTableX1;
   private static int topTableX2;
   private static int topTableX3;
   private static boolean g_bTopFlg;

   private static void updateFrame(int elapsed) {
      // Touch-triggered layout rebuilds run once per flag: the flag is cleared after
      // layoutMenu(-1) so the rebuild is not repeated on following frames until it is set again.
      if (g_bTouchEnabled) {
         int entry;
         switch(entry = peekEntry()) {
         case 2002:
            initButtonRects();
            initMenu2();
            loadDefaults();
            break;
         case 2003:
            buildMenu();
            break;
         case 2005:
            if (headerMenuSlots[13] > -1 && g_dCollidedIndex == 6) {
               closeMenu();
            }

            layoutScreen(g_dCollidedIndex, g_dCollidedIndex);
            break;
         case 2007:
            initLayout();
            buildScreen(g_dGotoGroup);
            buildMenuList();
            break;
         case 2008:
            showMainMenu();
            break;
         case 2009:
            initLayoutTables();
            break;
         case 2012:
            if (g_dCollidedIndex == 3) {
               showScreen(1);
            }

            layoutMainMenu();
            layoutBandButtons();
            break;
         case 2063:
            layoutButtons2();
            break;
         case 2065:
            layoutButtons();
         }

         layoutMenu(-1);
         g_bTouchEnabled = false;
      }

      flushPendingSave();
      // Each pass advances by at most 400 ms, so a long stall (e.g. resuming from pause) cannot
      // push every timer through several thresholds at once; below it the logic loop runs at most
      // 20 steps per frame.
      int step = minOf(elapsed, 400);
      if (matchTileId > 0) {
         if (encounterTypeId != -1) {
            // Key repeat: while a key is held the countdown re-fires handleKeyInput every 200 ms
            // after the first delay; once the key is gone (encounterTypeId == -1) the repeat state
            // is cleared instead.
            if ((matchTileId -= step) <= 0) {
               handleKeyInput(encounterTypeId);
               matchTileId = 200;
            }
         } else {
            clearButton();
         }
      }

      currentY += step;
      elapsedTime += step;
      switch(peekEntry()) {
      case 2002:
         tryStartStage(37);
         tryStartStage(0);
         tryStartStage(1);
         tryStartStage(2);
         tryStartStage(3);
         tryStartStage(4);
         tryStartStage(5);
         tryStartStage(6);
         tryStartStage(38);
         tryStartStage(32);
         g_bClearFieldKeepCar = false;
         if (!isActive() && g_dSetKind > 0) {
            initMenu();
            playSound(34, 1, 1);
         }

         if (headerMenuSlots[13] <= -1) {
            // The second counter only accumulates after the first passes 3000 ms; both reset
            // together, cycling g_dMaxSpeed through 0..5.
            if ((g_dDefaultMenuIndex += step) > 3000 && (sm_dMouseDownY += step) > 900) {
               g_dDefaultMenuIndex = 0;
               sm_dMouseDownY = 0;
               g_dMaxSpeed = (g_dMaxSpeed + 1) % 6;
            }

            g_dDrawLastKey += step;
            headerMenuRectY += step;
         }
         break;
      case 2005:
         if (g_bUpDownKeySelect && (g_dSubState += step) >= 350) {
            g_bUpDownKeySelect = false;
            g_dSubState = 0;
            // Picks an index below 100 - g_dCacheLimit into g_dSetGroupId; the result is used as
            // an offset from d_lang[278], so the table values must keep 278 + value inside the 697
            // entries.
            g_dMsgIndex = getSafeRandom(100 - g_dCacheLimit);
            setNodeText(g_dArmorId, d_lang[278 + g_dSetGroupId[g_dMsgIndex]]);
         }

         g_dDefaultMenuIndex += step;
         if (g_dWeaponId != -1 || g_dCollidedIndex == 8) {
            drawCenteredSlot(g_dLeftMenuIndex);
         }

         if (tryStartStage(8) || tryStartStage(9)) {
            applyToAll(true);
         }
         break;
      case 2008:
         if (tryStartStage(35)) {
            applyToAll(true);
         }
         break;
      case 2011:
         // After 1700 ms in action 5 this state pops itself; action 7 prevents the same transition
         // from firing again.
         if (g_dActionCode == 5 && (g_dGroupId += step) >= 1700) {
            initMenu2();
            loadDefaults();
            g_dActionCode = 7;
            g_bClearFieldKeepCar = true;
            popEntry();
         }
         break;
      case 2061:
         if (!isActive()) {
            if (g_dDrawCodeMin >= 4) {
               g_dGetLastKey += step;
               g_dKeyNum += step;
               // The countdown is clamped at 0; sparkles are spawned only on ticks where the
               // remaining time is an exact multiple of 10, so with typical step sizes this fires
               // irregularly.
               if ((g_dReplayTime -= step) < 0) {
                  g_dReplayTime = 0;
               } else if (g_dReplayTime % 10 == 0) {
                  for(int n = 0; n < 10; ++n) {
                     spawnSparkles(10, 286, 60, 14, false, true);
                  }
               }

               // targetData is laid out in records of 6 ints: x, y, kind, layer, active flag, and
               // one more field. Layer 1 is the nearest row, the only one that can be hit.
               for(int slot = 0; slot < targetData.length; slot += 6) {
                  if (targetData[slot + 3] == 1 && targetData[slot + 4] != 0) {
                     int screenX = toScreenX(targetData[slot], targetData[slot + 3]);
                     int screenY = toScreenY(targetData[slot + 1], targetData[slot + 3]);
                     int kind = targetData[slot + 2];
                     // only targets close to the screen centre are hit
                     if (screenX - 120 < 30 && screenX - 120 > -30 && screenY - 160 < 30 && screenY - 160 > -30) {
                        if (kind != 6) {
                           targetData[slot + 4] = 0;

                           for(int n = 0; n < 10; ++n) {
                              int life = getSafeRandom(400);
                              // Packs two signed offsets in one int: the high 16 bits hold dx and
                              // the low 16 bits hold dy, each in -20..19.
                              addObject(6, life + 400, getSafeRandom(4), getSafeRandom(40) - 20 << 16 & ~0xffff | getSafeRandom(40) - 20 & 0xffff, life);
                           }

                           if (targetData[slot + 2] == 4) {
                              g_dKeyNum += 20000;
                              vibrate(100);
                              playSound(42, 1, 1);
                              continue;
                           }

                           if (targetData[slot + 2] == 5) {
                              // Kind 5 costs 10000 (clamped at 0) and starts the 2500 ms sparkle
                              // countdown; kind 4 adds 20000. Both skip the scoring below.
                              if ((g_dKeyNum -= 10000) < 0) {
                                 g_dKeyNum = 0;
                              }

                              g_dReplayTime = 2500;
                              playSound(57, 1, 1);
                              continue;
                           }

                           int voice = getSafeRandom(7);
                           // Hitting the wanted type scores 15, any other type only 2.
                           if (kind != creatureTypeId) {
                              g_dStartLv += 2;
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

                              g_dStartLv += 15;
                           }

                           scatterParticles(g_dStartLv, 500, 5);
                           continue;
                        }

                        // A kind 6 target is never consumed; touching it starts one charge, which
                        // advances the rows below.
                        if (!g_bChargeState) {
                           g_bChargeState = true;
                           playSoundEffect(58);
                        }
                     }
                  }
               }

               // g_dDistance is fixed-point with 12 fractional bits; leaving the 0..499 range or
               // exceeding 60000 ends the round.
               if (g_dDistance >> 12 >= 500 || g_dKeyNum > 60000 || g_dDistance >> 12 < 0) {
                  replaceEntry(2062, false);
               }

               if (g_bChargeState) {
                  // 204 per frame reaches 4096 (1.0 in 12-bit fixed point) after 21 frames.
                  g_dZoomIndex += 204;
               }

               if (g_bChargeState && g_dZoomIndex >= 4096) {
                  g_dZoomIndex = 0;
                  g_bChargeState = false;
                  g_dKeyGetCount++;

                  // Any row-1 targets left when the charge completes are removed before the rows
                  // shift, and a new row is spawned at layer 3 so three layers stay filled.
                  for(int slot = 0; slot < targetData.length; slot += 6) {
                     if (targetData[slot + 3] == 1) {
                        targetData[slot + 4] = 0;
                     }
                  }

                  spawnTargetRow(3, false);

                  // move the remaining rows one layer closer
                  for(int slot = 0; slot < targetData.length; slot += 6) {
                     if (targetData[slot + 3] == 2) {
                        targetData[slot + 3] = 1;
                     } else if (targetData[slot + 3] == 3) {
                        targetData[slot + 3] = 2;
                     }
                  }
               }

               // The trail is shifted oldest-first at most every 50 ms; the newest cursor position
               // always goes in the last slot.
               if ((trailTimer += step) > 50) {
                  int headX = cursorX;
                  int headY = cursorY;
                  int length = trailX.length;

                  for(int n = 1; n < length; ++n) {
                     trailX[n - 1] = trailX[n];
                     trailY[n - 1] = trailY[n];
                  }

                  trailX[length - 1] = headX;
                  trailY[length - 1] = headY;
                  trailTimer = 0;
               }

               // Above 40000 a warning repeats every 5000 ms; dropping back resets it so the next
               // warning waits the full period.
               if (g_dKeyNum > 40000) {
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
               // phase, which line 279 and the paint code test with >= 4.
               switch(g_dDrawCodeMin) {
               case 1:
                  if (introTimer > 1000) {
                     introTimer = 0;
                     g_dDrawCodeMin = 2;
                  }
                  break;
               case 2:
                  if (introTimer > 1500) {
                     introTimer = 0;
                     g_dDrawCodeMin = 3;
                  }
                  break;
               case 3:
                  if (introTimer > 2500) {
                     introTimer = 0;
                     g_dDrawCodeMin = 4;

                     for(int n = 0; n < 10; ++n) {
                        spawnSparkles(10, 286, 60, 14, true, false);
                     }
                  }
               }
            }
         }

         if (g_dDrawCodeMin >= 4) {
            tryStartStage(16);
            tryStartStage(17);
            tryStartStage(18);
            tryStartStage(19);
            tryStartStage(20);
            tryStartStage(21);
         }
         break;
      case 2063:
         if (!isActive()) {
            tickRound(step);
         }

         tryStartStage(22);
         tryStartStage(23);
         tryStartStage(24);
         tryStartStage(25);
         tryStartStage(26);
         tryStartStage(27);
         tryStartStage(36);
         break;
      case 2065:
         updateGame(step);
         tryStartStage(28);
         tryStartStage(29);
         tryStartStage(30);
         tryStartStage(31);
      }

      updateState(step, false);
      updateNodes(step);
      updateMenuTimer(step);

      // fixed 20 ms logic steps
      for(g_dPathStatus += step; g_dPathStatus > 0; g_dPathStatus -= 20) {
         stepState(peekEntry());
      }

   }

   private static void paintScene() {
      int entry;
      int state = entry = peekEntry();
      setClip(0, 0, 240, 320);
      if (state == 0) {
         g_bTopFlg = true;
         if (elapsedTime < g_dStageCode) {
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
               topTableX1 = interpolate2(-65, 120, progress, 480);
               topTableX2 = interpolate2(305, 120, progress, 480);
               topTableX3 = interpolate2(366, 160, progress, 480);
               drawFrame(2315, topTableX1, 160, 3, 0);
               drawFrame(2316, topTableX2, 160, 3, 0);
               drawFrame(2317, 120, topTableX3, 3, 0);
            } else if (elapsedTime < 2620) {
               fillTiled(2314, 0, 0, 240, 320);
               int progress = elapsedTime - 2320;
               int firstX = interpolate2(topTableX1, 120, progress, 300);
               int secondX = interpolate2(topTableX2, 120, progress, 300);
               int thirdY = interpolate2(topTableX3, 160, progress, 300);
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
            i_cmd.keyPressed(keyCodeTable[17] - 50);
            resetStage(7);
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
            int scrollX = -getScrollX(0);
            int scrollY = -getScrollY(0);
            int frame;
            if ((frame = elapsedTime / 100) > 5) {
               frame = 5;
            }

            if ((g_bShieldOk || sm_wUserRecord[4] > 0) && canSelectItem(1456)) {
               drawFrame(frame + 1515, buttonRects[1] - scrollX, buttonRects[2] - scrollY, 3, 0);
            }

            if (!g_bAutoPilotReqd) {
               boolean slotReady = false;

               // Slots are records of 19 entries; the search stops at the first slot that has
               // field 11 equal to 0 and field 3 above any threshold (thresholds are every 5th
               // entry from offset 2).
               search:
               for(int slot = 0; slot < g_dCacheLimit; slot += 19) {
                  for(int n = 0; n < thresholdTable.length; n += 5) {
                     if (getSlotValue(slot, 11) == 0 && thresholdTable[n + 2] < getSlotValue(slot, 3)) {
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
            if (!g_bJumpRing) {
               // Assumes _button holds at least 100 entries.
               for(int n = 0; n < 100; ++n) {
                  if (_button[n].touch == 1 && _button[n].off_L < 16 && _button[n].off_R <= 20 && _button[n].off_R > 0) {
                     buttonReady = true;
                     break;
                  }
               }
            }

            if (buttonReady && canSelectItem(1460)) {
               drawFrame(frame + 1515, buttonRects[17] - scrollX, buttonRects[18] - scrollY, 3, 0);
            }

            if ((g_bFireOk || sm_wUserRecord[5] > 0) && canSelectItem(1461)) {
               drawFrame(frame + 1515, buttonRects[21] + buttonRects[23] - scrollX, buttonRects[22] + buttonRects[24] / 2 - scrollY, 3, 4);
            }

            int panelWidth;
            drawPanel(panelWidth = getPanelWidth(180, 280, 300), true, false, 0, false);
            int labelHeight = getFontHeight(3);
            int valueHeight = getFontHeight(7);
            int leftX = 120 - panelWidth / 2 + 35;
            int rightX = 120 + panelWidth / 2 - 70;
            int labelY;
            // Labels and values are centred vertically in a 35-pixel band; the value line overlaps
            // the label by 4 pixels.
            int valueY = (labelY = 0 + (maxOf(0, 35 - labelHeight - valueHeight) >> 1)) + labelHeight - 4;
            int leftLabelWidth = getTextWidth(3, d_lang[50]);
            int rightLabelWidth = getTextWidth(3, d_lang[51]);
            int leftAnchor = 17;
            int rightAnchor = 17;
            int leftValueShift = leftLabelWidth / 2;
            int rightValueShift = rightLabelWidth / 2;
            int leftValueWidth = getTextWidth(7, String.valueOf(expValue));
            int rightValueWidth = getTextWidth(7, formatTime(goldValue));
            int labelInset = 5;
            int leftLimit;
            // Each label must fit in twice its margin from the edge, and never less than 60
            // pixels; the value limits also add the label width.
            int rightLimit = maxOf(leftLimit = maxOf(60, 120 - leftX * 2), 120 - (240 - rightX << 1));
            int leftValueLimit = maxOf(60, leftLabelWidth + 2 * leftX);
            int rightValueLimit = maxOf(60, rightLabelWidth + (240 - rightX << 1));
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
            drawPanel(panelWidth, true, true, 0, false);
            int yOffset = -scroll;
            drawText(3, d_lang[50], leftX + labelInset, labelY + yOffset, 20);
            drawText(7, String.valueOf(expValue), leftX + leftValueShift, valueY + yOffset, leftAnchor);
            drawText(3, d_lang[51], rightX, labelY + yOffset, 24);
            drawText(7, formatTime(goldValue), rightX - rightValueShift, valueY + yOffset, rightAnchor);
            drawRoot();
            if (isActive() && g_dHintId == 37) {
               drawFrame(68, 120, 160, 3, 0);
            }

            drawHud();
            if (drawMenu2()) {
               drawScrollArrows();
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
            drawFrame2(2137, 20, 140, 200, 180);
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
            if (drawMenu2()) {
               drawScrollArrows();
            }

            drawRoot();
            break;
         case 2061:
         case 2062:
            if (g_dDrawCodeMin < 4) {
               drawMenuScreen();
               break;
            }

            drawBoard(0);
            break;
         case 2063:
         case 2064:
            drawRoundScreen();
            break;
         case 2065:
            paintScene2();
            drawRoot();
            break;
         case 2066:
         case 2067:
            paintScene2();
         }

         if (drawMenu2()) {
            drawScrollArrows();
         }

         // The cursor frame is drawn once per selection and never in the board or round states
         // 2061 to 2067.
         if (g_bSlotSelected && peekEntry() != 2061 && peekEntry() != 2062 && peekEntry() != 2063 && peekEntry() != 2064
               && peekEntry() != 2065 && peekEntry() != 2066 && peekEntry() != 2067 && !isActive()) {
            drawCursorFrame(g_pOwnerData, 0);
            g_bSlotSelected = false;
         }

         drawAll(0, 0);
      }

      // State 0 is the splash; menu items are updated in every other state.
      if (entry != 0) {
         updateMenuItems(getMenuX(), getMenuY());
      }

   }

   private static void handleKeyInput(int key) {
      int previousKey = encounterTypeId;
      boolean moved = false;
      encounterTypeId = key;
      // Each axis is -1, 0 or +1; the first listed code wins if both directions match.
      keyCheckStrong = matchesKey(key, 131076) ? -1 : matchesKey(key, 131078) ? 1 : 0;
      keyCheckCode = matchesKey(key, 131072) ? -1 : matchesKey(key, 131074) ? 1 : 0;
      if (matchesKey(key, 44)) {
         handleCommand(peekEntry(), 3);
      } else if (!matchesKey(key, 43) && !matchesKey(key, 43)) {
         if (matchesKey(key, 131083)) {
            handleCommand(peekEntry(), 1);
         } else if (keyCheckStrong != 0 || keyCheckCode != 0) {
            handleCommand(peekEntry(), 2);
            moved = true;
         }
      } else {
         handleCommand(peekEntry(), 4);
      }

      // a new or held direction waits longer before repeating
      if (moved && (previousKey == -1 || previousKey == key)) {
         matchTileId = 600;
      }

   }

   private static void resetKeys() {
      g_dBeforeKey = -1;
      g_dAllFlg = -1;
   }

   private static void clearButton() {
      encounterTypeId = -1;
      keyCheckStrong = 0;
      keyCheckCode = 0;
      matchTileId = 0;
   }

   private static void flushPendingSave() {
      // A pending reload is only applied when g_bSlowFlg is set or the auto-recovery idle has not
      // completed; otherwise it stays pending for a later frame.
      if (g_bLoadRecord && (g_bSlowFlg || !g_bAutoRecoveryIdleCompleted)) {
         g_bLoadRecord = false;
         restartCurrentScreen();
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
         int roll = getSafeRandom(total);
         int sum = 0;

         for(int pair = 0; pair < end; pair += 2) {
            if ((sum += weightedValues[pair]) > roll) {
               // Every draw writes out[0], so only the last pick is kept and offset is not used.
               out[n + 0] = weightedValues[pair + 1];
               break;
            }
         }
      }

   }
}
