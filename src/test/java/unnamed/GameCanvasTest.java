/*
 * Sends key events to GameCanvas on the emulated device and checks its key bit masks: a held bit
 * clears on release, and a pressed bit is latched apart from it. clearKeys(1) drops only the
 * pressed latch, while clearKeys(0) also drops the held state.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.Test;

class GameCanvasTest
{
	@Test
	void keyState() throws Exception
	{
		// The emulated device has to be up before GameCanvas.getInstance is called.
		Emulator.start();
		GameCanvas canvas = GameCanvas.getInstance();
		GameCanvas.clearKeys(0);

		canvas.keyPressed(Canvas.KEY_NUM2);
		assertTrue(GameCanvas.isKeyHeld(0x200));
		assertTrue(GameCanvas.wasPressed(0x200));
		assertFalse(GameCanvas.isKeyHeld(0x400));
		canvas.keyReleased(Canvas.KEY_NUM2);
		assertFalse(GameCanvas.isKeyHeld(0x200));

		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		canvas.keyPressed(-6);
		assertTrue(GameCanvas.isKeyHeld(1));
		assertTrue(GameCanvas.isKeyHeld(32));
		GameCanvas.clearKeys(1);
		// 0xFFFFF covers every key bit used here, so false means no pressed latch is left.
		assertFalse(GameCanvas.wasPressed(0xFFFFF));
		assertTrue(GameCanvas.isKeyHeld(1));
		GameCanvas.clearKeys(0);
		assertFalse(GameCanvas.isKeyHeld(0xFFFFF));
	}
}
