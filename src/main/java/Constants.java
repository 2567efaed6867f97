/**
 * Layout and string ids that the menu screens share.
 */
interface Constants {
	// The bar at (45, BUTTON_Y), 150 wide, under the 264-pixel content.
	int BUTTON_Y = 270;
	/**
	 * 270 + 40 ends the bar at 310, inside the 320-high screen.
	 */
	int BUTTON_H = 40;
	// The 240-wide bar at y 213.
	int ROW_H = 51;
	// "Are you sure?"
	int TEXT_ID = 100;
}
