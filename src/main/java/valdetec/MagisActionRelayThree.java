package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event unchanged to the owning window's soloCheckChanged handler.
 */
final class MagisActionRelayThree implements ActionListener {
    private ValdeTec magisX;
    MagisActionRelayThree(ValdeTec magisX) {
        this.magisX = magisX;
    }
    @Override
    public final void actionPerformed(ActionEvent e) {
        ValdeTec.soloCheckChanged(magisX, e);
    }
}
