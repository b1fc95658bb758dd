package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event unchanged to the owning window's stopButtonPressed handler.
 */
final class MagisActionRelayTwelve implements ActionListener {
    private ValdeTec magisX;
    MagisActionRelayTwelve(ValdeTec magisX) {
        this.magisX = magisX;
    }
    @Override
    public final void actionPerformed(ActionEvent e) {
        ValdeTec.stopButtonPressed(magisX, e);
    }
}
