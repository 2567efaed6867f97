/**
 * A card: its `stats` (see `GameCanvas.BASE`) and the items that it can attack with.
 */
public final class Card {
	/**
	 * A copy of one row of `GameCanvas.BASE`, so a battle changes the copy and never the table.
	 */
	int[] stats;
	/**
	 * Kinds the card can strike with, each with its bonus as the count.
	 */
	EntryList items = new EntryList();
}
