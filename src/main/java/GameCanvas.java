import java.io.InputStream;
import java.util.Hashtable;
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
	static int keysOnce;
	static int[] choiceValues = new int[40];
	static boolean wrapped;
	static int lastMenuIndex = -1;
	// Slot 0 is the stage that a pick queued, -1 for none.
	static int[] commandQueue = { -1 };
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
		keysOnce = keysDown;
		keysDown = 0;
		(menu != null ? menu : view).tick();
		if (nextRoot >= 0) {
			int type = nextRoot;
			nextRoot = -1;
			if (menu != null) {
				closeMenu();
			}

			open(type);
		}
	}

	// Obtains a root, full screen and without a frame of its own.
	static MenuNode open(int type) {
		MenuNode n = MenuNode.obtain();
		for (int i = 0; i < 4; ++i) {
			n.tileIds[i] = -1;
		}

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
		while (n.activeChild >= 0) {
			n = n.children[n.activeChild];
		}

		return n;
	}

	protected final synchronized void keyPressed(int code) {
		int bit;
		if (code >= '0' && code <= '9') {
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
	static int computeCollisionDistance(int id, int count, int next, int prev, int select, boolean loop) {
		int value = count <= 0 ? 0 : choiceValues[id];
		wrapped = false;
		if (count > 0 && isKeyPressedOnce(next)) {
			if (++value >= count) {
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
		lastMenuIndex = isKeyPressedOnce(select) ? value : -1;
		if (lastMenuIndex >= 0 && settings[0] && midlet != null) {
			AlertType.CONFIRMATION.playSound(Display.getDisplay(midlet));
		}

		return value;
	}

	static String getString(int id) {
		if (strings == null) {
			strings = new Hashtable();
			try {
				InputStream in = GameCanvas.class.getResourceAsStream("/strings.txt");
				StringBuffer line = new StringBuffer();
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
		for (int i = 0; i <= text.length();) {
			int end = i;
			while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '|') {
				++end;
			}

			String word = text.substring(i, end);
			if (line.length() > 0 && FONTS[font].stringWidth(line + " " + word) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}

			line.append(line.length() > 0 ? " " : "").append(word);
			if (end >= text.length() || text.charAt(end) == '|') {
				lines.addElement(line.toString());
				line.setLength(0);
			}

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
		if (view != null) {
			view.paint(g);
		}

		if (menu != null) {
			menu.paint(g);
		}
	}

	// Draws `text` in white with the small font; `anchor` as in `Graphics.drawString`.
	static void text(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(FONTS[0]);
		g.setColor(16777215);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * The `labels` in the middle of `n` from `y`, one under the other or, `across`, side by side,
	 * the one at `choice` marked.
	 */
	static void rows(Graphics g, MenuNode n, String[] labels, int choice, int y, boolean across) {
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
		g.setClip(0, 0, 240, 320);
		if (left >= 0) {
			text(g, getString(left), 2, 318, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (right >= 0) {
			text(g, getString(right), 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	// 42, the main menu: the choice opens that child, and the right soft key Exit.
	static void updateConfirm(MenuNode n) {
		if (n.state == -1) {
			n.children[7].show();
		} else if (n.nextChild >= 0) {
			n.children[n.nextChild].show();
		}
	}

	static void drawFramePanel(Graphics g, MenuNode n) {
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
	static EntryList[] nodeSlots = new EntryList[7];
	static Card[] sprites;
	static Card selectedUnit;
	static int[] pickedCards;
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
		sprites = new Card[6];
		for (int k = 0; k < 6; ++k) {
			sprites[k] = new Card();
			sprites[k].stats = new int[7];
			System.arraycopy(BASE[k], 0, sprites[k].stats, 0, 7);
			if (k < 3) {
				sprites[k].items.add(BASE[k][5], BASE[k][6]);
			}
		}

		pickedCards = new int[] { 0, 1, 2 };
		selectedUnit = sprites[0];
		coins = 20;
		cleared = 0;
		support = -1;
		nodeSlots[0] = list(new int[] { 16, 2, 17, 0, 18, 4 });
		nodeSlots[3] = list(new int[] { 12, 1, PURSE, 0 });
		nodeSlots[4] = list(new int[] { 12, 5, 13, 12, PURSE, 0 });
		nodeSlots[5] = list(new int[] { 14, 0, 15, 0 });
		nodeSlots[6] = list(new int[] { 19, 0, 20, 0, PURSE, 0 });
	}

	// A list of the (kind, count) pairs, in their order.
	static EntryList list(int[] pairs) {
		EntryList entries = new EntryList();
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

	// 16, 17: the pick queues that stage and finishes the node, so that `evaluate` starts it.
	static void updateOptionMenu(MenuNode n) {
		if (n.state == -1) {
			n.hide();
		} else if (n.nextChild >= 0) {
			commandQueue[0] = n.nextChild;
			n.nextChild = -1;
			n.timer = 0;
		}
	}

	// Marks the chosen row in the margin, where the rows leave room.
	static void drawSlotHighlight(Graphics g, MenuNode n) {
		g.setColor(16763904);
		g.fillRect(n.clipRect[0] + 2, 106 + 54 * choiceValues[n.screenId], 8, 12);
	}

	// 15: a stage's name, and whether it is cleared.
	static void drawSlotGrid(Graphics g, MenuNode n) {
		int x = n.clipRect[0] + n.clipRect[2] / 2;
		text(g, getString(120 + n.index), x, n.clipRect[1] + 12, Graphics.TOP | Graphics.HCENTER);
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
	static void handleDecrease(MenuNode n) {
		if (++n.ticks % 20 == 0 || isKeyPressedOnce(16388)) {
			++n.counter;
		}

		back(n);
	}

	static void drawUnitPanel(Graphics g, MenuNode n) {
		String[] lines = wrap(getString(n.pendingId), n.clipRect[2] - 24, 0);
		page(g, n, lines, n.counter % lines.length);
	}

	// 6: select turns the page.
	static void handleIncrease(MenuNode n) {
		if (isKeyPressedOnce(264224)) {
			++n.counter;
		}

		back(n);
	}

	static void drawCounterPanel(Graphics g, MenuNode n) {
		String[] lines = wrap(getString(n.pendingId), n.clipRect[2] - 24, 0);
		int rows = (n.clipRect[3] - 40) / 14;
		int pages = (lines.length + rows - 1) / rows;
		int page = n.counter % pages;
		page(g, n, lines, page * rows);
		text(g, (page + 1) + "/" + pages, n.clipRect[0] + n.clipRect[2] - 14, n.clipRect[1] + n.clipRect[3] - 14, Graphics.BOTTOM | Graphics.RIGHT);
	}

	// Draws as many of `lines` from `first` as `n` holds.
	static void page(Graphics g, MenuNode n, String[] lines, int first) {
		int rows = (n.clipRect[3] - 40) / 14;
		for (int k = 0; k < rows && first + k < lines.length; ++k) {
			text(g, lines[first + k], n.clipRect[0] + 14, n.clipRect[1] + 16 + 14 * k, Graphics.TOP | Graphics.LEFT);
		}
	}

	// 7: the left soft key opens the info link; the right one goes back.
	static void openPortalAlt() {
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
	static void updateUnitState(MenuNode n) {
		if (n.state != -1 && n.nextChild == 0) {
			newGame();
			if (view != null) {
				toMainMenu();
			}
		}

		if (n.state == -1 || n.nextChild >= 0) {
			n.hide();
		}
	}

	static void drawGameView(Graphics g, MenuNode n) {
		text(g, getString(n.textId), 120, n.clipRect[1] + 20, Graphics.TOP | Graphics.HCENTER);
		rows(g, n, ids(90, 2), choiceValues[n.screenId], n.clipRect[1] + 50, true);
	}

	// Ends a running stage: the view goes back to the pool, and the main menu opens.
	static void toMainMenu() {
		if (view != null) {
			view.recycle();
			view = null;
		}

		nextRoot = 42;
	}

	// 45: opens the portal link once, over the black backdrop; a key goes back.
	static void setStartUrl() {
		MenuNode n = active();
		if (n.counter++ == 0) {
			platformRequest("Portal-URL");
		} else if (isKeyPressedOnce(-1)) {
			n.counter = 0;
			n.hide();
		}
	}

	static void scrollWidget(MenuNode n) {
	}

	static void handleInput(MenuNode n) {
	}

	static void cancelMenu(MenuNode n) {
	}

	static void selectMenu(MenuNode n) {
	}

	static void stepHold(MenuNode n) {
	}

	static void swapCommand(MenuNode n) {
	}

	static void stepAttack(MenuNode n) {
	}

	static void updateBuyDialog(MenuNode n) {
	}

	static void stepRetreat(MenuNode n) {
	}

	static void stepWait(MenuNode n) {
	}

	static void updateMenuSelect(MenuNode n) {
	}

	static void stepBattle(MenuNode n) {
	}

	static void stepMove(MenuNode n) {
	}

	static void updateSelectCard(MenuNode n) {
	}

	static void stepBuild(MenuNode n) {
	}

	static void updateItemMenu(MenuNode n) {
	}

	static void planAttack(MenuNode n) {
	}

	static void planSupport(MenuNode n) {
	}

	static void updateCounters(MenuNode n) {
	}

	static void drawBottomBar(MenuNode n) {
	}

	static void drawSideBar(MenuNode n) {
	}

	static void backToParent(MenuNode n) {
	}

	static void returnToParent(MenuNode n) {
	}

	static void updateSelection(MenuNode n) {
	}

	static void handleInput2(MenuNode n) {
	}

	static void handleMenuKeys(MenuNode n) {
	}

	static void updateTradeTabs(MenuNode n) {
	}

	static int[] menuState = new int[6];
	static int scriptResult;

	static void startScene(int textId, int firstLine, int linesPerPage, int lastLine, int flags) {
	}

	static void updateInputState(int[] state) {
	}

	static void drawMenuPage(Graphics g, int[] state) {
	}

	static void updateSkillUse(MenuNode n) {
	}

	static void resetActor(MenuNode n) {
	}

	static void syncSelection(MenuNode n) {
	}

	static void buildTargetList(MenuNode n) {
	}

	static void updateConfirm2(MenuNode n) {
	}

	static int dispatchChoice(MenuNode n) {
		return 0;
	}

	static void startStage() {
		commandQueue[0] = -1;
	}

	static void collectControlFlags() {
	}

	static void populateList(int hint, MenuNode list, int card) {
	}

	static void populateListFrom(int hint, MenuNode list, EntryList from) {
	}


	static void drawCountPanel(Graphics g, MenuNode n) {
	}

	static void drawMenuItem(Graphics g, MenuNode n) {
	}

	static void drawStatusLine(Graphics g, MenuNode n) {
	}

	static void drawTitleLine(Graphics g, MenuNode n) {
	}

	static void drawStatRows(Graphics g, MenuNode n) {
	}

	static void drawButtonPair(Graphics g, MenuNode n) {
	}

	static void drawResultText(Graphics g, MenuNode n) {
	}

	static void drawSummaryLine(Graphics g, MenuNode n) {
	}

	static void drawCardInfo(Graphics g, MenuNode n) {
	}

	static void drawUnitInfo(Graphics g, MenuNode n) {
	}

	static void drawCardStats(Graphics g, MenuNode n) {
	}

	static void drawCursorRow(Graphics g, MenuNode n) {
	}

	static void drawSelectList(Graphics g, MenuNode n) {
	}

	static void drawPickedList(Graphics g, MenuNode n) {
	}

	static void drawSelectAltList(Graphics g, MenuNode n) {
	}

	static void drawCoinPanel(Graphics g, MenuNode n) {
	}

	static void drawHeaderPanel2(Graphics g, MenuNode n) {
	}

	static void drawItemList2(Graphics g, MenuNode n) {
	}

	static void drawHeaderPanel(Graphics g, MenuNode n) {
	}

	static void drawDetailPanel(Graphics g, MenuNode n) {
	}

	static void drawRewardPanel(Graphics g, MenuNode n) {
	}

	static void drawStatusIcon(Graphics g, MenuNode n) {
	}

	static void drawHintBar(Graphics g, MenuNode n) {
	}

	static void drawTradePage(Graphics g, MenuNode n) {
	}

	static void drawTradeSummary(Graphics g, MenuNode n) {
	}

	static void drawBadges(Graphics g, MenuNode n) {
	}

	static void drawSlotIcons(Graphics g, MenuNode n) {
	}

	static void drawTabBar(Graphics g, MenuNode n) {
	}

	static void paintCharacterPanel(Graphics g, MenuNode n) {
	}

	static void paintPortrait(Graphics g, MenuNode n) {
	}

	static void paintActorStatus(Graphics g, MenuNode n) {
	}

	static void paintSelection(Graphics g, MenuNode n) {
	}

	static void paintLabelList(Graphics g, MenuNode n) {
	}

	static void drawDialogFrame(Graphics g, MenuNode n) {
	}

	static void drawNameLine(Graphics g, MenuNode n) {
	}
}
