package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event unchanged to the owning window's helpItemSelected handler.
 */
final class MagisActionRelayEight implements ActionListener {
    private ValdeTec magisX;
    MagisActionRelayEight(ValdeTec magisX) {
        this.magisX = magisX;
    }
    @Override
    public final void actionPerformed(ActionEvent e) {
        ValdeTec.helpItemSelected(magisX, e);
    }
}
