/*
 * Draws one game object according to its state code, using per-object fields (position, origin,
 * sprite and animation indices, flags and a per-state stats array) together with static shared
 * values. Screen positions are built by adding the static player's position to the object's own,
 * subtracting the origin where used, and dropping the low 8 bits with a right shift;
 * GameCanvas.cameraOffsetY is then added to y. Because the shift binds looser than + and -, the
 * whole sum is shifted, not just the last term. Some states also change shared state as they draw:
 * bar fill, palette cycling, animation frames, focusActor, and this object's posX and drift
 * offsets.
 */
package game;

import javax.microedition.lcdui.Graphics;

final class Actor {
  private static int[] presetValues = {100, 60, 100, 100};
  static short startValue = 100;
  boolean visible = false;
  byte spriteIndex = -1;
  byte animIndex = -1;
  short animFrame2;
  byte state;
  /**
   * While positive, draw returns at once, even for visible objects.
   */
  private byte hideCount;
  short height;
  /**
   * Passed to setPalette on this object's sprite before every state-specific draw.
   */
  private byte damage; // palette
  /**
   * Per-object values whose meaning depends on state; draw reads different slots in each case,
   * such as a lift in pixels, a sub-mode in stats[0] or an index into the shared rectangle
   * buffers.
   */
  int[] stats;
  short bodyRadius;
  private short attackPower;
  short coins;
  int posX;
  int posY;
  int originX;
  int originY;
  int direction = 0;
  int cooldown3;
  int energy;
  static Sprite[] frames;
  /**
   * Bit 0x40000 suppresses drawing entirely; many branches clear bit 0x10000 before passing flags
   * to the sprite, while states 3 (other sub-modes), 13, 15 and 26 pass them unchanged.
   */
  int flags;
  Actor target = null;
  /**
   * Its posX/posY are added to every object's position to get screen coordinates, so it acts as
   * the shared scroll offset.
   */
  static Actor player;
  static Actor player2;
  static Actor activeEffect;
  /**
   * bufferB..bufferE are parallel arrays: entry i describes one rectangle with B/C as minimum x/y
   * and D/E as maximum x/y, read by states 5 and 6.
   */
  static int[] bufferB = new int[32];
  static int[] bufferC = new int[32];
  static int[] bufferD = new int[32];
  static int[] bufferE = new int[32];
  /**
   * actionCount and bounceY hold the pixel drift for state 3 sub-modes 19 and 20; all other
   * state-3 draws reset them to zero.
   */
  private int actionCount = 0;
  private int bounceY = 0;
  static int phase;
  /**
   * Charge-bar progress, 0 to 100; each state-2 draw while the bar is shown adds one until 100.
   */
  private static int barFill;
  private static int[] scratch;
  /**
   * Cycled by states 15 and 21; taken modulo 3 to pick one of three frames.
   */
  private static int paletteIndex;

  /**
   * Renders an actor onto the rendering context, choosing the drawing logic by the actor's
   * state. Nothing is drawn while the actor is invisible or hidden.
   * 
   * @param g The graphics context to draw with
   */
  final void draw(final Graphics g) {
    // The three early exits run before any palette or animation change, so hidden objects leave
    // their sprite untouched.
    if (!visible) {
      return;
    }
    if (hideCount > 0) {
      return;
    }
    if ((flags & 0x40000) != 0) {
      return;
    }
    // An index of -1 means no sprite is attached; otherwise palette and animation are applied here
    // once for whichever branch draws next.
    if (spriteIndex != -1) {
      frames[spriteIndex].setPalette(damage);
      frames[spriteIndex].setAnim(animIndex);
    }

    final Graphics gfx = g;
    final Actor self = this;

    switch (state) {

      // Example: posX 0x1200, player.posX 0x300, originX 0x100 gives (0x1400) >> 8 = 20 pixels.
      // Nothing is drawn when stats[0] is 0 or 2.
      case 26: {
        final int absX = posX + player.posX - self.originX >> 8;
        final int absY = (self.posY + player.posY - self.originY >> 8) + GameCanvas.cameraOffsetY;
        if (self.stats[0] != 2 && self.stats[0] != 0) {
          frames[self.spriteIndex].draw(gfx, self.animFrame2, self.height, absX, absY, self.flags);
        }

        return;
      }

      case 27: {
        // The rider is drawn first so the sprite lands on top; the sprite is raised by stats[7]
        // pixels.
        drawRider(gfx);
        final int tmpx44 = self.posX + player.posX - self.originX >> 8;
        final int tmpy44 = (self.posY + player.posY - self.originY >> 8) + GameCanvas.cameraOffsetY
            - self.stats[7];
        frames[self.spriteIndex].draw(gfx, self.animFrame2, self.height, tmpx44, tmpy44,
            self.flags & ~0x10000);

        return;
      }

      case 2: {
        boolean flag = true;
        // With a target present, this reads as (target in state 15 with stats[2] -1) or
        // (phase 30 and target's stats[0] is 4).
        if (target != null && (self.target.state == 15 && self.target.stats[2] == -1 || phase == 30
            && self.target.stats[0] == 4)) {
          flag = false;
        }
        // phase 30 skips the rider but still draws the sprite and, if active, the bar.
        if (flag) {
          if (phase != 30) {
            self.drawRider(gfx);
          }
          self.drawSprite(gfx);

          // charge bar, shown while the boss's stats[2] is 9
          if (GameCanvas.boss != null && GameCanvas.boss.stats[2] == 9) {
            if (barFill < 100) {
              barFill++;
            }
            // The bar frame sits 10 px left of and 90 px above the object. Example: barFill 50
            // gives a 20*50/100 = 10 px wide, 8 px tall red fill, with 8 px edge lines inset by
            // one pixel above and below.
            final int tmpx65 = (player.posX + self.posX >> 8) - 10;
            final int tmpy65 = (player.posY + self.posY >> 8) - 90 + GameCanvas.cameraOffsetY;
            frames[8].draw(gfx, 7, tmpx65, tmpy65, 0);
            gfx.setColor(0xFFA200);
            gfx.fillRect(tmpx65 + 3, tmpy65 + 2, 20 * barFill / 100 - 2, 1);
            gfx.setColor(0xFF0000);
            gfx.fillRect(tmpx65 + 2, tmpy65 + 3, 20 * barFill / 100, 8);
            gfx.setColor(0xB61200);
            gfx.fillRect(tmpx65 + 3, tmpy65 + 11, 20 * barFill / 100 - 2, 1);
          }
        }

        return;
      }

      case 16: {
        // Only stats[0] values other than 0 and 1 are drawn.
        if ((stats[0] != 0) && (self.stats[0] != 1)) {
          if (self.stats[0] == 0) {
            return;
          }
          self.drawWithCamera(gfx);
        }

        return;
      }

      case 24: {
        drawWithCamera(gfx);
        // Sub-mode 8 adds a selection overlay whose arguments come from stats[2], stats[3] and
        // stats[4].
        if (self.stats[0] == 8) {
          self.drawSelection(gfx, self.stats[2], self.stats[3], self.stats[4]);
        }

        return;
      }

      case 10: {
        // stats[0] chooses the drawing; values not listed here draw nothing.
        switch (self.stats[0]) {
          case 0:
            self.drawWithCamera(gfx);

            return;

          case 6: {
            // Sub-mode 6 raises the sprite by stats[6] and clears bit 0x10000.
            frames[self.spriteIndex].draw(gfx, self.animFrame2, self.height,
                posX + player.posX - self.originX >> 8,
                (self.posY + player.posY - self.originY >> 8) + GameCanvas.cameraOffsetY
                    - self.stats[6],
                self.flags & ~0x10000);

            return;
          }

          case 1:
          case 2:
          case 3:
          case 5: {
            final int[] tmpBar = self.getPositions();
            int tmpx43 = self.posX;
            int tmpy43 = self.posY;
            final int tmpx44 = posX + player.posX - self.originX >> 8;
            final int tmpy44 = (self.posY + player.posY - self.originY >> 8) + GameCanvas.cameraOffsetY
                - self.stats[6];
            // computeHitBox returns flat x,y pairs; the loop scans the even slots for the widest x
            // span. Example: [5,0, 12,3, 2,7] gives min 2 and max 12, so a frame 10 wide.
            final int[] tmpminmax = self.computeHitBox(tmpx43, tmpy43);
            int tmpxMin = tmpminmax[0];
            int tmpxMax = tmpminmax[0];
            for (int tmp47 = 0; tmp47 < tmpminmax.length / 2; tmp47++) {
              if (tmpminmax[tmp47 * 2] < tmpxMin) {
                tmpxMin = tmpminmax[tmp47 * 2];
              }
              if (tmpminmax[tmp47 * 2] > tmpxMax) {
                tmpxMax = tmpminmax[tmp47 * 2];
              }
            }
            self.drawFrame(tmpxMin, tmpBar[1] + self.stats[6], tmpxMax - tmpxMin,
                tmpBar[3] - tmpBar[1]);

            // Sub-mode 3 also draws an icon at every hit-box point, alternating frames 16 and 17
            // with frameCounter parity; the last argument is 0 while stats[10] is positive and 1
            // otherwise.
            if (self.stats[0] == 3) {
              tmpx43 = self.posX;
              tmpy43 = self.posY;
              final int[] tmp50 = self.computeHitBox(tmpx43, tmpy43);
              for (int tmp53 = 0; tmp53 < tmp50.length / 2; tmp53++) {
                frames[22].drawIcon(16 + GameCanvas.frameCounter % 2,
                    tmp50[tmp53 * 2] + (player.posX >> 8), tmp50[tmp53 * 2 + 1]
                        + (player.posY >> 8), self.stats[10] > 0 ? 0 : 1);
              }
            }

            // The sprite is drawn with offset frame stats[5], shifted by stats[8]/stats[9], with
            // stats[7] as the extra parameter.
            frames[self.spriteIndex].drawWithOffset(self.stats[5], tmpx44 + self.stats[8],
                tmpy44 + self.stats[9], tmpx44, tmpy44, self.stats[7], self.flags);
          }
        }

        return;
      }

      case 29:
        if (self.stats[0] == 1) {
          // x is clamped to at least half the name's width. Example: name width 40 and x 5 give x
          // 20.
          final int tmpx38 = self.posX + player.posX >> 8;
          final int tmpy38 = (self.posY + player.posY >> 8) + GameCanvas.cameraOffsetY;
          final int tmpMinus38 = GameCanvas.font.stringWidth(GameCanvas.nameOf(self.stats[2])) >> 1;
          final int tmpxa38 = tmpx38 < tmpMinus38 ? tmpMinus38 : tmpx38;

          // Non-negative values get style 4 and a leading "+"; negative values get style 1 and
          // keep their own minus sign.
          if (self.stats[1] >= 0) {
            GameCanvas.font.setStyle(4);
          } else {
            GameCanvas.font.setStyle(1);
          }
          GameCanvas.font.drawString((self.stats[1] >= 0 ? "+" : "") + self.stats[1], tmpxa38,
              tmpy38 - 70, 33);
          GameCanvas.font.drawString(GameCanvas.nameOf(self.stats[2]), tmpxa38, tmpy38 - 85, 33);
        }

        return;

      case 7: {
        // The incoming clip is saved so it can be restored after drawing the other object inside
        // this one's window.
        final int oX = gfx.getClipX();
        final int oY = gfx.getClipY();
        final int oW = gfx.getClipWidth();
        final int oH = gfx.getClipHeight();
        final int tmpx38 = self.posX + player.posX >> 8;
        final int tmpy38 = (self.posY + player.posY >> 8) + GameCanvas.cameraOffsetY;
        int tmpClipX = tmpx38;
        int tmpClipY = tmpy38;
        int tmpClipW = self.stats[1];
        int tmpClipH = self.stats[2];

        // The window is stats[1] by stats[2] pixels; parts left of x 0 or above cameraOffsetY are
        // trimmed. Both trims return before setClip, so the saved clip is never altered when
        // nothing is visible.
        if (tmpx38 < 0) {
          tmpClipW -= (0 - tmpx38);
          tmpClipX = 0;
          if (tmpClipW <= 0) {
            return;
          }
        }

        if (tmpy38 < GameCanvas.cameraOffsetY) {
          tmpClipH -= (GameCanvas.cameraOffsetY - tmpy38);
          tmpClipY = GameCanvas.cameraOffsetY;
          if (tmpClipH <= 0) {
            return;
          }
        }

        gfx.setClip(tmpClipX, tmpClipY, tmpClipW, tmpClipH);
        int tmpId = -1;
        // Picks the first enemy whose coins value equals stats[0]; with no match only the clip is
        // set and restored.
        for (int tmpf = 0; tmpf < GameCanvas.enemyCount; tmpf++) {
          if (GameCanvas.enemies[tmpf].coins == self.stats[0]) {
            tmpId = tmpf;

            break;
          }
        }

        if (tmpId != -1) {
          // The enemy's posX is moved by four fifths of player.posX for this draw only and
          // restored afterwards; advanceFrame still advances its animation for real.
          final int tmp50 = GameCanvas.enemies[tmpId].posX;
          GameCanvas.enemies[tmpId].posX -= (player.posX << 2) / 5;
          GameCanvas.enemies[tmpId].advanceFrame();
          final int[] tmpBar = new int[4];
          frames[GameCanvas.enemies[tmpId].spriteIndex].getBounds(tmpBar, 0, 0, 0, 0);
          // The two loops move the enemy by whole sprite widths until its bounds cover self.posX.
          // Example: bounds 0..64 px step by 64 << 8 = 0x4000.
          while (GameCanvas.enemies[tmpId].posX + (tmpBar[0] << 8) > self.posX) {
            GameCanvas.enemies[tmpId].posX -= (tmpBar[2] - tmpBar[0]) << 8;
          }
          while (GameCanvas.enemies[tmpId].posX + (tmpBar[2] << 8) < self.posX) {
            GameCanvas.enemies[tmpId].posX += (tmpBar[2] - tmpBar[0]) << 8;
          }
          GameCanvas.enemies[tmpId].drawWithCamera(gfx);
          // If the first copy ends before the window's right edge (self.posX plus stats[1]
          // pixels), a second copy one width further right fills the gap.
          if (GameCanvas.enemies[tmpId].posX + (tmpBar[2] << 8) < self.posX + (self.stats[1] << 8)) {
            GameCanvas.enemies[tmpId].posX += (tmpBar[2] - tmpBar[0]) << 8;
            GameCanvas.enemies[tmpId].drawWithCamera(gfx);
          }
          GameCanvas.enemies[tmpId].posX = tmp50;
        }

        gfx.setClip(oX, oY, oW, oH);

        return;
      }

      case 6:
        switch (stats[0]) {

          case 2:
            // Only sub-mode 2 with stats[21] not -1 draws; stats[22] optionally names a buffer
            // rectangle to clip to, shifted by the player offset.
            if (self.stats[21] != -1) {
              final int tmpclip_x = gfx.getClipX();
              final int tmpclip_y = gfx.getClipY();
              final int tmpclip_w = gfx.getClipWidth();
              final int tmpclip_h = gfx.getClipHeight();
              if (self.stats[22] != -1) {
                gfx.setClip(player.posX + bufferB[self.stats[22]] >> 8, player.posY
                    + bufferC[self.stats[22]] >> 8, bufferD[self.stats[22]] - bufferB[self.stats[22]]
                    >> 8, bufferE[self.stats[22]] - bufferC[self.stats[22]] >> 8);
              }

              final int tmpx43 = self.posX + player.posX - self.originX >> 8;
              final int tmpy43 = (self.posY + player.posY - self.originY >> 8)
                  + GameCanvas.cameraOffsetY - self.stats[23];
              frames[self.spriteIndex].draw(gfx, self.animFrame2, self.height, tmpx43, tmpy43,
                  self.flags & ~0x10000);
              // The clip is restored only when it was changed above.
              if (self.stats[22] != -1) {
                gfx.setClip(tmpclip_x, tmpclip_y, tmpclip_w, tmpclip_h);
              }
            }

            return;

          default:
            return;
        }

      case 21: {
        final int tmpx43 = posX + player.posX - self.originX >> 8;
        final int tmpy43 = (self.posY + player.posY - self.originY >> 8) + GameCanvas.cameraOffsetY
            - self.stats[3];
        // Palette 7 is set for the current stage before the effect frame is drawn.
        GameCanvas.palettes[7].setPalette(GameCanvas.paletteOffsets[GameCanvas.stage]);
        // At difficulty 6 paletteIndex stops advancing, so the effect frame stays fixed; otherwise
        // it cycles 0, 1, 2 once per draw.
        if (GameCanvas.difficulty != 6) {
          paletteIndex++;
        }
        // Adding stats[3] back draws the effect at the unraised position beneath the sprite, which
        // is raised by stats[3].
        frames[7].draw(0 + self.direction, paletteIndex % 3, tmpx43, tmpy43 + self.stats[3], 0);
        frames[self.spriteIndex].draw(gfx, self.animFrame2, self.height, tmpx43, tmpy43,
            self.flags & ~0x10000);

        return;
      }

      case 5:
        // Hidden while GameCanvas.frozen is non-zero, or when stats[0] names a buffer rectangle
        // and player2 lies outside it; edges count as inside and -1 skips the region test.
        if ((GameCanvas.frozen != 0)
            || ((self.stats[0] != -1) && ((player2.posX < bufferB[self.stats[0]])
                || (player2.posX > bufferD[self.stats[0]]) || (player2.posY < bufferC[self.stats[0]]) || (player2.posY > bufferE[self.stats[0]])))) {
          return;
        }
        self.drawWithCamera(gfx);

        return;

      case 4: {
        // State 4 ignores the origin and raises the sprite by stats[2].
        final int absX = posX + player.posX >> 8;
        final int absY = (self.posY + player.posY >> 8) + GameCanvas.cameraOffsetY - self.stats[2];
        frames[self.spriteIndex].draw(gfx, self.animFrame2, self.height, absX, absY, self.flags
            & ~0x10000);

        return;
      }

      case 9: {
        final int absX = posX + player.posX - self.originX >> 8;
        final int absY = (self.posY + player.posY - self.originY >> 8) + GameCanvas.cameraOffsetY
            - self.stats[3];
        frames[self.spriteIndex].draw(gfx, self.animFrame2, self.height, absX, absY, self.flags
            & ~0x10000);

        return;
      }

      case 8: {
        // posX is rewritten on every draw: stats[2] plus a third of player.posX, and only when
        // that is negative. Example: stats[2] 0x1000 and player.posX -0x900 give 0xD00.
        posX = self.stats[2] + (player.posX > 0 ? 0 : player.posX) / 3;
        // Sub-mode -1 draws the still frame stats[1]; otherwise the animation advances one step
        // per draw.
        if (self.stats[0] == -1) {
          frames[self.spriteIndex].draw(gfx, self.stats[1], self.posX + player.posX >> 8,
              (self.posY + player.posY >> 8) + GameCanvas.cameraOffsetY, 0);
        } else {
          self.advanceFrame();
          self.drawWithCamera(gfx);
        }

        return;
      }

      case 3: {
        int tmpx43 = posX + player.posX - self.originX >> 8;
        int tmpy43 = (self.posY + player.posY - self.originY >> 8) + GameCanvas.cameraOffsetY;
        // Sub-modes 19 and 20 raise the sprite by 1000 plus stats[20] and drift it 24 px per draw,
        // rightwards when direction is 1. It is drawn through Sprite.anchor rather than gfx.
        if ((self.stats[0] == 19) || (self.stats[0] == 20)) {
          tmpy43 -= 1000 + self.stats[20];
          self.actionCount += self.direction == 1 ? 24 : -24;
          // For 19 the upward bounce per draw is 16/(height+1) below height 4 and 16/(height+4)
          // otherwise. Example: height 2 gives 5, height 4 gives 2, height 13 gives 0.
          if (self.stats[0] == 19) {
            self.bounceY -= 16 / (self.height < 4 ? self.height + 1 : self.height + 4);
          }
          frames[self.spriteIndex].draw(Sprite.anchor, self.animFrame2, self.height,
              tmpx43 + self.actionCount, tmpy43 + self.bounceY, self.flags & ~0x10000);

          return;
        }
        // Resetting here makes the next 19/20 run start again from no drift.
        self.actionCount = 0;
        self.bounceY = 0;
        // stats[1] of 3 makes this object GameCanvas.focusActor each time it is drawn.
        if (self.stats[1] == 3) {
          GameCanvas.focusActor = self;
        }
        self.drawRider(gfx);
        self.drawSprite(gfx);

        return;
      }

      // States 12, 14, 17, 19, 20, 22, 28, 30, 31 and 1 only call drawWithCamera.
      case 12:
        drawWithCamera(gfx);

        return;

      case 23:
        // Draws unless stats[0] is 0 or 1, raised by stats[4].
        if ((stats[0] != 1) && (self.stats[0] != 0)) {
          final int tmpx43 = self.posX + player.posX - self.originX >> 8;
          final int tmpy43 = (self.posY + player.posY - self.originY >> 8)
              + GameCanvas.cameraOffsetY - self.stats[4];
          frames[self.spriteIndex].draw(gfx, self.animFrame2, self.height, tmpx43, tmpy43,
              self.flags & ~0x10000);
        }

        return;

      case 15: {
        final int tmpx43 = posX + player.posX - self.originX >> 8;
        final int tmpy43 = (self.posY + player.posY - self.originY >> 8) + GameCanvas.cameraOffsetY
            - self.stats[12];

        GameCanvas.palettes[7].setPalette(GameCanvas.paletteOffsets[GameCanvas.stage]);

        switch (self.stats[0]) {

          // Sub-mode 4 reads target.stats[12], so a target must be set. The shift pair keeps the
          // low 24 bits of the width with sign extension, leaving ordinary widths unchanged.
          case 4: {
            int[] tmpspritepos = self.getPositions();
            int tmpWidth = tmpspritepos[2] - tmpspritepos[0];
            tmpWidth <<= 8;
            tmpWidth >>= 8;
            int tmpTX = tmpspritepos[0];
            if (tmpWidth < 0) {
              tmpTX -= tmpWidth;
              tmpWidth = -tmpWidth;
            }
            self.drawFrame(tmpTX, tmpspritepos[1] + self.stats[12] - self.target.stats[12],
                tmpWidth, tmpspritepos[3] - tmpspritepos[1]);
            tmpspritepos = self.getPositions();
            Sprite.applyClip(gfx);
            frames[self.spriteIndex].drawIcon(frames[self.spriteIndex].getFrameIndex(
                self.animFrame2, self.height), tmpx43 + tmpspritepos[0] - (self.posX >> 8) + 40,
                tmpy43 + tmpspritepos[3] - (self.posY >> 8) + self.stats[12] - 20, self.flags);
            // The second icon uses animation stats[7]; height is reduced modulo that animation's
            // frame count. Example: height 7 and 3 frames pick frame 1.
            frames[self.spriteIndex].drawIcon(
                frames[self.spriteIndex].getFrameIndex(self.stats[7], self.height
                    % frames[self.spriteIndex].getFrameCount(self.stats[7])), tmpx43
                    + tmpspritepos[0] - (self.posX >> 8) + 40, tmpy43 + tmpspritepos[3]
                    - (self.posY >> 8) + self.stats[12] - 20, self.flags);

          }
            break;

          case 3:
            if (self.spriteIndex == 33) {
              if (GameCanvas.difficulty != 6) {
                paletteIndex++;
              }
              frames[7].draw(0 + self.direction, paletteIndex % 3, tmpx43, tmpy43 + self.stats[12],
                  0);
            } else {
              // The width is scaled by scaleFor(stats[14]) and then shifted down by 8, keeping the
              // right edge. Example: bounds 10..50 with scale 128 give width 20 starting at 30.
              final int[] tmpBar = self.getPositions();
              int tmpWidth = tmpBar[2] - tmpBar[0];
              tmpWidth *= GameCanvas.scaleFor(self.stats[14]);
              tmpWidth >>= 8;
              int tmpX = tmpBar[2] - tmpWidth;
              if (tmpWidth < 0) {
                tmpX -= tmpWidth;
                tmpWidth = -tmpWidth;
              }
              self.drawFrame(tmpX, tmpBar[1] + self.stats[12], tmpWidth, tmpBar[3] - tmpBar[1]);
            }
            // A non-zero stats[14] also routes the sprite through drawWithOffset instead of a
            // plain draw.
            if (self.stats[14] != 0) {
              final int[] tmppos = self.getPositions();
              frames[self.spriteIndex].drawWithOffset(frames[self.spriteIndex].getFrameIndex(
                  self.animFrame2, self.height),
                  tmpx43 + tmppos[2] - (self.posX >> 8),
                  tmpy43 + tmppos[3] - (self.posY >> 8) + self.stats[12], tmpx43, tmpy43,
                  self.stats[14], self.flags);
            } else {
              frames[self.spriteIndex].draw(gfx, self.animFrame2, self.height, tmpx43, tmpy43,
                  self.flags);
            }

            return;

          default:
            if (self.spriteIndex == 33) {
              if (GameCanvas.difficulty != 6) {
                paletteIndex++;
              }
              frames[7].draw(0 + self.direction, paletteIndex % 3, tmpx43, tmpy43 + self.stats[12],
                  0);
            } else {
              // Sprite 37 is drawn without the frame; sprite 33 uses the cycling effect frame
              // instead.
              if (self.spriteIndex != 37) {
                final int[] tmppos = self.getPositions();
                self.drawFrame(tmppos[0], tmppos[1], tmppos[2] - tmppos[0], tmppos[3] - tmppos[1]);
              }
            }
            frames[self.spriteIndex].draw(gfx, self.animFrame2, self.height, tmpx43, tmpy43,
                self.flags);
        }

        return;
      }

      case 25:
        drawWithCamera(gfx);
        // The icon shows once the combined x passes 0x13600, which is 310 px after the shift.
        if ((self.stats[0] == 1) && (self.stats[6] == 0) && (self.posX + player.posX > 0x13600)) {
          final int tmpy43 = (self.posY + player.posY >> 8) - 20;
          frames[10].drawIcon(28, 220, tmpy43, 0);
        }

        return;

      case 20:
        drawWithCamera(gfx);

        return;

      case 18:
        // stats[0] of 0 draws nothing. For 1, stats[11] in 0..999 shows an edge icon at the
        // vertical middle of the bounds, and the sprite appears only when stats[11] is negative.
        if (stats[0] != 0) {
          if (self.stats[0] == 1) {
            if ((self.stats[11] >= 0) && (self.stats[11] < 1000)) {
              final int[] tmpBar = self.getPositions();
              final int tmpcorner_y = tmpBar[1];
              final int tmpcorner_y1 = tmpBar[3];
              final int tmpy23 = (tmpcorner_y + tmpcorner_y1) / 2 + self.stats[3]
                  + (player.posY >> 8) + GameCanvas.cameraOffsetY;
              if (self.stats[9] == 1) {
                frames[10].drawIcon(28, 220, tmpy23, 0);
              } else if (self.stats[9] == 2) {
                frames[10].drawIcon(29, 20, tmpy23, 0);
              }
            }
          }
          if ((self.stats[0] != 1) || (self.stats[11] < 0)) {
            final int absX = self.posX + player.posX >> 8;
            final int absY = (self.posY + player.posY >> 8) + GameCanvas.cameraOffsetY
                - self.stats[3];

            if (self.stats[0] != 2) {
              // frame width is divided by stats[3] / 10 and kept centred
              final int[] tmpBar = self.getPositions();
              int tmpxl = tmpBar[0];
              int tmpxr = tmpBar[2];
              int tmpxLen = tmpxr - tmpxl;
              // Example: bounds 10..70 with stats[3] 25 give divisor 2, length 30 and left 25.
              // Values under 10 give divisor 0, so the full width is kept and no division by zero
              // happens.
              if (self.stats[3] / 10 != 0) {
                tmpxLen /= self.stats[3] / 10;
                tmpxl += (tmpxr - tmpxl - tmpxLen) / 2;
              }
              self.drawFrame(tmpxl, tmpBar[1] + self.stats[3], tmpxLen, tmpBar[3] - tmpBar[1]);
            }
            frames[self.spriteIndex].draw(gfx, self.animFrame2, self.height, absX, absY,
                self.flags & ~0x10000);
          }
        }

        return;

      case 31:
        drawWithCamera(gfx);

        return;

      case 13:
        // State 13 raises the sprite by stats[2] and passes flags unmasked.
        final int tmpx43 = posX + player.posX - self.originX >> 8;
        final int tmpy43 = (self.posY + player.posY - self.originY >> 8) + GameCanvas.cameraOffsetY
            - self.stats[2];
        frames[self.spriteIndex].draw(gfx, self.animFrame2, self.height, tmpx43, tmpy43,
            self.flags);

        return;

      case 14:
        drawWithCamera(gfx);

        return;

      // break leaves the switch, which ends the method, so it acts like return.
      case 19:
        drawWithCamera(gfx);

        break;

      case 17:
        drawWithCamera(gfx);

        return;

      case 22:
        drawWithCamera(gfx);

        return;

      case 28:
        drawWithCamera(gfx);

        return;

      case 1:
        drawWithCamera(gfx);

        break;

      case 30:
        drawWithCamera(gfx);

        return;

      // States not listed draw nothing.
      default:
    }
  }
}
