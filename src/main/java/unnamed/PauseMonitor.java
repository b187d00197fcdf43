/*
 * Runs as a background loop while SDKMIDlet.a_2() returns true. When more than SDKMIDlet.a
 * milliseconds pass between checks, it adds the gap to a running total and sends the canvas
 * hideNotify and then showNotify.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class PauseMonitor extends Thread {

    private long lastTickTime = System.currentTimeMillis();
    private static long totalPausedTime = 0L;

    @Override
    public final void run() {
        Thread.currentThread().setPriority(10);
        while (SDKMIDlet.a_2()) {
            // Each check sleeps about 500 ms, so a larger gap means this thread did not run for
            // that long.
            if (System.currentTimeMillis() - lastTickTime > SDKMIDlet.a) {
                totalPausedTime += System.currentTimeMillis() - lastTickTime;
                GameCanvas.getInstance().hideNotify();
                try {
                    Thread.sleep(200L);
                } catch (Exception exception) {
                }
                GameCanvas.getInstance().showNotify();
            }
            // Resetting after the hide/show cycle keeps its 200 ms sleep out of the next gap.
            lastTickTime = System.currentTimeMillis();
            try {
                Thread.sleep(500L);
            } catch (Exception exception) {
            }
        }
    }
}
