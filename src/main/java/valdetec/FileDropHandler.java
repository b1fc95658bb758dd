package valdetec;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/** Class to drag and drop files onto program */
public final class FileDropHandler extends TransferHandler {
	ValdeTec mainWindow;

	public FileDropHandler(ValdeTec mw) {
		mainWindow = mw;
	}

	public final boolean importData(JComponent comp, Transferable t) {
		File f = null;
		try {
			List objs = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
			// Only the first dropped file is used.
			f = (File) objs.get(0);
		} catch (UnsupportedFlavorException ufe) {
			// Second chance: the data may be a path or file:// URL given as text.
			try {
				DataFlavor[] flavors = t.getTransferDataFlavors();
				for (DataFlavor flavor : flavors) {
					if (flavor.isRepresentationClassCharBuffer()) {
						CharBuffer buff = (CharBuffer) t.getTransferData(flavor);
						// Text longer than 2000 characters is refused rather than parsed.
						if (buff.length() > 2000) return false;
						StringBuilder sb = new StringBuilder();
						try {
							while (true) {
								char ch = buff.get();
								switch (ch) {
									// The loop ends at the first newline, carriage return or tab,
									// or when get() runs past the end of the buffer; both throw
									// into the empty catch.
									case '\n', '\r', '\t' -> throw new Exception("");
									default -> sb.append(ch);
								}
							}
						} catch (Throwable ignore) { }
						String fn = sb.toString().trim();
						// A file:// URL has its percent-escapes decoded; a "+" stays as it is.
						if (fn.startsWith("file://"))
							fn = URLDecoder.decode(fn.substring(7).replace("+", "%2B"), StandardCharsets.UTF_8);
						// With several text flavors, each is parsed and the last one wins.
						f = new File(fn);
					}
				}
			} catch (Throwable ignore) {
				return false;
			}
		} catch (Throwable ignore) {
			return false;
		}
		// f is still null when no flavor yielded a path, so the drop fails.
		if (f == null || !f.exists()) return false;
		
		// The file is loaded later on the event thread, after importData has returned.
		SwingUtilities.invokeLater(new FileOpenTask(this, f));
		return true;
	}

	public final boolean canImport(JComponent comp, DataFlavor[] flavors) {
		return Arrays.stream(flavors).anyMatch(flavor -> flavor.equals(DataFlavor.javaFileListFlavor) || flavor.isRepresentationClassCharBuffer());
	}

	/** Checks if a file is in fact a MS Windows shortcut
	 *  If it is, this method tries to resolve the target and returns that
	 *  Otherwise it returns the same file passed to it */
  public static File resolveShortcut(File f) {
  	FileInputStream in = null;
  	try {
  		String fileName;
  		// Names shorter than four characters make substring throw, and the catch returns f
  		// unchanged.
  		if (!f.isFile() || !(fileName = f.getName()).substring(fileName.length() - 4).toLowerCase().equals(".lnk")) return f;
  		in = new FileInputStream(f);
  		if (in.read() != 'L' || in.read() != 0 || in.read() != 0 || in.read() != 0) {
  			in.close();
  			return f;
  		}
  		// data holds the rest of the file after the four header bytes. The loop reads until the
  		// array is full.
  		byte[] data = new byte[(int) f.length() - 4];
  		for (int off = 0; off != data.length; off += in.read(data, off, data.length - off));
  		in.close();
  		in = null;
  		int i = 15;
  		while (++i < data.length) {
  			File file;
  			if (data[i] == ':') {
  				// This is the single-byte form: the drive letter plus the bytes up to the next
  				// zero. For example, "C:\x" followed by a zero gives "C:\x".
  				if (data[i + 1] == '\\') {
  					int start = i - 1;
  					++i;
  					while (i < data.length && data[i] != 0) ++i;
  					if ((file = checkPath(new String(data, start, i - start))) != null) return file;
  					i = start + 1;
  				} else if (data[i + 2] == '\\' && data[i + 3] == 0 && data[i + 1] == 0 && data[i - 1] == 0) {
  					StringBuilder buff = new StringBuilder("");
  					int start = i - 3;
  					i -= 3;
  					while (i < data.length - 2) {
  						int c = unsignedByte(data[++i]) + 256 * unsignedByte(data[++i]);
  						if (c != 0) buff.append((char) c);
  						else if ((file = checkPath(buff.toString())) != null) return file;
  						else break;
  					}
  					i = start + 3;
  				}
  			}
  		}
  		return f;
  	} catch (Throwable e) {
  		if (in != null) {
  			try { in.close(); } catch (Throwable ignore) { }
  		}
  		return f;
  	}
  }


  private static int unsignedByte(byte b) {
  	return b < 0 ? b + 256 : b;
  }

  private static File checkPath(String path) {
  	File f = new File(path);
  	// A bare root such as "C:\" is skipped.
  	if (f.isDirectory()) return path.length() > 3 ? f : null;
  	return f.exists() && f.canRead() ? f : null;
  }

}
