/*
 * Runs a loop with no exit that calls the player's processEvents with a time 5 ms ahead of its
 * clock, pacing passes about 10 ms apart.
 */
package valdetec;

final class TickThread extends Thread {
    private SequencePlayer target;

    TickThread(SequencePlayer player) {
        super();
        target = player;
    }

    @Override
    public final void run() {
        long currentTimeMillis = System.currentTimeMillis();
        while (true) {
            target.processEvents(currentTimeMillis + 5L);
            long elapsed;
            // A pass under 6 ms sleeps out the rest of 10 ms (2 ms elapsed sleeps 8); slower
            // passes skip sleeping and advance the clock by the elapsed time.
            if ((elapsed = System.currentTimeMillis() - currentTimeMillis) < 6L) {
                try {
                    sleep(10L - elapsed);
                } catch (InterruptedException e) {
                }

                currentTimeMillis = System.currentTimeMillis();
            } else {
                currentTimeMillis += elapsed;
            }
        }
    }
}
