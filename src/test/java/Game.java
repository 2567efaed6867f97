import javax.microedition.lcdui.Font;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * Test helper: MicroEmulator's fonts without a display, and a fresh game at the main menu.
 */
final class Game {
	static {
		// Made first and final so the context below can hand it out.
		final FontManager fonts = new J2SEFontManager();
		J2SEDevice device = new J2SEDevice();
		DeviceFactory.setDevice(device);
		try {
			// Fails at the display, which a test has not, after the context is set.
			device.init(new EmulatorContext() {
				public DisplayComponent getDisplayComponent() {
					return null;
				}

				public InputMethod getDeviceInputMethod() {
					return null;
				}

				public DeviceDisplay getDeviceDisplay() {
					return null;
				}

				public FontManager getDeviceFontManager() {
					return fonts;
				}

				public java.io.InputStream getResourceAsStream(String name) {
					return Game.class.getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			});
		} catch (RuntimeException e) {
		}

		// The image is null, so drawTile would fail on it; tests only tick and never draw.
		GameCanvas.iconSheet = new TileSheet(null, 12);
		MenuNode.setTileSet(GameCanvas.iconSheet);
	}

	// Every node back to the pool, then the game as it starts.
	static void restart() {
		if (GameCanvas.menu != null) {
			GameCanvas.closeMenu();
		}

		if (GameCanvas.view != null) {
			// Returns the view's nodes to the pool, so each start begins with the same free count.
			GameCanvas.view.recycle();
			GameCanvas.view = null;
		}

		// Tests share the static state, so each field the start reads is reset before start runs.
		GameCanvas.stageQueue[0] = -1;
		GameCanvas.script = new int[0];
		GameCanvas.nextRoot = -1;
		MenuNode.mode = 0;
		MenuNode.delayTicks = 0;
		MenuNode.cmdPending = false;
		GameCanvas.start();
	}
}
