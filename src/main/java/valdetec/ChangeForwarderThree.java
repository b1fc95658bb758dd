package valdetec;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards change events from one component to ValdeTec.reduceSliderChanged for this instance.
 */
final class ChangeForwarderThree implements ChangeListener {
    private ValdeTec magis;

    ChangeForwarderThree(ValdeTec magis) {
        this.magis = magis;
    }

    public final void stateChanged(ChangeEvent e) {
        ValdeTec.reduceSliderChanged(this.magis, e);
    }
}
