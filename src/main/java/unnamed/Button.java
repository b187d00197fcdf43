package unnamed;

/**
 * One animation playing on a sheet of Player.layers. update is one tick; each frame of the
 * animation lasts the ticks its sheet gives it. Positions passed to the draw methods are world
 * pixels, from which the camera is taken, except inside NavGrid.pushScale, where the screen
 * overlays (panels, menus) draw at screen pixels. The painter argument is the one the caller
 * draws on: the sheet draws through the target bound to NavGrid.
 */
public class Button
{
	// Index of the sheet in Player.layers.
	public int sheet;
	// The animation playing.
	public int current;
	// Position in the animation; drawStatic draws it as a frame of the sheet.
	public int frame;
	// Ticks since the animation started.
	public int elapsed;
	// 0x800: play once and keep the last frame; without it the animation loops.
	public int flags;

	public void setAnimation(int anim)
	{
		current = anim;
		frame = 0;
		elapsed = 0;
	}

	// Goes to position f of the animation, as if it had played up to there.
	public void restoreFrame(int f)
	{
		NavGrid grid = Player.layers[sheet];
		frame = f;
		elapsed = 0;
		for (int i = 0; i < f; i++)
		{
			// & 255 reads each frame time as 0 to 255 ticks. With times 3 and 4 and f 2, elapsed
			// becomes 7.
			elapsed += grid.frameTimes[grid.frameOffsets[current] + i] & 255;
		}
	}

	public int getFrameCount()
	{
		NavGrid grid = Player.layers[sheet];
		// An animation's frames run from frameOffsets[anim] to frameOffsets[anim + 1], so the
		// table needs one entry past the last animation.
		return grid.frameOffsets[current + 1] - grid.frameOffsets[current];
	}

	// Ticks the whole animation lasts.
	public int totalTime()
	{
		NavGrid grid = Player.layers[sheet];
		int total = 0;
		for (int i = grid.frameOffsets[current]; i < grid.frameOffsets[current + 1]; i++)
		{
			total += grid.frameTimes[i] & 255;
		}
		return total;
	}

	// True once the last frame has had its ticks; a looping animation is so for the one tick
	// before it starts again.
	public boolean isFinished()
	{
		return elapsed >= totalTime();
	}

	public void update()
	{
		if (isFinished())
		{
			if ((flags & 0x800) != 0)
			{
				// A play-once animation stays on its last frame, and elapsed stops growing.
				return;
			}
			// A loop starts over at elapsed 0 instead of counting this tick.
			elapsed = 0;
		}
		else
		{
			elapsed++;
		}
		NavGrid grid = Player.layers[sheet];
		int start = grid.frameOffsets[current];
		int count = grid.frameOffsets[current + 1] - start;
		int t = elapsed;
		// Finds the frame that elapsed falls in, holding the last one. With times 3, 3 and 4,
		// elapsed 5 gives frame 1 and elapsed 10 gives frame 2.
		for (frame = 0; frame < count - 1 && t >= (grid.frameTimes[start + frame] & 255); frame++)
		{
			t -= grid.frameTimes[start + frame] & 255;
		}
	}

	public void draw(Painter g, int x, int y)
	{
		draw(g, current, frame, x, y);
	}

	// Draws position f of animation anim, whatever is playing.
	public void draw(Painter g, int anim, int f, int x, int y)
	{
		NavGrid grid = Player.layers[sheet];
		// frameData maps a position in the animation to a frame of the sheet. drawStatic skips
		// this mapping and uses frame as the sheet frame.
		drawFrame(g, grid.frameData[grid.frameOffsets[anim] + f], x, y);
	}

	public void drawStatic(Painter g, int x, int y)
	{
		drawFrame(g, frame, x, y);
	}

	// Draws frame f of the sheet.
	public void drawFrame(Painter g, int f, int x, int y)
	{
		// Depth 0 means outside NavGrid.pushScale, where positions are world pixels.
		if (NavGrid.depth == 0)
		{
			x -= Camera.tileX;
			y -= Camera.tileY;
		}
		Player.layers[sheet].drawFrame(f, x, y, 0);
	}
}
