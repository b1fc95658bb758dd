package valdetec;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards change events from one component to ValdeTec.startBarSpinnerChanged for this instance.
 */
final class ChangeForwarderOne implements ChangeListener {
    private ValdeTec magis;

    ChangeForwarderOne(ValdeTec magis) {
        this.magis = magis;
    }

    public final void stateChanged(ChangeEvent e) {
        ValdeTec.startBarSpinnerChanged(this.magis, e);
    }
}
