package app.game;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, Updatable {
    private static long lastTime;
    static long frameDelta;
    private static boolean firstFrame = true;
    private static int[] counters = new int[5];
    private static boolean paused = false;
    private static boolean suspended = false;
    static int mainState = 0;
    static int screenState;
    static int subState;
    static int scrollMode;
    private static boolean redrawPending = false;
    private static boolean inputLocked = false;
    private static int spriteStart = 0;
    private static Sprite[] spriteLayer = null;
    private static int spriteX = 0;
    private static int spriteY = 0;
    private static int spriteFrame = 0;
    private static boolean spritesVisible = false;
    private static int spriteEnd = 0;
    private static int spriteTimer;
    private static int spriteSelected = -1;
    private static boolean spritesLoaded = false;
    private static Sprite2[][] spriteGrid;
    static Entity[] enemies;
    static Entity[] items;
    static Entity[] actors;
    static Entity[] units;
    static Entity[] props;
    static Entity player;
    static int cameraMode;
    private static int scrollLatched;
    static int cameraX;
    static int cameraY;
    private static int restX;
    private static int restY;
    static int cameraDriftX;
    static int cameraDriftY;
    private static Entity focusEntity;
    static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int panElapsed;
    private static int panDuration;
    private static int panTargetX;
    private static int panTargetY;
    private static int focusPointX;
    private static int focusPointY;
    private static int cameraFlags;
    private static int[] viewInsets;
    private static int dragX;
    private static int dragY;
    private static int dragState;
    static int scrollRequest;
    private static int catchUpX;
    private static int catchUpY;
    private static int lastDragState;
    private static short[] zoneTable;
    private static short[] hitboxIndexes;
    private static short[] activeZone;
    private static boolean cameraLocked;
    private static short[][] actorBounds;
    private static byte[][] groupMembers;
    private static byte[] groupSizes;
    private static int groupCount;
    private static short[][] regions;
    private static Entity activeEntity;
    private static int selectedIndex;
    private static int hoveredLink;
    private static int selectionState;
    private static int[][] lookupTable;
    private static short[][] linkPoints;
    private static InputStream resourceStream;

    // Camera coordinates are fixed-point values with 14 fractional bits.
    private static void updateCamera() {
        // Modes 4 and 99 freeze the camera; while frozen, the shake only jitters around
        // restX/restY. The steps below run in this order: pick a base target, clamp it to the
        // zone, ease the drift, subtract drift and offset, clamp again.
        if (cameraMode != 4 && cameraMode != 99) {
            checkZoneEntry(focusEntity);
            if (focusEntity != null || cameraMode == 5) {
                // Default scroll limits when no request supplies them: 36 and 64 pixels (589824 =
                // 36 << 14, 1048576 = 64 << 14).
                int newX = 589824;
                int newY = 1048576;
                int speedX = 0;
                int speedY = 0;
                // The view position before this frame, with drift and offset included. Modes 0 and
                // 5 turn the jump from here to the new target into drift, so the view glides
                // instead of snapping.
                int cameraMoveX = cameraX + (cameraDriftX + cameraOffsetX);
                int cameraMoveY = cameraY + (cameraDriftY + cameraOffsetY);
                if (cameraMode == 1 && focusEntity.type == 0 && (Entity.state == 7 && Entity.subState != 8 || Entity.state == 10)
                        || scrollRequest >= 0
                        || Entity.scrollTrigger != null && Entity.scrollTrigger.params[7] != -1) {
                    // Pending scroll requests and these player states move the camera into
                    // catch-up mode 2 for this frame.
                    setCameraMode(2);
                }
                if (cameraMode == 5) {
                    // Centres the fixed focus point in the 240 x 432 view (half sizes 120 and
                    // 216).
                    cameraX = focusPointX - 120 << 14;
                    cameraY = focusPointY - 216 << 14;
                } else if (cameraMode == 1 && focusEntity.type == 0) {
                    catchUpX = 0;
                    catchUpY = 0;
                    if (scrollLatched == 1) {
                        // While latched, the camera keeps scrolling 280 pixels per frameDelta
                        // thousand in the latched direction. Example: elapsed 50 gives (14000 <<
                        // 14) / 1000 = 14 pixels.
                        int elapsed = (int) frameDelta;
                        if (scrollMode == 0) {
                            if ((dragState & 0x0102) != 0) {
                                dragY -= (elapsed * 280 << 14) / 1000;
                            } else if ((dragState & 0x4004) != 0) {
                                dragY += (elapsed * 280 << 14) / 1000;
                            }
                        }
                        if ((dragState & 0x1010) != 0) {
                            dragX += (elapsed * 280 << 14) / 1000;
                        } else if ((dragState & 0x0408) != 0) {
                            dragX -= (elapsed * 280 << 14) / 1000;
                        }
                    }
                    // 1966080 and 3538944 are 120 << 14 and 216 << 14, so the target puts the
                    // focus entity at the view centre.
                    int tX = focusEntity.sprite.x - 1966080;
                    int tY = focusEntity.sprite.y - 3538944;
                    int offsetX = tX - dragX;
                    int offsetY = tY - dragY;
                    // Dead zone of 40 x 72 pixels. It shrinks to 24 x 24 once a scroll direction
                    // is latched, so the camera re-centres tighter while moving.
                    int marginX = 655360;
                    int marginY = 1179648;
                    if (scrollLatched == 1) {
                        marginX = 393216;
                        marginY = 393216;
                    }
                    if (scrollLatched == 0 || scrollLatched == 1) {
                        dragState = 0;
                    }
                    if (offsetX > marginX) {
                        dragX += (offsetX - marginX);
                        // The direction codes double as bit masks: 0x1010 = 4112, 0x0408 = 1032,
                        // 0x0102 = 258, 0x4004 = 16388. A side is only marked when the opposite
                        // side is not already set.
                        if ((dragState & 0x0408) == 0) {
                            dragState |= 0x1010;
                        }
                    } else if (offsetX < -marginX) {
                        dragX += (offsetX + marginX);
                        if ((dragState & 0x1010) == 0) {
                            dragState |= 0x0408;
                        }
                    }
                    // Vertical follow is skipped in state 9 unless the entity faces straight up or
                    // down (258 or 16388).
                    if (scrollMode == 0 && (Entity.state != 9 || Entity.direction == 258 || Entity.direction == 16388)) {
                        if (offsetY > marginY) {
                            dragY += (offsetY - marginY);
                            if ((dragState & 0x0102) == 0) {
                                dragState |= 0x4004;
                            }
                        } else if (offsetY < -marginY) {
                            dragY += (offsetY + marginY);
                            if ((dragState & 0x4004) == 0) {
                                dragState |= 0x0102;
                            }
                        }
                    }
                    // A push in a direction disjoint from the latched one drops the latch, except
                    // in state 2.
                    if (scrollLatched == 1 && lastDragState != 0 && dragState != 0 && (lastDragState & dragState) == 0 && Entity.state != 2) {
                        dragState = 0;
                        lastDragState = 0;
                        scrollLatched = 0;
                    }
                    if (dragState != 0 && (Entity.state != 2 || scrollLatched != 1)) {
                        lastDragState = dragState;
                        scrollLatched = 1;
                    }
                    if (scrollLatched == 1) {
                        dragState = lastDragState;
                    }
                    // scrollMode 2 pins vertical tracking to the entity with no dead zone.
                    if (scrollMode == 2) {
                        dragY = focusEntity.sprite.y - 3538944;
                    }
                    cameraX = dragX;
                    cameraY = dragY;
                } else if (cameraMode != 2 && cameraMode != 3 || focusEntity.type != 0) {
                    cameraX = focusEntity.sprite.x - 1966080;
                    cameraY = focusEntity.sprite.y - 3538944;
                } else {
                    int elapsed = (int) frameDelta;
                    int xSpeed;
                    int ySpeed;
                    // The slow path moves catchUpX/catchUpY per elapsed unit; otherwise the speed
                    // is 280 pixels per thousand units. An axis whose gap is within one step
                    // resets its catch-up speed to zero.
                    if (scrollRequest < 0 && (Entity.scrollTrigger == null || Entity.scrollTrigger.params[7] == -1) && Entity.state != 10 && cameraMode != 3
                            && (Entity.state != 7 || Entity.subState == 2)) {
                        xSpeed = catchUpX * elapsed;
                        ySpeed = catchUpY * elapsed;
                    } else {
                        xSpeed = ySpeed = (elapsed * 280 << 14) / 1000;
                    }
                    int targetX = focusEntity.sprite.x - 1966080;
                    int targetY = focusEntity.sprite.y - 3538944;
                    int dragXMove = targetX - dragX;
                    int dragYMove = targetY - dragY;
                    if (dragXMove > xSpeed) {
                        dragXMove = xSpeed;
                    } else if (dragXMove < -xSpeed) {
                        dragXMove = -xSpeed;
                    } else {
                        catchUpX = 0;
                    }
                    if (dragYMove > ySpeed) {
                        dragYMove = ySpeed;
                    } else if (dragYMove < -ySpeed) {
                        dragYMove = -ySpeed;
                    } else {
                        catchUpY = 0;
                    }
                    if (dragXMove > 0 || dragXMove < 0) {
                        dragX += dragXMove;
                    }
                    if (dragYMove > 0 || dragYMove < 0) {
                        dragY += dragYMove;
                    }
                    cameraX = dragX;
                    cameraY = dragY;
                    // Catch-up lasts a single frame before returning to dead-zone mode 1.
                    setCameraMode(1);
                }
                // Keeps the mode-1 follow position in step, so returning to mode 1 does not jump.
                if (cameraMode != 1) {
                    dragX = cameraX;
                    dragY = cameraY;
                }
                // Zone clamping works on the position without the fixed offset, then the offset is
                // restored.
                cameraX -= cameraOffsetX;
                cameraY -= cameraOffsetY;
                clampToZone();
                cameraX += cameraOffsetX;
                cameraY += cameraOffsetY;
                int elapsed = (int) frameDelta;
                switch (cameraMode) {
                    case 0:
                    case 5: {
                        cameraDriftX += (cameraX - cameraMoveX);
                        cameraDriftY += (cameraY - cameraMoveY);
                        if (panElapsed >= 0 && panElapsed < panDuration) {
                            // The speed spreads the remaining distance over the remaining pan
                            // time, and div never drops below 1. Example: 100 px left, 500 left,
                            // elapsed 20 gives tempX 2000 and speed (2000 << 14) / 500 = 4 px.
                            int div = panDuration - panElapsed > 0 ? panDuration - panElapsed : 1;
                            // large distances are divided before the shift to avoid overflow
                            int tempX = (abs(panTargetX - cameraX + cameraOffsetX) >> 14) * elapsed;
                            // 131071 << 14 = 2147467264 still fits in an int; anything larger is
                            // divided first.
                            if (tempX > 131071) {
                                speedX = (tempX / div) << 14;
                            } else {
                                speedX = (tempX << 14) / div;
                            }
                            int tempY = (abs(panTargetY - cameraY + cameraOffsetY) >> 14) * elapsed;
                            if (tempY > 131071) {
                                speedY = (tempY / div) << 14;
                            } else {
                                speedY = (tempY << 14) / div;
                            }
                        } else {
                            speedX = abs(cameraDriftX);
                            speedY = abs(cameraDriftY);
                        }
                        panElapsed += elapsed;
                        // Mode 5 ends frozen in mode 4; mode 0 hands back to follow mode 1.
                        if ((cameraDriftX == 0 && cameraDriftY == 0) || panElapsed >= panDuration) {
                            if (cameraMode == 5) {
                                setCameraMode(4);
                                break;
                            }
                            setCameraMode(1);
                        }
                        break;
                    }
                    case 1: {
                        // A request or trigger pushes the drift on one axis (117 vertical, 65
                        // horizontal, per thousand elapsed units) up to the limit, while the other
                        // axis decays. With no direction, both axes decay.
                        int dir = -1;
                        if (scrollRequest >= 0) {
                            dir = Entity.scrollDirection(scrollRequest);
                            newX = Entity.scrollLimitX(scrollRequest, newX);
                            newY = Entity.scrollLimitY(scrollRequest);
                            scrollRequest = -1;
                        } else if (Entity.scrollTrigger != null && Entity.scrollTrigger.params[7] != -1) {
                            if (Entity.scrollTrigger.params[7] == 0) {
                                dir = 258;
                            } else if (Entity.scrollTrigger.params[7] == 1) {
                                dir = 16388;
                            }
                            if (Entity.scrollTrigger.params[7] == 3) {
                                dir = 4112;
                            }
                            if (Entity.scrollTrigger.params[7] == 2) {
                                dir = 1032;
                            }
                        }
                        if (dir != -1) {
                            if (dir == 258) {
                                cameraDriftY += (elapsed * 117 << 14) / 1000;
                                if (abs(cameraDriftY) > newY) {
                                    cameraDriftY = newY;
                                }
                                speedX = (elapsed * 65 << 14) / 1000;
                            } else if (dir == 16388) {
                                cameraDriftY -= (elapsed * 117 << 14) / 1000;
                                if (abs(cameraDriftY) > newY) {
                                    cameraDriftY = -newY;
                                }
                                speedX = (elapsed * 65 << 14) / 1000;
                            } else if (dir == 4112) {
                                cameraDriftX -= (elapsed * 65 << 14) / 1000;
                                if (abs(cameraDriftX) > newX) {
                                    cameraDriftX = -newX;
                                }
                                speedY = (elapsed * 117 << 14) / 1000;
                            } else if (dir == 1032) {
                                cameraDriftX += (elapsed * 65 << 14) / 1000;
                                if (abs(cameraDriftX) > newX) {
                                    cameraDriftX = newX;
                                }
                                speedY = (elapsed * 117 << 14) / 1000;
                            }
                        } else {
                            speedY = (elapsed * 117 << 14) / 1000;
                            speedX = (elapsed * 65 << 14) / 1000;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The drift moves toward zero by the speed and never overshoots past zero.
                if (cameraDriftY > 0) {
                    cameraDriftY = cameraDriftY - speedY > 0 ? cameraDriftY - speedY : 0;
                }
                if (cameraDriftY < 0) {
                    cameraDriftY = cameraDriftY + speedY < 0 ? cameraDriftY + speedY : 0;
                }
                if (cameraDriftX > 0) {
                    cameraDriftX = cameraDriftX - speedX > 0 ? cameraDriftX - speedX : 0;
                }
                if (cameraDriftX < 0) {
                    cameraDriftX = cameraDriftX + speedX < 0 ? cameraDriftX + speedX : 0;
                }
                cameraX -= (cameraDriftX + cameraOffsetX);
                cameraY -= (cameraDriftY + cameraOffsetY);
                if (cameraMode == 1) {
                    clampToZone();
                }
                clampCamera();
                if ((cameraFlags & 1) != 0) {
                    shakeCamera();
                }
            }
        } else if ((cameraFlags & 1) != 0) {
            cameraX = restX;
            cameraY = restY;
            shakeCamera();
        }
    }

    /**
     * Keeps the 240 x 432 view (3932160 = 240 << 14, 7077888 = 432 << 14) inside the bounds from
     * getRowCount and getColumnCount.
     */
    private static void clampCamera() {
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX + 3932160 > getRowCount() << 14) {
            cameraX = (getRowCount() - 240) << 14;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY + 7077888 > getColumnCount() << 14) {
            cameraY = (getColumnCount() - 432) << 14;
        }
    }

    static void toScreen(Sprite2 sprite, int type, boolean flag, int[] i) {
        int mapW;
        int mapH;
        if (type == 12) {
            mapW = i[11];
            mapH = i[9];
            // Type 12 scrolls at i[9] percent of camera speed. Example: camera pixel 500 with i[9]
            // = 50 gives 250 px, reduced modulo i[11] only when positive. The camera shift snaps
            // to whole pixels.
            int drawX = (cameraX >> 14) * mapH / 100 << 14;
            int wraps = 0;
            if (drawX > 0) {
                wraps = drawX / mapW;
            }
            drawX -= wraps * mapW;
            sprite.x -= drawX;
            sprite.y -= cameraY >> 14 << 14;
        } else {
            sprite.x -= cameraX >> 14 << 14;
            sprite.y -= cameraY >> 14 << 14;
        }
    }

    static void toWorld(Sprite2 sprite, int type, boolean flag, int[] i) {
        int mapW;
        int mapH;
        if (type == 12) {
            mapW = i[11];
            mapH = i[9];
            // The exact inverse of toScreen; both must change together.
            int drawX = (cameraX >> 14) * mapH / 100 << 14;
            int wraps = 0;
            if (drawX > 0) {
                wraps = drawX / mapW;
            }
            drawX -= wraps * mapW;
            sprite.x += drawX;
            sprite.y += cameraY >> 14 << 14;
        } else {
            sprite.x += cameraX >> 14 << 14;
            sprite.y += cameraY >> 14 << 14;
        }
    }

    static void setCameraFlag(int flag, int action) {
        if (action == 1) {
            // Bit 0 is the one updateCamera tests to shake; only setting that bit calls
            // onQuakeStarted.
            cameraFlags |= (1 << flag);
            if (flag == 0) {
                onQuakeStarted();
                return;
            }
        } else {
            cameraFlags &= ~(1 << flag);
        }
    }

    private static void shakeCamera() {
        // For a non-negative random value this is -8..7 pixels per axis, and the result is clamped
        // to the map again.
        cameraX += (((nextRandom() % 16) - 8) << 14);
        cameraY += (((nextRandom() % 16) - 8) << 14);
        clampCamera();
    }

    private static void setColliderRect(int type, int value, int value2, int[] hitboxRect, int time) {
        // Each zoneTable entry spans 6 shorts and type is the slot number; hitboxIndexes entries
        // span 4.
        int mul = type * 6;
        zoneTable[mul] = (short) value;
        zoneTable[mul + 1] = (short) value2;
        zoneTable[mul + 5] = (short) time;
        for (int i = 0; i < hitboxRect.length; i++) {
            if (mul + i < zoneTable.length) {
                zoneTable[mul + 2 + i] = (short) hitboxRect[i];
            }
        }
    }

    private static void setHitbox(int type, int value, int value2, int[] hitboxRect) {
        int mul = type << 2;
        hitboxIndexes[mul] = (short) value;
        hitboxIndexes[mul + 1] = (short) value2;
        for (int i = 0; i < hitboxRect.length; i++) {
            if (mul + i < hitboxIndexes.length) {
                hitboxIndexes[mul + 2 + i] = (short) hitboxRect[i];
            }
        }
    }

    private static void setZone(int x, int y, int width, int height, int kind, int link, boolean recenter) {
        // Only kind 1 locks the camera. Other kinds are ignored.
        if (kind == 1) {
            cameraLocked = true;
            activeZone[0] = (short) x;
            activeZone[1] = (short) y;
            activeZone[2] = (short) width;
            activeZone[3] = (short) height;
            activeZone[4] = (short) kind;
            activeZone[5] = (short) link;
            if (recenter && screenState != 2) {
                moveToEntity(focusEntity, 1000, 0, 0);
            }
        }
    }

    private static void clearZone() {
        moveToEntity(focusEntity, 1000, 0, 0);
        cameraLocked = false;
    }

    private static void checkZoneEntry(Entity entity) {
        if (entity != null) {
            boolean bool;
            int x = entity.sprite.x >> 14;
            int y = entity.sprite.y >> 14;
            if (cameraLocked) {
                bool = isInHitbox(x, y);
                // Reaching any hitbox releases the lock. So does a linked zone entry whose kind
                // field is no longer 1.
                if (true == bool) {
                    clearZone();
                }
                if (activeZone[5] >= 0) {
                    int id = activeZone[5] * 6;
                    bool = (zoneTable[id + 4] == 1);
                    if (false == bool) {
                        clearZone();
                    }
                }
            } else {
                bool = isInHitbox(x, y);
                // Zones are searched only outside every hitbox, and the first zone containing the
                // point wins.
                if (false == bool) {
                    if (null != zoneTable) {
                        for (int i = 0; i < zoneTable.length; i += 6) {
                            short zoneX = zoneTable[i];
                            short zoneY = zoneTable[i + 1];
                            short zoneW = zoneTable[i + 2];
                            short zoneH = zoneTable[i + 3];
                            short zoneKind = zoneTable[i + 4];
                            short zoneLink = zoneTable[i + 5];
                            bool = pointInRect(zoneX, zoneY, zoneW + zoneX, zoneH + zoneY, x, y);
                            if (true == bool) {
                                setZone(zoneX, zoneY, zoneW, zoneH, zoneKind, zoneLink, true);
                                break;
                            }
                        }
                    }
                }
            }
            // A locked player that falls past the zone bottom plus fallMargin is put into state 6
            // once.
            if (cameraLocked && entity.type == 0 && y > activeZone[1] + activeZone[3] + Entity.fallMargin && Entity.state != 6) {
                Entity.setState(6, entity);
            }
        }
    }

    private static boolean isInHitbox(int x, int y) {
        boolean bool = false;
        if (null != hitboxIndexes) {
            for (int i = 0; i < hitboxIndexes.length; i += 4) {
                short hitboxX = hitboxIndexes[i];
                short hitboxY = hitboxIndexes[i + 1];
                bool = pointInRect(hitboxX, hitboxY, hitboxX + hitboxIndexes[i + 2], hitboxY + hitboxIndexes[i + 3], x, y);
                if (true == bool) {
                    break;
                }
            }
        }
        return bool;
    }

    private static void clampToZone() {
        if (cameraLocked) {
            int zoneX = activeZone[0] << 14;
            int zoneY = activeZone[1] << 14;
            int zoneW = activeZone[2] << 14;
            int zoneH = activeZone[3] << 14;
            // The usable view is narrowed by viewInsets[2] and viewInsets[3].
            int camW = 240 - viewInsets[2] << 14;
            int camH = 432 - viewInsets[3] << 14;
            // When the zone is shorter than the view, the clamps below override this centring and
            // align the view bottom with the zone bottom. The X axis returns centred.
            if (camH >= zoneH) {
                cameraY = zoneY + ((zoneH - camH) >> 1);
            }
            if (cameraY < zoneY) {
                cameraY = zoneY;
            }
            if (cameraY + camH > zoneY + zoneH) {
                cameraY = ((zoneY + zoneH) - camH);
            }
            if (camW >= zoneW) {
                cameraX = zoneX + ((zoneW - camW) >> 1);
                return;
            }
            if (cameraX < zoneX) {
                cameraX = zoneX;
            } else if (cameraX + camW > zoneX + zoneW) {
                cameraX = ((zoneX + zoneW) - camW);
            }
        }
    }

    static void updateActor(Entity actor) {
        // Active actors animate in every state; trigger logic runs only in screen state 7,
        // sub-state 0.
        if (actor.params[4] == 1) {
            actor.sprite.update();
        }
        if (screenState != 7 || subState != 0) {
            return;
        }
        if (actor.params[4] == 1) {
            switch (actor.params[10]) {
                case 0:
                    if (actorBounds[actor.params[2]][8] == 1 && subState == 0) {
                        int[] vec = player.sprite.getBounds();
                        // Only the lower two thirds of the player box trigger. Example: height 30
                        // gives lower 20 starting 10 px down.
                        int lowerHeight = ((vec[3] - vec[1]) << 1) / 3;
                        int upperHeight = vec[3] - vec[1] - lowerHeight;
                        boolean bol = rectsOverlap(vec[0], vec[1] + upperHeight, vec[2] - vec[0], lowerHeight, actor.params[5], actor.params[6], actor.params[7], actor.params[8]);
                        if (true == bol) {
                            activateUnit(actor);
                            return;
                        }
                    }
                    break;
                case 1: {
                    boolean bol = actor.sprite.isFinished();
                    if (bol) {
                        // A finished trigger animation deactivates the actor.
                        actor.params[4] = 0;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    static void activateUnit(Entity actor) {
        int key = actor.params[2];
        if (key != -1) {
            // Counts activations in column 14, then switches the animation and copies columns
            // 9..11 into player attributes 0..2 as fixed-point.
            actorBounds[key][14]++;
        }
        int unit = actor.params[2];
        actor.sprite.setAnimation(actorBounds[unit][3] + 1);
        short frame = actorBounds[unit][13];
        actor.sprite.animation.select(frame);
        actor.params[3] = -1;
        Entity.setAttribute(player, 0, actorBounds[key][9] << 14);
        Entity.setAttribute(player, 1, actorBounds[key][10] << 14);
        Entity.setAttribute(player, 2, actorBounds[key][11] << 14);
        // State 1 is the only state renderActor draws.
        actor.params[10] = 1;
    }

    static void renderActor(Graphics g, Entity actor) {
        switch (actor.params[10]) {
            case 1: {
                short frame = actorBounds[actor.params[2]][13];
                actor.sprite.animation.select(frame);
                actor.sprite.draw(g);
                break;
            }
            default:
                break;
        }
    }

    private static void allocateGroups() {
        // groupSizes holds member counts on entry and is reset to 0 so it can serve as a fill
        // cursor. Slots run 0..groupCount inclusive.
        groupMembers = new byte[groupCount + 1][];
        for (int i = 0; i <= groupCount; i++) {
            groupMembers[i] = new byte[groupSizes[i]];
            groupSizes[i] = 0;
        }
    }

    static boolean canGroupMove(int id, int dir) {
        int i;
        Entity entity;
        // Only direction 0 is handled. Every type-29 prop tagged with the group and every member
        // unit must be able to move. An empty group yields true.
        switch (dir) {
            case 0: {
                i = findNextProp(id, 0);
                while (i > -1) {
                    entity = props[i];
                    if (Entity.canMoveProp(entity) == false) {
                        return false;
                    }
                    i = findNextProp(id, i + 1);
                }
                for (i = 0; i < groupSizes[id]; i++) {
                    entity = units[groupMembers[id][i]];
                    if (Entity.canMoveUnit(entity) == false) {
                        return false;
                    }
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Returns -1 when none is left. Callers continue from the previous index + 1.
     */
    private static int findNextProp(int groupId, int fromIndex) {
        for (int i = fromIndex; i < props.length; i++) {
            if (props[i].type == 29 && props[i].params[9] == groupId) {
                return i;
            }
        }
        return -1;
    }

    static int findZoneAt(Sprite2 position) {
        for (int i = 0; i < regions.length; i++) {
            short x = regions[i][0];
            short y = regions[i][1];
            int right = x + regions[i][2];
            int bottom = y + regions[i][3];
            boolean bol = pointInRect(x, y, right, bottom, position.x >> 14, position.y >> 14);
            if (bol == true) {
                // A region whose right edge is at or left of pixel 16 matches but reports -1.
                if (x + regions[i][2] <= 16) {
                    return -1;
                }
                return i;
            }
        }
        return -1;
    }

    static void selectObject(int type, int index) {
        selectedIndex = -1;
        hoveredLink = -1;
        Entity object = null;
        // Types 0..3 take the first entity with a matching id and leave activeEntity null when
        // none matches. Type 4 selects link points and no entity.
        switch (type) {
            case 0: {
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].id == index) {
                        object = actors[i];
                        break;
                    }
                }
                break;
            }
            case 1: {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].id == index) {
                        object = enemies[i];
                        break;
                    }
                }
                break;
            }
            case 2: {
                for (int i = 0; i < units.length; i++) {
                    if (units[i].id == index) {
                        object = units[i];
                        break;
                    }
                }
                break;
            }
            case 3: {
                for (int i = 0; i < items.length; i++) {
                    if (items[i].id == index) {
                        object = items[i];
                        break;
                    }
                }
                break;
            }
            case 4: {
                selectedIndex = linkPoints[index][0];
                hoveredLink = linkPoints[index][1];
                break;
            }
            default:
                break;
        }
        activeEntity = object;
        selectionState = -1;
        refreshSelection();
    }

    static void clearSelection() {
        // Leaves selectionState unchanged.
        activeEntity = null;
        selectedIndex = -1;
        hoveredLink = -1;
    }
}
