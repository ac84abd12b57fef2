package SellaNia;

import static org.junit.Assert.assertEquals;

/** Test helper: drives the launcher's GameState through its screens with the phone's keys. */
final class Launcher {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Launcher() {}

    static Object screen() {
        return Phone.get("SellaNia.GloftGLMH", "currentScreen");
    }

    /** Whether the launcher's screen is the one on the display. */
    static boolean isCurrent() {
        return Phone.current() != null && Phone.current() == screen();
    }

    /** Enters a game as the launcher does, through GloftGLMH's showFirstScreen ... showFourthScreen. */
    static void show(String screen) throws Exception {
        Phone.type("SellaNia.GloftGLMH").getMethod(screen).invoke(Phone.get("SellaNia.GloftGLMH", "instance"));
    }

    static int state() {
        return Phone.getInt(screen(), "screenState");
    }

    static void waitState(int state) {
        Phone.waitFor("launcher screen " + state, () -> state() == state, 15000);
    }

    /** From the start to the carousel: the language list if shown (first item), then the sound question. */
    static void toCarousel(boolean sound) {
        Phone.boot();
        Phone.waitFor("the language list or the sound question", () -> state() == 13 || state() == 0, 15000);
        if (state() == 13) {
            Phone.key(FIRE);
            waitState(0);
        }
        if (sound)
            Phone.key(UP);
        Phone.key(FIRE);
        waitState(20);
        assertEquals(sound, Phone.get("SellaNia.GloftGLMH", "started"));
    }

    /** From the carousel, opens the game page of the current item and confirms its button 0 (play) or 1 (buy, preselected). */
    static void choose(int button) {
        Phone.key(FIRE);
        waitState(9);
        if (button == 0)
            Phone.key(DOWN);
        Phone.key(FIRE);
    }
}
