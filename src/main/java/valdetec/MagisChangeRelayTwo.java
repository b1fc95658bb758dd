package valdetec;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards every change event unchanged to the owning window's transposeSpinnerChanged handler.
 */
final class MagisChangeRelayTwo implements ChangeListener {
    private ValdeTec magisX;
    MagisChangeRelayTwo(ValdeTec magisX) {
        this.magisX = magisX;
    }
    @Override
    public final void stateChanged(ChangeEvent e) {
        ValdeTec.transposeSpinnerChanged(magisX, e);
    }
}
