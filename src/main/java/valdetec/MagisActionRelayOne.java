package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event unchanged to the owning window's deleteButtonPressed handler.
 */
final class MagisActionRelayOne implements ActionListener {
    private ValdeTec magisX;
    MagisActionRelayOne(ValdeTec magisX) {
        this.magisX = magisX;
    }
    @Override
    public final void actionPerformed(ActionEvent e) {
        ValdeTec.deleteButtonPressed(magisX, e);
    }
}
