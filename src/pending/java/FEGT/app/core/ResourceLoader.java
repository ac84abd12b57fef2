package app.core;

/** Temporary placeholder until the real app.core canvas compiles: only what GameController calls. */
public class ResourceLoader extends javax.microedition.lcdui.Canvas {
    public void initialize() {}
    protected void paint(javax.microedition.lcdui.Graphics g) {}
}
