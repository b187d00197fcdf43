package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's default device with an in-memory record store, as its Headless launcher
 * does, so that Canvas, Image and RecordStore work in tests.
 */
final class Emulator
{
	private static boolean started;

	static synchronized void start() throws Exception
	{
		// Setup runs once per JVM, so every test class may call start.
		if (started)
		{
			return;
		}
		// Set before any AWT class loads, so no display is needed.
		System.setProperty("java.awt.headless", "true");
		// The Common built by Headless sits in its private field "emulator", reached by
		// reflection.
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common common = (Common) field.get(new Headless());
		List<String> params = new ArrayList<>(List.of("--rms", "memory"));
		common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		started = true;
	}
}
