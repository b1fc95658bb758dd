package valdetec;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

final class MagisKeyDispatcher implements KeyEventDispatcher {
    MagisKeyDispatcher(ValdeTec magis) {
        magisX = magis;
    }
    @Override
    public final boolean dispatchKeyEvent(KeyEvent e) {
        // Only key presses with Ctrl held are handled; each shortcut checks its button is enabled
        // first.
        if (e.getID() == KeyEvent.KEY_PRESSED) {
            if (e.isControlDown()) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_F: {
                        if (magisX.pauseButton.isEnabled()) {
                            // A null event is passed because the handlers are also called without
                            // a real button click.
                            magisX.pauseAction(null);
                            magisX.pauseButton.requestFocusInWindow();
                        }
                        break;
                    }
                    case KeyEvent.VK_S: {
                        if (magisX.fermataButton.isEnabled()) {
                            magisX.tL(null);
                            magisX.fermataButton.requestFocusInWindow();
                        }
                        break;
                    }
                    case KeyEvent.VK_D: {
                        // Unlike Ctrl+S, this does not move focus to the fermata button.
                        if (magisX.fermataButton.isEnabled()) magisX.fermataShortcutAction(null);
                        break;
                    }
                    case KeyEvent.VK_G: {
                        if (magisX.stopButton.isEnabled()) magisX.stopAction(null);
                        break;
                    }
                    case KeyEvent.VK_T: {
                        // Ctrl+T and Ctrl+R only move focus and work in any play state.
                        magisX.speedSlider.requestFocusInWindow();
                        break;
                    }
                    case KeyEvent.VK_R: {
                        magisX.reduceSlider.requestFocusInWindow();
                        break;
                    }
                    case KeyEvent.VK_A: {
                        if (magisX.playButton.isEnabled()) magisX.playAction(null);
                        break;
                    }
                }
            }
        }
        /* never consume the event */
        return false;
    }
    private ValdeTec magisX;
}
