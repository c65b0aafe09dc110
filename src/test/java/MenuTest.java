/*
 * Drives the title screen, the main menu and the two select screens by key presses, checking the
 * state and mode each row leads to. toMenuRow moves cursorOffset to a row and presses FIRE without
 * waiting for the next state, so each caller waits or checks after it. The last test stops the
 * loop to set up arcade locks and calls pickCharacter directly.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The title screen, the main menu's rows and the select screens, driven by keys.
public class MenuTest {
	static void toMenuRow(int row) {
		Game.waitFor(() -> GameCanvas.currentState == 8, 5000);
		while (Game.canvas.cursorOffset > row) {
			Game.press(Game.UP);
		}
		while (Game.canvas.cursorOffset < row) {
			Game.press(Game.DOWN);
		}
		// FIRE is released after two frames, without the two idle frames that press adds.
		Game.canvas.keyPressed(Game.FIRE);
		Game.frames(2);
		Game.canvas.keyReleased(Game.FIRE);
	}

	@Test
	public void menuRowsLeadToTheirScreens() {
		Game.boot();
		GameCanvas.currentState = 6;
		Game.press(Game.FIRE);
		assertEquals(8, GameCanvas.currentState);
		Game.press(Game.UP);
		assertEquals(0, Game.canvas.cursorOffset);
		// Modes set by rows 0 to 2: arcade 1, versus 4 and training 5.
		int[] modes = {1, 4, 5};
		for (int row = 0; row < 3; row++) {
			toMenuRow(row);
			Game.frames(2);
			assertEquals(9, GameCanvas.currentState);
			assertEquals(modes[row], GameCanvas.mode);
			Game.press(Game.SOFT_LEFT);
		}
		toMenuRow(5);
		Game.frames(2);
		assertEquals(7, GameCanvas.currentState);
		assertEquals("High scores", GameCanvas.headerText);
		Game.press(Game.FIRE);
		// no saved run: continue leaves the menu as it is
		toMenuRow(4);
		Game.frames(2);
		assertEquals(8, GameCanvas.currentState);
		toMenuRow(3);
		assertEquals(6, GameCanvas.mode);
		assertTrue(GameCanvas.tutorialActive);
	}

	@Test
	public void selectScreensSkipLockedCharactersAndPickBoth() {
		Game.boot();
		GameCanvas.currentState = 8;
		toMenuRow(1);
		for (int k = 0; k < 5; k++) {
			Game.press(Game.RIGHT);
		}
		// 5 and 6 wait for their unlock
		Game.press(Game.FIRE);
		assertEquals(9, GameCanvas.currentState);
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		assertEquals(10, GameCanvas.currentState);
		assertEquals(4, GameCanvas.characterIds[0]);
		// the same character again takes the second palette
		Game.press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.currentState != 10, 2000);
		assertEquals(4, GameCanvas.characterIds[1]);
		assertEquals(1, Game.canvas.palettes[1]);
	}

	@Test
	public void randomPickAndArcadeLocks() {
		GameCanvas canvas = Game.pause();
		GameCanvas.mode = 1;
		GameCanvas.currentState = 10;
		// In arcade a beaten character cannot be picked.
		GameCanvas.beatenMask = 1 << 2;
		canvas.pickCharacter(2);
		assertEquals(10, GameCanvas.currentState);
		canvas.unlockFlags = 0;
		canvas.pickCharacter(5);
		assertEquals(19, GameCanvas.currentState);
		// cursor 7 cycles through the characters that can be picked
		GameCanvas.currentState = 9;
		// Cursor 7 picks whichever character cycleSlot shows.
		canvas.unlockFlags = 3;
		canvas.cursor = 7;
		Game.resume();
		for (int k = 0; k < 20; k++) {
			Game.frames(1);
			assertTrue(canvas.cycleSlot < 5);
		}
		Game.press(Game.FIRE);
		assertEquals(10, GameCanvas.currentState);
		assertTrue(GameCanvas.characterIds[0] < 5);
	}
}
