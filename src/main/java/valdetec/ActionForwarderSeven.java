package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events from one component to ValdeTec.newButtonPressed for this instance.
 */
final class ActionForwarderSeven implements ActionListener {
    private ValdeTec magis;

    ActionForwarderSeven(ValdeTec magis) {
        this.magis = magis;
    }

    public final void actionPerformed(ActionEvent e) {
        ValdeTec.newButtonPressed(this.magis, e);
    }
}
