/**
 * One entry of a list: what it is (`kind`, which names it) and how many, or what it is worth.
 */
public final class ListEntry {
	int kind;
	int count;
	ListEntry next;

	ListEntry(int kind, int count) {
		this.kind = kind;
		this.count = count;
	}

	// This entry and those after it.
	final int size() {
		// Recurses once per entry, so the result is always at least 1.
		return this.next == null ? 1 : 1 + this.next.size();
	}
}
