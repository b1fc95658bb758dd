package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events from one component to ValdeTec.limitNameFieldEntered for this instance.
 */
final class ActionForwarderSix implements ActionListener {
    private ValdeTec magis;

    ActionForwarderSix(ValdeTec magis) {
        this.magis = magis;
    }

    public final void actionPerformed(ActionEvent e) {
        ValdeTec.limitNameFieldEntered(this.magis, e);
    }
}
