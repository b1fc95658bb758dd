package valdetec;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards every change event unchanged to the owning window's rS handler.
 */
final class MagisChangeRelayOne implements ChangeListener {
    private ValdeTec magisX;
    MagisChangeRelayOne(ValdeTec magisX) {
        this.magisX = magisX;
    }
    @Override
    public final void stateChanged(ChangeEvent e) {
        magisX.rS(e);
    }
}
