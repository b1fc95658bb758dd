package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event unchanged to the owning window's hundredButtonPressed handler.
 */
final class MagisActionRelayNine implements ActionListener {
    private ValdeTec magisX;
    MagisActionRelayNine(ValdeTec magisX) {
        this.magisX = magisX;
    }
    @Override
    public final void actionPerformed(ActionEvent e) {
        ValdeTec.hundredButtonPressed(magisX, e);
    }
}
