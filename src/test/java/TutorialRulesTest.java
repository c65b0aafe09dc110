/*
 * Drives the tutorial checks in GameCanvas directly on the two cars in players. checkTutorialGoal
 * sets achieved[step] in part one and achieved[5 + step] in part two when the reported action fits
 * the step. applyTutorialStep judges part two's last step by the opponent's energy,
 * advanceTutorial picks the next step, and wrapText fills wrappedText and wrappedLength. The
 * @Before gives each car 24 script rows whose row k begins with k, so a test can make any row the
 * current move. It also switches the tutorial on with nothing pending. The @After switches both
 * parts off, so other classes see no tutorial.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The tutorial's goals and steps, and the text wrapping that shows them, called directly with
// the game loop stopped.
public class TutorialRulesTest extends Paused {
	Car player, dummy;

	@Before
	public void fighters() {
		player = GameCanvas.players[0];
		dummy = GameCanvas.players[1];
		for (Car car : GameCanvas.players) {
			// 24 rows, the same count as the 19 poses and 5 moves in the scripts MakePaks writes.
			car.scriptTable = new short[24][];
			car.animations = new int[24];
			for (int k = 0; k < 24; k++) {
				car.scriptTable[k] = new short[]{(short) k, 0, 0, 0};
			}
			car.sprite.anim = GameCanvas.objectAnim;
		}
		GameCanvas.tutorialActive = true;
		GameCanvas.pending = -1;
	}

	@After
	public void leave() {
		GameCanvas.tutorialActive = false;
		GameCanvas.tutorialPartOne = GameCanvas.tutorialPartTwo = false;
	}

	/**
	 * tutorialPartTwo is always set, so partOne alone picks which part's rules apply.
	 */
	void at(boolean partOne, int step) {
		GameCanvas.tutorialPartOne = partOne;
		GameCanvas.tutorialPartTwo = true;
		GameCanvas.tutorialStep = step;
	}

	@Test
	public void partOneCountsTheMoveEachStepAsksFor() {
		at(true, 0);
		// At part one step 0 the goal counts only with script row 19 as the move and 0 as the
		// third argument; row 20 does not count.
		player.currentMove = player.scriptTable[19];
		GameCanvas.checkTutorialGoal(1, 0, 1, false, player);
		assertFalse(GameCanvas.achieved[0]);
		GameCanvas.checkTutorialGoal(1, 0, 0, false, player);
		assertTrue(GameCanvas.achieved[0]);
		player.currentMove = player.scriptTable[20];
		GameCanvas.checkTutorialGoal(1, 0, 0, false, player);
		assertFalse(GameCanvas.achieved[0]);
		at(true, 2);
		// At step 2 the goal is met with motion[1] at 131072 and 3 as the first argument.
		player.motion[1] = 131072;
		GameCanvas.checkTutorialGoal(3, 0, 0, false, player);
		assertTrue(GameCanvas.achieved[2]);
		// a wrong move at steps 3 and 4 tops the energy up for another try
		at(true, 3);
		// Each wrong move refills energy, to 50 at step 3 and 100 at step 4, the same values as
		// the energy costs MakePaks gives its fourth and fifth moves.
		player.energy = 10;
		GameCanvas.checkTutorialGoal(1, 0, 0, false, player);
		assertEquals(50, player.energy);
		GameCanvas.checkTutorialGoal(12, 0, 0, false, player);
		assertTrue(GameCanvas.achieved[3]);
		at(true, 4);
		GameCanvas.checkTutorialGoal(4, 0, 0, false, player);
		assertEquals(100, player.energy);
		// Step 4 counts only when the fourth argument is true.
		GameCanvas.checkTutorialGoal(4, 0, 0, true, player);
		assertTrue(GameCanvas.achieved[4]);
		// nothing counts while a request is pending, nor outside the tutorial
		GameCanvas.pending = 0;
		GameCanvas.checkTutorialGoal(4, 0, 0, true, player);
		assertFalse(GameCanvas.achieved[4]);
		GameCanvas.pending = -1;
		GameCanvas.tutorialActive = false;
		GameCanvas.checkTutorialGoal(4, 0, 0, true, player);
		assertFalse(GameCanvas.achieved[4]);
	}

	@Test
	public void partTwoCountsGuardsHitsByThePlayerAndTheOpponentsEnergy() {
		at(false, 0);
		// Part two records in achieved[5 + step]; step 0 is met by 1 as the third argument.
		GameCanvas.checkTutorialGoal(0, 0, 1, false, player);
		assertTrue(GameCanvas.achieved[5]);
		at(false, 1);
		// Step 1 counts only when the car passed is the player, not the opponent.
		GameCanvas.checkTutorialGoal(1, 0, 0, false, dummy);
		assertFalse(GameCanvas.achieved[6]);
		GameCanvas.checkTutorialGoal(1, 0, 0, false, player);
		assertTrue(GameCanvas.achieved[6]);
		at(false, 3);
		// The last step needs the opponent at 50 energy or less: 51 fails, 50 passes.
		dummy.energy = 51;
		GameCanvas.applyTutorialStep();
		assertFalse(GameCanvas.achieved[8]);
		dummy.energy = 50;
		GameCanvas.applyTutorialStep();
		assertTrue(GameCanvas.achieved[8]);
	}

	@Test
	public void partTwoSkipsStepTwoForCharactersOneAndThree() {
		// Over the three advances bonusValue rises by exactly one, since only the part two advance
		// for character 1 jumps from step 1 to 3.
		int skips = GameCanvas.bonusValue;
		GameCanvas.characterIds[1] = 1;
		at(false, 1);
		canvas.advanceTutorial();
		assertEquals(3, GameCanvas.tutorialStep);
		at(true, 1);
		canvas.advanceTutorial();
		assertEquals(2, GameCanvas.tutorialStep);
		GameCanvas.characterIds[1] = 2;
		at(false, 1);
		canvas.advanceTutorial();
		assertEquals(2, GameCanvas.tutorialStep);
		assertEquals(skips + 1, GameCanvas.bonusValue);
	}

	/**
	 * Wraps the text's bytes from offset 0 and reads back the wrappedLength bytes wrapText left in
	 * wrappedText.
	 */
	static String wrap(String text, int width, int height) {
		GameCanvas.wrapText(text.getBytes(), 0, width, height);
		return new String(GameCanvas.wrappedText, 0, GameCanvas.wrappedLength);
	}

	@Test
	public void textWrapsAtWordsUpToTheLineCapAndDropsAWordWiderThanTheLine() {
		// font 0: 7 per glyph with its spacing, 6 per space, lines 10 high
		assertEquals("AB CD\nEF", wrap("AB CD EF", 40, 100));
		assertEquals("AB\nCD", wrap("AB\nCD", 100, 100));
		// A height of 10 holds one line, so EF is dropped after the break.
		assertEquals("AB CD\n", wrap("AB CD EF", 40, 10));
		// "ABCDEFGH" is 8 × 7 = 56 wide, more than the 30-wide line, so it is dropped and only the
		// empty line and "IJ" remain.
		assertEquals("\nIJ", wrap("ABCDEFGH IJ", 30, 100));
		// spaces that overflow a full line are dropped, with no word after them
		assertEquals("AB CD", wrap("AB CD   ", 40, 100));
		// With height 0 both lines still come out, unlike the height 10 case above.
		assertEquals("AB CD\nEF", wrap("AB CD   \nEF", 40, 0));
	}
}
