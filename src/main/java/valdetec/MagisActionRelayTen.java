package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event unchanged to the owning window's playButtonPressed handler.
 */
final class MagisActionRelayTen implements ActionListener {
    private ValdeTec magisX;
    MagisActionRelayTen(ValdeTec magisX) {
        this.magisX = magisX;
    }
    @Override
    public final void actionPerformed(ActionEvent e) {
        ValdeTec.playButtonPressed(magisX, e);
    }
}
