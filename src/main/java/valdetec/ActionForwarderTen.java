package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events from one component to ValdeTec.activateButtonPressed for this instance.
 */
final class ActionForwarderTen implements ActionListener {
    private ValdeTec magis;

    ActionForwarderTen(ValdeTec magis) {
        this.magis = magis;
    }

    public final void actionPerformed(ActionEvent e) {
        ValdeTec.activateButtonPressed(this.magis, e);
    }
}
