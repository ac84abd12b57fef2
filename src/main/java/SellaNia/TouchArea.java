/*
 * Describes a rectangle centered on (x, y) for hit testing, with an active flag for callers.
 */
package SellaNia;

import app.game.RadialMenu;

public class TouchArea 
{
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean active;
    public TouchArea()
    {
    }

    public TouchArea(RadialMenu owner, int x, int y, int width, int height, boolean active)
    {
        this.active=true;
        this.x=x;
        this.y=y;
        this.width=width;
        this.height=height;
        this.active=active;
    }
    
    /**
     * The bounds are strict and the half sizes truncate, e.g. x 100 and width 41 accept only 81 to
     * 119.
     */
    public boolean contains(int x, int y) 
    {
        if ( x > this.x - this.width/2 && x<this.x+this.width/2 && y>this.y-this.height/2&&y<this.y+this.height/2)
          return true;
        return false;
    }    
}
