/*
 * Runnable that, when run, passes the dropped file to the main window's loadMidi.
 */
package valdetec;

import java.io.File;

final class FileOpenTask implements Runnable {
	private File file;
	private FileDropHandler handler;

	public FileOpenTask(FileDropHandler fdh, File f) {
		handler = fdh;
		file = f;
	}

	public final void run() {
		handler.mainWindow.loadMidi(file);
	}
}
