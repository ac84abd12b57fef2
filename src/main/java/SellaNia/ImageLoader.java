package SellaNia;

import javax.microedition.lcdui.Image;

/**
 * Fills every frame slot of a GameState from resources named "/gsi" + index + slot, e.g. index 2
 * slot 5 is "/gsi25".
 */
final class ImageLoader
    implements Runnable
{

    private final GameState owner;
    private final int index;
    
    ImageLoader(GameState owner, int index)
    {
        this.owner = owner;
        this.index = index;
    }
    public final void run()
    {
    	int i1=0;
        // The array is taken once, so a stage change during the load cannot mix two stages.
        Image frames[] = GameState.getAnimFrames(owner);
        for(; i1 < frames.length; i1++)
            try
            {
                // A missing or bad frame leaves that slot unchanged and loading carries on with
                // the next.
                frames[i1] = owner.loadResourceImage("/gsi" + index + "" + i1);
            }
            catch(Exception exception) { }
    }
}
