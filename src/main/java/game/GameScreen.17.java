/*
 * Runs the boss fight of a bubble game entirely through static state. The ten SpriteState slots in
 * actors hold bubble groups, and backdrop2 is the boss sprite. Bunch layouts are read from bytes
 * into the cellType/cellFlags/cellData tables, and spawnBunch later copies them into slots.
 * checkBossHit tests bubbles against the boss sprite's box and drives enterBossState or
 * enterAttackState; both store actionType and run one-time setup only when the state really
 * changes. Boss movement needs a fixed call order: buildGrid snapshots the boss actor's cells,
 * findBestSlot picks a target, floodFillCells and updateTargetCell choose a path step, and
 * stepTowardTarget moves the sprite along it.
 */
package game;

public final class GameScreen extends BaseCanvas
    implements SellaNia.TextRenderer, TextPanel, Drawable, Positions {

    private static String[] phoneModels = {"W890", "K850", "K800", "K790", "W580", "W760", "W980", "W850", "G502", "S500"};
    private static Picture picture = null;
    private static byte[] dataBuffer;
    private static boolean initialized = false;
    private static int layoutLeft;
    private static int layoutTop;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutMarginX;
    private static int layoutMarginY;
    private static int[] defaultSizes = {4};
    private static byte[] loadedData;
    private static byte[] slotTypes = new byte[6];
    private static short[] slotValues = new short[6];
    private static boolean redrawNeeded = false;
    private static Picture[][] pictureGrid = null;
    private static int[] tempValues = new int[8];
    private static int[] colorTable = null;
    private static boolean keyUp = false;
    private static boolean keyDown = false;
    private static boolean keyLeft = false;
    private static boolean keyRight = false;
    private static boolean keyFire = false;
    private static int[] measureBuffer = new int[4];
    /**
     * Every loop in this class walks exactly ten slots by literal count, so this array must stay
     * at least ten long.
     */
    static SpriteState[] actors = new SpriteState[10];
    /**
     * findBubbleAt writes these two fields; selectedChild is -1 when the hit was the slot's own
     * point rather than one of its side bubbles.
     */
    public static int selectedBubble;
    public static int selectedChild;
    /**
     * One counter per colour, indexed directly by Bubble.color in chooseSpawnColor, so colours
     * must lie in 0..6.
     */
    private static int[] colorVotes = new int[7];
    /**
     * Number of stored bunches read by loadStoredBunches; the tables below allow at most 7 bunches
     * of at most 20 bubbles each.
     */
    private static int columnCount;
    private static int[] bubblesPerBunch = new int[7];
    /**
     * Per bunch and bubble: cellTypeA and cellTypeB are the grid coordinates passed to
     * placeBubble, cellFlags is the bubble colour, and cellData is ORed into the bubble flags.
     */
    private static byte[][] cellTypeA = new byte[7][20];
    private static byte[][] cellTypeB = new byte[7][20];
    private static byte[][] cellFlags = new byte[7][20];
    private static int[][] cellData = new int[7][20];
    /**
     * One bit per colour that appears in any loaded bunch.
     */
    private static int usedColorMask;
    /**
     * Selects the per-boss rules in checkBossHit and mapStateFrame; -1 turns hit checks off.
     */
    private static int difficulty;
    private static Sprite backdrop2;
    /**
     * Current boss state. 1000 and 1001 are end states that stop checkBossHit from counting hits.
     */
    private static int actionType;
    private static int dashTimer;
    private static int hitsLeft;
    /**
     * Parallel lookup tables searched by findKeyValue; keySecond and keyResult must be at least as
     * long as keyFirst.
     */
    private static byte[] keySecond;
    private static byte[] keyFirst;
    private static byte[] keyResult;
    private static int bossIndex;
    /**
     * angle2 eases toward aimAngle2 in advanceScroll. Its bits above LevelLoader.angleShift pick a
     * node on the boss actor, and the remainder blends toward the next node.
     */
    private static int angle2;
    private static int aimAngle2;
    private static Bubble currentBall;
    private static int attackVariant;
    private static int aimAngle;
    private static int aimX;
    private static int aimY;
    private static int velX;
    private static int velY;
    private static Sprite aimMarker;
    private static int hitCount;
    private static int idleFrames;
    private static int flashMode;
    /**
     * Slot found by buildGrid; the grid and path methods below all work on this slot.
     */
    private static int bossBubbleIdx;
    /**
     * curRow/curCol is the cell the boss stands on, targetRow/targetCol the next step,
     * nextRow/nextCol the path goal, and moveProgress the fixed-point fraction of the current
     * step.
     */
    private static int curRow;
    private static int curCol;
    private static int nextRow;
    private static int nextCol;
    private static int moveProgress;
    private static int targetRow;
    private static int targetCol;
    /**
     * Snapshot of the boss actor's bubble colours by grid cell, with -1 for empty. gridOffsetX/Y
     * shift grid coordinates, which can be negative, into array indices.
     */
    private static int[][] terrain;
    private static int gridOffsetX;
    private static int gridOffsetY;
    private static int bestRow;
    private static int bestCol;
    private static int bestDir;
    private static int lastSlot2;
    private static int destX2;
    private static int destY2;
    private static int attackTimer;
    private static boolean leftHit;
    private static boolean finishing;
    /**
     * Start of a chain linked through pathParent; updateTargetCell reads it to find the next step.
     */
    private static Bubble bubbleChainHead = null;
    public static SpriteTemplate[] sprites2;

    //////
    //Function name : moveBubble
    //Description : Applies a push at the given point to the actor in the slot
    //////              
    /*========================================
	// 	x   			=	Push X coordinate
	//	y	 			=	Push Y coordinate
	//	velVert 		= 	Vertical velocity of the push 
    //	velHorizontal 	= 	Horizontal velocity of the push 
	//	int m_slotNumber		   
	/*=================================================*/    
    public static final void moveBubble(int m_slotNumber, int x, int y, int velHorizontal, int velVert) {
        // The slot's width acts as a type code. Type 9 only takes spin from the horizontal
        // velocity. Types 8 and 11 take torque from where the push lands, and type 11 is moved as
        // well. Any other type ignores the push.
        SpriteState actr = actors[m_slotNumber];
        if (actr.width != 8 && actr.width != 11) {
            if (actr.width == 9) {
                // Drops the 8 low bits and takes 3/8: velHorizontal 2048 gives 8 * 3 / 8 = 3, so
                // spin falls by 3.
                actr.spin -= (velHorizontal >> 8) * 3 / 8;
                clampSpeed(actr);
            }
        } else {
            // Compares the angle from the actor's point to the push point with the angle to that
            // point moved by 1/16 of the push velocity. The difference is how far the push swings
            // around the actor.
            int angle0 = BaseCanvas.angleOf(x - actr.pointX, y - actr.pointY);
            int angle1 = BaseCanvas.angleOf(x - actr.pointX + (velHorizontal / 16), y - actr.pointY + (velVert / 16));
            // wrappedDiff keeps the swing within half a turn, so crossing the zero angle does not
            // look like a near full turn.
            int anglediff = wrappedDiff(angle1, angle0);
            // Shifting by 16 turns the fixed-point offsets into whole units for the lever arm.
            int dx = (x - actr.pointX) >> 16;
            int dy = (y - actr.pointY) >> 16;
            // The swing is scaled by the squared lever arm over the squared screen diagonal. The
            // division happens before the multiply, so with a 240x320 screen (160000) an anglediff
            // of 10 gives 576000 / 160000 = 3, and a lever arm of 10 units makes that 300.
            int vangular = (anglediff * 360) * 160 / (BaseCanvas.getScreenWidth() * BaseCanvas.getScreenWidth() + BaseCanvas.getScreenHeight() * BaseCanvas.getScreenHeight()) * (dx * dx + dy * dy);
            actr.spin += vangular;
            // Spin goes through clampSpeed after every change, in both branches.
            clampSpeed(actr);
            // Type 11 is also shifted by 3/8 of the push velocity, on top of the spin.
            if (actr.width == 11) {
                actr.startX += velHorizontal * 3 / 8;
                actr.startY += velVert * 3 / 8;
            }
        }
    }

    /**
     * Returns a1 - b folded into -fullAngle/2 .. +fullAngle/2 with a single correction, so the
     * inputs must be within one full turn of each other. With fullAngle 360, 350 - 10 = 340
     * becomes -20.
     */
    public static final int wrappedDiff(int a1, int b) {
        int diff = a1 - b;
        if (diff > (BaseCanvas.fullAngle >> 1)) {
            diff -= BaseCanvas.fullAngle;
        } else if (diff < -(BaseCanvas.fullAngle >> 1)) {
            diff += BaseCanvas.fullAngle;
        }
        return diff;
    }

    //////
    //Function name : findBubbleAt
    //Description : The Bubble finder
    //				Searches for the bubble at the given position
    //////              
    /*========================================
	//	x,y	    = Coordinates of the position
	/*=================================================*/     
    public static final boolean findBubbleAt(int x, int y) {
        for (int i = 0; i < 10; i++) {
            SpriteState a1 = actors[i];
            // Only slots that hold bubbles (tileW > 0) and have type code 0 can be picked.
            if (a1.tileW <= 0 || a1.width != 0) {
                continue;
            }
            // The constants are multiples of 65536, so in the whole units used after >> 16 the
            // slot's own bubble sits 40 units above its point and counts as hit within 20 units.
            if (Bubble.distance(x, y, a1.pointX, a1.pointY - 2621440) < 1310720) {
                selectedBubble = i;
                selectedChild = -1;
                return true;
            }
            // The slot's index side bubbles lie on the same height, data[j] * 19 units across from
            // the point, and use the same 20-unit radius.
            for (int j = 0; j < a1.index; j++) {
                if (Bubble.distance(x, y, a1.pointX + a1.data[j] * 1245184, a1.pointY - 2621440) < 1310720) {
                    selectedBubble = i;
                    selectedChild = j;
                    return true;
                }
            }
        }
        // On a miss the selection fields keep their earlier values.
        return false;
    }

    /**
     * ============================================================
     * FUNCTION NAME: chooseSpawnColor PARAMETERS: notFrom = color to ignore
     * during calculations DESCRIPTION: finds the most frequent color of the
     * lowest actor, or -1
     * ============================================================
     */
    private static int chooseSpawnColor(int notFrom) {
        int maxCnt = 0;
        int colorIdx = -1;
        SpriteState bestActor = null;
        int m_maxY = 0;
        // Picks the occupied slot lying lowest on screen (largest pointY). The strict comparison
        // keeps the earliest slot on ties. m_maxY starts at 0, so slots with pointY <= 0 are never
        // picked.
        for (int j = 0; j < 10; j++) {
            SpriteState actor = actors[j];
            if (actor.tileW <= 0 || actor.pointY <= m_maxY) {
                continue;
            }
            m_maxY = actor.pointY;
            bestActor = actor;
        }
        if (bestActor == null) {
            return -1;
        }
        for (int i = 0; i < 7; i++) {
            colorVotes[i] = 0;
        }
        for (int i = 0; i < bestActor.tileW; i++) {
            Bubble b = bestActor.tiles[i];
            // Only active bubbles with a negative timer vote, and the excluded colour never does.
            if (b.color != notFrom && b.isActive() && b.timer < 0) {
                colorVotes[b.color]++;
            }
        }
        for (int i = 0; i < 7; i++) {
            // --- Ties are broken at random
            if (colorVotes[i] <= maxCnt && (colorVotes[i] != maxCnt || BaseCanvas.random(0, 3) != 0)) {
                continue;
            }
            colorIdx = i;
            maxCnt = colorVotes[i];
        }
        return colorIdx;
    }

    /**
     * Returns the stored value for a given key pair, or -1 if there is none
     */
    private static int findKeyValue(int indices, int m_sumValue) {
        // The -1 start value is also the loop's stop test. The search ends at the first match
        // unless the stored byte is negative, in which case later entries are still checked.
        int m_keyValues = -1;
        for (int i = 0; i < keyFirst.length && m_keyValues < 0; i++) {
            if (keyFirst[i] == indices && keySecond[i] == m_sumValue) {
                m_keyValues = keyResult[i];
            }
        }
        return m_keyValues;
    }

    /**
     * ============================================================
     * FUNCTION NAME: loadStoredBunches PARAMETERS: data = resource containing
     * bunch definition DESCRIPTION: loads bunches layouts for boss root
     * ============================================================
     */
    private static void loadStoredBunches(byte[] data) {
        try {
            // Reads in this order: a byte bunch count, then for each bunch an int bubble count
            // followed by per-bubble records of byte, byte, byte colour and int flags.
            columnCount = readByte(data);          // --- Load NumStoredBunches
            new StringBuffer().append("m_bossRootNumStoredBunches ").append(columnCount).toString();
            // The mask is rebuilt from scratch on every load, so colours from an earlier load do
            // not stay set.
            usedColorMask = 0;
            for (int j = 0; j < columnCount; j++) {
                int numInBunch = readInt(data);   //--- Load number of bubbles in bunch
                bubblesPerBunch[j] = numInBunch;
                new StringBuffer().append("numBubblesInBunch ").append(numInBunch).toString();

                for (int i = 0; i < numInBunch; i++) {
                    //--- Load GRID
                    cellTypeA[j][i] = readByte(data);
                    new StringBuffer().append("m_bossStoredBunchesI ").append(cellTypeA[j][i]).toString();
                    cellTypeB[j][i] = readByte(data);
                    new StringBuffer().append("m_bossStoredBunchesJ ").append(cellTypeB[j][i]).toString();
                    //--- Color
                    cellFlags[j][i] = readByte(data);
                    new StringBuffer().append("m_bossStoredBunchesColor ").append(cellFlags[j][i]).toString();
                    //--- Flags
                    cellData[j][i] = readInt(data);
                    new StringBuffer().append("m_bossStoredBunchesFlags ").append(cellData[j][i]).toString();
                    // One bit per colour value: colours 0 and 3 give 0b1001 = 9.
                    usedColorMask |= 1 << cellFlags[j][i];
                }
            }
        } catch (Exception e) {
            // Errors are only printed. A bad count (over 7 bunches or 20 bubbles) or short data
            // stops the read and leaves the tables partly filled.
            e.printStackTrace();
        }
    }

    /**
     * ============================================================
     * FUNCTION NAME: spawnBunch 	
     * PARAMETERS:	
     * bunchId = index of bunch
     * slot = spawn slot index(actor)
     * x, y = position to spawn bunch 		
     * variantIndex = index of bunch variant 					 
     * indexInSlot = bubble index within slot 
     * DESCRIPTION: generates bunch for boss root
     * ============================================================
     */
    private static void spawnBunch(int bunchId, int slot, int x, int y, int variantIndex, int indexInSlot) {
        // Uses the tables from loadStoredBunches, so bunchId must be below columnCount.
        int numInBunch = bubblesPerBunch[bunchId];
        // The slot is reset and placed before any bubble is added, so placeBubble and
        // updatePosition work from the new origin.
        setSlotState(slot,variantIndex,-1,0,0,0,0);
        setSlotPosition(slot, x, y);
        
        //--- Spawn New Bubbles
        for (int i = 0; i < numInBunch; i++) {
            Bubble m_bubble = Bubble.obtain();    // --- Create New Bubble
            // Only the first bubble gets flag 0x4000 and an anchor at the spawn point.
            if (i == 0) {	//--- Slot bubble ?
                m_bubble.flags |= 0x4000;

                // --- Prepare Slot
                m_bubble.anchorX = x;
                m_bubble.anchorY = y;
            }

            byte typeA = cellTypeA[bunchId][i];
            byte typeB = cellTypeB[bunchId][i];
            m_bubble.color = cellFlags[bunchId][i];
            // The loaded flags are ORed onto whatever Bubble.obtain returned, and 0x400000 is
            // added after placement.
            m_bubble.flags |= cellData[bunchId][i];
            
            placeBubble(m_bubble, slot, typeA, typeB);
            m_bubble.flags |= 0x400000;
            m_bubble.updatePosition();
            m_bubble.refresh();

            // With a slot link, delays run in reverse order: four bubbles get 6, 4, 2, 0, so the
            // last one placed is ready first.
            if (indexInSlot != -1) {
                // --- Link bubble to slot
                m_bubble.slotIndex = indexInSlot;
                m_bubble.setDelay(2* (numInBunch - 1 - i));
            }
        }

        // Neighbour marking waits until every bubble in the bunch has been placed.
        markBigBubbleNeighbours(slot);
        SpriteState actr = actors[slot];
        // tileH is set to the bubble count that now fills tileW.
        actr.tileH = actr.tileW;
        actr.clipY = 0;
        actr.clipW = 0;
    }

    /**
     * ============================================================
     * FUNCTION NAME: checkBossHit PARAMETERS: b - bubble to test hit DESCRIPTION:
     * changes boss state according to hit
     * ============================================================
     */
    public final static void checkBossHit(Bubble b) {
        // No checks run while difficulty is -1 or after the death state 1001.
        if (difficulty != -1 && actionType != 1001) {
            // --- Get Bounding Box Of Default Sprite Frame
            backdrop2.tileset.getFrames().getBounds(backdrop2.tileset.getFrame(), backdrop2.tileset.getModule(), 0, measureBuffer, 0, true);
            measureBuffer[0] += Sprite.getX(backdrop2);
            measureBuffer[1] += Sprite.getY(backdrop2);
            if (b.intersects(measureBuffer[0], measureBuffer[1],measureBuffer[2], measureBuffer[3])) {
                // Any bubble that touches the box is released and bounced back at half its
                // vertical speed, even if the hit does not count.
                b.actorIndex = -2;            	// --- Release Bubble
                b.velY >>= 1;				// --- Boss Bubble Jump
                b.velY = -b.velY;
                b.velX = 0;                                                    	
                b.flags |= 0x80000;
                boolean ok;
                // Each boss type has its own gate: types 0 and 4 ignore hits while flashMode is 1,
                // type 1 after a counted left hit, types 2 and 5 while finishing is set, and type
                // 3 never. State 1000 always rejects.
                if (actionType == 1000) {
                    ok = false;
                } else {
                    ok = false;
                    switch (difficulty) {
                        case 0:
                        case 4:
                            ok = flashMode == 0;
                            break;

                        case 1:
                            ok = !leftHit;
                            break;

                        case 2:
                        case 5:
                            ok = !finishing;
                            break;

                        case 3:
                            ok = true;
                            break;

                        default:
                            break;
                    }
                }
                // Rejected hits return before any bunches are spawned.
                if (!ok) {
                    return;
                }

                // goDead starts true when this hit takes the last point; type 1 overrides it
                // below.
                boolean goDead = hitsLeft == 1;

                switch (difficulty) {
                    case 0:
                    case 4:
                        // --- Adjust Hit Counter
                        setLives(--hitsLeft);

                        // --- This Was The Final Hit ?
                        if (hitsLeft <= 0) {
                            enterBossState(1000);
                        } else {
                            enterBossState(30);
                            flashMode = 1;
                        }
                        break;

                    case 1:
                        // Type 1 is only hurt while in state 5. A hit in any other state starts
                        // state 5 and never counts as a kill.
                        if (actionType == 5) {
                            setDotsSelected(false);

                            // --- Adjust Hit Counter
                            setLives(--hitsLeft);

                            // --- This Was The Final Hit ?
                            if (hitsLeft <= 0) {
                                enterAttackState(1001);
                                goDead = true;
                            } else {
                                leftHit = true;
                                goDead = false;
                            }
                        } else {
                            if (actionType != 1001) {
                                enterAttackState(5);
                            }
                            goDead = false;
                        }
                        break;

                    case 2:
                    case 5:
                        setState(1000);
                        break;

                    case 3:
                        changeState(1000);
                        break;

                    default:
                        break;
                }

                // --- Add Corpse Bunches
                {
                    // The upper bound is exclusive. A kill spawns bunches 0..13, a hit in the
                    // bottom quarter of the box 10..13, a hit left of the box 5..8, and any other
                    // hit 0..3. Example: top 100 and height 40 give a threshold of 130, so a
                    // bubble at y 135 spawns 10..13.
                    int firstBunchID = 0;
                    int lastBunchID = 4;

                    if (goDead) {
                        firstBunchID = 0;
                        lastBunchID = 14;
                    } else if (b.y > (measureBuffer[1] + measureBuffer[3] - (measureBuffer[3] >> 2))) {
                        firstBunchID = 10;
                        lastBunchID = 14;
                    } else if (b.x < measureBuffer[0]) {
                        firstBunchID = 5;
                        lastBunchID = 9;
                    }

                    for (int i = firstBunchID; i < lastBunchID; i++) {
                        Sprite.spawn(sprites2[48], 0, Sprite.getX(backdrop2), Sprite.getY(backdrop2), i, 400, 10, 1);
                    }
                }
            }
        }
    }

    /**
     * ============================================================
     * FUNCTION NAME: advanceScroll DESCRIPTION: moves the boss towards its
     * target angle along the bubbles of its actor
     * ============================================================
     */
    private static void advanceScroll() {
        // Per frame angle2 moves bitMask * frameTime / 1000 toward aimAngle2 and is clamped at the
        // target, so it never overshoots.
        if (angle2 > aimAngle2) {
            angle2 -= BitFlags.bitMask * BaseCanvas.frameTime / 1000;
            if (angle2 < aimAngle2) {
                angle2 = aimAngle2;
            }
        } else if (angle2 < aimAngle2) {
            angle2 += BitFlags.bitMask * BaseCanvas.frameTime / 1000;
            if (angle2 > aimAngle2) {
                angle2 = aimAngle2;
            }
        }
        // The integer part picks node a on the boss actor and the next index picks node b.
        Bubble a = findNodeAt(bossIndex, angle2 >> LevelLoader.angleShift, 0);
        Bubble b = findNodeAt(bossIndex, (angle2 >> LevelLoader.angleShift) + 1, 0);
        // If node a is missing the sprite stays put. If only b is missing it sits exactly on a.
        if (a != null) {
            int x = a.x;
            int y = a.y;
            if (b != null) {
                int bx = b.x;
                int by = b.y;
                int dx = bx - x;
                int dy = by - y;
                // The remainder modulo fixedOne is the blend fraction. It is lifted into
                // 0..fixedOne when angle2 is negative, because Java % keeps the sign.
                int m = angle2 % BaseCanvas.fixedOne;
                if (m < 0) {
                    m += BaseCanvas.fixedOne;
                }
                x += BaseCanvas.fromFixed(dx * m);
                y += BaseCanvas.fromFixed(dy * m);
            }
            Sprite.setPosition(backdrop2, x, y);
        }
    }

    /**
     * ============================================================
     * FUNCTION NAME: enterBossState 
     * PARAMETERS: state = state
     * to enter DESCRIPTION: changes boss state and performs its setup
     * ============================================================
     */
    private static void enterBossState(int state) {

        //--- Set State
        int fromState = actionType;
        // actionType is stored before the comparison, so asking for the current state again
        // changes nothing and skips the setup.
        actionType = state;

        if (fromState == actionType) {
            return;
        }

        switch (actionType) {
            case 0:
            case 10:
                return;

            case 1:
            case 11:
                return;

            // State 2 reverses the scroll target, recomputes the grid position of each bubble on
            // the boss actor, and stops its spin.
            case 2: {
                aimAngle2 = -aimAngle2;
                Sprite.setAnimation(backdrop2, mapStateFrame(4), 20, false);

                SpriteState m_actor = actors[bossIndex];

                for (int j = 0; j < m_actor.tileW; j++) {
                    Bubble b = m_actor.tiles[j];
                    Bubble.computePosition(bossIndex, b.gridI, b.gridJ, false, false);
                }
                m_actor.spin = 0;
                return;
            }

            case 20:
                Sprite.queueAnimation(backdrop2, mapStateFrame(12), 30);
                // pickAttackTarget may call enterBossState(0) itself. hitCount is zeroed here
                // after pickAttackTarget has incremented it.
                pickAttackTarget();
                idleFrames = 0;
                hitCount = 0;
                break;

            // State 30 clears any queued animations after queueing its own, and drops the aim
            // marker and the chosen ball.
            case 30:
                Sprite.queueAnimation(backdrop2, mapStateFrame(9), 30);
                Sprite.clearAnimations(backdrop2);
                Sprite.setEvent(backdrop2, 69);

                Sprite.remove(aimMarker);
                aimMarker = null;
                currentBall = null;
                return;

            case 1000:
                Sprite.queueAnimation(backdrop2, mapStateFrame(9), 30);
                Sprite.setEvent(backdrop2, 68);
                return;

            // The death state zeroes lives and drops the aiming objects. Type 4 returns here;
            // other types fall through to the end.
            case 1001:
                setLives(0);
                Sprite.remove(aimMarker);
                aimMarker = null;
                currentBall = null;

                Sprite.queueAnimation(backdrop2, mapStateFrame(10), 30);
                Sprite.setEvent(backdrop2, 50);

                if (difficulty == 4) {
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * ============================================================
     * FUNCTION NAME: pickAttackTarget DESCRIPTION: searches for
     * target bubble to attack
     * ============================================================
     */
    private static void pickAttackTarget() {
        hitCount++;
        SpriteState a = actors[bossIndex];
        // The integer part of startTime sets the side preference: above 279 it is 3, otherwise 2.
        int n = BaseCanvas.fromFixed(a.startTime);
        int m_sidePref = 2;
        if (n > 279) {
            m_sidePref = 3;
        } else if (n < 81) {
            m_sidePref = 2;
        }
        // Room for every bubble; the first m_possibilitiesNumb entries hold the candidates.
        Bubble[] m_validaBubbles = new Bubble[Bubble.bubbleCount];
        int m_possibilitiesNumb = 0;
        for (int i = 0; i < Bubble.bubbleCount; i++) {
            Bubble b = Bubble.bubbles[i];
            if (canAttack(b, 1, m_sidePref) || canAttack(b, 2, m_sidePref)) {
                m_validaBubbles[m_possibilitiesNumb] = b;
                m_possibilitiesNumb++;
            }
        }
        if (m_possibilitiesNumb > 0) {
            currentBall = m_validaBubbles[randomBelow(m_possibilitiesNumb)];
            // Side 1 is chosen whenever it fits; side 2 only when side 1 does not.
            attackVariant = canAttack(currentBall, 1, m_sidePref) ? 1 : 2;
            aimAngle = pickColorIndex();
            aimX = Sprite.getX(backdrop2);
            aimY = Sprite.getY(backdrop2);
            aimMarker = Sprite.spawn(sprites2[25], 0, aimX, aimY, aimAngle, 502, 20, 1);
            // Finds the free neighbour cell's position in Bubble.resultX/resultY, which are
            // shifted down to whole units here to aim from the boss's whole-unit position.
            Bubble.computePosition(currentBall.actorIndex, currentBall.gridI + Bubble.neighbourOffsetI(attackVariant), currentBall.gridJ + Bubble.neighbourOffsetJ(attackVariant), true, true);
            int angle = BaseCanvas.angleOf((Bubble.resultX >> 16) - aimX, (Bubble.resultY >> 16) - aimY);
            // aimX/aimY become fixed point only after the angle is taken, and the velocity is
            // 200/1000 of the unit vector from cos/sin.
            aimX = BaseCanvas.toFixed(aimX);
            aimY = BaseCanvas.toFixed(aimY);
            velX = BaseCanvas.cos(angle) * 200 / 1000;
            velY = BaseCanvas.sin(angle) * 200 / 1000;
            return;
        }
        // With no candidate the boss goes to state 0 and no marker is spawned.
        enterBossState(0);
    }

    /**
     * ============================================================
     * FUNCTION NAME: canAttack PARAMETERS: b -	bubble to attack 
     * side - neighbour side to attack from 
     * variant -	side preference DESCRIPTION: checks if bubble can be attacked
     * ============================================================
     */
    private static boolean canAttack(Bubble b, int side, int variant) {
        SpriteState a = actors[bossIndex];
        // Variant 2 keeps bubbles at or left of the boss actor's point. Any other variant, such as
        // 3, keeps bubbles at or right of it.
        if (variant == 2) {
            if (b.anchorX > a.pointX) {
                return false;
            }
        } else if (b.anchorX < a.pointX) {
            return false;
        }
        // The bubble must belong to an actor (actorIndex not -1), the neighbour on that side must
        // be empty, and canAttach must allow it.
        if (b.actorIndex != -1 && b.neighbours[side] == null && b.canAttach(side, false)) {
            return true;
        }
        return false;
    }

    /**
     * ============================================================
     * FUNCTION NAME: mapStateFrame PARAMETERS: frame - frame to map
     * DESCRIPTION: changes frame according to the boss type and flash mode
     * ============================================================
     */
    private static int mapStateFrame(int frame) {
        // Only boss type 4 remaps frames; for other types the frame is returned as given. With
        // flashMode 1, frames 0 and 4 become 8, 5 becomes 9 and 6 becomes 10. Example: frame 5
        // gives 2 normally and 9 while flashing.
        if (difficulty == 4) {
            switch (frame) {
                case 0:
                    if (flashMode == 1) {
                        frame = 8;
                    } else {
                        frame = 0;
                    }
                    break;

                case 4:
                    if (flashMode == 1) {
                        frame = 8;
                    } else {
                        frame = 1;
                    }
                    break;

                case 5:
                    if (flashMode == 1) {
                        frame = 9;
                    } else {
                        frame = 2;
                    }
                    break;

                case 6:
                    if (flashMode == 1) {
                        frame = 10;
                    } else {
                        frame = 3;
                    }
                    break;

                case 9:
                    frame = 5;
                    break;

                case 10:
                    frame = 6;
                    break;

                case 12:
                    frame = 7;
                    break;

                default:
                    break;
            }
        }
        return frame;
    }

    /**
     * ============================================================
     * FUNCTION NAME: buildGrid DESCRIPTION: builds a grid of the boss actor's
     * bubble colors
     * ============================================================
     */
    private static void buildGrid() {
        bossBubbleIdx = -1;
        curCol = 0;
        curRow = 0;
        nextRow = 0;
        nextCol = 0;
        bestRow = 0;
        bestCol = 0;
        // Takes the first visible slot with type code 8 and a tileset. If none exists
        // bossBubbleIdx stays -1 and the next line throws, so this must only run while such a slot
        // is present.
        for (int i = 0; i < 10 && bossBubbleIdx < 0; ++ i) {
            SpriteState actor = actors[i];
            if (actor.visible && actor.width == 8 && actor.tileset != null) {
                bossBubbleIdx = i;
            }
        }
        SpriteState a = actors[bossBubbleIdx];
        // The bounds start at 0, so the grid always includes cell (0, 0). Example: gridI from -2
        // to 3 gives width 2 + 3 + 1 = 6 and offset 2.
        int colmaxx = 0, colmaxy = 0, colminx = 0, colminy = 0;
        for (int j = a.tileW - 1; j >= 0; j--) {
            Bubble b = a.tiles[j];
            colminx = BaseCanvas.min(b.gridI, colminx);
            colminy = BaseCanvas.min(b.gridJ, colminy);
            colmaxx = BaseCanvas.max(b.gridI, colmaxx);
            colmaxy = BaseCanvas.max(b.gridJ, colmaxy);
        }
        terrain = new int[BaseCanvas.abs(colminx) + colmaxx + 1][BaseCanvas.abs(colminy) + colmaxy + 1];
        for (int i = 0; i < terrain.length; i++) {
            for (int j = 0; j < terrain[i].length; j++) {
                // -1 marks cells with no bubble; colours are written over it below.
                terrain[i][j] = -1;
            }
        }
        gridOffsetX = BaseCanvas.abs(colminx);
        gridOffsetY = BaseCanvas.abs(colminy);
        for (int j = a.tileW - 1; j >= 0; j--) {
            Bubble b = a.tiles[j];
            terrain[gridOffsetX + b.gridI][gridOffsetY + b.gridJ] = b.color;
        }
    }

    /**
     * ============================================================
     * FUNCTION NAME: hasFocusBubble RETURN VALUE: true - if there is a bubble
     * at the destination cell
     * ============================================================
     */
    private static boolean hasFocusBubble() {
        // destX2/destY2 are read as grid coordinates on the boss slot.
        Bubble focus = findNodeAt(bossBubbleIdx, destX2, destY2);
        return focus != null;
    }

    /**
     * ============================================================
     * FUNCTION NAME: enterAttackState 
     * PARAMETERS: newState - new state
     * DESCRIPTION: changes boss state and performs its setup
     * ============================================================
     */
    private static void enterAttackState(int newState) {

        //--- Reset Left Hit Flag
        if (newState != 5) {
            leftHit = false;
        }

        // As in enterBossState, the same state twice stores it and returns before any setup.
        int fromState = actionType;
        actionType = newState;
        if (newState == fromState) {
            return;
        }

        switch (actionType) {
            case 0:

                //--- Disable Hit
                setDotsSelected(false);

                Sprite.queueAnimation(backdrop2, 0, 20);
                return;

            case 1: {
                //--- Find Topmost Bubble
                SpriteState a1 = actors[bossBubbleIdx];
                // The search starts at the actor's own pointY and defaults to index 0, so only
                // bubbles above the point can win. It reads the first tileW entries of the global
                // Bubble.bubbles list.
                int uppernodey = a1.pointY;
                int upperbubble = 0;
                for (int j = a1.tileW - 1; j >= 0; j--) {
                    Bubble b = Bubble.bubbles[j];
                    if (b.y < uppernodey) {
                        uppernodey = b.y;
                        upperbubble = j;
                    }
                }
                nextRow = Bubble.bubbles[upperbubble].gridI;
                nextCol = Bubble.bubbles[upperbubble].gridJ;
                // A path is built from the current cell to the goal; updateTargetCell then takes
                // its first step.
                floodFillCells(bossBubbleIdx, curRow, curCol, nextRow, nextCol);

                //--- Setup Animation
                updateTargetCell();
                moveProgress = 0;

                // When no step leads away from the current cell the boss drops to state 0 at once.
                if (curRow == targetRow && curCol == targetCol) {
                    //--- Already Here...
                    enterAttackState(0);
                    return;
                }

                //--- Start Move Sequence
                Sprite.queueAnimation(backdrop2, 1, 20);
                return;
            }

            case 2: {
                //--- Start Move Sequence
                Sprite.queueAnimation(backdrop2, 1, 20);

                // Moves toward the cell chosen by findBestSlot, so findBestSlot must have run
                // first. Without a placement the boss falls back to state 0.
                Bubble b = findPlacement(bossBubbleIdx, bestRow, bestCol);
                boolean foundbunch = (b != null);
                if (foundbunch) {
                    //--- Set target row
                    nextRow = b.gridI;
                    nextCol = b.gridJ;
                    // Remembers the direction found by findBestSlot for the approach.
                    lastSlot2 = bestDir;
                    floodFillCells(bossBubbleIdx, curRow, curCol, nextRow, nextCol);
                    updateTargetCell();
                    moveProgress = 0;
                }

                if (!foundbunch) {
                    enterAttackState(0);
                    return;
                }
                break;
            }

            case 3:
                Sprite.queueAnimation(backdrop2, 3, 20);
                attackTimer = 0;
                return;

            case 5:
                setDotsSelected(true);
                dashTimer = 0;
                Sprite.queueAnimation(backdrop2, 9, 20);
                attackTimer = 0;
                prepareAttack();
                break;

            // The boss sprite is replaced by a delayed death sprite at the same spot, so backdrop2
            // now refers to the new sprite.
            case 1001: {
                setLives(0);
                int x = Sprite.getX(backdrop2);
                int y = Sprite.getY(backdrop2);
                //--- Play Death Sequence
                Sprite.remove(backdrop2);

                backdrop2 = Sprite.spawnDelayed(sprites2[58], 0, x, y, 8, 1100, 30, 1, 50);
                return;
            }

            default:
                break;
        }
    }

    /**
     * ============================================================
     * FUNCTION NAME: stepTowardTarget 
     * PARAMETERS: computePhase -	flag indicating if the move progress
     * should be advanced 
     * DESCRIPTION: moves the boss from the current cell towards the target cell
     * ============================================================
     */
    private static void stepTowardTarget(boolean computePhase) {
        // The current cell must hold a bubble; a null currentbubble would throw on the next line.
        Bubble currentbubble = findNodeAt(bossBubbleIdx, curRow, curCol);
        Bubble targetbubble = findNodeAt(bossBubbleIdx, targetRow, targetCol);
        int curX = currentbubble.x;
        int curY = currentbubble.y;
        // With no bubble at the target, or the target reached, the sprite snaps to the current
        // cell and the target is collapsed onto it.
        if (targetbubble == null || (curRow == targetRow && curCol == targetCol)) {
            targetRow = curRow;
            targetCol = curCol;
            Sprite.setPosition(backdrop2, curX, curY);
        } else {
            int phase = 0;
            if (computePhase) {
                // Progress grows by rate * frameTime / 1000 and is capped at fixedOne. Any
                // overshoot is kept in phase so it is not lost at the cell boundary.
                moveProgress += StepTimer.rate * BaseCanvas.frameTime / 1000;
                if (moveProgress > BaseCanvas.fixedOne) {
                    phase = moveProgress - BaseCanvas.fixedOne;
                    moveProgress = BaseCanvas.fixedOne;
                }
            }
            int tarX = targetbubble.x;
            int tarY = targetbubble.y;
            int dx = curX - tarX;
            int dy = curY - tarY;
            // interpolate maps moveProgress out of fixedOne onto 0..dx. Because dx is current
            // minus target, subtracting it moves the point from the current cell toward the
            // target.
            int px = interpolate(0, dx, moveProgress, BaseCanvas.fixedOne);
            int py = interpolate(0, dy, moveProgress, BaseCanvas.fixedOne);
            curX -= px;
            curY -= py;
            // On arrival the target becomes the current cell and the leftover phase becomes the
            // new progress. Outside state 4 a new step is chosen. The recursive call with false
            // spends the leftover without adding frame time again.
            if (moveProgress == BaseCanvas.fixedOne) {
                moveProgress = phase;
                curRow = targetbubble.gridI;
                curCol = targetbubble.gridJ;
                if (actionType != 4) {
                    updateTargetCell();
                }
                if (phase > 0) {
                    stepTowardTarget(false);
                }
            }
            Sprite.setPosition(backdrop2, curX, curY);
        }
    }

    /**
     * ============================================================
     * FUNCTION NAME: updateTargetCell 
     * DESCRIPTION: sets targetRow and targetCol to next cell on path
     * ============================================================
     */
    private static void updateTargetCell() {
        // The target starts as the current cell, so if no chain link has the current cell as its
        // parent the boss stays put.
        targetRow = curRow;
        targetCol = curCol;
        Bubble currentpathbubble = bubbleChainHead;
        // Walks from the chain head through pathParent links until it finds the link whose parent
        // is the current cell. That link's cell is the next step on the path.
        while (currentpathbubble != null && currentpathbubble.pathParent != null) {
            if (targetRow == currentpathbubble.pathParent.gridI && targetCol == currentpathbubble.pathParent.gridJ) {
                targetRow = currentpathbubble.gridI;
                targetCol = currentpathbubble.gridJ;
                break;
            }
            currentpathbubble = currentpathbubble.pathParent;
        }
    }

    /**
     * ============================================================
     * FUNCTION NAME: findBestSlot 
     * PARAMETERS: none 
     * DESCRIPTION: finds the free grid cell closest to the boss actor's
     * position
     * ============================================================
     */
    private static void findBestSlot() {
        SpriteState a = actors[bossBubbleIdx];
        // The boss actor's point in whole units, to compare with resultX/resultY shifted the same
        // way.
        int tx = a.pointX >> 16, ty = a.pointY >> 16;
        int evalGain = BaseCanvas.max(BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
        // The search starts at the square of the larger screen side, so cells farther than that
        // are never chosen.
        int m_bestBubbleSlotGain = evalGain * evalGain;
        int minX = 0, minY = 0, minN = 0;
        for (int i = 0; i < terrain.length; i++) {
            for (int j = 0; j < terrain[i].length; j++) {
                int b = terrain[i][j];
                Bubble n = findNodeAt(bossBubbleIdx, i - gridOffsetX, j - gridOffsetY);
                // Candidates are cells that held a bubble when buildGrid ran but are empty now,
                // and findPlacement must also accept them.
                if (n != null || b == -1) {
                    continue;
                }
                Bubble m = findPlacement(bossBubbleIdx, i - gridOffsetX, j - gridOffsetY);
                if (m == null) {
                    continue;
                }
                Bubble.computePosition(bossBubbleIdx, i - gridOffsetX, j - gridOffsetY, true, true);
                int bx = Bubble.resultX >> 16, by = Bubble.resultY >> 16;
                int g = BaseCanvas.abs(distanceSquared(bx, by, tx, ty));
                // A cell wins if it is closer than the best by more than 1296 (36 squared), or
                // within that margin and higher on screen. minN starts at 0, so before the first
                // win the height test only passes for cells above y 0.
                if (g < m_bestBubbleSlotGain - 1296 || g < m_bestBubbleSlotGain + 1296 && by < minN) {
                    m_bestBubbleSlotGain = g;
                    minX = i - gridOffsetX;
                    minY = j - gridOffsetY;
                    minN = by;
                }
            }
        }
        // If no cell qualifies the result is cell (0, 0).
        bestRow = minX;
        bestCol = minY;
    }
}
