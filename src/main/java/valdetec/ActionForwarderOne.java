package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events from one component to ValdeTec.fermataNextButtonPressed for this instance.
 */
final class ActionForwarderOne implements ActionListener {
    private ValdeTec magis;

    ActionForwarderOne(ValdeTec magis) {
        this.magis = magis;
    }

    public final void actionPerformed(ActionEvent e) {
        ValdeTec.fermataNextButtonPressed(this.magis, e);
    }
}
