package valdetec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event unchanged to the owning window's amplifyItemChanged handler.
 */
final class MagisActionRelaySeven implements ActionListener {
    private ValdeTec magisX;
    MagisActionRelaySeven(ValdeTec magisX) {
        this.magisX = magisX;
    }
    @Override
    public final void actionPerformed(ActionEvent e) {
        ValdeTec.amplifyItemChanged(magisX, e);
    }
}
