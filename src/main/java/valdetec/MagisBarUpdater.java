/*
 * Hands the volatile bar number over to the window's current bar, then refreshes the bar field.
 */
package valdetec;

public final class MagisBarUpdater implements Runnable {
    public MagisBarUpdater(ValdeTec magis) {
        magisX = magis;
    }
    @Override
    public final void run() {
        magisX.currentBar = bar;
        ValdeTec.refreshBarField(magisX, false);
    }

    volatile int bar;
    private ValdeTec magisX;
}
