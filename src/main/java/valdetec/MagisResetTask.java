/*
 * Resets the window: current bar -1 with a full bar-field refresh, play state 0, updated buttons,
 * and focus on the play button.
 */
package valdetec;

public final class MagisResetTask implements Runnable {
    public MagisResetTask(ValdeTec magis) {
        magisX = magis;
    }
    @Override
    public final void run() {
        magisX.currentBar = -1;
        ValdeTec.refreshBarField(magisX, true);
        magisX.playState = 0;
        magisX.showPlayState();
        magisX.updateButtons();
        magisX.playButton.requestFocusInWindow();
    }
    private ValdeTec magisX;
}
