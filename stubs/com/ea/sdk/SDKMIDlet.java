/*
 * Stand-in for the maker's SDK base MIDlet, which can't be had. Written from its callers only:
 * PauseMonitor reads the suspension threshold `a` and the running flag `a_2()`, MenuScreen reads
 * an application property through `a(String)`, and the exit screen quits through `c()`.
 */
package com.ea.sdk;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class SDKMIDlet extends MIDlet
{
	// A gap in ms between two wake-ups of the pause monitor (which sleeps 500 ms) above which the
	// application is taken to have been suspended.
	public static long a = 1500;

	private static SDKMIDlet instance;
	private static boolean running;

	protected SDKMIDlet()
	{
		instance = this;
	}

	protected void startApp() throws MIDletStateChangeException
	{
		running = true;
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		running = false;
	}

	// True from the start of the application until it quits.
	public static boolean a_2()
	{
		return running;
	}

	// The application property named by key, or "" when there is none.
	public static String a(String key)
	{
		String value = instance == null ? null : instance.getAppProperty(key);
		return value == null ? "" : value;
	}

	// Quits the application.
	public static void c()
	{
		try
		{
			instance.destroyApp(true);
		}
		catch (MIDletStateChangeException e)
		{
		}
		instance.notifyDestroyed();
	}
}
