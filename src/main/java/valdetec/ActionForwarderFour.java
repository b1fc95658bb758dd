package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events from one component to ValdeTec.loopCheckChanged for this instance.
 */
final class ActionForwarderFour implements ActionListener {
    private ValdeTec magis;

    ActionForwarderFour(ValdeTec magis) {
        this.magis = magis;
    }

    public final void actionPerformed(ActionEvent e) {
        ValdeTec.loopCheckChanged(this.magis, e);
    }
}
