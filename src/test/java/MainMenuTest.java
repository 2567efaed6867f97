/*
 * Checks the main menu's cursor and its exit entry by ticking the whole game with chosen key bits.
 * It also calls GameCanvas.moveChoice directly, feeding keys through keysOnce, for wrapping,
 * stopping, selecting and the empty list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MainMenuTest {
	// One tick of the game with these key bits down.
	static void press(int keys) {
		GameCanvas.keysDown = keys;
		GameCanvas.tick();
	}

	@Before
	public void startGame() {
		Game.restart();
	}

	@Test
	public void menuMovesWrapsOpensExitComesBackAndExits() {
		MenuNode menu = GameCanvas.menu;
		assertEquals(42, menu.screenType);
		press(4);
		assertEquals(1, GameCanvas.choiceValues[0]);
		press(2);
		// From 1, two backward steps go to 0 and then wrap round to 6.
		press(2);
		assertEquals(6, GameCanvas.choiceValues[0]);
		press(524288);
		assertEquals(7, menu.activeChild);
		assertTrue(menu.children[7].visible);
		press(524288);
		assertEquals(-1, menu.activeChild);
		assertFalse(menu.children[7].visible);
		press(524288);
		press(262144);
		assertFalse(GameCanvas.running);
	}

	@Test
	public void choiceCursorWrapsStopsSelectsAndKeepsAnEmptyListAtZero() {
		GameCanvas.choiceValues[5] = 2;
		GameCanvas.keysOnce = 4;
		// From 2 in a list of three, bit 4 steps forward to 3, which wraps to 0 and sets the
		// wrapped flag.
		assertEquals(0, GameCanvas.moveChoice(5, 3, 4, 2, 32, true));
		assertTrue(GameCanvas.wrapped);
		assertEquals(0, GameCanvas.moveChoice(5, 3, 2, 4, 32, false));
		assertFalse(GameCanvas.wrapped);
		GameCanvas.choiceValues[5] = 2;
		assertEquals(2, GameCanvas.moveChoice(5, 3, 4, 2, 32, false));
		assertEquals(-1, GameCanvas.lastMenuIndex);
		GameCanvas.keysOnce = 32;
		assertEquals(2, GameCanvas.moveChoice(5, 3, 4, 2, 32, true));
		assertEquals(2, GameCanvas.lastMenuIndex);
		GameCanvas.keysOnce = 4;
		// A count of 0 keeps the value at 0 even with wrapping on.
		assertEquals(0, GameCanvas.moveChoice(5, 0, 4, 2, 32, true));
	}
}
