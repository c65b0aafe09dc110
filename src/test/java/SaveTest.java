/*
 * Checks the value resolveUnlock returns for a finished course and the flag byte it leaves behind.
 * Also checks that saveGame and loadGame on slot 2 bring a run back within the sizes the record
 * keeps. The @Before deletes the "ROK" store and calls saveProgress, so every test starts from a
 * store holding only what saveProgress writes.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

// Unlocks and the saved run, called directly with the game loop stopped.
public class SaveTest extends Paused {
	@Before
	public void onlyTheSettingsRecord() throws Exception {
		RecordStore.deleteRecordStore("ROK");
		canvas.saveProgress();
	}

	/**
	 * Sets the course choice and flags that resolveUnlock reads, then returns its result; 55, 56
	 * and 57 are the indices MakePaks gives the unlock messages in TEXT.pak.
	 */
	byte unlock(int choice, int flags) {
		canvas.choice = choice;
		canvas.unlockFlags = (byte) flags;
		return canvas.resolveUnlock();
	}

	@Test
	public void eachCourseUnlocksItsCharacter() {
		assertEquals(55, unlock(0, 3));
		assertEquals(2 | 4 | 0x40, canvas.unlockFlags);
		// after course 0, course 1 unlocks the second one
		assertEquals(56, unlock(1, 2 | 0x40));
		assertEquals(8 | 0x40 | 0x20, canvas.unlockFlags);
		// Without 0x40 in the flags, course 1 gives 55 just as course 0 does.
		assertEquals(55, unlock(1, 3));
		// Course 2 gives 57 only when 0x10 is set, leaving 4 | 8; without 0x10 it gives 56.
		assertEquals(57, unlock(2, 3 | 0x10));
		assertEquals(4 | 8, canvas.unlockFlags);
		assertEquals(56, unlock(2, 2));
		// A choice of -1 returns -1 and leaves the flags unchanged.
		assertEquals(-1, unlock(-1, 3));
		assertEquals(3, canvas.unlockFlags);
	}

	@Test
	public void slotTwoKeepsTheRunWithItsByteLimits() {
		// Only the low 16 bits of the score come back (0x1234), and 200 coins return as the signed
		// byte -56 (200 - 256); the timer survives whole.
		GameCanvas.playerScores[0] = 0x80001234;
		canvas.coinCount = 200;
		GameCanvas.currentRound = 5;
		GameCanvas.characterIds[1] = 7;
		GameCanvas.timerSeconds = 0x00012C40;
		canvas.saveGame(true, 2);
		// Clearing these before loading shows the asserted values come from the record.
		GameCanvas.playerScores[0] = 0;
		GameCanvas.currentRound = 0;
		GameCanvas.timerSeconds = 0;
		GameCanvas.bossMode = false;
		assertTrue(canvas.loadGame(true, 2));
		assertEquals(0x1234, GameCanvas.playerScores[0]);
		assertEquals(-56, canvas.coinCount);
		assertEquals(5, GameCanvas.currentRound);
		assertEquals(0x00012C40, GameCanvas.timerSeconds);
		// the boss as opponent resumes in state 11
		assertTrue(GameCanvas.bossMode);
		assertEquals(11, GameCanvas.currentState);
		assertEquals(GameCanvas.levelParams[GameCanvas.selectedLevel][5], GameCanvas.players[1].roundParam);
		// These fields are static and shared with other test classes, so they are put back.
		GameCanvas.bossMode = false;
		GameCanvas.characterIds[1] = 1;
		GameCanvas.currentState = 6;
	}
}
