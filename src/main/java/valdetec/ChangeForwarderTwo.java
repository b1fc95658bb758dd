package valdetec;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards change events from one component to ValdeTec.onChangeTwo for this instance.
 */
final class ChangeForwarderTwo implements ChangeListener {
    private ValdeTec magis;

    ChangeForwarderTwo(ValdeTec magis) {
        this.magis = magis;
    }

    public final void stateChanged(ChangeEvent e) {
        ValdeTec.onChangeTwo(this.magis, e);
    }
}
