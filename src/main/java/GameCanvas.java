import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas. It runs the loop, turns key codes into key bits, holds the strings and the
 * model, and does each screen's work for `MenuNode`: a tick handler and a paint handler a type.
 */
public final class GameCanvas extends Canvas implements Runnable, Constants {
	static MIDlet midlet;
	static boolean running;
	// Key bits that went down since the last tick, and those that this tick reads.
	static int keysDown;
	/**
	 * `keysOnce` is what handlers read. Keys that go down during the tick wait in `keysDown` for
	 * the next one.
	 */
	static int keysOnce;
	static int[] choiceValues = new int[40];
	static boolean wrapped;
	static int lastMenuIndex = -1;
	// Slot 0 is the stage that a pick queued, -1 for none.
	static int[] stageQueue = { -1 };
	// The open menu, over the stage view when a stage runs; a root type to open after this tick.
	static MenuNode menu;
	static MenuNode view;
	static int nextRoot = -1;
	static TileSheet iconSheet;
	static Hashtable strings;
	static final Font[] FONTS = { Font.getFont(0, 0, Font.SIZE_SMALL), Font.getFont(0, 0, Font.SIZE_MEDIUM) };

	GameCanvas(MIDlet owner) {
		midlet = owner;
		this.setFullScreenMode(true);
	}

	/**
	 * Loads the art and opens the main menu, then ticks and repaints until the game exits.
	 */
	public final void run() {
		try {
			Image art = Image.createImage("/tiles.png");
			MenuNode.setTileSet(new TileSheet(art, 12));
			iconSheet = new TileSheet(art, 12);
		} catch (Exception e) {
		}

		start();
		while (running) {
			synchronized (this) {
				tick();
			}

			this.repaint();
			this.serviceRepaints();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}

		midlet.notifyDestroyed();
	}

	static void start() {
		MenuNode.initPool();
		newGame();
		running = true;
		open(42);
	}

	/**
	 * One step of the game: the keys of this tick, then the deepest active node of the open menu,
	 * or of the stage view when no menu is open. A root that a handler asked for opens after it.
	 */
	static void tick() {
		// `keyPressed` and this tick both hold the canvas lock, so no bit is lost between this
		// copy and the clear.
		keysOnce = keysDown;
		keysDown = 0;
		// The enemy's commands, one a tick once a delay has run out; in mode 0 the active node
		// takes it here.
		if (!MenuNode.cmdPending && MenuNode.delayTicks == 0 && scriptAt < script.length) {
			// Commands are (kind, value) pairs, so `script` must have an even length.
			MenuNode.cmdKind = script[scriptAt++];
			MenuNode.cmdValue = script[scriptAt++];
			MenuNode.cmdPending = true;
			if (MenuNode.mode == 0) {
				active().applyCommand();
			}
		}

		(menu != null ? menu : view).tick();
		// `playStage` closes the menu and the view, so it waits until the tick handler has
		// returned.
		if (starting) {
			playStage();
		}

		// 0 only closes the menu.
		if (nextRoot >= 0) {
			int type = nextRoot;
			// Cleared first, so one request opens one root.
			nextRoot = -1;
			if (menu != null) {
				closeMenu();
			}

			if (type > 0) {
				open(type);
			}
		}
	}

	// Obtains a root, full screen and without a frame of its own; a scene plays the stage's intro.
	static MenuNode open(int type) {
		MenuNode n = blank();
		// The scene text of the running stage, 130 for stage 0.
		n.bodyTextId = 130 + stage;
		n.configure(type, 0, 0, 240, 320, true);
		n.dirty = true;
		n.show();
		menu = n;
		return n;
	}

	static void closeMenu() {
		menu.recycle();
		menu = null;
	}

	// The deepest active node, the one that ticks.
	static MenuNode active() {
		MenuNode n = menu != null ? menu : view;
		// -1 means the node has no active child and is itself the deepest.
		while (n.activeChild >= 0) {
			n = n.children[n.activeChild];
		}

		return n;
	}

	protected final synchronized void keyPressed(int code) {
		int bit;
		if (code >= '0' && code <= '9') {
			// Digit d gives bit `64 << d`: '0' is 64, '5' is 2048, '9' is 32768. The game keys
			// take 2 to 32, the soft keys 262144 and 524288.
			bit = 64 << code - '0';
		} else if (code == '*') {
			bit = 65536;
		} else if (code == '#') {
			bit = 131072;
		} else if (code == -6) {
			bit = 262144;
		} else if (code == -7) {
			bit = 524288;
		} else {
			int action = this.getGameAction(code);
			bit = action == UP ? 2 : action == DOWN ? 4 : action == LEFT ? 8 : action == RIGHT ? 16 : action == FIRE ? 32 : 0;
		}

		keysDown |= bit;
	}

	// A key of `mask` went down since the previous tick; -1 is any key.
	static boolean isKeyPressedOnce(int mask) {
		return (keysOnce & mask) != 0;
	}

	/**
	 * The choice cursor of `choiceValues[id]`: one step on `next` or `prev`, within 0..count-1, or
	 * wrapping with `loop`. `lastMenuIndex` is the choice when a `select` key went down, else -1.
	 */
	static int moveChoice(int id, int count, int next, int prev, int select, boolean loop) {
		// With no entries the cursor is 0 and the stored value is overwritten with it.
		int value = count <= 0 ? 0 : choiceValues[id];
		wrapped = false;
		if (count > 0 && isKeyPressedOnce(next)) {
			if (++value >= count) {
				// With count 3, a step on from 2 gives 0 and sets `wrapped` when looping, else it
				// stays at 2.
				value = loop ? 0 : count - 1;
				wrapped = loop;
			}
		} else if (count > 0 && isKeyPressedOnce(prev)) {
			if (--value < 0) {
				value = loop ? count - 1 : 0;
				wrapped = loop;
			}
		}

		choiceValues[id] = value;
		// A `select` of 0 never matches, so such a caller never selects.
		lastMenuIndex = isKeyPressedOnce(select) ? value : -1;
		if (lastMenuIndex >= 0 && settings[0] && midlet != null) {
			AlertType.CONFIRMATION.playSound(Display.getDisplay(midlet));
		}

		return value;
	}

	static String getString(int id) {
		// The table loads once. A failed read keeps whatever lines were stored, and missing ids
		// give "".
		if (strings == null) {
			strings = new Hashtable();
			try {
				InputStream in = GameCanvas.class.getResourceAsStream("/strings.txt");
				StringBuffer line = new StringBuffer();
				// Each byte becomes a char. A line is stored only when its '\n' arrives, split at
				// the first space into id and text.
				for (int c = in.read(); c >= 0; c = in.read()) {
					if (c != '\n') {
						line.append((char) c);
					} else if (line.length() > 0) {
						String s = line.toString();
						int space = s.indexOf(' ');
						strings.put(new Integer(s.substring(0, space)), s.substring(space + 1));
						line.setLength(0);
					}
				}

				in.close();
			} catch (Exception e) {
			}
		}

		String s = (String) strings.get(new Integer(id));
		return s == null ? "" : s;
	}

	/**
	 * `text` cut into lines that fit `width` pixels in `font` (0 small, 1 medium), breaking at
	 * spaces and at `|`.
	 */
	static String[] wrap(String text, int width, int font) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		// `<=` runs once more at the end, so "" gives one empty line and "a|b" gives "a" and "b".
		for (int i = 0; i <= text.length();) {
			int end = i;
			while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '|') {
				++end;
			}

			String word = text.substring(i, end);
			// A word wider than `width` still gets a line of its own.
			if (line.length() > 0 && FONTS[font].stringWidth(line + " " + word) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}

			line.append(line.length() > 0 ? " " : "").append(word);
			if (end >= text.length() || text.charAt(end) == '|') {
				lines.addElement(line.toString());
				line.setLength(0);
			}

			// Skips the space or `|` that ended the word.
			i = end + 1;
		}

		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	static int measureText(String text, int width, int font) {
		return wrap(text, width, font).length;
	}

	protected final synchronized void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		// The stage view shows under its intro; the other menus take the screen.
		if (view != null && (menu == null || menu.screenType == 44)) {
			view.paint(g);
		}

		if (menu != null) {
			menu.paint(g);
		}
	}

	// Draws `text` in white, shadowed in black, with the small font; `anchor` as in
	// `Graphics.drawString`.
	static void text(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(FONTS[0]);
		g.setColor(0);
		// A 1-pixel black shadow down and right; 16777215 is white.
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(16777215);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * The `labels` in the middle of `n` from `y`, one under the other or, `across`, side by side,
	 * the one at `choice` marked.
	 */
	static void rows(Graphics g, MenuNode n, String[] labels, int choice, int y, boolean across) {
		// Across, the width is split: 240 wide with 2 labels gives columns of 120, centred at 60
		// and 180 from the left edge.
		int w = across ? n.clipRect[2] / labels.length : n.clipRect[2];
		for (int k = 0; k < labels.length; ++k) {
			int x = n.clipRect[0] + (across ? w * k : 0);
			int ky = across ? y : y + 20 * k;
			if (k == choice) {
				g.setColor(2105440);
				g.fillRect(x + 8, ky - 2, w - 16, 18);
			}

			text(g, labels[k], x + w / 2, ky, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// The strings `first`..`first + count - 1`.
	static String[] ids(int first, int count) {
		String[] labels = new String[count];
		for (int k = 0; k < count; ++k) {
			labels[k] = getString(first + k);
		}

		return labels;
	}

	// The soft-key labels, string ids or -1 for none, at the bottom of the screen.
	static void softKeys(Graphics g, int left, int right) {
		// The labels sit outside any node's area, so the clip opens to the whole screen.
		g.setClip(0, 0, 240, 320);
		if (left >= 0) {
			text(g, getString(left), 2, 318, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (right >= 0) {
			text(g, getString(right), 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	// 42, the main menu: the choice opens that child, and the right soft key Exit.
	static void updateMainMenu(MenuNode n) {
		if (n.state == -1) {
			// State -1 is the right soft key; child 7 is the Exit confirm.
			n.children[7].show();
		} else if (n.nextChild >= 0) {
			n.children[n.nextChild].show();
		}
	}

	static void drawMainMenu(Graphics g, MenuNode n) {
		text(g, getString(80), 120, 40, Graphics.TOP | Graphics.HCENTER);
		if (n.activeChild < 0) {
			rows(g, n, ids(81, n.itemCount), choiceValues[n.screenId], 100, false);
			softKeys(g, 76, 88);
		}
	}

	static void drawButtons(Graphics g, MenuNode n) {
		softKeys(g, n.anchorX, n.anchorY);
	}

	// 60, Exit: select opens the portal link, when there is one, and ends the game.
	static void openPortal() {
		// 264224 is the left soft key, 5 or fire. Clearing `running` ends the loop in `run`, which
		// then calls `notifyDestroyed`.
		if (isKeyPressedOnce(264224)) {
			platformRequest("Portal-URL");
			running = false;
		} else if (isKeyPressedOnce(524288)) {
			active().hide();
		}
	}

	static void drawExitConfirm(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		text(g, getString(89), 120, 150, Graphics.TOP | Graphics.HCENTER);
		softKeys(g, 90, 91);
	}

	// Opens the link in the app property `name`, when it has one.
	static void platformRequest(String name) {
		try {
			if (property(name).length() > 0) {
				midlet.platformRequest(property(name));
			}
		} catch (Exception e) {
		}
	}

	static String property(String name) {
		String value = midlet == null ? null : midlet.getAppProperty(name);
		return value == null ? "" : value;
	}

	// Stats of a card: kind, hit points, most hit points, attack, defence, the item it attacks
	// with and that item's bonus. The team first, then the enemy of each stage.
	static final int[][] BASE = { { 0, 12, 12, 4, 2, 6, 1 }, { 1, 9, 9, 5, 1, 7, 2 }, { 2, 8, 8, 6, 1, 8, 2 }, { 3, 10, 10, 4, 1, -1, 0 }, { 4, 16, 16, 5, 2, -1, 0 }, { 5, 24, 24, 7, 3, -1, 0 } };
	// The kind of the entry that stands for the coins, last in the lists that show them.
	static final int PURSE = 21;
	static EntryList[] lists = new EntryList[7];
	static Card[] cards;
	static Card selectedCard;
	static int[] pickedCards;
	/**
	 * `pickedCards` holds exactly this many card indexes, front first.
	 */
	static int pickedCount = 3;
	static int coins;
	// Bit k: stage k is cleared.
	static int cleared;
	static int support;
	// Sound, vibration.
	static boolean[] settings = { true, true };

	/**
	 * Every card, list and count at its first value. The lists: the moves (0), what the player
	 * owns (3), what the shop sells and at what price (4), the supports (5) and the record (6).
	 */
	static void newGame() {
		cards = new Card[6];
		for (int k = 0; k < 6; ++k) {
			cards[k] = new Card();
			cards[k].stats = new int[7];
			// Copied, so `BASE` keeps the starting stats for the next game and stage.
			System.arraycopy(BASE[k], 0, cards[k].stats, 0, 7);
			if (k < 3) {
				// Only the team starts with its item, and that item's bonus is the entry's count.
				cards[k].items.add(BASE[k][5], BASE[k][6]);
			}
		}

		pickedCards = new int[] { 0, 1, 2 };
		selectedCard = cards[0];
		coins = 20;
		cleared = 0;
		support = -1;
		// Kinds 16-18 are the moves, 17 a pierce and 18 fury; the counts are their power.
		lists[0] = list(new int[] { 16, 2, 17, 0, 18, 4 });
		// Kind 12 is the potion and 13 the elixir; the purse's count stays 0, since coins live in
		// `coins`.
		lists[3] = list(new int[] { 12, 1, PURSE, 0 });
		lists[4] = list(new int[] { 12, 5, 13, 12, PURSE, 0 });
		lists[5] = list(new int[] { 14, 0, 15, 0 });
		lists[6] = list(new int[] { 19, 0, 20, 0, PURSE, 0 });
	}

	// A list of the (kind, count) pairs, in their order.
	static EntryList list(int[] pairs) {
		EntryList entries = new EntryList();
		// `add` puts new kinds first, so walking backwards leaves them in the given order: {16, 2,
		// 17, 0, 18, 4} gives 16, 17, 18.
		for (int k = pairs.length - 2; k >= 0; k -= 2) {
			entries.add(pairs[k], pairs[k + 1]);
		}

		return entries;
	}

	// The right soft key hides a node that makes no choice of its own.
	static void back(MenuNode n) {
		if (isKeyPressedOnce(524288)) {
			n.hide();
		}
	}

	// 16, 17: the pick queues that stage.
	static void updateStageSelect(MenuNode n) {
		if (n.state == -1) {
			n.hide();
		} else if (n.nextChild >= 0) {
			queueStage(n, n.nextChild);
		}
	}

	/**
	 * Queues `stage` and finishes `n`, so that `evaluate` starts it next tick. The pick is taken,
	 * so that the finishing tick, which keeps `nextChild`, does not queue it again.
	 */
	static void queueStage(MenuNode n, int stage) {
		stageQueue[0] = stage;
		n.nextChild = -1;
		n.timer = 0;
	}

	// Marks the chosen row in the margin, where the rows leave room.
	static void drawSlotHighlight(Graphics g, MenuNode n) {
		g.setColor(16763904);
		// Rows are 54 apart, so choice 2 marks y 214.
		g.fillRect(n.clipRect[0] + 2, 106 + 54 * choiceValues[n.screenId], 8, 12);
	}

	// 15: a stage's name, and whether it is cleared.
	static void drawSlotGrid(Graphics g, MenuNode n) {
		int x = n.clipRect[0] + n.clipRect[2] / 2;
		text(g, getString(120 + n.index), x, n.clipRect[1] + 12, Graphics.TOP | Graphics.HCENTER);
		// Bit `index` of `cleared` picks string 102 or 103.
		text(g, getString(102 + (cleared >> n.index & 1)), x, n.clipRect[1] + 28, Graphics.TOP | Graphics.HCENTER);
	}

	// 4: the choice turns that setting on or off.
	static void handleSelection(MenuNode n) {
		if (n.state == -1) {
			n.hide();
		} else if (n.nextChild >= 0) {
			settings[n.nextChild] = !settings[n.nextChild];
		}
	}

	static void drawOptionList(Graphics g, MenuNode n) {
		String[] labels = ids(92, 2);
		for (int k = 0; k < 2; ++k) {
			labels[k] += " " + getString(settings[k] ? 94 : 95);
		}

		rows(g, n, labels, choiceValues[n.screenId], n.clipRect[1] + 40, false);
	}

	// 5: the text scrolls up a line at a time; down steps it on.
	static void scrollHelp(MenuNode n) {
		// Every 20 ticks, about a second at 50 ms a tick; 16388 is 8 or down.
		if (++n.ticks % 20 == 0 || isKeyPressedOnce(16388)) {
			++n.counter;
		}

		back(n);
	}

	static void drawHelp(Graphics g, MenuNode n) {
		String[] lines = wrap(getString(n.bodyTextId), n.clipRect[2] - 24, 0);
		// `wrap` gives at least one line, so the modulo never divides by 0.
		page(g, n, lines, n.counter % lines.length);
	}

	// 6: select turns the page.
	static void turnCreditsPage(MenuNode n) {
		if (isKeyPressedOnce(264224)) {
			++n.counter;
		}

		back(n);
	}

	static void drawCredits(Graphics g, MenuNode n) {
		String[] lines = wrap(getString(n.bodyTextId), n.clipRect[2] - 24, 0);
		int rows = lineCount(n);
		// Rounded up: 25 lines at 10 a page give 3 pages. The node must be at least 34 high, so
		// that `rows` is at least 1.
		int pages = (lines.length + rows - 1) / rows;
		int page = n.counter % pages;
		page(g, n, lines, page * rows);
		text(g, (page + 1) + "/" + pages, n.clipRect[0] + n.clipRect[2] - 14, n.clipRect[1] + n.clipRect[3] - 14, Graphics.BOTTOM | Graphics.RIGHT);
	}

	// Draws as many of `lines` from `first` as `n` holds.
	static void page(Graphics g, MenuNode n, String[] lines, int first) {
		for (int k = 0; k < lineCount(n) && first + k < lines.length; ++k) {
			text(g, lines[first + k], n.clipRect[0] + 14, n.clipRect[1] + 12 + 14 * k, Graphics.TOP | Graphics.LEFT);
		}
	}

	static int lineCount(MenuNode n) {
		return (n.clipRect[3] - 20) / 14;
	}

	// 7: the left soft key opens the info link; the right one goes back.
	static void updateAbout() {
		// 262144 is the left soft key.
		if (isKeyPressedOnce(262144)) {
			platformRequest("MIDlet-Info-URL");
		}

		back(active());
	}

	static void drawAboutScreen(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		String[] names = { "MIDlet-Name", "MIDlet-Version", "MIDlet-Vendor" };
		for (int k = 0; k < 3; ++k) {
			text(g, property(names[k]), 120, 110 + 20 * k, Graphics.TOP | Graphics.HCENTER);
		}

		softKeys(g, 96, 77);
	}

	// 2: Yes starts over, and a running stage ends in the main menu; No or back hides it.
	static void updateNewGame(MenuNode n) {
		// Choice 0 is Yes, the first of strings 90 and 91.
		if (n.state != -1 && n.nextChild == 0) {
			newGame();
			// Outside a stage there is no view to close, so the menus stay.
			if (view != null) {
				toMainMenu();
			}
		}

		if (n.state == -1 || n.nextChild >= 0) {
			n.hide();
		}
	}

	static void drawNewGame(Graphics g, MenuNode n) {
		text(g, getString(n.textId), 120, n.clipRect[1] + 20, Graphics.TOP | Graphics.HCENTER);
		rows(g, n, ids(90, 2), choiceValues[n.screenId], n.clipRect[1] + 50, true);
	}

	// Ends a running stage: the view goes back to the pool, and the main menu opens.
	static void toMainMenu() {
		closeView();
		nextRoot = 42;
	}

	static void closeView() {
		if (view != null) {
			view.recycle();
			view = null;
		}
	}

	// 45: opens the portal link once, over the black backdrop; a key goes back.
	static void openMoreGames() {
		MenuNode n = active();
		// The link opens on the first tick only; `-1` then takes any key. The counter goes back to
		// 0, so the next showing opens it again.
		if (n.counter++ == 0) {
			platformRequest("Portal-URL");
		} else if (isKeyPressedOnce(-1)) {
			n.counter = 0;
			n.hide();
		}
	}

	// The running stage and its enemy, the turn, what the last move did, and the card hit.
	static int stage;
	static Card enemy;
	static int turn;
	static String result = "";
	static int flash;
	static Card hit;
	static boolean starting;
	static boolean enemyTurn;
	// The enemy's turn as (kind, value) commands, fed one a tick.
	static int[] script = {};
	static int scriptAt;
	static Random random = new Random();
	static int badges;
	static int[] menuState;
	static int scriptResult;

	// `evaluate` calls this when a node finishes with a stage queued; it starts after the tick.
	static void startStage() {
		starting = true;
	}

	/**
	 * Takes the stage from the queue, closes the menu and builds the stage view, the cards at
	 * full strength, then plays the stage's intro over it.
	 */
	static void playStage() {
		starting = false;
		// The stage is read before the slot is set back to -1, so a later pick can queue again.
		stage = stageQueue[0];
		stageQueue[0] = -1;
		if (menu != null) {
			closeMenu();
		}

		closeView();
		enemy = cards[3 + stage];
		// The enemy starts each stage from its `BASE` row, undoing what it built up.
		System.arraycopy(BASE[3 + stage], 0, enemy.stats, 0, 7);
		for (int k = 0; k < pickedCount; ++k) {
			// Only the picked cards heal to their most hit points.
			cards[pickedCards[k]].stats[1] = cards[pickedCards[k]].stats[2];
		}

		turn = 0;
		flash = 0;
		result = "";
		enemyTurn = false;
		view = blank();
		// `showPickedCard` reads `choiceValues[35]`, the view's own cursor.
		view.screenId = 35;
		view.configure(40, 0, 0, 240, 320, true);
		view.show();
		// Part rectangles are screen coordinates, not offsets within the parent.
		MenuNode title = part(view, 10, 0, 0, 240, 32);
		MenuNode status = part(view, 9, 0, 32, 240, 32);
		MenuNode portrait = part(view, 47, 0, 64, 120, 70);
		MenuNode actor = part(view, 48, 120, 64, 120, 70);
		MenuNode team = part(view, 46, 0, 134, 240, 62);
		MenuNode targets = part(view, 50, 0, 196, 240, 16);
		MenuNode last = part(view, 13, 0, 244, 240, 32);
		MenuNode summary = part(view, 14, 0, 276, 240, 20);
		MenuNode keys = part(view, 12, 0, 296, 240, 24);
		MenuNode selection = part(team, 49, 0, 134, 240, 62);
		MenuNode name = part(team, 58, 0, 212, 120, 32);
		MenuNode stats = part(team, 11, 120, 212, 120, 32);
		// Links tick the parts with the view.
		link(view, team, actor);
		link(team, selection, targets);
		link(actor, portrait, status);
		link(status, title, stats);
		link(title, keys, last);
		link(stats, summary, name);
		// `playStage` runs before the `nextRoot` step of `tick`, so the intro opens in the same
		// tick.
		nextRoot = 44;
	}

	// A node from the pool without a frame of its own, for a builder or `setScreen` to set.
	static MenuNode blank() {
		MenuNode n = MenuNode.obtain();
		for (int i = 0; i < 4; ++i) {
			n.tileIds[i] = -1;
		}

		return n;
	}

	static MenuNode part(MenuNode parent, int type, int x, int y, int w, int h) {
		MenuNode n = blank();
		n.configure(type, x, y, w, h, true);
		parent.addChild(n);
		return n;
	}

	static void link(MenuNode n, MenuNode a, MenuNode b) {
		n.links[0] = a;
		n.links[1] = b;
		n.linkCount = 2;
	}

	// 44: select turns the page; past the last page, or on the right soft key, the scene ends.
	static void startScene(int textId, int firstLine, int linesPerPage, int lastLine, int flags) {
		// The state: text id, first line, lines a page, last line, flags. The text is measured at
		// 200 wide, as `drawMenuPage` wraps it.
		menuState = new int[] { textId, firstLine, linesPerPage, lastLine < 0 ? measureText(getString(textId), 200, 0) : lastLine, flags };
		scriptResult = 0;
	}

	static void updateInputState(int[] state) {
		if (isKeyPressedOnce(264224)) {
			state[1] += state[2];
		}

		// 2 on the right soft key, 1 once paging has passed the last line, else 0.
		scriptResult = isKeyPressedOnce(524288) ? 2 : state[1] >= state[3] ? 1 : 0;
	}

	static void drawMenuPage(Graphics g, int[] state) {
		g.setColor(0);
		g.fillRect(10, 90, 220, 90);
		String[] lines = wrap(getString(state[0]), 200, 0);
		for (int k = 0; k < state[2] && state[1] + k < state[3]; ++k) {
			text(g, lines[state[1] + k], 20, 100 + 14 * k, Graphics.TOP | Graphics.LEFT);
		}

		softKeys(g, 99, 77);
	}

	/**
	 * 40: left / right pick a card; 5 or fire attacks (28), the left soft key opens the battle
	 * menu (27), the right one the in-game menu (31); 1, 3 and 7 the card's items (32), the
	 * supports (33) and the record (34).
	 */
	static void handleViewKeys(MenuNode n) {
		// No select key: 0 never matches.
		moveChoice(n.screenId, pickedCount, 16, 8, 0, true);
		selectedCard = cards[pickedCards[choiceValues[n.screenId]]];
		// (keys, root) pairs. 2080 is 5 or fire; 128, 512 and 8192 are 1, 3 and 7. Of several keys
		// down, the later pair wins.
		int[] keys = { 2080, 28, 262144, 27, 524288, 31, 128, 32, 512, 33, 8192, 34 };
		for (int k = 0; k < keys.length; k += 2) {
			if (isKeyPressedOnce(keys[k])) {
				nextRoot = keys[k + 1];
			}
		}
	}

	// The view's rows and its selection show the picked card.
	static void showPickedCard(MenuNode n) {
		n.counter = choiceValues[35];
	}

	static void syncSelection(MenuNode n) {
		showPickedCard(n);
	}

	// 46: the hit shows for a while.
	static void fadeHit(MenuNode n) {
		if (flash > 0) {
			--flash;
		}
	}

	// 48: the enemy's hit-point bar moves a point a tick to its hit points.
	static void moveEnemyBar(MenuNode n) {
		// Example: a counter of 20 with 17 hit points takes 3 ticks to settle.
		n.counter += n.counter < enemy.stats[1] ? 1 : n.counter > enemy.stats[1] ? -1 : 0;
	}

	// 50: the card that the enemy aims at.
	static void aimAtFront(MenuNode n) {
		n.counter = front();
	}

	// The first card of the line that stands.
	static int front() {
		int k = 0;
		// Stops at the last card even when it is down, so a loss shows as that card at 0 hit
		// points.
		while (k < pickedCount - 1 && cards[pickedCards[k]].stats[1] == 0) {
			++k;
		}

		return k;
	}

	static String name(Card card) {
		// Card kinds 0-5 and entry kinds 6-21 share strings from 341.
		return getString(341 + card.stats[0]);
	}

	static Card teamCard(int k) {
		return cards[pickedCards[k]];
	}

	// `text` in the middle of `n`.
	static void line(Graphics g, MenuNode n, String text) {
		text(g, text, n.clipRect[0] + n.clipRect[2] / 2, n.clipRect[1] + n.clipRect[3] / 2 - 6, Graphics.TOP | Graphics.HCENTER);
	}

	static void drawTitleLine(Graphics g, MenuNode n) {
		line(g, n, getString(120 + stage));
	}

	static void drawStatusLine(Graphics g, MenuNode n) {
		// Each side's move counts a turn, so turns 0 and 1 both show round 1.
		line(g, n, getString(109) + " " + (turn / 2 + 1) + "   " + getString(341 + PURSE) + " " + coins);
	}

	static void paintPortrait(Graphics g, MenuNode n) {
		g.setColor(9449520);
		// Bobs 3 pixels up and down, changing every 8 steps of `phase`.
		g.fillRect(35, 74 + n.phase / 8 % 2 * 3, 50, 50);
		MenuNode.tiles.drawTile(g, 12, 54, 93 + n.phase / 8 % 2 * 3, 0);
	}

	static void paintActorStatus(Graphics g, MenuNode n) {
		int[] s = enemy.stats;
		text(g, name(enemy), 130, 72, Graphics.TOP | Graphics.LEFT);
		g.setColor(16711680);
		// Scaled to 100 pixels: 12 of 24 draws 50.
		g.fillRect(130, 90, 100 * n.counter / s[2], 8);
		text(g, s[1] + "/" + s[2], 130, 100, Graphics.TOP | Graphics.LEFT);
		text(g, stats(enemy), 130, 114, Graphics.TOP | Graphics.LEFT);
	}

	static String stats(Card card) {
		// The attack shown includes the item bonus, as `strike` uses it.
		return getString(124) + " " + (card.stats[3] + card.stats[6]) + "  " + getString(125) + " " + card.stats[4];
	}

	// 46: the line of cards, one that stands no more grey, one just hit red.
	static void paintCharacterPanel(Graphics g, MenuNode n) {
		for (int k = 0; k < pickedCount; ++k) {
			Card card = teamCard(k);
			g.setColor(card.stats[1] == 0 ? 6316128 : flash > 0 && card == hit ? 12595248 : 2915468);
			// 80 pixels a card, so the 3 cards fill the 240-wide screen.
			g.fillRect(4 + 80 * k, 138, 72, 54);
			text(g, name(card), 40 + 80 * k, 146, Graphics.TOP | Graphics.HCENTER);
			text(g, card.stats[1] + "/" + card.stats[2], 40 + 80 * k, 166, Graphics.TOP | Graphics.HCENTER);
		}
	}

	static void paintSelection(Graphics g, MenuNode n) {
		g.setColor(16763904);
		g.drawRect(2 + 80 * n.counter, 136, 75, 57);
	}

	static void paintLabelList(Graphics g, MenuNode n) {
		line(g, n, getString(129) + " " + name(teamCard(n.counter)));
	}

	static void drawNameLine(Graphics g, MenuNode n) {
		line(g, n, name(teamCard(n.counter)));
	}

	static void drawStatRows(Graphics g, MenuNode n) {
		line(g, n, stats(teamCard(n.counter)));
	}

	static void drawResultText(Graphics g, MenuNode n) {
		line(g, n, result);
	}

	static void drawSummaryLine(Graphics g, MenuNode n) {
		line(g, n, getString(104));
	}

	static void drawButtonPair(Graphics g, MenuNode n) {
		softKeys(g, menu == null ? 97 : -1, menu == null ? 98 : -1);
	}

	// 27 and 31: the choice opens the child `first` on; the right soft key hides the node.
	static void openChild(MenuNode n, int first) {
		if (n.state == -1) {
			n.hide();
		} else if (n.nextChild >= 0) {
			n.children[first + n.nextChild].show();
		}
	}

	static void stepBattle(MenuNode n) {
		openChild(n, 3);
	}

	// 19: the acting card.
	static void pickActingCard(MenuNode n) {
		selectedCard = teamCard(choiceValues[n.screenId]);
	}

	static void drawUnitInfo(Graphics g, MenuNode n) {
		line(g, n, "< " + name(selectedCard) + "  " + selectedCard.stats[1] + "/" + selectedCard.stats[2] + " >");
	}

	static void drawCardStats(Graphics g, MenuNode n) {
		text(g, stats(selectedCard), 120, n.clipRect[1] + 8, Graphics.TOP | Graphics.HCENTER);
		rows(g, n, ids(105, 3), choiceValues[4], n.clipRect[1] + 32, true);
	}

	/**
	 * The index that the list child of `n` picked, or -1. The list's right soft key hides `n`.
	 * Both are taken, so that they count once.
	 */
	static int picked(MenuNode n) {
		MenuNode list = n.children[0];
		// Reading `nextChild` and `state` takes them, so a pick or back acts once.
		int k = list.nextChild;
		list.nextChild = -1;
		if (list.state == -1) {
			list.state = 0;
			n.hide();
			k = -1;
		}

		return k;
	}

	// 24: the acting card uses the picked item, a potion 5 hit points, an elixir all, and
	// retreats to the end of the line.
	static void stepRetreat(MenuNode n) {
		ListEntry item = picked(n) >= 0 ? n.children[0].target : null;
		// A down card can't use an item, and the purse is no item.
		if (item != null && item.kind != PURSE && selectedCard.stats[1] > 0) {
			// Kind 12 heals 5 points; any other heals 99, which `heal` caps at the most hit
			// points.
			heal(selectedCard, item.kind == 12 ? 5 : 99);
			// Using the last one drops the entry from the list.
			lists[3].add(item.kind, -1);
			int k = choiceValues[3];
			int card = pickedCards[k];
			// The acting card goes to the end of the line: slot 0 of {0, 1, 2} gives {1, 2, 0}.
			System.arraycopy(pickedCards, k + 1, pickedCards, k, pickedCount - 1 - k);
			pickedCards[pickedCount - 1] = card;
			endTurn();
		}
	}

	static void heal(Card card, int points) {
		card.stats[1] = Math.min(card.stats[2], card.stats[1] + points);
	}

	static void drawSelectAltList(Graphics g, MenuNode n) {
		g.setColor(0);
		g.fillRect(n.clipRect[0], n.clipRect[1], n.clipRect[2], n.clipRect[3]);
		if (n.parent.screenType == 30) {
			rows(g, n, ids(136, 3), choiceValues[9], n.clipRect[1] + 40, false);
		} else {
			drawList(g, n, n.children[0], n.clipRect[1] + 14);
		}
	}

	/**
	 * The entries of `list` from the first in view: a name a row (style 3) or a name with its
	 * description under it (style 4), the count on the right, the choice marked.
	 */
	static void drawList(Graphics g, MenuNode n, MenuNode list, int y) {
		drawEntries(g, n, list.firstShown, choiceValues[list.screenId], list.style, y);
	}

	static void drawEntries(Graphics g, MenuNode n, ListEntry first, int choice, int style, int y) {
		int h = style == 4 ? 28 : 16;
		int x = n.clipRect[0];
		int k = 0;
		for (ListEntry e = first; e != null; e = e.next) {
			if (k++ == choice) {
				g.setColor(2105440);
				g.fillRect(x + 6, y - 1, n.clipRect[2] - 12, h);
			}

			text(g, getString(341 + e.kind), x + 12, y, Graphics.TOP | Graphics.LEFT);
			// Counts show where they mean something: above 0, and in the record.
			if (e.count != 0 || e.kind >= 19) {
				text(g, "" + (e.kind == PURSE ? coins : e.count), x + n.clipRect[2] - 12, y, Graphics.TOP | Graphics.RIGHT);
			}
			if (style == 4) {
				text(g, getString(411 + e.kind), x + 12, y + 13, Graphics.TOP | Graphics.LEFT);
			}

			y += h;
		}
	}

	// 25: select rests the acting card, 2 hit points back.
	static void stepWait(MenuNode n) {
		if (n.state == -1) {
			n.hide();
		} else if (n.nextChild >= 0 && selectedCard.stats[1] > 0) {
			heal(selectedCard, 2);
			endTurn();
		}
	}

	static void drawCoinPanel(Graphics g, MenuNode n) {
		page(g, n, wrap(getString(108) + "|" + getString(341 + PURSE) + " " + coins, n.clipRect[2] - 24, 0), 0);
	}

	// 21: the acting card swaps places with the picked one.
	static void swapCommand(MenuNode n) {
		int j = picked(n);
		if (j >= 0) {
			int card = pickedCards[choiceValues[3]];
			pickedCards[choiceValues[3]] = pickedCards[j];
			pickedCards[j] = card;
			endTurn();
		}
	}

	static void drawCursorRow(Graphics g, MenuNode n) {
		String[] names = new String[pickedCount];
		for (int k = 0; k < pickedCount; ++k) {
			names[k] = name(teamCard(k));
		}

		rows(g, n, names, choiceValues[n.children[0].screenId], n.clipRect[1] + 12, false);
	}

	// 28: the choice is the card that strikes or, on the enemy's turn, the card struck.
	static void stepMove(MenuNode n) {
		if (n.state == -1) {
			n.hide();
		} else if (n.nextChild >= 0 && teamCard(n.nextChild).stats[1] > 0) {
			if (!enemyTurn) {
				selectedCard = teamCard(n.nextChild);
			}

			n.children[0].show();
		}
	}

	// 22: the picked move strikes and shows for a while; then the turn ends.
	static void stepAttack(MenuNode n) {
		if (n.state == -1) {
			n.hide();
			endTurn();
		} else if (n.timer < 0 && picked(n) >= 0) {
			// On the enemy's turn the choice is the card struck.
			Card card = teamCard(choiceValues[6]);
			strike(enemyTurn ? enemy : card, enemyTurn ? card : enemy, n.children[0].target);
			n.timer = 15;
		}
	}

	/**
	 * `from` strikes `to`: attack, item bonus and the move's power, less the defence (none
	 * against a pierce), 1 at least; the support adds 1 for the team or takes 1 off. Fury costs the
	 * striker 2 hit points.
	 */
	static void strike(Card from, Card to, ListEntry move) {
		// Card 0 (attack 4, bonus 1) with a power-2 move against the first enemy (defence 2) deals
		// 4 + 1 + 2 - 2 = 5, or 6 with support 15.
		int damage = from.stats[3] + from.stats[6] + move.count - (move.kind == 17 ? 0 : to.stats[4]);
		damage += (support == 15 && from != enemy ? 1 : 0) - (support == 14 && to != enemy ? 1 : 0);
		damage = Math.max(1, damage);
		to.stats[1] = Math.max(0, to.stats[1] - damage);
		if (move.kind == 18) {
			// Fury never takes the striker below 1 hit point.
			from.stats[1] = Math.max(1, from.stats[1] - 2);
		}

		result = name(from) + " > " + name(to) + " -" + damage;
		hit = to;
		flash = 40;
		// Vibration only when a team card is hit.
		if (to != enemy && settings[1] && midlet != null) {
			Display.getDisplay(midlet).vibrate(200);
		}
	}

	static void drawSelectList(Graphics g, MenuNode n) {
		String card = name(teamCard(choiceValues[6]));
		text(g, n.timer > 0 ? result : "< " + (enemyTurn ? name(enemy) + " > " + card : card + " > " + name(enemy)) + " >", 120, n.clipRect[1] + 12, Graphics.TOP | Graphics.HCENTER);
		drawList(g, n, n.children[0], n.clipRect[1] + 32);
	}

	/**
	 * After a move: a win shows the results (28's child 2), a loss the game over; else the other
	 * side plays. The enemy strikes on 28, and builds up on 30 every third turn.
	 */
	static void endTurn() {
		++turn;
		if (enemy.stats[1] == 0) {
			// Stage 0 pays 10 coins and stage 2 pays 30.
			coins += 10 * (stage + 1);
			cleared |= 1 << stage;
			lists[6].add(19, 1);
			// Needs an open menu with children 1 and 2.
			menu.children[1].visible = false;
			menu.children[2].show();
		} else if (teamCard(front()).stats[1] == 0) {
			lists[6].add(20, 1);
			nextRoot = 39;
		} else if (enemyTurn) {
			enemyTurn = false;
			// 0 closes the menu and opens no root, back to the view.
			nextRoot = 0;
		} else {
			enemyTurn = true;
			selectedCard = enemy;
			// Read after the increment: the enemy builds up on turns 2, 5, 8 and so on.
			boolean build = turn % 3 == 2;
			// (kind, value) pairs for `tick`. `random.nextInt(3)` gives 0-2, one of three rows.
			script = build ? new int[] { 5, 1, 0, 8, 1, random.nextInt(3), 0, 8, 2, 0, 5, 0 } : new int[] { 5, 1, 0, 8, 1, front(), 0, 8, 2, 0, 0, 8, 1, random.nextInt(3), 0, 8, 2, 0, 5, 0 };
			scriptAt = 0;
			nextRoot = build ? 30 : 28;
		}
	}

	// 30: the enemy builds up its attack, its defence or 3 hit points; then the turn ends.
	static void stepBuild(MenuNode n) {
		if (n.state == -1) {
			endTurn();
		} else if (n.nextChild >= 0 && n.timer < 0) {
			// Choice 0 raises attack (`stats[3]`), 1 defence (`stats[4]`), 2 heals 3.
			if (n.nextChild == 2) {
				heal(enemy, 3);
			} else {
				++enemy.stats[3 + n.nextChild];
			}

			result = name(enemy) + ": " + getString(136 + n.nextChild);
			n.timer = 15;
		}
	}

	/**
	 * In modes 1 and 2 a node takes its choice from the command channel: the pending command
	 * applies, and `cmdSelect` selects.
	 */
	static int dispatchChoice(MenuNode n) {
		if (MenuNode.cmdPending) {
			n.applyCommand();
		}

		wrapped = false;
		// `cmdSelect` stands in for a select key; the choice itself doesn't move here.
		lastMenuIndex = MenuNode.cmdSelect ? choiceValues[n.screenId] : -1;
		return choiceValues[n.screenId];
	}

	// 26: then the rewards.
	static void updateMenuSelect(MenuNode n) {
		if (n.state == -1 || n.nextChild >= 0) {
			nextRoot = 29;
		}
	}

	static void drawResults(Graphics g, MenuNode n) {
		text(g, getString(enemy.stats[1] == 0 ? 110 : 111), 120, n.clipRect[1] + 42 * pickedCount + 8, Graphics.TOP | Graphics.HCENTER);
	}

	// 18: a card of the team.
	static void drawCardInfo(Graphics g, MenuNode n) {
		Card card = cards[n.keys[0]];
		if (n.index == choiceValues[n.parent.screenId]) {
			g.setColor(2105440);
			g.fillRect(n.clipRect[0] + 4, n.clipRect[1] + 2, n.clipRect[2] - 8, n.clipRect[3] - 4);
		}

		text(g, name(card) + "  " + card.stats[1] + "/" + card.stats[2], n.clipRect[0] + 10, n.clipRect[1] + 6, Graphics.TOP | Graphics.LEFT);
		text(g, stats(card), n.clipRect[0] + 10, n.clipRect[1] + 22, Graphics.TOP | Graphics.LEFT);
	}

	// The populated list shows the entries of `from`: the moves, or what the player owns.
	static void populateListFrom(int hint, MenuNode list, EntryList from) {
		list.target = from.first;
		list.firstShown = from.first;
		// The purse, last in `lists[3]`, is not counted: {12: 1, PURSE} gives 1.
		list.itemCount = from.size() - (from == lists[3] ? 1 : 0);
	}

	static void populateList(int hint, MenuNode list, int card) {
		populateListFrom(hint, list, card < 0 ? lists[3] : cards[card].items);
	}

	// A list child keeps `target` at its choice.
	static void scrollWidget(MenuNode n) {
		ListEntry e = n.firstShown;
		// A choice past the last entry leaves `target` null.
		for (int k = choiceValues[n.screenId]; k > 0 && e != null; --k) {
			e = e.next;
		}

		n.target = e;
		++n.phase;
	}

	/**
	 * 29: the choice is the card that gets the stage's item; one that has it gets the message 57
	 * instead. The right soft key goes on without it.
	 */
	static void updateSelectCard(MenuNode n) {
		Card card = teamCard(choiceValues[n.screenId]);
		MenuNode details = n.children[0];
		details.children[0].firstShown = card.items.first;
		scrollWidget(details.children[0]);
		if (n.state == -1) {
			nextRoot = 41;
		} else if (n.nextChild >= 0) {
			ListEntry e = card.items.first;
			// The stage's item is kind 9 + stage.
			while (e != null && e.kind != 9 + stage) {
				e = e.next;
			}

			if (e == null) {
				// Its bonus is 2 + stage: stage 0 gives kind 9 with 2.
				card.items.add(9 + stage, 2 + stage);
				nextRoot = 41;
			} else {
				details.show();
				details.children[1].show();
			}
		}
	}

	static void drawPickedList(Graphics g, MenuNode n) {
		String[] lines = wrap(getString(128) + " " + getString(350 + stage) + "|" + getString(703), 140, 0);
		page(g, n, lines, 0);
		int y = n.clipRect[1] + 16 + 14 * lines.length;
		text(g, "< " + name(teamCard(choiceValues[24])) + " >", 120, y, Graphics.TOP | Graphics.HCENTER);
		drawList(g, n, n.children[0], y + 18);
	}

	// 23: back from the message, to the choice.
	static void backToRewards(MenuNode n) {
		n.reset();
	}

	// 57: a key closes the message.
	static void closeMessage(MenuNode n) {
		if (isKeyPressedOnce(788512)) {
			n.hide();
		}
	}

	static void drawDialogFrame(Graphics g, MenuNode n) {
		line(g, n, name(teamCard(choiceValues[24])) + " " + getString(127));
		softKeys(g, -1, 77);
	}

	// 41: the next stage, the shop or the main menu.
	static void handleMenuKeys(MenuNode n) {
		if (n.state == -1 || n.nextChild == 2) {
			toMainMenu();
		} else if (n.nextChild == 1) {
			nextRoot = 43;
		} else if (n.nextChild == 0) {
			// After stage 2 comes stage 0.
			queueStage(n, (stage + 1) % 3);
		}
	}

	static void drawSlotIcons(Graphics g, MenuNode n) {
		g.setColor(0);
		g.fillRect(20, 100, 200, 80);
		text(g, getString(134), 120, 108, Graphics.TOP | Graphics.HCENTER);
		for (int k = 0; k < 3; ++k) {
			MenuNode.tiles.drawTile(g, 12, 54 + 66 * k, 130, 0);
		}

		rows(g, n, ids(112, 3), choiceValues[n.screenId], 150, true);
	}

	// 39: select or back goes to the main menu.
	static void updateSelection(MenuNode n) {
		if (n.state == -1 || n.nextChild >= 0) {
			toMainMenu();
		}
	}

	// Bit k of `badges`: stage k cleared (0-2), a win (3), an item owned (4), 50 coins (5).
	static void collectBadges() {
		// `lists[6]` always starts with the wins (kind 19), which `add` never removes. The purse
		// makes `lists[3]` at least 1 long. Stages 0 and 2 cleared with a win gives 5 | 8 = 13.
		badges = cleared | (lists[6].first.count > 0 ? 8 : 0) | (lists[3].size() > 1 ? 16 : 0) | (coins >= 50 ? 32 : 0);
	}

	static void drawBadges(Graphics g, MenuNode n) {
		text(g, getString(135), 120, 30, Graphics.TOP | Graphics.HCENTER);
		text(g, getString(140 + choiceValues[n.screenId]), 120, 50, Graphics.TOP | Graphics.HCENTER);
		for (int k = 0; k < 6; ++k) {
			int x = iconSheet.originX + 30 * k;
			g.setColor(k == choiceValues[n.screenId] ? 16763904 : 6316128);
			g.drawRect(x - 2, iconSheet.originY - 2, 15, 15);
			if ((badges >> k & 1) != 0) {
				iconSheet.drawTile(g, 12, x, iconSheet.originY, 0);
			}
		}
	}

	static void updateItemMenu(MenuNode n) {
		openChild(n, 0);
	}

	static void drawGameMenu(Graphics g, MenuNode n) {
		g.setColor(0);
		g.fillRect(30, 70, 180, 140);
		text(g, getString(133), 120, 80, Graphics.TOP | Graphics.HCENTER);
		if (n.activeChild < 0) {
			rows(g, n, ids(115, 5), choiceValues[n.screenId], 104, false);
			softKeys(g, 76, 77);
		}
	}

	// 8: select leaves the stage for the main menu; the right soft key hides the bar.
	static void cancelMenu(MenuNode n) {
		if (isKeyPressedOnce(264224)) {
			toMainMenu();
		} else {
			back(n);
		}
	}

	static void drawMenuItem(Graphics g, MenuNode n) {
		line(g, n, getString(n.textId));
		softKeys(g, 90, 91);
	}

	/**
	 * 35 and 36: the hint names and describes the acting card (`keys[0]` 2) or the entry at the
	 * choice of the list beside it, and scrolls over it a line at a time.
	 */
	static void scrollHint(MenuNode n) {
		if (++n.ticks % 25 == 0) {
			++n.keys[2];
		}
	}

	static void scrollListHint(MenuNode n) {
		scrollHint(n);
	}

	static void drawHint(Graphics g, MenuNode n) {
		int kind = n.keys[0] == 2 ? selectedCard.stats[0] : -1;
		for (int k = 0; k < n.parent.childCount && kind < 0; ++k) {
			MenuNode c = n.parent.children[k];
			// A list is a node of type 1, found directly or as the first child of a visible
			// sibling.
			c = c.screenType != 1 && c.visible && c.childCount > 0 ? c.children[0] : c;
			if (c.screenType == 1 && c.target != null) {
				kind = c.target.kind;
			}
		}

		if (kind >= 0) {
			String[] lines = wrap(getString(341 + kind) + ": " + getString(411 + kind), n.clipRect[2] - 24, 0);
			int rows = lineCount(n);
			// The first line cycles over the overflow: 7 lines in 5 rows start at 0, 1, 2, then 0
			// again.
			page(g, n, lines, lines.length > rows ? n.keys[2] % (lines.length - rows + 1) : 0);
		}
	}

	static void drawHintBar(Graphics g, MenuNode n) {
		drawHint(g, n);
	}

	// 43: left / right switch the tab, select goes into its list; the right soft key goes back.
	static void updateTradeTabs(MenuNode n) {
		int tab = choiceValues[n.screenId];
		n.children[0].visible = tab == 0;
		n.children[1].visible = tab == 1;
		if (n.state == -1) {
			nextRoot = 41;
		} else if (n.nextChild >= 0) {
			// Choice 17 goes back to the top, since the list may have changed.
			choiceValues[17] = 0;
			n.children[tab].show();
		}
	}

	static void drawTabBar(Graphics g, MenuNode n) {
		TileSheet icons = MenuNode.tiles;
		for (int k = 0; k < 2; ++k) {
			icons.drawTile(g, 12, icons.originX - 6 + 120 * k, icons.originY, 0);
		}

		rows(g, n, ids(149, 2), choiceValues[n.screenId], icons.originY + 18, true);
		text(g, getString(341 + PURSE) + " " + coins, 120, 70, Graphics.TOP | Graphics.HCENTER);
	}

	// 37, 38: the pick opens the quantity panel; the list's back key goes back to the tabs.
	static void pickToTrade(MenuNode n) {
		MenuNode panel = n.parent.children[3];
		// The purse can't be traded.
		if (picked(n) >= 0 && n.children[0].target.kind != PURSE) {
			// The quantity starts at 1, and phase 0 clears an earlier refusal.
			panel.counter = 1;
			panel.phase = 0;
			panel.show();
		}
	}

	static void pickToBuy(MenuNode n) {
		pickToTrade(n);
	}

	static void drawTradePage(Graphics g, MenuNode n) {
		drawList(g, n, n.children[0], n.clipRect[1] + 4);
	}

	static void drawTradeSummary(Graphics g, MenuNode n) {
		drawTradePage(g, n);
	}

	// 3: up / down the quantity; select trades that many, or shows that it can't.
	static void updateQuantity(MenuNode n) {
		// 258 is 2 or up, with no upper bound; 16388 is 8 or down, never below 1.
		if (isKeyPressedOnce(258)) {
			++n.counter;
		} else if (isKeyPressedOnce(16388) && n.counter > 1) {
			--n.counter;
		}

		if (n.state == -1) {
			n.hide();
		} else if (n.nextChild >= 0) {
			if (trade(n.parent, n.counter)) {
				n.hide();
			} else {
				n.phase = 1;
			}
		}
	}

	/**
	 * Sells (tab 0) or buys (tab 1) `count` of the entry at the tab's choice, at the shop's price.
	 * A buy that the coins don't cover, or a sale of more than the player owns, is refused.
	 */
	static boolean trade(MenuNode shop, int count) {
		int tab = choiceValues[shop.screenId];
		ListEntry e = shop.children[tab].children[0].target;
		// Buying 2 potions at 5 costs 10. A sale pays the same price per item.
		int price = price(e.kind) * count;
		if (tab == 1 ? price > coins : count > e.count) {
			return false;
		}

		coins += tab == 1 ? -price : price;
		// Selling all of a kind drops its entry, hence the refill of the sale list and its choice
		// at 0.
		lists[3].add(e.kind, tab == 1 ? count : -count);
		populateListFrom(0, shop.children[0].children[0], lists[3]);
		choiceValues[17] = 0;
		return true;
	}

	static int price(int kind) {
		ListEntry e = lists[4].first;
		// `kind` must be in `lists[4]`, or the walk reaches the end.
		while (e.kind != kind) {
			e = e.next;
		}

		return e.count;
	}

	static void drawCountPanel(Graphics g, MenuNode n) {
		int tab = choiceValues[n.parent.screenId];
		ListEntry e = n.parent.children[tab].children[0].target;
		page(g, n, new String[] { getString(146 + tab), getString(341 + e.kind) + " x" + n.counter, "= " + price(e.kind) * n.counter, n.phase == 1 ? getString(148) : "" }, 0);
	}

	// 32: the picked item becomes the one that the card strikes with.
	static void planAttack(MenuNode n) {
		if (picked(n) >= 0) {
			// The entry's count becomes the bonus that `strike` adds.
			selectedCard.stats[5] = n.children[0].target.kind;
			selectedCard.stats[6] = n.children[0].target.count;
		}
	}

	static void drawHeaderPanel(Graphics g, MenuNode n) {
		text(g, name(selectedCard) + ": " + getString(341 + selectedCard.stats[5]), 120, 20, Graphics.TOP | Graphics.HCENTER);
		drawList(g, n, n.children[0], 44);
	}

	// 33: the picked support becomes the team's.
	static void planSupport(MenuNode n) {
		if (picked(n) >= 0) {
			// 14 and 15 are the supports that `strike` reads.
			support = n.children[0].target.kind;
		}
	}

	static void drawDetailPanel(Graphics g, MenuNode n) {
		text(g, getString(152) + ": " + getString(support < 0 ? 153 : 341 + support), 120, 20, Graphics.TOP | Graphics.HCENTER);
		drawList(g, n, n.children[0], 44);
	}

	// 34: up / down walk the record; the right soft key goes back.
	static void updateRecord(MenuNode n) {
		// Down steps on, up back, no select, and no wrapping.
		moveChoice(n.screenId, n.itemCount, 16388, 258, 0, false);
		back(n);
	}

	static void drawRecord(Graphics g, MenuNode n) {
		text(g, getString(151), 120, 20, Graphics.TOP | Graphics.HCENTER);
		drawEntries(g, n, lists[6].first, choiceValues[n.screenId], 3, 44);
	}
}
