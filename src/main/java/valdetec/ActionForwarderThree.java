package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events from one component to ValdeTec.quitButtonPressed for this instance.
 */
final class ActionForwarderThree implements ActionListener {
    private ValdeTec magis;

    ActionForwarderThree(ValdeTec magis) {
        this.magis = magis;
    }

    public final void actionPerformed(ActionEvent e) {
        ValdeTec.quitButtonPressed(this.magis, e);
    }
}
