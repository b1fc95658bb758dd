/*
 * Global keyboard shortcuts for the main window. On each key press with Control held, a letter is
 * mapped to a button handler or to a focus change. A handler is called only while its button is
 * enabled, so a shortcut obeys the same rules as a click. Handlers receive a null event in place
 * of an ActionEvent.
 */
package valdetec;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

final class MagisKeyDispatcher implements KeyEventDispatcher {
    MagisKeyDispatcher(ValdeTec magis) {
        magisX = magis;
    }
    @Override
    public final boolean dispatchKeyEvent(KeyEvent e) {
        // Only KEY_PRESSED is handled, so the KEY_TYPED and KEY_RELEASED events of the same
        // keystroke cause no second call.
        if (e.getID() == KeyEvent.KEY_PRESSED) {
            if (e.isControlDown()) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_F: {
                        // Ctrl+F and Ctrl+S also move focus to the button they pressed; Ctrl+D,
                        // Ctrl+G and Ctrl+A leave focus where the handler puts it.
                        if (magisX.pauseButton.isEnabled()) {
                            ValdeTec.pauseButtonPressed(magisX, null);
                            magisX.pauseButton.requestFocusInWindow();
                        }
                        break;
                    }
                    case KeyEvent.VK_S: {
                        if (magisX.fermataButton.isEnabled()) {
                            ValdeTec.fermataButtonPressed(magisX, null);
                            magisX.fermataButton.requestFocusInWindow();
                        }
                        break;
                    }
                    case KeyEvent.VK_D: {
                        if (magisX.fermataNextButton.isEnabled()) ValdeTec.fermataNextButtonPressed(magisX, null);
                        break;
                    }
                    case KeyEvent.VK_G: {
                        if (magisX.stopButton.isEnabled()) ValdeTec.stopButtonPressed(magisX, null);
                        break;
                    }
                    // Ctrl+T and Ctrl+R only move keyboard focus to the speed and reduce sliders,
                    // where the arrow keys can then change their values.
                    case KeyEvent.VK_T: {
                        magisX.speedSlider.requestFocusInWindow();
                        break;
                    }
                    case KeyEvent.VK_R: {
                        magisX.reduceSlider.requestFocusInWindow();
                        break;
                    }
                    case KeyEvent.VK_A: {
                        if (magisX.playButton.isEnabled()) ValdeTec.playButtonPressed(magisX, null);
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
