/*
 * Plays battles by ticking the whole game with key bits, from a restarted game already inside
 * stage 0. It checks a turn and the enemy's answer, the battle menu, a win with its pay and
 * reward, a loss, quitting, damage from GameCanvas.strike and timed commands from
 * GameCanvas.script. ShopAndCardsTest enters its stage through play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class StageTest {
	static void press(int keys) {
		MainMenuTest.press(keys);
	}

	// Ticks with no key down until the open menu is of `type` (0: none), 200 ticks at most.
	static void until(int type) {
		// The loop stops at the wanted type or after 200 ticks; the assertion after it then fails
		// with the type reached, so a stuck screen cannot hang the test.
		for (int k = 0; k < 200 && (GameCanvas.menu == null ? 0 : GameCanvas.menu.screenType) != type; ++k) {
			press(0);
		}

		assertEquals(type, GameCanvas.menu == null ? 0 : GameCanvas.menu.screenType);
	}

	// From the main menu into stage `stage`, past its intro.
	static void play(int stage) {
		GameCanvas.choiceValues[0] = 0;
		press(32);
		// The first select opens the play entry; choiceValues[14] then picks the stage and the
		// second select queues it.
		GameCanvas.choiceValues[14] = stage;
		press(32);
		// Screen 44 opens over the stage view of type 40; back closes it, and ticks run until no
		// menu is open.
		until(44);
		assertEquals(40, GameCanvas.view.screenType);
		press(524288);
		until(0);
	}

	@Before
	public void startStage() {
		Game.restart();
		play(0);
	}

	@Test
	public void aTurnStrikesAndTheEnemyStrikesBackThroughTheCommandChannel() {
		Card knight = GameCanvas.cards[0];
		press(32);
		until(28);
		press(32);
		press(32);
		press(0);
		// Knight: attack 4, sword 1, strike 2, less the goblin's defence 1.
		assertEquals(4, GameCanvas.enemy.stats[1]);
		// Seventeen idle ticks bring screen 28 back with the enemy to act.
		for (int k = 0; k < 17; ++k) {
			press(0);
		}

		assertEquals(28, GameCanvas.menu.screenType);
		assertTrue(GameCanvas.enemyTurn);
		until(0);
		assertEquals(0, MenuNode.mode);
		assertTrue(knight.stats[1] < 12);
		assertEquals(2, GameCanvas.turn);
	}

	@Test
	public void theBattleMenuRetreatsSwapsAndWaits() {
		GameCanvas.cards[0].stats[1] = 3;
		press(262144);
		press(32);
		press(0);
		press(32);
		press(0);
		// The potion: 5 back, and the knight goes to the end of the line.
		assertEquals(8, GameCanvas.cards[0].stats[1]);
		assertEquals(0, GameCanvas.pickedCards[2]);
		assertEquals(1, GameCanvas.lists[3].size());
		until(0);
		press(262144);
		press(2);
		press(32);
		press(4);
		press(32);
		press(0);
		assertEquals(2, GameCanvas.pickedCards[0]);
		until(0);
		press(262144);
		press(4);
		press(32);
		press(32);
		assertTrue(GameCanvas.enemyTurn);
	}

	@Test
	public void aWinPaysGivesTheRewardAndGoesOn() {
		GameCanvas.enemy.stats[1] = 1;
		press(32);
		until(28);
		press(32);
		press(32);
		press(0);
		for (int k = 0; k < 20 && GameCanvas.menu.activeChild != 2; ++k) {
			press(0);
		}

		// The win pays 10: 20 + 10 = 30 coins.
		assertEquals(30, GameCanvas.coins);
		assertEquals(1, GameCanvas.cleared);
		press(32);
		until(29);
		// The knight has the axe already: the message, then the archer gets it.
		GameCanvas.cards[0].items.add(9, 2);
		press(32);
		MenuNode details = GameCanvas.menu.children[0];
		assertEquals(57, details.children[details.activeChild].screenType);
		press(32);
		press(0);
		assertEquals(-1, GameCanvas.menu.activeChild);
		press(16);
		press(32);
		until(41);
		// Given to the next card instead, kind 9 heads cards[1]'s items.
		assertEquals(9, GameCanvas.cards[1].items.first.kind);
		press(32);
		press(0);
		until(44);
		assertEquals(1, GameCanvas.stage);
	}

	@Test
	public void aLossEndsInTheGameOverThenTheMainMenu() {
		GameCanvas.cards[0].stats[1] = 1;
		GameCanvas.cards[1].stats[1] = 0;
		GameCanvas.cards[2].stats[1] = 0;
		press(262144);
		press(4);
		press(32);
		press(32);
		until(39);
		assertEquals(1, GameCanvas.lists[6].first.next.count);
		press(32);
		until(42);
		assertNull(GameCanvas.view);
	}

	@Test
	public void quitLeavesTheStageAndThePoolComesBackWhole() {
		// The free mark is read with stage 0 running, and each round ends with a stage running
		// again, so the two marks compare like for like.
		int free = MenuNode.poolTop;
		for (int k = 0; k < 3; ++k) {
			press(524288);
			GameCanvas.choiceValues[8] = 4;
			press(32);
			press(32);
			until(42);
			assertNull(GameCanvas.view);
			play(k);
		}

		assertEquals(free, MenuNode.poolTop);
	}

	@Test
	public void damageHasAFloorPierceAndTheSupports() {
		Card knight = GameCanvas.cards[0];
		Card goblin = GameCanvas.enemy;
		GameCanvas.strike(goblin, knight, new ListEntry(16, 0));
		// Each line continues from the last value: entry 16 takes the knight's stats[1] to 10.
		assertEquals(10, knight.stats[1]);
		goblin.stats[3] = 0;
		GameCanvas.strike(goblin, knight, new ListEntry(16, 0));
		// With the goblin's stats[3] at 0 the strike still takes 1, from 10 to 9.
		assertEquals(9, knight.stats[1]);
		GameCanvas.support = 15;
		GameCanvas.strike(knight, goblin, new ListEntry(17, 0));
		assertEquals(4, goblin.stats[1]);
		GameCanvas.support = 14;
		goblin.stats[3] = 6;
		GameCanvas.strike(goblin, knight, new ListEntry(18, 4));
		assertEquals(2, knight.stats[1]);
		// With support 14 and stats[3] at 6, entry 18 with count 4 takes the knight from 9 to 2
		// and also lowers the goblin from 4 to 2.
		assertEquals(2, goblin.stats[1]);
	}

	@Test
	public void commandsWaitOutTheirDelayAndSelectInMode1() {
		GameCanvas.nextRoot = 28;
		press(0);
		GameCanvas.script = new int[] { 5, 1, 0, 3, 1, 2, 2, 0, 5, 0 };
		GameCanvas.scriptAt = 0;
		press(0);
		assertEquals(1, MenuNode.mode);
		press(32);
		press(0);
		press(0);
		press(0);
		assertEquals(0, GameCanvas.choiceValues[6]);
		assertEquals(-1, GameCanvas.menu.activeChild);
		press(0);
		// Three idle ticks after the select nothing has moved; the fourth sets choice 6 to 2, the
		// fifth opens child 0 and the sixth returns mode to 0.
		assertEquals(2, GameCanvas.choiceValues[6]);
		press(0);
		assertEquals(0, GameCanvas.menu.activeChild);
		press(0);
		assertEquals(0, MenuNode.mode);
	}
}
