/*
 * Goes from the title to the menu's seventh row and presses FIRE, then waits for the loop to free
 * the images and the state to become -1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitRowEndsTheMidlet() {
		Game.boot();
		Game.press(Game.FIRE);
		for (int row = 0; row < 6; row++) {
			Game.press(Game.DOWN);
		}
		Game.canvas.keyPressed(Game.FIRE);
		// run() ends its loop, frees the images and destroys the MIDlet
		Game.waitFor(() -> GameCanvas.images == null, 5000);
		assertEquals(-1, GameCanvas.currentState);
	}
}
