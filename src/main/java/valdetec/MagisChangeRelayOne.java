package valdetec;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards every change event unchanged to the owning window's speedSliderChanged handler.
 */
final class MagisChangeRelayOne implements ChangeListener {
    private ValdeTec magisX;
    MagisChangeRelayOne(ValdeTec magisX) {
        this.magisX = magisX;
    }
    @Override
    public final void stateChanged(ChangeEvent e) {
        ValdeTec.speedSliderChanged(magisX, e);
    }
}
