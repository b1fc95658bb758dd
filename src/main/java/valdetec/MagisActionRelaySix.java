package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event unchanged to the owning window's quitItemSelected handler.
 */
final class MagisActionRelaySix implements ActionListener {
    private ValdeTec magisX;
    MagisActionRelaySix(ValdeTec magisX) {
        this.magisX = magisX;
    }
    @Override
    public final void actionPerformed(ActionEvent e) {
        ValdeTec.quitItemSelected(magisX, e);
    }
}
