/*
 * When the window's play state is 3, it sets the state to 2, refreshes the state display and
 * buttons, and focuses the fermata-next button.
 */
package valdetec;

public final class MagisFermataTask implements Runnable {
    public MagisFermataTask(ValdeTec magis) {
        magisX = magis;
    }
    @Override
    public final void run() {
        if (magisX.playState == 3) {
            magisX.playState = 2;
            magisX.showPlayState();
            magisX.updateButtons();
            magisX.fermataNextButton.requestFocusInWindow();
        }
    }
    private ValdeTec magisX;
}
