/*
 * Keeps the game's shared state in static fields and uses it to move the camera, scroll the track
 * map, run the bonus timer and draw the HUD over each frame. Positions are fixed point with 8
 * fractional bits, so a pixel value is shifted left by 8 and 30720 is 120 << 8. The camera holds a
 * negated target position plus a screen offset. scrollTrack moves the camera one way and every
 * object, door and tile the other, so the view stays put while the world shifts. drawHud also
 * counts down flashTimer2, aimBlink, flashTime and exitTimer, so it must run exactly once per
 * frame for those timers to keep their pace.
 */
package game;

import SellaNia.TextRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All drawing and game state live in static members, so every method here acts on one shared game.
 */
public final class GameCanvas extends Canvas implements TextRenderer, Runnable {

    private static byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /**
     * Half of the 240 x 320 area that drawHud clips to; missions 3 and 6 draw the cursor effect
     * here.
     */
    static int SCREEN_CENTER_X = 120;
    static int SCREEN_CENTER_Y = 160;

    /**
     * Bit flags that drawHud reads: 2 draws the score block, 4 draws the bottom prompt and sets
     * 0x20, and 0x20 draws the energy bar.
     */
    static int buttonFlag;

    static Sprite[] mainArr;
    static Sprite numberFont;
    static Sprite currentSprite;

    private static String MANIFEST_VERSION_KEY = "MIDlet-Version";

    private static GameCanvas INSTANCE;

    private static boolean isRunning = false;
    private static boolean resourcesLoaded = false;

    static int animFrameInterval = 0;
    private static long lastUpdateMillis = 0L;
    static int frameCounter;
    static int gameState;
    private static int[] scratchInts;
    private static boolean inputLocked;
    private static long stateStartTime;
    static int collectedCount;
    private static int flashTime;
    static int exitTimer;
    private static short[] stageValues;
    static boolean[] flagTable;

    static Actor missionActor;
    static long missionTime;
    static Actor activeTarget;
    static long bonusElapsed;
    static Actor cursorEffect;
    static long gameTime;
    static Actor followTarget;
    static int camX;
    static int camY;
    static Actor pickup;
    static int currentLevel;
    static int flashTimer2;

    /**
     * These rate tables are indexed by currentLevel and weight the matching level accumulators
     * when drawHud sums the score.
     */
    static final int[] scoreRates;
    static final int[] killRates;
    static final int[] spaceRotRates;
    static final int[] foodRates;
    private static int[] fuelRates;

    static int subState;
    static int currentLevelType;
    private static Actor player;
    private static Actor camera;
    private static int backgroundColor;
    private static int hintTimer;
    private static int[] bufX;
    private static int[] bufY;
    private static int lastNitro;
    private static byte[] cacheBuffer;
    private static int blinkTick;
    /**
     * LEVEL_TYPES and timeLimit are indexed by currentLevelType; a timeLimit entry of -1 means the
     * level has no countdown.
     */
    static final int[] LEVEL_TYPES;
    static int bonusTime;
    static final int[] timeLimit;

    private static byte[] tileBytes;
    private static byte[] levelData2;
    static int mapWidth;
    static int mapHeight;
    private static int activeLevelNumber;
    private static int linkWidth;
    private static int linkHeight;
    private static byte[] linkBytes;
    private static byte[] altScriptBytes;
    private static int spawnCount;
    static int gridOffset;
    /**
     * Index 0 and index 5 each widen the HUD energy bar by 12 pixels once their value is above 1.
     */
    static byte[] upgradeLevels;

    static Actor checkpointItem;
    static Actor keySprite;
    static Actor exitGate;
    static Actor bonusGate;
    static Actor[] objects;
    static int objectCount;
    static Actor[] extraActors;
    static int doorCount;
    private static int stepCount;
    private static int currentBatchCount;
    static int dynamicActorCount;

    static short levelScoreAcc;
    static short levelKillsAcc;
    static short levelSpaceRot;
    static short levelFoodAcc;
    static short levelFuelAcc;
    static short levelGunAcc;

    /**
     * Eases the camera toward a goal each call, rather than snapping to it as focusCamera does.
     */
    private static void updateCamera() {
        int xpos;
        int ypos;
        if (followTarget == null) {
            // With no follow target, camX and camY act as pixel offsets from the screen center:
            // (120 - camX) << 8.
            xpos = -camX + 240/2 << 8;
            ypos = -camY + 320/2 << 8;
        } else {
            int dx, dy;
            // Goal is the negated target position plus the center (40960 is 160 << 8), less the
            // camX/camY pixel offset in fixed point.
            int drawX = -followTarget.posX + 30720;
            int drawY = -followTarget.posY + 40960;
            dx = drawX - (camX << 8);
            dy = drawY - (camY << 8);
            xpos = dx;
            ypos = dy;
        }
        // move halfway towards the target position each step
        int tx = camera.posX + xpos >> 1;
        int ty = camera.posY + ypos >> 1;
        camera.posX = tx;
        camera.posY = ty;
    }

    /**
     * Snaps the camera straight onto the target. 46592 is 182 << 8, so the target sits 22 pixels
     * below the vertical center used in updateCamera.
     */
    static void focusCamera(final Actor target) {
        // When the player is attached to an actor in state 15, the horizontal offset comes from
        // that actor's pixel x minus the first value from its getPositions(), not from the fixed
        // 120.
        if (target == player && player.attached != null && player.attached.state == 15) {
            int[] youtubeVideoPosition = player.attached.getPositions();

            int dx = (player.attached.posX >> 8) - youtubeVideoPosition[0];
            camera.posX = -target.posX + (dx << 8);
            camera.posY = -target.posY + 46592;
        } else {
            camera.posX = -target.posX + 30720;
            camera.posY = -target.posY + 46592;
        }
    }

    /**
     * Shifts the world left by one linked segment and loads that segment's tiles into the map. The
     * first 13 columns always keep the previous segment's tail, so the map stays continuous across
     * the seam.
     */
    private static void scrollTrack() {
        boolean reloaded = false;
        // i and j hold the old map size, since a reload overwrites mapWidth and mapHeight.
        int i = mapWidth;
        int j = mapHeight;
        // A new linked script means the map is rebuilt at linkWidth + 13 columns, and the batch
        // and dynamic actor counters restart from zero.
        if (levelData2 != altScriptBytes) {
            reloaded = true;
            currentBatchCount = 0;
            dynamicActorCount = 0;
            levelData2 = altScriptBytes;
            mapWidth = linkWidth + 13;
            mapHeight = linkHeight;
            // carry the old map's last 13 columns over to the new map
            final byte[] newTiles = new byte[(activeLevelNumber = mapWidth * mapHeight)];
            for (int col = i - 13; col < i; ++col) {
                for (int row = 0; row < j; ++row) {
                    newTiles[col - i + mapWidth + row * mapWidth] = tileBytes[col + row * i];
                }
            }
            tileBytes = newTiles;
        }
        // The shift is a column count times 22, moved into fixed point. On a reload the old map
        // width minus the 13 kept columns is used instead: an old width of 40 gives 27 * 22 << 8 =
        // 152064.
        int shift = linkWidth * 22 << 8;
        if (reloaded) {
            shift = (i - 13) * 22 << 8;
        }
        // The camera holds a negated position, so adding the shift here while subtracting it from
        // every object leaves their screen positions unchanged.
        camera.posX += shift;
        for (int idx = 0; idx < objectCount; ++idx) {
            objects[idx].posX -= shift;
            if (objects[idx].bounds != null) {
                objects[idx].bounds[0] -= shift;
                objects[idx].bounds[2] -= shift;
            }
            // State 7 objects also have stats[0] offset by gridOffset, but only when the map was
            // just rebuilt.
            if (objects[idx].state == 7 && reloaded) {
                objects[idx].stats[0] -= gridOffset;
            }
            if (objects[idx].state == 6) {
                objects[idx].stats[25] -= shift;
            }
            // These objects have already been shifted but skip the off-screen check, so they stay
            // active even at negative x.
            if (objects[idx].state == 25 && objects[idx].stats[0] == 2) {
                continue;
            }
            // Objects that end up left of x 0 are switched off with state 0. The three shared
            // actors are exempt so that they survive the scroll.
            if (objects[idx].posX < 0 && objects[idx] != Actor.firstEffect && objects[idx] != Actor.boss2 && objects[idx] != Actor.pendingTarget) {
                objects[idx].state = 0;
            }
        }
        for (int idx = 0; idx < doorCount; ++idx) {
            extraActors[idx].posX -= shift;
            extraActors[idx].bounds[0] -= shift;
            extraActors[idx].bounds[2] -= shift;
            // A door is dropped once its right bound is past the left edge. Later doors move down
            // one slot, and idx is stepped back so the door that moved into this slot is still
            // checked.
            if (extraActors[idx].bounds[2] < 0) {
                --doorCount;
                for (int k = idx; k < doorCount; ++k) {
                    extraActors[k] = extraActors[k + 1];
                }
                --idx;
            }
        }
        // Copies the last 13 columns of every row into the first 13. This must run before the next
        // loop overwrites those last columns.
        for (int row = 0; row < mapHeight; ++row) {
            for (int col = 0; col < 13; ++col) {
                tileBytes[col + row * mapWidth] = tileBytes[col + mapWidth - 13 + row * mapWidth];
            }
        }
        // Fills columns 13 and up from linkBytes, whose rows are linkWidth wide, so column col of
        // the map reads column col - 13 of the link.
        for (int row = 0; row < mapHeight; ++row) {
            for (int col = 13; col < mapWidth; ++col) {
                tileBytes[col + row * mapWidth] = linkBytes[col - 13 + row * linkWidth];
            }
        }
        rebuildLevel(true, reloaded, 13, false);
    }

    /**
     * True only in game state 4 with subState 0 and no hint timer left; drawHud then draws the
     * bottom prompt frame.
     */
    private static boolean canStartRace() {
        if (gameState != 4) return false;
        if (subState == 110
                || subState == 111
                || subState == 11) return false;
        if (subState == 0 && hintTimer <= 0) return true;
        return false;
    }

    /**
     * Advances bonusElapsed in milliseconds for activeTarget, using stats[2] as a length in
     * seconds, stats[1] and stats[3] as the current and next value, and stats[4] as a delay.
     */
    private static void updateBonusTimer() {
        if (activeTarget != null) {
            // Integer division means expiry waits until a full second past stats[2] + 1. With
            // stats[2] = 3, 4999 ms gives 4 and waits, while 5000 ms gives 5 and expires.
            if (bonusElapsed / 1000L > activeTarget.stats[2] + 1) {
                // If a different next value exists (not -1), the timer restarts on it and stats[4]
                // is scaled by 1000 so it counts in milliseconds. Otherwise the target is cleared.
                if (activeTarget.stats[1] != activeTarget.stats[3] && activeTarget.stats[3] != -1) {
                    bonusElapsed = 0L;
                    activeTarget.stats[1] = activeTarget.stats[3];
                    activeTarget.stats[4] *= 1000;
                } else activeTarget = null;
            }
            if (activeTarget != null) {
                // Once on the next value, stats[4] counts down first, and elapsed time only builds
                // up after it goes negative. drawHud shows the message box under the same
                // condition.
                if (activeTarget.stats[1] == activeTarget.stats[3]) {
                    activeTarget.stats[4] -= animFrameInterval;
                    if (activeTarget.stats[4] < 0) bonusElapsed += animFrameInterval;
                } else bonusElapsed += animFrameInterval;
            }
        }
    }


    /**
     * Setting bits 2 and 4 up front makes the score block and the bottom prompt run on every call.
     */
    private static void drawHud(Graphics graphics) {
        buttonFlag |= 6;
        graphics.setClip(0, 0, 240, 320);
        Sprite.setGraphics(graphics);
        // The aim gauge shows in phase 39 while aiming, and always in phases 44, 55 and 56.
        if (Actor.phase == 39 && Actor.aimActive || Actor.phase == 44 || Actor.phase == 56 || Actor.phase == 55) {
            // A negative aimBlink draws steadily. Otherwise the gauge shows for 4 frames out of
            // every 8 while aimBlink counts down.
            if (Actor.aimBlink < 0 || Actor.aimBlink % 8 < 4) {
                mainArr[10].drawFrame(graphics, 84, 120, 115, 0);
                // Maps the angle to the needle tip. An aimAngle of 8192 gives 32 * 35 / 64 = 17,
                // so the tip sits at x 136.
                final int needleX = (Actor.aimAngle >> 8) * 35 / 64 + 120 - 1;
                // One black stroke under four red strokes from nearby origins make a needle
                // several pixels thick with a dark edge.
                graphics.setColor(0);
                graphics.drawLine(120, 132, needleX, 105);
                graphics.drawLine(122, 130, needleX, 105);
                graphics.setColor(0xff0000);
                graphics.drawLine(120, 130, needleX, 105);
                graphics.drawLine(120, 131, needleX, 105);
                graphics.drawLine(121, 130, needleX, 105);
                graphics.drawLine(121, 131, needleX, 105);
            }
            if (Actor.aimBlink >= 0) {
                --Actor.aimBlink;
            }
            if (Actor.phase != 44 && Actor.phase != 56 && Actor.phase != 55) {
                // Below an angle of 8192 the smaller arrow animations are used, and at 8192 or
                // above the larger ones. The sign picks the left (x 62) or right (x 178) side, and
                // exactly 0 draws neither.
                if (Math.abs(Actor.aimAngle) < 8192) {
                    if (Actor.aimAngle > 0) {
                        cursorEffect.setSequence(39);
                        cursorEffect.drawFrame(graphics, 62, 105);
                    }
                    if (Actor.aimAngle < 0) {
                        cursorEffect.setSequence(41);
                        cursorEffect.drawFrame(graphics, 178, 105);
                    }
                } else {
                    if (Actor.aimAngle > 0) {
                        cursorEffect.setSequence(40);
                        cursorEffect.drawFrame(graphics, 62, 105);
                    }
                    if (Actor.aimAngle < 0) {
                        cursorEffect.setSequence(42);
                        cursorEffect.drawFrame(graphics, 178, 105);
                    }
                }
            } else {
                cursorEffect.setSequence(19);
                cursorEffect.drawFrame(graphics, 120, 85);
            }
        }
        if (gameTime > 0L) cursorEffect.drawFrame(graphics, 220, 230);
        if ((buttonFlag & 2) != 0) {
            if (currentLevelType != 3 && (missionActor == null || (missionActor.stats[2] != 1 && missionActor.stats[2] != 3 && missionActor.stats[2] != 6 && missionActor.stats[2] != 5 && missionActor.stats[2] != 2))) {
                // The score is worked out fresh each frame. Each accumulator is multiplied by its
                // rate for the level, and gun pickups always count 200 each.
                final int score = levelScoreAcc * scoreRates[currentLevel] + levelKillsAcc * killRates[currentLevel] + levelFoodAcc * foodRates[currentLevel] + levelSpaceRot * spaceRotRates[currentLevel] + levelFuelAcc * fuelRates[currentLevel] + levelGunAcc * 200;
                numberFont.setPalette(0);
                if (flashTimer2 > 0) --flashTimer2;
                // After the decrement, palette 1 shows for 3-frame runs: 7 / 3 = 2 is even and
                // flashes, while 5 / 3 = 1 does not.
                if (flashTimer2 > 0 && flashTimer2 / 3 % 2 == 0) numberFont.setPalette(1);
                numberFont.drawString(formatNumber(score) + "", 205, 20, 36);
                mainArr[8].drawFrame(graphics, 13, 192, 30, 0);
                // A countdown number over the pending target's icon, hidden in level types whose
                // LEVEL_TYPES entry is 1.
                if (Actor.pendingTarget != null && Actor.pendingTarget.state == 14 && Actor.pendingTarget.stats[3] > 0 && LEVEL_TYPES[currentLevelType] != 1) {
                    mainArr[25].drawFrame(graphics, mainArr[25].getFrameIndex(Actor.animTable[Actor.pendingTarget.stats[1]][0], 0), 202, 70, 0);
                    numberFont.setPalette(1);
                    numberFont.drawString(Actor.pendingTarget.stats[3] + "", 212, 50, 33);
                }
            }
            if (subState != 110) {
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, 0, 240, 0);
            }
            // With no cached text, bit 2 is cleared, but the next call sets it again at its start.
            if (cacheBuffer != null) {
                if (blinkTick % 4 < 2) {
                    currentSprite.setPalette(4);
                    currentSprite.drawText(cacheBuffer, 3, 5, 20);
                }
            } else buttonFlag &= ~2;
        }
        if ((buttonFlag & 4) != 0) {
            if (subState != 110) {
                graphics.setColor(backgroundColor);
                graphics.fillRect(0, 320, 240, 0);
            }
            if (canStartRace()) mainArr[8].drawFrame(graphics, 0, 10, 313, 0);
            buttonFlag &= ~4;
            buttonFlag |= 0x20;
        }
        if ((buttonFlag & 0x20) != 0) {
            // lastNitro remembers the energy last seen. Bit 0x20 is cleared when energy is
            // unchanged or on odd frames, but the bar below is still drawn this call.
            if (Actor.energy != lastNitro && frameCounter % 2 == 0) {
                lastNitro = Actor.energy;
            } else buttonFlag &= ~0x20;
            if (Actor.energy > 0) {
                int barW = 80;
                int spotIndex1 = 1;
                int spotIndex2 = 4;
                // Each upgrade widens the bar by 12 and picks the next pair of end-cap frames, so
                // the frame art matches the width.
                if (upgradeLevels[0] > 1) {
                    barW += 12;
                    ++spotIndex1;
                    ++spotIndex2;
                }
                if (upgradeLevels[5] > 1) {
                    barW += 12;
                    ++spotIndex1;
                    ++spotIndex2;
                }
                mainArr[8].drawFrame(graphics, spotIndex1, 30, 7, 0);
                graphics.setColor(16753152);
                // Multiplying before dividing keeps integer precision. With barW 92, energy 50 and
                // max 100 the bar is 46 pixels, and its highlight rows are 44.
                graphics.fillRect(33, 9, barW * Actor.energy / Actor.maxEnergy - 2, 1);
                graphics.setColor(16711680);
                graphics.fillRect(32, 10, barW * Actor.energy / Actor.maxEnergy, 8);
                graphics.setColor(11932160);
                graphics.fillRect(33, 18, barW * Actor.energy / Actor.maxEnergy - 2, 1);
                mainArr[8].drawFrame(graphics, spotIndex2, 30, 7, 0);
                if (Actor.phase != 30 && (missionActor == null || missionActor.stats[2] != 9) && (checkpointItem == null || checkpointItem.state != 0)) {
                    Actor.drawPowerBar(graphics, 30, 25, Actor.power);
                }
            }
        }
        // Reading the last-frame state before advancing lets the final frame show once before the
        // effect resets to animation 0.
        final boolean lastFrame = Actor.activeEffect.isAtLastFrame();
        Actor.activeEffect.advanceFrame();
        if (lastFrame) Actor.activeEffect.setSequence(0);
        Actor.activeEffect.drawFrame(graphics, 0, 35);
        mainArr[9].setPalette(0);
        if (pickup != null) {
            if (pickup.state == 3 && pickup.stats[1] == 3) {
                mainArr[9].paintFrame(6, 140, 320, 0);
                Actor.drawHealthBar(graphics, 172, 305, 60, 7, pickup.stats[5], pickup.stats[22], 37107);
            }
            if (pickup.state == 25 && pickup.stats[0] == 4) {
                mainArr[9].paintFrame(16, 140, 320, 0);
                Actor.drawHealthBar(graphics, 172, 305, 60, 7, pickup.stats[4], pickup.stats[5], 37107);
            }
            // pickup is used up on each draw, so its health bar stays on screen only if it is set
            // again every frame.
            pickup = null;
        }
        final Graphics screen = graphics;
        // Level type 3 shows the sum of the four accumulators against spawnCount.
        if (currentLevelType == 3) {
            mainArr[8].drawFrame(screen, 9, 195, 42, 0);
            numberFont.setPalette(1);
            numberFont.drawString(levelScoreAcc + levelKillsAcc + levelSpaceRot + levelFoodAcc + " / " + spawnCount, 195, 22, 17);
            currentSprite.setPalette(4);
            currentSprite.drawText(getChunk(467), 195, 9, 17);
        }
        if (timeLimit[currentLevelType] != -1) {
            mainArr[8].drawFrame(screen, 9, 195, 42, 0);
            numberFont.setPalette(1);
            final long remaining;
            // remaining is the limit minus whole elapsed seconds. At 5 or less the number blinks 4
            // frames in 8, and below 6 an extra frame is drawn under it. For example, a limit of
            // 60 with 57500 ms gone leaves 3 and blinks.
            if ((remaining = timeLimit[currentLevelType] - bonusTime / 1000) > 5L || frameCounter % 8 < 4) {
                if (remaining < 6L) mainArr[8].drawFrame(screen, 18, 195, 42, 0);
                numberFont.drawString("" + remaining, 195, 22, 17);
            }
            currentSprite.setPalette(4);
            currentSprite.drawText(getChunk(465), 195, 9, 17);
        } else if (missionActor != null) {
            // Types 3 and 6 draw the timer at x 165 next to the collected count, plus the cursor
            // at the screen center.
            if (missionActor.stats[2] == 3) {
                mainArr[8].drawFrame(screen, 9, 195, 42, 0);
                if (missionActor.stats[1] != -1) {
                    numberFont.setPalette(1);
                    final long remaining;
                    if ((remaining = missionActor.stats[1] - missionTime / 1000L) > 5L || frameCounter % 8 < 4) {
                        if (remaining < 6L) mainArr[8].drawFrame(screen, 18, 195, 42, 0);
                        numberFont.drawString("" + remaining, 165, 22, 17);
                    }
                    currentSprite.setPalette(4);
                    currentSprite.drawText(getChunk(465), 165, 9, 17);
                }
                numberFont.setPalette(1);
                numberFont.drawString(collectedCount + " / " + missionActor.stats[3], 207, 22, 17);
                currentSprite.setPalette(4);
                currentSprite.drawText(getChunk(466), 207, 9, 17);
                cursorEffect.drawFrame(screen, SCREEN_CENTER_X, SCREEN_CENTER_Y);
            }
            if (missionActor.stats[2] == 6) {
                mainArr[8].drawFrame(screen, 9, 195, 42, 0);
                if (missionActor.stats[1] != -1) {
                    numberFont.setPalette(1);
                    final long remaining;
                    if ((remaining = missionActor.stats[1] - missionTime / 1000L) > 5L || frameCounter % 8 < 4) {
                        if (remaining < 6L) mainArr[8].drawFrame(screen, 18, 195, 42, 0);
                        numberFont.drawString("" + remaining, 165, 22, 17);
                    }
                    currentSprite.setPalette(4);
                    currentSprite.drawText(getChunk(465), 165, 9, 17);
                }
                numberFont.setPalette(1);
                numberFont.drawString(collectedCount + " / " + missionActor.stats[3], 207, 22, 17);
                currentSprite.setPalette(4);
                currentSprite.drawText(getChunk(466), 207, 9, 17);
                cursorEffect.drawFrame(screen, SCREEN_CENTER_X, SCREEN_CENTER_Y);
            }
            // Type 5 matches type 3 but has no center cursor.
            if (missionActor.stats[2] == 5) {
                mainArr[8].drawFrame(screen, 9, 195, 42, 0);
                if (missionActor.stats[1] != -1) {
                    numberFont.setPalette(1);
                    final long remaining;
                    if ((remaining = missionActor.stats[1] - missionTime / 1000L) > 5L || frameCounter % 8 < 4) {
                        if (remaining < 6L) mainArr[8].drawFrame(screen, 18, 195, 42, 0);
                        numberFont.drawString("" + remaining, 165, 22, 17);
                    }
                    currentSprite.setPalette(4);
                    currentSprite.drawText(getChunk(465), 165, 9, 17);
                }
                numberFont.setPalette(1);
                numberFont.drawString(collectedCount + " / " + missionActor.stats[3], 207, 22, 17);
                currentSprite.setPalette(4);
                currentSprite.drawText(getChunk(466), 207, 9, 17);
            }
            // Types 1 and 2 print the count without spaces around the slash.
            if (missionActor.stats[2] == 1 || missionActor.stats[2] == 2) {
                mainArr[8].drawFrame(screen, 9, 195, 42, 0);
                if (missionActor.stats[1] != -1) {
                    numberFont.setPalette(1);
                    final long remaining;
                    if ((remaining = missionActor.stats[1] - missionTime / 1000L) > 5L || frameCounter % 8 < 4) {
                        if (remaining < 6L) mainArr[8].drawFrame(screen, 18, 195, 42, 0);
                        numberFont.drawString("" + remaining, 165, 22, 17);
                    }
                    currentSprite.setPalette(4);
                    currentSprite.drawText(getChunk(465), 165, 9, 17);
                }
                numberFont.setPalette(1);
                numberFont.drawString(collectedCount + "/" + missionActor.stats[3], 207, 22, 17);
                currentSprite.setPalette(4);
                currentSprite.drawText(getChunk(466), 207, 9, 17);
            }
            // These types have no count, so only the timer is drawn, at x 195.
            if ((missionActor.stats[2] == 0 || missionActor.stats[2] == 4 || missionActor.stats[2] == 7 || missionActor.stats[2] == 8 || missionActor.stats[2] == 9
                    || missionActor.stats[2] == 10 || missionActor.stats[2] == 11) && missionActor.stats[1] != -1) {
                mainArr[8].drawFrame(screen, 9, 195, 42, 0);
                numberFont.setPalette(1);
                final long remaining;
                if ((remaining = missionActor.stats[1] - missionTime / 1000L) > 5L || frameCounter % 8 < 4) {
                    if (remaining < 6L) mainArr[8].drawFrame(screen, 18, 195, 42, 0);
                    numberFont.drawString("" + remaining, 195, 22, 17);
                }
                currentSprite.setPalette(4);
                currentSprite.drawText(getChunk(465), 195, 9, 17);
            }
            // Types 7, 9, 8 and 11 each add a health bar at the bottom, fed from a different
            // shared actor.
            if (missionActor.stats[2] == 7 && keySprite.state != 0) {
                mainArr[9].paintFrame(13, 140, 320, 0);
                Actor.drawHealthBar(screen, 172, 305, 60, 7, keySprite.stats[1], keySprite.stats[6], 37107);
            }
            if (missionActor.stats[2] == 9) {
                mainArr[9].paintFrame(12, 140, 320, 0);
                Actor.drawHealthBar(screen, 172, 305, 60, 7, checkpointItem.stats[1], checkpointItem.stats[10], 37107);
            }
            if (missionActor.stats[2] == 8) {
                mainArr[9].paintFrame(14, 140, 320, 0);
                Actor.drawHealthBar(screen, 172, 305, 60, 7, exitGate.stats[1], exitGate.stats[17], 37107);
            }
            if (missionActor.stats[2] == 11) {
                mainArr[9].paintFrame(15, 140, 320, 0);
                Actor.drawHealthBar(screen, 172, 305, 60, 7, bonusGate.stats[4], bonusGate.stats[9], 37107);
            }
        }
        // Outside phase 57 with no exit pending, title screen 407 shows only while flashTime
        // counts down.
        if (Actor.phase != 57 && exitTimer <= 0) {
            if (flashTime > 0) {
                drawTitleScreen(graphics, 407);
                --flashTime;
            }
        } else {
            drawTitleScreen(graphics, 408);
            // The effects stop and the sound plays just once, on the frame exitTimer reads 30.
            if (exitTimer == 30) {
                stopEffects();
                playSound(25, 1);
            }
            // When the countdown reaches 0 the current level is entered again. In phase 57 with
            // exitTimer already 0, screen 408 keeps showing and nothing else happens.
            if (exitTimer > 0 && --exitTimer == 0) {
                enterLevel(Actor.currentLevel, 0, 0, 0);
            }
        }
        // The message box shows under the same condition that makes updateBonusTimer advance
        // bonusElapsed.
        if (activeTarget != null && (activeTarget.stats[1] != activeTarget.stats[3] || activeTarget.stats[4] < 0)) drawMessageBox(graphics);
    }

}
