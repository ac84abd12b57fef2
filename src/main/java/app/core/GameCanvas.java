/*
 * Runs one race on a pseudo-3D road. initialize reads the sprite pack and the /FEGT/track stream
 * into static arrays, then builds a player car in the last of six slots, five opponents and a pool
 * of four traffic cars. On each tick of the base class's frame thread, updateFrame advances every
 * traffic car and race car by frameTime, turns fresh key presses into held ones, re-ranks the race
 * cars and counts down to quit once the player's lap passes the lap total. drawScreen places the
 * camera cameraDistance behind the player, paints the road segments from far to near through
 * project and fillBand, then sorts the visible cars by depth, draws them and prints the lap,
 * position and speed. Track, camera and race state are static and shared with the car code.
 */
package app.core;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import SellaNia.GloftGLMH;

/**
 * The race: the track model read from /FEGT/track, the racers and the traffic pool, the camera
 * that projects the track segment by segment, the frame update and the drawing. Angles are in
 * MathUtil.fullAngle units, times in ticks (4096 a second), speeds in toSpeed units.
 */
final class GameCanvas extends ResourceLoader {
    /**
     * Segments projected ahead of the camera; the camera arrays hold views + 1 entries because
     * placeCamera fills v from 0 to views inclusive.
     */
    private static final int views = 24;
    /**
     * project rejects points nearer than this depth, and drawScreen cuts the camera's own segment
     * at it.
     */
    private static final int nearPlane = 40;
    /**
     * Subtracted from every y offset in placeCamera, so the road is drawn this far below the eye.
     */
    private static final int cameraHeight = 945;

    private static Display display;
    private static SequenceTable carSprites;
    private Car[] traffic;
    private static boolean soundLoaded;
    /**
     * Read from the track; the race finishes when player.lap exceeds it.
     */
    private int laps;
    /**
     * Ticks left between the finish and quit, starting at toTicks(4000) = 16384.
     */
    private int finishTimer;

    // race
    static Car player;
    static Car[] cars;
    static Car obstacleCar;
    static int gameMode;
    static int raceType;
    static int difficulty = 50;
    static int stageId;
    static boolean raceFinished;
    static boolean respawned;
    static int respawnX;
    static int trafficTimer;
    static int trafficCount;
    /**
     * Three entries a car type: unused, engine percent, drag percent.
     */
    static int[] carStats = {0, 100, 100, 0, 98, 100, 0, 96, 102, 0, 94, 100, 0, 92, 104, 0, 90, 100, 0, 88, 106};
    /**
     * One slot for each race car and each traffic car (ten); drawScreen insertion-sorts the depth
     * keys of the visible cars into it, largest first.
     */
    static int[] rankPositions;
    /**
     * Depth key of the player from the last drawScreen, or the previous value when the player was
     * not in view.
     */
    static int viewPosition;

    // track
    static int segmentCount;
    /**
     * Each per-segment array is sized to segmentCount by loadTrack; placeCamera adds the curve
     * values up to bend the road.
     */
    static byte[] segmentCurves;
    static byte[] segmentSlopes;
    /**
     * Bits 0-1 and bits 2-3 narrow the road by that many lanes on the left and right; bit 6 paints
     * a light band two lanes wide at the centre.
     */
    static byte[] segmentFlags;
    /**
     * Any bit in the top nibble makes the object drawn, the low byte picks its objectExtents row,
     * and bit 0x800 puts it past the left edge instead of the right.
     */
    static short[] segmentObjects;
    static int objectsPerSegment = 1;
    /**
     * Solid object id -> {near, far} beyond the road edge.
     */
    static int[][] objectExtents = {{128, 256}};
    static byte laneCount;
    static int laneWidth = 256;
    /**
     * Set in loadTrack: for example 3 lanes × 256 >> 1 = 384.
     */
    static int roadHalfWidth;
    static int roadMargin = 384;
    /**
     * Centre of the leftmost lane: with 3 lanes, 128 - 384 = -256.
     */
    static int firstLaneX;
    static int curveRadius = 1024;
    static int curveMinSpeed = toSpeed(100);
    /**
     * One row a fork: fork segment, left start, left end, right start, right end, merge target.
     */
    private static int[][] forks;
    static int[][] leftBranch;
    static int[][] rightBranch;
    private static int[][] sectorParams;
    /**
     * Surface style -> {colour, dark colour, puff frame}; style 2 is the road.
     */
    static int[][] surfaceStyles = {{0x2E8B2E, 0x1E6B1E, 14}, {0xC8A864, 0xA88848, 14}, {0x606060, 0x303030, 14}};
    static int curveSum;
    static int slopeSum;

    // camera
    static int[] camDepthScale = new int[views + 1];
    static int[] camDepthOffset = new int[views + 1];
    static int[] camXScale = new int[views + 1];
    static int[] camXOffset = new int[views + 1];
    static int[] camYScale = new int[views + 1];
    static int[] camYOffset = new int[views + 1];
    static int screenCenterX;
    /**
     * 5/12 of the screen height: for example 133 on a 320-pixel screen.
     */
    static int horizonY;
    /**
     * Perspective factor: screen x = centre + world x * focalLength / depth.
     */
    static int focalLength = 100;
    /**
     * In track units, so 450 of the 1024 in a segment.
     */
    static int cameraDistance = 450;
    static int cameraYaw;
    static int curveTilt;
    /**
     * placeCamera starts the heading of view 0 at -viewAngle.
     */
    static int viewAngle;
    static int cameraLag = 20;
    static int cameraDeadZone = 2;
    static int driftCameraLag = 30;

    // handling
    static int steerLowSpeed = toSpeed(50);
    static int steerHighSpeed = toSpeed(200);
    static int steerRateLow = 4096;
    static int steerRateHigh = 2048;
    static int steerRateRange = 2048;
    static int yawLowSpeed = toSpeed(50);
    static int yawHighSpeed = toSpeed(200);
    static int yawLimitLow = 48;
    static int yawLimitHigh = 24;
    static int yawLimitRange = 24;
    static int steerThreshold1 = 3;
    static int steerThreshold2 = 8;
    static int steerThreshold3 = 14;
    static int steerThreshold4 = 24;
    static int bumpYaw = 16;
    static int driftMinSpeed = toSpeed(120);
    static int driftExitSpeed = toSpeed(80);
    static int driftMaxYaw = 40;
    static int driftYawStep = 4;
    static int slipstreamSpeed = toSpeed(150);
    static boolean driftEnabled = true;

    // units and drawing
    static int frameTime = toTicks(50);
    static int frameCounter;
    /**
     * 819, 491 and 245 ticks.
     */
    static int[] smokeIntervals = {toTicks(200), toTicks(120), toTicks(60)};
    /**
     * Frames of the car sprites: 0..13 opponents (two a type), 14 puff, 15 and 16 shadows, 17
     * crashed opponent, 18..21 traffic, then the player's body, wheels, shadows and brake lights.
     */
    static int playerSpriteBase = 22;
    /**
     * Built in initialize: one entry a frame below playerSpriteBase, each a single point {0, frame
     * height}.
     */
    static int[][][] frameAnchors;
    static SequenceTable markerSequence;
    static SequenceTable[] flashSequences;

    /**
     * The display is kept statically for vibrate and resumeGame; midlet is not stored.
     */
    GameCanvas(GloftGLMH midlet, Display display) {
        GameCanvas.display = display;
    }

    /**
     * 1024 per km/h, so toSpeed(220) = 225280; fromSpeed shifts back and drops the fraction.
     */
    static int toSpeed(int kmh) {
        return kmh << 10;
    }

    static int fromSpeed(int speed) {
        return speed >> 10;
    }

    /**
     * Integer ticks, rounded down: 4000 ms gives 16384 and 50 ms gives 204.
     */
    static int toTicks(int ms) {
        return ms * 4096 / 1000;
    }

    /**
     * t is in 1/4096; the long product keeps (b - a) * t from overflowing. lerp(0, 100, 2048) =
     * 50.
     */
    static int lerp(int a, int b, int t) {
        return a + (int) ((long) (b - a) * t >> 12);
    }

    /**
     * There are no event races in this game.
     */
    static boolean isEventRace() {
        return false;
    }

    static boolean boostPressed() {
        // True for a key pressed this frame as well as a held one, on up or fire.
        return MathUtil.keyStates[1] > 0 || MathUtil.keyStates[5] > 0;
    }

    static void registerCar(int slot, Car car) {
        cars[slot] = car;
    }

    static int curveAt(int segment) {
        // Stored curve values are doubled here; placeCamera uses the raw values.
        return segmentCurves[segment] << 1;
    }

    static int forkAt(int segment) {
        // Linear scan of column 0; the first matching fork wins, otherwise -1.
        for (int i = 0; i < forks.length; ++i) {
            if (forks[i][0] == segment) {
                return i;
            }
        }
        return -1;
    }

    static int mergeAt(int segment) {
        for (int i = 0; i < forks.length; ++i) {
            // Matches the end of either branch, column 2 or 4.
            if (forks[i][2] == segment || forks[i][4] == segment) {
                return i;
            }
        }
        return -1;
    }

    static int mergeTarget(int merge) {
        // merge is an index returned by mergeAt.
        return forks[merge][5];
    }

    static int leftBranchStart(int i) {
        return leftBranch[i][0];
    }

    static int leftBranchEnd(int i) {
        return leftBranch[i][1];
    }

    static int rightBranchStart(int i) {
        return rightBranch[i][0];
    }

    static int rightBranchEnd(int i) {
        return rightBranch[i][1];
    }

    /**
     * Off-road parameter p of sector 1 (left) or 2 (right): 4 handling loss %, 5 slowdown %, 6
     * slowdown ticks, 7 speed penalty %, 8 traction, 9 grip loss %, 10 surface style.
     */
    static int sectorParam(int sector, int segment, int p) {
        // Row sector - 1, so sector must be 1 or 2; the value is the same for every segment.
        return sectorParams[sector - 1][p];
    }

    /**
     * Sound ids play once on their channel through the sound queue.
     */
    static void triggerEffect(int channel, int soundId, boolean loop) {
        // loop passes a count of 0 to the queue and a one-shot passes 1.
        SoundManager.queueLoop(channel, soundId, loop ? 0 : 1, 0, 0);
    }

    static void vibrate(int ms, int unused1, int unused2, int unused3) {
        // Only ms is passed on.
        display.vibrate(ms);
    }

    /**
     * A car sprite frame scaled around its ground point; flags bit 0 mirrors it.
     */
    static void drawFrame(int frame, int scale, int x, int y, int flags) {
        // Paints through MathUtil.graphics, which paint sets, so it only works during a paint.
        carSprites.paint(MathUtil.graphics, frame, scale, x, y, flags);
    }

    static void drawSequence(SequenceTable table, int anim, int aframe, int x, int y) {
        table.drawFrame(MathUtil.graphics, anim, aframe, x, y, 0);
    }

    /**
     * Loads the sprites, the sound effects (once) and the track, and sets up the grid.
     */
    void initialize() {
        screenCenterX = screenWidth() >> 1;
        horizonY = screenHeight() * 5 / 12;
        // The pack must stay loaded until entries 0 to 3 are read; flush then frees it, as each
        // SequenceTable keeps its own copies and images.
        prepare("spr");
        carSprites = new SequenceTable(readTrackBytes(0));
        Car.bodyTable = new SequenceTable(readTrackBytes(1));
        Car.wheelTable = new SequenceTable(readTrackBytes(2));
        Car.spriteTable = new SequenceTable(readTrackBytes(3));
        flush();
        markerSequence = Car.spriteTable;
        flashSequences = new SequenceTable[] {Car.spriteTable};
        frameAnchors = new int[playerSpriteBase][][];
        for (int f = 0; f < playerSpriteBase; ++f) {
            frameAnchors[f] = new int[][] {{0, carSprites.frameHeight(f)}};
        }
        // soundLoaded is static, so the effects load once for all canvases; a track that fails to
        // load is skipped without stopping the rest.
        if (!soundLoaded) {
            SoundManager.initialize(0);
            for (int track = 11; track <= 15; ++track) {
                try {
                    SoundManager.loadTrack("snd", track);
                } catch (Exception e) {
                }
            }
            soundLoaded = true;
        }
        this.loadTrack();
        this.startRace();
    }

    /**
     * /FEGT/track: laps, lane count, segment count, then a segment each curve, slope, flags and
     * object; the off-road parameters of the left and right sectors; the forks.
     */
    private void loadTrack() {
        try {
            // DataInputStream reads big-endian, unlike the little-endian packs.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/FEGT/track"));
            this.laps = in.readByte();
            laneCount = in.readByte();
            segmentCount = in.readShort();
            segmentCurves = new byte[segmentCount];
            segmentSlopes = new byte[segmentCount];
            segmentFlags = new byte[segmentCount];
            // With objectsPerSegment at 1, index i below is the slot drawScreen reads as segment *
            // objectsPerSegment.
            segmentObjects = new short[segmentCount * objectsPerSegment];
            for (int i = 0; i < segmentCount; ++i) {
                segmentCurves[i] = in.readByte();
                segmentSlopes[i] = in.readByte();
                segmentFlags[i] = in.readByte();
                segmentObjects[i] = in.readShort();
            }
            sectorParams = new int[2][11];
            for (int i = 0; i < 22; ++i) {
                // 22 shorts fill two rows of 11: for example i = 13 goes to row 1, column 2.
                sectorParams[i / 11][i % 11] = in.readShort();
            }
            // A byte count of forks, then six shorts each.
            forks = new int[in.readByte()][6];
            for (int i = 0; i < forks.length * 6; ++i) {
                forks[i / 6][i % 6] = in.readShort();
            }
            in.close();
        } catch (Exception e) {
        }
        // Derived from the lane count just read.
        roadHalfWidth = laneCount * laneWidth >> 1;
        firstLaneX = (laneWidth >> 1) - roadHalfWidth;
        // Branch tables are rebuilt from fork columns 1-2 and 3-4, and left null on a track
        // without forks.
        leftBranch = rightBranch = null;
        if (forks.length > 0) {
            leftBranch = new int[forks.length][];
            rightBranch = new int[forks.length][];
            for (int i = 0; i < forks.length; ++i) {
                leftBranch[i] = new int[] {forks[i][1], forks[i][2]};
                rightBranch[i] = new int[] {forks[i][3], forks[i][4]};
            }
        }
    }

    /**
     * Every car kind gets the same tuning; slot is the car's index in its array.
     */
    private void setUp(Car car, int slot) {
        car.slot = slot;
        car.hitboxOffsets = new int[] {0, 100, 100, 100, 100, 100, 100, 100, 100, 100, 0, 300};
        car.speedSteps = new int[] {0, toSpeed(60), toSpeed(100), toSpeed(140), toSpeed(180), toSpeed(220)};
        car.gearRatios = new int[] {1, 3072, 4096, 5120, 6144, 8192};
        car.maxSpeed = car.topSpeed = toSpeed(220);
        car.speedCap = toSpeed(260);
        car.thrust = toSpeed(120);
        car.power = 80;
    }

    /**
     * Five opponents ahead of the player on the grid, and a pool of four traffic cars.
     */
    private void startRace() {
        raceFinished = false;
        respawned = false;
        cameraYaw = curveTilt = viewAngle = curveSum = slopeSum = 0;
        frameCounter = 0;
        cars = new Car[6];
        player = new Car(0);
        // The player takes slot 5, the opponents 0 to 4.
        this.setUp(player, cars.length - 1);
        registerCar(player.slot, player);
        for (int i = 0; i < cars.length - 1; ++i) {
            Car car = new Car(1);
            this.setUp(car, i);
            car.reset(i);
            // Opponents take AI modes 2, 3, 4, 2, 3 by slot.
            car.setAiMode(2 + i % 3);
        }
        // The AI speed bounds are set before placeCars runs.
        Car.aiSpeedMin = toSpeed(100);
        Car.aiSpeedCap = toSpeed(120);
        Car.aiSpeedFloor = toSpeed(140);
        Car.placeCars();
        Car.resetSkids();
        Car.clearMusicState();
        // Traffic cars reuse slots 0 to 3 but live in their own array, not in cars.
        this.traffic = new Car[4];
        for (int i = 0; i < this.traffic.length; ++i) {
            this.traffic[i] = new Car(2);
            this.setUp(this.traffic[i], i);
        }
        trafficCount = this.traffic.length;
        // 8192 ticks, two seconds.
        trafficTimer = GameConstants.trafficInterval;
        rankPositions = new int[cars.length + this.traffic.length];
        this.rank();
    }

    /**
     * Race positions: the car furthest along is first (index and paletteIndex 0).
     */
    private void rank() {
        // Each car's place is the number of cars j whose distanceTo(cars[i]) is positive, plus
        // cars with a zero gap in a lower slot. Ties therefore go to the lower slot: if cars 2 and
        // 4 are level and nobody is ahead, car 2 is 0 and car 4 is 1.
        for (int i = 0; i < cars.length; ++i) {
            int place = 0;
            for (int j = 0; j < cars.length; ++j) {
                int gap = cars[j].distanceTo(cars[i]);
                if (gap > 0 || gap == 0 && j < i) {
                    ++place;
                }
            }
            cars[i].index = cars[i].paletteIndex = place;
        }
    }

    boolean updateFrame() {
        // A fixed step rather than the measured time, so game speed follows the frame rate.
        int dt = frameTime;
        ++frameCounter;
        // min(204 << 3, 4096) = 1632.
        MathUtil.blendStep = MathUtil.min(dt << 3, MathUtil.fixedOne);
        for (int i = 0; i < this.traffic.length; ++i) {
            this.traffic[i].update(dt);
        }
        for (int i = 0; i < cars.length; ++i) {
            cars[i].update(dt);
        }
        // Keys set to 1 by the key handlers become 2 after one update, so isKeyPressed is true for
        // a single frame.
        for (int k = 0; k < MathUtil.keyStates.length; ++k) {
            if (MathUtil.keyStates[k] == 1) {
                MathUtil.keyStates[k] = 2;
            }
        }
        if (respawned) {
            respawned = false;
            // A respawn snaps the camera yaw straight.
            cameraYaw = 0;
        }
        this.rank();
        // The finishing frame only starts the timer; later frames subtract 204 each, so quit comes
        // on the 81st, and returning false skips that frame's paint.
        if (!raceFinished && player.lap > this.laps) {
            raceFinished = true;
            this.finishTimer = toTicks(4000);
        } else if (raceFinished && (this.finishTimer -= dt) <= 0) {
            this.quit();
            return false;
        }
        return true;
    }

    /**
     * Back to the launcher; the next start builds a new canvas.
     */
    private void quit() {
        // Clearing running ends the base thread's loop after this frame.
        this.running = false;
        this.pauseGame();
        GameController.releaseCanvas();
        GameController.instance.destroy();
    }

    void pauseGame() {
        // active set means paused: the base thread skips updateFrame while it is true.
        active = true;
        SoundManager.updateSafely();
    }

    void resumeGame() {
        active = false;
        display.setCurrent(this);
        // startThread starts a new thread only when none is alive.
        this.startThread();
    }

    /**
     * Outputs of project, valid only after it returns true.
     */
    private int cameraSegment;
    private int projectX;
    private int projectY;
    private int projectDepth;

    /**
     * Fills the per-view camera arrays: view v is the v-th segment from the one holding the
     * camera, cameraDistance behind the player. Each segment turns the road by half its curve.
     */
    private void placeCamera() {
        // Camera position in track units, 1024 a segment. Below zero it wraps to the end of the
        // lap: segment 0, sub 200 gives -250 + segmentCount * 1024.
        int position = (player.segment << 10) + player.subPosition - cameraDistance;
        if (position < 0) {
            position += segmentCount << 10;
        }
        this.cameraSegment = position >> 10;
        int sub = position & 1023;
        // turn is kept doubled so each segment's curve adds half a unit of heading without losing
        // odd values: a curve of 6 turns the next segment by 3.
        int turn = -viewAngle << 1;
        for (int v = 0; v <= views; ++v) {
            int segment = (this.cameraSegment + v) % segmentCount;
            int heading = turn >> 1;
            // Slope values are used directly as angles; depth per unit shrinks with both heading
            // and slope.
            camDepthScale[v] = MathUtil.fixedMul(MathUtil.cos(heading), MathUtil.cos(segmentSlopes[segment]));
            camXScale[v] = MathUtil.sin(heading);
            camYScale[v] = MathUtil.sin(segmentSlopes[segment]);
            if (v == 0) {
                // View 0 starts sub units behind the camera, so its offsets are negative; x is
                // centred on the player and y is lowered by the camera height.
                camDepthOffset[0] = -MathUtil.fromFixed(camDepthScale[0] * sub);
                camXOffset[0] = -MathUtil.fromFixed(camXScale[0] * sub) - player.positionX;
                camYOffset[0] = -MathUtil.fromFixed(camYScale[0] * sub) - cameraHeight;
            } else {
                // A segment is 1024 units, so the next start is the previous start plus scale *
                // 1024 >> 12 = scale >> 2; a straight flat segment (scale 4096) adds 1024.
                camDepthOffset[v] = camDepthOffset[v - 1] + (camDepthScale[v - 1] >> 2);
                camXOffset[v] = camXOffset[v - 1] + (camXScale[v - 1] >> 2);
                camYOffset[v] = camYOffset[v - 1] + (camYScale[v - 1] >> 2);
            }
            // Applied after this view, so a segment's curve bends the ones after it.
            turn -= segmentCurves[segment];
        }
    }

    /**
     * Projects the road point sub units into view v, x units off the centre line.
     */
    private boolean project(int v, int sub, int x) {
        // For example scale 4096, offset -200 and sub 1024 give depth 824.
        int depth = MathUtil.fromFixed(camDepthScale[v] * sub) + camDepthOffset[v];
        if (depth < nearPlane) {
            return false;
        }
        // x is added after the segment's turn, so lateral offsets stay square to the screen; y is
        // subtracted because screen y grows downward.
        this.projectX = screenCenterX + (MathUtil.fromFixed(camXScale[v] * sub) + x + camXOffset[v]) * focalLength / depth;
        this.projectY = horizonY - (MathUtil.fromFixed(camYScale[v] * sub) + camYOffset[v]) * focalLength / depth;
        this.projectDepth = depth;
        return true;
    }

    void drawScreen() {
        Graphics g = frameX;
        int width = screenWidth();
        this.placeCamera();
        g.setColor(0x6090E0);
        g.fillRect(0, 0, width, screenHeight());
        // the road far to near, each segment over the ground band it covers
        for (int v = views - 1; v >= 0; --v) {
            int segment = (this.cameraSegment + v) % segmentCount;
            // If the far end is behind the near plane, the whole segment is.
            if (!this.project(v, 1024, 0)) {
                continue;
            }
            int farX = this.projectX;
            int farY = this.projectY;
            int farDepth = this.projectDepth;
            if (!this.project(v, 0, 0)) {
                // the segment holding the camera starts behind it; cut it at the near depth
                int sub = (nearPlane - camDepthOffset[v] << 12) / camDepthScale[v] + 1;
                if (sub >= 1024 || !this.project(v, sub, 0)) {
                    continue;
                }
            }
            int nearX = this.projectX;
            int nearY = this.projectY;
            int nearDepth = this.projectDepth;
            // A segment that does not reach lower on screen than its far end is hidden or flat,
            // and is skipped.
            if (farY >= nearY) {
                continue;
            }
            int flags = segmentFlags[segment];
            // The road midpoint, clamped to the screen, divides the left sector's ground colour
            // from the right's.
            int middle = MathUtil.max(0, MathUtil.min(width, nearX + farX >> 1));
            // Odd and even segments alternate between a style's colour and dark colour.
            g.setColor(surfaceStyles[sectorParam(1, segment, 10)][segment & 1]);
            g.fillRect(0, farY, middle, nearY - farY);
            g.setColor(surfaceStyles[sectorParam(2, segment, 10)][segment & 1]);
            g.fillRect(middle, farY, width - middle, nearY - farY);
            // Lane flags move each road edge inward by whole lanes.
            int left = -roadHalfWidth + (flags & 3) * laneWidth;
            int right = roadHalfWidth - (flags >> 2 & 3) * laneWidth;
            g.setColor((segment & 1) == 0 ? 0x707070 : 0x646464);
            fillBand(g, nearX, nearY, nearDepth, farX, farY, farDepth, left, right);
            if ((flags >> 6 & 1) != 0) {
                g.setColor(0xE0E0E0);
                fillBand(g, nearX, nearY, nearDepth, farX, farY, farDepth, -laneWidth, laneWidth);
            }
            short object = segmentObjects[segment * objectsPerSegment];
            if ((object & 0xF000) != 0 && objectExtents[object & 0xFF] != null) {
                int[] extent = objectExtents[object & 0xFF];
                int x = (object & 0x800) != 0 ? left - extent[1] : right + extent[0];
                // Object size is scaled at the near depth; the + 1 keeps it at least one pixel.
                int w = (extent[1] - extent[0]) * focalLength / nearDepth + 1;
                int h = 400 * focalLength / nearDepth + 1;
                g.setColor(0xD0D0D0);
                g.fillRect(nearX + x * focalLength / nearDepth, nearY - h, w, h);
            }
        }
        // the cars far to near; rank is a car's place in that order
        Car[] shown = new Car[rankPositions.length];
        int count = 0;
        for (int i = 0; i < rankPositions.length; ++i) {
            Car car = i < cars.length ? cars[i] : this.traffic[i - cars.length];
            // -1 marks a car not drawn this frame.
            car.rank = -1;
            int v = car.segment - this.cameraSegment;
            if (v < 0) {
                v += segmentCount;
            }
            if (car.active && v < views && car.isInView(v)) {
                int at = count++;
                int key = (v << 10) + car.subPosition;
                for (; at > 0 && rankPositions[at - 1] < key; --at) {
                    rankPositions[at] = rankPositions[at - 1];
                    shown[at] = shown[at - 1];
                }
                rankPositions[at] = key;
                shown[at] = car;
            }
        }
        for (int i = 0; i < count; ++i) {
            // A car's rank is its place in draw order.
            shown[i].rank = i;
            if (shown[i] == player) {
                viewPosition = rankPositions[i];
            }
        }
        for (int i = 0; i < count; ++i) {
            shown[i].draw();
        }
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // Clamped to 1..laps, so the finished lap still reads laps/laps.
        int lap = MathUtil.max(1, MathUtil.min(player.lap, this.laps));
        g.drawString("LAP " + lap + "/" + this.laps, 4, 4, Graphics.TOP | Graphics.LEFT);
        // paletteIndex holds the place that rank computed.
        g.drawString("POS " + (player.paletteIndex + 1) + "/" + cars.length, width - 4, 4, Graphics.TOP | Graphics.RIGHT);
        g.drawString(fromSpeed(player.speed) + " km/h", width - 4, 24, Graphics.TOP | Graphics.RIGHT);
        if (raceFinished) {
            g.drawString("FINISH", width >> 1, horizonY >> 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Fills the part of a road segment between x0 and x1 off the centre line.
     */
    private static void fillBand(Graphics g, int nearX, int nearY, int nearDepth, int farX, int farY, int farDepth, int x0, int x1) {
        // The band's edges are projected at both depths, and the trapezoid between them is filled
        // as two triangles.
        int nearLeft = nearX + x0 * focalLength / nearDepth;
        int nearRight = nearX + x1 * focalLength / nearDepth;
        int farLeft = farX + x0 * focalLength / farDepth;
        int farRight = farX + x1 * focalLength / farDepth;
        g.fillTriangle(nearLeft, nearY, nearRight, nearY, farRight, farY);
        g.fillTriangle(nearLeft, nearY, farRight, farY, farLeft, farY);
    }
}
