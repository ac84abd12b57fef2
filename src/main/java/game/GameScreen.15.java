/*
 * Advances every actor slot by one frame. Each visible slot is handled by a branch chosen by its
 * width code, and each branch scales its timers and motion by BaseCanvas.frameTime. Positions are
 * then written to the slot's sprites in whole pixels. The branches share one scratch rectangle
 * buffer, a column-change flag and tuning values kept in static fields. At the end of every slot,
 * this frame's tile and clip counts are copied into the fields that the next frame compares
 * against, so that copy has to stay last.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so every caller shares the one actors table and the counters used by the
 * update loop.
 */
public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, TextPanel, Drawable, Positions {
   private static SoundPlayer cursorSprite = null;
   private static byte[] buffer;
   private static boolean loaded = false;
   private static int[] stepTable = {4};
   private static int counterX;
   private static Graphics graphics2;
   private static byte[] bubbleImage;
   public static int gameMode;
   /**
    * Tuning table read by index: entry 0 is the clip period for warnings, 7 and 8 the start
    * interval and its per-fill decrement for slot fillers, and 9 to 11 the terms of the
    * ring-growth interval.
    */
   static int[] itemValues2 = new int[13];
   private static short[] pendingEvents = new short[6];
   public static boolean demoMode;
   public static boolean soundOn = false;
   public static int difficulty4 = 1;
   private static int lastScore;
   private static SoundPlayer[][] spriteGrid = null;
   private static int[] nextBubbleTypes = new int[8];
   private static SoundPlayer selectionSprite = null;
   private static boolean frozen;
   private static boolean firstFrame = true;
   private static int[] baseSpeeds = new int[]{
      145, 305, 182, 245, 134, 245, 174, 180, 128, 171, 92, 163, 52, 135, 90, 106
   };
   /**
    * The three thresholds are 16.16 positions tested low, then mid, then high, so the chain only
    * picks sensible bands when they ascend.
    */
   public static int lowThreshold;
   public static int midThreshold;
   public static int highThreshold;
   /**
    * Lower clamp for a width-0 actor's targetY, applied before its spring step.
    */
   private static int minPosition;
   /**
    * Floor for width-1 pairs; neither partner's target or position is allowed below it.
    */
   private static int bottomRowY;
   private static Animation overlayAnimation;
   /**
    * Shared scratch rectangle filled by getFrameRect and getBounds; each call overwrites it, so
    * values must be read before the next call.
    */
   private static int[] measureBuffer = new int[4];
   /**
    * Consumed by the first width-3 or width-12 actor to see it, which clears it, so only one such
    * actor reacts per set.
    */
   private static boolean columnsChanged;
   /**
    * Ten fixed slots; the update loop visits all ten, and a width-1 actor's index field names its
    * partner slot.
    */
   static SpriteState[] actors = new SpriteState[10];
   private static Sprite[] actorSprites = new Sprite[10];
   private static int difficulty3;
   private static Bubble selectedBubble;
   /**
    * Pixel row that width-7 actors interpolate toward and that width-15 actors are tested against.
    */
   public static int barOffset;
   public static Animation[] sprites2;

   // Positions of actors are 16.16 fixed point; the sprites take whole pixels.
   public static final void updateActors()
   {
      for (int i = 0; i < 10; i++)
      {
         SpriteState actor;
         // Invisible slots skip all motion but still get the snapshot at the end of the loop.
         if ((actor = actors[i]).visible)
         {
            if (actor.width == 0)
            {
               // In game modes 2 and 3, width-0 actors do not move or animate at all.
               if ((gameMode != 2) && (gameMode != 3))
               {
                  int bottom;
                  int riseFactor;
                  int pushAmount;
                  // Bottom edge plus 9 px (589824 is 9 << 16) chooses the band. Below
                  // lowThreshold, for example, each gained tile moves the target by 5 px and a
                  // push moves 30 px.
                  if ((bottom = actor.boundMaxY + actor.posY + 589824) < lowThreshold) {
                     riseFactor = 327680;
                     pushAmount = 1966080;
                  } else if (bottom < midThreshold) {
                     riseFactor = 262144;
                     pushAmount = 1310720;
                  } else if (bottom < highThreshold) {
                     riseFactor = 196608;
                     pushAmount = 983040;
                  } else {
                     riseFactor = 131072;
                     pushAmount = 327680;
                  }
                  int top;
                  int fallFactor;
                  // The top edge minus 9 px chooses the factor applied when tiles are lost.
                  if ((top = actor.posY - 589824) < lowThreshold) {
                     fallFactor = 131072;
                  } else if (top < midThreshold) {
                     fallFactor = 131072;
                  } else if (top < highThreshold) {
                     fallFactor = 196608;
                  } else {
                     fallFactor = 262144;
                  }
                  // tileH still holds last frame's tileW, so this is the change in tile count this
                  // frame. For example, gaining 2 tiles in the lowest band adds 2 × 327680, which
                  // is 10 px, to targetY.
                  int tileDelta = actor.tileW - actor.tileH;
                  actor.targetY += tileDelta * (tileDelta > 0 ? riseFactor : fallFactor);

                  int newAnim = -1;
                  int newFrame = -1;
                  int blend = -1;
                  short clip = actor.clipW;
                  // Runs only for non-scrolling actors whose clip count changed since last frame.
                  // When the count reaches a multiple of the period, a push is flagged. Otherwise
                  // a warning level of 3, 2 or 1 is set when the next multiple is 1, 2 or 3 steps
                  // away, and 0 otherwise. With period 8 and clip 7, (7+1)%8 is 0, so the warning
                  // is 3.
                  if ((actor.scrollSpeed == 0) && (actor.clipW != actor.clipH)) {
                     int period = itemValues2[0];
                     if (clip % period == 0)
                     {
                        actor.spriteStateBool1 = true;
                     } else if (actor.leftAnim != null) {
                        int warning = 0;
                        if ((clip + 1) % period == 0) {
                           warning = 3;
                        } else if ((clip + 2) % period == 0) {
                           warning = 2;
                        } else if ((clip + 3) % period == 0) {
                           warning = 1;
                        }
                        actor.warningLevel = warning;
                        // The blend is requested only when the displayed frame differs from the
                        // new warning level, so unchanged levels don't restart it.
                        if (Sprite.getAnimationFrame(actor.leftAnim) != warning) {
                           blend = 30;
                        }
                        newFrame = warning;
                     }
                  }

                  if (actor.spriteStateBool1)
                  {
                     // A flagged push is applied only when not scrolling, but the flag is cleared
                     // either way, so it never carries over.
                     if (actor.scrollSpeed == 0)
                     {
                        moveActor(i, 0, pushAmount, 0, 0);
                        newAnim = 4;
                        actor.warningLevel = 0;
                        newFrame = actor.warningLevel;
                     }
                     actor.spriteStateBool1 = false;
                  }

                  // The main sprite and the first extraCount entries of animList always get the
                  // same animation, blend and queued frame, in that order.
                  if (newAnim != -1)
                  {
                     Sprite.setAnimation(actor.leftAnim, newAnim, 30);
                     for (int j = 0; j < actor.extraCount; j++) {
                        Sprite.setAnimation(actor.animList[j], newAnim, 30);
                     }
                  }
                  if (blend != -1)
                  {
                     Sprite.setBlend(actor.leftAnim, blend);
                     for (int j = 0; j < actor.extraCount; j++) {
                        Sprite.setBlend(actor.animList[j], blend);
                     }
                  }
                  if (newFrame != -1)
                  {
                     Sprite.queueAnimation(actor.leftAnim, newFrame, 20);
                     for (int j = 0; j < actor.extraCount; j++) {
                        Sprite.queueAnimation(actor.animList[j], newFrame, 20);
                     }
                  }

                  if (actor.targetY < minPosition) actor.targetY = minPosition;
                  // Spring step: velocity grows by 5% of the distance to the target, scaled by 16
                  // and frameTime/1000. For example, a 20 px gap (1310720) gives 65536, then
                  // 1048576 after the shift, then 1048 × 50 = 52400 at frameTime 50, which the
                  // clamp below cuts to 32768.
                  int nx = actor.velX + ((actor.targetX - actor.posX) * 5 / 100 << 4) / 1000 * BaseCanvas.frameTime;
                  int ny = actor.velY + ((actor.targetY - actor.posY) * 5 / 100 << 4) / 1000 * BaseCanvas.frameTime;
                  actor.timer += BaseCanvas.frameTime;
                  // Damping is applied once per whole 100 units of accumulated time, and the
                  // remainder stays in timer, so the decay doesn't depend on frame length. Y keeps
                  // 87% per tick and X keeps 74%.
                  while (actor.timer > 100) {
                     ny = ny * 87 / 100;
                     nx = nx * 74 / 100;
                     actor.timer -= 100;
                  }
                  // The ±32768 clamp bounds movement to 8 px per 1000 units of frameTime, since
                  // 32768 << 4 is 524288, which is 8 << 16.
                  if (nx > 32768) { nx = 32768; } else if (nx < -32768) { nx = -32768; }
                  if (ny > 32768) { ny = 32768; } else if (ny < -32768) { ny = -32768; }
                  actor.velX = nx;
                  actor.velY = ny;
                  actor.posX += ((nx << 4) * BaseCanvas.frameTime) / 1000;
                  // Scrolling actors ignore the vertical spring and move at scrollSpeed, in 16.16
                  // units per 1000 units of frameTime.
                  if (actor.scrollSpeed == 0)
                  {
                     actor.posY += ((ny << 4) * BaseCanvas.frameTime) / 1000;
                  }
                  else {
                     actor.posY += (actor.scrollSpeed * BaseCanvas.frameTime) / 1000;
                  }
                  // Only the target is pulled back to the field edge, and only when it lies
                  // further out than the position. The position itself is not clamped, so the
                  // spring brings the actor back.
                  if ((actor.posX + actor.boundMaxX > Bubble.fieldMaxX) && (actor.targetX > actor.posX))
                  {
                     actor.targetX = (Bubble.fieldMaxX - actor.boundMaxX);
                  }
                  if ((actor.posX + actor.boundMinX < Bubble.fieldMinX) && (actor.targetX < actor.posX))
                  {
                     actor.targetX = (Bubble.fieldMinX - actor.boundMinX);
                  }

                  Sprite.setPosition(actor.leftAnim, actor.posX >> 16, actor.posY >> 16);

                  if (actor.extraCount > 0)
                  {
                     for (int j = 0; j < actor.extraCount; j++)
                     {
                        // Extra sprites sit at multiples of 19 px (1245184 is 19 << 16) from posX,
                        // using the multiplier in data[j].
                        Sprite.setPosition(actor.animList[j], ((actor.posX + actor.data[j] * 1245184) >> 16), actor.posY >> 16);
                     }
                  }
                  else if (actor.active)
                  {
                     // The drift update runs only for actors with no extra sprites that are marked
                     // active.
                     updateDrift(i);
                  }
               }
            }
            else if (actor.width == 1)
            {
               // A width-1 actor is paired with the slot named by its index field. The pair shares
               // a midpoint, and only the lower-numbered slot sets both targets, so the work is
               // done once per pair.
               SpriteState otherActor = actors[actor.index];
               int midY = (actor.posY + otherActor.posY) >> 1;

               if (actor.index > i) {
                  int offset;
                  if ((actor.tileW != 0) && (otherActor.tileW != 0)) {
                     // When both partners have tiles, the split is 6 px (393216) per tile of
                     // difference. For example, 3 tiles against 1 gives 12 px, putting this actor
                     // at midY+12 and the partner at midY−12. If only one partner is empty, the
                     // targets become 0 and 2×midY.
                     offset = (actor.tileW - otherActor.tileW) * 393216;
                  } else if ((actor.tileW == 0) && (otherActor.tileW == 0)) {
                     offset = 0;
                  } else if (actor.tileW == 0) {
                     offset = -midY;
                  } else {
                     offset = midY;
                  }

                  // The offset is adjusted so that whichever target would drop below bottomRowY
                  // lands exactly on it.
                  if (midY + offset < bottomRowY)
                  {
                     offset = bottomRowY - midY;
                  }
                  else if (midY - offset < bottomRowY) {
                     offset = midY - bottomRowY;
                  }

                  actor.targetY = (midY + offset);
                  otherActor.targetY = (midY - offset);
               }

               int ny = (actor.velY + (((actor.targetY - actor.posY) * 5 / 100 << 4) / 1000 * BaseCanvas.frameTime));
               actor.timer += BaseCanvas.frameTime;
               while (actor.timer > 100) {
                  ny = ny * 87 / 100;
                  actor.timer -= 100;
               }
               // Pairs move only vertically, with speed clamped to ±4 px (262144).
               if (ny > 262144) { ny = 262144; } else if (ny < -262144) { ny = -262144; }
               actor.velY = ny;
               actor.posY += ((ny << 4) / 1000 * BaseCanvas.frameTime);
               // On reaching the floor, this actor is pinned there and the partner is mirrored
               // about midY, which keeps the pair's midpoint. Both stop.
               if (actor.posY < bottomRowY)
               {
                  actor.posY = bottomRowY;
                  actor.targetY = actor.posY;
                  actor.velY = 0;
                  otherActor.posY = ((midY << 1) - bottomRowY);
                  otherActor.targetY = otherActor.posY;
                  otherActor.velY = 0;
               }
               // The sprite is drawn 9 px above the logical position.
               Sprite.setPosition(actor.leftAnim, actor.posX >> 16, (actor.posY >> 16) - 9);
            }
            else if (actor.width == 2) {
               Sprite sprite1 = actor.leftAnim;
               Animation anim = sprite1.animator.getAnimation();
               int sequence = sprite1.animator.getSequence();
               int frame = sprite1.animator.getFrame();
               // Rectangle 1 of the current frame places the slot, and rectangle 0 places all six
               // slot sprites.
               anim.getFrameRect(sequence, frame, 1, measureBuffer, 0);
               setSlotPosition(i, sprite1.screenX + measureBuffer[0] << 16, sprite1.screenY + measureBuffer[1] << 16);
               anim.getFrameRect(sequence, frame, 0, measureBuffer, 0);
               int x = sprite1.screenX + measureBuffer[0];
               int y = sprite1.screenY + measureBuffer[1];

               for (int j = 0; j < 6; j++) {
                  Sprite.setPosition(actor.animList[j], x, y);
               }

               Bubble[] slots = actor.tileset.slots;
               Bubble bubble = null;
               // The search starts at the last chosen slot and wraps round all six. The wanted
               // colour alternates with the parity of slotIndex+param. Pass 1 runs only if pass 0
               // found no empty slot, so the bubble read there is never null.
               int slotIndex = actor.state;
               int occupiedColor = 0;
               boolean foundBubble = false;

               // First pass looks for an empty slot, second for one holding the wrong colour.
               for (int pass = 0; pass < 2 && !foundBubble; ++pass) {
                  for (int slotI = 0; slotI < 6; ++slotI) {
                     occupiedColor = (slotIndex + actor.param & 1) == 0 ? actor.primaryColor : actor.secondaryColor;
                     bubble = slots[slotIndex];
                     if (pass == 0 && bubble == null || pass == 1 && bubble.color != occupiedColor) {
                        foundBubble = true;
                        actor.state = slotIndex;
                        break;
                     }

                     if (++slotIndex >= 6) {
                        slotIndex = 0;
                     }
                  }
               }

               boolean changed = false;
               if (!foundBubble) {
                  // When every slot is filled with its wanted colour, both the countdown and the
                  // interval restart from itemValues2[7].
                  actor.timer = actor.cols = itemValues2[7];
               } else {
                  actor.timer -= BaseCanvas.frameTime;
                  if (actor.timer < 3000) {
                     // During the last 3000 units the target slot blinks: bit 8 of timer flips
                     // every 256 units, alternating between frame colour+1 and frame 0.
                     Sprite.setFrame(actor.animList[actor.state], ((actor.timer & 0x1ff) < 256) ? occupiedColor + 1 : 0);
                  }

                  if (actor.timer <= 0) {
                     if (bubble == null) {
                        Bubble newBubble;
                        // If the pool has no free bubble, nothing is attached but the countdown
                        // still restarts.
                        if ((newBubble = Bubble.obtain()) != null) {
                           newBubble.kind = 39;
                           newBubble.color = occupiedColor;
                           newBubble.setState(1);
                           attachBubble(newBubble, actor.tileset, slotIndex);
                        }
                     } else if (bubble.color != occupiedColor) {
                        bubble.color = occupiedColor;
                        bubble.setState(1);
                        updateSlots(i);
                        changed = true;
                     }

                     // The interval shrinks by itemValues2[8] only while it is larger than that
                     // step. For example, 5000 with a step of 1500 goes to 3500, then 2000, then
                     // 500, and stays at 500.
                     if (actor.cols > itemValues2[8]) {
                        actor.cols -= itemValues2[8];
                     }

                     actor.timer = actor.cols;
                  }
               }

               // requestSlot is called only after a recolour, not after a new bubble is attached.
               if (changed) {
                  requestSlot(21);
               }
            } else if (actor.width == 3) {
               // Grows rings of bubbles around the actor.
               Sprite sprite1 = actor.leftAnim;
               sprite1.animator.getAnimation().getFrameRect(sprite1.animator.getSequence(), sprite1.animator.getFrame(), 0, measureBuffer, 0);
               setSlotPosition(i, sprite1.screenX + measureBuffer[0] << 16, sprite1.screenY + measureBuffer[1] << 16);

               int ring = 0;
               boolean foundEmpty = false;
               boolean blocked = false;
               // The ring search runs only on a frame where the column-change flag was set.
               if (columnsChanged) {
                  columnsChanged = false;

                  do {
                     ++ring;
                     int col = ring;
                     int row = 0;

                     // A hex ring of radius r is walked from (r,0) along six sides of r steps
                     // each. The direction for each side is (side+2)%6, and the neighbour tables
                     // supply each step.
                     for (int side = 0; side < 6; ++side) {
                        int direction = (side + 2) % 6;

                        for (int step = 0; step < ring; ++step) {
                           if (findNodeAt(i, col, row) == null && isInsideBounds(i, col, row)) {
                              SpriteState self = actors[i];
                              // Cell centre in pixels: col × 19 px plus row × 9.5 px across
                              // (622592 is 9.5 << 16), and row × −17 px down.
                              int cellX = (self.posX + col * 1245184 + row * 622592) >> 16;
                              int cellY = (self.posY + row * -1114112) >> 16;
                              boolean free = true;

                              scan:
                              for (int other = 0; other < 10; ++other) {
                                 SpriteState target;
                                 if ((target = actors[other]).tileW > 0 && target != self) {
                                    // Other actors with tiles are first tested with their bounds
                                    // padded by 18 px, then tile by tile using 18 × 18 boxes
                                    // around each centre.
                                    int minX = ((target.boundMinX + target.posX) >> 16) - 18;
                                    int maxX = ((target.boundMaxX + target.posX) >> 16) + 18;
                                    int minY = ((target.boundMinY + target.posY) >> 16) - 18;
                                    int maxY = ((target.boundMaxY + target.posY) >> 16) + 18;
                                    if (cellX >= minX && cellX <= maxX && cellY >= minY && cellY <= maxY) {
                                       for (int t = 0; t < target.tileW; ++t) {
                                          Bubble tile = target.tiles[t];
                                          if (overlaps(cellX - 9, cellX + 9, cellY - 9, cellY + 9, tile.screenX - 9, tile.screenX + 9, tile.screenY - 9, tile.screenY + 9)) {
                                             free = false;
                                             break scan;
                                          }
                                       }
                                    }
                                 }
                              }

                              if (!free) {
                                 blocked = true;
                              }
                              // Any free cell ends the search after this ring, but the ring is
                              // still walked to the end, so one overlapping free cell marks the
                              // whole ring as blocked.
                              foundEmpty = true;
                           }

                           col += Bubble.neighbourDx(direction);
                           row += Bubble.neighbourDy(direction);
                        }
                     }
                  } while (!foundEmpty && ring < 12);

                  if (foundEmpty && !blocked) {
                     actor.state = ring;
                     // Interval = itemValues2[9] + (ring−1) × itemValues2[10] +
                     // counter/itemValues2[11], and counter grows every frame. For ring 1, only
                     // the first and last terms count.
                     actor.cols = itemValues2[9] + (ring - 1) * itemValues2[10] + actor.counter / itemValues2[11];
                  } else {
                     // State 0 turns growth off until the next successful search.
                     actor.state = 0;
                  }
               }

               int rings = actor.state;
               actor.timer += BaseCanvas.frameTime;
               actor.counter += BaseCanvas.frameTime;
               if (actor.timer >= actor.cols && rings > 0) {
                  actor.timer = 0;
                  int excludedColor = actor.tileset.excludedColor;
                  int outerColor = actor.primaryColor;
                  int innerColor = actor.secondaryColor;
                  int prevOuter = -1;
                  int prevInner = -1;

                  for (int ringIndex = 0; ringIndex < rings - 1; ++ringIndex) {
                     // Colours cycle through 7 values once for each ring inside the target. Outer
                     // skips the excluded colour and its previous value. Inner also avoids the
                     // current and previous outer, so at most four values are barred and each loop
                     // ends. For one ring, primary and secondary are used unchanged.
                     while ((outerColor = (outerColor + 1) % 7) == excludedColor || outerColor == prevOuter) {}
                     while ((innerColor = (innerColor + 1) % 7) == excludedColor || innerColor == prevInner || innerColor == outerColor || innerColor == prevOuter) {}

                     prevOuter = outerColor;
                     prevInner = innerColor;
                  }

                  int col = rings;
                  int row = 0;

                  for (int side = 0; side < 6; ++side) {
                     int direction = (side + 2) % 6;

                     for (int step = 0; step < rings; ++step) {
                        if (findNodeAt(i, col, row) == null && isInsideBounds(i, col, row)) {
                           Bubble newBubble;
                           if ((newBubble = Bubble.obtain()) == null) {
                              // An empty pool ends only the current side's steps; later sides
                              // still try to place bubbles.
                              break;
                           }

                           newBubble.kind = 39;
                           // Cells whose row is ±rings, the top and bottom edges of the hexagon,
                           // take the outer colour; all others take the inner.
                           newBubble.color = row != rings && row != -rings ? innerColor : outerColor;
                           newBubble.setState(1);
                           placeBubble(newBubble, i, col, row);
                        }

                        col += Bubble.neighbourDx(direction);
                        row += Bubble.neighbourDy(direction);
                     }
                  }
               }
            } else if (actor.width == 4) {
               // The flag is set only while out of the field, and the update clears it every frame
               // at the end, so it must be detected afresh each frame.
               if ((actor.posX + actor.boundMaxX > Bubble.fieldMaxX || actor.posX + actor.boundMinX < Bubble.fieldMinX) && difficulty3 != 3) {
                  actor.flipped = true;
               }

               if (actor.flipped) {
                  actor.cols += BaseCanvas.frameTime;
                  // Shake grows with time out of bounds: 19/160000 per unit plus 1. At 8000 it is
                  // 1, and at 17000 it is 3. The jitter is centred by subtracting half of it.
                  int shake = actor.cols * 19 / 160000 + 1;
                  Sprite.setPosition(actor.leftAnim, (actor.posX >> 16) + BaseCanvas.randomRange(0, shake) - (shake >> 1), (actor.posY >> 16) + BaseCanvas.randomRange(0, shake + 1) - (shake >> 1));
                  if (actor.cols >= 17000) {
                     // After 17000 an effect is spawned. It is spawned again only after event 67
                     // is removed, which resets state.
                     if (removeEvent(67)) {
                        actor.state = 0;
                     }

                     if (actor.state == 0) {
                        actor.state = 1;
                        Sprite.spawnEffect(sprites2[35], 0, (actor.posX >> 16) + BaseCanvas.randomRange(-19, 19), (actor.posY >> 16) + BaseCanvas.randomRange(-19, 19), 1, 400, 10, 1, 67);
                     }
                  }

                  // Staying out of bounds for 20000 units calls updateColumn and posts event 51.
                  // Returning inside resets cols, so the time must be continuous.
                  if (actor.cols >= 20000) {
                     updateColumn(i, false);
                     addEvent(51);
                  }
               } else {
                  actor.cols = 0;
                  if (actor.leftAnim != null) {
                     Sprite.setPosition(actor.leftAnim, actor.posX >> 16, actor.posY >> 16);
                  }
               }

               if (!actor.flipped) {
                  // Rotation advances only while inside the field, a full 360° per duration.
                  actor.angle += BaseCanvas.toFixed(360) * BaseCanvas.frameTime / actor.duration;
               }
               actor.flipped = false;

               if ((actor.tileW == 1) && (actor.tileset != null)) {
                  updateColumn(i, false);
               }
            } else if (actor.width == 8) {
               int turn = actor.angularSpeed * BaseCanvas.frameTime / 1000;
               // A turn that would overlap stops the spin instead of being applied. Speed then
               // decays to 95% per 100 units.
               if (wouldOverlapAfterTurn(i, turn)) {
                  actor.angularSpeed = 0;
               } else {
                  actor.angle += turn;
               }

               for (actor.timer += BaseCanvas.frameTime; actor.timer > 100; actor.timer -= 100) {
                  actor.angularSpeed = actor.angularSpeed * 95 / 100;
               }

               if (actor.tileW == 1) {
                  updateColumn(i, false);
               }
            } else if (actor.width == 6) {
               if (actor.tileW > 0) {
                  updateDrift(i);
               }
            } else if (actor.width == 7) {
               // Read before timer changes below. A launcher counts as just added when it has a
               // stage and its timer is still zero.
               boolean justAdded = actor.state > 0 && actor.timer == 0;
               int variant = actor.variant;
               int animBase = variant == 1 ? 0 : 9;
               // The first launch fires once, on the frame the countdown crosses zero. A
               // non-negative forcedColor overrides the random colour.
               if (actor.cols > 0) {
                  actor.cols -= BaseCanvas.frameTime;
                  if (actor.cols <= 0) {
                     spawnFlyingBubble(actor, Bubble.forcedColor < 0 ? pickColorIndex() : Bubble.forcedColor);
                     Sprite.setAnimation(actor.leftAnim, animBase + actor.state, 20);
                  }
               }

               if (actor.cols <= 0) {
                  // counter chases timer by at most 8 × frameTime per frame. When counter is
                  // ahead, timer's advance is undone, so timer waits while counter comes down.
                  actor.timer += BaseCanvas.frameTime;
                  int gap = BaseCanvas.abs(actor.timer - actor.counter);
                  int step = BaseCanvas.min(gap, BaseCanvas.frameTime << 3);
                  if (actor.timer < actor.counter) {
                     actor.counter -= step;
                     actor.timer -= BaseCanvas.frameTime;
                  } else {
                     actor.counter += step;
                  }

                  // After the first fifth of duration, posY is interpolated from targetY's pixel
                  // row to barOffset over the remaining span, and the attached sprites follow.
                  int threshold = actor.duration / 5;
                  if (actor.counter > threshold) {
                     actor.posY = (interpolate(actor.targetY >> 16, barOffset, actor.counter - threshold, actor.duration - threshold) << 16);
                     int boundsId = variant == 1 ? 21 : 22;
                     sprites2[44].getBounds(measureBuffer, boundsId, 0, 0, 0, 0);
                     int height = measureBuffer[3];
                     Sprite.setPosition(actor.overlaySprite, actor.posX >> 16, (actor.posY >> 16) - height);
                     Sprite.setPosition(actor.leftAnim, actor.posX >> 16, actor.posY >> 16);
                     Sprite.setPosition(actor.animList[0], actor.posX >> 16, actor.posY >> 16);
                     int frame = Sprite.getAnimationFrame(actor.animList[0]);
                     Animation anim = Sprite.getAnimation(actor.animList[0]);
                     anim.getFrameRectTransformed(frame, 0, 0, measureBuffer, 0, true);
                     Sprite.setPosition(actor.animList[1], (actor.posX >> 16) + measureBuffer[0], (actor.posY >> 16) + measureBuffer[1]);
                  }
               }

               // stage = counter × 5 / duration, capped at 5. For example, duration 10000 and
               // counter 4500 give stage 2.
               int stage = BaseCanvas.min(5, actor.counter * 5 / actor.duration);
               if (justAdded) {
                  int anim = variant == 1 ? 6 : 15;
                  Sprite.setAnimation(actor.leftAnim, anim, 30);
                  Sprite.queueAnimation(actor.leftAnim, animBase + stage, 20);
               } else if (stage != actor.state) {
                  Sprite.setAnimation(actor.leftAnim, animBase + stage, 20);
                  if (stage == 1) {
                     Sprite.setVisible(actor.animList[0], true);
                     Sprite.setVisible(actor.animList[1], true);
                     int type = pickUnusedType(i);
                     Sprite.setAnimation(actor.animList[1], type, 20);
                  }
               }

               int availableColors = Bubble.colorMask();
               // Frame of animList[1] is read as a colour index. If that colour's bit is missing
               // from the mask, another type is picked.
               if ((1 << Sprite.getAnimationFrame(actor.animList[1]) & availableColors) == 0) {
                  int type = pickUnusedType(i);
                  Sprite.setAnimation(actor.animList[1], type, 20);
               }

               if (stage == 5) {
                  int anim = variant == 0 ? 7 : (variant == 1 ? 7 : 16);
                  Sprite.setAnimation(actor.leftAnim, anim, 30);
                  addEvent(51);
               } else {
                  SpriteState launcher = actor;

                  // Until the final stage, each other actor with more than one tile is tested
                  // against the launcher's frame rectangle. At most one overlapping tile per actor
                  // per frame is removed, taking the highest index first.
                  for (int other = 0; other < 10; ++other) {
                     SpriteState target;
                     if ((target = actors[other]).visible && target.width != 7 && target.tileW > 1) {
                        int minX = ((target.boundMinX + target.posX) >> 16) - 9;
                        int maxX = ((target.boundMaxX + target.posX) >> 16) + 9;
                        int minY = ((target.boundMinY + target.posY) >> 16) - 9;
                        int maxY = ((target.boundMaxY + target.posY) >> 16) + 9;
                        launcher.leftAnim.animator.getAnimation().getFrameRectTransformed(launcher.leftAnim.animator.getSequence(), launcher.leftAnim.animator.getFrame(), 0, measureBuffer, 0, true);
                        int left = launcher.leftAnim.screenX + measureBuffer[0];
                        int top = launcher.leftAnim.screenY + measureBuffer[1];
                        int right = left + measureBuffer[2];
                        int bottom = top + measureBuffer[3];
                        if (overlaps(left, right, top, bottom, minX, maxX, minY, maxY)) {
                           left -= 9;
                           right += 9;
                           top -= 9;
                           bottom += 9;

                           for (int t = target.tileW - 1; t >= 0; --t) {
                              Bubble tile;
                              if ((tile = target.tiles[t]).screenX >= left && tile.screenX <= right && tile.screenY >= top && tile.screenY <= bottom) {
                                 removeBubble(tile);
                                 dropFloatingBubbles(other);
                                 break;
                              }
                           }
                        }
                     }
                  }
               }

               actor.state = stage;
               // Once lastScore exceeds 9, both extra sprites are hidden, and with sound on,
               // transition is set once from 0 to 1.
               if (lastScore > 9) {
                  Sprite.setVisible(actor.animList[0], false);
                  Sprite.setVisible(actor.animList[1], false);
                  if (soundOn && actor.transition == 0) {
                     actor.transition = 1;
                  }
               }
            } else if (actor.width == 5) {
               int variant = actor.variant;
               // Every 6000 units one fewer is left. The current screenX is captured and a
               // 1000-unit slide starts.
               if (actor.remaining > 0) {
                  actor.counter += BaseCanvas.frameTime;
                  if (actor.counter >= 6000) {
                     actor.counter = 0;
                     --actor.remaining;
                     actor.startX = actor.leftAnim.screenX;
                     actor.transition = 1000;
                  }
               }

               // The resting spot is 38 px per remaining count beyond 20 px off the left edge for
               // variant 2, and off the right edge otherwise.
               int spacing = actor.remaining * 19 << 1;
               int drawX = variant == 2 ? (-20 - spacing) : (BaseCanvas.screenWidth() + 20 + spacing);
               if (actor.transition > 0) {
                  // While transition runs from 1000 down to 0, drawX blends from startX to the
                  // resting spot. At 500 it is halfway.
                  drawX += (actor.startX - drawX) * actor.transition / 1000;
                  actor.transition -= BaseCanvas.frameTime;
               }

               Sprite.setPosition(actor.leftAnim, drawX, 180);
               Sprite sprite1 = actor.leftAnim;
               sprite1.animator.getAnimation().getFrameRect(sprite1.animator.getSequence(), sprite1.animator.getFrame(), 0, measureBuffer, 0);

               int handX = sprite1.screenX + measureBuffer[0];
               int handY = sprite1.screenY + measureBuffer[1];
               // A bubble is released once, when the hand offset has the variant's sign. Setting
               // param to −2 stops repeats.
               if ((actor.param >= 0) && (variant == 2 ? measureBuffer[0] < 0 : measureBuffer[0] > 0)) {
                  spawnFlyingBubble(actor, actor.param);
                  actor.param = -2;
               }

               setSlotPosition(i, handX << 16, handY << 16);
               // In demo mode with sound on, the actor switches once to state 3 and clears its
               // count.
               if (demoMode && soundOn) {
                  if (actor.state != 3) {
                     actor.remaining = 0;
                     Sprite.setAnimation(actor.leftAnim, variant == 2 ? 7 : 15, 30);
                     actor.state = 3;
                  }
               } else {
                  boolean justAppeared = actor.timer == 0;
                  actor.timer += BaseCanvas.frameTime;
                  int pose = actor.state;
                  // Every 5000 units a random pose is chosen. The timer restarts at 1 rather than
                  // 0, so the just-appeared branch does not fire again.
                  if (actor.timer >= 5000) {
                     pose = BaseCanvas.randomRange(0, 3);
                     actor.timer = 1;
                  }

                  // The event matching the callback id set on appearance triggers the pose
                  // animation and sets param to −1.
                  if (removeEvent(variant == 2 ? 69 : 70)) {
                     Sprite.setAnimation(actor.leftAnim, (variant == 2 ? 3 : 11) + pose, 20);
                     actor.param = -1;
                  } else if (justAppeared) {
                     int animBase = variant == 2 ? 0 : 8;
                     Sprite.setAnimation(actor.leftAnim, animBase + actor.state, 30);
                     Sprite.setCallbackId(actor.leftAnim, variant == 2 ? 69 : 70);
                  } else if (pose != actor.state) {
                     Sprite.setAnimation(actor.leftAnim, (variant == 2 ? 3 : 11) + pose, 20);
                  }

                  actor.state = pose;
               }
            } else if (actor.width == 13) {
               // scrollSpeed here is in whole pixels per 1000 units of frameTime.
               actor.posY += (actor.scrollSpeed << 16) * BaseCanvas.frameTime / 1000;
            } else if (actor.width == 9) {
               // Per 100-unit tick, speed is pushed toward angle 0 by half the angle, wrapping
               // above 180°, then damped to 97%. When the angle rounds to 0 and speed is under 1°,
               // the actor is snapped to rest.
               for (actor.timer += BaseCanvas.frameTime; actor.timer > 100; actor.timer -= 100) {
                  if ((BaseCanvas.roundAngle(actor.angle) == 0) && (BaseCanvas.abs(actor.angularSpeed) < BaseCanvas.toFixed(1))) {
                     actor.angle = 0;
                     actor.angularSpeed = 0;
                  }

                  if (actor.angle < BaseCanvas.toFixed(180)) {
                     actor.angularSpeed = (actor.angularSpeed - (actor.angle >> 1)) * 97 / 100;
                  } else {
                     actor.angularSpeed = (actor.angularSpeed + (BaseCanvas.toFixed(360) - actor.angle >> 1)) * 97 / 100;
                  }
               }

               int turn = actor.angularSpeed * BaseCanvas.frameTime / 1000;
               actor.angle += turn;
               int angleIndex = actor.angle / 360;
               int offsetX = -BaseCanvas.sin(angleIndex) * actor.param;
               int offsetY = BaseCanvas.cos(angleIndex) * actor.param;
               setSlotPosition(i, (actor.leftAnim.screenX << 16) + (offsetX << 8), (actor.leftAnim.screenY << 16) + (offsetY << 8));
            } else if (actor.width == 11) {
               SpriteState body = actors[i];
               body.posX += body.velX * BaseCanvas.frameTime / 1000;
               body.posY += body.velY * BaseCanvas.frameTime / 1000;
               body.angle += body.angularSpeed * BaseCanvas.frameTime / 1000;
               // Gravity adds 150 px (9830400 is 150 << 16) of downward speed per 1000 units.
               body.velY += 9830400 * BaseCanvas.frameTime / 1000;
               int dx = (body.posX >> 16) - body.leftAnim.screenX;
               int dy = (body.posY >> 16) - body.leftAnim.screenY;
               int distance = BaseCanvas.sqrt(dx * dx + dy * dy);
               // Beyond length param, the body is pulled back along the unit direction in
               // proportion to the stretch, and turned toward the line's angle.
               body.stretch = distance - body.param;
               if (body.stretch > 0) {
                  int normalX = (dx << 16) / distance;
                  int normalY = (dy << 16) / distance;
                  body.velX -= normalX * body.stretch * 40 / 1000 * BaseCanvas.frameTime;
                  body.velY -= normalY * body.stretch * 40 / 1000 * BaseCanvas.frameTime;
                  int angleDiff = wrappedDiff(BaseCanvas.atan2(dx, dy) - BaseCanvas.angleBase, body.angle / 360);
                  body.angularSpeed += angleDiff * 180 * body.stretch * BaseCanvas.frameTime / 1000;
               }

               // Per 100-unit tick, linear speed keeps 95% and spin keeps 90%.
               for (body.timer += BaseCanvas.frameTime; body.timer > 100; body.timer -= 100) {
                  body.velX = body.velX * 95 / 100;
                  body.velY = body.velY * 95 / 100;
                  body.angularSpeed = body.angularSpeed * 90 / 100;
               }

               clampSpeed(body);
            } else if (actor.width == 12) {
               if (columnsChanged) {
                  columnsChanged = false;
                  buildColumnTops();
               }
            } else if (actor.width == 15) {
               // Falls 76 px per 1000 units, capped at 8.5 px per frame. For example, frameTime
               // 200 would give 15.2 px, so 8.5 is used.
               int fall = BaseCanvas.min(4980736 * BaseCanvas.frameTime / 1000, 557056);
               setSlotPosition(i, actor.posX, actor.posY + fall);
               if (actor.posY >> 16 > barOffset) {
                  updateColumn(i, false);
               }
            }

            // Wraps once into [0, 360°), which only holds if a frame changes the angle by less
            // than a full turn.
            if (actor.angle < 0) {
               actor.angle += BaseCanvas.toFixed(360);
            } else if (actor.angle >= BaseCanvas.toFixed(360)) {
               actor.angle -= BaseCanvas.toFixed(360);
            }

            actor.x = BaseCanvas.sin(actor.angle / 360);
            actor.y = BaseCanvas.cos(actor.angle / 360);
            // The column update also runs when tileW equals clipX, unless difficulty4 is 3.
            if ((actor.tileW > 0) && (actor.tileW == actor.clipX) && (difficulty4 != 3)) {
               updateColumn(i, false);
            }
         }

         // Snapshot for next frame's change checks on tile and clip counts; it runs for every
         // slot, visible or not.
         actor.tileH = actor.tileW;
         actor.clipH = actor.clipW;
      }
   }
}
