package app.game;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, TextStyle {
    private static long prevTime;
    static long currentTime;
    static int dragOffsetX;
    static int dragOffsetY;
    private static boolean firstFrame = true;
    public static int pointerX = 0;
    private static int pointerY = 0;
    private static int marioX = 0;
    private static int marioY = 0;
    private static boolean paused2 = false;
    private static boolean altPose = false;
    public static int heldKey = -256;
    private static boolean dirty2 = false;
    private static boolean dirty3 = false;
    private static boolean ready = false;
    private static boolean dirty4 = false;
    static int screenState;
    static int subState;
    private static boolean needsRedraw;
    private static int screenTimer;
    static Sprite[] sprites;
    // Ring of the last 10 screens, each packed as screenState | subState << 8.
    private static short[] screenHistory = new short[10];
    private static int historyIndex = 0;
    private static int selectedItem;
    private static int scrollOffset = 0;
    private static boolean firstLoad = true;
    private static int overlayMode = 0;
    private static int clipX;
    private static int clipY;
    static Effect[] props;
    private static short[][][] mapLayers;
    private static byte[] mapSettings;
    static int lastProgress;
    private static byte[] levelData;
    static int cameraX;
    static int cameraY;
    private static boolean loadPending;
    private static boolean savePending;
    private static boolean exitPending;
    private static boolean resumePending;
    private static int cursorMode;
    private static boolean fileOpen;
    static int tickCount;
    private static Graphics offscreenGraphics;
    private static int[] rowOffsets;
    private static int commandCount;
    private static int menuResult;
    private static int menuId;
    private static int[] menuItems;
    private static int selectedRow;
    private static int layerDetail;

    public final void drawHud(Graphics graphics, int value, int x, int y) {
        try {
            sprites[17].draw(graphics, 14, x, y, 0);
            if (value >= 0) {
                // Frame 14 is drawn underneath and frame 15 on top; a negative value skips the
                // middle layer. Value 2 draws frame 18.
                sprites[17].draw(graphics, value + 15 + 1, x, y, 0);
            }
            sprites[17].draw(graphics, 15, x, y, 0);
        } catch (Throwable ignored) {
        }

    }

    public final void drawIcon(Graphics graphics, int icon, boolean active, int x, int y) {
        int frame = -1;
        switch(icon) {
            case 0:
                frame = active ? 24 : 25;
                break;
            case 1:
                // Bits 0 to 4 of 0x1f admit Effect.kind 0 to 4; Java takes the shift count mod 32.
                if (overlayMode == 0 && subState != 2 && (0x1f & 1 << Effect.kind) != 0) {
                    frame = active ? 27 : 26;
                }
        }

        if (frame != -1) {
            try {
                sprites[17].draw(graphics, frame, x, y, 0);
            } catch (Throwable ignored) {
            }

        }
    }

    /**
     * Buttons 0 to 9 map to key codes 48 to 57 in a fixed, non-sequential order; other buttons and
     * sources are ignored.
     */
    public final void pressKey(int source, int button) {
        switch(source) {
            case 1:
            case 2:
                switch(button) {
                    case 0:
                        keyPressed(51);
                        return;
                    case 1:
                        keyPressed(50);
                        return;
                    case 2:
                        keyPressed(49);
                        return;
                    case 3:
                        keyPressed(52);
                        return;
                    case 4:
                        keyPressed(55);
                        return;
                    case 5:
                        keyPressed(56);
                        return;
                    case 6:
                        keyPressed(57);
                        return;
                    case 7:
                        keyPressed(54);
                        return;
                    case 8:
                        keyPressed(53);
                        return;
                    case 9:
                        keyPressed(48);
                }
            default:
        }
    }

    protected final void pointerPressed(int x, int y) {
        if (screenState == 7) {
            RadialMenu.onPress(x, y);
        }

        pointerX = x;
        pointerY = y;
        marioX = -1000;
        marioY = -1000;
        dirty2 = false;
    }

    protected final void pointerReleased(int x, int y) {
        paused2 = false;
        altPose = false;
        marioX = x;
        marioY = y;
        if (screenState == 7) {
            RadialMenu.clearSelection();
        }

        GameCanvas.onPointerUp();
        if (screenState == 4) {
            dragOffsetX = 0;
            dragOffsetY = 0;
            int[] rowTops;
            // One more top than rows, so rowTops[selectedRow + 1] is the bottom edge of the
            // selected row.
            if (commandCount == 0) {
                rowTops = new int[menuItems.length + 1];
            } else {
                rowTops = new int[rowCount(menuId) + 1];
            }

            int firstRowY = getElemY(menuId, rowOffsets[commandCount]);

            for (int i = 0; i < rowTops.length; ++i) {
                // Rows are 48 px tall; with firstRowY 100, row 1 spans y 148 to 196.
                rowTops[i] = firstRowY + i * 48;
            }

            // A tap on the selected row keeps the selection; anywhere else leaves the menu.
            if (x <= 210 && x >= 30 && rowTops[selectedRow + 1] >= y && y >= rowTops[selectedRow]) {
                dirty3 = false;
                ready = false;
            } else {
                dirty3 = true;
                ready = false;
                dirty4 = false;
                menuResult = 1;
            }

            // dirty4 is cleared on the leave-menu path, so result 3 only follows a tap on the
            // selected row.
            if (dirty4 && !dirty3) {
                dirty4 = false;
                ready = false;
                menuResult = 3;
            }
        }

        // -1000 marks the pointer as off screen.
        pointerX = -1000;
        pointerY = -1000;
        // Releases whatever key the press synthesized, then clears it to the -256 "none" value.
        keyReleased(heldKey);
        heldKey = -256;
        needsRedraw = true;
        dirty2 = true;
    }

    protected final void pointerDragged(int x, int y) {
        if (screenState == 7) {
            RadialMenu.onDrag(x, y);
        }

        // A drag is handled as a fresh press at the new position.
        this.pointerPressed(x, y);
    }

    private static void resetPointer() {
        pointerX = -1000;
        pointerY = -1000;
        marioX = -1000;
        marioY = -1000;
    }

    private void handleTap() {
        if (pointerX > 0 && pointerX < 240 && pointerY > 0 && pointerY < 412) {
            this.keyPressed(53);
        }

    }

    private static void popScreen() {
        // Reads the current slot before stepping back; the byte cast and 0xff mask keep only the
        // low 8 bits, so screen and sub values above 255 do not survive the round trip.
        screenState = (byte) screenHistory[historyIndex] & 0xff;
        subState = (byte) (screenHistory[historyIndex] >>> 8) & 0xff;
        if (historyIndex > 0) {
            historyIndex--;
            return;
        }
        // Stepping back from slot 0 wraps to slot 9; after more than 10 pushes the oldest entries
        // have been overwritten.
        historyIndex = 9;
    }

    static void pushScreen(int screen, int sub) {
        // Entering screen 7 with sub 5 or 2 freezes all props; switching from sub 5 or 2 to any
        // other sub of screen 7 thaws them.
        if (screen == 7) {
            if (sub != 5 && sub != 2) {
                if (sub != 5 && subState == 5 || sub != 2 && subState == 2) {
                    Effect.thawAll(props);
                }
            } else {
                Effect.freezeAll(props);
            }
        }
        // The index advances before the write, so it always points at the newest saved screen,
        // which is what popScreen reads first.
        if (historyIndex >= 9) {
            historyIndex = 0;
        } else {
            historyIndex++;
        }
        screenHistory[historyIndex] = (short) (screenState | subState << 8);
        screenState = screen;
        subState = sub;
        needsRedraw = true;
        screenTimer = 0;
    }

    static void setSubState(int sub) {
        // Pushes a history entry even when only the sub changes.
        pushScreen(screenState, sub);
    }

    private static void drawTitle() {
        drawCell(GameCanvas.graphics, 9, 0, 0, 0, true);
        drawCell(GameCanvas.graphics, 9, 3, 0, 0, true);
        sprites[15].draw(offscreenGraphics, 0, 120, 216, 0);
        playClip(5, 1);
    }

    private static void resetMenu() {
        loadScreen(0, true, -1);
    }

    static void setScreen(int target) {
        int prevProgress = 5;
        pushScreen(5, 0);
        lastProgress = target;
        if (target == 2) {
            fileOpen = false;
            target = 0;
            lastProgress = 0;
            // Target 2 resets all state except cursorMode, then continues as target 0.
            int prevCursor = cursorMode;
            resetState();
            cursorMode = prevCursor;
        }
        if (target == 1) {
            loadHeader();
        }
        Painter.refresh();
    }

    private static void drawMap() {
        beginMapPass();
        applyMapClip();
        // Entries 6 and 7 of the map settings scale the camera position in percent.
        byte scaleX = mapSettings[6];
        byte scaleY = mapSettings[7];
        // Camera coordinates carry 14 fraction bits; cameraX 100 << 14 at scale 50 gives x 50.
        int x = (cameraX >> 14) * scaleX / 100;
        int y = (cameraY >> 14) * scaleY / 100;
        int savedDetail = layerDetail;
        // Scaled (parallax) layers draw at detail 1 at most; the saved level is restored
        // afterwards.
        if (layerDetail > 1 && (scaleX != 100 || scaleY != 100)) {
            layerDetail = 1;
        }
        drawScrolled(mapLayers, sprites, x, y);
        layerDetail = savedDetail;
        endMapPass();
    }

}
