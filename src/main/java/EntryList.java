/**
 * A list of entries, in the order they were added.
 */
public final class EntryList {
	ListEntry first;

	final int size() {
		// An empty list has no first entry, so its size is 0.
		return this.first == null ? 0 : this.first.size();
	}

	// Adds `count` to the entry of `kind`, or puts a new entry first; a taking that leaves it at 0
	// removes it.
	final void add(int kind, int count) {
		// `prev` stays null while `e` is the first entry, so a removal then moves `first` instead.
		ListEntry prev = null;
		ListEntry e = this.first;
		while (e != null && e.kind != kind) {
			prev = e;
			e = e.next;
		}

		if (e == null) {
			// A new entry goes first, so it has no predecessor even when the search walked the
			// whole list.
			prev = null;
			e = new ListEntry(kind, 0);
			e.next = this.first;
			this.first = e;
		}

		e.count += count;
		// Only a negative count removes, so adding 0 keeps a new entry at 0; `list` relies on this
		// for `(PURSE, 0)`. A taking from a missing kind makes the entry and drops it again.
		if (count < 0 && e.count <= 0) {
			if (prev == null) {
				this.first = e.next;
			} else {
				prev.next = e.next;
			}
		}
	}
}
