/*
 * Hosts the game as a MIDlet that keeps one 240x432 off-screen image and at most one active
 * screen, either the static GameState or one of four lifecycle screens. Each show method releases
 * everything and then builds and starts one screen, and restoreSavedGame builds a fresh GameState
 * from the saved values. The platform callbacks route to whichever screen is set, and they stop
 * early whenever a GameState is current.
 */
package SellaNia;

import app.core.GameController;
import app.game.GameMenu;
import app.puzzle.GameScreen;
import game.GameHost;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GloftGLMH extends MIDlet  {
    public static GloftGLMH instance;
    /**
     * Static so other classes reach the GameState; while it is non-null, startApp and pauseApp do
     * nothing and destroyApp exits.
     */
    public static GameState currentScreen;
    public static boolean started;
    public static boolean ready;
    public static String pendingUrl;
    /**
     * Read only by restoreSavedGame; -1 means nothing has been saved.
     */
    public static int savedState = -1;
    public static int savedProgress = -1;
    private Image backBuffer = null;
    private Graphics backGraphics = null;
    /**
     * openLink maps indexes 0 to 3 onto these tags, e.g. idx 1 reads the property
     * "Full-Version-URL-SPAW".
     */
    String versionTags[] = new String[] {
        "FEGT", "SPAW", "MBRC", "BUB2"
    };
    /**
     * releaseScreen clears all four, and each show method then sets exactly one of them.
     */
    private GameLifecycle firstScreen = null;
    private GameLifecycle secondScreen = null;
    private GameLifecycle thirdScreen = null;
    private GameLifecycle fourthScreen = null;


    /**
     * The buffer is created before GameState is constructed, so it already exists while GameState
     * is built.
     */
    public GloftGLMH() {
        instance = this;
        createBackBuffer();
        currentScreen = new GameState(this);
    }
    /**
     * releaseScreen runs first, so the old screen, the GameState and the back buffer are dropped
     * before the new screen is allocated.
     */
    public final void showFirstScreen() {
        releaseScreen();
        firstScreen = new GameController(this);
        firstScreen.start3();
    }
    public final void showSecondScreen(){
        releaseScreen();
        secondScreen = new GameMenu(this);
        secondScreen.start3();
    }
    public final void showThirdScreen(){
        releaseScreen();
        thirdScreen = new GameScreen(this);
        thirdScreen.start3();
    }
    public final void showFourthScreen() {
        releaseScreen();
        fourthScreen = new GameHost(this);
        fourthScreen.start3();
    }
    /**
     * Restarts the first non-null screen, checked in the order first, second, third, fourth; any
     * Throwable is swallowed.
     */
    public void startApp() {
    	try {
	    	if(  currentScreen != null )
	    		return;
	    	if(  firstScreen != null )
	    		firstScreen.start3();
	    	else if(  secondScreen != null )
	    		secondScreen.start3();
	    	else if(  thirdScreen != null )
	    		thirdScreen.start3();
	    	else if(  fourthScreen != null )
	    		fourthScreen.start3();
    	}
    	catch (Throwable ex) {}
    }

    /**
     * Uses the same routing as startApp, but calls pause.
     */
    public void pauseApp() {
    	try {
	    	if(  currentScreen != null )
	    		return;
	    	if(  firstScreen != null )
	    		firstScreen.pause();
	    	else if(  secondScreen != null )
	    		secondScreen.pause();
	    	else if(  thirdScreen != null )
	    		thirdScreen.pause();
	    	else if(  fourthScreen != null )
	    		fourthScreen.pause();
    	}
    	catch (Throwable ex) {}
    }

    /**
     * The unconditional flag is not read; with a GameState the whole MIDlet exits, otherwise only
     * the set screen's destroy runs.
     */
    public void destroyApp(boolean unconditional) {
    	try {
	    	if(  currentScreen != null )
	    	{
	    		exitApp();
	    		return;
	    	}
	    	if(  firstScreen != null )
	    	{
	    		firstScreen.destroy();
	    		return;
	    	}
	    	if(  secondScreen != null )
	    	{
	    		secondScreen.destroy();
	    		return;
	    	}
	    	if(  thirdScreen != null )
	    	{
	    		thirdScreen.destroy();
	    		return;
	    	}
	    	if(  fourthScreen != null )
	    	{
	    		fourthScreen.destroy();
	    		return;
	    	}
    	}
    	catch (Throwable ex)
    	{}
    }
    
    /**
     * Sets exitRequested on the outgoing GameState before dropping the static reference, then
     * drops the four screens and the back buffer and asks for a collection.
     */
    private void releaseScreen(){
        if(currentScreen != null ){
            currentScreen.exitRequested = true;
            currentScreen = null;
        }
        firstScreen = secondScreen = thirdScreen = fourthScreen = null;
        backBuffer = null;
        backGraphics = null;
        System.gc();
    }

    final void exitApp() {
        releaseScreen();
        notifyDestroyed();
    }
    /**
     * Rebuilds the buffer and the GameState, copies savedProgress into stageIndex and savedState
     * into the static modeIndex, forces screenState 4 and clears keyPressedEdge.
     */
    public final void restoreSavedGame() {
        createBackBuffer();
        currentScreen = new GameState(this);
        currentScreen.stageIndex = savedProgress;
        GameState.modeIndex = savedState;
        currentScreen.screenState = 4;
        currentScreen.keyPressedEdge = 0;
    }
    /**
     * An idx above 3 opens the operator URL and idx 0 to 3 opens a version URL; a failing
     * platformRequest is ignored.
     */
    final void openLink(int idx) {
        if( currentScreen != null)
            releaseScreen();
        String url;
        if ( idx > 3 )
            url = getAppProperty("URL-OPERATOR");
        else
            url = getAppProperty("Full-Version-URL-" + versionTags[idx] );
        try {
            platformRequest(url);
        } catch ( Exception _ex ) {
        }
    }
    private void createBackBuffer()
    {
    	try
	    {
            // Collecting first frees memory before the large 240x432 image is allocated; if
            // creation fails, both fields keep their earlier values.
            System.gc();
            backBuffer = Image.createImage(240, 432);
            backGraphics = backBuffer.getGraphics();
	    }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * Returns null after releaseScreen or when the buffer could not be created.
     */
    public final Graphics getBackGraphics()
    {
        return backGraphics;
    }

    /**
     * Needs instance to be set; the form shows the message and toString plus targetCont, and
     * ScreenSwitcher handles Close.
     */
    public static void showError(String title, Throwable exc, String targetCont)
    {
        Form errorForm = new Form(title);
        errorForm.append("Exc:" + exc.getMessage() + "\n" + exc.toString()+targetCont);
        errorForm.addCommand(new Command("Close", Command.OK, 0));
        errorForm.setCommandListener(new ScreenSwitcher());
        Display.getDisplay(instance).setCurrent(errorForm);
    }

}
