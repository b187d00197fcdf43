/*
 * Thin drawing layer over an LCDUI Graphics: each method forwards to the matching Graphics call,
 * unwraps images from ImageHolder and casts Object pixel arrays to int arrays. setGraphics must
 * run before any drawing, because graphics starts unset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Painter
{	
	Graphics graphics;
	
	public final void setGraphics(Object graphicsObj)
	{
		this.graphics = (Graphics)graphicsObj;
	}
	
	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		this.graphics.drawLine(x1, y1, x2, y2);
	}
	
	public final void drawRegion(ImageHolder imageObj, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor)
	{
		this.graphics.drawRegion(imageObj.image, xSrc, ySrc, width, height, transform, xDest, yDest, anchor);
	}
	
	public final void drawRgb(Object pixelsArray, int stride, int x, int y, int width, int height, boolean hasAlpha)
	{
		// Pixels are read from offset 0 of the array, and stride is the count of ints between
		// rows.
		this.graphics.drawRGB((int[])pixelsArray, 0, stride, x, y, width, height, hasAlpha);
	}
	
	/**
	 * Fills an 8-pixel circle whose bounding box has its top-left corner at x, y, so the circle is
	 * not centred on that point.
	 */
	public final void drawDot(int x, int y)
	{
		this.graphics.fillArc(x, y, 8, 8, 0, 360);
	}
	
    public final void fillRect(int x, int y, int width, int height)
    {
    	this.graphics.fillRect(x, y, width, height);
    }

    public final void drawRect(int x, int y, int width, int height)
    {
    	this.graphics.drawRect(x, y, width, height);
    }
    
    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
    	this.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
    
    public final void setClip(int x, int y, int width, int height)
    {
    	this.graphics.setClip(x, y, width, height);
    }
    
    public final void setColor(int color)
    {
    	this.graphics.setColor(color);
    }
    
    public final void drawImage(ImageHolder imageObj, int x, int y, int anchor)
    {
    	this.graphics.drawImage(imageObj.image, x, y, anchor);
    }

    /**
     * Package-private; ImageHolder.getGraphics creates a Painter and binds it to its image's
     * Graphics.
     */
    Painter()
    {
    }
}
