package app.game;

// Main game screen state and its per-frame world update.
public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, TextStyle {
   private static long frameTime2;
   static long frameTime;
   private static int[] offsets = new int[3];
   static int inputFlags;
   private static int actionCooldown;
   private static boolean running2 = true;
   private static boolean paused2 = false;
   public static int backgroundColor = -256;
   static int screenState;
   static int subState;
   static int mode;
   private static boolean loaded;
   static Sprite[] sprites;
   static Sprite2[] widgets;
   private static int overlayTimer = 0;
   private static int transitionLevel = 0;
   private static boolean overlayActive = false;
   private static int fadeMode = -1;
   private static boolean fadeTransition = false;
   private static int transitionMax = 0;
   private static int spawnCounter = -1;
   private static boolean soundEnabled = true;
   private static int accumulator = 0;
   private static int[] battleArgs = new int[8];
   private static int[] channelStates = new int[4];
   private static int[] elemIndex = new int[20];
   private static Sprite2[][] uiWindowT;
   private static short[][] bigImage;
   private static int[][] actionTable;
   private static int activeSlot = -1;
   private static int lastUpdate2;
   private static boolean boardReady;
   private static byte[] scriptBytes;
   private static int actionState;
   private static int choiceCount;
   private static int choiceIndex2;
   static int cursorIndex2;
   private static int hudX;
   private static int powerDirection;
   private static int powerStep;
   static Entity[] enemies;
   static Entity[] bullets;
   static Entity[] bossSprites;
   static Entity[] projectiles;
   static Entity[] enemies2;
   static Entity[] bulletSprites;
   private static Entity[] boardSprites;
   static Entity[] enemies3;
   static Entity[] effects;
   static Entity[] armorList;
   static Entity[] accessoryList;
   static Entity[] effects2;
   static Entity[] animSlots;
   private static Entity[] beacons;
   static Entity[] props;
   static Entity[] activeEntities;
   static Entity[] barriers;
   private static Entity[] cursorSprites;
   static Entity[] crates;
   private static Entity[] exitEntities;
   static Entity player;
   private static short[][][] mapLayers;
   private static byte[] chunkHeader;
   static byte[] flagBytes;
   static int enemyCount2;
   static int objectCount;
   static Entity[] effectList;
   static int entityCount;
   static Entity[] jumpOps;
   private static int drawOpCount;
   private static Entity[] targets;
   private static int clearOpCount;
   private static Entity[] clearOps;
   private static int frameOpCount;
   static int cameraMode2;
   static int cameraX2;
   static int cameraY;
   private static boolean cameraLocked;
   private static byte[] mapData;
   static byte[] scriptCode;
   static int scriptPos;
   static Entity cursorEntity;
   private static boolean failed;
   private static int pendingOrder;
   private static int pendingOrderId;
   private static boolean flagG;
   private static Sprite2[][] buttonGrid;
   private static int[][] buttonRects;
   static int[][] buttonStates;
   private static Entity[] buttonSprite;
   private static int aliveCount;
   private static int buttonPress;
   private static int chapterCount;
   private static byte[][] cellFlags;
   private static short[][] cellHeights;
   private static byte[] assignments;
   private static int assignmentCount;
   private static int bonusZero;
   private static int bonusOne;
   static boolean changed;
   private static short[][] hurtBoxes;
   private static short[][] attackBoxes;
   private static int[] chargeState;
   private static int chargePhase;
   private static short[] bgTileIds;
   private static Entity[] activeObjects;
   private static int[] entityFlags;
   private static int[] entityIndex;
   private static boolean[][] cellMask;
   private static int layerCount;

   /**
    * Advances one frame of the world. skipInput suppresses only the interact and stage-entry input
    * at the end.
    */
   private static void updateWorld(boolean skipInput) {
      updateTracks();
      chapterCount = 0;
      // SubStates 5 and 2 skip the bulk entity update and run their own reduced update in the
      // switch below.
      if (subState != 5 && subState != 2) {
         player.update();
         for (int i = 0; i < armorList.length; i++) {
            armorList[i].update();
         }
         for (int i = 0; i < accessoryList.length; i++) {
            accessoryList[i].update();
         }
         Entity.beginFrame();
         for (int i = 0; i < effects2.length; i++) {
            effects2[i].update();
         }
         for (int i = 0; i < animSlots.length; i++) {
            animSlots[i].update();
         }
         for (int i = 0; i < enemies.length; i++) {
            enemies[i].update();
         }
         for (int i = 0; i < bullets.length; i++) {
            bullets[i].update();
         }
         for (int i = 0; i < projectiles.length; i++) {
            projectiles[i].update();
         }
         for (int i = 0; i < enemies2.length; i++) {
            enemies2[i].update();
         }
         for (int i = 0; i < bulletSprites.length; i++) {
            bulletSprites[i].update();
         }
         for (int i = 0; i < boardSprites.length; i++) {
            boardSprites[i].update();
         }
         for (int i = 0; i < cursorSprites.length; i++) {
            cursorSprites[i].update();
         }

         // Particle emitters: each active row owns 150 particle slots; the
         // per-emitter budget shrinks when more than 1000 particles are alive.
         aliveCount = 0;
         buttonPress = 150;
         int active = 0;
         for (int row = 0; row < buttonStates.length; row++) {
            if (buttonStates[row][4] == 1) {
               int k = row;
               if (row >= 0 && k < buttonStates.length) {
                  short[] b = hurtBoxes[buttonStates[k][5]];
                  // Row k owns slots k*150 to k*150+149, so row 2 uses slots 300 to 449. The
                  // counted span is the smaller of 150 and b[8].
                  int start = k * 150;
                  short limit = 150;
                  if (150 > b[8]) {
                     limit = b[8];
                  }
                  int end = start + limit;
                  for (int p = start; p < end; p++) {
                     if (buttonRects[p][6] > 0) {
                        aliveCount++;
                     }
                  }
               }
               active++;
            }
         }
         if (aliveCount > 1000 && active > 0) {
            // Each active emitter holds at most 150 live slots, so more than 1000 alive means at
            // least 7 are active and the budget is at most 142. For example, 1050 alive across 8
            // emitters gives 125 per emitter.
            buttonPress = 1000 / active;
         }

         aliveCount = 0;
         for (int row = 0; row < buttonStates.length; row++) {
            if (buttonStates[row][4] == 1) {
               int k = row;
               int step = (int) frameTime;
               if (k >= 0 && k < buttonStates.length) {
                  short[] b = hurtBoxes[buttonStates[k][5]];
                  int start = k * 150;

                  if (buttonStates[k][3] > 0) {
                     buttonStates[k][3] -= step;
                     if (buttonStates[k][3] < 0) {
                        buttonStates[k][3] = 0;
                     }
                  }
                  boolean destroyed = false;
                  // This pass steps only the first buttonPress slots of the row, not the b[8]
                  // limit used when counting, so under load the tail slots of each row stay
                  // frozen.
                  int end = start + buttonPress;
                  for (int j = start; j < end; j++) {
                     int[] loc;
                     // Slots with exactly zero life are still stepped once more and count toward
                     // aliveCount and destroyed.
                     if ((loc = buttonRects[j])[6] >= 0) {
                        loc[6] -= step;
                        loc[0] += loc[2] * step;
                        loc[1] += loc[3] * step;
                        loc[3] += b[2] * step / 1000;
                        // Horizontal drag pulls column 2 toward zero by b[3] per 1000 time units
                        // and clamps so it never changes sign.
                        if (loc[2] > 0) {
                           loc[2] -= b[3] * step / 1000;
                           if (loc[2] < 0) {
                              loc[2] = 0;
                           }
                        } else if (loc[2] < 0) {
                           loc[2] += b[3] * step / 1000;
                           if (loc[2] > 0) {
                              loc[2] = 0;
                           }
                        }
                        // The per-frame pushes in columns 4 and 5 are added without scaling by
                        // step, unlike the terms above.
                        loc[3] += loc[5];
                        loc[2] += loc[4];
                        aliveCount++;
                        destroyed = true;
                     }
                  }
                  if (buttonStates[k][3] != 0) {
                     // Column 2 accumulates time, and a burst is emitted each time it reaches
                     // b[7], then restarts from zero.
                     buttonStates[k][2] += step;
                     if (buttonStates[k][2] >= b[7]) {
                        buttonStates[k][2] = 0;
                        // Emit a burst of new particles into free slots
                        int emitter = k;
                        if (k >= 0 && emitter < buttonStates.length) {
                           short[] cfg = hurtBoxes[buttonStates[emitter][5]];
                           short[] c = attackBoxes[buttonStates[emitter][5]];
                           int base = emitter * 150;
                           int bt = cfg[6];
                           short limit = 150;
                           if (150 > cfg[8]) {
                              limit = cfg[8];
                           }
                           int burstEnd = base + limit;
                           for (int p = base; p < burstEnd; p++) {
                              int[] loc;
                              (loc = buttonRects[p])[7] = c[1];
                              if (loc[6] <= 0) {
                                 int cx = buttonStates[emitter][0];
                                 int cy = buttonStates[emitter][1];
                                 if (buttonStates[emitter][9] > 0) {
                                    int rx = nextRandom() % buttonStates[emitter][9];
                                    int mux = buttonStates[emitter][6];
                                    int muy = buttonStates[emitter][7];
                                    int muz = buttonStates[emitter][8];
                                    // Operator precedence makes this cy += ((muy * -rx / mux) +
                                    // muz) << 14, so the whole offset is converted to 14-bit fixed
                                    // point; mux must be nonzero.
                                    cy += muy * -rx / mux + muz << 14;
                                    cx = (rx << 14) + buttonStates[emitter][0];
                                 }
                                 // cfg[1], c[3] and the frame count used below must be nonzero, or
                                 // the remainder and division throw ArithmeticException.
                                 int angle = buttonStates[emitter][10] + nextRandom() % cfg[1];
                                 int speed = c[4];
                                 if (c[5] > 0) {
                                    speed += nextRandom() % c[5];
                                 }
                                 loc[0] = cx;
                                 loc[1] = cy;
                                 loc[2] = (cfg[4] * sin(angle) << 6) / 1000;
                                 // sin(90 - angle) serves as the cosine, with angles in degrees.
                                 // Columns 4 and 5 are speed percent of this initial velocity.
                                 loc[3] = (cfg[4] * sin(90 - angle) << 6) / 1000;
                                 loc[4] = speed * loc[2] / 100;
                                 loc[5] = speed * loc[3] / 100;
                                 loc[6] = c[2] + nextRandom() % c[3];
                                 loc[8] = 0;
                                 loc[9] = loc[6] / buttonGrid[c[0]][loc[7]].frame;
                                 // At most cfg[6] dead slots are refilled per burst. A cfg[6] of
                                 // zero or less still spawns exactly one, because the
                                 // pre-decrement is tested only after a spawn.
                                 if (--bt <= 0) {
                                    break;
                                 }
                              }
                           }
                        }
                     }
                  } else if (!destroyed) {
                     buttonStates[k][4] = 0;
                     if (buttonSprite[k] != null) {
                        switch (buttonSprite[k].type) {
                           case 18:
                              Entity.releaseEmitter(buttonSprite[k], k);
                              break;
                           case 301:
                              Entity.finishEmitter(buttonSprite[k]);
                              break;
                           default:
                              break;
                        }
                     }
                     buttonSprite[k] = null;
                     beacons[k].stats[0] = -1;
                  }
               }
            }
         }

         aliveCount = 0;
         for (int row = 0; row < crates.length; row++) {
            crates[row].update();
         }
         if (mode == 0) {
            // Mode 0 steps the jumpOps group, and mode 2 steps the mounted player.
            Entity.updateGroup(jumpOps, entityCount);
         } else if (mode == 2) {
            Entity.updateMounted(player);
         }
         for (int row = 0; row < activeEntities.length; row++) {
            activeEntities[row].update();
         }
         Entity.endFrame();
      }

      switch (subState) {
         case 0:
            for (int i = 0; i < clearOpCount; i++) {
               clearOps[i].update();
            }
            for (int i = 0; i < exitEntities.length; i++) {
               exitEntities[i].update();
            }
            // The highlighted entity is current only while effects update and is cleared right
            // after.
            setCurrentEntity(Entity.highlighted);
            Entity.updateEffects(player, effectList, objectCount);
            setCurrentEntity((Entity) null);
            break;
         case 1: {
            if (!runScriptStep()) {
               boolean ok = false;
               if (accumulator > 0 && (inputFlags & 0x80000) != 0 && soundEnabled) {
                  // Fast-forward the script until a stop command or completion
                  failed = true;
                  int scriptCommand;
                  do {
                     scriptCommand = scriptCode[scriptPos] & 0xFF;
                     ok = runScriptStep();
                  } while (scriptCommand != 177 && scriptCommand != 183 && !ok);
                  failed = false;
               }
               // The pending animation below is applied only on a frame where the script step
               // returned true.
               if (!ok) {
                  break;
               }
            }
            // The pending animation applies only if the cursor entity still plays pendingOrderId.
            // Both values are reset to -1 on every pass.
            if (cursorEntity != null && (cursorEntity.type == 1 || cursorEntity.type == 3) && pendingOrder > -1
                  && cursorEntity.sprite.animation == pendingOrderId) {
               cursorEntity.sprite.setAnimation(pendingOrder);
            }
            pendingOrder = -1;
            pendingOrderId = -1;

            int i;
            if (cursorEntity != null && (cursorEntity.type == 1 || cursorEntity.type == 3)
                  && (i = cursorEntity.stats[16]) > -1 && (entityFlags[i] & 0x4) != 0) {
               entityFlags[i] &= ~0x4;
               Entity ent;
               if (entityIndex[i] != -1 && ((ent = activeObjects[entityIndex[i]]).type == 1 || ent.type == 3)) {
                  Sprite2 s = ent.sprite;
                  int originalFlag1 = entityFlags[i];
                  // -65536 is 0xFFFF0000. The loop finds its lowest set bit (16), so the animation
                  // is the upper 16 bits of the flags. For example, 0x00050004 becomes 0x00050000
                  // after clearing bit 2, and shifting gives animation 5.
                  int flag = -65536;
                  int shift1;
                  for (shift1 = 0; shift1 < 32 && (flag & 1 << shift1) == 0; shift1++) {
                  }
                  s.setAnimation((originalFlag1 & flag) >> shift1);
               }
            }
            break;
         }
         case 2:
            player.update();
            for (int i = 0; i < crates.length; i++) {
               crates[i].update();
            }
            Entity.updateEffects(player, effectList, objectCount);
            break;
         case 4:
            for (int i = 0; i < clearOpCount; i++) {
               if (clearOps[i].type == 5) {
                  clearOps[i].update();
               }
            }
            switch (chargePhase) {
               case 0: {
                  if (chargeState[11] == 0) {
                     boolean d = mode == 1;
                     int a = (int) frameTime;
                     boolean atLimit = false;
                     if (d) {
                        // chargeState[3] is 14-bit fixed point: 819200 is 50.0, 1638400 is 100.0,
                        // and 3768320 is a rate of 230.0 per 1000 units of frameTime.
                        chargeState[3] -= a * 3768320 / 1000;
                        if (chargeState[3] <= 819200) {
                           chargeState[3] = 819200;
                           atLimit = true;
                        }
                     } else {
                        chargeState[3] += a * 3768320 / 1000;
                        if (chargeState[3] >= 1638400) {
                           chargeState[3] = 1638400;
                           atLimit = true;
                        }
                     }
                     // Zone height is chargeState[1] plus chargeState[2] percent of the charge.
                     // For example, 100 + 40 * 75 / 100 = 130.
                     int p = chargeState[3] >> 14;
                     p = chargeState[2] * p / 100;
                     p = chargeState[1] + p;
                     setZone(0, 0, mapLayers[0].length << 4, p, 1, -1, false);
                     if (d) {
                        if (atLimit) {
                           chargeState[6] = chargeState[5];
                        } else {
                           // Maps the charge range 50..100 to 100..0 percent. At 75.0 the ratio is
                           // 50, so chargeState[6] lies halfway between 1638400 and
                           // chargeState[5].
                           int ratio = 100 - (chargeState[3] - 819200 >> 14) * 100 / 50;
                           chargeState[6] = 1638400 + ratio * (chargeState[5] - 1638400) / 100;
                        }
                     } else if (atLimit) {
                        chargeState[6] = 1638400;
                     } else {
                        int ratio = 100 - (chargeState[3] - 819200 >> 14) * 100 / 50;
                        chargeState[6] = 1638400 + ratio * (chargeState[5] - 1638400) / 100;
                     }
                     boolean atDst = false;
                     if (d) {
                        player.sprite.y -= a * 2785280 / 1000;
                        if (player.sprite.y <= chargeState[0]) {
                           player.sprite.y = chargeState[0];
                           atDst = true;
                        }
                     } else {
                        player.sprite.y += a * 2785280 / 1000;
                        if (player.sprite.y >= chargeState[0]) {
                           player.sprite.y = chargeState[0];
                           atDst = true;
                           if (player.sprite.animation == 13) {
                              Entity.setAnimation(player, 17, -1);
                           }
                        }
                     }
                     if (d && player.sprite.animation == 0 && player.sprite.isFinished()) {
                        Entity.setAnimation(player, 4, -1);
                     }
                     // Mounting completes only when the charge limit and the target height are
                     // both reached, which can happen on different frames.
                     if (atDst && atLimit) {
                        Entity.setMounted(player, d);
                        mode = d ? 2 : 0;
                        if (d) {
                           Entity.setControlFlags(4112);
                           // 262144 is 16 << 14, one 16-unit tile in the tile math used for
                           // targeting.
                           player.sprite.y += 262144;
                           Entity.setActive(player, false);
                        } else {
                           shiftCounters();
                           clearZone();
                           focusOn(player);
                           Entity.setControlFlags(16388);
                           Entity.attachCamera(0, player);
                           widgets[5].setAnimation(24);
                        }
                        decodeLength(screenState, 0);
                        resetScroll();
                     }
                     break;
                  }
                  int p = mode == 3 ? 1 : 0;
                  int a = (int) frameTime;
                  boolean atLimit = false;
                  if (p != 0) {
                     chargeState[3] -= a * 3768320 / 1000;
                     if (chargeState[3] <= 0) {
                        chargeState[3] = 0;
                        atLimit = true;
                     }
                  } else {
                     chargeState[3] += a * 3768320 / 1000;
                     if (chargeState[3] >= 1638400) {
                        chargeState[3] = 1638400;
                        atLimit = true;
                     }
                  }
                  if (p != 0 && atLimit) {
                     moveToEntity(player, 300, 0, 0);
                  }
                  boolean atDst = false;
                  if (p != 0) {
                     atDst = player.sprite.isFinished();
                  } else {
                     player.sprite.y += a * 2785280 / 1000;
                     if (player.sprite.y >= chargeState[0]) {
                        player.sprite.y = chargeState[0];
                        if (player.sprite.animation == 13) {
                           Entity.setAnimation(player, 55, 0);
                           Sprite2 s = player.sprite;
                           s.setAnimation(55);
                           s.timer = 0;
                           s.direction = -1;
                           if (s.direction == 1) {
                              s.frame = s.data.getFrameCount(s.animation) - 1;
                           } else {
                              s.frame = 0;
                              s.endFrame = s.data.getFrameCount(s.animation) - 1;
                           }
                           // Playback stops one frame before the last, which the animation 55
                           // check below waits for.
                           player.sprite.endFrame--;
                        } else if (player.sprite.animation == 55 && player.sprite.isFinished()) {
                           atDst = true;
                           Entity.setControlFlags(4112);
                           Entity.setActive(player, false);
                           player.sprite.y = chargeState[0];
                           Entity.setAnimation(player, 53, -1);
                           setCameraMode(4);
                        }
                     }
                  }
                  if (atDst && atLimit) {
                     if (p != 0) {
                        shiftCounters();
                        mode = 0;
                        decodeLength(screenState, 0);
                        Entity.setControlFlags(16388);
                        Entity.attachCamera(0, player);
                        // p is nonzero in this branch, so setMounted receives false here and true
                        // in the else branch.
                        Entity.setMounted(player, p == 0);
                        player.sprite.y -= Entity.mountHeight << 14;
                     } else {
                        mode = 2;
                        chargePhase = 1;
                        Entity.setMounted(player, p == 0);
                        setCameraMode(4);
                     }
                     resetScroll();
                  }
                  break;
               }
               case 1:
                  // Input bits 0x102 and 0x4004 are checked independently, so both can act in the
                  // same frame.
                  if ((inputFlags & 0x102) != 0) {
                     if (mode == 2) {
                        mode = 3;
                        chargeState[3] = 1638400;
                     }
                     Entity.setAnimation(player, 55, -1);
                     chargePhase = 0;
                  }
                  if ((inputFlags & 0x4004) != 0) {
                     Entity.dismount(player);
                     cancelAction();
                  }
                  break;
               case 2: {
                  int p = (int) frameTime;
                  boolean atDst = false;
                  player.sprite.y -= p * 2785280 / 1000;
                  if (player.sprite.y <= chargeState[0]) {
                     player.sprite.y = chargeState[0];
                     atDst = true;
                  }
                  if (player.sprite.animation == 0 && player.sprite.isFinished()) {
                     Entity.setAnimation(player, 4, -1);
                  }
                  if (atDst) {
                     Entity.setControlFlags(4112);
                     player.sprite.y += 262144;
                     Entity.setActive(player, false);
                     Entity.setAnimation(player, 53, -1);
                     chargePhase = 1;
                     setCameraMode(4);
                  }
                  break;
               }
               case 3:
                  if (cameraMode2 == 4) {
                     Entity.setAnimation(player, 13, -1);
                     chargePhase = 0;
                  }
                  break;
               default:
                  break;
            }
            break;
         case 5:
            if (mode == 0) {
               Entity.updateGroup(jumpOps, entityCount);
            } else if (mode == 2) {
               Entity.updateMounted(player);
            }
            player.update();
            for (int i = 0; i < clearOpCount; i++) {
               if (clearOps[i].type == 5 && Entity.isOnScreen(clearOps[i])) {
                  clearOps[i].update();
               }
            }
            for (int i = 0; i < enemies.length; i++) {
               if (enemies[i].type == 302) {
                  enemies[i].sprite.update();
               }
            }
            if (barriers != null) {
               for (int i = 0; i < barriers.length; i++) {
                  barriers[i].update();
               }
            }
            setCurrentEntity(Entity.highlighted);
            Entity.updateEffects(player, effectList, objectCount);
            setCurrentEntity((Entity) null);
            decodeLength(screenState, 0);
            break;
         default:
            break;
      }

      // Barriers and effects update here only on frames where the bulk update above also ran.
      if (screenState == 7 && subState != 5 && subState != 2) {
         if (barriers != null) {
            for (int i = 0; i < barriers.length; i++) {
               barriers[i].update();
            }
         }
         if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
               effects[i].update();
            }
         }
      }

      // Release pending cache slots whose tiles can be reused
      if (screenState == 7) {
         int cnt = assignmentCount;
         // Records are four bytes: row, column, amount, cache image, with -1 in the first byte
         // marking an empty record. cnt ends the scan once every live record has been visited.
         for (int a = 0; a < assignments.length && cnt > 0; a += 4) {
            if (assignments[a] != -1) {
               int wImage = assignments[a + 3] & 0xFF;
               int k = assignments[a] & 0xFF;
               int bb = assignments[a + 1] & 0xFF;
               boolean removedWin = canReuseCacheSlot(wImage, cellHeights[k][bb] & 0xFFFF);
               if (removedWin) {
                  releaseCacheSlot(wImage);
                  int b = assignments[a + 2] & 0xFF;
                  // Releasing a record subtracts its amount byte from the cell's flag count.
                  cellFlags[k][bb] = (byte) ((cellFlags[k][bb] & 0xFF) - b);
                  assignments[a] = -1;
                  assignmentCount--;
               }
               cnt--;
            }
         }
      }

      widgets[12].update();
      widgets[7].update();
      widgets[10].update();
      updateCamera();

      if (screenState == 7) {
         reset(false);
         Entity[] ents = enemies3;
         int cnt = enemies3.length;
         if (ents != null) {
            for (int j = 0; j < cnt; j++) {
               boolean ignoreCollision = false;
               boolean mayClear;
               if (mayClear = ents[j].type == 5) {
                  ignoreCollision = Entity.checkReady(ents[j]);
               }
               // Type 5 entities stay listed only when checkReady and alive, and type 21 only when
               // visible; other types always stay. A type 5 that is ready but no longer alive is
               // removed outright.
               boolean keep = !(mayClear && (!ignoreCollision || !Entity.isAlive(ents[j]))
                     || ents[j].type == 21 && !Entity.isVisible(ents[j]));
               if (keep) {
                  Entity ent = ents[j];
                  // The list is capped at 60 entries, and any further kept entities are not added
                  // this frame.
                  if (clearOpCount < 60) {
                     clearOps[clearOpCount++] = ent;
                  }
               } else if (mayClear && ignoreCollision) {
                  Entity.remove(ents[j]);
               }
            }
         }
         processBatch(bullets, bullets.length);
         processBatch(projectiles, projectiles.length);
         processBatch(armorList, armorList.length);
         processBatch(accessoryList, accessoryList.length);
         processBatch(enemies2, enemies2.length);
         processBatch(boardSprites, boardSprites.length);
         processBatch(barriers, barriers.length);
         processBatch(cursorSprites, cursorSprites.length);
         processBatch(crates, crates.length);
         processBatch(exitEntities, exitEntities.length);
         processBatch(effects, effects.length);
         processBatch(beacons, beacons.length);
         processBatch(bossSprites, bossSprites.length);
         processBatch(clearOps, clearOpCount);
         processBatch(bulletSprites, bulletSprites.length);
         Entity.updateAll(activeEntities);
         // The player is queued only when its sprite is visible.
         if (isSpriteVisible(player.sprite)) {
            enqueue(player);
         }
         processBatch(effects2, effects2.length);
         processBatch(enemies, enemies.length);
         processBatch(animSlots, animSlots.length);
         for (int j = 0; j < effects.length; j++) {
            Entity.postUpdate(effects[j]);
         }
         if (enemyCount2 > 0) {
            sortByKey(0, enemyCount2 - 1);
         }

         // Pick the nearest interactable target in front of the player
         if (subState == 0) {
            // The interaction target is recomputed from scratch every frame in subState 0.
            cursorEntity = null;
            Entity[] list = targets;
            // Positions are 14-bit fixed point, so >> 14 gives units and / 16 gives tiles.
            int bX = (player.sprite.x >> 14) / 16;
            int bY = (player.sprite.y >> 14) / 16;
            int index = -1;
            // A candidate whose depth differs from the player's by 110832 or more is never chosen.
            // Ties keep the earlier list entry because the comparison is strict.
            int minDiff = 110832;
            for (int j = 0; j < drawOpCount; j++) {
               boolean foundInRange = false;
               if (list[j].type == 13) {
                  foundInRange = Entity.isFacing(list[j], player, Entity.facing);
               } else if (list[j].type != 61 || Entity.isSelectable(list[j])) {
                  int x = (list[j].sprite.x >> 14) / 16;
                  int y = (list[j].sprite.y >> 14) / 16;
                  int x2;
                  int y2;
                  // Entities below type 10 use sprite bounds, but a sprite taller than wide uses
                  // only its origin tile.
                  if (list[j].type < 10) {
                     int[] boundingBox = list[j].sprite.getBounds();
                     int w = boundingBox[2] - boundingBox[0];
                     int h;
                     if ((h = boundingBox[3] - boundingBox[1]) > w) {
                        x2 = x;
                        y2 = y;
                     } else {
                        x = boundingBox[0] / 16;
                        y = boundingBox[1] / 16;
                        x2 = boundingBox[2] / 16;
                        y2 = boundingBox[3] / 16;
                     }
                  } else {
                     // stats[2] and stats[3] are the tile span. A span of 3 covers x to x+2, and a
                     // span of 0 is treated as one tile.
                     x2 = x + list[j].stats[2] - 1;
                     y2 = y + list[j].stats[3] - 1;
                     if (list[j].stats[2] == 0) {
                        x2++;
                     }
                     if (list[j].stats[3] == 0) {
                        y2++;
                     }
                  }
                  // Each facing tests a three-by-three tile window reaching two tiles past the
                  // player on that side, and only for targets not behind the player.
                  if ((Entity.facing & 0x102) != 0 && y <= bY) {
                     foundInRange = rectCovers(bX - 1, bY - 2, bX + 1, bY, x, y, x2, y2);
                  } else if ((Entity.facing & 0x1010) != 0 && x2 >= bX) {
                     foundInRange = rectCovers(bX, bY - 1, bX + 2, bY + 1, x, y, x2, y2);
                  } else if ((Entity.facing & 0x4004) != 0 && y2 >= bY) {
                     foundInRange = rectCovers(bX - 1, bY, bX + 1, bY + 2, x, y, x2, y2);
                  } else if ((Entity.facing & 0x408) != 0 && x <= bX) {
                     foundInRange = rectCovers(bX - 2, bY - 1, bX, bY + 1, x, y, x2, y2);
                  }
               }
               if (foundInRange) {
                  int importance = list[j].depth;
                  int diff;
                  if ((diff = abs(player.depth - importance)) < minDiff) {
                     minDiff = diff;
                     index = j;
                  }
               }
            }
            if (index >= 0) {
               int[] arr;
               // Precedence gives (arr[0] + arr[2]) >> 1, the horizontal midpoint; cy is the top
               // edge.
               int cx = (arr = sampleRegionRaw((cursorEntity = list[index]).sprite))[0] + arr[2] >> 1;
               int cy = arr[1];
               int k;
               switch (cursorEntity.type) {
                  case 1:
                  case 3:
                     k = 0;
                     break;
                  default:
                     k = 1;
                     break;
               }
               widgets[1].setPosition(cx - (cameraX2 >> 14), cy - (cameraY >> 14));
               // The marker animation is restarted only when the target kind changes; otherwise it
               // keeps playing.
               if (widgets[1].animation != k) {
                  widgets[1].setAnimation(k);
               } else {
                  widgets[1].update();
               }
            }
         }
      }

      updateCamera2();

      // HUD and regeneration are paused while a script runs in subState 1.
      if (screenState == 7 && subState != 1) {
         tickCooldowns();
         int ck1 = bonusZero;
         int cl1 = bonusOne;
         if (widgets[20].isFinished()) {
            int i;
            // Widget 20 animations start at 41 and widget 21 at 48. A new value is shown only
            // after the current animation finishes.
            if ((i = widgets[20].animation - 41) != ck1) {
               widgets[20].playAnimation(ck1 + 41, 0);
            }
         } else {
            widgets[20].update();
         }
         if (widgets[21].isFinished()) {
            int i;
            if ((i = widgets[21].animation - 48) != cl1) {
               widgets[21].playAnimation(cl1 + 48, 0);
            }
         } else {
            widgets[21].update();
         }
         widgets[19].update();
         int a = (int) frameTime;
         switch (actionState) {
            case 0: {
               if (player.stats[14] > 0) {
                  int u = Entity.activeSkill;
                  int i = 15;
                  int v;
                  if (changed && hasTarget() && (v = getSkillLevel(u)) > 0) {
                     // Skill level v cuts the drain rate from 15 percent by 1.5 per level, so
                     // level 4 gives 9 percent.
                     i = 15 - v * 15 / 10;
                  }
                  int amt = (getFrameValue(player.stats[4], 5) << 14) * i / 100 * a / 1000;
                  player.stats[15] -= amt;
                  player.stats[14] -= amt;
                  if (player.stats[15] < 0) {
                     player.stats[15] = 0;
                  }
                  if (player.stats[14] < 0) {
                     player.stats[14] = 0;
                  }
                  break;
               }
               // Regeneration refills stats[15] at 5 percent of stats[18] per 1000 time units, or
               // 1000 percent when flagBytes[3] is 2, capped at stats[18].
               int k = 5;
               if (flagBytes[3] == 2) {
                  k = 1000;
               }
               k = player.stats[18] * k / 100;
               player.stats[15] += k * a / 1000;
               if (player.stats[15] > player.stats[18]) {
                  player.stats[15] = player.stats[18];
               }
               break;
            }
            case 1: {
               int i = 100;
               if ((Entity.statusFlags & 0x80) != 0) {
                  i = 200;
               }
               // stats[14] refills at 100 percent of stats[18] per 1000 time units, doubled by
               // status bit 0x80, and never exceeds stats[15].
               i = player.stats[18] * i / 100;
               player.stats[14] += i * a / 1000;
               if (player.stats[14] > player.stats[15]) {
                  player.stats[14] = player.stats[15];
               }
               break;
            }
            default:
               break;
         }
         if (!widgets[11].isFinished()) {
            widgets[11].update();
         }
         if (objectCount > 0 || frameOpCount > 0 || Entity.isBusy()) {
            resetCursor();
         }
         // Ease the HUD value toward its target, then let it decay back
         if (getElapsed(cursorIndex2) < 3000) {
            powerDirection = 0;
            if (hudX < choiceIndex2) {
               int k = choiceIndex2 - hudX;
               int i;
               // i ends as the largest of 2, 1 or 0 for which the gap shifted right is still
               // positive. A gap of 4 or more moves a quarter, 2 or 3 moves half, and 1 moves one.
               // From 0 toward 20 that is +5, then +3, and so on, never overshooting.
               for (i = 2; i >= 0 && k >> i <= 0; i--) {
               }
               powerStep = choiceIndex2 - hudX >> i;
               hudX += powerStep;
            }
            if (hudX > choiceIndex2) {
               hudX = choiceIndex2;
            }
         } else if (hudX > choiceCount) {
            if (powerDirection != 1) {
               powerDirection = 1;
               powerStep = 1;
            }
            hudX -= powerStep;
            powerStep <<= 1;
            if (hudX < choiceCount) {
               hudX = choiceCount;
            }
            if (hudX == choiceCount) {
               powerDirection = -1;
            }
         }
         updateScreen(6);
      }

      if (battleArgs[0] != 0) {
         int step = (int) frameTime;
         switch (battleArgs[0]) {
            case 1: {
               battleArgs[7] -= step * 2457600 / 1000;
               // Precedence gives (240 - battleArgs[6]) << 14. The panel slides at 150.0 per 1000
               // time units, and 2457600 is 150 << 14.
               int i = 240 - battleArgs[6] << 14;
               if (battleArgs[7] <= i) {
                  battleArgs[7] = i;
                  battleArgs[0] = 2;
               }
               break;
            }
            case 3: {
               battleArgs[7] += step * 2457600 / 1000;
               int i = 240 << 14;
               if (battleArgs[7] >= i) {
                  battleArgs[7] = i;
                  battleArgs[0] = 0;
               }
               break;
            }
            default:
               break;
         }
      }

      if (channelStates[0] != 0) {
         int step = (int) frameTime;
         switch (channelStates[0]) {
            case 1:
               // Channel states: 1 raises to zero and allocates a cache slot, replacing any held
               // one; 2 waits until that slot can be reused; 3 lowers back to -channelStates[1] in
               // fixed point and ends.
               channelStates[2] += step * 2457600 / 1000;
               if (channelStates[2] >= 0) {
                  channelStates[2] = 0;
                  channelStates[0] = 2;
                  if (channelStates[3] >= 0) {
                     releaseCacheSlot(channelStates[3]);
                  }
                  channelStates[3] = allocCacheSlot();
               }
               break;
            case 2:
               if (canReuseCacheSlot(channelStates[3], 1000)) {
                  if (channelStates[3] >= 0) {
                     releaseCacheSlot(channelStates[3]);
                     channelStates[3] = -1;
                  }
                  channelStates[0] = 3;
               }
               break;
            case 3: {
               channelStates[2] -= step * 2457600 / 1000;
               int i = 0 - channelStates[1] << 14;
               if (channelStates[2] <= i) {
                  channelStates[2] = i;
                  channelStates[0] = 0;
               }
               break;
            }
            default:
               break;
         }
      }

      if (activeSlot >= 0 && actionTable[activeSlot][0] != 0 && actionTable[activeSlot][0] != 4) {
         switch (actionTable[activeSlot][1]) {
            case 1:
               if (!isFrozen(actionTable[activeSlot][18])) {
                  widgets[9].update();
               }
               break;
            case 4: {
               // The old progress value is kept so that widget 8 replays its animation only when
               // progress changes. The context is removed once column 6 reaches column 7.
               int i = actionTable[activeSlot][6];
               if (actionTable[activeSlot][2] == 4) {
                  actionTable[activeSlot][6] = props[actionTable[activeSlot][5]].stats[19];
               } else if (actionTable[activeSlot][2] == 6) {
                  actionTable[activeSlot][6] = Entity.totalCount - Entity.remainingCount;
               }
               if (i != actionTable[activeSlot][6]) {
                  widgets[8].playAnimation(actionTable[activeSlot][12], 0);
               } else {
                  widgets[8].update();
               }
               if (actionTable[activeSlot][6] >= actionTable[activeSlot][7]) {
                  removeContext(activeSlot);
               }
               break;
            }
            default:
               break;
         }
      }

      if (screenState == 7) {
         shiftCounters();
         for (int j = 0; j < props.length; j++) {
            if (Entity.isAwake(props[j])) {
               props[j].update();
            }
            // Checked after each prop update, so a prop that leaves screen 7 or subStates 0 and 5
            // is the last one updated this frame.
            if (screenState != 7 || subState != 0 && subState != 5) {
               break;
            }
         }
         // Clears the zone while mounted once chargeState reports column 10 set, column 9 clear
         // and the camera locked.
         if (mode == 2 && chargeState != null && chargeState[10] == 1 && chargeState[9] == 0 && cameraLocked) {
            clearZone();
         }
      }

      if (screenState == 7 && !skipInput) {
         // Bit 0x80000 interacts only in subState 0; in subState 1 the same bit fast-forwards the
         // script.
         if ((inputFlags & 0x80000) != 0 && subState == 0
               && (Entity.controlState == 0 || Entity.controlState == 3) && widgets[11].isFinished()) {
            Entity.interact(player);
         }
         if ((inputFlags & 0x20000) != 0) {
            enterStage(0);
         }
      }

      // Draw the map with per-layer parallax; limit to one layer when scrolling at a different rate
      if (screenState == 7) {
         byte px = chunkHeader[6];
         byte py = chunkHeader[7];
         // Layer offsets scale the camera by percent. A camera x of 400 with px 50 draws at 200.
         int a = (cameraX2 >> 14) * px / 100;
         int b = (cameraY >> 14) * py / 100;
         int s = layerCount;
         // With parallax, only one layer is drawn; the saved count is restored right after
         // drawing.
         if (layerCount > 1 && (px != 100 || py != 100)) {
            layerCount = 1;
         }
         drawScrolled(mapLayers, sprites, a, b);
         layerCount = s;
      }
   }
}
