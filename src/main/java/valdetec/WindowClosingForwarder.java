package valdetec;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Only window-closing events are forwarded, to ValdeTec.formWindowClosing; other window events are
 * ignored.
 */
final class WindowClosingForwarder extends WindowAdapter {
    private ValdeTec magis;

    WindowClosingForwarder(ValdeTec magis) {
        super();
        this.magis = magis;
    }

    @Override
    public final void windowClosing(WindowEvent e) {
        ValdeTec.formWindowClosing(this.magis, e);
    }
}
