package valdetec;

import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JComboBox;

/** Class for managing the list of named limits with their start and end bars */
public final class NamedLimit {
	String name;
	/**
	 * startBar is zero-based and shown plus one; endBar is kept as shown, and 0 means no end bar.
	 */
	int startBar;
	int endBar;
	/**
	 * Sorted by name, so the combo box order and the index found in addOrUpdate follow the key
	 * order.
	 */
	private static TreeMap entries = new TreeMap();

	/** Reloads list of named limits from the settings store*/
	public static void reload(JComboBox cb, int barCount) {
		entries.clear();
		// Fills entries back up through put; the box is refilled from entries only
		// after that.
		SettingsStore.applyLimits(barCount);

		cb.removeAllItems();

		Iterator it = entries.keySet().iterator();
		while (it.hasNext()) {
			cb.addItem(entries.get(it.next()));
		}
		// After a reload no entry is selected.
		cb.setSelectedIndex(-1);
	}

	public static NamedLimit getByName(String name) {
		return (NamedLimit) entries.get(name);
	}

	/** True if list of limits is empty*/
	public static boolean isEmpty() {
		return entries == null || entries.isEmpty();
	}


	/** Adds or updates a limit entry, stores it and selects it in the combo box*/
	static void addOrUpdate(String name, int startBar, int endBar, boolean playRange, JComboBox cb) {
		// Without a play range the end bar is stored as 0, which hasEndBar reads as none.
		if (!playRange) endBar = 0;

		NamedLimit r = (NamedLimit) entries.get(name);
		boolean newEntry = r == null;
		if (newEntry) {
			r = new NamedLimit();
			r.name = name;

			entries.put(name, r);
		}
		r.startBar = startBar;
		r.endBar = endBar;

		SettingsStore.saveLimit(name, startBar, endBar);

		if (cb != null) {
			Iterator it = entries.keySet().iterator();
			int idx = 0;
			// Counts the entries sorting before name; the name was just put, so the loop always
			// finds it.
			while (!((String) it.next()).equals(name))
				idx++;

			// An existing entry is the object already in the box and was changed in place above,
			// so only a new one is inserted. idx is its place because the box holds the entries in
			// key order.
			if (newEntry)
				cb.insertItemAt(r, idx);

			// Clearing first makes the next call a change even when idx was already selected.
			cb.setSelectedIndex(-1);
			cb.setSelectedIndex(idx);
		}
	}

	/**
	 * Adds an entry from the store without saving it back or touching the combo box. An entry of
	 * the same name is replaced.
	 */
	static void put(String name, int startBar, int endBar) {
		NamedLimit r;
		r = new NamedLimit();
		r.startBar = startBar;
		r.endBar = endBar;
		r.name = name;

		entries.put(name, r);
	}

	static void remove(NamedLimit r, JComboBox cb) {
		cb.removeItem(r);
		cb.setSelectedIndex(-1);
		entries.remove(r.name);

		SettingsStore.removeLimit(r.name);
	}

	@Override
	public final String toString() {
		// Bars are shown one-based; the end bar is printed as stored.
		String s = name + " (" + (startBar + 1);
		// startBar 2 with endBar 5 prints "(3-5)"; startBar 0 without end bar prints "(1)".
		if (hasEndBar()) s += "-" + endBar;
		return s + ")";
	}

	final boolean hasEndBar() {
		return endBar > 0;
	}

	final boolean matches(int startBar, int endBar, boolean playRange) {
		// This is the same rule as in addOrUpdate. Without a play range any end bar compares as 0,
		// so matches(1, 99, false) holds for an entry stored as 1 and 0.
		if (!playRange) endBar = 0;

		return (startBar == this.startBar && endBar == this.endBar);
	}
}
