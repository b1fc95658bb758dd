package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event unchanged to the owning window's voiceComboChanged handler.
 */
final class MagisActionRelayFour implements ActionListener {
    private ValdeTec magisX;
    MagisActionRelayFour(ValdeTec magisX) {
        this.magisX = magisX;
    }
    @Override
    public final void actionPerformed(ActionEvent e) {
        ValdeTec.voiceComboChanged(magisX, e);
    }
}
