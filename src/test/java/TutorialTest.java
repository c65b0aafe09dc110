/*
 * Plays the tutorial in the running game through simulated keys. step presses its keys, waits
 * until the step number or the part changes, then lets eight frames pass. Part one is finished
 * with each step's keys, and part two with a held guard. A loop then walks right while the
 * opponent is more than 30 away and punches otherwise, until state 29 ends in state 8 with the
 * tutorial off.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The tutorial played through both parts with the keys each step asks for, then its rules.
public class TutorialTest {
	static void step(int... keys) {
		int step = GameCanvas.tutorialStep;
		boolean partOne = GameCanvas.tutorialPartOne;
		for (int key : keys) {
			Game.press(key);
		}
		// Watching the part as well catches the move from part one's last step into part two,
		// where the step number restarts.
		Game.waitFor(() -> GameCanvas.tutorialStep != step || GameCanvas.tutorialPartOne != partOne, 3000);
		Game.frames(8);
	}

	@Test
	public void bothPartsArePlayedToTheEndAndBackToTheMenu() {
		Game.toMenu();
		MenuTest.toMenuRow(3);
		Game.waitFor(() -> GameCanvas.currentState == 29 && GameCanvas.tutorialStep == 0, 10000);
		assertTrue(GameCanvas.tutorialPartOne);
		step(Game.FIRE);
		step(49);
		step(48, Game.FIRE);
		step(51);
		step(48, 49);
		assertFalse(GameCanvas.tutorialPartOne);
		assertEquals(0, GameCanvas.tutorialStep);
		assertEquals(4, GameCanvas.tutorialStepCount);
		// Guarding is a held key, so DOWN stays down until step 1 is reached and is released
		// afterwards.
		Game.canvas.keyPressed(Game.DOWN);
		Game.waitFor(() -> GameCanvas.tutorialStep == 1, 3000);
		Game.canvas.keyReleased(Game.DOWN);
		step(Game.FIRE);
		Car player = GameCanvas.players[0], dummy = GameCanvas.players[1];
		// At most 200 rounds of walking or punching, so a stalled fight ends the loop instead of
		// spinning.
		for (int k = 0; k < 200 && GameCanvas.currentState == 29; k++) {
			if (dummy.posX - player.posX > 30) {
				Game.canvas.keyPressed(Game.RIGHT);
				Game.frames(2);
				Game.canvas.keyReleased(Game.RIGHT);
			} else {
				Game.press(Game.FIRE);
				Game.frames(4);
			}
		}
		Game.waitFor(() -> GameCanvas.currentState == 8, 10000);
		assertFalse(GameCanvas.tutorialActive);
	}
}
