/*
 * Builds and runs a tree of on-screen panels drawn from a fixed pool of 32 reusable nodes.
 * `configure` or `setScreen` picks a screen type, and a matching builder adds children, which are
 * painted, and links, which are ticked next to their owner. Each frame, `tick` sends input down
 * the chain of active children. The deepest node runs `evaluate` and its type's update handler in
 * `GameCanvas`, then ticks its links. `paint` draws the tiled frame and the type's content, then
 * the visible children on top. The static command fields are shared by all nodes: `applyCommand`
 * sets them, `evaluate` reads them in modes 1 and 2, and `tick` clears them. `initPool` must run
 * before `obtain`, and `setTileSet` must run before any frame is drawn.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Implementing `Constants` lets `TEXT_ID`, `BUTTON_Y`, `BUTTON_H` and `ROW_H` be used without a
 * qualifier.
 */
public final class MenuNode implements Constants {
	/**
	 * Size of the `children` array. `addChild` does not check it, so a builder may add at most
	 * nine children. `buildMainMenu` and `buildBattleMenu` add the most, eight each.
	 */
	private static final int MAX_CHILD_COUNT = 9;
	/**
	 * Size of the `links` array. `addLink` does not check it. `buildBattleMenu`, `buildCardItems`
	 * and `buildSupports` each use both slots.
	 */
	private static final int MAX_LINK_COUNT = 2;

	/**
	 * One sheet shared by every node's `paintFrame`. `buildShop` moves its origin, which affects
	 * every node that draws with it afterwards.
	 */
	static TileSheet tiles;
	int anchorX;
	int anchorY;
	/**
	 * Children are painted by `paint`, and `tick` forwards to one of them while `activeChild` is
	 * non-negative.
	 */
	MenuNode[] children;
	int childCount;
	/**
	 * Links are ticked after this node's own update but are not painted here. A link may also be a
	 * child (`buildMessage`) or a sibling (`child.addLink(child2)` in `buildPause`).
	 */
	MenuNode[] links;
	int linkCount;
	/**
	 * Set by `addChild`. `reset` and `showAt` use it to change the parent's `activeChild`.
	 */
	MenuNode parent;
	boolean visible;
	/**
	 * Position in the parent's `children`, set by `addChild`. `showAt` copies it into
	 * `parent.activeChild`.
	 */
	int index;
	/**
	 * Chooses the builder in `setScreen`, the update handler in `tick` and the draw handler in
	 * `paint`.
	 */
	int screenType;
	/**
	 * Holds {x, y, w, h}. When it is null, `paintFrame` draws nothing, which is the case for nodes
	 * set up with `setScreen` alone, because `clearState` nulls it.
	 */
	int[] clipRect;
	/**
	 * Holds {corner tile, horizontal edge tile, vertical edge tile, fill color}. A negative entry
	 * skips that piece. This array is not cleared on recycle.
	 */
	int[] tileIds;
	/**
	 * Passed to `GameCanvas.moveChoice` as the number of choices.
	 */
	int itemCount;
	int nextChild;
	int style;
	/**
	 * A value of -1 means this node handles input itself. Any other value is the index of the
	 * child that `tick` forwards to.
	 */
	int activeChild;
	int textId;
	int ticks;
	/**
	 * Checked only by `reset` on a root node. When it is true, `reset` calls
	 * `GameCanvas.closeMenu`. `setScreen` clears it.
	 */
	boolean dirty;
	int counter;
	int[] params;
	boolean loop;
	/**
	 * Countdown in ticks. A negative value (-1 from `setScreen` and `show`) never reaches 0,
	 * because `tick` only decrements positive values.
	 */
	int timer;
	int phase;
	/**
	 * Written by `evaluate`: 0 for no change, 4 if the choice went down, 5 if it went up, 6 if it
	 * wrapped, and -1 if the node finished with no stage queued.
	 */
	int state;
	ListEntry target;
	ListEntry firstShown;
	/**
	 * Grown eight slots at a time by `addKey`. Builders reached through `configure` for types 18,
	 * 20, 35, 57 and similar allocate eight slots first, so callers may write `keys[0..7]`
	 * directly.
	 */
	int[] keys;
	int keyCount;
	/**
	 * Index into `GameCanvas.choiceValues`. Neither `setScreen` nor `clearState` resets it, so a
	 * value set before `setScreen` survives it.
	 */
	int screenId;
	int bodyTextId;
	/**
	 * Command channel shared by all nodes. `applyCommand` sets it, and the end of a node's own
	 * `tick` clears `cmdPending`, `cmdSelect` and `cmdFinish`.
	 */
	static boolean cmdPending = false;
	static int cmdKind = -1;
	static int cmdValue = -1;
	static boolean cmdSelect = false;
	static boolean cmdFinish = false;
	/**
	 * Added to by command kind 0. While it is positive, `evaluate` in modes 1 and 2 uses one tick
	 * of it and returns early.
	 */
	static int delayTicks = 0;
	/**
	 * `evaluate` uses `moveChoice` in mode 0 and `dispatchChoice` in modes 1 and 2. Command kind 5
	 * changes it.
	 */
	static byte mode = 0;
	// Nodes are recycled through a fixed pool instead of being allocated per screen.
	private static MenuNode[] pool = null;
	/**
	 * Index of the next free node in `pool`. It is 31 when every node is free, `obtain` lowers it
	 * and `recycle` raises it.
	 */
	static int poolTop = 0;
	private static final int POOL_SIZE = 32;

	/**
	 * Arrays are allocated once per pooled node here, so reusing a node never reallocates
	 * `children`, `links` or `tileIds`. `clearState` does not touch `anchorX` or `anchorY`, so
	 * these defaults hold only until a builder changes them.
	 */
	private MenuNode() {
		anchorX = 76;
		anchorY = 77;
		target = null;
		firstShown = null;
		linkCount = 0;
		childCount = 0;
		children = new MenuNode[MAX_CHILD_COUNT];
		tileIds = new int[4];
		links = new MenuNode[MAX_LINK_COUNT];
		screenType = 0;
		state = 0;
		dirty = false;
		index = 0;
	}

	/**
	 * The parent case hands input back to the parent by clearing its `activeChild`. A root with
	 * `dirty` set closes the menu. A clean root does nothing.
	 */
	final void reset() {
		switch (null != this.parent ? 0 : (this.dirty ? 1 : 2)) {
			case 0:
				this.parent.activeChild = -1;
				break;
			case 1:
				GameCanvas.closeMenu();
				break;
			case 2:
			default:
				break;
		}
	}

	final void hide() {
		// Reset runs before the node is marked invisible, so the parent stops forwarding input in
		// the same step.
		this.reset();
		this.visible = false;
	}

	/**
	 * Makes this node the parent's active child, so the parent's `tick` forwards to it, and clears
	 * this node's own selection state. For example, with `showAt(3)` the timer goes 3→2→1→0 over
	 * three ticks, because `tick` runs `evaluate` before it decrements. `evaluate` then sees 0 on
	 * the fourth tick and finishes. `show` passes -1, so no timeout happens.
	 */
	final void showAt(int timer) {
		if (null != this.parent) {
			this.parent.activeChild = this.index;
		}

		this.activeChild = -1;
		this.visible = true;
		this.nextChild = -1;
		this.state = 0;
		this.timer = timer;
	}

	final void show() {
		this.showAt(-1);
	}

	/**
	 * The index is taken from `childCount` before the increment, so the first child gets 0.
	 * Indexes follow the order of adding. A tenth child throws `ArrayIndexOutOfBoundsException`.
	 */
	final void addChild(MenuNode child) {
		child.parent = this;
		this.children[this.childCount] = child;
		this.children[this.childCount].index = this.childCount;
		++this.childCount;
	}

	/**
	 * Each child's whole subtree goes back to the pool before the slot is nulled. This node's own
	 * links are left as they are.
	 */
	final void clearChildren() {
		for (int i = 0; i < this.childCount; ++i) {
			this.children[i].recycle();
			this.children[i] = null;
		}

		this.childCount = 0;
	}

	/**
	 * Drops references and counts so a pooled node keeps no other nodes or lists alive. `visible`,
	 * `screenType`, `tileIds` and the anchors stay as they were until the next `setScreen` or
	 * builder. `childCount` is zeroed without recycling, so `recycle` clears the children first.
	 */
	final void clearState() {
		this.keyCount = 0;
		this.childCount = 0;
		this.params = null;
		this.parent = null;
		this.target = null;
		this.firstShown = null;
		this.clearLinks();
		this.clipRect = null;
		this.keys = null;
	}

	/**
	 * Safe to call more than once: only the first call fills the pool, and it leaves `poolTop` at
	 * 31.
	 */
	static void initPool() {
		if (pool == null) {
			pool = new MenuNode[POOL_SIZE];
			poolTop = POOL_SIZE - 1;

			for (int i = 0; i < POOL_SIZE; ++i) {
				pool[i] = new MenuNode();
			}
		}

	}

	/**
	 * Pops the top free node. The caller must make sure `poolTop` is at least 0, because at most
	 * 32 nodes can be out at once. The node may keep `tileIds`, `screenType` and anchors from its
	 * last use.
	 */
	static MenuNode obtain() {
		MenuNode node = pool[poolTop];
		--poolTop;
		return node;
	}

	/**
	 * Depth-first: descendants go back to the pool before this node, so a whole screen tree
	 * returns with one call on its root.
	 */
	final void recycle() {
		for (int i = 0; i < this.childCount; ++i) {
			this.children[i].recycle();
			this.children[i] = null;
		}

		this.clearState();
		++poolTop;
		pool[poolTop] = this;
	}

	/**
	 * Allocates only when `keys` is null. An existing array is kept even if it is smaller than
	 * `size`.
	 */
	private void ensureKeys(int size) {
		if (this.keys == null) {
			this.keys = new int[size];
		}
	}

	/**
	 * `keys` must already be allocated. When it is full it grows by eight, so a ninth key in an
	 * 8-slot array copies into a 16-slot array.
	 */
	final void addKey(int key) {
		if (this.keyCount >= this.keys.length) {
			int[] newKeys = new int[this.keys.length + 8];
			System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
			this.keys = newKeys;
		}

		this.keys[this.keyCount] = key;
		++this.keyCount;
	}

	/**
	 * The fourth value goes to `Graphics.setColor` as an RGB fill. Pass -1 for any entry to skip
	 * that part of the frame.
	 */
	private void setTiles(int corner, int hEdge, int vEdge, int fillColor) {
		this.tileIds[0] = corner;
		this.tileIds[1] = hEdge;
		this.tileIds[2] = vEdge;
		this.tileIds[3] = fillColor;
	}

	static void setTileSet(TileSheet set) {
		tiles = set;
	}

	/**
	 * The three keys are passed to `moveChoice` in mode 0, together with `loop`. The
	 * `params` array is reused when present.
	 */
	private void setAction(int nextKeys, int prevKeys, int selectKeys, boolean loop) {
		// Once `params` is non-null, `evaluate` runs its choice step. The array is reused on later
		// rebuilds.
		if (this.params == null) {
			this.params = new int[3];
		}

		this.params[0] = nextKeys;
		this.params[1] = prevKeys;
		this.params[2] = selectKeys;
		this.loop = loop;
	}

	/**
	 * Reads the stored choice before input is processed, then compares the new result with it. For
	 * example, a stored value of 2 and a result of 3 give state 5, and a result of 1 gives state
	 * 4. A wrap takes priority over either. When `params` is null, `result` stays 0 and `done`
	 * stays false, so only the timer can end the node.
	 */
	private void evaluate() {
		int value = GameCanvas.choiceValues[this.screenId];
		int result = 0;
		boolean done = false;
		this.state = 0;
		if (this.params != null) {
			switch (mode) {
				case 0:
					result = GameCanvas.moveChoice(this.screenId, this.itemCount, this.params[0], this.params[1], this.params[2], this.loop);
					done = GameCanvas.isKeyPressedOnce(524288);
					break;
				case 1:
				case 2:
					// Returning here also skips the timeout and `nextChild` steps below, so a
					// pending delay holds the node in place.
					if (delayTicks > 0) {
						--delayTicks;
						return;
					}

					result = GameCanvas.dispatchChoice(this);
					done = cmdFinish;
			}

			if (GameCanvas.wrapped) {
				this.state = 6;
				this.phase = 0;
			} else if (result > value) {
				this.state = 5;
				this.phase = 0;
			} else if (result < value) {
				this.state = 4;
				this.phase = 0;
			}
		}

		// Finishing either starts the next queued stage or, when the queue head is negative, marks
		// this node with state -1 for its handler.
		if (done || this.timer == 0) {
			if (GameCanvas.stageQueue[0] >= 0) {
				GameCanvas.startStage();
			} else {
				this.state = -1;
				this.phase = 0;
			}
		} else {
			// While the node is not finished, it records `GameCanvas.lastMenuIndex` as the child
			// to open next.
			this.nextChild = GameCanvas.lastMenuIndex;
		}

	}

	/**
	 * No bounds check beyond the two-slot array.
	 */
	private void addLink(MenuNode link) {
		this.links[this.linkCount] = link;
		++this.linkCount;
	}

	/**
	 * Nulls the references so linked nodes are not held after the count is reset.
	 */
	final void clearLinks() {
		for (int i = 0; i < this.linkCount; ++i) {
			this.links[i] = null;
		}

		this.linkCount = 0;
	}

	/**
	 * Stores the measured line count in `textId` and restarts `phase` and `ticks` at 0.
	 */
	final void setLineCount(int lines) {
		this.textId = lines;
		this.phase = 0;
		this.ticks = 0;
	}

	/**
	 * Evaluation runs before the type handler, so each handler sees the state set in the same
	 * tick.
	 */
	final void tick() {
		if (this.activeChild < 0) {
			this.evaluate();
			switch (this.screenType) {
				case 1:
				case 59:
					GameCanvas.scrollWidget(this);
					break;
				case 2:
					GameCanvas.updateNewGame(this);
					break;
				case 3:
					GameCanvas.updateQuantity(this);
					break;
				case 4:
					GameCanvas.handleSelection(this);
					break;
				case 5:
					GameCanvas.scrollHelp(this);
					break;
				case 6:
					GameCanvas.turnCreditsPage(this);
					break;
				case 7:
					GameCanvas.updateAbout();
					break;
				case 8:
					GameCanvas.cancelMenu(this);
					break;
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 58:
					GameCanvas.showPickedCard(this);
					break;
				case 16:
				case 17:
					GameCanvas.updateStageSelect(this);
					break;
				case 19:
					GameCanvas.pickActingCard(this);
					break;
				case 21:
					GameCanvas.swapCommand(this);
					break;
				case 22:
					GameCanvas.stepAttack(this);
					break;
				case 23:
					GameCanvas.backToRewards(this);
					break;
				case 24:
					GameCanvas.stepRetreat(this);
					break;
				case 25:
					GameCanvas.stepWait(this);
					break;
				case 26:
					GameCanvas.updateMenuSelect(this);
					break;
				case 27:
					GameCanvas.stepBattle(this);
					break;
				case 28:
					GameCanvas.stepMove(this);
					break;
				case 29:
					GameCanvas.updateSelectCard(this);
					break;
				case 30:
					GameCanvas.stepBuild(this);
					break;
				case 31:
					GameCanvas.updateItemMenu(this);
					break;
				case 32:
					GameCanvas.planAttack(this);
					break;
				case 33:
					GameCanvas.planSupport(this);
					break;
				case 34:
					GameCanvas.updateRecord(this);
					break;
				case 35:
					GameCanvas.scrollHint(this);
					break;
				case 36:
					GameCanvas.scrollListHint(this);
					break;
				case 37:
					GameCanvas.pickToTrade(this);
					break;
				case 38:
					GameCanvas.pickToBuy(this);
					break;
				case 39:
					GameCanvas.updateSelection(this);
					break;
				case 40:
					GameCanvas.handleViewKeys(this);
					break;
				case 41:
					GameCanvas.handleMenuKeys(this);
					break;
				case 42:
					GameCanvas.updateMainMenu(this);
					break;
				case 43:
					GameCanvas.updateTradeTabs(this);
					break;
				case 44:
					// A non-zero script result hands input back to the parent, or closes the menu
					// if this node is a root.
					GameCanvas.updateInputState(GameCanvas.menuState);
					if (GameCanvas.scriptResult != 0) {
						this.reset();
					}
					break;
				case 45:
					GameCanvas.openMoreGames();
					break;
				case 46:
					GameCanvas.fadeHit(this);
					break;
				case 47:
					GameCanvas.scrollWidget(this);
					break;
				case 48:
					GameCanvas.moveEnemyBar(this);
					break;
				case 49:
					GameCanvas.syncSelection(this);
					break;
				case 50:
					GameCanvas.aimAtFront(this);
					break;
				case 57:
					GameCanvas.closeMessage(this);
					break;
				case 60:
					GameCanvas.openPortal();
			}

			// Links are ticked whether or not they are visible, and after this node's handler, so
			// they see any command it posted.
			for (int i = 0; i < this.linkCount; ++i) {
				this.links[i].tick();
			}

			// Clearing comes after the links, so links can still read this tick's command flags. A
			// link whose own handler runs will also clear them.
			if (cmdPending) {
				cmdPending = false;
				cmdSelect = false;
				cmdFinish = false;
			}
		} else {
			// While a child is active, this node's `evaluate`, handler and links are skipped. Only
			// the child chain runs.
			this.children[this.activeChild].tick();
		}

		// The countdown keeps running even while input is forwarded to a child.
		if (this.timer > 0) {
			--this.timer;
		}

	}

	/**
	 * An invisible node draws neither its frame nor its own content, but the loop below still
	 * paints its visible children.
	 */
	final void paint(Graphics g) {
		if (this.visible) {
			this.paintFrame(g);
			switch (this.screenType) {
				case 2:
					GameCanvas.drawNewGame(g, this);
					break;
				case 3:
					GameCanvas.drawCountPanel(g, this);
					break;
				case 4:
					GameCanvas.drawOptionList(g, this);
					break;
				case 5:
					GameCanvas.drawHelp(g, this);
					break;
				case 6:
					GameCanvas.drawCredits(g, this);
					break;
				case 7:
					GameCanvas.drawAboutScreen(g);
					break;
				case 8:
					GameCanvas.drawMenuItem(g, this);
					break;
				case 9:
					GameCanvas.drawStatusLine(g, this);
					break;
				case 10:
					GameCanvas.drawTitleLine(g, this);
					break;
				case 11:
					GameCanvas.drawStatRows(g, this);
					break;
				case 12:
					GameCanvas.drawButtonPair(g, this);
					break;
				case 13:
					GameCanvas.drawResultText(g, this);
					break;
				case 14:
					GameCanvas.drawSummaryLine(g, this);
					break;
				case 15:
					GameCanvas.drawSlotGrid(g, this);
					break;
				case 16:
				case 17:
					GameCanvas.drawSlotHighlight(g, this);
					break;
				case 18:
					GameCanvas.drawCardInfo(g, this);
					break;
				case 19:
					GameCanvas.drawUnitInfo(g, this);
					break;
				case 20:
					GameCanvas.drawCardStats(g, this);
					break;
				case 21:
					GameCanvas.drawCursorRow(g, this);
					break;
				case 22:
					GameCanvas.drawSelectList(g, this);
					break;
				case 23:
					GameCanvas.drawPickedList(g, this);
					break;
				case 24:
					GameCanvas.drawSelectAltList(g, this);
					break;
				case 25:
					GameCanvas.drawCoinPanel(g, this);
					break;
				case 26:
					GameCanvas.drawResults(g, this);
					break;
				case 31:
					GameCanvas.drawGameMenu(g, this);
					break;
				case 32:
					GameCanvas.drawHeaderPanel(g, this);
					break;
				case 33:
					GameCanvas.drawDetailPanel(g, this);
					break;
				case 34:
					GameCanvas.drawRecord(g, this);
					break;
				case 35:
					GameCanvas.drawHint(g, this);
					break;
				case 36:
					GameCanvas.drawHintBar(g, this);
					break;
				case 37:
					GameCanvas.drawTradePage(g, this);
					break;
				case 38:
					GameCanvas.drawTradeSummary(g, this);
					break;
				case 39:
					GameCanvas.drawBadges(g, this);
					break;
				case 41:
					GameCanvas.drawSlotIcons(g, this);
					break;
				case 42:
					GameCanvas.drawMainMenu(g, this);
					break;
				case 43:
					GameCanvas.drawTabBar(g, this);
					break;
				case 44:
					GameCanvas.drawMenuPage(g, GameCanvas.menuState);
					break;
				case 46:
					GameCanvas.paintCharacterPanel(g, this);
					break;
				case 47:
					GameCanvas.paintPortrait(g, this);
					break;
				case 48:
					GameCanvas.paintActorStatus(g, this);
					break;
				case 49:
					GameCanvas.paintSelection(g, this);
					break;
				case 50:
					GameCanvas.paintLabelList(g, this);
					break;
				case 57:
					GameCanvas.drawDialogFrame(g, this);
					break;
				case 58:
					GameCanvas.drawNameLine(g, this);
					break;
				case 59:
					GameCanvas.drawButtons(g, this);
					break;
				case 60:
					GameCanvas.drawExitConfirm(g);
					break;
				default:
					break;
			}
		}

		// Children are painted after this node's content, so they appear on top of it, in the
		// order they were added.
		for (int i = 0; i < this.childCount; ++i) {
			if (this.children[i].visible) {
				this.children[i].paint(g);
			}
		}

	}

	/**
	 * Reuses the existing array so that reconfiguring a node allocates nothing.
	 */
	private void setClip(int x, int y, int w, int h) {
		if (this.clipRect == null) {
			this.clipRect = new int[4];
		}

		this.clipRect[0] = x;
		this.clipRect[1] = y;
		this.clipRect[2] = w;
		this.clipRect[3] = h;
	}

	// Fills the background, tiles the edges along the sides and then draws the four corners.
	private void paintFrame(Graphics g) {
		// No frame is drawn without a clip, or when its width or height is zero or negative.
		if (this.clipRect != null && this.clipRect[2] > 0 && this.clipRect[3] > 0) {
			int cornerTile = this.tileIds[0];
			int hEdgeTile = this.tileIds[1];
			int vEdgeTile = this.tileIds[2];
			int bgColor = this.tileIds[3];
			int cornerW = 0;
			int cornerH = 0;
			int hEdgeH = 0;
			int vEdgeW = 0;
			// A skipped piece leaves its size at 0, so the content area grows to fill its space.
			// For example, a clip at x 43 with width 154 and an 8-pixel vertical edge gives
			// `contentX` 51 and `contentW` 138.
			if (cornerTile >= 0) {
				cornerW = tiles.tileWidth(cornerTile);
				cornerH = tiles.tileHeight(cornerTile);
			}

			if (hEdgeTile >= 0) {
				hEdgeH = tiles.tileHeight(hEdgeTile);
			}

			if (vEdgeTile >= 0) {
				vEdgeW = tiles.tileWidth(vEdgeTile);
			}

			int contentX = this.clipRect[0] + vEdgeW;
			int contentY = this.clipRect[1] + hEdgeH;
			int contentW = this.clipRect[2] - (vEdgeW << 1);
			int contentH = this.clipRect[3] - (hEdgeH << 1);
			// The clip stays set on `g` after this method returns, so the type's draw handler and
			// the children start from this clip.
			g.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
			int bx;
			if (bgColor >= 0) {
				g.setColor(bgColor);
				g.fillRect(contentX, contentY, contentW, contentH);
			}

			if (hEdgeTile >= 0) {
				// Tiles the top and bottom edges from the end of the left corner, while a whole
				// tile still fits. The bottom row sits at `clip y + h - hEdgeH`.
				for (bx = this.clipRect[0] + cornerW; bx < this.clipRect[0] + this.clipRect[2] - tiles.tileWidth(hEdgeTile); bx += tiles.tileWidth(hEdgeTile)) {
					tiles.drawTile(g, hEdgeTile, bx, this.clipRect[1], 0);
					tiles.drawTile(g, hEdgeTile, bx, contentY + contentH, 1);
				}

				// One more tile at `x + w - tileWidth - 6` covers the gap the loop stops short of.
				// With x 43, w 154 and a tile 8 wide, it lands at 183.
				tiles.drawTile(g, hEdgeTile, this.clipRect[2] + this.clipRect[0] - tiles.tileWidth(hEdgeTile) - 6, this.clipRect[1], 0);
				tiles.drawTile(g, hEdgeTile, this.clipRect[2] + this.clipRect[0] - tiles.tileWidth(hEdgeTile) - 6, contentY + contentH, 1);
			}

			if (vEdgeTile >= 0) {
				bx = this.clipRect[0];

				// Tiles the left and right edges in the same way, from below the top corner. The
				// right column starts at `clip x + w - vEdgeW`.
				for (int by = this.clipRect[1] + cornerH; by < this.clipRect[1] + this.clipRect[3] - tiles.tileHeight(vEdgeTile); by += tiles.tileHeight(vEdgeTile)) {
					tiles.drawTile(g, vEdgeTile, bx, by, 0);
					tiles.drawTile(g, vEdgeTile, contentX + contentW, by, 2);
				}

				// The closing tile for each side is placed 4 pixels above the last whole-tile
				// position.
				tiles.drawTile(g, vEdgeTile, bx, this.clipRect[1] + this.clipRect[3] - tiles.tileHeight(vEdgeTile) - 4, 0);
				tiles.drawTile(g, vEdgeTile, contentX + contentW, this.clipRect[1] + this.clipRect[3] - tiles.tileHeight(vEdgeTile) - 4, 2);
			}

			// Corners are drawn last so they overlap the ends of the edge tiles. Each corner gets
			// its own transform value, 0 to 3.
			if (cornerTile >= 0) {
				tiles.drawTile(g, cornerTile, this.clipRect[0], this.clipRect[1], 0);
				tiles.drawTile(g, cornerTile, this.clipRect[0] + this.clipRect[2] - cornerW, this.clipRect[1], 2);
				tiles.drawTile(g, cornerTile, this.clipRect[0], this.clipRect[1] + this.clipRect[3] - cornerH, 1);
				tiles.drawTile(g, cornerTile, this.clipRect[0] + this.clipRect[2] - cornerW, this.clipRect[1] + this.clipRect[3] - cornerH, 3);
			}

		}
	}

	/**
	 * Kind 0 adds to the delay, so repeated delays add up. Kinds 1 and 4 write the choice only
	 * when `screenId` is non-negative. Kinds 2 and 3 raise flags that last until the end of a
	 * tick. Kind 5 switches the input mode. Any other kind is ignored.
	 */
	final void applyCommand() {
		switch (cmdKind) {
			case 0:
				delayTicks += cmdValue;
				break;
			case 1:
				if (this.screenId >= 0) {
					GameCanvas.choiceValues[this.screenId] = cmdValue;
				}
				break;
			case 2:
				cmdSelect = true;
				break;
			case 3:
				cmdFinish = true;
				break;
			case 4:
				if (this.screenId >= 0) {
					GameCanvas.choiceValues[this.screenId] = 0;
				}
				break;
			case 5:
				mode = (byte) cmdValue;
		}

	}

	/**
	 * Resets the per-screen fields before the builder runs, so a builder's assignments win.
	 * `timer` -1 turns off the timeout.
	 */
	final void setScreen(int screen) {
		this.screenType = screen;
		this.itemCount = 0;
		this.state = 0;
		this.activeChild = -1;
		this.nextChild = -1;
		this.dirty = false;
		this.counter = 0;
		this.timer = -1;
		this.phase = 0;
		this.textId = 0;
		switch (screen) {
			case 1:
				this.buildStart();
				break;
			case 2:
				this.buildNewGame();
				break;
			case 3:
				this.buildQuantity();
				break;
			case 4:
				this.buildOptions();
				break;
			case 5:
				this.buildHelp();
				break;
			case 6:
				this.buildCredits();
				break;
			case 8:
				this.buildQuitBar();
				break;
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 58:
				this.setTiles(6, 12, 7, 10019570);
				break;
			case 15:
				this.setTiles(6, 12, 7, 10019570);
				break;
			case 16:
				this.buildSelectMenu();
				this.setTiles(0, 1, 2, 2915468);
				break;
			case 17:
				this.buildSelectMenu();
				this.setTiles(-1, -1, -1, 2915468);
				break;
			case 18:
				this.buildSplashOne();
				break;
			case 19:
				this.buildCardPicker();
				break;
			case 20:
				this.buildCardView();
				break;
			case 21:
				this.buildCounterDialog();
				break;
			case 22:
				this.buildSlotMessage();
				break;
			case 23:
				this.buildDetails();
				break;
			case 24:
				this.buildMessage();
				break;
			case 25:
				this.buildEmpty();
				break;
			case 26:
				this.buildResults();
				break;
			case 27:
				this.buildBattleMenu();
				break;
			case 28:
				this.buildConfirm();
				break;
			case 29:
				this.buildRewards();
				break;
			case 30:
				this.buildPause();
				break;
			case 31:
				this.buildItemMenu();
				break;
			case 32:
				this.buildCardItems();
				break;
			case 33:
				this.buildSupports();
				break;
			case 34:
				this.buildOverlay();
				break;
			case 35:
				this.buildPlaceholder();
				break;
			case 36:
				this.buildBlank();
				break;
			case 37:
				this.buildInventory();
				break;
			case 38:
				this.buildStore();
				break;
			case 39:
				this.buildGameOver();
				break;
			case 41:
				this.buildTransition();
				break;
			case 42:
				this.buildMainMenu();
				break;
			case 43:
				this.buildShop();
				break;
			case 44:
				// Type 44 has no builder. It starts a scene from `bodyTextId`, which must be set
				// before `setScreen` is called.
				GameCanvas.startScene(this.bodyTextId, 0, 5, -1, 0);
				break;
			case 45:
				this.buildBackdrop();
				break;
			case 57:
				this.buildError();
				break;
			case 59:
				this.buildFlash();
		}

		// Runs after the builder because most builders assign `screenId`. A type whose builder
		// leaves it alone zeroes the slot of whatever `screenId` the node already held.
		GameCanvas.choiceValues[this.screenId] = 0;
	}

	private void buildQuantity() {
		this.setTiles(3, 4, 5, 16515028);
		this.screenId = 25;
		this.setAction(258, 16388, 264224, false);
	}

	private void buildOverlay() {
		this.screenId = 12;
		// Uses one less than the size of `lists[6]` as the choice count.
		this.itemCount = GameCanvas.lists[6].size() - 1;
		this.setTiles(0, 1, 2, 2915468);
		MenuNode child = obtain();
		// The type-59 child copies this node's clip, so this builder must be reached through
		// `configure`, which sets the clip before the screen.
		child.configure(59, this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3], true);
		this.addChild(child);
		child.anchorX = -1;
		child.anchorY = 77;
	}

	/**
	 * The order matters: builders read `clipRect`, so `setClip` must come before `setScreen`.
	 * `visible` is set before the builder, so a builder may override it.
	 */
	final void configure(int screen, int x, int y, int w, int h, boolean visible) {
		this.setClip(x, y, w, h);
		this.visible = visible;
		this.setScreen(screen);
	}

	/**
	 * All eight children start hidden. Their indexes 0 to 7 follow the order of adding, and
	 * `showAt` uses those indexes, so reordering these blocks changes which panel each index
	 * opens.
	 */
	private void buildMainMenu() {
		this.screenId = 0;
		this.itemCount = 7;
		this.style = 1;
		this.setAction(20500, 1290, 264224, true);
		MenuNode child = obtain();
		child.configure(16, 32, 81, 176, 183, false);
		child.setTiles(0, 1, 2, 2915468);
		this.addChild(child);
		child = obtain();
		child.configure(4, 43, 92, 154, 161, false);
		child.setTiles(0, 1, 2, 2915468);
		this.addChild(child);
		child = obtain();
		child.configure(5, 32, 56, 176, 208, false);
		child.setTiles(0, 1, 2, 2915468);
		this.addChild(child);
		child = obtain();
		child.configure(6, 32, 56, 176, 208, false);
		child.setTiles(0, 1, 2, 2915468);
		this.addChild(child);
		child = obtain();
		// Set up without `configure`, so this child has no clip and draws no frame, only its
		// type-7 content.
		child.setScreen(7);
		child.visible = false;
		this.addChild(child);
		child = obtain();
		child.configure(2, 40, 118, 160, 85, false);
		this.addChild(child);
		child = obtain();
		child.configure(45, 0, 0, 240, 320, false);
		this.addChild(child);
		child = obtain();
		child.configure(60, 0, 0, 240, 320, false);
		this.addChild(child);
	}

	private void buildOptions() {
		this.screenId = 28;
		this.itemCount = 2;
		this.setAction(16388, 258, 264224, true);
		MenuNode child = obtain();
		child.configure(59, this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3], true);
		this.addChild(child);
		child.anchorX = 76;
		child.anchorY = 77;
	}

	/**
	 * The help and credits builders both set no action, so their choice step depends on `params`
	 * set elsewhere.
	 */
	private void buildHelp() {
		this.bodyTextId = 990;
		this.screenId = 34;
		MenuNode child = obtain();
		child.configure(59, this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3], true);
		this.addChild(child);
		child.anchorX = -1;
		child.anchorY = 77;
	}

	private void buildCredits() {
		this.bodyTextId = 1009;
		this.screenId = 33;
		MenuNode child = obtain();
		child.configure(59, this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3], true);
		this.addChild(child);
		child.anchorX = -1;
		child.anchorY = 77;
	}

	private void buildNewGame() {
		this.screenId = 20;
		this.itemCount = 2;
		this.textId = TEXT_ID;
		this.setTiles(3, 12, 5, 4771557);
		this.setAction(4112, 1032, 264224, false);
		MenuNode child = obtain();
		child.configure(59, this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3], true);
		this.addChild(child);
		child.anchorX = 76;
		child.anchorY = 77;
	}

	private void buildQuitBar() {
		this.setTiles(3, 12, 5, 4771557);
		this.textId = TEXT_ID;
	}

	/**
	 * A type-26 results child plus a full-size type-59 child. The icon sheet origin is placed 28
	 * pixels inside this node's left edge.
	 */
	private void buildGameOver() {
		this.screenId = 1;
		this.itemCount = 6;
		this.setTiles(0, 1, 2, 2915468);
		this.setAction(4112, 1032, 264224, true);
		this.ensureKeys(8);
		MenuNode child = obtain();
		child.configure(26, 43, 92, 154, 161, true);
		this.addChild(child);
		child = obtain();
		child.configure(59, this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3], true);
		this.addChild(child);
		child.anchorX = 76;
		child.anchorY = 77;
		GameCanvas.collectBadges();
		GameCanvas.iconSheet.setOrigin(this.clipRect[0] + 28, 80);
	}

	/**
	 * Children 0 to 5 are: the type-24 list, the hint panel, the type-25 panel, the button bar and
	 * a type-0 node, which has no builder, no clip and no draw handler. The hint is linked from
	 * the list, so it ticks together with the list while still being painted as a child.
	 */
	private void buildPause() {
		this.setTiles(-1, -1, -1, -1);
		this.setAction(4112, 1032, 264224, true);
		this.screenId = 9;
		this.itemCount = 3;
		MenuNode child = obtain();
		child.configure(24, 43, 92, 154, 121, true);
		child.style = 4;
		this.addChild(child);
		MenuNode child2 = obtain();
		child2.configure(35, 43, 207, 154, 49, false);
		// These writes rely on the type-35 builder having allocated eight key slots.
		child2.keys[0] = 2;
		child2.visible = true;
		child2.keys[2] = 0;
		this.addChild(child2);
		MenuNode child3 = obtain();
		child3.configure(25, 43, 92, 154, 161, false);
		this.addChild(child3);
		child3 = obtain();
		child3.configure(8, 45, BUTTON_Y, 150, BUTTON_H, false);
		this.addChild(child3);
		child.addLink(child2);
		child3 = obtain();
		child3.setScreen(0);
		this.addChild(child3);
	}

	/**
	 * Lays out three stacked rows 53 high, 54 apart. For k = 0, 1 and 2, y is 86, 140 and 194.
	 * They take indexes 0 to 2, and the new-game panel, button bar and overlay take 3 to 5.
	 */
	private void buildSelectMenu() {
		this.screenId = 14;
		this.itemCount = 3;
		this.setAction(16388, 258, 264224, true);
		for (int k = 0; k < 3; ++k) {
			MenuNode child = obtain();
			child.configure(15, 43, 86 + 54 * k, 154, 53, true);
			this.addChild(child);
		}

		MenuNode child = obtain();
		child.configure(2, 40, 118, 160, 85, false);
		this.addChild(child);
		MenuNode child4 = obtain();
		child4.configure(8, 45, BUTTON_Y, 150, BUTTON_H, false);
		this.addChild(child4);
		MenuNode child3 = obtain();
		child3.configure(59, this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3], true);
		this.addChild(child3);
		child3.anchorX = 76;
		child3.anchorY = 77;
	}

	private void buildShop() {
		this.setTiles(0, 1, 2, 2915468);
		this.setAction(4112, 1032, 264224, true);
		this.screenId = 18;
		this.itemCount = 2;
		// Moves the origin of the shared static tile sheet, which every node drawing with it will
		// see.
		tiles.setOrigin(this.clipRect[0] + 60, this.clipRect[1] + 24);
		MenuNode child = obtain();
		// The trade page (type 37) starts visible. The summary (type 38) shares its rectangle but
		// starts hidden.
		child.configure(37, 43, 119, 155, 80, true);
		this.addChild(child);
		child.itemCount = 3;
		child = obtain();
		child.configure(38, 43, 119, 155, 80, false);
		this.addChild(child);
		child.itemCount = 3;
		child = obtain();
		child.configure(35, 43, 193, 155, 49, false);
		child.visible = true;
		child.keys[2] = 0;
		this.addChild(child);
		child = obtain();
		child.configure(3, 70, 120, 100, 80, false);
		this.addChild(child);
		child = obtain();
		child.configure(8, 45, BUTTON_Y, 150, BUTTON_H, false);
		this.addChild(child);
		child = obtain();
		child.setScreen(0);
		this.addChild(child);
	}

	/**
	 * The list child is both painted as a child and ticked as a link. Its choice count is one less
	 * than the size of `lists[3]`, and it starts at the first entry.
	 */
	private void buildInventory() {
		this.setTiles(-1, -1, -1, -1);
		this.ensureKeys(8);
		this.addKey(-1);
		MenuNode child = obtain();
		child.setScreen(1);
		this.addChild(child);
		child.ensureKeys(8);
		child.addKey(-1);
		child.screenId = 17;
		child.itemCount = GameCanvas.lists[3].size() - 1;
		child.style = 3;
		child.target = GameCanvas.lists[3].first;
		child.firstShown = child.target;
		child.setAction(16388, 258, 264224, false);
		this.addLink(child);
	}

	/**
	 * Same layout as `buildInventory`, but it uses `lists[4]`.
	 */
	private void buildStore() {
		this.setTiles(-1, -1, -1, -1);
		this.ensureKeys(8);
		this.addKey(-1);
		MenuNode child = obtain();
		child.setScreen(1);
		this.addChild(child);
		child.ensureKeys(8);
		child.addKey(-1);
		child.screenId = 17;
		child.itemCount = GameCanvas.lists[4].size() - 1;
		child.style = 3;
		child.target = GameCanvas.lists[4].first;
		child.firstShown = child.target;
		child.setAction(16388, 258, 264224, false);
		this.addLink(child);
	}

	private void buildRewards() {
		this.setTiles(-1, -1, -1, -1);
		this.setAction(4112, 1032, 264224, false);
		this.screenId = 24;
		this.itemCount = GameCanvas.pickedCount;
		// Zeroed here, and zeroed again at the end of `setScreen`.
		GameCanvas.choiceValues[this.screenId] = 0;
		MenuNode child = obtain();
		// The type-23 builder leaves one key (-1). The two `addKey` calls then make the keys -1,
		// -1 and `itemCount`, with `keyCount` 3.
		child.configure(23, 43, 92, 154, 121, true);
		child.style = 4;
		child.addKey(-1);
		child.addKey(this.itemCount);
		this.addChild(child);
	}

	private void buildDetails() {
		this.setTiles(-1, -1, -1, -1);
		this.ensureKeys(8);
		this.addKey(-1);
		MenuNode child = obtain();
		child.setScreen(1);
		child.screenId = this.screenId;
		child.setAction(16388, 258, 264224, false);
		child.visible = false;
		child.style = 4;
		// Uses the items of the first picked card. When that list is empty, the item count becomes
		// 0 and the hint key becomes -1 below.
		child.target = GameCanvas.cards[GameCanvas.pickedCards[0]].items.first;
		child.firstShown = child.target;
		child.itemCount = child.target == null ? 0 : child.target.size();
		// The type-35 hint wraps text 411 to the width of its own clip, 154.
		child.setLineCount(GameCanvas.measureText(GameCanvas.getString(703), 90, 0));
		this.addLink(child);
		this.addChild(child);
		MenuNode child2 = obtain();
		child2.configure(57, 43, 102, 154, 151, false);
		child2.addKey(-1);
		this.addChild(child2);
		child2 = obtain();
		child2.configure(8, 45, BUTTON_Y, 150, BUTTON_H, false);
		this.addChild(child2);
		child2 = obtain();
		child2.configure(35, 43, 207, 154, 49, false);
		child2.setLineCount(GameCanvas.measureText(GameCanvas.getString(411), child2.clipRect[2], 1));
		child2.visible = true;
		child2.keys[2] = 0;
		if (child.target != null) {
			child2.keys[1] = child.target.kind;
		} else {
			child2.keys[1] = -1;
		}

		this.addChild(child2);
	}

	private void buildError() {
		this.setTiles(-1, -1, -1, 2915468);
		this.ensureKeys(8);
		MenuNode child = obtain();
		child.configure(8, 45, BUTTON_Y, 150, BUTTON_H, false);
		this.addChild(child);
		child = obtain();
		child.configure(2, 40, 118, 160, 85, false);
		this.addChild(child);
		child = obtain();
		child.setScreen(0);
		this.addChild(child);
	}

	/**
	 * Its list child is filled by `GameCanvas.populateList`, then both painted and ticked as a
	 * link.
	 */
	private void buildMessage() {
		this.screenId = 19;
		this.setTiles(-1, -1, -1, -1);
		this.ensureKeys(8);
		this.addKey(-1);
		MenuNode child = obtain();
		child.setScreen(1);
		child.screenId = this.screenId;
		child.setAction(16388, 258, 264224, false);
		child.visible = false;
		child.style = 4;
		GameCanvas.populateList(0, child, -1);
		this.addChild(child);
		this.addLink(child);
	}

	private void buildEmpty() {
		this.setTiles(-1, -1, -1, 2915468);
		this.setAction(0, 0, 264224, false);
		this.screenId = 31;
		this.ensureKeys(8);
		MenuNode child = obtain();
		child.configure(2, 40, 118, 160, 85, false);
		this.addChild(child);
		child = obtain();
		child.configure(8, 45, BUTTON_Y, 150, BUTTON_H, false);
		this.addChild(child);
		child = obtain();
		child.setScreen(0);
		this.addChild(child);
	}

	/**
	 * Builders 1176, 1181 and 1206 only set up a frame and eight key slots, for callers that write
	 * `keys` right after `configure`.
	 */
	private void buildPlaceholder() {
		this.setTiles(6, 12, 7, 10019570);
		this.ensureKeys(8);
	}

	private void buildBlank() {
		this.setTiles(6, 12, 7, 10019570);
		this.ensureKeys(8);
	}

	/**
	 * Adds one 42-pixel row per picked card, each holding that card's index in `keys[0]`. With the
	 * clip at y 92, two cards give rows at 92 and 134. The extra button bar means `pickedCount`
	 * can be at most 8.
	 */
	private void buildResults() {
		this.screenId = 2;
		this.itemCount = GameCanvas.pickedCount;
		this.setTiles(-1, -1, -1, -1);
		this.setAction(16388, 258, 264224, false);
		this.ensureKeys(8);

		MenuNode child;
		for (int k = 0; k < GameCanvas.pickedCount; ++k) {
			child = obtain();
			child.configure(18, this.clipRect[0], this.clipRect[1] + 42 * k, this.clipRect[2], 42, true);
			child.addKey(GameCanvas.pickedCards[k]);
			this.addChild(child);
		}

		child = obtain();
		child.configure(8, 45, BUTTON_Y, 150, BUTTON_H, false);
		this.addChild(child);
	}

	private void buildSplashOne() {
		this.setTiles(-1, -1, -1, -1);
		this.ensureKeys(8);
	}

	/**
	 * After the type-19 builder sets `screenId` 3, it is set to 3 again here. Key 1 of the picker
	 * and key 1 of the hint are filled only after all children exist, both from the first picked
	 * card.
	 */
	private void buildBattleMenu() {
		this.screenId = 4;
		this.itemCount = 3;
		this.setAction(16388, 258, 264224, true);
		MenuNode child = obtain();
		child.configure(19, 43, 92, 154, 61, true);
		child.screenId = 3;
		this.addChild(child);
		MenuNode child1 = obtain();
		child1.configure(20, 43, 153, 154, 60, true);
		this.addChild(child1);
		MenuNode child2 = obtain();
		child2.configure(35, 43, 207, 154, 49, false);
		child2.visible = true;
		child2.keys[2] = 0;
		child2.keys[0] = 2;
		this.addChild(child2);
		MenuNode child3 = obtain();
		child3.configure(24, 43, 92, 154, 121, false);
		this.addChild(child3);
		child3.addLink(child2);
		MenuNode other = obtain();
		other.configure(25, 43, 92, 154, 161, false);
		this.addChild(other);
		other = obtain();
		other.configure(21, 43, 126, 80, 80, false);
		this.addChild(other);
		other = obtain();
		other.configure(8, 45, BUTTON_Y, 150, BUTTON_H, false);
		this.addChild(other);
		child2.keys[1] = GameCanvas.cards[GameCanvas.pickedCards[0]].stats[0];
		child.keys[1] = GameCanvas.pickedCards[0];
		this.addLink(child);
		this.addLink(child2);
		other = obtain();
		other.setScreen(0);
		this.addChild(other);
	}

	/**
	 * Passes 0 as the select keys, so only the next and previous keys move this choice.
	 */
	private void buildCardPicker() {
		this.setTiles(-1, -1, -1, -1);
		this.setAction(4112, 1032, 0, true);
		this.screenId = 3;
		this.itemCount = GameCanvas.pickedCount;
		this.ensureKeys(8);
		this.addKey(-1);
	}

	private void buildCardView() {
		this.setTiles(-1, -1, -1, -1);
		this.ensureKeys(8);
		this.keys[1] = -1;
		this.keys[0] = GameCanvas.pickedCards[0];
	}

	/**
	 * The list child is set up with `setScreen` alone, so it has no clip and draws no frame. It is
	 * both a child and a link.
	 */
	private void buildCounterDialog() {
		this.setTiles(3, 4, 5, 16515028);
		MenuNode child = obtain();
		child.setScreen(1);
		child.setAction(16388, 258, 264224, true);
		child.screenId = 5;
		child.itemCount = 3;
		child.style = 3;
		child.activeChild = -1;
		this.addChild(child);
		this.addLink(child);
	}

	private void buildConfirm() {
		this.screenId = 6;
		this.itemCount = 3;
		this.setAction(4112, 1032, 264224, true);
		this.ensureKeys(8);
		MenuNode child = obtain();
		child.configure(22, 43, 92, 154, 121, true);
		child.style = 4;
		this.addChild(child);
		MenuNode child1 = obtain();
		child1.configure(35, 43, 207, 154, 49, false);
		child1.visible = true;
		child1.keys[2] = 0;
		this.addChild(child1);
		MenuNode other = obtain();
		other.configure(26, 43, 92, 154, 161, false);
		this.addChild(other);
		child.addLink(child1);
		child1.keys[0] = 0;
		other = obtain();
		other.configure(8, 45, BUTTON_Y, 150, BUTTON_H, false);
		this.addChild(other);
	}

	/**
	 * Same as `buildMessage`, but the list is filled from `lists[0]` through `populateListFrom`.
	 */
	private void buildSlotMessage() {
		this.screenId = 19;
		this.setTiles(-1, -1, -1, -1);
		this.ensureKeys(8);
		this.addKey(-1);
		MenuNode child = obtain();
		child.setScreen(1);
		child.screenId = this.screenId;
		child.setAction(16388, 258, 264224, false);
		child.visible = false;
		child.style = 4;
		GameCanvas.populateListFrom(0, child, GameCanvas.lists[0]);
		this.addChild(child);
		this.addLink(child);
	}

	/**
	 * Five choices and five children: the type-17 select menu, options, help, new-game panel and
	 * button bar.
	 */
	private void buildItemMenu() {
		this.screenId = 8;
		this.setTiles(-1, -1, -1, -1);
		this.setAction(16388, 258, 264224, true);
		this.itemCount = 5;
		this.ensureKeys(8);
		this.addKey(-1);
		MenuNode child = obtain();
		child.configure(17, 43, 92, 154, 151, false);
		this.addChild(child);
		child = obtain();
		child.configure(4, 43, 92, 154, 161, false);
		child.setTiles(6, 12, 7, 10019570);
		this.addChild(child);
		child = obtain();
		child.configure(5, 32, 56, 176, 208, false);
		child.setTiles(6, 12, 7, 10019570);
		this.addChild(child);
		child = obtain();
		child.configure(2, 40, 118, 160, 85, false);
		this.addChild(child);
		child = obtain();
		child.configure(8, 45, BUTTON_Y, 150, BUTTON_H, false);
		this.addChild(child);
	}

	private void buildFlash() {
		this.setTiles(-1, -1, -1, -1);
		this.setAction(262144, 524288, -1, false);
	}

	private void buildStart() {
		this.setTiles(-1, -1, -1, -1);
	}

	private void buildTransition() {
		this.screenId = 16;
		this.itemCount = 3;
		this.setAction(4112, 1032, 264224, false);
	}

	private void buildCardItems() {
		this.setTiles(0, 1, 2, 2915468);
		this.screenId = 10;
		MenuNode child = obtain();
		// `screenId` is set before `setScreen(1)`, and `setScreen` keeps it, so `choiceValues[10]`
		// is the slot that gets zeroed. `selectedCard.items` must not be empty, because `size()`
		// and `kind` are read from its first entry.
		child.screenId = this.screenId;
		child.setScreen(1);
		child.setAction(16388, 258, 264224, false);
		child.target = GameCanvas.selectedCard.items.first;
		child.firstShown = child.target;
		child.itemCount = child.target.size();
		child.style = 4;
		// Text 411 offset by the entry's kind is measured both for this node and for the type-36
		// hint row below, which uses its own width minus 10.
		this.setLineCount(GameCanvas.measureText(GameCanvas.getString(411 + child.target.kind), 90, 0));
		this.addChild(child);
		MenuNode button = obtain();
		button.configure(8, 45, BUTTON_Y, 150, BUTTON_H, false);
		this.addChild(button);
		MenuNode child2 = obtain();
		child2.configure(36, 0, 213, 240, ROW_H, true);
		child2.keys[0] = 1;
		this.addChild(child2);
		this.addLink(child);
		this.addLink(child2);
		child.setLineCount(GameCanvas.measureText(GameCanvas.getString(341 + child.target.kind), 90, 0));
		child2.setLineCount(GameCanvas.measureText(GameCanvas.getString(411 + child.target.kind), child2.clipRect[2] - 10, 0));
		MenuNode other = obtain();
		other.setScreen(0);
		this.addChild(other);
		MenuNode child3 = obtain();
		child3.configure(59, this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3], true);
		child3.anchorX = 76;
		child3.anchorY = 77;
		this.addChild(child3);
	}

	private void buildSupports() {
		this.setTiles(0, 1, 2, 2915468);
		this.screenId = 11;
		MenuNode child = obtain();
		// `screenId` is set before `setScreen`, as in `buildCardItems`, so the child shares slot
		// 11 with this node.
		child.screenId = this.screenId;
		child.setScreen(1);
		this.addChild(child);
		child.style = 4;
		child.setAction(16388, 258, 264224, false);
		child.target = GameCanvas.lists[5].first;
		child.firstShown = child.target;
		// This also assumes `lists[5]` is non-empty.
		child.itemCount = child.target.size();
		MenuNode child2 = obtain();
		child2.configure(36, 0, 213, 240, ROW_H, true);
		child2.keys[0] = 5;
		child2.keys[1] = child.target.kind;
		this.addChild(child2);
		MenuNode button = obtain();
		button.configure(8, 45, BUTTON_Y, 150, BUTTON_H, false);
		this.addChild(button);
		this.addLink(child);
		this.addLink(child2);
		child.setLineCount(GameCanvas.measureText(GameCanvas.getString(341 + child.target.kind), 90, 0));
		child2.setLineCount(GameCanvas.measureText(GameCanvas.getString(411 + child.target.kind), child2.clipRect[2] - 10, 0));
		MenuNode child3 = obtain();
		child3.configure(59, this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3], true);
		child3.anchorX = 76;
		child3.anchorY = 77;
		this.addChild(child3);
	}

	private void buildBackdrop() {
		// No corner or edge tiles, only a fill with color value 0. In `buildMainMenu` it covers
		// the full 240 by 320 area.
		this.setTiles(-1, -1, -1, 0);
	}
}
