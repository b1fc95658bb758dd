package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event unchanged to the owning window's openItemSelected handler.
 */
final class MagisActionRelayFive implements ActionListener {
    private ValdeTec magisX;
    MagisActionRelayFive(ValdeTec magisX) {
        this.magisX = magisX;
    }
    @Override
    public final void actionPerformed(ActionEvent e) {
        ValdeTec.openItemSelected(magisX, e);
    }
}
