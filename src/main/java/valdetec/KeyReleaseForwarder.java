package valdetec;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Only key releases are forwarded, to ValdeTec.limitNameFieldKeyReleased; presses and typed keys are
 * ignored.
 */
final class KeyReleaseForwarder extends KeyAdapter {
    private ValdeTec magis;

    KeyReleaseForwarder(ValdeTec magis) {
        super();
        this.magis = magis;
    }

    @Override
    public final void keyReleased(KeyEvent e) {
        ValdeTec.limitNameFieldKeyReleased(this.magis, e);
    }
}
