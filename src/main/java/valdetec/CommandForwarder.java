package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes each action command string to ValdeTec.runCommand for the owning window.
 */
final class CommandForwarder implements ActionListener {
    private ValdeTec magis;

    CommandForwarder(ValdeTec magis) {
        this.magis = magis;
    }

    public final void actionPerformed(ActionEvent e) {
        ValdeTec.runCommand(this.magis, e.getActionCommand());
    }
}
