/*
 * Holds the state of one game object together with static state shared by all of them. The main
 * constructor reads a raw parameter array whose layout depends on a state code. It copies and
 * adjusts those values into the per-instance stats array, sets flag bits, and may start an
 * animation sequence or change GameCanvas state. Every point getter goes through computePoints.
 * That method reads the current frame from GameCanvas.sprites, asks the sprite set for a box,
 * moves the box into world pixels, then lifts it by a state-specific amount.
 */
package game;

/**
 * Every static field here is shared by all instances, so a change made through one actor is seen
 * by every other.
 */
final class Actor {

    private static int[] baseSizes = {100, 60, 100, 100};
    static short maxSpeed = 100;
    int direction = 0;
    // координаты в формате с фиксированной точкой (8 дробных бит)
    int posX;
    int posY;
    int energy;
    int velocityX;
    int velocityY;
    int timer;
    int flags;
    static SpriteSet[] actorSprites;
    /**
     * computePoints indexes GameCanvas.sprites with this value, so it must be set to a real index
     * before any point getter is called; -1 would throw ArrayIndexOutOfBoundsException.
     */
    byte spriteIndex = -1;
    /**
     * Index into the sprite set's frameOrder; computePoints adds height to the frame found there.
     */
    short animFrame2;
    short height;
    short bodyRadius;
    private short frameDelay;
    private byte damage;
    byte animIndex = -1;
    boolean dead;
    /**
     * Four fixed-point values: a corner (posX, posY) and that corner plus a size. The private
     * constructor gives every actor an empty one, and states 7 and 100 to 109 replace it with a
     * filled one.
     */
    int[] bounds;
    private byte hideCount;
    byte facing;
    byte state;
    /**
     * Length and meaning of each slot depend on state; states 1 and 2, and any state code without
     * a case, leave it null.
     */
    int[] stats;
    short coins;
    private boolean frozen = false;
    Actor target = null;
    Actor owner = null;
    static Actor player;
    static Actor activeEffect;
    static Actor carriedActor;
    /**
     * Starts at 32767, the largest short value, so any real distance compared against it is
     * smaller.
     */
    static int minDistance = 32767;
    static int actorCount = 0;
    /**
     * These five arrays share a fixed capacity of 32; any index of 32 or more throws.
     */
    static int[] stepX = new int[32];
    static int[] stepY = new int[32];
    static int[] queueX = new int[32];
    static int[] queueY = new int[32];
    static int[] queueType = new int[32];
    /**
     * One row per GameCanvas.modeIndex, so modeIndex must be 0, 1 or 2; row 0 adds nothing, and
     * row 1 adds 5, 5, 1, 1 and -5 to five consecutive stats in states 3 and 6.
     */
    private static int[][] modeOffsets = {{0, 0, 0, 0, 0}, {5, 5, 1, 1, -5}, {10, 10, 2, 2, -10}};
    boolean removed = false;
    private int cooldown3 = 0;
    private int hitTimer = 0;
    private static int burstCount2;
    static int cameraX;
    private static int burstDelay;
    private static int burstRadius;
    static int cameraY;
    static int screenShake;
    private static int shakeTimer;
    private static int spawnTimer;
    private static int spawnIndex;
    static int killCount;
    static int comboCount;
    static int comboTimer;
    static int bonusScore;
    static boolean paused;
    private static int paletteIndex;
    static int levelWidth;
    static int levelHeight;
    private static int waveIndex;
    private static int waveTimer;
    static int groundY;
    static int scrollSpeed;
    static int bossHealth;
    static int bossMaxHealth;
    static int ammo;
    static boolean invulnerable = false;
    private static int flashTimer;
    private static int flashColor;
    private static int quakeTimer;
    private static int quakePower;
    static Actor firstEffect;
    static Actor boss2;
    static Actor lastEffect;
    static Actor boss1;
    static Actor lockedTarget;
    static Actor shield;
    private static Actor cursorEffect;
    private static int cursorTimer;
    private static Actor pendingSpawn;
    static int targetCount;
    private static int spawnDelay;
    private static boolean armed;
    private static int armTimer;
    static int[] hitBox;
    private static int[][] frameSets;
    private static int[] sequenceFrames;
    private static int[] altSequenceFrames;
    private static int attackStep;
    private static int attackTimer;
    private static int attackCount;
    static boolean bossActive;
    private static int lastHitX;
    private static int lastHitY;
    static int spawnX;
    static int spawnY;
    /**
     * Read together with dyTable at the same index, this gives unit steps (0,-1), (0,1), (-1,0)
     * and (1,0) for indices 0 to 3.
     */
    private static int[] dxTable;
    private static int[] dyTable;
    private static boolean enabled;
    private int savedX;
    private int savedY;
    private static int[] flagsPerType;
    private static int[] heightPerType;
    private int blinkTimer;
    /**
     * Ten rows of eight; state 9 takes column 1 of the chosen row as the base sequence index and
     * adds direction to it.
     */
    private static int[][] actionTable;
    /**
     * Rows 0 and 2 match except at index 10 (179 and 31), and rows 1 and 3 match except at index
     * 10 (-1 and 179).
     */
    static final int[][] animationIds;
    static final int[][] comboIds;
    private static int[] mapOriginX;
    private static int[] mapOriginY;
    private static int[] mapShiftX;
    private static int[] mapShiftY;
    private static int[] exitSequences;
    int health;
    private static int trailIndex;
    private static int trailTimer;
    private static int[][] effectFrames;
    private static int[][] explosionFrames;
    private static int[][] iconTable;
    private static int[] iconStartFrames;
    private static int[] iconEndFrames;
    private static int formationIndex;
    private static int[][][] formations;

    static {
        int[] powersOfTwo = {2, 4, 8, 16, 32, 64, 128, 256, 512};
        armed = false;
        armTimer = 0;
        frameSets = new int[][]{{11, 13, 15}, {11, 13, 17}, {11, 13, 15}, {11, 13, 17}, {11, 13, 15}, {11, 13, 17},
                {11, 13, 15}, {11, 13, 17}};
        sequenceFrames = new int[]{57, 59, 61, 61};
        altSequenceFrames = new int[]{53, 55, 63, 65};
        attackStep = 0;
        attackTimer = 0;
        attackCount = 0;
        bossActive = false;
        dxTable = new int[]{0, 0, -1, 1};
        dyTable = new int[]{-1, 1, 0, 0};
        enabled = false;
        // Each of the four values has exactly two bits set, for example 1028 is 1024 + 4.
        flagsPerType = new int[]{1028, 2304, 4112, 8256};
        heightPerType = new int[]{18, 48, 18, 18};
        int[] shuffleOrder = {0, 5, 3, 7, 1, 6, 2, 4};
        actionTable = new int[][]{{21, 0, 2, 4, 1, 1, 16, 1}, {21, 6, 8, 10, 0, 1, 16, 0}, {21, 12, 14, 16, 0, 0, 16, 0},
                {21, 18, 20, 22, 0, 2, 16, 0}, {21, 24, -1, -1, 0, 4, 16, 0}, {21, 18, 20, 22, 0, 3, 16, 0},
                {21, 34, 34, 34, 0, 5, 16, 1}, {22, 14, -1, -1, 0, 4, 16, 0}, {21, 38, 39, -1, 0, 5, 16, 1},
                {21, 40, 41, -1, 0, 5, 16, 1}};
        animationIds = new int[][]{{98, 90, 92, 94, 96, 189, 191, 100, 104, 102, 179, 106, 108},
                {118, 110, 112, 114, 116, 193, 195, 120, 124, 122, -1, 126, 128},
                {98, 90, 92, 94, 96, 189, 191, 100, 104, 102, 31, 106, 108},
                {118, 110, 112, 114, 116, 193, 195, 120, 124, 122, 179, 126, 128}};
        comboIds = new int[][]{{0, 1, 1, 1}, {3, 4, 4, 4}, {6, 7, 7, 7}, {9, 10, 10, 10}};
        mapOriginX = new int[]{3, 4, 3, 3};
        mapOriginY = new int[]{1, 1, 1, 1};
        mapShiftX = new int[]{0, 0, 0, 0};
        mapShiftY = new int[]{0, 0, 0, 1};
        exitSequences = new int[]{11, -1, 11, 6};
        effectFrames = new int[][]{{150, 152, 154, 156, 158}, {161, 163, 165, 167, 169}};
        explosionFrames = new int[][]{{67, 69, 71, 73, 75}, {77, 79, 81, 83, 85}};
        iconTable = new int[][]{{15}, {17}};
        iconStartFrames = new int[]{6, 7};
        iconEndFrames = new int[]{6, 8};
        formationIndex = 0;
        // Four formations of seven triples. Formation 1 is formation 0 with every second value
        // negated, and formation 3 relates to formation 2 the same way.
        formations = new int[][][]{{{-12800, 12800, 2}, {-20480, -5120, 2}, {-30720, -15360, 2}, {-40960, -2560, 2},
                {-38400, -5120, 2}, {-7680, 2560, 2}, {-48640, 10240, 2}},
                {{-12800, -12800, 2}, {-20480, 5120, 2}, {-30720, 15360, 2}, {-40960, 2560, 2}, {-38400, 5120, 2},
                {-7680, -2560, 2}, {-48640, -10240, 2}},
                {{-17920, -12800, 2}, {-28160, 5120, 2}, {-40960, 15360, 2}, {-7680, 2560, 2}, {-15360, 5120, 2},
                {-51200, -2560, 2}, {-35840, -10240, 2}},
                {{-17920, 12800, 2}, {-28160, -5120, 2}, {-40960, -15360, 2}, {-7680, -2560, 2}, {-15360, -5120, 2},
                {-51200, 2560, 2}, {-35840, 10240, 2}}};
    }

    Actor() {
    }

    /**
     * Shifting left 8 bits turns pixels into fixed point, so x = 10 becomes posX = 2560. coins is
     * narrowed to short and wraps outside -32768 to 32767.
     */
    private Actor(int spriteIndex, int x, int y, int coins) {
        this.posX = x << 8;
        this.posY = y << 8;
        this.spriteIndex = (byte) spriteIndex;
        bounds = new int[4];
        this.coins = (short) coins;
        owner = null;
        target = null;
    }

    /**
     * Only the low 8 bits are kept, so 200 is stored as -56.
     */
    final void setMirrorFlags(int value) {
        hideCount = (byte) value;
    }

    /**
     * The input must be long enough for the highest index its case reads, or an
     * ArrayIndexOutOfBoundsException is thrown. For example, state 3 needs 16 entries and state 6
     * needs 22.
     */
    Actor(byte state, int[] stats, int spriteIndex, int x, int y, int coins) {
        this(spriteIndex, x, y, coins);
        this.state = state;
        switch (this.state) {
            case 1:
                // State 1 only starts the sequence named by input[0] and keeps no stats.
                setSequence(stats[0]);
                break;
            case 2:
                // Bit 0x20000 makes computePoints skip per-frame sprite offsets. State 2 keeps no
                // stats, and its box is lifted by the static ammo instead.
                flags |= 0x20000;
                break;
            case 3: {
                flags |= 0x20000;
                this.stats = new int[23];
                this.stats[1] = stats[0];
                this.setFacing2(stats[1]);
                this.damage = (byte) stats[3];
                this.animIndex = (byte) stats[4];
                // With modeIndex 2 and input[5] = 10, stats[3] becomes 10 + 10 = 20. Inputs 5, 7,
                // 8, 9 and 10 get columns 0 to 4 of the same row.
                this.stats[3] = stats[5] + modeOffsets[GameCanvas.modeIndex][0];
                this.stats[4] = stats[6];
                this.stats[5] = stats[7] + modeOffsets[GameCanvas.modeIndex][1];
                // Keeps the unadjusted input[7] next to the adjusted copy in stats[5].
                this.stats[22] = stats[7];
                this.stats[6] = stats[8] + modeOffsets[GameCanvas.modeIndex][2];
                this.stats[7] = stats[9] + modeOffsets[GameCanvas.modeIndex][3];
                this.stats[8] = stats[10] + modeOffsets[GameCanvas.modeIndex][4];
                // Converted to fixed point like positions, so an input of 3 becomes 768.
                this.stats[9] = stats[11] << 8;
                this.stats[10] = stats[12] << 8;
                this.stats[11] = stats[13];
                this.stats[12] = stats[14];
                this.stats[13] = stats[15];
                this.stats[19] = 256;
                this.stats[0] = 5;
                // 0 + direction is evaluated after setFacing2 has run, so it uses whatever
                // direction holds at that moment.
                this.setSequence(0 + this.direction);
                break;
            }
            case 4:
                this.stats = new int[3];
                this.stats[1] = stats[0];
                break;
            case 5:
                this.stats = new int[1];
                // globalOffset is added once here, so later changes to GameCanvas.globalOffset do
                // not alter the stored value.
                this.stats[0] = stats[1] + GameCanvas.globalOffset;
                this.setSequence(stats[0]);
                // 0x110000 is bit 0x100000 combined with bit 0x10000.
                this.flags |= 0x110000;
                break;
            case 6:
                this.flags |= 0x120000;
                this.stats = new int[27];
                this.stats[1] = stats[0];
                this.stats[2] = stats[1];
                this.stats[4] = stats[3];
                this.stats[5] = stats[4];
                this.damage = (byte) stats[3];
                this.animIndex = (byte) stats[4];
                // Same modeOffsets adjustment as state 3, but each result is written three slots
                // further along: stats[6], then stats[8] to stats[11].
                this.stats[6] = stats[5] + modeOffsets[GameCanvas.modeIndex][0];
                this.stats[7] = stats[6];
                this.stats[8] = stats[7] + modeOffsets[GameCanvas.modeIndex][1];
                this.stats[9] = stats[8] + modeOffsets[GameCanvas.modeIndex][2];
                this.stats[10] = stats[9] + modeOffsets[GameCanvas.modeIndex][3];
                this.stats[11] = stats[10] + modeOffsets[GameCanvas.modeIndex][4];
                // Inputs 11 to 21 are copied to the same indices unchanged.
                this.stats[12] = stats[11];
                this.stats[13] = stats[12];
                this.stats[14] = stats[13];
                this.stats[15] = stats[14];
                this.stats[16] = stats[15];
                this.stats[17] = stats[16];
                this.stats[18] = stats[17];
                this.stats[19] = stats[18];
                this.stats[20] = stats[19];
                this.stats[21] = stats[20];
                this.stats[22] = stats[21];
                break;
            case 7:
                this.stats = new int[3];
                this.stats[1] = stats[0];
                this.stats[2] = stats[1];
                this.stats[0] = stats[2] + GameCanvas.globalOffset;
                this.bounds = new int[4];
                // The rectangle runs from the position to the position plus the input size in
                // pixels; posX 2560 with a width of 16 gives bounds[2] = 2560 + 4096 = 6656.
                this.bounds[0] = this.posX;
                this.bounds[1] = this.posY;
                this.bounds[2] = this.posX + (stats[0] << 8);
                this.bounds[3] = this.posY + (stats[1] << 8);
                break;
            case 8:
                this.stats = new int[4];
                this.stats[1] = stats[1];
                this.stats[0] = stats[2];
                // An input of -1 means no sequence is started.
                if (this.stats[0] != -1)
                    this.setSequence(this.stats[0]);
                // The starting position is saved in fixed point before the actor can move.
                this.stats[2] = this.posX;
                this.stats[3] = this.posY;
                this.flags |= 0x100000;
                break;
            case 9: {
                this.stats = new int[12];
                this.stats[1] = stats[0];
                this.stats[2] = stats[1];
                this.direction = stats[2];
                this.stats[3] = stats[3];
                this.stats[4] = stats[4];
                this.stats[5] = stats[5];
                this.stats[6] = stats[6];
                // input[0] must be a row of actionTable, 0 to 9. For row 1 and direction 2 the
                // sequence is 6 + 2 = 8.
                this.setSequence(actionTable[this.stats[1]][1] + this.direction);
                this.flags |= 0x20000;
                break;
            }
            case 10: {
                this.stats = new int[19];
                // Inputs 1 to 3 go to stats 1, 2 and 5, while inputs 4 and 5 go to stats 3 and 4.
                // stats[6], which computePoints uses to lift state 10, starts at 0.
                this.stats[1] = stats[1];
                this.stats[2] = stats[2];
                this.stats[5] = stats[3];
                this.stats[3] = stats[4];
                this.stats[4] = stats[5];
                this.stats[11] = stats[6] + GameCanvas.globalOffset;
                this.stats[12] = stats[7] + GameCanvas.globalOffset;
                this.stats[13] = stats[8] + GameCanvas.globalOffset;
                this.stats[14] = stats[9] + GameCanvas.globalOffset;
                this.stats[15] = stats[10];
                this.stats[16] = stats[11];
                this.stats[17] = 256;
                this.setSequence(this.stats[1]);
                this.flags |= 0x100000;
                break;
            }
            case 11:
                this.stats = new int[10];
                // Needs at least 10 input entries; any beyond those are ignored.
                System.arraycopy(stats, 0, this.stats, 0, 10);
                break;
            case 12: {
                this.stats = new int[13];
                this.stats[1] = stats[1];
                this.stats[2] = stats[2];
                this.stats[3] = stats[3] + GameCanvas.globalOffset;
                this.stats[4] = stats[4];
                this.stats[5] = stats[5];
                this.stats[6] = stats[6];
                this.stats[7] = stats[7];
                this.stats[8] = stats[8];
                this.stats[9] = stats[9];
                this.stats[10] = stats[10];
                this.stats[11] = stats[11];
                this.setSequence(this.stats[1]);
                // This runs before stats[12] is written, which is harmless because computePoints
                // applies no lift for state 12. stats[12] becomes the gap from the pixel y to the
                // box's first y value: posY = 100 << 8 with a box value of 80 gives 20.
                int[] points = getStartPoints();
                this.stats[12] = (this.posY >> 8) - points[1];
                this.flags |= 0x100000;
                break;
            }
            case 13: {
                this.stats = new int[4];
                this.stats[1] = stats[0];
                this.stats[2] = stats[1];
                this.stats[3] = stats[2];
                this.setSequence(stats[0]);
                this.flags |= 0x100000;
                // Pushes GameCanvas state 4 only when input[0] is 0, 11 or 12.
                if (this.stats[1] == 0 || this.stats[1] == 11 || this.stats[1] == 12)
                    GameCanvas.pushState(4);
                break;
            }
            case 14: {
                this.stats = new int[5];
                this.stats[1] = stats[0];
                this.stats[2] = stats[1];
                this.stats[3] = stats[2];
                this.stats[4] = stats[3];
                // input[0] selects a comboIds row, 0 to 3, and column 0 of that row is the first
                // sequence.
                this.setSequence(comboIds[this.stats[1]][0]);
                break;
            }
            case 15: {
                this.stats = new int[17];
                this.stats[1] = stats[1];
                this.stats[2] = stats[2];
                this.stats[3] = stats[3];
                this.stats[4] = stats[4];
                this.stats[5] = stats[5];
                this.stats[6] = stats[6];
                this.stats[7] = stats[7];
                this.stats[8] = stats[8] + GameCanvas.globalOffset;
                // stats[9] and stats[10] both start from input[9] in fixed point. direction is set
                // to 1 before the sequence starts.
                this.stats[9] = stats[9] << 8;
                this.stats[10] = stats[9] << 8;
                this.stats[11] = stats[10];
                this.stats[12] = stats[11];
                this.stats[13] = stats[12];
                this.direction = 1;
                this.setSequence(0);
                break;
            }
            case 16: {
                this.stats = new int[11];
                this.stats[1] = stats[1];
                this.stats[2] = stats[2];
                this.stats[3] = stats[3];
                this.stats[4] = stats[4];
                this.stats[5] = stats[5];
                this.stats[6] = stats[6];
                this.stats[7] = stats[7];
                this.stats[8] = stats[8];
                this.stats[9] = stats[9];
                this.stats[10] = 0;
                this.flags |= 0x100000;
                break;
            }
            case 17: {
                this.stats = new int[4];
                this.setSequence(stats[1]);
                this.damage = (byte) stats[3];
                this.animIndex = (byte) stats[4];
                this.flags |= 0x10000;
                break;
            }
            case 18: {
                this.stats = new int[12];
                this.stats[1] = stats[1];
                this.stats[2] = stats[2];
                this.stats[3] = stats[3];
                this.stats[4] = stats[4];
                this.stats[5] = stats[5];
                this.stats[6] = stats[6];
                this.stats[7] = stats[7];
                this.stats[8] = stats[8];
                this.stats[9] = stats[9];
                this.stats[10] = stats[10];
                this.flags |= 0x100000;
                break;
            }
            case 19: {
                this.stats = new int[4];
                this.stats[1] = stats[0];
                this.stats[2] = stats[1];
                this.stats[3] = stats[2];
                // input[0] must be 0 or 1, which starts sequence 15 or 17.
                this.setSequence(iconTable[this.stats[1]][0]);
                break;
            }
            case 20: {
                this.stats = new int[2];
                this.stats[1] = stats[0];
                this.setSequence(this.stats[1]);
                break;
            }
            case 21: {
                this.stats = new int[11];
                this.stats[1] = stats[0];
                // stats[1] and stats[10] both keep input[0]. Nothing in this path changes
                // direction, so it still holds its initial 0 and sequence 7 starts.
                this.stats[10] = stats[0];
                this.stats[2] = stats[1];
                this.stats[3] = 115;
                this.setSequence(7 + this.direction);
                break;
            }
            case 22: {
                this.stats = new int[5];
                this.setSequence(stats[1]);
                this.stats[1] = stats[2];
                this.stats[2] = stats[3];
                // Input 4 is multiplied by 1000, so 3 becomes 3000; state 28 does the same with
                // input 0.
                this.stats[3] = stats[4] * 1000;
                this.stats[4] = stats[5];
                break;
            }
            case 23: {
                // Together with the later OR, this leaves both bit 0x20000 and bit 0x100000 set.
                this.flags |= 0x20000;
                this.stats = new int[6];
                this.stats[1] = stats[0];
                this.stats[2] = stats[1];
                this.stats[3] = stats[2];
                this.stats[4] = stats[3];
                this.stats[5] = 0;
                this.flags |= 0x100000;
                break;
            }
            case 24: {
                this.stats = new int[7];
                this.stats[1] = stats[0];
                this.stats[6] = stats[0];
                this.stats[2] = stats[1];
                this.setSequence(0);
                break;
            }
            case 25: {
                this.stats = new int[11];
                this.stats[1] = stats[0];
                this.stats[2] = stats[1];
                this.stats[3] = stats[2] << 8;
                this.stats[7] = stats[2] << 8;
                this.stats[4] = stats[3];
                this.stats[5] = stats[3];
                this.damage = (byte) stats[4];
                this.stats[6] = stats[5];
                this.stats[9] = stats[6];
                this.stats[10] = stats[7];
                this.setSequence(this.stats[1]);
                this.flags |= 0x100000;
                break;
            }
            case 26: {
                this.stats = new int[7];
                this.stats[1] = stats[0];
                this.stats[2] = stats[1];
                this.stats[3] = stats[2];
                this.stats[4] = stats[3];
                this.stats[5] = stats[4];
                this.damage = (byte) stats[5];
                this.stats[6] = 0;
                this.flags |= 0x100000;
                break;
            }
            case 27: {
                this.stats = new int[18];
                this.stats[1] = stats[0];
                this.stats[17] = stats[0];
                this.stats[2] = stats[1];
                this.stats[9] = stats[2];
                this.stats[10] = stats[3];
                this.stats[11] = stats[4];
                this.stats[12] = stats[5];
                this.stats[13] = stats[6];
                this.stats[14] = stats[7];
                this.setSequence(0);
                break;
            }
            case 28: {
                this.stats = new int[2];
                this.stats[1] = stats[0] * 1000;
                this.setSequence(4);
                break;
            }
            case 29: {
                this.stats = new int[4];
                this.stats[1] = stats[0];
                this.stats[2] = stats[1];
                this.flags |= 0x100000;
                // Only sets the next GameCanvas state; no sequence is started here.
                GameCanvas.nextState = 30;
                break;
            }
            case 30: {
                this.stats = new int[4];
                this.stats[1] = stats[1];
                this.stats[2] = stats[2];
                this.stats[3] = stats[3];
                this.setSequence(this.stats[1]);
                break;
            }
            case 31: {
                this.stats = new int[14];
                this.stats[1] = stats[1];
                this.stats[2] = stats[2];
                this.stats[3] = stats[3];
                this.stats[4] = stats[4];
                this.stats[9] = stats[4];
                this.stats[5] = stats[5];
                this.stats[6] = stats[6];
                this.stats[7] = stats[7];
                this.stats[8] = stats[8];
                // stats[4] and stats[9] both start from input[4], and stats[11] copies input[6]
                // through stats[6].
                this.stats[11] = this.stats[6];
                this.setSequence(this.stats[1]);
                break;
            }
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
                // The stats array is two shorter than the input, or one shorter for state 100.
                // With a 6-entry input, state 101 gets 4 slots, exactly filled by stats[0] plus
                // inputs 3 to 5. State 100 gets 5 slots, and the last one stays 0.
                int statCount = stats.length - 2;
                if (this.state == 100)
                    statCount++;
                this.stats = new int[statCount];
                this.stats[0] = this.state;
                // Plain assignment replaces any flag bits set earlier; input[0] = 3 gives flags
                // 0x3000.
                this.flags = stats[0] << 12;
                System.arraycopy(stats, 3, this.stats, 1, stats.length - 3);
                // Built like state 7, using input[1] and input[2] as the size in pixels.
                this.bounds = new int[4];
                this.bounds[0] = this.posX;
                this.bounds[1] = this.posY;
                this.bounds[2] = this.posX + (stats[1] << 8);
                this.bounds[3] = this.posY + (stats[2] << 8);
                this.dead = true;
                break;
        }
    }

    /**
     * The shift drops the fraction and rounds toward negative infinity, so posX = 2600 gives 10
     * and posX = -1 gives -1. Mode 1 is passed through to buildboxes.
     */
    public final int[] getPositions() {
        return computePoints(posX >> 8, posY >> 8, 1);
    }

    // Бокс считается относительно начала координат; аргументы не используются.
    public final int[] getPositionsAt(int x, int y) {
        // The current frame, its offsets and the state lift are still applied, so only the world
        // position is left out.
        return computePoints(0, 0, 1);
    }

    private int[] getStartPoints() {
        // Used by state 12's constructor branch; passes mode 0 to buildboxes.
        return computePoints(posX >> 8, posY >> 8, 0);
    }

    public final int[] getEndPoints() {
        // Same as getPositions but with mode 2.
        return computePoints(posX >> 8, posY >> 8, 2);
    }

    private int[] getMidPoints() {
        // Same as getPositions but with mode 4.
        return computePoints(posX >> 8, posY >> 8, 4);
    }

    /** Считает hit-box текущего кадра (учитывает offsets/flags/сдвиги по состоянию). */
    private int[] computePoints(int worldX, int worldY, int mode) {
        // height is added to the frameOrder entry, and the sum must stay inside the sprite set's
        // per-frame arrays.
        int frame = GameCanvas.sprites[spriteIndex].frameOrder[animFrame2] + height;
        // The low 8 bits come from tileIds, and the top two bits of tileFlags become bits 8 and 9.
        // A tileIds byte of 0x05 with tileFlags 0x40 gives 0x05 | 0x100 = 261.
        int tile = GameCanvas.sprites[spriteIndex].tileIds[frame] & 0xFF;
        tile |= (GameCanvas.sprites[spriteIndex].tileFlags[frame] & 0xC0) << 2;
        // XOR lets the frame's low four flag bits toggle the actor's own bits, so a bit set in
        // both ends up cleared.
        int renderFlags = flags ^ (GameCanvas.sprites[spriteIndex].tileFlags[frame] & 0xF);
        // The first four entries of the returned array are changed in place below, so it must hold
        // at least four values.
        int[] boxes = GameCanvas.sprites[spriteIndex].buildboxes(tile, renderFlags, mode);
        int offX = 0;
        int offY = 0;
        // When bit 0x20000 is set, both offsets stay 0. Otherwise flag bit 1 negates the x offset
        // and bit 2 negates the y offset.
        if ((flags & 0x20000) == 0) {
            if ((flags & 1) != 0)
                offX = -GameCanvas.sprites[spriteIndex].offsetX[frame];
            else
                offX = GameCanvas.sprites[spriteIndex].offsetX[frame];
            if ((flags & 2) != 0)
                offY = -GameCanvas.sprites[spriteIndex].offsetY[frame];
            else
                offY = GameCanvas.sprites[spriteIndex].offsetY[frame];
        }
        // Entries 0 and 2 are x values and entries 1 and 3 are y values; all four move by the same
        // world position plus offset.
        boxes[0] += worldX + offX;
        boxes[1] += worldY + offY;
        boxes[2] += worldX + offX;
        boxes[3] += worldY + offY;
        // Each state lift subtracts from both y values only, so a lift of 4 moves a box spanning y
        // 80 to 96 to 76 to 92. At most one of these branches matches, since state has a single
        // value.
        if (state == 9) {
            boxes[1] -= stats[3];
            boxes[3] -= stats[3];
        }
        if (state == 10) {
            boxes[1] -= stats[6];
            boxes[3] -= stats[6];
        }
        if (state == 13) {
            boxes[1] -= stats[2];
            boxes[3] -= stats[2];
        }
        // State 2 has no stats array, so it reads the shared static ammo; the lift changes for
        // every state 2 actor at once.
        if (state == 2) {
            boxes[1] -= ammo;
            boxes[3] -= ammo;
        }
        // stats[20] is not set by the constructor, so a new state 3 actor gets no lift until that
        // slot is written.
        if (state == 3) {
            boxes[1] -= stats[20];
            boxes[3] -= stats[20];
        }
        if (state == 15) {
            boxes[1] -= stats[12];
            boxes[3] -= stats[12];
        }
        if (state == 18) {
            boxes[1] -= stats[3];
            boxes[3] -= stats[3];
        }
        if (state == 21) {
            boxes[1] -= stats[3];
            boxes[3] -= stats[3];
        }
        if (state == 23) {
            boxes[1] -= stats[4];
            boxes[3] -= stats[4];
        }
        if (state == 27) {
            boxes[1] -= stats[7];
            boxes[3] -= stats[7];
        }
        return boxes;
    }

}
