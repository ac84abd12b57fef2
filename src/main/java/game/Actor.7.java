/*
 * Advances one actor by one update as a state machine keyed on the static `state` field. preUpdate
 * always runs first. Flag bits 0x40000 or 0x80000 then end the update, and state 30 takes a short
 * path that follows the attached actor. Otherwise the method ticks the shared timers, animates,
 * undoes moves canMoveTo rejects, drops support the actor has left, reads a buffered skill input,
 * and runs the switch for the current state, which usually calls setState when the animation ends.
 * Last, it sets GameCanvas scroll lock and offsets and may spawn a ledge object. Most of this
 * state is static, so every Actor instance reads and writes the same values.
 */
package game;

final class Actor
{
  private static int[] baseRates = {100, 60, 100, 100};
  /**
   * Stun duration used when the ride in state 30 reaches animation 5 and when the actor falls off
   * its support.
   */
  static short stunTime = 100;
  int direction = 0;
  // position in 8.8 fixed point
  int posX;
  int posY;
  int velocityX;
  int velocityY;
  int width;
  int height;
  int flags;
  byte drawMode = -1;
  short animation;
  short frame;
  short lastFrame;
  private short frameTimer;
  byte drawLayer = -1;
  byte category;
  byte type;
  int[] params;
  short resourceId;
  Actor attached = null;
  Actor owner = null;
  static Actor camera;
  static Actor player;
  static Actor statusIcon;
  /**
   * Pre-incremented for each actor spawned here, so the first spawned id is 32768.
   */
  static int nextId = 32767;
  static int globalCounter = 0;
  static int[] tempValues = new int[32];
  boolean grabbable = false;
  private int timer = 0;
  /**
   * Milliseconds spent in animation 6 or 7; at 2000 or more, update switches to state 59.
   */
  private static int idleTime;
  static int state;
  /**
   * Read by state 24, which forces a pass through state 25 unless the previous state was 25.
   */
  private static int previousState;
  static int nextStage;
  static int inputDirection;
  private static int stateCounter;
  static int linkedValue;
  static int effectCounter;
  static boolean countdownStarted;
  private static int cooldown;
  private static int savedX;
  private static int savedY;
  static int hitTimer;
  static int fallHeight;
  private static int comboTimer;
  private static int comboStep;
  private static int actionCooldown;
  static Actor grabbedActor;
  static Actor carriedObject;
  static Actor weapon;
  static Actor defaultWeapon;
  static Actor remoteDevice;
  static Actor cursor;
  private static int chargeLevel;
  private static int throwCount;
  private static boolean hitConfirmed;
  private static int alarmTimer;
  /**
   * Set to 1 when an armed 0x4020 press opens the skill input window in states 0, 1 or 3.
   */
  private static int inputPending;
  /**
   * Updates left in the skill input window; each update without a matching key decrements it and
   * the window closes at zero.
   */
  private static int inputWindow;
  private static int selectedSkill;
  static boolean meterActive;
  private static int meterVelocity;
  private static int meterStep;
  /**
   * Shared gauge for states 39, 41, 44 and 55, which act once it passes 16384 or drops below
   * -16384.
   */
  static int meter;
  private static int[] directionX;
  private static int[] directionY;
  private static boolean attackQueued;
  private static int[] directionKeys;
  private static int[][] projectileSprites;
  static final int[][] weaponData;
  static final int[][] weaponAnimations;
  private static int[] weaponProjectiles;
  private static int[] weaponAmmo;
  private static int[] weaponAutoFire;
  private static int[] weaponSounds;
  int bonus;
  private static int[][] deviceAnimations;
  private static int[] deviceSounds;
  private static int[][][] frameData;

  /**
   * hitTimer, cooldown and inputWindow count updates, while actionCooldown, comboTimer, idleTime
   * and alarmTimer count milliseconds using GameCanvas.frameTime, so timing relies on one call per
   * frame.
   */
  final void update() {
    preUpdate();
    // These flags stop the update only after preUpdate has run, so preUpdate still runs for such
    // actors.
    if ((flags & 0x40000) != 0) {
      return;
    }
    if ((flags & 0x80000) != 0) {
      return;
    }
    // Plays sound 29 on every update while the player rides a type 12 actor whose params[4] is 2,
    // except during state 57.
    if (state != 57 && player.attached != null && player.attached.type == 12 && player.attached.params[4] == 2) {
      GameCanvas.playSound(29);
    }
    // While riding (state 30), the attached actor's animation picks the player's sequence:
    // animations 3, 2, 4 and 5 select params[2], [3], [4] and [5], and -1 keeps the current
    // sequence. params[0] equal to 5 ends the ride via state 31 and hands player.attached on to
    // the attached actor's own attachment.
    if (state == 30) {
      animate();
      if (attached.params[0] == 5) {
        player.setState(31);
        fallHeight = attached.params[12];
        player.attached = attached.attached;
      }
      else if (attached.animation == 3) {
        if (attached.params[2] != -1) {
          setSequence(attached.params[2]);
        }
      }
      else if (attached.animation == 2) {
        if (attached.params[3] != -1) {
          setSequence(attached.params[3]);
        }
      }
      else if (attached.animation == 4) {
        if (attached.params[4] != -1) {
          setSequence(attached.params[4]);
        }
      }
      else if (attached.animation == 5 && state != 2) {
        stun(stunTime);
        if (attached.params[5] != -1) {
          setSequence(attached.params[5]);
        }
      }
      // A type 15 carrier pins the player to its position, one pixel (256) lower, and copies its
      // params[12] and params[15] every update.
      if (attached != null && attached.type == 15) {
        fallHeight = attached.params[12];
        posX = attached.posX;
        this.posY = attached.posY + 256;
        linkedValue = attached.params[15];
      }
      return;
    }
    if (this.animation != 6 && this.animation != 7) {
      idleTime = 0;
    }
    else {
      idleTime += GameCanvas.frameTime;
    }
    if (idleTime >= 2000) {
      setState(59);
    }
    // cooldown only starts counting down once hitTimer has reached zero, so the two never tick in
    // the same update.
    if (hitTimer > 0) {
      hitTimer--;
    }
    else if (cooldown > 0) {
      cooldown--;
    }
    if (actionCooldown > 0) {
      actionCooldown -= GameCanvas.frameTime;
    }
    // comboStep drops to 0 when comboTimer runs out; state 3 chains a new attack only while
    // comboStep is non-zero.
    if (comboTimer > 0) {
      comboTimer -= GameCanvas.frameTime;
    }
    else {
      comboStep = 0;
    }
    // Sampled before animate(), so it shows whether the frame reached by the previous update was
    // the last one, not the frame animate() is about to produce.
    boolean animationDone = isAtLastFrame();
    int oldX = posX;
    int oldY = this.posY;
    animate();
    // Any move made during animate() that lands where canMoveTo refuses is undone. State 2 skips
    // this check.
    if (state != 2 && !canMoveTo(posX, this.posY, false)) {
      posX = oldX;
      this.posY = oldY;
    }
    // Support is lost once the actor's pixel position leaves the attached actor. A type 12 actor
    // with params[4] equal to 2 is tested with isStandingOn and any other with its support area.
    // Leaving while fallHeight is positive stuns the actor and plays sequence 138 plus direction,
    // which state 2 treats as the fall.
    if (attached != null) {
      int[] supportArea = attached.getSupportArea();
      if (attached.type == 12 && attached.params[4] == 2) {
        if (!attached.isStandingOn(posX >> 8, this.posY >> 8)) {
          attached = null;
          if (fallHeight > 0) {
            stun(stunTime);
            setSequence(138 + direction);
          }
        }
      }
      else if (!containsPoint(posX >> 8, this.posY >> 8, supportArea)) {
        attached = null;
        if (fallHeight > 0) {
          stun(stunTime);
          setSequence(138 + direction);
        }
      }
    }
    if (state == 0 || state == 1 || state == 3) {
      // The armed flag is cleared on use, so one 0x4020 press opens only one window until
      // something re-arms it.
      if (GameCanvas.inputArmed && (GameCanvas.keysTyped & 0x4020) != 0) {
        GameCanvas.inputArmed = false;
        inputPending = 1;
        inputWindow = 10;
      }
      // Within the window, each key mask picks a skill index (1, 2, 0 or 3). State 29 starts only
      // if the matching skillLevels entry (13, 8, 11 or 14) is above 1; otherwise the choice is
      // still stored in selectedSkill.
      if (inputPending == 1) {
        if ((GameCanvas.keysPressed & 0x404) != 0) {
          inputPending = 0;
          selectedSkill = 1;
          if (GameCanvas.skillLevels[13] > 1) {
            setState(29);
          }
        }
        else if ((GameCanvas.keysPressed & 0x900) != 0) {
          inputPending = 0;
          selectedSkill = 2;
          if (GameCanvas.skillLevels[8] > 1) {
            setState(29);
          }
        }
        else if ((GameCanvas.keysPressed & 0x1010) != 0 && direction == 0 || (GameCanvas.keysPressed & 0x2040) != 0 && direction == 1) {
          inputPending = 0;
          selectedSkill = 0;
          if (GameCanvas.skillLevels[11] > 1) {
            setState(29);
          }
        }
        else if ((GameCanvas.keysPressed & 2) != 0 && direction == 0 || (GameCanvas.keysPressed & 8) != 0 && direction == 1) {
          inputPending = 0;
          selectedSkill = 3;
          if (GameCanvas.skillLevels[14] > 1) {
            setState(29);
          }
        }
        else if (--inputWindow <= 0) {
          inputPending = 0;
          inputWindow = 10;
        }
      }
    }
    switch (state) {
      case 2:
        // During the fall animation, fallHeight drains by 10 per update and game over fires when
        // it reaches zero. For example, 35 goes 25, 15, 5, then -5, which clamps to 0 on the
        // fourth update. Any other animation in state 2 ends the game once it finishes.
        if (this.animation == 138 + direction) {
          if ((fallHeight -= 10) <= 0) {
            fallHeight = 0;
            GameCanvas.showGameOver(73 + GameCanvas.random(4));
          }
          break;
        }
        if (animationDone) {
          GameCanvas.showGameOver(73 + GameCanvas.random(4));
        }
        break;
      case 3:
        // Comparing lastFrame with frame makes the hitbox update and attacks run once per new
        // animation frame rather than on every update.
        if (this.lastFrame != frame) {
          updateHitbox();
          performAttack(true);
          performExtraAttack();
        }
        if ((GameCanvas.keysPressed & 0x4020) != 0) {
          attackQueued = true;
        }
        if (animationDone) {
          // A press queued during the attack chains into another state 3 only while comboStep is
          // non-zero; otherwise the queue stays set and the actor returns to state 0.
          if (attackQueued && comboStep != 0) {
            attackQueued = false;
            setState(3);
            break;
          }
          setState(0);
        }
        break;
      case 4:
        comboTimer = 0;
        comboStep = 0;
        if (animationDone) {
          setState(0);
        }
        break;
      case 6:
      // States 6 and 16 attack on each new frame and then fall into state 5's movement and exit
      // handling.
      case 16:
        if (this.lastFrame != frame) {
          updateHitbox();
          performAttack(true);
          performExtraAttack();
        }
        // falls through
      case 5:
        {
          // A press during the first six frames upgrades to state 16 when skillLevels[7] is above
          // 1.
          if ((GameCanvas.keysPressed & 0x4020) != 0 && frame < 6 && GameCanvas.skillLevels[7] > 1) {
            setState(16);
          }
          int startX = posX;
          int startY = this.posY;
          // Only the first held direction counts. * binds tighter than <<, so directionX of -1
          // gives (5 * -1) << 8 = -1280, five pixels left, and vertical steps are three pixels.
          for (int i = 0; i < 4; i++) {
            if ((GameCanvas.keysHeld & directionKeys[i]) != 0) {
              this.posX += 5 * directionX[i] << 8;
              this.posY += 3 * directionY[i] << 8;
              break;
            }
          }
          if (!this.canMoveTo(this.posX, this.posY, false)) {
            this.posX = startX;
            this.posY = startY;
          }
          if (animationDone) {
            setState(0);
          }
          break;
        }
      case 7:
        // Holds the grabbed actor one pixel above the player and 15 pixels in front on the facing
        // side, repeated in states 8 and 9 so it follows every move.
        Actor.grabbedActor.posY = this.posY - 256;
        Actor.grabbedActor.posX = posX + (direction == 1 ? 3840 : -3840);
        if (animationDone) {
          setState(8);
          throwCount = 0;
        }
        break;
      case 8:
        Actor.grabbedActor.posY = this.posY - 256;
        Actor.grabbedActor.posX = posX + (direction == 1 ? 3840 : -3840);
        if ((GameCanvas.keysPressed & 0x4020) != 0) {
          setState(9);
          Actor.grabbedActor.params[0] = 17;
          Actor.grabbedActor.setSequence(30 + Actor.grabbedActor.direction);
        }
        break;
      case 9:
        Actor.grabbedActor.posY = this.posY - 256;
        Actor.grabbedActor.posX = posX + (direction == 1 ? 3840 : -3840);
        if (this.lastFrame != frame) {
          performAttack(true);
        }
        if (animationDone) {
          // throwCount is reset on entering state 8. Each press cycles 8 to 9 and back, and the
          // sequence ends on the second completed hit or as soon as the grabbed actor's params[5]
          // is no longer positive.
          if (++throwCount != 2 && Actor.grabbedActor.params[5] > 0) {
            setState(8);
            break;
          }
          setState(10);
          GameCanvas.popupCount++;
          // Each score popup is a type 29 actor holding the level's score value and sprite 386,
          // added on layer 7. Penalty popups elsewhere use the negated value and 385.
          GameCanvas.addActor(new Actor((byte) 29, new int[]{GameCanvas.scoreTable[GameCanvas.level], 386}, -1, Actor.grabbedActor.posX >> 8,
              Actor.grabbedActor.posY >> 8, ++nextId), (byte) 7);
          Actor.grabbedActor.params[0] = 19;
          Actor.grabbedActor.setSequence(42 + Actor.grabbedActor.direction);
          // Moves the grabbed actor 1000 pixels down (256000 / 256) and sets flag 0x100000.
          Actor.grabbedActor.posY += 256000;
          Actor.grabbedActor.flags |= 0x100000;
          GameCanvas.updateScore();
          statusIcon.setSequence(2);
        }
        break;
      case 15:
        // State 15 keeps the carried object in place and then uses state 10's exit.
        updateCarried();
        // falls through
      case 10:
        if (animationDone) {
          setState(0);
        }
        break;
      case 11:
      case 59:
        if (this.lastFrame != frame) {
          updateHitbox();
          performAttack(true);
        }
        if (animationDone) {
          setState(0);
        }
        break;
      case 12:
      case 58:
        if (this.lastFrame != frame) {
          updateHitbox();
          performAttack(true);
        }
        if (animationDone) {
          setState(0);
        }
        break;
      case 13:
        {
          if (animationDone) {
            setState(14);
            Actor.carriedObject.params[0] = 2;
          }
          // While the player's attack area is valid and the carried object's params[6] is 0,
          // params[8] and params[9] store the offset from the object's position to a corner of its
          // own attack area: the left edge when direction is 1, the right edge otherwise. An
          // invalid area is collapsed onto the object's position, which gives zero offsets.
          if (isAreaValid(getAttackArea()) && Actor.carriedObject.params[6] == 0) {
            int[] carriedArea;
            if (!isAreaValid(carriedArea = Actor.carriedObject.getAttackArea())) {
              carriedArea[0] = Actor.carriedObject.posX >> 8;
              carriedArea[1] = Actor.carriedObject.posY >> 8;
              carriedArea[2] = Actor.carriedObject.posX >> 8;
              carriedArea[3] = Actor.carriedObject.posY >> 8;
            }
            if (direction == 1) {
              Actor.carriedObject.params[8] = carriedArea[0] - (Actor.carriedObject.posX >> 8);
              Actor.carriedObject.params[9] = carriedArea[1] - (Actor.carriedObject.posY >> 8);
            }
            else {
              Actor.carriedObject.params[8] = carriedArea[2] - (Actor.carriedObject.posX >> 8);
              Actor.carriedObject.params[9] = carriedArea[1] - (Actor.carriedObject.posY >> 8);
            }
            int linkIndex;
            // params[14] indexes GameCanvas.linkedActors; -1 means no link, and a linked actor is
            // repositioned with its own params[8].
            if ((linkIndex = Actor.carriedObject.params[14]) != -1) {
              GameCanvas.linkedActors[linkIndex].setOffset(GameCanvas.linkedActors[linkIndex].params[8]);
            }
          }
          updateCarried();
          break;
        }
      case 14:
      case 19:
        walk(14, 19);
        if ((GameCanvas.keysPressed & 0x4020) != 0) {
          // Unless the carried object's params[3] is 1, a press leads to state 18 only when some
          // visible type 3 enemy is within isNear distance 44; with no enemy near it leads to 15.
          // With params[3] equal to 1 it always leads to 18.
          if (Actor.carriedObject.params[3] != 1) {
            int enemyNear = 0;
            for (int i = 0; i < GameCanvas.enemies.length; i++) {
              Actor enemy;
              if ((enemy = GameCanvas.enemies[i]) != null && enemy.type == 3 && (enemy.flags & 0x40000) == 0
                  && GameCanvas.isNear(this, enemy, 44)) {
                enemyNear = 1;
                break;
              }
            }
            if (enemyNear != 0) {
              setState(18);
              hitConfirmed = false;
            }
            else {
              setState(15);
            }
          }
          else {
            setState(18);
            hitConfirmed = false;
          }
        }
        updateCarried();
        break;
      case 17:
        comboTimer = 0;
        comboStep = 0;
        if (animationDone) {
          // After state 17 the actor keeps carrying unless the object's type is 0 or its params[0]
          // is 6.
          if (Actor.carriedObject.type != 0 && Actor.carriedObject.params[0] != 6) {
            setState(14);
          }
          else {
            setState(0);
          }
        }
        updateCarried();
        break;
      case 18:
        if (animationDone) {
          // hitConfirmed is cleared on every entry to state 18, so one swing takes at most one
          // point from params[4], however many updates checkHit succeeds.
          if (hitConfirmed) {
            Actor.carriedObject.params[4]--;
          }
          if (Actor.carriedObject.params[0] == 6) {
            setState(0);
            break;
          }
          setState(14);
          updateCarried();
          break;
        }
        updateCarried();
        if (Actor.carriedObject.checkHit(false)) {
          GameCanvas.playSound(12);
          hitConfirmed = true;
        }
        break;
      case 20:
        // In area type 2, animations 59 and 60 spawn smoke on even frames. The horizontal offset
        // is 50 to 149 pixels and the vertical one 0 to 49, each negated when even; a horizontal
        // roll of 72 becomes -72.
        if ((this.animation == 59 || this.animation == 60) && GameCanvas.areaTypes[GameCanvas.currentArea] == 2 && frame % 2 == 0) {
          int offsetX = GameCanvas.random(100) + 50;
          int offsetY = GameCanvas.random(50);
          if (offsetX % 2 == 0) {
            offsetX = -offsetX;
          }
          if (offsetY % 2 == 0) {
            offsetY = -offsetY;
          }
          Actor smoke = new Actor((byte) 18, new int[]{29, 69, 69, 300, 100, -1, 2000, 0, 0, 0, 0}, 29,
              (posX >> 8) + offsetX, (this.posY >> 8) + offsetY, ++nextId);
          GameCanvas.addObject(smoke);
          smoke.params[0] = 1;
          smoke.setSequence(smoke.params[1]);
        }
        if ((this.animation == 61 || this.animation == 62) && GameCanvas.areaTypes[GameCanvas.currentArea] == 2) {
          // The countdown is started only when none is running, with 5000 ms set after
          // startCountdown, and countdownStarted records that this state owns it so the end of
          // state 20 can close it.
          if (GameCanvas.countdownState == 0) {
            GameCanvas.startCountdown();
            GameCanvas.countdownTime = 5000;
            countdownStarted = true;
          }
          if (GameCanvas.countdownTime / 1000 > GameCanvas.countdownSeconds) {
            for (int i = 0; i < GameCanvas.enemies.length; i++) {
              Actor enemy;
              // Each visible bonus enemy releases its marker, spawns smoke, counts as captured,
              // gets a bonus popup drawn params[20] pixels above it, and is set to type 0, so
              // later passes skip it.
              if ((enemy = GameCanvas.enemies[i]) != null && enemy.type == 3 && (enemy.flags & 0x40000) == 0 && enemy.bonus != 0) {
                if (enemy.params[13] != -1) {
                  GameCanvas.markers[enemy.params[13]].flags &= ~0x40000;
                  enemy.params[13] = -1;
                }
                Actor smoke = new Actor((byte) 18, new int[]{4, 42, 42, 10, 0, -1, 0, 0, 0, 1, 0}, 4,
                    enemy.posX >> 8, enemy.posY >> 8, ++nextId);
                GameCanvas.addObject(smoke);
                smoke.params[0] = 1;
                smoke.setSequence(smoke.params[1]);
                GameCanvas.capturedCount++;
                GameCanvas.addActor(new Actor((byte) 29, new int[]{GameCanvas.bonusTable[GameCanvas.level], 387}, -1, enemy.posX >> 8,
                    (enemy.posY >> 8) - enemy.params[20], ++nextId), (byte) 7);
                enemy.type = 0;
              }
            }
          }
        }
        if (this.lastFrame != frame) {
          updateHitbox();
          hitArea(getAttackArea(), false);
          performAttack(false);
        }
        // On completion the score is refreshed, the effect counter cleared, and a countdown
        // started here is ended with endCountdown(false).
        if (animationDone) {
          GameCanvas.updateScore();
          effectCounter = 0;
          setState(0);
          if (countdownStarted) {
            GameCanvas.endCountdown(false);
            countdownStarted = false;
          }
        }
        break;
      case 21:
        // The weapon actor is hidden with flag 0x40000 while the attack area is valid. Afterwards
        // a weapon whose params[3] is 0 goes to state 28 and any other goes to 22.
        if (isAreaValid(getAttackArea())) {
          Actor.weapon.flags |= 0x40000;
          GameCanvas.playSound(17);
        }
        if (animationDone) {
          if (Actor.weapon.params[3] == 0) {
            setState(28);
            break;
          }
          setState(22);
        }
        break;
      case 24:
        if (previousState != 25) {
          setState(25);
          break;
        }
        // Firing continues on a fresh press, or on a repeat when the weapon's weaponAutoFire entry
        // is 1. Without either, the state waits for the animation and returns to 22.
        if ((GameCanvas.keysPressed & 0x4020) == 0 && ((GameCanvas.keysRepeated & 0x4020) == 0 || weaponAutoFire[Actor.weapon.params[1]] != 1)) {
          if (animationDone) {
            setState(22);
          }
          break;
        }
        // Weapons whose weaponData column 9 is not -1 fire through state 26 while hasAmmo() holds;
        // all others fire through 25.
        if (weaponData[Actor.weapon.params[1]][9] != -1 && hasAmmo()) {
          setState(26);
          break;
        }
        setState(25);
        break;
      case 25:
        if (weaponSounds[Actor.weapon.params[1]] != -1) {
          GameCanvas.playSound(weaponSounds[Actor.weapon.params[1]]);
        }
        // A weaponProjectiles entry of -1 makes the weapon hit directly, once per new frame. Any
        // other value spawns a type 9 projectile at the front edge of the attack area, with the
        // attack area's height above the actor's feet in params[3].
        if (weaponProjectiles[Actor.weapon.params[1]] == -1) {
          if (this.lastFrame != frame) {
            updateHitbox();
            performAttack(true);
          }
        }
        else {
          int[] attackArea = getAttackArea();
          if (this.lastFrame != frame && isAreaValid(attackArea)) {
            Actor projectile = new Actor((byte) 9,
                new int[]{weaponProjectiles[Actor.weapon.params[1]], Actor.weapon.params[4], direction, (this.posY >> 8) - attackArea[1], 0, -1, -1},
                projectileSprites[weaponProjectiles[Actor.weapon.params[1]]][0], direction == 1 ? attackArea[0] : attackArea[2], this.posY >> 8, ++nextId);
            // The projectile is registered both as a drawable actor on the projectile layer and as
            // an object, with this actor as owner.
            GameCanvas.addActor(projectile, GameCanvas.projectileLayer);
            projectile.owner = this;
            GameCanvas.addObject(projectile);
            // params[3] counts shots. -1 is never decremented, so it never reaches zero. Reaching
            // zero forces animationDone, so the weapon is dropped through state 28 in this same
            // update.
            if (Actor.weapon.params[3] != -1) {
              Actor.weapon.params[3]--;
            }
            if (Actor.weapon.params[3] == 0) {
              animationDone = true;
            }
          }
        }
        if (animationDone) {
          if (Actor.weapon.params[3] == 0) {
            setState(28);
            break;
          }
          // Weapons with a weaponData column 7 other than -1 return to state 24 to keep firing;
          // the rest go to 22.
          if (weaponData[Actor.weapon.params[1]][7] != -1) {
            setState(24);
            break;
          }
          setState(22);
        }
        break;
      case 26:
        if (this.lastFrame != frame) {
          updateHitbox();
          performAttack(true);
        }
        if (animationDone) {
          setState(22);
        }
        break;
      case 27:
        if (animationDone) {
          setState(22);
        }
        break;
      case 28:
        // Once the attack area is no longer valid, the weapon is shown again at the player's
        // position and facing, with params[0] set to 2 and its weaponAnimations column 2 sequence.
        // When the animation ends, defaultWeapon takes its place.
        if (Actor.weapon != null && !isAreaValid(getAttackArea())) {
          Actor.weapon.flags &= ~0x40000;
          Actor.weapon.params[0] = 2;
          Actor.weapon.direction = direction;
          Actor.weapon.setSequence(weaponAnimations[Actor.weapon.params[1]][2] + Actor.weapon.direction);
          Actor.weapon.posX = posX;
          Actor.weapon.posY = this.posY;
        }
        if (animationDone) {
          Actor.weapon = defaultWeapon;
          setState(0);
        }
        break;
      case 29:
        if (this.lastFrame != frame) {
          updateHitbox();
          performAttack(true);
        }
        if (animationDone) {
          setState(0);
        }
        break;
      case 31:
        if (animationDone) {
          setState(0);
        }
        break;
      case 32:
        setState(33);
        break;
      case 33:
        {
          GameCanvas.aimMarker.animate();
          if (isAtLastFrame() && GameCanvas.aimMarker.animation == 38) {
            GameCanvas.aimMarker.setSequence(37);
          }
          // alarmTimer drains by frameTime and clamps at zero. The music cue fires while elapsed
          // time is in second 15 or 30, and the 3000 ms reset blocks another cue during the rest
          // of that 1000 ms second.
          if (alarmTimer > 0) {
            alarmTimer -= GameCanvas.frameTime;
          }
          if (alarmTimer < 0) {
            alarmTimer = 0;
          }
          if (alarmTimer <= 0 && (GameCanvas.elapsedTime / 1000L == 15L || GameCanvas.elapsedTime / 1000L == 30L)) {
            alarmTimer = 3000;
            if (!GameCanvas.isSoundPlaying()) {
              GameCanvas.playMusic(GameCanvas.stageInfo.params[5], false);
            }
          }
          updateAim();
          int[] playerArea = player.getAttackArea();
          if (frame != this.lastFrame && isAreaValid(playerArea)) {
            GameCanvas.aimMarker.setSequence(38);
            // one-pixel area under the aim point, in camera-relative coordinates
            int[] aimArea = {GameCanvas.aimX - (camera.posX >> 8), GameCanvas.aimY - (camera.posY >> 8), GameCanvas.aimX - (camera.posX >> 8) + 1,
                GameCanvas.aimY - (camera.posY >> 8) + 1};
            for (int i = 0; i < GameCanvas.targets.length; i++) {
              Actor target;
              if ((target = GameCanvas.targets[i]) != null && target.type == 16
                  && (target.params[0] == 2 || target.params[0] == 3 || target.params[0] == 4) && overlaps(aimArea, target.getHitbox())) {
                if (target.params[8] == 0) {
                  GameCanvas.hitCount++;
                  GameCanvas.updateScore();
                  GameCanvas.popupCount++;
                  GameCanvas.addActor(new Actor((byte) 29, new int[]{GameCanvas.scoreTable[GameCanvas.level], 386}, -1, target.posX >> 8,
                      target.posY >> 8, ++nextId), (byte) 7);
                }
                else {
                  if (--GameCanvas.hitCount < 0) {
                    GameCanvas.hitCount = 0;
                  }
                  GameCanvas.popupCount++;
                  GameCanvas.addActor(new Actor((byte) 29, new int[]{-GameCanvas.scoreTable[GameCanvas.level], 385}, -1, target.posX >> 8,
                      target.posY >> 8, ++nextId), (byte) 7);
                }
                // Setting params[0] to 5 takes the target out of the 2 to 4 range, so it cannot be
                // scored twice.
                target.params[0] = 5;
                target.setSequence(target.params[4]);
              }
            }
            for (int i = 0; i < GameCanvas.enemies.length; i++) {
              Actor enemy;
              // Visible type 3 enemies under the aim point take Integer.MAX_VALUE damage, after a
              // flash and after switching every effect with resourceId 356 to sequence 48.
              if ((enemy = GameCanvas.enemies[i]) != null && enemy.type == 3 && enemy.params[0] != 2 && (enemy.flags & 0x40000) == 0
                  && overlaps(aimArea, enemy.getHitbox())) {
                GameCanvas.flash();
                for (int j = 0; j < GameCanvas.effectCount; j++) {
                  if (GameCanvas.effects[j].resourceId == 356) {
                    GameCanvas.effects[j].setSequence(48);
                  }
                }
                enemy.damage(Integer.MAX_VALUE, 18, 0);
              }
            }
            hitArea(aimArea, false);
            hitAreaWith(aimArea, false, 100, null, -1);
          }
          break;
        }
      case 34:
        if (animationDone) {
          setState(33);
        }
        break;
      case 35:
        if (animationDone) {
          setState(36);
        }
        break;
      case 36:
        if (animationDone) {
          setState(0);
        }
        break;
      case 38:
        if (animationDone) {
          setState(36);
        }
        break;
      case 39:
        // The 0x404 and 0x900 keys pick sequence 144 or 145, and sequence 143 plays again whenever
        // the current one reaches its last frame.
        if ((GameCanvas.keysHeld & 0x404) != 0) {
          setSequence(144);
        }
        if ((GameCanvas.keysHeld & 0x900) != 0) {
          setSequence(145);
        }
        if (isAtLastFrame()) {
          setSequence(143);
        }
        if (meterActive) {
          GameCanvas.aimMarker.animate();
          // After ten ticks of GameCanvas.stateTicks, the horizontal keys set the step direction
          // and push meterVelocity by 1152. The velocity is clamped to ±409 and then loses a
          // sixteenth, so 409 becomes 409 - 25 = 384.
          if (++GameCanvas.stateTicks >= 10) {
            if ((GameCanvas.keysHeld & 0x1010) != 0) {
              meterStep = -256;
              meterVelocity -= 1152;
            }
            if ((GameCanvas.keysHeld & 0x2040) != 0) {
              meterStep = 256;
              meterVelocity += 1152;
            }
            if (Math.abs(meterVelocity) > 409) {
              if (meterVelocity < 0) {
                meterVelocity = -409;
              }
              else {
                meterVelocity = 409;
              }
            }
            meterVelocity -= meterVelocity / 16;
            // meterStep is kept within ±512, and 0 becomes 256 so the meter always moves. Leaving
            // ±16384 stuns for 10; inside the band the break skips that.
            if (meterStep > 512) {
              meterStep = 512;
            }
            else if (meterStep < -512) {
              meterStep = -512;
            }
            else if (meterStep == 0) {
              meterStep = 256;
            }
            if ((meter += meterStep) <= 16384 && meter >= -16384) {
              break;
            }
            stun(10);
          }
        }
        break;
      case 40:
        if (isAtLastFrame()) {
          setState(41);
        }
        break;
      case 41:
        if (isAtLastFrame()) {
          // Entering the balance state starts the meter at 0 with a random initial velocity of
          // +153 or -153.
          meterVelocity = GameCanvas.random(2) == 1 ? 153 : -153;
          meterStep = 0;
          meter = 0;
          setState(39);
        }
        break;
      case 42:
        {
          // Every held direction moves the cursor 8 pixels (1 << 11 = 2048). Unlike state 5 there
          // is no break, so diagonals combine. The cursor's screen position is then kept within 10
          // to 230 pixels across and 10 to 310 down, that is 2560, 58880 and 79360 in fixed point.
          GameCanvas.playSound(deviceSounds[remoteDevice.params[1]]);
          for (int i = 0; i < 4; i++) {
            if ((GameCanvas.keysHeld & directionKeys[i]) != 0) {
              inputDirection = i;
              cursor.posX += directionX[i] << 11;
              cursor.posY += directionY[i] << 11;
              // keep the cursor inside the visible screen
              if (cursor.posX + camera.posX >> 8 < 10) {
                cursor.posX = -camera.posX + 2560;
              }
              if (cursor.posX + camera.posX >> 8 > 230) {
                cursor.posX = -camera.posX + 58880;
              }
              if (cursor.posY + camera.posY >> 8 > 310) {
                cursor.posY = -camera.posY + 79360;
              }
              if (cursor.posY + camera.posY >> 8 < 10) {
                cursor.posY = -camera.posY + 2560;
              }
            }
          }
          // slope is |dy| / |dx| scaled by 256. Equal x gives Integer.MAX_VALUE, which always
          // counts as steep. For example, 40 pixels up and 100 across gives (10240 << 8) / 25600 =
          // 102, at least 93, so the up or down sequence is chosen when the device defines one.
          int slope = Integer.MAX_VALUE;
          if (posX != cursor.posX) {
            slope = (Math.abs(this.posY - cursor.posY) << 8) / Math.abs(posX - cursor.posX);
          }
          if (deviceAnimations[remoteDevice.params[1]][2] != -1 && slope >= 93) {
            if (cursor.posY > this.posY) {
              setSequence(deviceAnimations[remoteDevice.params[1]][3] + direction);
            }
            else {
              setSequence(deviceAnimations[remoteDevice.params[1]][2] + direction);
            }
          }
          else {
            setSequence(deviceAnimations[remoteDevice.params[1]][1] + direction);
          }
          int[] playerArea = player.getAttackArea();
          if (frame != this.lastFrame && isAreaValid(playerArea)) {
            // Device 0 destroys visible type 3 enemies under the cursor and strikes a type 21 boss
            // or type 24 vehicle for 20. Device 1 instead spawns a smoke object at the cursor.
            if (remoteDevice.params[1] == 0) {
              int[] cursorArea = {cursor.posX >> 8, cursor.posY >> 8, (cursor.posX >> 8) + 1, (cursor.posY >> 8) + 1};
              for (int i = 0; i < GameCanvas.enemies.length; i++) {
                Actor enemy;
                if ((enemy = GameCanvas.enemies[i]) != null && enemy.type == 3 && enemy.params[0] != 2
                    && (enemy.flags & 0x40000) == 0 && overlaps(cursorArea, enemy.getHitbox())) {
                  enemy.damage(Integer.MAX_VALUE, 18, 0);
                }
              }
              hitArea(cursorArea, false);
              hitAreaWith(cursorArea, false, 100, null, -1);
              Actor boss;
              if ((boss = GameCanvas.boss) != null && boss.type == 21 && overlaps(cursorArea, boss.getHitbox())) {
                boss.hitAt(20, cursor.posX >> 8, cursor.posY >> 8);
              }
              Actor vehicle;
              if ((vehicle = GameCanvas.vehicle) != null && vehicle.type == 24 && overlaps(cursorArea, vehicle.getHitbox())) {
                vehicle.strikeAt(20, cursor.posX >> 8, cursor.posY >> 8);
              }
            }
            else if (remoteDevice.params[1] == 1) {
              Actor smoke = new Actor((byte) 18, new int[]{21, 33, 33, 300, 0, -1, 200, 0, 0, 0, 1}, 21,
                  cursor.posX >> 8, cursor.posY >> 8, ++nextId);
              GameCanvas.addObject(smoke);
              smoke.params[0] = 1;
              smoke.setSequence(smoke.params[1]);
            }
          }
          // Leaving restores the saved position, unhides the device, recentres the camera on the
          // player if params[3] is not -1, clears remoteDevice, switches the canvas to mode 4 and
          // hides the cursor.
          if ((GameCanvas.keysPressed & 0x4020) != 0) {
            posX = savedX;
            this.posY = savedY;
            remoteDevice.flags &= ~0x40000;
            if (remoteDevice.params[3] != -1) {
              GameCanvas.cameraTarget = this;
              GameCanvas.centerOn(this);
            }
            remoteDevice = null;
            setState(0);
            GameCanvas.setMode(4);
            cursor.flags |= 0x40000;
          }
          break;
        }
      case 43:
        if (animationDone) {
          setState(42);
        }
        break;
      case 44:
        GameCanvas.aimMarker.animate();
        // After ten ticks, meterStep grows by 32 each update up to 512, and a press resets it to
        // -256. From -256 it reaches 0 after eight updates and is then replaced by 256. The meter
        // falls by the step: below -16384 it stuns, above 16384 it moves to state 46.
        if (++GameCanvas.stateTicks >= 10) {
          if ((GameCanvas.keysPressed & 0x4020) != 0) {
            meterStep = -256;
          }
          if ((meterStep += 32) > 512) {
            meterStep = 512;
          }
          else if (meterStep < -512) {
            meterStep = -512;
          }
          else if (meterStep == 0) {
            meterStep = 256;
          }
          if ((meter -= meterStep) < -16384) {
            stun(10);
          }
          if (meter > 16384) {
            setState(46);
          }
        }
        break;
      case 45:
        if (animationDone) {
          setState(47);
        }
        break;
      case 46:
      case 47:
        if (animationDone) {
          setState(0);
        }
        break;
      case 49:
        if ((GameCanvas.keysPressed & 0x4020) != 0) {
          setState(50);
          GameCanvas.playSound(13);
        }
        break;
      case 50:
        // Only the first lever found is triggered per update, because of the break: a type 23
        // switch in phase 3 whose hitbox overlaps the player's, which then moves to phase 4 and
        // adds a hit.
        if (isAreaValid(getAttackArea())) {
          int[] hitbox = getHitbox();
          for (int i = 0; i < GameCanvas.switches.length; i++) {
            Actor lever;
            if ((lever = GameCanvas.switches[i]) != null && lever.type == 23 && lever.params[0] == 3 && overlaps(hitbox, lever.getHitbox())) {
              lever.setPhase(4);
              lever.setSequence(4 + lever.direction);
              GameCanvas.playSound(15);
              GameCanvas.hitCount++;
              GameCanvas.updateScore();
              break;
            }
          }
        }
        if (animationDone) {
          setState(49);
        }
        break;
      case 51:
        {
          GameCanvas.aimMarker.animate();
          if (isAtLastFrame() && GameCanvas.aimMarker.animation == 38) {
            GameCanvas.aimMarker.setSequence(37);
          }
          updateAim();
          int[] playerArea = player.getAttackArea();
          if (frame != this.lastFrame && isAreaValid(playerArea)) {
            GameCanvas.aimMarker.setSequence(38);
            int[] aimArea = {GameCanvas.aimX - (camera.posX >> 8), GameCanvas.aimY - (camera.posY >> 8), GameCanvas.aimX - (camera.posX >> 8) + 1,
                GameCanvas.aimY - (camera.posY >> 8) + 1};
            for (int i = 0; i < GameCanvas.balloons.length; i++) {
              Actor balloon;
              if ((balloon = GameCanvas.balloons[i]) != null && balloon.type == 26 && balloon.params[0] == 1 && overlaps(aimArea, balloon.getHitbox())) {
                // A balloon whose params[1] is 15 scores; any other balloon costs a hit, clamped
                // at zero. Setting params[0] to 4 removes it from later checks.
                if (balloon.params[1] == 15) {
                  GameCanvas.hitCount++;
                  GameCanvas.updateScore();
                  GameCanvas.popupCount++;
                  GameCanvas.addActor(new Actor((byte) 29, new int[]{GameCanvas.scoreTable[GameCanvas.level], 386}, -1, balloon.posX >> 8,
                      balloon.posY >> 8, ++nextId), (byte) 7);
                }
                else {
                  if (--GameCanvas.hitCount < 0) {
                    GameCanvas.hitCount = 0;
                  }
                  GameCanvas.popupCount++;
                  GameCanvas.addActor(new Actor((byte) 29, new int[]{-GameCanvas.scoreTable[GameCanvas.level], 385}, -1, balloon.posX >> 8,
                      balloon.posY >> 8, ++nextId), (byte) 7);
                }
                balloon.params[0] = 4;
                balloon.setSequence(balloon.params[2]);
              }
            }
            hitArea(aimArea, false);
            hitAreaWith(aimArea, false, 100, null, -1);
          }
          break;
        }
      case 52:
        if (animationDone) {
          setState(0);
        }
        break;
      case 53:
        // Frames 5 to 8, 13 to 16 and 21 to 24 raise the camera 2 pixels per update, and frames 9
        // to 12, 17 to 20 and 25 to 28 lower it by the same amount, twelve frame numbers each way.
        if (frame >= 5 && frame <= 8 || frame >= 13 && frame <= 16 || frame >= 21 && frame <= 24) {
          camera.posY -= 512;
        }
        if (frame >= 9 && frame <= 12 || frame >= 17 && frame <= 20 || frame >= 25 && frame <= 28) {
          camera.posY += 512;
        }
        if (animationDone) {
          setState(0);
        }
        break;
      case 54:
        // Deals 250 at a point params[3] + 20 pixels above the boss's position, on new frames
        // whose attack area overlaps the boss hitbox, and resets chargeLevel.
        if (GameCanvas.boss != null && this.lastFrame != frame && overlaps(getAttackArea(), GameCanvas.boss.getHitbox())) {
          GameCanvas.boss.hitAt(250, GameCanvas.boss.posX >> 8, (GameCanvas.boss.posY >> 8) - GameCanvas.boss.params[3] - 20);
          playEffect(314, 30);
          chargeLevel = 0;
        }
        if (animationDone) {
          setState(0);
        }
        break;
      case 55:
        GameCanvas.aimMarker.animate();
        if (isAreaValid(getAttackArea())) {
          GameCanvas.playSound(3);
          // Each update with a valid attack area adds 400, so starting from 0 it takes 41 such
          // updates (16400) to pass 16384 and finish the goal.
          meter += 400;
          GameCanvas.goalMarker.setPhase(1);
          GameCanvas.goalMarker.setSequence(GameCanvas.goalMarker.params[2]);
          if (meter > 16384) {
            setState(0);
            GameCanvas.goalMarker.type = 0;
            GameCanvas.updateScore();
          }
        }
        if (animationDone) {
          setState(56);
        }
        break;
      case 56:
        GameCanvas.aimMarker.animate();
        if ((GameCanvas.keysPressed & 0x4020) != 0) {
          setState(55);
        }
        break;
      case 57:
        if (animationDone) {
          // The first completed animation clears carriedObject and weapon and plays sequence 0
          // plus direction. When that sequence in turn completes, nextStage is loaded.
          if (this.animation == 0 + direction) {
            GameCanvas.loadStage(nextStage, 0, 0, 0);
            break;
          }
          Actor.carriedObject = null;
          Actor.weapon = null;
          setSequence(0 + direction);
        }
        break;
      default:
        // Walking uses the state pair 0 and 1, or 22 and 23 in the weapon states.
        if (state != 22 && state != 23) {
          walk(0, 1);
        }
        else {
          walk(22, 23);
        }
        // While moving with inputDirection 2 or 3, the first grabbable visible enemy that is in
        // front, within 20 pixels vertically, in an allowed phase and overlapping the player's
        // hitbox is grabbed into state 7.
        if (state == 1 && (inputDirection == 2 || inputDirection == 3)) {
          int[] hitbox = getHitbox();
          for (int i = 0; i < GameCanvas.enemies.length; i++) {
            Actor enemy;
            if ((enemy = GameCanvas.enemies[i]) != null && enemy != this && enemy.type == 3 && enemy.params[1] != 3 && enemy.params[1] != 4
                && (enemy.flags & 0x40000) == 0 && enemy.grabbable && enemy.params[0] != 9 && enemy.params[0] != 3
                && enemy.params[0] != 21 && enemy.params[0] != 4 && Math.abs(this.posY - enemy.posY) < 5120
                && (direction == 0 && enemy.posX < posX || direction == 1 && enemy.posX > posX) && overlaps(hitbox, enemy.getHitbox())) {
              setState(7);
              Actor.grabbedActor = enemy;
              enemy.setFacing(direction == 0 ? 3 : 2);
              Actor.grabbedActor.posY = this.posY - 256;
              Actor.grabbedActor.posX = posX + (direction == 1 ? 3840 : -3840);
              Actor.grabbedActor.setPhase(13);
              Actor.grabbedActor.setSequence(26 + Actor.grabbedActor.direction);
              break;
            }
          }
        }
        break;
    }
    // Scroll lock and offsets are cleared on every update, so each setting below lasts only while
    // its condition still holds.
    GameCanvas.scrollLocked = false;
    GameCanvas.scrollOffsetX = 0;
    GameCanvas.scrollOffsetY = 0;
    switch (state) {
      case 1:
      case 6:
      case 11:
      case 19:
      case 20:
      case 23:
      case 29:
      case 31:
      case 39:
      case 55:
      case 56:
      case 59:
        GameCanvas.scrollLocked = true;
        // In area type 2 the locked scroll uses a horizontal offset of 76; elsewhere both offsets
        // stay 0.
        if (GameCanvas.areaTypes[GameCanvas.currentArea] == 2) {
          GameCanvas.scrollOffsetX = 76;
          GameCanvas.scrollOffsetY = 0;
          break;
        }
        GameCanvas.scrollOffsetX = 0;
        GameCanvas.scrollOffsetY = 0;
        break;
      case 42:
        if (remoteDevice.params[3] != -1) {
          GameCanvas.scrollLocked = true;
          GameCanvas.scrollOffsetX = 0;
          GameCanvas.scrollOffsetY = 0;
        }
        break;
      default:
        break;
    }
    if (attached != null && player.attached.type == 12 && player.attached.params[0] == 2) {
      GameCanvas.scrollLocked = true;
      GameCanvas.scrollOffsetX = 0;
      GameCanvas.scrollOffsetY = 0;
    }
    // An active vehicle locks scrolling whatever the player's state is.
    if (GameCanvas.vehicle != null && GameCanvas.vehicle.type != 0) {
      GameCanvas.scrollLocked = true;
      if (GameCanvas.areaTypes[GameCanvas.currentArea] == 2) {
        GameCanvas.scrollOffsetX = 76;
        GameCanvas.scrollOffsetY = 0;
      }
      else {
        GameCanvas.scrollOffsetX = 0;
        GameCanvas.scrollOffsetY = 0;
      }
    }
    int[] ledgeArea;
    // A valid ledge area spawns a type 13 object at the ledge's left edge, one pixel below the
    // actor's feet, holding the ledge width and the height from the ledge top to the feet.
    if (isAreaValid(ledgeArea = getLedgeArea())) {
      GameCanvas.addObject(new Actor((byte) 13, new int[]{ledgeArea[2] - ledgeArea[0], (this.posY >> 8) - ledgeArea[1], 0}, 22, ledgeArea[0],
          (this.posY >> 8) + 1, ++nextId));
    }
  }
}
