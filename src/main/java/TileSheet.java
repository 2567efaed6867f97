import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal tiles, numbered row by row. `setOrigin` moves the point from which the
 * canvas draws this sheet's icons.
 */
public final class TileSheet {
	Image image;
	int size;
	int originX;
	int originY;

	TileSheet(Image image, int size) {
		this.image = image;
		this.size = size;
	}

	/**
	 * Every tile is the same square, so `tile` is not used here or in tileHeight.
	 */
	final int tileWidth(int tile) {
		return this.size;
	}

	final int tileHeight(int tile) {
		return this.size;
	}

	final void setOrigin(int x, int y) {
		this.originX = x;
		this.originY = y;
	}

	/**
	 * Transform 0 as is, 1 flipped top to bottom, 2 left to right, 3 both: these are MIDP's
	 * `Sprite.TRANS_NONE`, `TRANS_MIRROR_ROT180`, `TRANS_MIRROR` and `TRANS_ROT180`.
	 */
	final void drawTile(Graphics g, int tile, int x, int y, int transform) {
		// Pixels past the last whole column are dropped: a 50-pixel-wide image at size 12 has 4
		// columns, so tile 5 is drawn from (12, 12).
		int columns = this.image.getWidth() / this.size;
		g.drawRegion(this.image, tile % columns * this.size, tile / columns * this.size, this.size, this.size, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
