package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main gameplay screen: level loading and level state.
 */
public final class GameScreen extends GameCanvas
        implements SellaNia.TextRenderer,
        Updatable {

    private static long timeStamp;
    static long frameTime;
    private static boolean running2 = true;
    private static boolean needsRedraw;
    private static int pointerY = 0;
    private static boolean paused2 = false;
    private static boolean boardReady = false;
    static int screenState;
    private static boolean loaded;
    static SpriteSheet[] sprites;
    static Sprite2[] spriteWidgets;
    private static int animPhase2 = 0;
    private static int fadeStep = 0;
    private static int fadeDelay = 0;
    private static int shakeX = 0;
    private static int shakeY = 0;
    private static int shakeTimer = 0;
    private static boolean cutscene2 = false;
    private static int selectedIndex = -1;
    private static int currentTrack = -1;
    private static boolean waiting = false;
    private static int lastEffectId = -1;
    private static Entity[] queuedEntities;
    private static short[][][] tileLayers;
    private static boolean blocked;
    private static int timerCount;
    private static byte[] timerStates;
    private static short[] levelCodes;
    static int flagE;
    private static int animPhase;
    private static int animStep;
    private static int animTick;
    static Entity currentEntity;
    static Entity[] bullets;
    static Entity[] projectiles;
    static Entity[] enemies2;
    static Entity[] bulletSprites;
    private static Entity[] boardSprites;
    static Entity[] enemies3;
    static Entity[] effects;
    static Entity[] props;
    static Entity[] activeEntities;
    static Entity[] barriers;
    private static Entity[] cursorSprites;
    static Entity[] crates;
    private static Entity[] exitEntities;
    static Entity player;
    private static Entity[] trackEntities;
    private static byte[] mapData;
    private static int[][][] mapTable;
    static int cameraMode2;
    private static int maxFrameMs;
    static int cameraX2;
    static int cameraY;
    private static int lastTick;
    private static int pauseTimer;
    static int gameStateId;
    static int dropCount;
    private static Entity focusEntity;
    static int cameraLock;
    private static int focusY;
    private static int menuCount;
    private static int messageTimer;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int cursorX2;
    private static int cursorY;
    private static int armorId;
    private static int dragX;
    private static int dragY;
    private static int dragDir;
    static int lastChoice;
    private static int bossPhase2;
    private static int bossHp;
    private static short[] waypoints;
    private static short[][] fontBitmaps;
    private static byte[] glyphWidths;
    private static Entity targetEntity;
    static int cameraMode;
    private static int choiceIndex;
    static byte[] scriptCode;
    private static boolean overlayActive;
    private static boolean frozen;
    private static Sprite2[][] midiSlots;
    private static int[][] slotTable;
    static int[][] slotGroups;
    private static byte[] charMap;
    private static byte[] messageBuffer;
    private static byte[] lineMap;
    private static byte[] frameCounters;
    private static byte[] chapterMap;
    private static int chatX;
    private static int chapterCount;
    private static AudioPlayer audioPlayer;
    private static byte[] maxSelections;
    private static byte[][] cellTypes;
    private static byte[][] cellFlags;
    private static short[][] cellHeights;
    private static byte[][] cellMarks;
    private static byte[][] cellLinks;
    private static int[][] cellCounts;
    private static byte[] assignments;
    private static int hudOffsetLeft;
    private static int hudOffsetRight;
    static int selection;
    private static short[] tileCodes;
    private static int[] counterPool;

    /** Reusable offscreen back-buffer image. */
    private static Image backImage;

    /** Graphics context for the back-buffer. */
    private static Graphics backGraphics2;
    private static int[] scratchRow;
    static int[] clippedRow;
    private static short[][] spawnPoints;
    static final String[] texts;
    private static int layerCount;
    private static byte[] outputRow;

    /**
     * Resolve script operands and entity
     * references through the map remap
     * tables, then release the tables.
     */
    private static void remapScripts() {
        int[][] remapLocal = mapTable[1];
        int[][] remapOther = mapTable[2];
        // Entity fields are remapped before props are cleared and effects initialised, so those
        // two calls see the resolved values.
        remapEntityFields(enemies2, remapLocal);
        remapEntityFields(boardSprites, remapLocal);
        remapEntityFields(props, remapLocal);
        remapEntityFields(crates, remapLocal);
        remapEntityFields(effects, remapLocal);
        Entity.clearEntities(props);
        Entity.initAll(effects);
        int[][] remapFirst = remapLocal;
        int[][] remapSecond = remapOther;
        byte[] code = scriptCode;
        int pc;
        int opcode;
        int step;
        int typeA;
        int valueA;
        int extra;
        // Each instruction is an opcode byte, a count byte, then that many 16-bit operands. The
        // update skips those operands after the two header reads, so bytes 117,1,x,y put the next
        // instruction 4 bytes on. A continue still runs this update, so opcodes passed to parseOp
        // advance the same way.
        for (pc = 0; pc < code.length; pc += step << 1) {
            opcode = code[pc++] & 255;
            step = code[pc++] & 255;
            if (Entity.isParsable(opcode)) {
                Entity.parseOp(code, opcode, pc, remapFirst, remapSecond);
                continue;
            }
            // These opcodes carry a slot/id pair. When the slot operand is negative it is replaced
            // by the remap of the id operand after it; for 112 the short at pc+4 is filled from
            // pc+6. A slot of zero or above is left alone.
            switch (opcode) {
                case 112:
                    if (readShort(code, pc + 4) < 0) {
                        writeShort(code, pc + 4, (short) lookupRemap(remapFirst, readShort(code, pc + 6)));
                    }
                    break;
                case 113:
                    if (readShort(code, pc + 2) < 0) {
                        writeShort(code, pc + 2, (short) lookupRemap(remapFirst, readShort(code, pc + 4)));
                    }
                    break;
                case 117:
                    writeShort(code, pc, (short) findTrackSlot(readShort(code, pc)));
                    break;
                case 120:
                    if (readShort(code, pc) < 0) {
                        writeShort(code, pc, (short) lookupRemap(remapFirst, readShort(code, pc + 2)));
                    }
                    break;
                case 121:
                case 122:
                    if (readShort(code, pc + 8) < 0) {
                        writeShort(code, pc + 8, (short) lookupRemap(remapFirst, readShort(code, pc + 10)));
                    }
                    break;
                case 127:
                    writeShort(code, pc, (short) findTrackSlot(readShort(code, pc)));
                    break;
                case 172:
                    writeShort(code, pc, (short) findTrackSlot(readShort(code, pc)));
                    break;
                case 178:
                    if (readShort(code, pc + 10) < 0 && readShort(code, pc + 12) >= 0) {
                        writeShort(code, pc + 10, (short) lookupRemap(remapFirst, readShort(code, pc + 12)));
                    }
                    if (readShort(code, pc + 14) < 0 && readShort(code, pc + 16) >= 0) {
                        writeShort(code, pc + 14, (short) lookupRemap(remapFirst, readShort(code, pc + 16)));
                    }
                    break;
                default:
                    break;
            }
            typeA = -1;
            valueA = -1;
            // Picks the operand that is a reference. typeA is its number counted in shorts, and -1
            // means the opcode has none. valueA says what it refers to: a pool type for
            // findEntityIndex, 60 for the remap table or 64 for a waypoint id.
            switch (opcode) {
                case 110:
                case 112:
                case 118:
                case 119:
                case 170:
                case 173:
                    typeA = 1;
                    valueA = getStepDuration(readShort(code, pc));
                    break;
                case 113:
                case 114:
                case 157:
                case 158:
                    typeA = 0;
                    valueA = 22;
                    break;
                case 115:
                case 116:
                    typeA = 0;
                    valueA = 1;
                    break;
                case 121:
                    typeA = 6;
                    valueA = 1;
                    break;
                case 124:
                case 142:
                case 143:
                    typeA = 0;
                    valueA = 50;
                    break;
                case 125:
                case 145:
                    typeA = 0;
                    valueA = 15;
                    break;
                case 146:
                    typeA = 0;
                    valueA = 18;
                    break;
                case 147:
                    typeA = 0;
                    valueA = getStepDuration(3);
                    break;
                case 148:
                    // Opcode 148 carries a reference only when operand 1 equals 4. It then falls
                    // through to share 184's handling; otherwise typeA stays -1 and nothing is
                    // remapped.
                    if (readShort(code, pc + 2) != 4) {
                        break;
                    }
                case 184:
                    typeA = 0;
                    valueA = 60;
                    break;
                case 150:
                    typeA = 0;
                    valueA = 20;
                    break;
                case 151:
                    typeA = 1;
                    valueA = 33;
                    break;
                case 156:
                    typeA = 0;
                    valueA = 64;
                    break;
                case 159:
                    typeA = 0;
                    valueA = 10;
                    break;
                default:
                    break;
            }
            remapOperand(remapSecond, typeA, code, pc, valueA);

            extra = 1;
            // A few opcodes carry a second reference. extra gates the second remapOperand call so
            // other opcodes are not remapped twice.
            switch (opcode) {
                case 118:
                    typeA = 5;
                    valueA = getStepDuration(readShort(code, pc + 8));
                    break;
                case 124:
                case 150:
                    typeA = 1;
                    valueA = 60;
                    break;
                case 151:
                case 161:
                    typeA = 0;
                    valueA = 62;
                    break;
                default:
                    extra = 0;
                    break;
            }
            if (extra != 0) {
                remapOperand(remapSecond, typeA, code, pc, valueA);
            }
        }
        int[][] remapZero = mapTable[0];

        int i;
        int slot2;
        for (i = 0; i < fontBitmaps.length; ++i) {
            slot2 = fontBitmaps[i][4] & '\uffff';
            if (slot2 >= 0) {
                fontBitmaps[i][4] = (short) lookupRemap(
                        remapZero, slot2);
            }

            slot2 = fontBitmaps[i][7] & '\uffff';
            if (slot2 >= 0) {
                fontBitmaps[i][7] = (short) lookupRemap(
                        remapZero, slot2);
            }
        }

        Entity[] bulletList =
                bulletSprites;
        for (i = 0;
             i < bulletList.length;
             ++i) {
            slot2 = bulletList[i]
                    .params[3];
            if (slot2 >= 0) {
                bulletList[i]
                        .params[3] =
                        findEntityIndex(
                                10,
                                slot2);
            }
        }

        // From here references go through mapTable[2], the same table as remapOther. They are
        // written back without a sign check, so a value with no row in the table becomes -1.
        remapFirst = mapTable[2];

        for (i = 0; i < spawnPoints.length;
             ++i) {
            spawnPoints[i][2] = (short) lookupRemap(
                    remapFirst,
                    spawnPoints[i][2]);
        }

        for (i = 0; i < activeEntities.length;
             ++i) {
            slot2 = activeEntities[i]
                    .params[6];
            activeEntities[i]
                    .params[6] =
                    lookupRemap(
                            remapFirst,
                            slot2);
        }

        for (i = 0; i < barriers.length;
             ++i) {
            slot2 = barriers[i]
                    .params[3];
            barriers[i]
                    .params[3] =
                    lookupRemap(
                            remapFirst,
                            slot2);
        }

        for (i = 0; i < effects.length;
             ++i) {
            if (effects[i].type == 81) {
                slot2 = effects[i]
                        .params[11];
                effects[i]
                        .params[11] =
                        lookupRemap(
                                remapFirst,
                                slot2);
            } else if (effects[i].type == 80) {
                slot2 = effects[i]
                        .params[7];
                effects[i]
                        .params[7] =
                        lookupRemap(
                                remapFirst,
                                slot2);
            }
        }

        for (i = 0; i < props.length;
             ++i) {
            if (props[i].type == 25) {
                slot2 = props[i]
                        .params[4];
                props[i]
                        .params[4] =
                        lookupRemap(
                                remapFirst,
                                slot2);
            } else if (props[i].type == 36) {
                slot2 = props[i]
                        .params[4];
                props[i]
                        .params[4] =
                        lookupRemap(
                                remapFirst,
                                slot2);
            }
        }

        Entity.linkExits(exitEntities);
        if (waypoints != null) {
            // Waypoints are records of six shorts. Slot 5 holds the waypoint's id until this loop
            // replaces it with the record index, so the record at offset 12 gets 2. The kind 64
            // search in remapOperand reads those ids, so this loop must stay after the script
            // loop.
            for (i = 0;
                 i < waypoints.length;
                 i += 6) {
                waypoints[i + 5] =
                        (short) (i / 6);
            }
        }

        // The remap tables are dropped once used, and a second call fails at mapTable[1] on the
        // null field.
        for (i = 0; i < mapTable.length;
             ++i) {
            mapTable[i] = null;
        }

        mapTable = null;
    }

    /**
     * Find the index of an entity by its
     * unique ID and pool type.
     *
     * @param poolType pool identifier
     *                 (e.g. 10, 15, 50, 69)
     * @param id       unique entity ID to
     *                 search for
     * @return array index, or -1 if not
     * found
     */
    static int findEntityIndex(int poolType,
                               int id) {
        int result = -1;
        Entity[] pool = null;
        // Several types share one pool. Type 0 returns index 0 without a search, and a type not
        // listed gives -1.
        switch (poolType) {
            case 5:
                pool = enemies3;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 17:
                pool = bullets;
                break;
            case 18:
                pool = projectiles;
                break;
            case 15:
                pool = enemies2;
                break;
            case 0:
                return 0;
            case 26:
            case 34:
            case 33:
            case 32:
            case 25:
            case 24:
            case 23:
            case 22:
            case 31:
            case 27:
            case 36:
                pool = props;
                break;
            case 50:
                pool = activeEntities;
                break;
            case 20:
                pool = barriers;
                break;
            case 69:
                pool = crates;
                break;
            case 62:
            case 63:
                pool = exitEntities;
                break;
            case 83:
            case 84:
            case 86:
            case 80:
            case 82:
            case 87:
            case 81:
                pool = effects;
                break;
            case 1:
                pool = boardSprites;
                break;
        }
        if (pool != null) {
            // Linear search for the first entry with that id; every pool entry must be non-null.
            for (int i = 0; i < pool.length;
                 i++) {
                if (pool[i].id == id) {
                    return i;
                }
            }
        }
        return result;
    }

    /**
     * Apply the map's variant to the player
     * sprite sheets, the second one only when
     * more than one layer is in use.
     */
    private static void updatePlayerSprites() {
        // outputRow bytes are read as unsigned sprite sheet indices, 0..255.
        sprites[outputRow[0]
                & 0xFF]
                .setVariant(
                        mapData[2] & 255);
        if (layerCount > 1) {
            sprites[outputRow[1]
                    & 0xFF]
                    .setVariant(
                            mapData[10] & 255);
        }
    }

    /**
     * Initialise all level state
     * from the parsed map data.
     */
    private static void initLevel() {
        Sprite2 savedEntity;
        GameScreen.thawAllTimers();

        GameScreen.maxSelections = new byte[2];
        GameScreen.cellTypes = new byte[2][10];
        GameScreen.cellFlags = new byte[2][10];
        GameScreen.cellHeights = new short[2][10];
        GameScreen.cellMarks = new byte[2][10];
        GameScreen.cellLinks = new byte[2][10];
        GameScreen.cellCounts = new int[2][3];
        GameScreen.assignments = new byte[120];

        // The level script in mapData[11] runs only when that value is non-negative and the script
        // is idle; loaded is cleared after it.
        if (mapData[11] >= 0 && isScriptIdle(mapData[11])) {
            GameScreen.runScript(mapData[11], true);
            GameScreen.loaded = false;
        }

        // Built only once and kept for later levels. Needs sheets 24..30, though only 24 is
        // checked. Each slot holds one Sprite2 per frame of its sheet.
        if (GameScreen.sprites[24] != null
                && GameScreen.midiSlots == null) {
            GameScreen.midiSlots = new Sprite2[7][];
            for (int ii = 0; ii < GameScreen.midiSlots.length; ii++) {
                GameScreen.midiSlots[ii] = new Sprite2[GameScreen.sprites[ii + 24].frames.length];
                for (int jj = 0; jj < GameScreen.midiSlots[ii].length; jj++) {
                    GameScreen.midiSlots[ii][jj] = new Sprite2(GameScreen.sprites[ii + 24], 0, 0, null);
                    GameScreen.midiSlots[ii][jj].setFrame(jj);
                }
            }
        }

        // Each group owns 150 consecutive rows of the slot table.
        for (int ii = 0; ii < GameScreen.slotGroups.length; ii++) {
            // slotTable needs at least slotGroups.length * 150 rows; group 2 clears rows 300..449.
            GameScreen.slotGroups[ii][4] = 0;

            if (ii >= 0 && ii < GameScreen.slotGroups.length) {
                int jj = ii * 150;
                for (int kk = jj; kk < jj + 150; kk++) {
                    GameScreen.slotTable[kk][6] = -1;
                }
            }
        }

        Entity[] bulletList = GameScreen.bulletSprites;
        int jj;
        for (jj = 0; jj < bulletList.length; jj++) {
            Entity nest = bulletList[jj];
            // params 5 and 6 take bounds[0] and bounds[1]; params 7 and 8 take the differences.
            // Bounds {4,6,20,30} store 4, 6, 16, 24.
            int[] id = nest.sprite.getBounds();
            nest.params[5] = id[0];
            nest.params[6] = id[1];
            nest.params[7] = id[2] - id[0];
            nest.params[8] = id[3] - id[1];
            int i1 = nest.params[2];
            // params[2] selects the fontBitmaps row, whose column 3 gives the frame.
            nest.sprite.setFrame(GameScreen.fontBitmaps[i1][3]);
            nest.params[10] = 0;
        }
        Entity.initProjectiles(GameScreen.projectiles);
        GameScreen.resetCounters();

        // screenState is captured before the calls below, and the check at the end uses this
        // captured value.
        jj = screenState;
        GameScreen.clearOverlay(0);
        GameScreen.renderMap();
        GameScreen.setCurrentEntity(null);
        GameScreen.refreshEntities(GameScreen.bullets);
        GameScreen.refreshEntities(GameScreen.cursorSprites);
        GameScreen.refreshEntities(GameScreen.exitEntities);
        GameScreen.refreshEntities(GameScreen.bulletSprites);

        for (int i = 0; i < GameScreen.enemies2.length; i++) {
            Entity enemy = GameScreen.enemies2[i];
            if (enemy.params[11] == 0) {
                int[] ab = enemy.sprite.getBounds();
                // params[25] is the horizontal extent of the bounds. params[24] is a random offset
                // in 14-bit fixed point; % binds before -, which binds before <<. With extent 16
                // and a non-negative random value, randomNext() % 36 - 20 lies in -20..15 before
                // the shift.
                enemy.params[25] = GameScreen.absValue(ab[0] - ab[2]);
                int bi = 20 + enemy.params[25];
                enemy.params[24] = GameScreen.randomNext() % bi - 20 << 14;
            }
        }

        for (int i = 0; i < GameScreen.bullets.length; i++) {
            if (GameScreen.bullets[i].type == 12) {
                Entity.setBulletFlag(GameScreen.bullets[i]);
            }
        }

        GameScreen.cameraMode = 0;
        GameScreen.choiceIndex = 0;
        GameScreen.cameraMode2 = 0;
        GameScreen.maxFrameMs = 0;
        GameScreen.cameraX2 = 0;
        GameScreen.cameraY = 0;
        GameScreen.gameStateId = 0;
        GameScreen.dropCount = 0;
        GameScreen.lastTick = 0;
        GameScreen.pauseTimer = 0;
        GameScreen.focusEntity = null;
        GameScreen.cameraLock = 0;
        GameScreen.focusY = 0;
        GameScreen.menuCount = 0;
        GameScreen.messageTimer = 0;
        GameScreen.fadeLevel = 0;
        GameScreen.fadeTarget = 0;
        GameScreen.cursorX2 = 0;
        GameScreen.cursorY = 0;
        GameScreen.armorId = 0;
        GameScreen.dragX = 0;
        GameScreen.dragY = 0;
        GameScreen.dragDir = 0;
        GameScreen.bossPhase2 = 0;
        GameScreen.bossHp = 0;
        GameScreen.lastChoice = -1;
        // The player is placed before checkZoneEntry, so the zone check uses the reset position.
        GameScreen.moveToEntity(GameScreen.player, 0, 0, 0);
        GameScreen.checkZoneEntry(GameScreen.player);
        GameScreen.resetPanel();

        GameScreen.cutscene2 = false;
        GameScreen.currentTrack = -1;
        // The held cache slot is released before its index is forgotten.
        if (GameScreen.selectedIndex > -1) {
            GameScreen.releaseCacheSlot(GameScreen.selectedIndex);
            GameScreen.selectedIndex = -1;
        }
        for (int ii = 0; ii < GameScreen.spawnPoints.length; ii++) {
            // A spawn reference left negative, for example one the remap could not resolve, points
            // at its own spawn point. The referenced point's column 6 then records the first index
            // that refers to it.
            if (GameScreen.spawnPoints[ii][2] < 0) {
                GameScreen.spawnPoints[ii][2] = (short) ii;
            }

            if (GameScreen.spawnPoints[(GameScreen.spawnPoints[ii][2])][6] == -1) {
                GameScreen.spawnPoints[(GameScreen.spawnPoints[ii][2])][6] = (short) ii;
            }

            GameScreen.spawnPoints[ii][0] = (short) GameScreen.toScreenX(GameScreen.getTileX(GameScreen.spawnPoints[ii][0]));
            GameScreen.spawnPoints[ii][1] = (short) GameScreen.toScreenX(GameScreen.getTileX(GameScreen.spawnPoints[ii][1]));
        }

        Entity.initActive(GameScreen.activeEntities);
        Entity.initBarriers(GameScreen.barriers);
        Entity.initCursors(GameScreen.cursorSprites);
        Entity.linkExitsAll(GameScreen.exitEntities);
        for (int ii = 0; ii < GameScreen.effects.length; ii++) {
            Entity.linkEffect(GameScreen.effects[ii]);
        }

        Entity[] enemyList = GameScreen.enemies2;
        for (int ii = 0; ii < enemyList.length; ii++) {
            if (enemyList[ii].type == 15
                    && enemyList[ii].params[14] == 1) {
                // Sprite positions are 14-bit fixed point; >> 14 gives whole units for the lookup.
                Entity nest = Entity.findAt((savedEntity = enemyList[ii].sprite).x >> 14, (savedEntity = enemyList[ii].sprite).y >> 14, GameScreen.activeEntities, 0, GameScreen.activeEntities.length, false, true);
                if (nest != null) {
                    Entity.setOwner(enemyList[ii], nest.params[20]);
                    // currentEntity is switched to the found entity while toScreenX/Y convert the
                    // position, then restored before the move.
                    Entity basentity = GameScreen.currentEntity;
                    GameScreen.setCurrentEntity(nest);
                    int screenX = GameScreen.toScreenX(GameScreen.getTileX((savedEntity = enemyList[ii].sprite).x >> 14));
                    int screenY = GameScreen.toScreenY(GameScreen.getTileY((savedEntity = enemyList[ii].sprite).y >> 14));
                    GameScreen.setCurrentEntity(basentity);
                    enemyList[ii].sprite.moveTo(screenX, screenY);
                }
            }
        }

        // Refreshed after the repositioning above, so the moved positions are included.
        GameScreen.refreshEntities(GameScreen.enemies2);
        Entity.resetList();
        Entity.resetPlayer(GameScreen.player);
        Entity.scrollPhase = 0;
        Entity.scrollX =
                GameScreen.player.sprite.x;
        Entity.scrollY =
                GameScreen.player.sprite.y;

        // These buffers are allocated once and reused by later levels; a non-null backImage stands
        // for all of them. The back buffer is 480 by 216; scratchRow holds 480 * 16 ints and
        // clippedRow 480 * 32.
        if (backImage == null) {
            GameScreen.counterPool =
                    new int[17];
            backImage
                    = Image.createImage(
                    480, 432 / 2);
            GameScreen.backGraphics2
                    = backImage.getGraphics();
            GameScreen.scratchRow =
                    new int[7680];
            GameScreen.clippedRow =
                    new int[480 * 32];
        }

        GameScreen.shiftCounters();
        GameScreen.counterPool[10] = 0;
        GameScreen.counterPool[8] = -1;
        SpriteSheet.initPool();
        for (int i = 0; i < GameScreen.enemies3.length;
             i++) {
            Entity.initEnemy(GameScreen.enemies3[i]);
        }
        Entity.finishInit();

        GameScreen.spriteWidgets[12].setFrame(
                22);
        GameScreen.spriteWidgets[7].setFrame(7);
        GameScreen.spriteWidgets[10].setFrame(8);

        GameScreen.flagE =
                GameScreen.allocCacheSlot();

        GameScreen.animPhase = 0;
        GameScreen.animStep = 0;
        GameScreen.animTick = 0;

        GameScreen.spriteWidgets[16].setFrame(0);
        GameScreen.spriteWidgets[16].moveTo(0,
                432);
        GameScreen.spriteWidgets[19].setFrame(
                31);

        int ck1 = hudOffsetLeft;
        int cl1 = hudOffsetRight;
        // HUD animation ids are offset per side: 41 + hudOffsetLeft on the left and 48 +
        // hudOffsetRight on the right.
        GameScreen.spriteWidgets[20]
                .setAnimation(ck1 + 41, 0);

        GameScreen.resetFrame(
                GameScreen.spriteWidgets[20]);
        GameScreen.spriteWidgets[21]
                .setAnimation(cl1 + 48, 0);
        GameScreen.resetFrame(
                GameScreen.spriteWidgets[21]);
        GameScreen.updateTimerStates(6);
        GameScreen.lastEffectId = -1;
        // 22 * 40 = 880 bytes, matching the 22 by 40 grid passed to audioPlayer.setup.
        GameScreen.charMap =
                new byte[22 * 40];
        GameScreen.frameCounters =
                new byte[20];
        GameScreen.chapterMap =
                new byte[20];
        GameScreen.messageBuffer =
                new byte[500];
        GameScreen.lineMap =
                new byte[500];
        GameScreen.chatX = 20;
        for (int i = 0; i < 20; i++) {
            GameScreen.chapterMap[i] = 0;
        }
        GameScreen.chapterCount = 0;
        GameScreen.audioPlayer =
                new AudioPlayer();
        GameScreen.audioPlayer.setup(22, 40, GameScreen.charMap, 10, 14, 0, 4);

        GameScreen.sprites[18]
                .setVariant(mapData[2]);

        // Screen state 6 keeps the active state, the overlay and GameState; any other state clears
        // them.
        if (jj != 6) {
            GameScreen.clearActive();
            GameScreen.releaseActive();
            GameState.reset();
            GameScreen.overlayActive = false;
        }
    }

    /**
     * Resolve entity cross-references after map
     * parsing.
     *
     * @param list  entity array to remap
     * @param table 2-column remap table
     */
    private static void remapEntityFields(Entity[] list, int[][] table) {
        for (int i = 0; i < list.length; i++) {
            // These defaults apply to every type not listed: check 6, source 7, dest 6, fallback
            // 8. Type 69 with params[2] of 1 or less also keeps them.
            int checkIndex = 6;
            int sourceIndex = 7;
            int destIndex = 6;
            int fallbackIndex = 8;
            switch (list[i].type) {
                case 22:
                    checkIndex = 5;
                    sourceIndex = 6;
                    destIndex = 5;
                    fallbackIndex = 0;
                    break;
                case 23:
                    checkIndex = 3;
                    sourceIndex = 4;
                    destIndex = 3;
                    fallbackIndex = 0;
                    break;
                case 24:
                    checkIndex = -1;
                    sourceIndex = 12;
                    destIndex = 12;
                    fallbackIndex = -1;
                    break;
                case 25:
                    checkIndex = 1;
                    sourceIndex = 2;
                    destIndex = 1;
                    fallbackIndex = 0;
                    break;
                case 26:
                    checkIndex = 1;
                    sourceIndex = 2;
                    destIndex = 1;
                    fallbackIndex = 0;
                    break;
                case 29:
                    checkIndex = 13;
                    sourceIndex = 14;
                    destIndex = 13;
                    fallbackIndex = 0;
                    break;
                case 31:
                    checkIndex = 5;
                    sourceIndex = 6;
                    destIndex = 5;
                    fallbackIndex = 0;
                    break;
                case 32:
                    checkIndex = 1;
                    sourceIndex = 2;
                    destIndex = 1;
                    fallbackIndex = 0;
                    break;
                case 33:
                    checkIndex = 1;
                    sourceIndex = 2;
                    destIndex = 1;
                    fallbackIndex = 0;
                    break;
                case 36:
                    checkIndex = 1;
                    sourceIndex = 2;
                    destIndex = 1;
                    fallbackIndex = 0;
                    break;
                case 69:
                    if (list[i].params[2] > 1) {
                        checkIndex = -1;
                        sourceIndex = 2;
                        destIndex = 2;
                        fallbackIndex = -1;
                    }
                    break;
                case 80:
                case 83:
                case 84:
                case 86:
                    checkIndex = -1;
                    sourceIndex = 6;
                    destIndex = 6;
                    fallbackIndex = -1;
                    break;
            }
            remapEntityField(list, table, i, checkIndex, sourceIndex, destIndex, fallbackIndex);
            boolean handledExtra = true;
            // Types 31, 33 and 86 hold a second reference, handled by another call.
            switch (list[i].type) {
                case 31:
                    checkIndex = 7;
                    sourceIndex = 8;
                    destIndex = 7;
                    fallbackIndex = 0;
                    break;
                case 33:
                    checkIndex = 8;
                    sourceIndex = 9;
                    destIndex = 8;
                    fallbackIndex = -1;
                    break;
                case 86:
                    checkIndex = -1;
                    sourceIndex = 17;
                    destIndex = 17;
                    fallbackIndex = -1;
                    break;
                default:
                    handledExtra = false;
                    break;
            }
            if (handledExtra) {
                remapEntityField(list, table, i, checkIndex, sourceIndex, destIndex, fallbackIndex);
            }
        }
    }

    /**
     * Apply a single conditional entity field remap.
     */
    private static void remapEntityField(Entity[] list, int[][] table, int entityIndex, int checkIndex, int sourceIndex, int destIndex, int fallbackIndex) {
        Entity entity = list[entityIndex];
        // Goes on only when there is no check field (checkIndex < 0) or the check field exists and
        // is negative. A check index past the params array skips the entity.
        if (!(checkIndex < 0 || checkIndex < entity.params.length && entity.params[checkIndex] < 0)) {
            return;
        }
        int lookup = lookupRemap(table, entity.params[sourceIndex]);
        if (lookup >= 0) {
            entity.params[destIndex] = lookup;
            return;
        }
        // On a failed lookup, types 24 and 29 take -1. Other types keep the dest field and, if a
        // fallback field is given, set it to 0. For type 22 with params[5] = -1, params[6] = 7 and
        // a row {7,3}, params[5] becomes 3; without that row params[0] becomes 0.
        if (entity.type == 24 || entity.type == 29) {
            entity.params[destIndex] = lookup;
            return;
        }
        if (fallbackIndex >= 0) {
            entity.params[fallbackIndex] = 0;
        }
    }

    /**
     * Remap one script opcode operand.
     *
     * @param table       remap table.
     * @param sourceIndex operand number, or
     *                    negative for none.
     * @param data        script bytes.
     * @param offset      operand byte offset.
     * @param kind        entity pool type or
     *                    special remap kind.
     */
    private static void remapOperand(int[][] table, int sourceIndex, byte[] data, int offset, int kind) {
        if (sourceIndex < 0) {
            return;
        }
        // Operand n sits at offset + 2n. Values of zero or below are left untouched, so 0 is never
        // treated as a reference.
        short sourceValue = readShort(data, offset + (sourceIndex << 1));
        if (sourceValue <= 0) {
            return;
        }
        int mapped;
        if (kind == 60) {
            mapped = lookupRemap(table, sourceValue);
        } else if (kind == 64) {
            short waypointId = sourceValue;
            mapped = -1;
            // Turns a waypoint id into its record index. This depends on slot 5 still holding ids.
            for (int waypointIndex = 0; waypointIndex < waypoints.length; waypointIndex += 6) {
                if (waypoints[waypointIndex + 5] == waypointId) {
                    mapped = waypointIndex / 6;
                    break;
                }
            }
        } else {
            mapped = findEntityIndex(kind, sourceValue);
        }
        // A reference that cannot be resolved is written back as -1.
        writeShort(data, offset + (sourceIndex << 1), (short) mapped);
    }

    /**
     * Table rows are {original, mapped}. The first matching row with a non-negative mapped value
     * wins, and a row mapping to a negative value does not stop the search. With {{4,9},{5,2}}, 5
     * gives 2 and 6 gives -1.
     */
    static int lookupRemap(int[][] table, int originalIndex) {
        int mapped = -1;
        for (int i = 0; mapped < 0 && i < table.length; ++i) {
            if (table[i][0] == originalIndex) {
                mapped = table[i][1];
            }
        }
        return mapped;
    }
}
