package valdetec;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards change events from one component to ValdeTec.loopEndSpinnerChanged for this instance.
 */
final class ChangeForwarderTwo implements ChangeListener {
    private ValdeTec magis;

    ChangeForwarderTwo(ValdeTec magis) {
        this.magis = magis;
    }

    public final void stateChanged(ChangeEvent e) {
        ValdeTec.loopEndSpinnerChanged(this.magis, e);
    }
}
