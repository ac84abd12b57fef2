/*
 * Runs a 240x320 game screen whose state lives entirely in static fields: it reads packed resource
 * sections, steps a staged startup sequence that builds sound players and sprites, and drives
 * level script slots and scene triggers. A section read by readSection fills dataChunks[0], with
 * byte offsets in chunkIndexes[0]. advanceState runs one stage per call, and some stages step
 * stage back so they repeat. enterScene picks a slot group by id and binds each slot through
 * initSlot, leaveLevel releases that group again, and updateTriggers watches the current player
 * record to end a scene or chain into the next one.
 */
package game;

import SellaNia.GameState;
import SellaNia.Hud;
import SellaNia.TextRenderer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements TextRenderer, Runnable {

    /**
     * Indices listed here make isUnlocked return false; emptyLength caches the list length so the
     * check loop does not re-read it.
     */
    private static byte[] emptyBytes = new byte[0];
    private static int emptyLength = emptyBytes.length;

    /**
     * Screen centre, half of the 240x320 drawing area used throughout.
     */
    static int centerX = 240 / 2;

    static int centerY = 320 / 2;

    static int actionCode;

    private static int redrawFlag;

    static Sprite[] sprites;

    static Sprite font;

    static Sprite currentSprite;

    static boolean loaded;

    private static String appVersion = "x.x.x";

    private static String versionKey = "MIDlet-Version";

    private static int loadStep;

    private static boolean running = false;
    private static boolean loaded2 = false;

    static int frameCounter = 0;

    private static Graphics bufferGraphics;

    static int tick;

    /**
     * Case selector for advanceState; stages that step it back by one run again on the next call.
     */
    private static int stage;

    private static int[] frameTable = new int[]{68, 3, 4, 5, 22, 6, 7, 68, 61};

    private static int[] gameKeys = new int[]{68, 3, 37, 22, 7, 60, 61};

    private static int textIdA;

    private static int levelIndex;

    private static int optionTwo;

    private static boolean hasAction;

    /**
     * Running count of bytes consumed by readByte and readFully.
     */
    private static int bytesRead;

    private static int animOffset;

    /**
     * Sprite index walked from 7 up to 11 by stages 8 and 9, and reset to 7 between them.
     */
    private static int loadIndex2;

    static int cameraX;

    private static int flashTime;

    private static int layerCount;

    /**
     * Group ids searched by enterScene and initLevelSlots; groupSizes gives the slot count of each
     * group, and groups lie back to back in the slot arrays.
     */
    private static short[] layerIds;

    private static byte[] groupSizes;
    private static int activeSlots;

    /**
     * Start of each slot's record in scriptData; entry i+1 is also the end of record i.
     */
    private static short[] cellOffsets;
    private static byte[] scriptData;

    /**
     * Per-slot active flag, set by initSlot and cleared by releaseSlot.
     */
    static boolean[] flags;

    private static int[] cellTypes;
    private static byte[] cellKind;
    private static byte[] cellSubKind;
    private static int[] cellTargets;
    private static int[] cellLinks;
    private static int[] cellStates;
    private static int[] cellTimers;
    private static int[] cellDirections;

    /**
     * Actor bound to each slot by initSlot (kind 2); cellMoverAlt holds the actor created for kind
     * 3 slots.
     */
    private static Actor[] actors;
    private static Actor[] cellMoverAlt;

    /**
     * activeGroupStart and activeCount give the slot range of the scene entered last, which
     * leaveLevel releases.
     */
    private static int activeCount;
    private static int activeGroupStart;
    private static boolean cutscenePlaying;

    private static Actor focusTarget;

    /**
     * Table of up to 128 level keys, ended by the first zero entry.
     */
    private static short[] shortTable;

    private static Actor previousObject;

    private static int scrollStep;

    static Actor player;

    static Actor activeTarget;

    static Actor effectOwner;

    static long gameTime;

    static long elapsedTime;

    static Actor cameraTarget;

    /**
     * Set to 110 while a scene is entered and to 111 after leaveLevel; unloadActive checks for
     * 110.
     */
    static int exitCode;

    private static int focusIndex;

    static int selectedSlot;

    private static Actor hero;

    private static Actor camera;

    private static int menuMode;

    static int cameraOffsetX;

    static int bottomLimit;

    static Actor[] backgroundSprites;

    static Actor[] doorLinks;

    static Actor[] lockLinks;

    static Actor[] ballLinks;

    static Actor checkpointItem;

    static Actor[] chainLinks;

    static Actor keySprite;

    static Actor[] decorSprites;

    static Actor exitGate;

    static Actor rescueSprite;

    static Actor bonusGate;

    static Actor[] objects;

    static int objectCount;

    static Actor[] extraActors;

    static int cursorX;

    private static int bonusCount;

    static int doorCount;

    static Actor[] animatedObjects;

    static ByteArrayInputStream[] soundData;

    static Player[] musicPlayers;

    private static byte[] mimeIndex;

    private static byte[] soundVolumes;

    static String[] mimeTypes2;

    static int keyState2;

    private static byte[][] dataChunks;

    private static short[][] chunkIndexes;

    private static String currentResource;

    /**
     * Records the level parameters, saves the current state through pushState and switches to
     * screen 5; actionCode and redrawFlag are reset afterwards so no earlier input or redraw
     * request carries over.
     */
    private static void startLevel(int textId, int option, int level) {
        levelIndex = level;
        optionTwo = option;

        textIdA = textId;
        pushState();
        setScreen(5);

        actionCode = -1;
        redrawFlag = -1;
    }

    // Maps each byte value to its position in chunk 441, or -1 if absent.
    private static byte[] buildIndexTable() {
        byte[] result = new byte[256];
        byte[] data = getChunk(441);
        int length = data.length;

        // Prefill with -1 so byte values absent from the chunk stay marked as missing.
        for (int i = 0; i < 256; i++) {
            result[i] = -1;
        }

        // A value that occurs twice keeps its last position, e.g. a byte at positions 2 and 5 maps
        // to 5; positions above 127 wrap to negative bytes through the cast.
        for (int i = 0; i < length; i++) {
            result[data[i] & 0xFF] = (byte)i;
        }

        return result;
    }

    /**
     * Returns false on any exception: a missing resource gives a null stream, and the close call
     * then throws, so a failed load never reports success.
     */
    private static boolean loadResource(String resource) {
        clearResourceState();
        currentResource = resource;

        try {
            // Collections before and after reading give the large section buffer as much free heap
            // as possible.
            System.gc();

            InputStream reader = "a".getClass().getResourceAsStream(GameState.resourcePath(resource));

            System.gc();
            readSection(reader);
            reader.close();

            System.gc();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Section layout is a little-endian count n, then n offsets stored at indexes 1..n (index 0
     * stays 0), then data whose length is the last offset. For n = 3 with offsets 10, 25, 40,
     * chunkIndexes[0] becomes {0, 10, 25, 40}, 40 data bytes are read and (3 + 1) * 4 + 40 = 56 is
     * returned. Offsets are cast to short, so values above 32767 wrap.
     */
    private static int readSection(InputStream reader) {
        int compressedLength = 0;

        try {
            compressedLength = readInt(reader);
            chunkIndexes[0] = new short[compressedLength + 1];

            for (int i = 1; i < compressedLength + 1; i++) {
                int value = readInt(reader);
                chunkIndexes[0][i] = ((short)value);
            }

            dataChunks[0] = new byte[chunkIndexes[0][compressedLength]];
            readFully(reader, dataChunks[0], 0, dataChunks[0].length);

        } catch (Exception e) {
        }

        return (compressedLength + 1 << 2) + dataChunks[0].length;
    }

    /**
     * Assembles four bytes least significant first, e.g. 0x10 0x27 0x00 0x00 gives 10000.
     */
    private static int readInt(InputStream reader) throws IOException {
        int value0 = readByte(reader) & 0xff;
        int value1 = (readByte(reader) & 0xff) << 8;
        int value2 = (readByte(reader) & 0xff) << 16;
        int value3 = (readByte(reader) & 0xff) << 24;

        return value0 | value1 | value2 | value3;
    }

    /**
     * Counts only real bytes, so the -1 returned at end of stream does not add to bytesRead.
     */
    private static int readByte(InputStream reader) throws IOException {
        int value = reader.read();

        if (value >= 0) {
            bytesRead++;
        }

        return value;
    }

    /**
     * Reads repeatedly until length bytes are placed, since one read may return fewer bytes than
     * requested; bytesRead grows by the full length.
     */
    private static int readFully(InputStream reader, byte[] buffer, int offset, int length) {
        int readlen = 0;
        int readlen2 = length;

        try {
            while (readlen2 > 0) {
                int v2 = reader.read(buffer, readlen, readlen2);
                readlen2 -= v2;
                readlen += v2;
            }
        } catch (Exception e) {
        }

        bytesRead += length;

        return length;
    }

    /**
     * Every call advances animOffset before the stage runs; later stages overwrite it with -3 or
     * -2.
     */
    private static void advanceState() {
        animOffset++;

        switch (stage) {
            case 0:
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 240, 320);
                return;
            case 1:
                // Stores the MIDlet-Version attribute for later display.
                appVersion = ((MIDlet) GameState.midlet).getAppProperty(versionKey);
                return;
            case 2:
                return;
            case 3: {
                // Builds a prefetched player for each of the 32 sound pack entries except 1 and
                // 31; soundVolumeMap is read as (id, volume) pairs.
                soundVolumes = new byte[32];
                openPack("/snd", true);
                soundData = new ByteArrayInputStream[32];
                musicPlayers = new Player[32];
                mimeIndex = new byte[32];

                for (int i = 0; i < 32; i++) {
                    if (i != 1 && i != 31) {
                        for (int j = 0; j < soundVolumeMap.length; j += 2) {
                            if (soundVolumeMap[j] == i) {
                                soundVolumes[i] = soundVolumeMap[j + 1];
                            }
                        }

                        try {
                            byte[] bs = readPackEntry(i);
                            soundData[i] = new ByteArrayInputStream(bs);

                            // Detect the format from the header: "MThd" (MIDI), "RIFF" (WAV), "#!AMR" (AMR)
                            int type = -1;
                            if (bs[0] == 77 && bs[1] == 84 && bs[2] == 104 && bs[3] == 100) {
                                type = 2;
                            } else if (bs[0] == 82 && bs[1] == 73 && bs[2] == 70 && bs[3] == 70) {
                                type = 1;
                            } else if (bs[0] == 35 && bs[1] == 33 && bs[2] == 65 && bs[3] == 77 && bs[4] == 82) {
                                type = 0;
                            }

                            // The type doubles as the index into mimeTypes2, so that array must
                            // list the content types in the order 0 AMR, 1 WAV, 2 MIDI.
                            mimeIndex[i] = (byte)type;
                            if (mimeIndex[i] == -1) {
                                soundData[i] = null;
                                continue;
                            }

                            musicPlayers[i] = Manager.createPlayer(soundData[i], mimeTypes2[mimeIndex[i]]);
                            // Realizing and prefetching now moves the decoding work into loading;
                            // the byte stream is dropped once the player owns the data.
                            musicPlayers[i].realize();
                            musicPlayers[i].prefetch();
                            soundData[i] = null;
                        } catch (Exception e) {
                        }

                        System.gc();
                    }
                }

                clearResourceState();
                currentSprite.reset();
                currentSprite.prepareFrame(0, 0, -1, -1);
                currentSprite.prepareFrame(4, 0, -1, -1);
                return;
            }
            case 4:
                return;
            case 5:
                return;
            case 6:
                return;
            case 7: {
                clearResourceState();
                // Opens the /d4 pack whose entries 0 to 4 become sprites 7 to 11 in stage 8.
                openPack("/d4", true);
                loadIndex2 = 7;
                return;
            }
            case 8:
                if (loadIndex2 < 12) {
                    sprites[loadIndex2] = new Sprite();
                    // Pack entry is offset by 7, e.g. loadIndex2 = 9 reads entry 2.
                    sprites[loadIndex2].load(readPackEntry(loadIndex2 - 7), 0);
                    loadIndex2++;
                    stage--;
                    return;
                }

                // Pack state is cleared once all five sprites exist, and loadIndex2 restarts at 7
                // for the frame preparation pass.
                clearResourceState();
                loadIndex2 = 7;
                return;
            case 9:
                Actor.hudActor = new Actor((byte)1, new int[]{0}, 9, 0, 0, -1);

                if (loadIndex2 < 12) {
                    Sprite sprite = sprites[loadIndex2];

                    // Only sprites that loaded and pass isUnlocked get every frame prepared.
                    if (sprite != null && isUnlocked(loadIndex2)) {
                        for (int i = 0; i < sprite.frameCount; i++) {
                            sprite.prepareFrame(i, 0, -1, -1);
                        }
                        sprite.finishLoading();
                    }

                    loadIndex2++;
                    stage--;
                }

                effectOwner = new Actor((byte)1, new int[]{0}, 10, 0, 0, -1);
                return;
            case 10:
                if (isUnlocked(8)) {
                    sprites[8].prepareFrame(0, 0, 0, -1);
                }

                Actor.activeCamera = camera = new Actor();
                sprites[41].setAnimation(0);
                // Draws sprite 41 at the screen centre (120, 160).
                sprites[41].draw(bufferGraphics, 1, 120, 160, 0);
                animOffset = -3;
                return;
            case 11: {
                animOffset = -3;
                playSound(22, 1);
                return;
            }
            case 12:
                animOffset = -2;

                // Holds on this stage until keyState2 becomes non-zero.
                if (keyState2 == 0) {
                    stage--;
                    return;
                }
                break;
            case 13:
            case 14:
            case 15:
                animOffset = -3;
                sprites[41].setAnimation(0);
                sprites[41].draw(bufferGraphics, 0, 120, 160, 0);
                return;
            case 16:
                animOffset = -3;
                hasAction = true;
                // Final stage: opens the menu built from frameTable and shows screen 2.
                openMenu(frameTable, 2);
                setScreen(2);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a 160-pixel bar inside a framed box at row y; value is capped at maxValue and a
     * negative value draws nothing. With value 30 and maxValue 120 the filled part is 30 * 160 /
     * 120 = 40 pixels wide, starting at x = 40.
     */
    private static void drawProgressBar(Graphics g, int y, int value, int maxValue) {
        if (value > maxValue) {
            value = maxValue;
        }

        if (value < 0) {
            return;
        }

        g.setColor(0);
        g.fillRect(39, y - 1, 162, 6);
        g.setColor(-3004672);
        g.drawRect(38, y - 2, 163, 7);

        int n = value * 160 / maxValue;
        if (n > 160) {
            n = 160;
        }

        g.setColor(16777215);
        g.fillRect(240 / 6, y, n, 4);
    }

    /**
     * Returns false when i appears in emptyBytes, true otherwise.
     */
    private static boolean isUnlocked(int i) {
        if (emptyLength < 0) {
            return false;
        }

        for (int j = 0; j < emptyLength; j++) {
            if (i == ((int)emptyBytes[j])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the condition selected by player.stats[2] and, once it holds, ends the trigger:
     * spawnEvent runs first because it reads player.stats, then player is cleared so the trigger
     * fires only once. Most branches then either enter the scene in stats[5] or set gameTime to
     * 3000 and start sequence 36 on effectOwner.
     */
    static void updateTriggers() {
        if (player == null) {
            return;
        }

        // Type 0 waits while an extra actor in state 102 with flag 4096 overlaps the player, while
        // hasBlockingActors reports true, or while a door in state 6 has a non-zero stats[0].
        if (player.stats[2] == 0) {
            for (int i = 0; i < cursorX; i++) {
                Actor u = extraActors[i];

                if (u != null && u.state == 102 && (u.flags & 4096) != 0 && Actor.rectsOverlap(GameCanvas.player.computeBounds(), u.computeBounds())) {
                    return;
                }
            }

            if (hasBlockingActors()) {
                return;
            }

            for (int i2 = 0; i2 < doorLinks.length; i2++) {
                Actor w5 = doorLinks[i2];

                if (w5 != null && w5.state == 6 && w5.stats[0] != 0) {
                    return;
                }
            }

            spawnEvent();

            int i3 = player.stats[5];
            player = null;

            if (i3 != -1) {
                enterScene(i3);
            } else {
                gameTime = 60 * 50;
                effectOwner.setSequence(36);
            }
            return;
        }

        if (player.stats[2] == 1) {
            // Types 1, 2, 3, 5 and 6 fire when cameraX reaches the threshold in stats[3].
            if (cameraX >= player.stats[3]) {
                spawnEvent();
                player = null;

                gameTime = 60 * 50;
                effectOwner.setSequence(36);
                activeTarget = null;

                // Doors held in state 6 with a non-zero stats[0] are returned to state 0.
                for (Actor w : doorLinks) {
                    if (w != null && w.state == 6 && w.stats[0] != 0) {
                        w.state = 0;
                    }
                }
            }
            return;
        }

        if (player.stats[2] == 2) {
            if (cameraX >= player.stats[3]) {
                activeTarget = null;

                gameTime = 60 * 50;
                effectOwner.setSequence(36);

                spawnEvent();
                player = null;
            }
            return;
        }

        if (player.stats[2] == 3 || player.stats[2] == 6) {
            if (cameraX >= player.stats[3]) {
                // Type 6 frees decor actors in state 26; type 3 frees and hides lock actors in
                // state 16.
                if (player != null && player.stats[2] == 6) {
                    for (Actor a : decorSprites) {
                        if (a != null && a.state == 26) {
                            a.state = 0;
                        }
                    }
                } else {
                    for (Actor a : lockLinks) {
                        if (a != null && a.state == 16) {
                            a.state = 0;
                            a.visible = false;
                        }
                    }
                }

                spawnEvent();
                player = null;

                gameTime = 60 * 50;
                effectOwner.setSequence(36);
                activeTarget = null;

                hero.setAction2(0);
            }
            return;
        }

        if (player.stats[2] == 5) {
            if (cameraX >= player.stats[3]) {
                spawnEvent();
                player = null;

                gameTime = 60 * 50;
                effectOwner.setSequence(36);

                activeTarget = null;

                hero.setAction2(0);

                for (Actor a : chainLinks) {
                    if (a != null && a.state == 23) {
                        a.state = 0;
                    }
                }
            }
            return;
        }

        if (player.stats[2] == 4) {
            // Type 4 waits for Actor.phase 30 and leaves gameTime unchanged.
            if (Actor.phase != 30) {
                return;
            }
            spawnEvent();

            activeTarget = null;

            player = null;
            return;
        }

        if (player.stats[2] == 7) {
            // Types 7 to 10 wait while their target actor exists, has a non-zero state and lacks
            // flag 0x40000.
            if (keySprite != null && keySprite.state != 0 && (keySprite.flags & 0x40000) == 0) {
                return;
            }

            if (hasBlockingActors()) {
                return;
            }

            spawnEvent();
            player = null;

            gameTime = 60 * 50;
            effectOwner.setSequence(36);

            return;
        }

        if (player.stats[2] == 8) {
            if (exitGate != null && exitGate.state != 0 && (exitGate.flags & 0x40000) == 0) {
                return;
            }

            spawnEvent();

            int i3 = player.stats[5];
            player = null;

            for (Actor a : backgroundSprites) {
                if (a != null && a.state == 3) {
                    a.state = 0;
                }
            }

            if (i3 != -1) {
                enterScene(i3);
            } else {
                gameTime = 60 * 50;
                effectOwner.setSequence(36);
            }
            return;
        }

        if (player.stats[2] == 9) {
            if (checkpointItem != null && checkpointItem.state != 0 && (checkpointItem.flags & 0x40000) == 0) {
                return;
            }

            spawnEvent();
            player = null;

            gameTime = 60 * 50;
            effectOwner.setSequence(36);

            return;
        }

        if (player.stats[2] == 10) {
            if (rescueSprite != null && rescueSprite.state != 0 && (rescueSprite.flags & 0x40000) == 0) {
                return;
            }

            spawnEvent();
            player = null;

            gameTime = 60 * 50;
            effectOwner.setSequence(36);

            return;
        }

        if (player.stats[2] != 11) {
            return;
        }

        // Type 11 waits while bonusGate exists, its stats[0] is not 1 and it lacks flag 0x40000.
        if (bonusGate != null && bonusGate.stats[0] != 1 && (bonusGate.flags & 0x40000) == 0) {
            return;
        }

        spawnEvent();
        player = null;

        gameTime = 60 * 50;
        effectOwner.setSequence(36);
    }

    /**
     * True when any background actor is in state 3, has neither flag 0x40000 nor 524288, and its
     * stats[0] is not 3, 4, 19, 20 or 21.
     */
    static boolean hasBlockingActors() {
        for (int i2 = 0; i2 < backgroundSprites.length; i2++) {
            Actor w5 = backgroundSprites[i2];

            if (w5 != null && (w5.flags & 0x40000) == 0 && (w5.flags & 524288) == 0 && w5.state == 3 && (w5.stats[0] != 19 && w5.stats[0] != 20 && w5.stats[0] != 3 && w5.stats[0] != 21 && w5.stats[0] != 4)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Spawns player.stats[4] actors with type 11 at random positions, then stops sound 21 and,
     * when stats[6] is 1, starts an 80-step flash with sound 17.
     */
    private static void spawnEvent() {
        if (player.stats[4] != 0) {
            int[] values = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

            int offset;

            for (int i2 = 0; i2 < player.stats[4]; i2++) {
                // Camera x (posX shifted right by 8) cancels out in the test below, so only the
                // random part decides. With posX 25600 the offset is -100; a roll of 150 gives x =
                // 50 and 50 + 100 = 150 > 120, so it is accepted if y is above bottomLimit.
                offset = -(camera.posX >> 8);
                int x = offset + randomInt(240);
                int y = 240 + randomInt(80);

                if (x + (camera.posX >> 8) > 240 / 2 && y - bottomLimit < 0) {
                    boolean blocked = false;
                    for (int i4 = 0; i4 < cursorX; i4++) {
                        Actor u = extraActors[i4];

                        if (u != null && u.state == 103 && (u.flags & 4096) != 0 && Actor.containsPoint(x, y, u.computeBounds())) {
                            blocked = true;
                        }
                    }

                    if (blocked) {
                        i2--;
                        continue;
                    }

                    Actor j = new Actor((byte)4, values, 11, x, y, ++Actor.nextId);
                    // Each spawned actor is inserted with value 6 and added to the ballLinks pool.
                    insertActor(j, (byte)6);
                    addToPool(j, ballLinks);
                } else {
                    // Position rejected: retry this spawn
                    i2--;
                }
            }
        }

        stopSound(21);

        if (player.stats[6] == 1) {
            flashTime = 80;
            playSound(17, 1);
        }
    }

    /**
     * Resets slot i and reads its record from scriptData at cellOffsets[i]: two bytes are skipped,
     * kind 2 and kind 3 records carry a further 2-byte value, and two more bytes are skipped
     * before cellLinks. With cellOffsets[i] = 100 and kind 2, the value is read at 102 and
     * cellLinks becomes 106; other kinds give 104.
     */
    private static void initSlot(int i, boolean z) {
        // Releasing first makes re-initialization drop any actor still bound to the slot.
        releaseSlot(i);

        flags[i] = true;
        cellTypes[i] = -1;
        cellTargets[i] = -1;

        // Starts the slot's state at the end of its record, which is the next slot's offset.
        cellStates[i] = cellOffsets[i + 1];
        cellTimers[i] = 0;
        cellDirections[i] = 0;

        int pos = cellOffsets[i] + 2;

        switch (cellKind[i]) {
            case 2: {
                short s = readShort(scriptData, pos);
                pos += 2;

                // Every object or animated object whose coins field equals the value gets event
                // 22; the last match stays bound to the slot.
                for (int j = 0; j < objectCount; j++) {
                    if (objects[j] == null || objects[j].coins != s) {
                        continue;
                    }

                    actors[i] = objects[j];
                    objects[j].handleEvent(22, -1, -1);
                }

                for (int j = 0; j < doorCount; j++) {
                    if (animatedObjects[j] == null) {
                        continue;
                    }

                    if (animatedObjects[j].coins == s) {
                        actors[i] = animatedObjects[j];
                        animatedObjects[j].handleEvent(22, -1, -1);
                    }
                }

                break;
            }
            case 3: {
                short s2 = readShort(scriptData, pos);
                pos += 2;

                // Kind 3 slots get their own actor built from the record value and marked with
                // flag 65536.
                cellMoverAlt[i] = new Actor((byte)1, new int[]{0}, (byte)s2, 0, 0, -1);
                cellMoverAlt[i].flags |= 65536;
                break;
            }
        }

        pos += 2;

        cellLinks[i] = pos;

        // z sets or clears bit value 2 in cellSubKind.
        if (z) {
            cellSubKind[i] = (byte)(cellSubKind[i] | 2);
        } else {
            cellSubKind[i] = (byte)(cellSubKind[i] & -3);
        }
    }

    /**
     * Sends event 23 to the bound actor and resets its action when it is in state 2, then drops
     * both of the slot's actor references.
     */
    private static void releaseSlot(int i) {
        flags[i] = false;
        Actor a = actors[i];

        if (a != null) {
            a.handleEvent(23, -1, -1);

            if (a.state == 2) {
                a.setAction2(0);
            }
        }

        actors[i] = null;
        cellMoverAlt[i] = null;
    }

    /**
     * An entered scene is left first so its timer and sound are restored, then slots 0 to
     * activeSlots - 1 are released.
     */
    static void unloadActive() {
        if (exitCode == 110) {
            leaveLevel();
        }

        for (int i = 0; i < activeSlots; i++) {
            releaseSlot(i);
        }
    }

    /**
     * Plays sound 30 even when no group has levelId, in which case false is returned and nothing
     * else changes. Otherwise the HUD timer is paused, camera and focus state are reset and every
     * slot of the matching group is initialized.
     */
    static boolean enterScene(int levelId) {
        playSound(30, 1);

        for (int i = 0; i < layerCount; i++) {
            if (layerIds[i] != levelId) {
                continue;
            }

            int slot = i;

            Hud.pauseTimer();

            exitCode = 110;
            focusIndex = -1;
            Actor.pendingIndex = -1;

            if (Actor.phase == 20) {
                Actor.bgY = 0;
            }

            flashTime = 0;
            cutscenePlaying = false;

            // Key combines selectedSlot and group index, e.g. selectedSlot 2 and group 4 give 2 *
            // 256 + 5 = 517.
            int levelKey = (selectedSlot << 8) + slot + 1;

            for (int n = 0; n < 128 && shortTable[n] != 0 && !cutscenePlaying; n++) {
                if (levelKey == shortTable[n]) {
                    cutscenePlaying = true;
                }
            }

            if (!cutscenePlaying) {
                int n;

                for (n = 0; n < 128 && shortTable[n] != 0; n++) {
                }

                if (n < 128) {
                    shortTable[n] = ((short)levelKey);
                }
            }

            menuMode = 0;
            scrollStep = 0;
            cameraOffsetX = 0;
            bottomLimit = 320;
            previousObject = cameraTarget;
            cameraTarget = null;
            focusTarget = null;
            Actor.frameCount = 0;
            Actor.score = 0;

            int slotBase = 0;

            // Groups are stored back to back, so the first slot is the sum of earlier sizes; with
            // sizes {3, 2, 4} group 2 covers slots 5 to 8.
            for (int j = 0; j < slot; j++) {
                slotBase += groupSizes[j];
            }

            activeGroupStart = slotBase;
            activeCount = groupSizes[slot];

            for (int j = 0; j < activeCount; j++) {
                initSlot(activeGroupStart + j, false);
            }

            // A carried actor gets action 5 while the hero has flag 524288.
            if ((GameCanvas.hero.flags & 524288) != 0 && Actor.carriedActor != null) {
                Actor.carriedActor.setAction(5);
            }

            return true;
        }

        return false;
    }

    /**
     * Initializes the slots of the group with levelId, using the same lookup as enterScene but
     * without touching timer, camera or exitCode.
     */
    static void initLevelSlots(int levelId, boolean reset) {
        for (int i = 0; i < layerCount; i++) {
            if (layerIds[i] != levelId) {
                continue;
            }

            boolean z = false;
            int slot = i;
            int baseIndex = 0;
            for (int i3 = 0; i3 < slot; i3++) {
                baseIndex += groupSizes[i3];
            }

            for (int i4 = 0; i4 < groupSizes[slot]; i4++) {
                initSlot(baseIndex + i4, z);
            }
            return;
        }
    }

    /**
     * Undoes enterScene: stops sound 30, sends event 23 to the hero, releases the active group,
     * resumes the HUD timer and sets exitCode to 111.
     */
    private static void leaveLevel() {
        stopSound(30);
        hero.handleEvent(23, -1, -1);

        for (int i = 0; i < activeCount; i++) {
            releaseSlot(activeGroupStart + i);
        }

        Hud.resumeTimer();
        exitCode = 111;
    }
}
