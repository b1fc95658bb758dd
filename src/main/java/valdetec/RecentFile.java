package valdetec;

import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JComboBox;

/** Class for managing the list of recent files (paths) with their start and end pages */
public final class RecentFile {
	String path;
	int page;
	int endPage;
	/**
	 * Sorted by path, so the combo box order and the index found in addOrUpdate follow the key
	 * order.
	 */
	private static TreeMap entries = new TreeMap();

	/** Reloads list of recent files from the settings store*/
	public static void reload(JComboBox cb, int limit) {
		entries.clear();
		// Presumably fills entries back up through put; the box is refilled from entries only
		// after that.
		SettingsStore.applyLimits(limit);

		cb.removeAllItems();

		Iterator it = entries.keySet().iterator();
		while (it.hasNext()) {
			cb.addItem(entries.get(it.next()));
		}
		cb.setSelectedIndex(-1);
	}

	public static RecentFile getByPath(String path) {
		return (RecentFile) entries.get(path);
	}

	/** True if list of files is empty*/
	public static boolean isEmpty() {
		return entries == null || entries.isEmpty();
	}


	/** Adds or updates a file entry, stores it and selects it in the combo box*/
	static void addOrUpdate(String path, int pg, int endPg, boolean playRange, JComboBox cb) {
		// Without a play range the end page is stored as 0, which hasEndPage reads as none.
		if (!playRange) endPg = 0;

		RecentFile r = (RecentFile) entries.get(path);
		boolean newEntry = r == null;
		if (newEntry) {
			r = new RecentFile();
			r.path = path;

			entries.put(path, r);
		}
		r.page = pg;
		r.endPage = endPg;

		SettingsStore.saveLimit(path, pg, endPg);

		if (cb != null) {
			Iterator it = entries.keySet().iterator();
			int idx = 0;
			// Counts the entries sorting before path; the path was just put, so the loop always
			// finds it.
			while (!((String) it.next()).equals(path))
				idx++;

			if (newEntry)
				cb.insertItemAt(r, idx);

			// Clearing first makes the next call a change even when idx was already selected.
			cb.setSelectedIndex(-1);
			cb.setSelectedIndex(idx);
		}
	}

	static void put(String path, int pg, int endPg) {
		RecentFile r;
		r = new RecentFile();
		r.page = pg;
		r.endPage = endPg;
		r.path = path;

		entries.put(path, r);
	}

	static void remove(RecentFile r, JComboBox cb) {
		cb.removeItem(r);
		cb.setSelectedIndex(-1);
		entries.remove(r.path);

		SettingsStore.removeLimit(r.path);
	}

	@Override
	public final String toString() {
		// Pages are shown one-based; the end page is printed as stored.
		String s = path + " (" + (page + 1);
		if (hasEndPage()) s += "-" + endPage;
		return s + ")";
	}

	final boolean hasEndPage() {
		return endPage > 0;
	}

	final boolean matches(int pg, int endPg, boolean playRange) {
		if (!playRange) endPg = 0;

		return (pg == page && endPg == endPage);
	}
}
