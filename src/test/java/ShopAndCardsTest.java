/*
 * Starts stage 0 from a restarted game, then drives the shop, the screen behind key bit 128 and
 * the one behind key bit 512 by ticking the game. The tests check the coins, lists[3], the first
 * card's stats and GameCanvas.support that these screens change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ShopAndCardsTest {
	static void press(int keys) {
		MainMenuTest.press(keys);
	}

	@Before
	public void startStage() {
		Game.restart();
		StageTest.play(0);
	}

	// The shop, as the transition after a win opens it.
	MenuNode shop() {
		// With nextRoot set, the next tick opens screen 43 as the menu.
		GameCanvas.nextRoot = 43;
		press(0);
		return GameCanvas.menu;
	}

	@Test
	public void theShopSwitchesTabsBuysRefusesAndSells() {
		MenuNode shop = this.shop();
		press(16);
		assertFalse(shop.children[0].visible);
		assertTrue(shop.children[1].visible);
		press(32);
		press(4);
		press(32);
		press(0);
		// An elixir: 12 coins of 20; two are refused.
		MenuNode panel = shop.children[3];
		press(2);
		press(32);
		// This first choice moves the panel to phase 1 and leaves the coins at 20.
		assertEquals(1, panel.phase);
		assertEquals(20, GameCanvas.coins);
		press(4);
		press(32);
		// The next choice is bought: 20 - 12 = 8, and kind 13 now heads lists[3].
		assertEquals(8, GameCanvas.coins);
		assertEquals(13, GameCanvas.lists[3].first.kind);
		press(8);
		press(32);
		press(32);
		press(0);
		press(32);
		// Selling brings the coins back from 8 to 20.
		assertEquals(20, GameCanvas.coins);
		assertEquals(2, GameCanvas.lists[3].size());
		press(524288);
		assertEquals(41, GameCanvas.menu.screenType);
	}

	@Test
	public void rankPicksTheItemTheCardStrikesWith() {
		GameCanvas.cards[0].items.add(9, 2);
		press(128);
		press(0);
		assertEquals(32, GameCanvas.menu.screenType);
		press(32);
		press(0);
		// The pick sets stats[5] and stats[6] to the kind and count of the item added above, 9 and
		// 2.
		assertEquals(9, GameCanvas.cards[0].stats[5]);
		assertEquals(2, GameCanvas.cards[0].stats[6]);
		press(524288);
		press(0);
		assertNull(GameCanvas.menu);
	}

	@Test
	public void profilePicksTheSupportAndTheRecordGoesBack() {
		press(512);
		press(4);
		press(32);
		press(0);
		// One step forward and a select on the screen behind key bit 512 sets the support to 15.
		assertEquals(15, GameCanvas.support);
		press(524288);
		press(0);
		press(8192);
		assertEquals(34, GameCanvas.menu.screenType);
		press(524288);
		assertNull(GameCanvas.menu);
	}
}
