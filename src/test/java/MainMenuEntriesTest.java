/*
 * Drives each main-menu entry one tick at a time through MainMenuTest.press, from a game that
 * Game.restart returns to the main menu before every test. Each test checks the static GameCanvas
 * state its entry changes, and most check that back (key bit 524288) closes the child again. The
 * last test checks wrapping and measuring of text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MainMenuEntriesTest {
	MenuNode menu;

	@Before
	public void startGame() {
		Game.restart();
		this.menu = GameCanvas.menu;
	}

	// Moves the main menu's cursor to `entry` and selects it; returns the child that shows.
	MenuNode open(int entry) {
		// Setting the cursor value directly skips the key steps; the select tick then opens that
		// entry as the menu's active child.
		GameCanvas.choiceValues[0] = entry;
		MainMenuTest.press(32);
		return this.menu.children[this.menu.activeChild];
	}

	@Test
	public void playQueuesThePickedStageAndFinishes() {
		MenuNode play = this.open(0);
		MainMenuTest.press(4);
		MainMenuTest.press(32);
		// One step forward before selecting queues stage 1, not 0.
		assertEquals(1, GameCanvas.stageQueue[0]);
		assertEquals(0, play.timer);
	}

	@Test
	public void optionsTurnSoundOffAndBack() {
		this.open(1);
		MainMenuTest.press(32);
		assertFalse(GameCanvas.settings[0]);
		MainMenuTest.press(524288);
		assertEquals(-1, this.menu.activeChild);
	}

	@Test
	public void helpScrollsAndCreditsTurnPages() {
		MenuNode help = this.open(2);
		MainMenuTest.press(4);
		assertEquals(1, help.counter);
		MainMenuTest.press(524288);
		MenuNode credits = this.open(3);
		MainMenuTest.press(32);
		assertEquals(1, credits.counter);
		MainMenuTest.press(524288);
		assertEquals(-1, this.menu.activeChild);
	}

	@Test
	public void aboutAndMoreGamesGoBack() {
		this.open(4);
		MainMenuTest.press(524288);
		assertEquals(-1, this.menu.activeChild);
		this.open(6);
		MainMenuTest.press(0);
		// For entry 6, key bit 8 closes the child just as 524288 does for the others.
		MainMenuTest.press(8);
		assertEquals(-1, this.menu.activeChild);
	}

	@Test
	public void newGameYesPutsCardsTeamAndCoinsBack() {
		GameCanvas.coins = 3;
		GameCanvas.cards[0].stats[1] = 1;
		GameCanvas.pickedCards[0] = 2;
		this.open(5);
		MainMenuTest.press(32);
		// Selecting at once takes the default choice: coins, the first card's stats[1] and the
		// team order go back to 20, 12 and 0, 1, 2.
		assertEquals(20, GameCanvas.coins);
		assertEquals(12, GameCanvas.cards[0].stats[1]);
		assertArrayEquals(new int[] { 0, 1, 2 }, GameCanvas.pickedCards);
		assertEquals(-1, this.menu.activeChild);
	}

	@Test
	public void noKeepsTheGame() {
		GameCanvas.coins = 3;
		this.open(5);
		// Key bit 16 moves off the default before selecting, so nothing is reset.
		MainMenuTest.press(16);
		MainMenuTest.press(32);
		assertEquals(3, GameCanvas.coins);
	}

	@Test
	public void textWrapsToTheWidthAndAtBars() {
		// The width fits "one two" with one pixel to spare, so "three" starts a second line, and
		// the bar forces a third before "four".
		String[] lines = GameCanvas.wrap("one two three|four", GameCanvas.FONTS[0].stringWidth("one two") + 1, 0);
		assertArrayEquals(new String[] { "one two", "three", "four" }, lines);
		// An empty string still measures as one line.
		assertEquals(1, GameCanvas.measureText("", 100, 0));
		assertTrue(GameCanvas.measureText(GameCanvas.getString(1009), 152, 0) > 12);
	}
}
