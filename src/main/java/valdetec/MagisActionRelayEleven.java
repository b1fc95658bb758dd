package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event unchanged to the owning window's pauseButtonPressed handler.
 */
final class MagisActionRelayEleven implements ActionListener {
    private ValdeTec magisX;
    MagisActionRelayEleven(ValdeTec magisX) {
        this.magisX = magisX;
    }
    @Override
    public final void actionPerformed(ActionEvent e) {
        ValdeTec.pauseButtonPressed(magisX, e);
    }
}
