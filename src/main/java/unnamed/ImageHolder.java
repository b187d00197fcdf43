/*
 * Wraps an LCDUI Image so callers can draw into it through a Painter and read its pixels back as
 * ARGB ints.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageHolder
{	
	public Image image;
	
	public final void setImage(Object image)
	{
		this.image = (Image)image;
	}
	
	public final Painter getGraphics()
	{
		Painter g = new Painter();
		g.setGraphics(this.image.getGraphics());
		return g;
	}
	
	/**
	 * Copies the w by h region at x, y into pixelsArray from offset 0 and returns that same array.
	 */
	public final Object getPixels(Object pixelsArray, int stride, int x, int y, int w, int h)
	{		
		this.image.getRGB((int[])pixelsArray, 0, stride, x, y, w, h);
		return pixelsArray;
	}
	
	public ImageHolder()
	{
	}
}
