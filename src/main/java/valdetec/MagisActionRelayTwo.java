package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event unchanged to the owning window's inverseCheckChanged handler.
 */
final class MagisActionRelayTwo implements ActionListener {
    private ValdeTec magisX;
    MagisActionRelayTwo(ValdeTec magisX) {
        this.magisX = magisX;
    }
    @Override
    public final void actionPerformed(ActionEvent e) {
        ValdeTec.inverseCheckChanged(magisX, e);
    }
}
