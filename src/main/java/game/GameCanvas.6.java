/*
 * Runs scripted sequences, script events and menu text layout for a canvas-based game, with all
 * state held in static fields. Script bytes in scriptData are split into track slots. Each tick,
 * updateTrack advances a slot's counter and runs a keyframe's opcodes when the counter reaches
 * that keyframe's timestamp. Between keyframes it slides the camera, the slot's actor or its mover
 * by a precomputed per-tick step. tickAll runs only the active group chosen by event 35, while
 * updateTracks runs every enabled slot and restarts or stops those that end. layoutMenu stacks
 * icons and text and returns the final y, so calling it with drawEnabled false only measures a
 * page.
 */
package game;
import SellaNia.TextRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements TextRenderer, Runnable {
    private static byte[] emptyData = new byte[0];
    private static byte[] defaultData = new byte[]{2};
    static int screenCenterX = 120;
    static int screenCenterY = 160;
    /**
     * Bit field: events 121 and 122 set bit 4, event 200 sets bit 2, and startLevel2 and
     * endCutscene set it to -1, which turns every bit on.
     */
    static int stateFlags;
    private static int pendingState;
    static Sprite[] sprites;
    static Sprite font;
    static Sprite sprite;
    private static String appVersion = "x.x.x";
    private static String versionKey = "MIDlet-Version";
    private static boolean running = false;
    private static long lastTick = -1L;
    private static boolean loaded = false;
    private static long elapsedTime;
    static int frameCounter = 0;
    private static long elapsedTime2 = 0L;
    private static Graphics bufferGraphics;
    private static int[] gameKeys = new int[]{68, 3, 37, 22, 7, 60, 61};
    /**
     * layerIds[k] names a group of groupSizes[k] consecutive track slots; groups lie back to back,
     * so a group's first slot is the sum of the sizes before it.
     */
    private static int layerCount;
    private static short[] layerIds;
    private static byte[] groupSizes;
    /**
     * Number of track slots, counted from slot 0, that updateTracks and drawMovers visit.
     */
    private static int activeSlots;
    /**
     * Script bytes for every track; each keyframe is a two-byte timestamp, a one-byte op count,
     * then that many ops, each an unsigned opcode byte followed by its operands.
     */
    private static byte[] scriptData;
    /**
     * Per slot, true when the track is enabled; tickAll and updateTracks skip slots whose entry is
     * false.
     */
    static boolean[] flags;
    /**
     * Per-slot tick counter; a keyframe fires only on the tick the counter equals its timestamp
     * exactly.
     */
    private static int[] cellTypes;
    /**
     * Per slot, what moves between keyframes: 1 the camera, 2 actors[i], 3 cellMovers[i].
     */
    private static byte[] cellKind;
    /**
     * Per-slot bits: 1 turns on movement between keyframes, 2 makes updateTracks restart the track
     * when it ends.
     */
    private static byte[] cellSubKind;
    /**
     * Offset of the keyframe each slot ran most recently.
     */
    private static int[] cellTargets;
    /**
     * Offset of each slot's next keyframe in scriptData, or -1 once the track has passed its end.
     */
    private static int[] cellLinks;
    /**
     * Offset where each slot's script stops; the keyframe whose ops reach or pass it is the last.
     */
    private static int[] cellStates;
    /**
     * Per-slot x and y step added each tick between keyframes, in the same units as posX and posY,
     * which are pixels shifted left by 8.
     */
    private static int[] cellTimers;
    private static int[] cellDirections;
    /**
     * Each slot drives one actor and one separately animated mover; either may be null.
     */
    private static Actor[] actors;
    private static Actor[] cellMovers;
    /**
     * tickAll runs activeCount slots starting at activeGroupStart; event 35 sets both.
     */
    private static int activeCount;
    private static int activeGroupStart;
    private static boolean cutscenePlaying;
    private static Actor focusTarget;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static Actor previousObject;
    private static int scrollStep;
    static boolean skippingCutscene;
    private static int menuState;
    private static int selectedItem;
    private static int actionFlag;
    private static int[] listIds;
    private static boolean drawEnabled;
    private static int menuY;
    static Actor player;
    static long gameTime;
    static Actor cameraTarget;
    /**
     * Opcodes 11 and 12 move the camera only while this is 110; endCutscene resets it to 0.
     */
    static int exitCode;
    private static Actor hero;
    /**
     * Camera positions are kept negated: a script point x is stored as -(x << 8).
     */
    private static Actor camera;
    private static int transitionMode;
    private static int fadeAlpha;
    private static int fadeRadius;
    private static int focusX;
    private static int focusY;
    private static int menuMode;
    private static byte[] cacheBuffer;
    private static int blinkTick;
    private static byte animPhaseA;
    private static byte animPhaseB;
    /**
     * updateCutscene grows cameraOffsetX to 22 and shrinks bottomLimit from 320 to 276;
     * endCutscene restores 0 and 320. Opcode 12 also uses clipWidth and bottomLimit to centre the
     * camera.
     */
    static int cameraOffsetX;
    static int clipWidth;
    static int bottomLimit;
    static Actor[] objects;
    static int objectCount;
    static Actor[] extraActors;
    static int extraActorCount;
    private static int bonusCount;
    static int doorCount;
    static Actor[] animatedObjects;
    /**
     * Bit 1 set means the player asked to skip the running cutscene.
     */
    static int keyState2;
    static int demoFlag;


    // Runs one tick of script track i; returns true once the track has ended
    private static boolean updateTrack(int i) {
        // Actors and movers animate on every call, even after the script has ended, so they keep
        // moving while other tracks run.
        if (actors[i] != null) {
            actors[i].updateAnim();
            actors[i].tick();
            // Count down stat 16 while in state 3
            if (actors[i].state == 3 && actors[i].stats[16] > 0) {
                int[] statAddr = actors[i].stats;
                statAddr[16]--;
            }
            // Count down stat 3 while in state 17
            if (actors[i].state == 17 && actors[i].stats[3] > 0) {
                int[] statAddr = actors[i].stats;
                statAddr[3]--;
            }
            if (actors[i].state == 2 && Actor.stateTimer > 0) {
                Actor.stateTimer--;
            }
        }
        if (cellMovers[i] != null) {
            cellMovers[i].updateAnim();
            cellMovers[i].tick();
        }
        // A track reports finished only on the call after its last keyframe, because the keyframe
        // that ends it still returns false.
        if (cellLinks[i] == -1) {
            return true;
        }
        // The counter moves before the compare, so a keyframe with timestamp t fires on the call
        // that raises the counter to t.
        cellTypes[i]++;
        short timeStamp = readShort(scriptData, cellLinks[i]);
        if (cellTypes[i] == timeStamp) {
            int i2 = cellLinks[i] + 2;
            // Count and opcode bytes are masked to 0-255; an opcode with no case here consumes
            // only its own byte.
            int opCount = scriptData[i2++] & 0xFF;
            for (int opIdx = 0; opIdx < opCount; opIdx++) {
                int opcode = scriptData[i2++] & 0xFF;
                switch (opcode) {
                    case 11:
                        // Move camera to (x, y)
                        short scrollTx = readShort(scriptData, i2);
                        i2 += 2;
                        short scrollTy = readShort(scriptData, i2);
                        i2 += 2;
                        // Example: x = 10 is stored as posX = -2560. focusTarget is cleared as
                        // well.
                        if (exitCode == 110) {
                            camera.posX = -(scrollTx << 8);
                            camera.posY = -(scrollTy << 8);
                            focusTarget = null;
                        }
                        break;
                    case 12:
                        // Centre camera on (x, y)
                        short cTx = readShort(scriptData, i2);
                        i2 += 2;
                        short cTy = readShort(scriptData, i2);
                        i2 += 2;
                        if (exitCode == 110) {
                            // Example: target x 200 with clipWidth 240 gives cx 80; target x 50
                            // gives -70, clamped to 0. Only x is clamped, so cy may be negative.
                            int cx = cTx - clipWidth / 2;
                            int cy = cTy - bottomLimit / 2;
                            if (cx < 0) {
                                cx = 0;
                            }
                            camera.posX = -(cx << 8);
                            camera.posY = -(cy << 8);
                            focusTarget = null;
                        }
                        break;
                    case 13:
                        // One operand byte is skipped. The two shorts are stored whatever exitCode
                        // holds.
                        i2++;
                        cameraTargetX = readShort(scriptData, i2);
                        i2 += 2;
                        cameraTargetY = readShort(scriptData, i2);
                        i2 += 2;
                        if (exitCode == 110) {
                        }
                        break;
                    case 21:
                        // Place actor at (x, y)
                        short stx = readShort(scriptData, i2);
                        i2 += 2;
                        short sty = readShort(scriptData, i2);
                        i2 += 2;
                        actors[i].posX = stx << 8;
                        actors[i].posY = sty << 8;
                        actors[i].dead = false;
                        break;
                    case 22:
                        // Set animation; for the hero, values 0-7 map through the sequence table
                        int v = scriptData[i2++] & 0xFF;
                        if (actors[i] != hero || Actor.object == null) {
                            actors[i].setSequence(v);
                        } else if (v >= 0 && v <= 1) {
                            hero.setSequence(Actor.sequenceTable[Actor.object.stats[1]][0] + v);
                        } else if (v >= 2 && v <= 3) {
                            hero.setSequence(Actor.sequenceTable[Actor.object.stats[1]][2] + (v - 2));
                        } else if (v >= 4 && v <= 5) {
                            hero.setSequence(Actor.sequenceTable[Actor.object.stats[1]][3] + (v - 4));
                        } else if (v >= 6 && v <= 7) {
                            hero.setSequence(Actor.sequenceTable[Actor.object.stats[1]][4] + (v - 6));
                        } else {
                            actors[i].setSequence(v);
                        }
                        break;
                    case 23:
                        // Set actor flag bits; bit 0x800000 stands for 0x40000
                        int flagMask = readInt(scriptData, i2);
                        i2 += 4;
                        // When the 0x800000 bit is present, the rest of the mask is ignored and
                        // only 0x40000 is set.
                        if ((flagMask & 8388608) != 0) {
                            actors[i].flags |= 262144;
                        } else {
                            actors[i].flags |= flagMask;
                        }
                        break;
                    case 24:
                        // Clear actor flag bits; bit 0x800000 stands for 0x40000
                        int clearMask = readInt(scriptData, i2);
                        i2 += 4;
                        if ((clearMask & 8388608) != 0) {
                            // -262145 equals ~0x40000, so only that bit is cleared and the other
                            // mask bits are ignored.
                            actors[i].flags &= -262145;
                        } else {
                            actors[i].flags &= ~clearMask;
                        }
                        break;
                    case 31:
                        // These operands are passed over without effect, which keeps i2 on the
                        // next opcode.
                        i2 += 2;
                        i2 += 2;
                        break;
                    case 32:
                        i2 += 2;
                        break;
                    case 34:
                        // Send message to object
                        short dx = readShort(scriptData, i2);
                        i2 += 2;
                        short dy = readShort(scriptData, i2);
                        i2 += 2;
                        // -1 marks an absent parameter; sendToObject gives the message to the
                        // first object whose id1 matches dx.
                        sendToObject(dx, dy, -1, -1);
                        break;
                    case 35:
                        // Send message with one parameter to object
                        short ax = readShort(scriptData, i2);
                        i2 += 2;
                        short ay = readShort(scriptData, i2);
                        i2 += 2;
                        short az = readShort(scriptData, i2);
                        i2 += 2;
                        sendToObject(ax, ay, az, -1);
                        break;
                    case 36:
                        // Send message with two parameters to object
                        short ex = readShort(scriptData, i2);
                        i2 += 2;
                        short ey = readShort(scriptData, i2);
                        i2 += 2;
                        short es = readShort(scriptData, i2);
                        i2 += 2;
                        short ev = readShort(scriptData, i2);
                        i2 += 2;
                        sendToObject(ex, ey, es, ev);
                        break;
                    case 37:
                        // Raise event without parameters
                        short spawnId1 = readShort(scriptData, i2);
                        i2 += 2;
                        // -1 fills each parameter this opcode does not carry.
                        handleEvent(spawnId1, -1, -1);
                        break;
                    case 38:
                        // Raise event with one parameter
                        short ti1 = readShort(scriptData, i2);
                        i2 += 2;
                        short ti2 = readShort(scriptData, i2);
                        i2 += 2;
                        handleEvent(ti1, ti2, -1);
                        break;
                    case 39:
                        // Raise event with two parameters
                        short di1 = readShort(scriptData, i2);
                        i2 += 2;
                        short di2 = readShort(scriptData, i2);
                        i2 += 2;
                        short diZ = readShort(scriptData, i2);
                        i2 += 2;
                        handleEvent(di1, di2, diZ);
                        break;
                    case 41:
                        // Place mover at (x, y)
                        short mp1 = readShort(scriptData, i2);
                        i2 += 2;
                        short mp2 = readShort(scriptData, i2);
                        i2 += 2;
                        cellMovers[i].posX = mp1 << 8;
                        cellMovers[i].posY = mp2 << 8;
                        break;
                    case 42:
                        // Set mover animation and restart it
                        int mv = scriptData[i2++] & 0xFF;
                        cellMovers[i].setSequence(mv);
                        cellMovers[i].restartAnim();
                        break;
                    case 43:
                        // Set mover flag bits
                        int moverFlagVal = readInt(scriptData, i2);
                        i2 += 4;
                        // Same 0x800000-to-0x40000 rule as opcode 23, applied to the mover.
                        if ((moverFlagVal & 8388608) != 0) {
                            cellMovers[i].flags |= 262144;
                        } else {
                            cellMovers[i].flags |= moverFlagVal;
                        }
                        break;
                    case 44:
                        // Clear mover flag bits
                        int moverMask = readInt(scriptData, i2);
                        i2 += 4;
                        if ((moverMask & 8388608) != 0) {
                            cellMovers[i].flags &= -262145;
                        } else {
                            cellMovers[i].flags &= ~moverMask;
                        }
                        break;
                    case 100:
                        // Event 2 with one parameter
                        short killId = readShort(scriptData, i2);
                        i2 += 2;
                        handleEvent(2, killId, -1);
                        break;
                    case 101:
                        // Event 0 with one parameter
                        short killParam = readShort(scriptData, i2);
                        i2 += 2;
                        handleEvent(0, killParam, -1);
                        break;
                    case 102:
                        // Event 31 with a short and a signed byte parameter
                        short roId = readShort(scriptData, i2);
                        i2 += 2;
                        // The byte is sign-extended, so 0xFF arrives as -1.
                        short roParam = (short) scriptData[i2++];
                        handleEvent(31, roId, roParam);
                        break;
                    case 103:
                        // Send message 40 with two parameters to object
                        short msgGroup = readShort(scriptData, i2);
                        i2 += 2;
                        short msgP1 = readShort(scriptData, i2);
                        i2 += 2;
                        short msgP2 = readShort(scriptData, i2);
                        i2 += 2;
                        sendToObject(msgGroup, 40, msgP1, msgP2);
                        break;
                    case 104:
                        // Event 160 with two parameters
                        short stateId = readShort(scriptData, i2);
                        i2 += 2;
                        short stateParam = readShort(scriptData, i2);
                        i2 += 2;
                        handleEvent(160, stateId, stateParam);
                        break;
                    case 105:
                        // Play sound unless the cutscene is being skipped
                        short sndId3 = readShort(scriptData, i2);
                        i2 += 2;
                        // The skip path runs every remaining keyframe in a burst of calls, and
                        // this check keeps their sounds silent.
                        if (!skippingCutscene) {
                            short flag2 = sndId3;
                            playSound(sndId3, 1);
                        }
                        break;
                }
            }
            // The step is zeroed first, so the target stays still until the next keyframe unless
            // that keyframe begins with a matching move.
            cellTimers[i] = 0;
            cellDirections[i] = 0;
            cellTargets[i] = cellLinks[i];
            // Reaching cellStates ends the track. Otherwise the next keyframe becomes current and
            // its first op is read ahead to set up the glide.
            if (i2 >= cellStates[i]) {
                cellLinks[i] = -1;
            } else {
                cellLinks[i] = i2;
                // Only the next keyframe's first op is examined: i2 + 3 skips its timestamp and op
                // count, and i2 + 4 and i2 + 6 hold that op's x and y. The step is the remaining
                // distance divided by the ticks left, truncated toward zero.
                int elapsed = cellTypes[i];
                short nextTs = readShort(scriptData, i2);
                switch (cellKind[i]) {
                    case 1:
                        if (scriptData[i2 + 3] == 11) {
                            int wx1 = (readShort(scriptData, i2 + 4) << 8);
                            int wy1 = (readShort(scriptData, i2 + 6) << 8);
                            // Example: camera at x 10 (posX -2560) heading for x 20 (-5120) over
                            // 10 ticks gives a step of -256, one pixel per tick.
                            cellTimers[i] = (int) (((-wx1) - camera.posX) / (nextTs - elapsed));
                            cellDirections[i] = (int) (((-wy1) - camera.posY) / (nextTs - elapsed));
                            break;
                        } else if (scriptData[i2 + 3] == 12) {
                            // This read-ahead centres the same way as opcode 12 but does not clamp
                            // x at 0.
                            int ix = (readShort(scriptData, i2 + 4) - clipWidth / 2) << 8;
                            int iy = (readShort(scriptData, i2 + 6) - bottomLimit / 2) << 8;
                            cellTimers[i] = (int) (((-ix) - camera.posX) / (nextTs - elapsed));
                            cellDirections[i] = (int) (((-iy) - camera.posY) / (nextTs - elapsed));
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        if (scriptData[i2 + 3] == 21) {
                            int ix2 = (readShort(scriptData, i2 + 4) << 8);
                            int iy2 = (readShort(scriptData, i2 + 6) << 8);
                            // Example: an actor at x 0 moving to x 5 in 4 ticks steps 1280 / 4 =
                            // 320 per tick. Opcode 21 at the keyframe then sets the exact point,
                            // removing any remainder lost to truncation.
                            cellTimers[i] = (int) ((ix2 - actors[i].posX) / (nextTs - elapsed));
                            cellDirections[i] = (int) ((iy2 - actors[i].posY) / (nextTs - elapsed));
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        if (scriptData[i2 + 3] == 41) {
                            int ix3 = (readShort(scriptData, i2 + 4) << 8);
                            int iy3 = (readShort(scriptData, i2 + 6) << 8);
                            cellTimers[i] = (int) ((ix3 - cellMovers[i].posX) / (nextTs - elapsed));
                            cellDirections[i] = (int) ((iy3 - cellMovers[i].posY) / (nextTs - elapsed));
                            break;
                        } else {
                            break;
                        }
                }
            }
        } else if ((cellSubKind[i] & 1) != 0) {
            switch (cellKind[i]) {
                case 1:
                    camera.posX += cellTimers[i];
                    camera.posY += cellDirections[i];
                    break;
                case 2:
                    actors[i].posX += cellTimers[i];
                    actors[i].posY += cellDirections[i];
                    // Moving an actor also clears dead, as opcode 21 does.
                    actors[i].dead = false;
                    break;
                case 3:
                    cellMovers[i].posX += cellTimers[i];
                    cellMovers[i].posY += cellDirections[i];
                    break;
            }
        }
        return false;
    }

    /**
     * Refreshes the scene, runs the active group's enabled tracks and ticks every object. Returns
     * true when every enabled track in the group has ended, and also when none is enabled.
     */
    private static boolean tickAll() {
        refreshScene();
        boolean allFinished = true;
        for (int i = 0; i < activeCount; i++) {
            if (flags[activeGroupStart + i]) {
                // &= does not short-circuit, so every track is updated this tick even after one
                // has reported it is unfinished.
                allFinished &= updateTrack(activeGroupStart + i);
            }
        }
        for (int i = 0; i < objectCount; i++) {
            objects[i].tick();
        }
        return allFinished;
    }

    /**
     * Visits every slot, not just the active group. A finished track restarts if bit 2 of
     * cellSubKind is set; otherwise it is stopped.
     */
    private static void updateTracks() {
        for (int i = 0; i < activeSlots; i++) {
            boolean finished;
            if (flags[i] && (finished = updateTrack(i))) {
                if ((cellSubKind[i] & 2) != 0) {
                    startTrack(i, true);
                } else {
                    stopTrack(i);
                }
            }
        }
    }

    /**
     * Draws every non-null mover in slots 0 to activeSlots - 1, whether or not the slot is
     * enabled.
     */
    private static void drawMovers(Graphics g2) {
        for (int i = 0; i < activeSlots; i++) {
            Actor b2;
            if ((b2 = cellMovers[i]) != null) {
                b2.draw(g2);
            }
        }
    }

    private static void updateCutscene() {
        // Cleared each frame, so the flag is true only while a skip is running.
        skippingCutscene = false;
        // On a skip, tickAll is called until every active track has ended, so all remaining
        // keyframes run within this one frame. Then the normal finishing step runs, followed by
        // endCutscene.
        if (cutscenePlaying && (keyState2 & 1) != 0) {
            skippingCutscene = true;
            while (!tickAll()) {
            }
            onTracksFinished();
            endCutscene();
            skippingCutscene = false;
            return;
        }
        // The letterbox slides in over 11 frames as scrollStep goes 2, 4 ... 22. bottomLimit ends
        // at 276, menuMode at 132, and camera.posY drops by 11 * 512 = 5632, the same amount
        // endCutscene adds back.
        if (scrollStep < 22) {
            scrollStep += 2;
            menuMode += 12;
            cameraOffsetX = 0 + scrollStep;
            if (cameraOffsetX < 0) {
                cameraOffsetX = 0;
            }
            bottomLimit = 320 - (2 * scrollStep);
            camera.posY -= 512;
        }
        // On a normal frame, onTracksFinished runs once the active group has ended; endCutscene is
        // not called on this path.
        if (tickAll()) {
            onTracksFinished();
        }
    }

    /**
     * Dispatches numeric script events. p1 and p2 are -1 when the event carries no parameter, and
     * ids with no case do nothing.
     */
    private static void handleEvent(int eventId, int p1, int p2) {
        switch (eventId) {
            case -6:
                byte x;
                // Only the low 8 bits of p1 and p2 are kept.
                animPhaseA = (byte) (x = (byte) p1);
                byte y;
                animPhaseB = (byte) (y = (byte) p2);
                return;
            case -4:
                leaveScene(false);
                return;
            case -3:
                returnToMenu();
                return;
            case -1:
                restartScene(false, false, 0, true);
                return;
            case 10:
                return;
            case 15:
                return;
            case 16:
                return;
            case 35:
                // Event 35 switches the active group: the old group's tracks are stopped, then the
                // layer with id p1 is found and its slots are started.
                for (int i2 = 0; i2 < activeCount; i2++) {
                    stopTrack(activeGroupStart + i2);
                }
                for (int i3 = 0; i3 < layerCount; i3++) {
                    if (layerIds[i3] == p1) {
                        // Example: groupSizes {3, 2, 4} with a match at index 2 gives groupStart 5
                        // and activeCount 4, so slots 5 to 8 run. With no match the old range is
                        // kept but stays stopped. If several layers share the id, each is started,
                        // and the last becomes the active group.
                        int groupStart = 0;
                        for (int j = 0; j < i3; j++) {
                            groupStart += groupSizes[j];
                        }
                        activeGroupStart = groupStart;
                        activeCount = groupSizes[i3];
                        for (int i4 = 0; i4 < activeCount; i4++) {
                            startTrack(activeGroupStart + i4, false);
                        }
                    }
                }
                break;
            case 110:
                // Events 110, 111 and 113 set the same alpha; 111 doubles the radius of 110, and
                // 113 also takes a focus point from p1 and p2 shifted left by 8. Event 112 clears
                // both values and sets the focus to -1.
                transitionMode = 0;
                fadeAlpha = 4194304;
                fadeRadius = 262144;
                return;
            case 111:
                transitionMode = 0;
                fadeAlpha = 4194304;
                fadeRadius = 524288;
                return;
            case 112:
                transitionMode = 0;
                fadeAlpha = 0;
                fadeRadius = 0;
                focusX = -1;
                focusY = -1;
                return;
            case 113:
                transitionMode = 0;
                fadeAlpha = 4194304;
                fadeRadius = 262144;
                focusX = p1 << 8;
                focusY = p2 << 8;
                return;
            case 120:
                return;
            case 121:
                // Events 121 and 122 both set bit 4 of stateFlags.
                stateFlags |= 4;
                return;
            case 122:
                stateFlags |= 4;
                break;
            case 200: {
                // Resources are released before chunk 81 is loaded and kept in cacheBuffer;
                // blinkTick starts at 20.
                releaseResources();
                byte[] chunk = getChunk(81);
                int ticks = 20;
                byte[] data = chunk;
                cacheBuffer = chunk;
                blinkTick = 20;
                stateFlags |= 2;
                return;
            }
            default:
                break;
        }
    }

    private static void endCutscene() {
        // Undoes the letterbox from updateCutscene, hands the camera back to previousObject and
        // sets stateFlags to -1, turning every bit on.
        refreshScene();
        scrollStep = 0;
        menuMode = 0;
        cameraOffsetX = 0;
        bottomLimit = 320;
        camera.posY += 5632;
        stateFlags = -1;
        cameraTarget = previousObject;
        focusOn(previousObject);
        int i = 0;
        // With exitCode back at 0, opcodes 11 and 12 no longer move the camera.
        exitCode = 0;
    }

    private static void sendToObject(int id1, int id2, int x, int y) {
        // Searches objects, then extraActors, then animatedObjects. Only the first object whose
        // id1 matches receives handleMessage(id2, x, y), and the search stops there.
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && objects[i].id1 == id1) {
                objects[i].handleMessage(id2, x, y);
                return;
            }
        }
        for (int i = 0; i < extraActorCount; i++) {
            if (extraActors[i].id1 == id1) {
                extraActors[i].handleMessage(id2, x, y);
                return;
            }
        }
        for (int i = 0; i < doorCount; i++) {
            if (animatedObjects[i] != null && animatedObjects[i].id1 == id1) {
                animatedObjects[i].handleMessage(id2, x, y);
                return;
            }
        }
        for (int i = 0; i < Actor.reservedCount; i++) {
            if (Actor.reservedIds[i] == id1) {
                return;
            }
        }
    }

    /**
     * Box test in shifted units: returns true when both |dx| and |dy| are under 44 pixels (11264).
     * Example: 40 pixels apart on x and 10 on y gives true; exactly 44 on either axis gives false.
     */
    static boolean isNear(Actor a2, Actor b2, int minDist) {
        int ax = a2.posX;
        int ay = a2.posY;
        int bx = b2.posX;
        int by = b2.posY;
        if (Math.abs(ax - bx) < (44 << 8) && Math.abs(ay - by) < (44 << 8)) {
            return true;
        }
        return false;
    }

    private static void startLevel2(int actionKind, int itemIndex, int extra) {
        // Saves the current state, then opens screen 23 at menuState 0, keeping itemIndex and
        // actionKind for that screen.
        pushState();
        stateFlags = -1;
        pendingState = -1;
        setScreen(23);
        menuState = 0;
        selectedItem = itemIndex;
        actionFlag = actionKind;
        // For actionKind 1, the item starts at 1 and gains one for each of chunks 443 to 463 that
        // holds exactly the single byte 42. With three such chunks, selectedItem becomes 4.
        if (actionKind == 1) {
            selectedItem = 1;
            for (int i = 0; i < 21; i++) {
                byte[] chunk;
                if ((chunk = getChunk(i + 443)) != null && chunk.length == 1 && chunk[0] == 42) {
                    selectedItem++;
                }
            }
        }
    }

    private static int measureText(int chunkId, int y) {
        // Lays out a text chunk centred at x 120, drawing it only when drawEnabled is set, and
        // returns the vertical space it takes: n cells of getCellWidth plus n - 1 gaps of
        // getSpacing, with n = layoutInfo[0]. Example: n 3, cell 10, spacing 2 gives 34.
        byte[] text = getChunk(chunkId);
        short[] layoutInfo = font.parseFrames(text, 202);
        if (drawEnabled) {
            font.layoutFrames(text, layoutInfo, 120, y, 0, -1, 17);
        }
        return (layoutInfo[0] * font.getCellWidth()) + ((layoutInfo[0] - 1) * font.getSpacing());
    }

    private static int layoutMenu(int y) {
        // Stacks the current page's icon rows and text blocks down from y and returns the final y.
        // Icons draw only when drawEnabled is set, so a call with it false only measures. Unknown
        // menuState values return y unchanged.
        switch (menuState) {
            case 0:
                if (drawEnabled) {
                    sprites[10].drawFrame(30, 84, y, 0);
                    sprites[10].drawFrame(31, 108, y, 0);
                    sprites[10].drawFrame(32, 132, y, 0);
                    sprites[10].drawFrame(33, 156, y, 0);
                }
                // Each icon row takes 11 pixels, and each text block but the last is followed by a
                // 12-pixel gap.
                y += 11;
                y += measureText(344, y) + 12;
                if (drawEnabled) {
                    sprites[10].drawFrame(31, 21, y, 0);
                    sprites[10].drawFrame(33, 45, y, 0);
                    sprites[10].drawFrame(31, 79, y, 0);
                    sprites[10].drawFrame(32, 103, y, 0);
                    sprites[10].drawFrame(32, 137, y, 0);
                    sprites[10].drawFrame(30, 161, y, 0);
                    sprites[10].drawFrame(30, 195, y, 0);
                    sprites[10].drawFrame(33, 219, y, 0);
                }
                y += 11;
                y += measureText(345, y) + 12;
                if (drawEnabled) {
                    sprites[10].drawFrame(34, 120, y, 0);
                }
                y += 11;
                y += measureText(346, y) + 12;
                if (drawEnabled) {
                    sprites[10].drawFrame(69, 120, y, 0);
                }
                y += 11;
                return y + measureText(347, y);
            case 1:
                y += measureText(349, y) + 12;
                measureText(350, y);
                int nameWidth;
                // Arrows sit at least 24 pixels from the centre
                if ((nameWidth = font.measureWidth(getChunk(350))) < 24) {
                    nameWidth = 24;
                }
                // Example: a name 30 wide puts the left arrows at 66 and 90 and the right ones at
                // 150 and 174, so the name's full width stays clear of them.
                int arrowX = 120 - nameWidth - 24;
                if (drawEnabled) {
                    sprites[10].drawFrame(32, arrowX, y + 6, 0);
                    sprites[10].drawFrame(32, arrowX + 24, y + 6, 0);
                    sprites[10].drawFrame(33, 120 + nameWidth, y + 6, 0);
                    sprites[10].drawFrame(33, 120 + nameWidth + 24, y + 6, 0);
                }
                y += 12;
                y += measureText(351, y + 1) + 12;
                // Chunk 350 is laid out again at the new y, and the earlier nameWidth places the
                // two markers on either side of it.
                measureText(350, y);
                if (drawEnabled) {
                    sprites[10].drawFrame(65, 120 - nameWidth, y + 6, 0);
                    sprites[10].drawFrame(66, nameWidth + 120, y + 6, 0);
                }
                y += 12;
                y += measureText(353, y + 1) + 12;
                y += measureText(354, y) + 12;
                if (drawEnabled) {
                    sprites[10].drawFrame(30, 108, y, 0);
                    sprites[10].drawFrame(31, 132, y, 0);
                }
                y += 12;
                return y + measureText(355, y);
            case 2:
                y += measureText(357, y) + 12;
                return y + measureText(358, y);
            case 3:
                if (drawEnabled) {
                    sprites[11].drawFrame(8, 120, y, 0);
                }
                y += 11;
                y += measureText(360, y) + 24;
                if (drawEnabled) {
                    sprites[11].drawFrame(0, 120, y, 0);
                }
                y += 11;
                return y + measureText(361, y);
            case 4:
                if (drawEnabled) {
                    sprites[10].drawFrame(69, 120, y, 0);
                }
                y += 11;
                return y + measureText(363, y);
            case 5:
                // The y reached after a 22-pixel gap is stored in menuY before the text is added;
                // this case then leaves through the shared return.
                y += 22;
                menuY = y;
                y += 11;
                y += measureText(365, y);
                break;
        }
        return y;
    }

}
