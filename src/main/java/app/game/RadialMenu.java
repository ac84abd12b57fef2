/*
 * Keeps one static touch menu made of a ring of sectors around a fixed centre plus separate
 * rectangular touch areas, and maps pointer positions to a selection index. update sets m_selected
 * to -1 for nothing, 0..m_limit-1 for a sector, or m_limit plus an area's position for an area.
 * onPress, onRelease and clearSelection report that index to the listener with codes 1, 2 and 0,
 * and onDrag releases held game keys when the selection changes. draw paints built-in shapes, or
 * after disableBuiltInDraw asks the listener to draw the areas and the centre.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * Static helper for radial/circular menus.
 */
public final class RadialMenu
{
	private static double m_distance=0;
	private static double m_innerRadius=0;
	private static double m_outerRadius=0;
	private static int m_limit=0;
	private static int m_mx=0;
	private static int m_my=0;
	private static int m_selected=-1;
	private static Vector tchAreas=new Vector();
	private static TextStyle m_listener=null;

	/**
	 * Passed to each touch area as its owner; the private constructor makes this the only
	 * instance.
	 */
	private static RadialMenu inst=new RadialMenu();
	/**
	 * When true, draw paints its own grey shapes with a red highlight; when false, drawing is
	 * handed to the listener.
	 */
	private static boolean notDraw=true;

	private RadialMenu(){}

	/**
	 * Turns built-in drawing off whatever the argument is.
	 */
	public static void disableBuiltInDraw(boolean enabled){ notDraw=false; }
	public static void setListener(TextStyle listener){ m_listener=listener; }

	/**
	 * Only radius is taken from the arguments; the inner radius of 0, the eight sectors and the
	 * centre (60, 372) are fixed.
	 */
	public static void setLayout(int unused1,int unused2,int unused3,double limit,double radius)
	{
		m_innerRadius=0;
		m_outerRadius=radius;
		m_limit=8;
		m_mx=60;
		m_my=372;
	}

	public static void addItem(int x,int y,int unused3,int param,boolean enabled)
	{
		// Each area is 60 wide and 55 high, and draw treats x, y as its centre.
		tchAreas.addElement(new SellaNia.TouchArea(inst,x,y,60,55,true));
	}

	public static void onPress(int x,int y)
	{
		update(x,y);
		if(m_listener!=null){
			m_listener.onEvent(1,m_selected);
		}
	}

	public static void clearSelection()
	{
		m_selected=-1;
		if(m_listener!=null){
			m_listener.onEvent(0,m_selected);
		}
	}

	public static void onRelease(int x,int y)
	{
		update(x,y);
		if(m_listener!=null){
			m_listener.onEvent(2,m_selected);
		}
	}

	/**
	 * Moving from the selected sector or area to another lets go of the keys it held; the press
	 * that follows the drag selects the new one.
	 */
	public static void onDrag(int x,int y)
	{
		int last=m_selected;
		update(x,y);
		if(m_selected!=last){
			GameCanvas.onPointerUp();
		}
	}

	public static void draw(Graphics g)
	{
		int i;
		SellaNia.TouchArea area;
		if(tchAreas!=null){
			for(i=0;i<tchAreas.size();i++){
				area=(SellaNia.TouchArea)tchAreas.elementAt(i);
				if(area.active){
					if(notDraw){
						g.setColor(0xbbbbbb);
						g.fillRect(area.x-area.width/2,area.y-area.height/2,area.width,area.height);
					}else{
						if(m_listener!=null){
							// An area is drawn as highlighted when the selection index minus
							// m_limit equals its position.
							m_listener.drawItem(g,i,i==m_selected-m_limit?true:false,area.x,area.y);
						}
					}
				}
			}
		}
		if(notDraw){
			g.setColor(0xbbbbbb);
			g.fillArc((int)(m_mx-m_outerRadius),(int)(m_my-m_outerRadius),(int)(m_outerRadius*2),(int)(m_outerRadius*2),0,360);
			g.setColor(0xeeeeee);
			g.fillArc((int)(m_mx-m_innerRadius),(int)(m_my-m_innerRadius),(int)(m_innerRadius*2),(int)(m_innerRadius*2),0,360);
			if(m_selected>-1&&m_selected<m_limit){
				// 360/m_limit is integer division, giving 45 for eight sectors, so sector i starts
				// at 22.5 + 45i degrees as in update; the last sector starts at 337 and wraps past
				// 0.
				double item=360/m_limit;
				double angle=item/2;
				g.setColor(0xff0000);
				if(m_selected==m_limit-1){
					g.fillArc((int)(m_mx-m_outerRadius),(int)(m_my-m_outerRadius),(int)(m_outerRadius*2),(int)(m_outerRadius*2),(int)(360-angle),(int)item);
				}else{
					g.fillArc((int)(m_mx-m_outerRadius),(int)(m_my-m_outerRadius),(int)(m_outerRadius*2),(int)(m_outerRadius*2),(int)(angle+item*m_selected),(int)item);
				}
			}else if(notDraw&&m_selected>=m_limit&&tchAreas!=null&&tchAreas.size()>0){
				// An index of m_limit or more refers to touch area m_selected - m_limit.
				area=(SellaNia.TouchArea)tchAreas.elementAt(m_selected-m_limit);
				if(area.active){
					g.setColor(0xff0000);
					g.fillRect(area.x-area.width/2,area.y-area.height/2,area.width,area.height);
				}
			}
		}else{
			if(m_listener!=null){
				// The listener gets -1 unless a ring sector is selected.
				m_listener.drawCenter(g,m_selected>-1&&m_selected<m_limit?m_selected:-1,m_mx,m_my);
			}
		}
	}

	private static void update(int x,int y)
	{
		int i;
		SellaNia.TouchArea area;
		double relx=x-m_mx,rely=y-m_my;
		double distance=(double)Math.sqrt((double)(relx*relx+rely*rely));
		m_distance=distance;
		m_selected=-1;
		// Only points strictly inside the ring can pick a sector; everything else falls through to
		// the touch areas.
		if(distance>m_innerRadius&&distance<m_outerRadius){
			double item=0;
			// Angles are in degrees with y growing downward, so straight above the centre gives 90
			// and straight below gives 270; straight right leaves item at 0.
			if(relx>0){
				if(rely>0){
					item=Math.toDegrees(2*3.14159265358979323846-GameMenu.arctan(rely/relx));
				}else if(rely<0){
					item=-Math.toDegrees(GameMenu.arctan(rely/relx));
				}
			}else if(relx<0){
				if(rely>0){
					item=Math.toDegrees(3.14159265358979323846-GameMenu.arctan(rely/relx));
				}else if(rely<0){
					item=Math.toDegrees(3.14159265358979323846-GameMenu.arctan(rely/relx));
				}else{
					item=180;
				}
			}else{
				if(rely>0){
					item=270;
				}else if(rely<0){
					item=90;
				}
			}
			double angle=360/m_limit;
			double delta=angle/2;
			// For eight sectors, sector i covers (22.5 + 45i, 67.5 + 45i), so 90 gives sector 1.
			// Angles under 22.5 or over 337.5 give the last sector, and exact boundaries select
			// nothing.
			for(i=0;i<m_limit;i++){
				if(item>delta&&item<delta+angle){
					m_selected=i;
				}else if(item<angle/2){
					m_selected=m_limit-1;
				}
				delta+=angle;
			}
		}else if(tchAreas!=null){
			// The first active area containing the point wins, and its index is offset by m_limit.
			for(i=0;i<tchAreas.size();i++){
				area=(SellaNia.TouchArea)tchAreas.elementAt(i);
				if(area.active&&area.contains(x,y)){
					m_selected=i+m_limit;
					break;
				}
			}
		}
	}
}
