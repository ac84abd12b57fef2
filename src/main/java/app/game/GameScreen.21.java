package app.game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, TextStyle {
    private static long frameTime2;
    static long frameTime;
    static int cursorX4;
    private static boolean running2 = true;
    public static int pointerX = 0;
    private static boolean paused2 = false;
    private static boolean dirty3 = false;
    private static boolean ready = false;
    private static boolean dirty4 = false;
    private static int animTick = 0;
    private static boolean active = false;
    static int screenState;
    private static int rawState;
    static int mode;
    private static boolean suspended;
    static Sprite[] sprites;
    static Sprite2[] widgets;
    private static Entity currentMusic = null;
    private static boolean active2 = false;
    private static int animFrame;
    private static int cursorX;
    private static int alignMode;
    private static int cursorY;
    private static int scrollOffset;
    private static int backupPending = 0;
    private static int backupCount = 0;
    private static int comboCount = 0;
    private static int fadeStep = 0;
    private static int lastKey = -1;
    private static int menuIndex2 = 0;
    private static boolean soundEnabled = true;
    private static byte[] scriptBytes;
    private static short[] levelCodes;
    private static byte[] unitFlags;
    private static int actionState;
    static short[][] blockFlags;
    static Entity[] bossSprites;
    static Entity[] enemies3;
    static Entity[] effects;
    static Entity[] props;
    private static Entity[] hiddenEntities;
    private static Entity[] pendingEntities;
    static Entity player;
    static short[][] cellGrid;
    static int blockIndex2;
    private static int bgmVolume;
    private static int health;
    static byte[] flagBytes;
    private static byte[] bestScores;
    static int objectCount;
    static Entity[] effectList;
    private static boolean loaded;
    static int[] pixelBuffer;
    private static long[] timestamps;
    private static byte[][] recordData;
    private static int[] flags;
    static int counterE;
    static int counterF;
    static int counterG;
    private static short[][] chunkTable;
    private static byte[] backupA;
    private static byte[] nameBuffer;
    private static byte[] dataBuffer;
    private static byte[] backupBuf;
    private static byte[] mapBytes;
    private static int cursorMode;
    private static byte[] flagBits;
    private static byte[] colorBuffer;
    private static int colorCount;
    private static byte[] imageBuffer;
    static boolean changed;
    static boolean imageLoaded;
    private static int imageHeight;
    static int defaultFlags;
    private static Entity imageSprite;
    private static int imageFlags;
    private static int imageAlpha;
    private static short[] clipX;
    private static short[] clipY;
    static short[][][] animTable;
    private static short[][] animFrames2;
    private static int[] chargeState;
    private static short[] bgTileIds;
    static final String[] labels;
    private static int cursorY3;
    private static boolean commandRunning;
    private static final byte[] emptyBuffer;
    private static boolean netReady;

    /**
     * On first run (no cached header) this creates store "a" with five one-byte placeholder
     * records, so later setRecord calls on ids 1..5 have a record to replace. It then builds a
     * default header and backup from the current fields instead of decoding.
     */
    private static void loadHeader() {
        int i;
        if (nameBuffer == null) {
            i = 5;
            RecordStore recordstore = null;
            try {
                recordstore = RecordStore.openRecordStore("a", true);
                // Placeholders are added only to an empty store, so an existing save is never
                // padded again.
                if(recordstore.getNumRecords() == 0) {
                    for(int j = 0; j < i; j++)
                        recordstore.addRecord(emptyBuffer, 0, 1);
                }
            }
            catch(Exception exception) { }
            finally
            {
                if(recordstore != null) {
                    try {
                        recordstore.closeRecordStore();
                    }
                    catch(Exception exception1) { }
                }
            }
            // Runs even when opening the store failed, so the in-memory header and backup always
            // exist after this call.
            saveHeader();
            backupState();
            return;
        }
        // Decode order must match saveHeader byte for byte: six status bytes, then 20 best-score
        // bytes (offsets 6..25).
        i = 0;
        cursorMode = nameBuffer[i++] & 0xff;
        blockIndex2 = nameBuffer[i++] & 0xff;
        netReady = (nameBuffer[i++] & 0xff) == 1;
        health = nameBuffer[i++] & 0xff;
        flagBytes[0] = nameBuffer[i++];
        commandRunning = (nameBuffer[i++] & 0xff) == 1;
        for(int k = 0; k < 20; k++)
            bestScores[k] = nameBuffer[i++];

    }

    private static void saveHeader() {
        // The buffer is 29 bytes. The shown layout fills offsets 0..25.
        if(nameBuffer == null)
            nameBuffer = new byte[29];
        int i = 0;
        nameBuffer[i++] = (byte)cursorMode;
        nameBuffer[i++] = (byte)blockIndex2;
        nameBuffer[i++] = (byte)(netReady ? 1 : 0);
        nameBuffer[i++] = (byte)health;
        nameBuffer[i++] = flagBytes[0];
        nameBuffer[i++] = (byte)(commandRunning ? 1 : 0);
        for(int j = 0; j < 20; j++)
            nameBuffer[i++] = bestScores[j];

    }

    /**
     * If loadRecord yields null, nameBuffer stays null and loadHeader later takes its first-run
     * path.
     */
    private static void readRecord() {
        nameBuffer = loadRecord(1);
        if(nameBuffer == null)
            return;
        // Skips the six status bytes, so only the best scores are taken from record 1.
        int i = 0;
        i++;
        i++;
        i++;
        i++;
        i++;
        i++;
        for(int j = 0; j < 20; j++)
            bestScores[j] = nameBuffer[i++];

    }

    private static void writeRecord() {
        if(nameBuffer == null)
            return;
        // Leaves the six status bytes as they are and overwrites only the 20 best scores before
        // storing the whole buffer as record 1.
        int i = 0;
        i++;
        i++;
        i++;
        i++;
        i++;
        i++;
        for(int j = 0; j < 20; j++)
            nameBuffer[i++] = bestScores[j];

        byte abyte0[] = nameBuffer;
        int k = 1;
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("a", true);
            recordstore.setRecord(k, abyte0, 0, abyte0.length);
        }
        catch(Exception exception) {
            // The finally block still closes the store on this early return. Write failures are
            // dropped silently.
            return;
        }
        finally
        {
            if(recordstore != null)
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Exception exception1) { }
        }
    }

    /**
     * Reads backupBuf from offset 0, so backupA must not be longer than the 1280-byte backup.
     */
    private static void restoreBackup() {
        int i = 0;
        for(int j = 0; j < backupA.length; j++)
            backupA[j] = backupBuf[i++];

    }

    private static void backupState() {
        if(backupBuf == null)
        {
            backupBuf = new byte[1280];
            resetSlotOwners();
        }
        int i = 0;
        for(int j = 0; j < backupA.length; j++)
            backupBuf[i++] = backupA[j];

    }

    /**
     * Reads the layout written by saveState. With flag set, only the first six bytes are applied
     * and player, enemy, prop and script state stay untouched.
     */
    private static void loadState(boolean flag) {
        int i = 0;
        blockIndex2 = dataBuffer[i++] & 0xff;
        cursorY3 = dataBuffer[i++] & 0xff;
        mode = dataBuffer[i++] & 0xff;
        bgmVolume = dataBuffer[i++] & 0xff;
        // Offset 4 is written from screenState in saveState but read back into rawState.
        rawState = dataBuffer[i++] & 0xff;
        Entity.stage = (byte)dataBuffer[i++];
        if(!flag)
        {
            player.sprite.setX(readShort(dataBuffer, 6));
            i += 2;
            player.sprite.setY(readShort(dataBuffer, 8));
            i += 2;
            short word0 = readShort(dataBuffer, 10);
            i += 2;
            // Stored in whole units; shifting by 14 restores fixed point, e.g. 5 becomes 81920.
            int j = word0 << 14;
            // Same floor as saveState: the restored value is at least half of attrs[19].
            if(j < player.attrs[19] >> 1)
                j = player.attrs[19] >> 1;
            player.attrs[13] = j;
            for(int k = 0; k < flagBits.length; k++)
            {
                flagBits[k] = (byte)dataBuffer[i++];
                // Bit l of byte k marks enemy k*8+l as cleared, e.g. byte 2, bit 3 is enemy 19.
                // Bits at or past colorCount are ignored.
                for(int l = 0; l < 8 && (k << 3) + l < colorCount; l++)
                    if((1 << l & flagBits[k]) != 0)
                    {
                        enemies3[(k << 3) + l].attrs[14] = 5;
                        enemies3[(k << 3) + l].attrs[15] = 2;
                        Entity.markCleared(enemies3[(k << 3) + l]);
                    }

            }

            for(int i1 = 0; i1 < colorBuffer.length; i1++)
                colorBuffer[i1] = (byte)dataBuffer[i++];

            // Values are handed out to type-29 props in array order, so the prop order and count
            // must match the save.
            int j1 = 0;
            for(int k1 = 0; k1 < props.length; k1++)
                if(props[k1].type == 29)
                {
                    props[k1].attrs[18] = colorBuffer[j1++];
                    props[k1].attrs[19] = props[k1].attrs[18];
                }

            // Each of the 15 script entries takes three bytes: one script byte, then a two-byte
            // level code.
            for(int l1 = 0; l1 < 15; l1++)
            {
                scriptBytes[l1] = (byte)dataBuffer[i++];
                levelCodes[l1] = readShort(dataBuffer, i);
                i += 2;
            }

            for(int i2 = 0; i2 < 11; i2++)
                unitFlags[i2] = (byte)dataBuffer[i++];

        }
    }

    /**
     * A true flag starts a fresh 118-byte save: it clears flags, resets player.attrs[16] and also
     * rebuilds the settings buffer.
     */
    static void saveState(boolean flag, boolean flag1) {
        if(flag || dataBuffer == null)
        {
            // Layout: 12 fixed bytes, flagBits, colorBuffer, 45 script bytes and 11 unit bytes. So
            // flagBits.length + colorBuffer.length must not exceed 50.
            dataBuffer = new byte[118];
            player.attrs[16] = 0;
            clearFlags();
        }
        dataBuffer[0] = (byte)blockIndex2;
        dataBuffer[1] = (byte)cursorY3;
        dataBuffer[2] = (byte)mode;
        dataBuffer[3] = (byte)bgmVolume;
        dataBuffer[4] = (byte)screenState;
        dataBuffer[5] = (byte)Entity.stage;
        // positions are fixed-point, stored in whole units
        int i = writeShort(dataBuffer, 6, (short)(player.sprite.x >> 14));
        i = writeShort(dataBuffer, i, (short)(player.sprite.y >> 14));
        // The saved value is never below half of attrs[19], so a restore always starts from at
        // least that amount.
        int j = player.attrs[13];
        if(j < player.attrs[19] >> 1)
            j = player.attrs[19] >> 1;
        i = writeShort(dataBuffer, i, (short)(j >> 14));
        for(int k = 0; k < flagBits.length; k++)
        {
            for(int l = 0; l < 8 && (k << 3) + l < colorCount; l++)
                if(enemies3[(k << 3) + l].attrs[14] == 5 && enemies3[(k << 3) + l].attrs[15] == 2)
                    flagBits[k] |= 1 << l;

            dataBuffer[i++] = flagBits[k];
        }

        int i1 = 0;
        // The number of type-29 props must not exceed colorBuffer.length, or this write overruns.
        for(int j1 = 0; j1 < props.length; j1++)
            if(props[j1].type == 29)
                colorBuffer[i1++] = (byte)props[j1].attrs[19];

        for(int k1 = 0; k1 < colorBuffer.length; k1++)
            dataBuffer[i++] = colorBuffer[k1];

        for(int l1 = 0; l1 < 15; l1++)
        {
            dataBuffer[i++] = scriptBytes[l1];
            i = writeShort(dataBuffer, i, levelCodes[l1]);
        }

        for(int i2 = 0; i2 < 11; i2++)
            dataBuffer[i++] = unitFlags[i2];

        // Header, backup and settings are refreshed together so all three describe the same
        // moment.
        saveHeader();
        backupState();
        saveSettings(flag);
    }

    private static void clearFlags() {
        for(int i = 0; i < flagBits.length; i++)
            flagBits[i] = 0;

        for(int j = 0; j < colorBuffer.length; j++)
            colorBuffer[j] = 0;

    }

    private static void loadSettings() {
        // A missing or short buffer is replaced by one built from the current fields rather than
        // read.
        if(mapBytes == null || mapBytes.length < 131) {
            saveSettings(true);
            return;
        }
        // Layout: flags as shorts, three counter bytes, stage, area, amount short, a 5x6 short
        // table, then two player shorts. 2*flags.length + 71 must fit in 131, so flags.length is
        // at most 30.
        int i = 0;
        for(int j = 0; j < flags.length; j++)
        {
            flags[j] = readShort(mapBytes, i);
            i += 2;
        }

        counterF = mapBytes[i++] & 0xff;
        counterE = mapBytes[i++] & 0xff;
        counterG = mapBytes[i++] & 0xff;
        Entity.stage = mapBytes[i++];
        Entity.area = mapBytes[i++];
        // When flagBytes[4] is 2, the stored amount is ignored and refilled instead.
        if(flagBytes[4] != 2)
            Entity.amount = readShort(mapBytes, i);
        else
            Entity.fillAmount();
        // When flagBytes[6] is 2, these values override the counters just read.
        if(flagBytes[6] == 2)
        {
            counterF = 15;
            counterE = 15;
            Entity.unlock(8);
            Entity.unlock(7);
            Entity.unlock(9);
            Entity.applyUnlocks();
        }
        // Skips the amount short on both branches above.
        i += 2;
        for(int k = 0; k < 5; k++)
        {
            for(int l = 0; l < 6; l++)
            {
                chunkTable[k][l] = readShort(mapBytes, i);
                i += 2;
            }

        }

        // Without a player the last two shorts are left unread.
        if(player == null)
        {
            return;
        } else
        {
            // Stored in whole units and shifted back to 14-bit fixed point.
            player.attrs[16] = readShort(mapBytes, i) << 14;
            i += 2;
            // When flagBytes[5] is 2, attrs[20] is forced to 99 regardless of the save.
            if(flagBytes[5] != 2)
                player.attrs[20] = readShort(mapBytes, i);
            else
                player.attrs[20] = 99;
            return;
        }
    }

    private static void saveSettings(boolean flag) {
        if(flag || mapBytes == null)
            mapBytes = new byte[131];
        int i = 0;
        for(int j = 0; j < flags.length; j++)
            i = writeShort(mapBytes, i, (short)flags[j]);

        mapBytes[i++] = (byte)counterF;
        mapBytes[i++] = (byte)counterE;
        mapBytes[i++] = (byte)counterG;
        mapBytes[i++] = (byte)Entity.stage;
        mapBytes[i++] = (byte)Entity.area;
        i = writeShort(mapBytes, i, (short)Entity.amount);
        for(int k = 0; k < 5; k++)
        {
            for(int l = 0; l < 6; l++)
                i = writeShort(mapBytes, i, chunkTable[k][l]);

        }

        // Without a player the last four bytes keep whatever the buffer already held.
        if(player != null)
        {
            i = writeShort(mapBytes, i, (short)(player.attrs[16] >> 14));
            writeShort(mapBytes, i, (short)player.attrs[20]);
        }
    }

    static boolean hasTarget()
    {
        if(player.attrs[14] > 0)
            return true;
        else
            return false;
    }

    private static void resetFlags()
    {
        changed = false;
        imageLoaded = false;
    }

    // offsets a frame index by the current facing
    private static int adjustByVersion(int i)
    {
        // Facing codes without a case leave the index unchanged.
        switch(Entity.facing)
        {
        case 4112:
            i += 3;
            break;

        case 16388:
            i++;
            break;

        case 1032:
            i += 2;
            break;
        }
        return i;
    }

    static void useItem(Entity entity, int i)
    {
        // Java masks shift distances to five bits, so only i in 0..4 (or i+32k) pass. Also refused
        // during a running action and unless attrs[15] exceeds 163840, which is 10 << 14.
        if((0x1f & 1 << i) == 0 || changed || imageLoaded || entity.attrs[15] <= 163840)
            return;
        actionState = 1;
        switch(i)
        {
        case 0:
            Entity.playAnimation(11, 0, entity);
            Entity target = entity;
            Sprite2 sprite2 = widgets[25];
            int k = 0;
            int l = 0;
            sprite2.setImage(sprites[(int)imageBuffer[k]]);
            int i1 = adjustByVersion(4);
            sprite2.x = target.sprite.x;
            sprite2.y = target.sprite.y;
            sprite2.setFrame(i1);
            scrollSpriteBack(sprite2, 0, true, null);
            break;

        case 1:
        case 4:
        default:
            break;

        case 2:
            Entity.playAnimation(11, 0, entity);
            break;

        case 3:
            Entity.playAnimation(11, 0, entity);
            imageAlpha = -1;
            break;
        }
        // Saved so clearSelection and finishAction can put attrs[14] back afterwards.
        imageHeight = entity.attrs[14];
        triggerEffect(20);
    }

    static int offsetByMode(int i, int j, int k)
    {
        switch(j)
        {
        case 0:
            switch(k)
            {
            case 0:
                i += 118;
                break;

            case 1:
                i += 122;
                break;
            }
            break;

        case 1:
        default:
            break;

        case 2:
            switch(k)
            {
            case 0:
                i += 118;
                break;

            case 1:
                i += 122;
                break;
            }
            break;

        // Net effect is +110 for k=0 and +114 for k=1. Any other k subtracts 146.
        case 3:
            switch(k)
            {
            case 0:
                i += 256;
                break;

            case 1:
                i += 260;
                break;
            }
            i -= 146;
            break;
        }
        return i;
    }

    static void clearSelection(Entity entity)
    {
        entity.attrs[14] = imageHeight;
        actionState = 0;
    }

    static void handleTouch(Entity entity, int i, int j)
    {
        switch(i)
        {
        case 2:
            resetCursor();
            break;

        case 0:
            int k = j;
            widgets[25].rewind();
            widgets[25].x = player.sprite.x;
            widgets[25].y = player.sprite.y;
            scrollSpriteBack(widgets[25], 0, true, null);
            switch(k)
            {
            case 0:
                if(widgets[25].isFinished())
                {
                    int l = adjustByVersion(8);
                    widgets[25].setFrame(l);
                }
                break;
            }
            resetCursor();
            break;

        case 3:
            Entity entity1 = entity;
            // Whole units of attrs[14], divided by 3 with integer division.
            imageFlags = (entity.attrs[14] >> 14) / 3;
            // An effect spawns only when imageAlpha has fallen more than 6 behind. useItem sets it
            // to -1 so the first pass fires.
            if(imageAlpha < imageFlags - 6)
            {
                Entity.spawnEffect(entity1, 6);
                imageAlpha = imageFlags;
            }
            resetCursor();
            break;
        }
        switch(j)
        {
        case 0:
            if(entity.sprite.isFinished())
                Entity.setAction(1, entity);
            break;
        }
        // The action ends when bit 0x40 of cursorX4 is clear or attrs[14] has reached attrs[15].
        if((cursorX4 & 0x40) == 0 || player.attrs[14] == player.attrs[15])
        {
            changed = true;
            actionState = 0;
            Entity.changeState(0, entity);
            switch(i)
            {
            case 3:
                Entity entity2 = entity;
                int i1 = entity.attrs[14] >> 14;
                int j1 = getSlotBonus(3);
                int k1 = 3;
                if(j1 > 0)
                {
                    // The divisor shrinks by half the slot bonus but never goes below 1: bonus 2
                    // gives 2, bonus 4 or more gives 1.
                    k1 = 3 - (j1 >> 1);
                    if(k1 < 1)
                        k1 = 1;
                }
                imageFlags = i1 / k1;
                Entity.changeState(18, entity2);
                break;
            }
        }
        if(mode == 2 && (canMoveEntity(entity, Entity.exitX, Entity.exitY, Entity.exitWidth, Entity.exitHeight, Entity.exitTarget)))
        {
            clearSelection(entity);
            Entity.leaveArea(entity, 0);
        }
    }

    static void handleRelease(Entity entity, int i, int j)
    {
        if(!changed)
            return;
        if(!hasTarget())
        {
            resetFlags();
            imageSprite = null;
            Entity.endAction(entity.sprite);
            return;
        }
        actionState = 0;
        resetCursor();
        int i1 = 0xf79e & cursorX4;
        int obj = Entity.directionForKeys(i1);
        switch(i)
        {
        case 0:
            int k = j;
            switch(k)
            {
            case 0:
                Entity entity1 = entity;
                if(imageLoaded || obj != 0)
                {
                    if(imageLoaded)
                        resetTo(Entity.facing);
                    else
                        resetTo(obj);
                    imageLoaded = false;
                    Entity.changeState(18, entity1);
                }
                break;
            }
            break;

        case 2:
            int j1 = j;
            Entity entity2 = entity;
            if(j1 == 0)
            {
                if(imageSprite == null)
                {
                    imageSprite = Entity.findTarget(entity2, effectList, objectCount);
                    if(imageSprite != null)
                        touchTimer(defaultFlags);
                } else
                if(Entity.isInReach(entity2, imageSprite))
                {
                    int k1 = animTable[Entity.stage][6][7];
                    int l1 = getSlotBonus(2);
                    if(l1 > 0)
                    {
                        // Each bonus point cuts the wait by a tenth, with integer division: 50
                        // with bonus 3 becomes 35.
                        int i2 = k1 * l1 / 10;
                        k1 -= i2;
                    }
                    int l = getElapsed(defaultFlags);
                    // The target is triggered only after the wait has passed while it stays in
                    // reach. Leaving reach drops it.
                    if(l > k1)
                    {
                        Entity.triggerAction(16, imageSprite);
                        imageSprite = null;
                    }
                } else
                {
                    imageSprite = null;
                }
            }
            break;
        }
        if(mode == 2 && (canMoveEntity(entity, Entity.exitX, Entity.exitY, Entity.exitWidth, Entity.exitHeight, Entity.exitTarget)))
        {
            resetFlags();
            imageSprite = null;
            Entity.endAction(entity.sprite);
        }
    }

    static int offsetByType(int i, int j, int k)
    {
        switch(j)
        {
        case 1:
        default:
            break;

        case 0:
            i += 110;
            break;

        case 2:
            i += 110;
            break;

        case 3:
            switch(k)
            {
            case 0:
                i += 256;
                break;

            case 1:
                i += 260;
                break;
            }
            i -= 146;
            break;
        }
        return i;
    }

    static void handleDrag(Entity entity, int i, int j)
    {
        resetCursor();
        int k;
        switch(i)
        {
        case 3:
            Entity entity1 = entity;
            k = entity.attrs[14] >> 14;
            if(hasTarget())
            {
                // Each step uses up one of imageFlags while the whole-unit value is below three
                // times the remainder. An effect shows every third step.
                if(k < imageFlags * 3)
                {
                    if(imageFlags % 3 == 0)
                        Entity.spawnEffect(entity1, 6);
                    Entity.hitTargets(entity1, effectList, objectCount, 6);
                    imageFlags--;
                    touchTimer(defaultFlags);
                }
            } else
            {
                resetFlags();
                imageSprite = null;
                Entity.changeState(0, entity1);
            }
            break;

        case 0:
            int l = j;
            Entity entity2 = entity;
            if(hasTarget())
            {
                k = 0;
                if(mode == 0)
                {
                    if(Entity.canDash(entity2))
                    {
                        Entity.dash(entity2, Entity.facing, 96, 64);
                        k = 1;
                        imageLoaded = true;
                    }
                } else
                if(Entity.canJump(entity2))
                {
                    Entity.jump(entity2, 96, 64);
                    k = 1;
                    imageLoaded = true;
                    triggerEffect(15);
                }
                // Targets are hit only when neither a dash nor a jump started.
                if(k == 0)
                {
                    Entity.hitTargets(entity2, effectList, objectCount, 6);
                    if(Entity.hitLanded && l == 0)
                    {
                        Entity.changeState(0, entity2);
                        break;
                    }
                    if(l != 0)
                    {
                        resetTo(l);
                        Entity.endAction(entity2.sprite);
                    }
                }
            } else
            {
                resetFlags();
                imageSprite = null;
                Entity.changeState(3, entity2);
            }
            break;
        }
        if(mode == 2 && !imageLoaded && (canMoveEntity(entity, Entity.exitX, Entity.exitY, Entity.exitWidth, Entity.exitHeight, Entity.exitTarget)))
        {
            finishAction(entity);
            Entity.leaveArea(entity, 0);
        }
    }

    static void drawEntity(Graphics g, Entity entity, int i)
    {
        switch(i)
        {
        case 0:
            Entity entity1 = entity;
            Graphics g1 = g;
            widgets[10].x = entity1.sprite.x;
            widgets[10].y = entity1.sprite.y;
            widgets[10].paint(g1);
            break;
        }
    }

    static int offsetByDirection(int i, int j, int k, int l)
    {
        // Unhandled l returns i unchanged. Handled cases build the result from j, not i.
        int order = i;
        switch(l)
        {
        case 1:
        default:
            break;

        case 0:
            int i1 = j;
            int j1 = i;
            int k1 = k;
            switch(k1)
            {
            case 0:
                j1 = i1 + 114;
                break;

            case 1:
            default:
                break;

            case 2:
                j1 = i1 + 110;
                break;
            }
            order = j1;
            break;

        case 2:
            int l1 = j;
            int i2 = i;
            int j2 = k;
            switch(j2)
            {
            case 0:
                i2 = l1 + 126;
                break;

            case 1:
            default:
                break;
            }
            order = i2;
            break;

        case 3:
            int k2 = j;
            int l2 = i;
            int i3 = k;
            switch(i3)
            {
            case 0:
                l2 = k2 + 260;
                break;

            case 1:
            default:
                break;
            }
            order = l2;
            break;
        }
        return order;
    }

    private static void resetTo(int i)
    {
        Entity.stop();
        Entity.setDirection(i);
        Entity.setSpeed(0x280000);
    }

    static void finishAction(Entity entity)
    {
        resetFlags();
        imageSprite = null;
        // Must run before attrs[14] is restored, because it subtracts the current attrs[14].
        entity.attrs[15] -= entity.attrs[14];
        entity.attrs[14] = imageHeight;
        actionState = 0;
    }

    static int getFrameValue(int i, int j)
    {
        // clipY holds a start index into clipX. Masking reads both as unsigned 0..65535.
        int k = clipY[i] & 0xffff;
        return clipX[k + j] & 0xffff;
    }

    static int getFrameValueSigned(int i, int j)
    {
        int k = clipY[i] & 0xffff;
        // Same lookup, but the result keeps its sign, -32768..32767.
        return clipX[k + j];
    }

    private static short getMapCell(int row, int col) {
        return animFrames2[row][col];
    }

    private static void shiftCounters() {
        // Order matters: the old value in slot 9 is copied before it is cleared.
        chargeState[10] = chargeState[9];
        chargeState[9] = 0;
    }
}
