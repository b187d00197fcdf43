package unnamed;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * MediaPlayer on MMAPI: each decoded track is a prefetched MMAPI player. The content type comes
 * from the first bytes (MIDI, WAV, AMR, otherwise MP3). Every MMAPI failure is swallowed, so a
 * machine without sound runs silent.
 */
final class DefaultMediaPlayer extends MediaPlayer
{
	// The previous track's player is closed once the next one is decoded.
	protected Object decode(byte[] rawData)
	{
		// The old player is closed before the new one is created, even if creating it then fails.
		close((javax.microedition.media.Player) getCurrentData());
		try
		{
			javax.microedition.media.Player p = Manager.createPlayer(new ByteArrayInputStream(rawData), typeOf(rawData));
			// A track that fails to create or prefetch becomes null, and plays silent.
			p.prefetch();
			return p;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static String typeOf(byte[] data)
	{
		if (startsWith(data, "MThd"))
		{
			return "audio/midi";
		}
		if (startsWith(data, "RIFF"))
		{
			return "audio/x-wav";
		}
		if (startsWith(data, "#!AMR"))
		{
			return "audio/amr";
		}
		// Any data not matching the three headers above is taken to be MP3.
		return "audio/mpeg";
	}

	private static boolean startsWith(byte[] data, String magic)
	{
		for (int i = 0; i < magic.length(); i++)
		{
			// Data shorter than the header does not match.
			if (i >= data.length || data[i] != magic.charAt(i))
			{
				return false;
			}
		}
		return true;
	}

	private static void close(javax.microedition.media.Player p)
	{
		if (p == null)
		{
			return;
		}
		try
		{
			p.close();
		}
		catch (Exception e)
		{
		}
	}

	protected boolean isBusy()
	{
		javax.microedition.media.Player p = (javax.microedition.media.Player) getCurrentData();
		// Only a started player counts as busy; a prefetched or finished one does not.
		return p != null && p.getState() == javax.microedition.media.Player.STARTED;
	}

	protected void onPlay(int index)
	{
		// Set even when the track has no player.
		this.currentIndex = index;
		javax.microedition.media.Player p = (javax.microedition.media.Player) getCurrentData();
		if (p == null)
		{
			return;
		}
		try
		{
			// Must come before start: MMAPI rejects setLoopCount on a started player.
			p.setLoopCount(this.loopCount);
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			if (vc != null)
			{
				// VolumeControl levels run from 0 to 100.
				vc.setLevel(this.volume);
			}
			p.start();
		}
		catch (Exception e)
		{
		}
	}

	// Stops and rewinds the current track, so that it can be played again.
	protected void onStop(int index)
	{
		javax.microedition.media.Player p = (javax.microedition.media.Player) getCurrentData();
		if (p == null)
		{
			return;
		}
		try
		{
			p.stop();
			// Rewinding to 0 makes the next start play from the beginning.
			p.setMediaTime(0);
		}
		catch (Exception e)
		{
		}
	}
}
