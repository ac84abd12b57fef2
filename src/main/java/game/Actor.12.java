/*
 * Runs per-frame behaviour for game actors as small state machines: each update routine reads its
 * current step from stats[0], advances the animation, and then moves, spawns or changes step.
 * Positions are fixed-point values with 8 fractional bits, which is why they are shifted right by
 * 8 before being used as pixel coordinates or passed to constructors. Effect actors (type 13) and
 * projectiles are spawned through GameCanvas.addActor, each with a fresh id from ++nextId. Static
 * fields such as player, player2, phase, grabbedActor and the trigger-area arrays are shared by
 * every actor and read or changed across routines.
 */
package game;

final class Actor {

   static short maxSpeed = 100;
   int direction = 0;
   int posX;
   int posY;
   int energy;
   int cooldown3;
   int originX;
   int flags;
   /**
    * Compared against 33 in countdownSpawn and 21 in updateChase to pick sprite-specific effects
    * and sounds.
    */
   byte spriteIndex = -1;
   short animFrame2;
   short height;
   short bodyRadius;
   byte animIndex = -1;
   boolean dead;
   /**
    * Routines set this to 0 when the actor is done, and hitNearby only hits actors whose value is
    * 3.
    */
   byte state;
   /**
    * Slot meanings depend on which update routine drives the actor, but stats[0] is always the
    * current state-machine step.
    */
   int[] stats;
   short coins;
   /**
    * Set on projectiles spawned by updateBoss and updateBossFight to the actor that fired them.
    */
   Actor owner = null;
   static Actor player;
   static Actor player2;
   private static int[] areaPtrs2 = {100, 60, 100, 100};
   /**
    * Pre-incremented before every spawn, so the first spawned actor gets id 32768.
    */
   static int nextId = 32767;
   private int actionCount = 0;
   private int bounceY = 0;
   private static int alarmTimer;
   /**
    * updateBoss reads it: 42 means the player is holding grabbedActor, 44 keeps the boss holding
    * the player, 45 releases the hold.
    */
   static int phase;
   private static int lastTargetId;
   private static int frameTime;
   private static int preferredDir;
   static int score;
   /**
    * savedX and savedY are copied back into player2's position when the boss grabs the player
    * during phase 42.
    */
   private static int savedX;
   private static int savedY;
   /**
    * Cleared by updateBoss on a grab, which also clears bit 262144 in its flags, the same bit
    * releaseTarget sets and hitNearby tests.
    */
   static Actor grabbedActor;
   // Trigger areas: left, top, right and bottom bounds per area index
   static int[] bufferB = new int[32];
   static int[] bufferC = new int[32];
   static int[] bufferD = new int[32];
   static int[] bufferE = new int[32];
   /**
    * updateScripted step 1 waits until this is 0 or below before starting its sequence.
    */
   private static int cooldown;
   private static int chargeLevel;
   static int angle2;
   static int globalOffset;
   /**
    * Row indices used here match the first stats entry of the projectile being built (6, 8 or 9),
    * and column 0 is passed as its third constructor argument.
    */
   private static int[][] actionTable;
   int bounceCount;

   // Hits every unshielded actor in state 3 that overlaps this actor's box.
   private void hitNearby() {
      // The same bounds array is used for both overlap tests below.
      int[] bounds = this.getPositions();

      for (int i = 0; i < GameCanvas.actors.length; i++) {
         Actor other;
         // Bit 262144 (bit 18) in flags exempts an actor. A hit needs either the other actor's
         // anchor point, raised by its stats[20], inside this box with matching stats[20] and
         // stats[12], or a vertical gap under 5120 (20 pixels) plus overlapping start-point boxes.
         if ((other = GameCanvas.actors[i]) != null
            && other.state == 3
            && (other.flags & 262144) == 0
            && (
               containsPoint(other.posX >> 8, (other.posY >> 8) - other.stats[20], bounds) && other.stats[20] == this.stats[12]
                  || Math.abs(other.posY - this.posY) < 5120 && intersects(other.getStartPoints(), bounds)
            )) {
            other.applyHit(1000, 18, 0);
         }
      }
   }

   /**
    * Drains stats[15] by amount on each call while it is positive. For example, 5 with amount 3
    * goes to 2, then to -1, which is clamped to 0 and triggers step 3, sequence 5 and a final
    * effect.
    */
   private void countdownSpawn(int amount) {
      if (this.stats[15] > 0) {
         // Sprite 33 also spawns an effect 50 pixels to the right on every call that still has
         // some stats[15] left.
         if (this.spriteIndex == 33) {
            GameCanvas.addActor(new Actor((byte) 13, new int[]{13, 20 + this.stats[12], 0}, 22, (this.posX >> 8) + 50,
               (this.posY >> 8) + 1, ++nextId));
         }

         this.stats[15] -= amount;
         if (this.stats[15] <= 0) {
            this.stats[15] = 0;
            this.stats[0] = 3;
            this.setSequence(5);
            GameCanvas.addActor(new Actor((byte) 13, new int[]{0, this.stats[12], 100}, 22, this.posX >> 8, (this.posY >> 8) + 1, ++nextId));
         }
      }
   }

   /**
    * The step cycle is 0 → 2 → 3 → 4 → 0, with 1 and 5 as extra entry points. stats[10] builds up
    * frameDelta and is divided by 1000 before being compared to the wait slots stats[6], stats[5]
    * and stats[7].
    */
   private void updateScripted() {
      this.stats[10] = this.stats[10] + GameCanvas.frameDelta;
      // Sampled before advanceFrame, so the finished checks below refer to the frame shown before
      // this update.
      boolean finished = this.isAnimationFinished();
      this.advanceFrame();
      switch (this.stats[0]) {
         case 0:
            // stats[6] of -1 turns the automatic start off. For example, stats[6] = 3 needs
            // stats[10] to reach 3000.
            if (this.stats[6] != -1 && this.stats[10] / 1000 >= this.stats[6]) {
               this.stats[0] = 2;
               this.setSequence(this.stats[1]);
               this.stats[10] = 0;
            }
            break;
         case 1:
            // This branch does not reset stats[10], so the time already spent in step 1 carries
            // into step 2.
            if (cooldown <= 0 && this.stats[10] / 1000 >= this.stats[5]) {
               this.stats[0] = 2;
               this.setSequence(this.stats[1]);
            }
            break;
         case 2:
            if (finished) {
               this.stats[0] = 3;
               this.setSequence(this.stats[2]);
               this.stats[10] = 0;
            }
            break;
         case 3:
            if (this.stats[10] / 1000 >= this.stats[7]) {
               this.stats[0] = 4;
               this.setSequence(this.stats[3]);
               this.stats[10] = 0;
            }
            break;
         case 4:
            if (finished) {
               this.stats[0] = 0;
            }
            break;
         case 5:
            if (finished) {
               this.stats[0] = 0;
            }
      }
   }

   /**
    * Waits for player2 to enter trigger area stats[5], runs a timed tracking phase, then an attack
    * phase whose outcome depends on the mode in stats[9]: 0 shrinks in place, 1 slides left, 2
    * slides right.
    */
   private void updateChase() {
      this.advanceFrame();
      switch (this.stats[0]) {
         case 0:
            // The area bounds are compared straight against posX and posY, so the buffers hold the
            // same fixed-point units.
            if (player2.posX < bufferB[this.stats[5]]
               || player2.posX > bufferD[this.stats[5]]
               || player2.posY < bufferC[this.stats[5]]
               || player2.posY > bufferE[this.stats[5]]) {
               return;
            }

            this.stats[0] = 1;
            this.setSequence(this.stats[1]);
            // stats[4] is scaled by 1000 so it can be counted down by frameDelta in the same units
            // updateScripted uses.
            this.stats[11] = this.stats[4] * 1000;
            break;
         case 1:
            if (this.stats[11] >= 0) {
               // stats[7] = 1 makes the actor follow player2 vertically, and also horizontally in
               // mode 0.
               if (this.stats[7] == 1) {
                  if (this.stats[9] == 0) {
                     this.posX = player2.posX;
                  }

                  this.posY = player2.posY;
               }

               this.stats[11] = this.stats[11] - GameCanvas.frameDelta;
               // In mode 0 the frame the countdown goes negative only plays the sound and returns,
               // so the attack branch starts on the next frame.
               if (this.stats[11] < 0) {
                  if (this.stats[9] == 0) {
                     GameCanvas.playSound(7);
                     return;
                  }
               }
            } else {
               int[] start = this.getStartPoints();
               int[] hitBox = this.getPositions();
               // Both the top (index 1) and bottom (index 3) of the hit box move down by stats[3],
               // so the box keeps its height while it is offset.
               hitBox[1] += this.stats[3];
               hitBox[3] += this.stats[3];
               // Damage needs both box pairs to overlap and stats[10] equal to 1, so stats[10]
               // works as a switch here, not as a timer.
               if (intersects(player2.getPositions(), hitBox)
                  && intersects(start, player2.getStartPoints())
                  && this.stats[10] == 1) {
                  applyDamage(this.stats[6]);
               }

               if (this.stats[9] == 0) {
                  // Drops 20 per frame. For example, stats[3] = 60 reaches 0 after three frames
                  // and moves on to step 2.
                  this.stats[3] = this.stats[3] - 20;
                  if (this.stats[3] <= 0) {
                     this.stats[3] = 0;
                     this.stats[0] = 2;
                     this.setSequence(this.stats[2]);
                     if (this.spriteIndex != 21) {
                        GameCanvas.playSound(12);
                        return;
                     }
                  }
               } else if (this.stats[9] == 1) {
                  this.posX = this.posX - 5120;
                  // Adding player.posX >> 8 gives the screen x used elsewhere, and the actor is
                  // removed once its right edge goes below 0 or its left edge passes 240.
                  if (start[2] + (player.posX >> 8) < 0) {
                     this.state = 0;
                     return;
                  }
               } else if (this.stats[9] == 2) {
                  this.posX = this.posX + 5120;
                  if (start[0] + (player.posX >> 8) > 240) {
                     this.state = 0;
                     return;
                  }
               }
            }
            break;
         case 2:
            if (this.stats[8] != -1) {
               // Spawns the follow-up effect once: stats[8] is set to -1 right after, and -1 is
               // also the preset that means no effect.
               GameCanvas.addActor(new Actor((byte) 13, new int[]{this.stats[8], this.stats[3], this.stats[6]}, 22, this.posX >> 8,
                  (this.posY >> 8) + 1, ++nextId));
               this.stats[8] = -1;
            }

            if (this.isAnimationFinished()) {
               this.state = 0;
            }
      }
   }

   /**
    * stats[0] is the boss step, stats[8] is the step to resume after the turn-around walk in step
    * 7, and stats[9] counts minions, passes or frames depending on the step. Sequence indices are
    * a base plus direction, so each pose has a left and a right variant.
    */
   private void updateBoss() {
      boolean finished = this.isAnimationFinished();
      this.advanceFrame();
      int[] box;
      switch (this.stats[0]) {
         case 0:
            this.setSequence(7 + this.direction);
            // A focus actor whose stats[2] is 9 sends the boss through a turn-around and then into
            // step 9.
            if (GameCanvas.focusActor != null && GameCanvas.focusActor.stats[2] == 9) {
               this.stats[8] = 9;
               this.stats[0] = 7;
               return;
            }
            break;
         case 1:
            if (this.stats[9] == 0) {
               // A 0 count means a fresh attack, so the boss spawns 8 minions before moving on.
               this.stats[9] = 8;
            }

            this.setSequence(11 + this.direction);
            if (GameCanvas.countDown(10) < 3) {
               // The target is 16128 (63 pixels) beside player2, on the side the boss is facing
               // from.
               this.stats[4] = player2.posX + (this.direction == 1 ? -16128 : 16128);
               this.stats[5] = player2.posY;
               this.computeVelocity();
            }

            // Within 2560 (10 pixels) on both axes the boss snaps to the target, so it cannot
            // overshoot by a fraction of a step.
            if (Math.abs(this.posX - this.stats[4]) <= 2560 && Math.abs(this.posY - this.stats[5]) <= 2560) {
               this.posX = this.stats[4];
               this.posY = this.stats[5];
               this.stats[0] = 2;
            } else {
               this.posX = this.posX + this.stats[6];
               this.posY = this.posY + this.stats[7];
            }
            break;
         case 2:
            this.setSequence(13 + this.direction);
            box = this.getEndPoints();
            // Minions only spawn when the end-point box is valid. Because stats[9] is decremented
            // only here, eight spawns are needed before the boss switches to step 7 with resume
            // step 5.
            if (isValidRect(box)) {
               this.stats[9]--;
               Actor minion;
               GameCanvas.addActor(
                  minion = new Actor(
                     (byte) 18,
                     new int[]{21, 36, 36, (this.posY >> 8) - box[1], 0, -1, 15, 0, 12, 0, 1},
                     21,
                     this.direction == 1 ? box[0] : box[2],
                     this.posY >> 8,
                     ++nextId
                  )
               );
               // The minion is put straight into its active step and sequence, so it skips waiting
               // for a trigger area.
               minion.stats[0] = 1;
               minion.setSequence(minion.stats[1]);
               if (this.stats[9] != 0) {
                  this.stats[4] = player2.posX + (this.direction == 1 ? -16128 : 16128);
                  this.stats[5] = player2.posY;
                  this.computeVelocity();
                  this.stats[0] = 1;
               } else {
                  this.stats[8] = 5;
                  this.stats[0] = 7;
               }
            }
            break;
         case 3:
            if (this.stats[9] == 0) {
               // Two charge passes by default, counted down in step 4.
               this.stats[9] = 2;
            }

            this.setSequence(9 + this.direction);
            this.posY = player2.posY;
            this.stats[0] = 4;
            Actor projectile;
            // The projectile is attached to the main layer before it is added as an actor, and it
            // starts 170 pixels ahead of the boss in the facing direction.
            GameCanvas.attach(
               projectile = new Actor(
                  (byte) 9,
                  new int[]{6, 15, this.direction, 0, 13, player2.posX, player2.posY},
                  actionTable[6][0],
                  (this.posX >> 8) + (this.direction == 1 ? 170 : -170),
                  (this.posY >> 8) + 1,
                  ++nextId
               ),
               GameCanvas.mainLayer
            );
            projectile.owner = this;
            GameCanvas.addActor(projectile);
            break;
         case 4:
            GameCanvas.playSound(6);
            this.setSequence(9 + this.direction);
            // Charges 3328 per frame (13 pixels) until it passes player2. It then turns and
            // resumes step 3 while passes remain, or step 1 after the last one.
            if (this.direction == 1) {
               this.posX = this.posX + 3328;
               if (this.posX > player2.posX) {
                  this.stats[9]--;
                  if (this.stats[9] > 0) {
                     this.stats[8] = 3;
                  } else {
                     this.stats[8] = 1;
                  }

                  this.stats[0] = 7;
               }
            } else {
               this.posX = this.posX - 3328;
               if (this.posX < player2.posX) {
                  this.stats[9]--;
                  if (this.stats[9] > 0) {
                     this.stats[8] = 3;
                  } else {
                     this.stats[8] = 1;
                  }

                  this.stats[0] = 7;
               }
            }
            break;
         case 5:
            this.setSequence(11 + this.direction);
            this.posY = player2.posY;
            this.stats[3] = 20;
            this.stats[0] = 6;
            break;
         case 6:
            this.setSequence(11 + this.direction);
            if (this.direction == 1) {
               this.posX = this.posX + 4352;
               if (this.posX > player2.posX) {
                  this.stats[8] = 3;
                  this.stats[0] = 7;
               }
            } else {
               this.posX = this.posX - 4352;
               if (this.posX < player2.posX) {
                  this.stats[8] = 3;
                  this.stats[0] = 7;
               }
            }

            // Vertical tracking moves in 768 steps (3 pixels) toward player2's y.
            if (this.posY < player2.posY) {
               this.posY += 768;
            }

            if (this.posY > player2.posY) {
               this.posY -= 768;
            }

            box = this.getStartPoints();
            int[] playerBox;
            if (isValidRect(playerBox = player2.getStartPoints())
               && Math.abs(this.posY - player2.posY) < 5120
               && intersects(box, playerBox)) {
               // The grab only happens when the player's left edge lies left of the boss's start
               // box.
               if (playerBox[0] < box[0]) {
                  // Grab the player, releasing whatever the player was holding
                  if (phase == 42) {
                     player2.posX = savedX;
                     player2.posY = savedY;
                     grabbedActor.flags &= -262145;
                     grabbedActor = null;
                  }

                  angle2 = 0;
                  chargeLevel = 0;
                  player2.setFacing(2 + Math.abs(this.direction - 1));
                  player2.setAction2(44);
                  this.stats[0] = 11;
                  this.setSequence(15 + this.direction);
                  this.posY = player2.posY - 256;
                  // box[0] << 8 turns the box's left edge back into fixed point, so the boss is
                  // placed relative to player2 at an offset of 7680 (30 pixels).
                  this.posX = player2.posX + this.posX - (box[0] << 8) + 7680;
               }
            }
            break;
         case 7:
            this.setSequence(7 + this.direction);
            if (this.direction == 1) {
               this.posX += 2560;
            } else {
               this.posX -= 2560;
            }

            box = this.getStartPoints();
            int edge = this.direction == 1 ? box[0] : box[2];
            // Keeps walking until the leading edge passes 394 going right or -154 going left in
            // screen terms.
            if ((this.direction != 1 || edge + (player.posX >> 8) <= 394) && (this.direction != 0 || edge + (player.posX >> 8) >= -154)
               )
             {
               break;
            }

            // Turning resets stats[3] to 115 and enters the queued step. When the queued step is
            // 1, the approach target is recomputed for the new direction.
            this.direction = 1 - this.direction;
            this.stats[3] = 115;
            this.stats[0] = this.stats[8];
            if (this.stats[8] == 1) {
               this.stats[4] = player2.posX + (this.direction == 1 ? -16128 : 16128);
               this.stats[5] = player2.posY;
               this.computeVelocity();
            }

            // stats[0] has already been set to 7 here, so a queued 7 makes the boss cross once
            // more and then enter step 9 at the next turn.
            if (this.stats[8] == 7) {
               this.stats[8] = 9;
            }
            break;
         case 8:
            this.setSequence(7 + this.direction);
            // Fades stats[3] by 15 per frame. Once it reaches 0, an effect spawns every frame at a
            // countDown(50) offset until the animation finishes and the boss is removed.
            this.stats[3] = this.stats[3] - 15;
            if (this.stats[3] <= 0) {
               GameCanvas.addActor(
                  new Actor((byte) 13, new int[]{11, 0, 0}, 22, (this.posX >> 8) + GameCanvas.countDown(50), (this.posY >> 8) + 1, ++nextId)
               );
               this.stats[3] = 0;
               if (finished) {
                  this.state = 0;
                  GameCanvas.onBossDefeated();
               }
            }
            break;
         case 9:
            this.setSequence(11 + this.direction);
            // Keeps stepping inward while the screen-adjusted x is outside 0 to 61440, then holds
            // for 48 frames before going to step 1.
            if (this.direction == 0 && this.posX + player.posX > 61440) {
               this.posX = this.posX - 2560;
               break;
            }

            if (this.direction == 1 && this.posX + player.posX < 0) {
               this.posX = this.posX + 2560;
               break;
            }

            if (this.stats[9] == 0) {
               this.stats[9] = 48;
            }

            this.stats[9]--;
            if (this.stats[9] == 0) {
               this.stats[0] = 1;
            }
            break;
         case 10:
            this.setSequence(7 + this.direction);
            if (this.direction == 0 && this.posX + player.posX > 61440) {
               this.posX = this.posX - 2560;
               break;
            }

            if (this.direction == 1 && this.posX + player.posX < 0) {
               this.posX = this.posX + 2560;
               break;
            }

            if (this.stats[9] == 0) {
               this.stats[9] = 48;
            }

            this.stats[9]--;
            if (this.stats[9] == 0) {
               // After the 48-frame hold this step queues step 7 twice, which through the rule in
               // step 7 leads on to step 9.
               this.stats[8] = 7;
               this.stats[0] = 7;
            }
            break;
         case 11:
            // The boss holds the player while phase is 44 and returns to the dive step when phase
            // becomes 45. Any other phase makes it deal 200 damage to itself and push away.
            if (phase == 44) {
               break;
            }

            if (phase == 45) {
               this.stats[0] = 6;
               break;
            }

            this.stats[9] = 8;
            this.stats[0] = 12;
            this.fireBullets(200, this.posX >> 8, this.posY >> 8);
            break;
         case 12:
            // Moves right 4352 per frame for 8 frames, then waits 32 frames in step 13.
            this.posX = this.posX + 4352;
            this.stats[9]--;
            if (this.stats[9] == 0) {
               this.stats[9] = 32;
               this.stats[0] = 13;
            }
            break;
         case 13:
            if (this.stats[9] > 0) {
               this.stats[9]--;
               break;
            }

            // Raises stats[3] by 5 per frame. Starting from 20 as set in step 5, it takes 20
            // frames to pass 115 and turn around.
            this.stats[3] = this.stats[3] + 5;
            if (this.stats[3] > 115) {
               this.stats[8] = 3;
               this.stats[0] = 7;
            }
      }
   }

   // Fixed-point velocity (stats[6], stats[7]) towards the target at (stats[4], stats[5]).
   private void computeVelocity() {
      // The shift binds more loosely than the subtraction, so this is the x distance in whole
      // pixels. A zero distance takes the purely vertical branch and avoids dividing by zero.
      if (this.stats[4] - this.posX >> 8 != 0) {
         int dx = this.stats[4] - this.posX >> 8;
         // dy is fixed point and dx is in pixels, so slope is the absolute dy/dx ratio with 8
         // fractional bits. A 45-degree line gives 256.
         int slope = Math.abs((this.stats[5] - this.posY) / dx);
         // Taking GameCanvas.sqrt as a square root, the overall speed is 2560. For example, slope
         // 0 gives 655360 / 256 = 2560, and slope 256 gives 655360 / 362 = 1810 on each axis.
         this.stats[6] = (int)(655360L / GameCanvas.sqrt(slope * slope + 65536));
         if (this.stats[4] - this.posX < 0) {
            this.stats[6] = -this.stats[6];
         }

         this.stats[7] = Math.abs(this.stats[6] * slope >> 8);
         if (this.stats[5] - this.posY < 0) {
            this.stats[7] = -this.stats[7];
         }
      } else {
         this.stats[6] = 0;
         this.stats[7] = 2560;
         if (this.stats[5] - this.posY < 0) {
            this.stats[7] = -this.stats[7];
         }
      }
   }

   /**
    * Damages this actor: it spawns a hit effect at (hitX, hitY) and subtracts damage from
    * stats[1]. Only a value below zero starts step 8, so exactly 0 survives. Zero or negative
    * damage does nothing.
    */
   private void fireBullets(int damage, int hitX, int hitY) {
      if (damage > 0) {
         GameCanvas.addActor(
            new Actor((byte) 13, new int[]{0, (this.posY >> 8) + 1 - hitY, 0}, 22, hitX, (this.posY >> 8) + 1, ++nextId)
         );
         this.stats[1] = this.stats[1] - damage;
         if (this.stats[1] < 0) {
            this.stats[0] = 8;
         }
      }
   }

   /**
    * Step 1 fires event stats[1], deactivates this actor, and, unless stats[4] is -1, sets bit
    * 262144 on that trigger actor, which hitNearby then skips.
    */
   private void releaseTarget() {
      this.advanceFrame();
      switch (this.stats[0]) {
         case 0:
            break;
         case 1:
            GameCanvas.triggerEvent(this.stats[1], false);
            this.state = 0;
            if (this.stats[4] != -1) {
               GameCanvas.triggerActors[this.stats[4]].flags |= 262144;
            }
      }
   }

   /**
    * stats[5] builds up frameDelta, which is divided by 1000 before comparing with the wait slots
    * stats[2] and stats[3]. Step 2 resets it on finishing but step 1 does not.
    */
   private void updatePatrol() {
      this.stats[5] = this.stats[5] + GameCanvas.frameDelta;
      boolean finished = this.isAnimationFinished();
      this.advanceFrame();
      switch (this.stats[0]) {
         case 0:
            this.setSequence(6);
            break;
         case 1:
            if (this.stats[5] / 1000 >= this.stats[2]) {
               this.stats[0] = 2;
               this.setSequence(this.stats[1]);
               // Direction is taken from the same slot as the sequence, so the following walk
               // sequence 6 + direction matches the chosen side.
               this.direction = this.stats[1];
            }
            break;
         case 2:
            if (finished) {
               this.stats[0] = 3;
               this.setSequence(6 + this.direction);
               this.stats[5] = 0;
            }
            break;
         case 3:
            int screenX;
            // player.posX is added before the shift to get a screen x. Leaving the 0 to 240 range
            // drops the actor back to step 0.
            if ((screenX = player.posX + this.posX >> 8) > 0 && screenX < 240) {
               if (this.stats[5] / 1000 >= this.stats[3]) {
                  this.stats[0] = 2;
                  this.setSequence(this.stats[1]);
               }
            } else {
               this.stats[0] = 0;
            }
            break;
         case 4:
            if (finished) {
               this.stats[0] = 2;
               this.setSequence(this.stats[1]);
            }
            break;
         case 5:
            if (finished) {
               this.stats[0] = 2;
               this.setSequence(this.stats[1]);
            }
      }
   }

   /**
    * The cycle is intro 0 → wait 9 → 1 → 3 → 2 → 4 → 5 → 6 → 7, and step 7 goes back to 1 or
    * repeats 6. Sound 29 is played every frame except in death step 8, where it is stopped.
    */
   private void updateBossFight() {
      boolean finished = this.isAnimationFinished();
      this.advanceFrame();
      if (this.stats[0] != 8) {
         GameCanvas.playSound(29);
      } else {
         GameCanvas.stopSound(29);
      }

      switch (this.stats[0]) {
         case 0:
            if (finished && !GameCanvas.isBusy()) {
               // Starts a 50-frame wait, counted down in step 9.
               this.stats[5] = 50;
               this.stats[0] = 9;
            }
            break;
         default:
            break;
         case 1:
            this.scrollAndCull();
            if (finished) {
               this.stats[0] = 3;
               this.setSequence(2);
               Actor lowShot;
               (lowShot = new Actor(
                     (byte) 9,
                     new int[]{8, 1, this.direction, 0, 1, this.posX - 30720 - 25600, this.posY + 256},
                     actionTable[8][0],
                     (this.posX >> 8) + (this.direction == 1 ? 120 : -120),
                     (this.posY >> 8) + 1,
                     ++nextId
                  ))
                  .flags &= -131073;
               GameCanvas.attach(lowShot, GameCanvas.mainLayer);
               lowShot.owner = this;
               GameCanvas.addActor(lowShot);
            }
            break;
         case 2:
            this.scrollAndCull();
            if (finished) {
               this.stats[0] = 4;
               this.setSequence(1);
               Actor highShot;
               (highShot = new Actor(
                     (byte) 9,
                     new int[]{9, 1, this.direction, 0, 1, this.posX - 30720 - 25600, this.posY + 256 + 12800},
                     actionTable[9][0],
                     (this.posX >> 8) + (this.direction == 1 ? 120 : -120),
                     (this.posY >> 8) + 1 + 50,
                     ++nextId
                  ))
                  .flags &= -131073;
               GameCanvas.attach(highShot, GameCanvas.mainLayer);
               highShot.owner = this;
               GameCanvas.addActor(highShot);
            }
            break;
         case 3:
            this.scrollAndCull();
            if (finished) {
               this.stats[0] = 2;
               this.setSequence(3);
            }
            break;
         case 4:
            this.scrollAndCull();
            if (finished) {
               this.stats[0] = 5;
               this.setSequence(4);
               // Four extra strike rounds, so step 6 runs five animation cycles before step 7.
               this.stats[5] = 4;
            }
            break;
         case 5:
            if (finished) {
               this.stats[0] = 6;
               this.setSequence(6);
            }
            break;
         case 6:
            // A strike is dropped at player2's position on every frame that bodyRadius differs
            // from height and the end-point box is valid.
            if (this.bodyRadius != this.height && isValidRect(this.getEndPoints())) {
               Actor strike;
               GameCanvas.addActor(
                  strike = new Actor(
                     (byte) 18,
                     new int[]{21, 36, 36, 300, 0, -1, 10, 0, 12, 0, 1},
                     21,
                     player2.posX >> 8,
                     player2.posY >> 8,
                     ++nextId
                  )
               );
               strike.stats[0] = 1;
               strike.setSequence(strike.stats[1]);
            }

            if (finished) {
               if (this.stats[5] > 0) {
                  this.stats[5] = this.stats[5] - 1;
               } else {
                  this.stats[0] = 7;
                  this.setSequence(5);
               }
            }
            break;
         case 7:
            if (finished) {
               this.stats[0] = 1;
               this.setSequence(3);
               // Below x 61440 the boss goes back to strikes instead of the shot cycle.
               if (this.posX < 61440) {
                  this.stats[0] = 6;
                  this.setSequence(6);
               }
            }
            break;
         case 8:
            // stats[5] starts at 100 from fireSpread, so effects spawn at 100, 90, 80, 70, 60 and
            // 50, then every frame below 50, until the countdown ends and the animation finishes.
            if (this.stats[5] < 50 || this.stats[5] % 10 == 0) {
               GameCanvas.addActor(
                  new Actor((byte) 13, new int[]{11, 0, 100}, 22, (this.posX >> 8) + GameCanvas.countDown(100), (this.posY >> 8) + 1, ++nextId)
               );
            }

            if (this.stats[5] > 0) {
               this.stats[5] = this.stats[5] - 1;
            } else if (finished) {
               this.state = 0;
               GameCanvas.onBossDefeated();
            }
            break;
         case 9:
            if (this.stats[5] > 0) {
               this.stats[5] = this.stats[5] - 1;
            } else {
               this.stats[0] = 1;
               this.setSequence(3);
            }
      }
   }

   /**
    * Damages this actor only while stats[1] is positive. Reaching 0 or below (unlike the strict
    * check in fireBullets) starts death step 8 with a 100-frame countdown.
    */
   private void fireSpread(int damage, int hitX, int hitY) {
      if (this.stats[1] > 0) {
         GameCanvas.addActor(
            new Actor((byte) 13, new int[]{13, (this.posY >> 8) + 1 - hitY, 0}, 22, hitX, (this.posY >> 8) + 1, ++nextId)
         );
         this.stats[1] = this.stats[1] - damage;
         if (this.stats[1] <= 0) {
            this.stats[5] = 100;
            this.stats[0] = 8;
            this.setSequence(7);
            // Measure the widest line and total height of the wrapped text
            GameCanvas.font.setStyle(2);
            short[] lines;
            // Index 0 of the returned array holds the line count, and each line's width is read
            // from index lineIndex * 2 + 2 below.
            short lineCount = (lines = GameCanvas.font.wrapText(GameCanvas.getString(this.stats[2]), 192))[0];
            this.stats[3] = 0;

            for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
               if (lines[lineIndex * 2 + 2] > this.stats[3]) {
                  this.stats[3] = lines[lineIndex * 2 + 2];
               }
            }

            // For example, 3 lines give 3 line heights plus 2 gaps, so the gaps only fall between
            // lines.
            this.stats[4] = lineCount * GameCanvas.font.getLineHeight() + (lineCount - 1) * GameCanvas.font.getLineGap();
         }
      }
   }
}
