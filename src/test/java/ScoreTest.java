/*
 * Checks the ten-row high-score table held in GameCanvas statics. It covers the default rows, the
 * slot findRankByScore picks for a new score, formatScore's zero padding, and the round trip of
 * the table, selected level and unlock flags through saveProgress and loadProgress.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// The high-score table: the default rows, ranking, padding and the saved record.
public class ScoreTest extends Paused {
	@Test
	public void firstStartFillsTheDefaultTable() {
		// The defaults step down by 1000, from 10000 at row 0 to 1000 at row 9, matching the rows
		// MakePaks writes to texts 121-140.
		assertEquals("ALPHA", GameCanvas.names[0]);
		assertEquals(10000, GameCanvas.scores[0]);
		assertEquals(1000, GameCanvas.scores[9]);
	}

	@Test
	public void higherScoresAndTiesPlaceButNotATieOnTheLastRow() {
		assertTrue(canvas.findRankByScore(20000));
		assertEquals(0, GameCanvas.insertSlot);
		// A score tying row 1 (9000) takes slot 1, ahead of the old entry; a tie with the last row
		// (1000) does not place.
		assertTrue(canvas.findRankByScore(9000));
		assertEquals(1, GameCanvas.insertSlot);
		assertTrue(canvas.findRankByScore(8500));
		assertEquals(2, GameCanvas.insertSlot);
		assertFalse(canvas.findRankByScore(1000));
		assertFalse(canvas.findRankByScore(999));
		assertFalse(canvas.findRankByScore(0));
	}

	@Test
	public void scoresArePaddedToSixDigits() {
		assertEquals("000000", canvas.formatScore(0));
		assertEquals("000042", canvas.formatScore(42));
		assertEquals("099999", canvas.formatScore(99999));
		// Numbers wider than six digits are not cut.
		assertEquals("1234567", canvas.formatScore(1234567));
	}

	@Test
	public void progressComesBackFromTheStoreAndAnEmptyStoreChangesNothing() throws Exception {
		try {
			// Deleting a store that does not exist throws; the exception is ignored so the load
			// below finds no store.
			RecordStore.deleteRecordStore("ROK");
		} catch (Exception none) {
			// nothing saved yet
		}
		// The copy shows that a load from an empty store leaves the table as it was.
		int[] before = GameCanvas.scores.clone();
		canvas.loadProgress();
		assertTrue(GameCanvas.noSaveFound);
		assertArrayEquals(before, GameCanvas.scores);
		GameCanvas.scores[0] = 55555;
		GameCanvas.names[0] = "ZORRO";
		GameCanvas.selectedLevel = 2;
		canvas.unlockFlags = 4;
		canvas.saveProgress();
		GameCanvas.scores[0] = 0;
		GameCanvas.names[0] = "";
		GameCanvas.selectedLevel = 0;
		canvas.unlockFlags = 3;
		canvas.loadProgress();
		assertFalse(GameCanvas.noSaveFound);
		assertEquals(55555, GameCanvas.scores[0]);
		assertEquals("ZORRO", GameCanvas.names[0]);
		assertEquals(before[9], GameCanvas.scores[9]);
		assertEquals(2, GameCanvas.selectedLevel);
		assertEquals(4, canvas.unlockFlags);
		// The table is static, so row 0 is restored for later tests.
		GameCanvas.scores[0] = before[0];
		GameCanvas.names[0] = "ALPHA";
	}
}
