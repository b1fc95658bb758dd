/*
 * Creates the main window from the stored launch arguments and shows it.
 */
package valdetec;

final class MagisLauncher implements Runnable {
    public final void run() {
        new ValdeTec(ValdeTec.launchArgs).setVisible(true);
    }
}
