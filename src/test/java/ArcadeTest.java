import static org.junit.Assert.*;

import org.junit.Test;

// Arcade runs as a player plays them: wins, a bonus stage, continuing, the end in the scores,
// the boss and an unlock.
public class ArcadeTest {
	static final int[] WIN_ROUND = {54, 55, 49, 52, 57, 51, 48};

	static void winFight() {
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
		while (Game.canvas.isLocked(Game.canvas.cursor) || Game.canvas.cursor == 7) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.currentState == 29, 10000);
	}

	@Test
	public void runGoesThroughABonusStageIsContinuedAndEndsInTheScores() {
		Game.fight(0);
		winFight();
		pickNextOpponent();
		assertEquals(1, GameCanvas.currentRound);
		assertEquals(1 << 1, GameCanvas.lockedMask);
		int money = GameCanvas.playerMoney[0];
		assertTrue(money > 0);
		winFight();
		pickNextOpponent();
		winFight();
		Game.waitFor(() -> GameCanvas.currentState == 38, 10000);
		Game.waitFor(() -> GameCanvas.enemyFlags[0] != 0, 5000);
		GameCanvas.timeLeft = 1;
		Game.waitFor(() -> GameCanvas.currentState == 45, 5000);
		Game.press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.currentState == 10, 10000);
		assertEquals(4, GameCanvas.currentRound);
		// quit to the menu, then continue: the saved run comes back
		Game.press(Game.SOFT_LEFT);
		Game.toMenu();
		GameCanvas.currentRound = 0;
		MenuTest.toMenuRow(4);
		Game.waitFor(() -> GameCanvas.currentState == 29, 10000);
		assertEquals(4, GameCanvas.currentRound);
		assertEquals(0, GameCanvas.characterIds[0]);
		// a lost fight ends the run, and its score goes into the table
		int score = GameCanvas.playerMoney[0];
		assertTrue(score > 3000);
		for (int round = 0; round < 2; round++) {
			GameCanvas.players[0].life = 0;
			Game.frames(3);
		}
		Game.waitFor(() -> GameCanvas.currentState == 45, 5000);
		Game.press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.currentState == 7, 10000);
		int row = 0;
		while (GameCanvas.scores[row] != score) {
			row++;
		}
		assertEquals("ARGON", GameCanvas.names[row]);
		assertFalse(Game.canvas.loadGame(false, 2));
	}

	@Test
	public void beatingTheBossClearsTheCourseAndUnlocksACharacter() {
		Game.fight(0);
		// cheat 3 marks every opponent beaten
		for (int key : new int[]{52, 57, 51, 54, 55, 49, 48}) {
			Game.press(key);
		}
		assertEquals(127, GameCanvas.lockedMask);
		winFight();
		Game.waitFor(() -> GameCanvas.currentState == 29, 10000);
		assertTrue(GameCanvas.bossMode);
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
}
