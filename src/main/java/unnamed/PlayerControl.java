/*
 * Declares the controls of a media element shown on screen: playback (reset, pause, stop, seek,
 * release), volume, a Canvas listener, and its size and position.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public interface PlayerControl
{
   public void reset();
   public void pause();
   public void stop();
   public void seek(long time);
   public void setListener(Canvas listener);
   public void release();
   public void setVolume(int volume);
   public void setSize(int width, int height);
   public void setPosition(int x, int y);
   public void moveBy(int dX, int dY);
}
