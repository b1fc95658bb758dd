package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes each action command string to ValdeTec.changeLanguage for the owning window.
 */
final class CommandForwarder implements ActionListener {
    private ValdeTec magis;

    CommandForwarder(ValdeTec magis) {
        this.magis = magis;
    }

    public final void actionPerformed(ActionEvent e) {
        ValdeTec.changeLanguage(this.magis, e.getActionCommand());
    }
}
