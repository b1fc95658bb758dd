package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events from one component to ValdeTec.trackComboChanged for this instance.
 */
final class ActionForwarderTwo implements ActionListener {
    private ValdeTec magis;

    ActionForwarderTwo(ValdeTec magis) {
        this.magis = magis;
    }

    public final void actionPerformed(ActionEvent e) {
        ValdeTec.trackComboChanged(this.magis, e);
    }
}
