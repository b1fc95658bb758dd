package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event unchanged to the owning window's fermataButtonPressed handler.
 */
final class MagisActionRelayThirteen implements ActionListener {
    private ValdeTec magisX;
    MagisActionRelayThirteen(ValdeTec magisX) {
        this.magisX = magisX;
    }
    @Override
    public final void actionPerformed(ActionEvent e) {
        ValdeTec.fermataButtonPressed(magisX, e);
    }
}
