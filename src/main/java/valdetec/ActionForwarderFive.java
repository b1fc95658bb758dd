package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events from one component to ValdeTec.thirtyButtonPressed for this instance.
 */
final class ActionForwarderFive implements ActionListener {
    private ValdeTec magis;

    ActionForwarderFive(ValdeTec magis) {
        this.magis = magis;
    }

    public final void actionPerformed(ActionEvent e) {
        ValdeTec.thirtyButtonPressed(this.magis, e);
    }
}
