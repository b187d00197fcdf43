/*
 * Audio player base class whose single shared instance is a DefaultMediaPlayer. It loads track
 * bytes through a ResourceLoader, caches them by index and leaves decoding and playback to the
 * hooks decode, isBusy, onPlay and onStop, which do nothing here. play drops a request while
 * disabled, while busy and suspended, or within the set delay of the last start; otherwise it
 * calls onStop for the current track, loads the new one and calls onPlay.
 */
package unnamed;

import java.util.Vector;

public class MediaPlayer
{
   private static int defaultVolume = 100;
   /**
    * Built once, when the class is loaded.
    */
   private static final MediaPlayer INSTANCE = new DefaultMediaPlayer();

   public static final MediaPlayer getInstance()
   {
      return INSTANCE;
   }

   // Attributes
   // 1 while suspended, 0 otherwise
   private int paused; 
   protected int currentIndex, loopCount;
   protected int volume;
   protected boolean active;
   protected Object currentData;
   private boolean enabled;
   private int delay;
   private long lastPlay;
   
   public final void suspend()
   {	
	   paused = 1;
   }
   
   public final void stopLooping()
   {
	   loopCount = -1;
   }

   /**
    * Makes the player ready: not suspended, no track current.
    */
   public final void init()
   {
      this.paused = 0;
      this.currentIndex = -1;
   }

   /**
    * A play asked for within ms of the last one that started is dropped.
    */
   public final void setDelay(int ms)
   {
      this.delay = ms;
   }

   /**
    * The loop count of the next plays: 1 plays once, -1 loops until stopped.
    */
   public final void setLoopCount(int count)
   {
      this.loopCount = count;
   }
   
   public void setVolume(int percent)
   {
      // Multiplies before dividing so integer division loses less; with the default of 100 and
      // percent 50 the volume becomes 100 * 50 / 100 = 50.
      this.volume= 
	 MediaPlayer.defaultVolume * percent/100;
   }
   
   public void loadTrack(int index)
   {
      if(this.currentIndex == index)
      {
	 return;
      }

      byte [] audioBytes;
      // indexCache and dataCache only ever grow together, so an index's position in indexCache is
      // its bytes' position in dataCache; setSource must be called before a track that is not
      // cached is loaded.
      if(this.indexCache.contains(new Integer(index)))
      {
	 audioBytes = (byte [])this.dataCache.elementAt(this.indexCache.indexOf(new Integer(index)));
      }
      else
      {
	 byte [] readBytes = this.source.loadBytes(index);
	 this.dataCache.addElement(readBytes);
	 this.indexCache.addElement(new Integer(index));
	 audioBytes = readBytes;
      }
      // Subclasses read the decoded result through getCurrentData.
      this.currentData = this.decode(audioBytes);
   }

   public final void play(int index)
   {
      // The paused flag only blocks a play while isBusy reports true, and the base isBusy never
      // does.
      if(!this.enabled || (this.isBusy() && this.paused == 1))
      {
	 return;
      }
      long now = System.currentTimeMillis();
      // For example, with a delay of 500, a play 300 ms after the last start is dropped and
      // lastPlay keeps its old value.
      if(now - this.lastPlay < this.delay)
      {
	 return;
      }
      this.lastPlay = now;
      
      // onStop receives the current index, which is -1 while no track is current.
      onStop(this.currentIndex);
      this.loadTrack(index);
      this.onPlay(index);
   }

   public final void stop()
   {
      if(this.currentIndex == -1)
      {
	 return;
      }
      
      onStop(this.currentIndex);
   }

   public void onLoaded(int index)
   {
   }

   protected MediaPlayer() 
   {
      this.volume = MediaPlayer.defaultVolume;
      this.active = false;
      this.currentIndex = -1;
      this.loopCount = 1;
      this.paused = 0;
      this.enabled = true;
      new Vector();
      this.source = null;
      this.dataCache = new Vector();
      this.indexCache = new Vector();
   }

   protected Object decode(byte [] rawData) 
   {
      return null;
   }

   protected boolean isBusy() 
   {
      return false;
   }

   protected void onPlay(int index) { }

   protected final Object getCurrentData() { return this.currentData; }

   protected void onStop(int index) { }
   
   private Vector dataCache;
   private Vector indexCache;
   private ResourceLoader source;
   
   public final void setEnabled(boolean enabled)
   {
	   this.enabled = enabled;
	   
	   // Disabling also stops the current track through stop.
	   if(!this.enabled)
	   {
		   this.stop();
	   }
   }
   
   public final boolean isEnabled()
   {
	   return this.enabled;
   }
   
   public final void setSource(ResourceLoader source)
   {
	   this.source = source;
   }
}
