/*
 * Drives arcade runs through key presses and the shared GameCanvas statics. It wins fights with
 * the six-key sequence, steps through opponent select, a bonus stage and the boss, and checks
 * rounds, scores, saved continues and unlocks. Both tests enter through Game.fight and so run on
 * the single emulator that Game keeps for the whole run.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Arcade runs as a player plays them: wins, a bonus stage, the boss once no opponent is left,
// an unlock; continuing a run, and its end in the scores.
public class ArcadeTest {
	/**
	 * Key codes pressed in order; FightTest expects this sequence to win the player a round at
	 * once.
	 */
	static final int[] WIN_ROUND = {54, 55, 49, 52, 57, 51};

	static void winFight() {
		// Two won rounds win a fight.
		for (int round = 0; round < 2; round++) {
			for (int key : WIN_ROUND) {
				Game.press(key);
			}
		}
		Game.waitFor(() -> GameCanvas.currentState == 45, 5000);
		Game.press(Game.FIRE);
	}

	// On the opponent select screen: the first one not beaten yet.
	static void pickNextOpponent() {
		Game.waitFor(() -> GameCanvas.currentState == 10, 10000);
		// Steps past every slot that isLocked reports and past cursor 7, the random pick.
		while (Game.canvas.isLocked(Game.canvas.cursor) || Game.canvas.cursor == 7) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.currentState == 29, 10000);
	}

	@Test
	public void runGoesThroughABonusStageIsContinuedAndClearsTheCourseAtTheBoss() {
		Game.fight(0);
		winFight();
		pickNextOpponent();
		assertEquals(1, GameCanvas.currentRound);
		assertEquals(1 << 1, GameCanvas.beatenMask);
		assertTrue(GameCanvas.playerScores[0] > 0);
		winFight();
		pickNextOpponent();
		winFight();
		// The third win leads to state 38, the bonus stage. Once an object is out, setting
		// timeLeft to 1 ends it quickly.
		Game.waitFor(() -> GameCanvas.currentState == 38, 10000);
		Game.waitFor(() -> GameCanvas.objectFlags[0] != 0, 5000);
		GameCanvas.timeLeft = 1;
		Game.waitFor(() -> GameCanvas.currentState == 45, 5000);
		Game.press(Game.FIRE);
		pickNextOpponent();
		int opponent = GameCanvas.characterIds[1];
		// quit to the menu, then continue: the fight just picked comes back
		Game.toMenu();
		// Changing the round and opponent first shows that continuing restores both from the saved
		// run.
		GameCanvas.currentRound = 0;
		GameCanvas.characterIds[1] = 1;
		MenuTest.toMenuRow(4);
		Game.waitFor(() -> GameCanvas.currentState == 29, 10000);
		assertEquals(4, GameCanvas.currentRound);
		assertEquals(opponent, GameCanvas.characterIds[1]);
		winFight();
		pickNextOpponent();
		// characters 5 and 6 are still locked: with 0-4 beaten the boss comes next
		winFight();
		Game.waitFor(() -> GameCanvas.currentState == 29, 10000);
		assertTrue(GameCanvas.bossMode);
		// The boss is character 7.
		assertEquals(7, GameCanvas.characterIds[1]);
		winFight();
		Game.waitFor(() -> GameCanvas.currentState == 7, 10000);
		assertEquals("FINNA unlocked", GameCanvas.headerText);
		assertEquals(1, GameCanvas.selectedLevel);
		Game.press(Game.FIRE);
		MenuTest.toMenuRow(1);
		Game.waitFor(() -> GameCanvas.currentState == 9, 2000);
		assertFalse(Game.canvas.isLocked(5));
		assertTrue(Game.canvas.isLocked(6));
	}

	@Test
	public void aLossEndsTheRunInTheScoresAndItCannotBeContinued() {
		Game.fight(0);
		for (int round = 0; round < 2; round++) {
			// Zero life on each of two rounds loses the fight.
			GameCanvas.players[0].life = 0;
			Game.frames(3);
		}
		Game.waitFor(() -> GameCanvas.currentState == 45, 5000);
		// The score is set before leaving the result, so it is the one entered in the table.
		GameCanvas.playerScores[0] = 4321;
		Game.press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.currentState == 7, 10000);
		int row = 0;
		while (GameCanvas.scores[row] != 4321) {
			row++;
		}
		assertEquals("ARGON", GameCanvas.names[row]);
		Game.toMenu();
		MenuTest.toMenuRow(4);
		Game.frames(3);
		// A lost run leaves nothing to continue, so the menu stays at state 8.
		assertEquals(8, GameCanvas.currentState);
	}
}
