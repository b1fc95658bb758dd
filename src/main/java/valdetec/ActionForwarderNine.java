package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events from one component to ValdeTec.limitsComboChanged for this instance.
 */
final class ActionForwarderNine implements ActionListener {
    private ValdeTec magis;

    ActionForwarderNine(ValdeTec magis) {
        this.magis = magis;
    }

    public final void actionPerformed(ActionEvent e) {
        ValdeTec.limitsComboChanged(this.magis, e);
    }
}
