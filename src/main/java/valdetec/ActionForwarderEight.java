package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events from one component to ValdeTec.changeButtonPressed for this instance.
 */
final class ActionForwarderEight implements ActionListener {
    private ValdeTec magis;

    ActionForwarderEight(ValdeTec magis) {
        this.magis = magis;
    }

    public final void actionPerformed(ActionEvent e) {
        ValdeTec.changeButtonPressed(this.magis, e);
    }
}
