package app.puzzle;

/** Temporary placeholder until the real app.puzzle canvas compiles: only what GameScreen calls. */
public class GameCanvas extends javax.microedition.lcdui.Canvas implements Runnable {
    public static void releaseResources(boolean all) {}
    public void run() {}
    protected void paint(javax.microedition.lcdui.Graphics g) {}
}
