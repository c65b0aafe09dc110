/*
 * Plays fights end to end through the emulator. Game.fight enters versus (row 1) or training (row
 * 2) with characters 0 and 1, keys go in through Game.press, and the tests read the shared
 * GameCanvas statics and the fighters in players. They cover a full versus result, the pause
 * menus, hide and show, music switching, a projectile hit and the instant-win key sequence.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

// A fight as a player plays it: keys in, a result out; the pause menu, a projectile, a cheat.
public class FightTest {
	@Test
	public void versusFightIsPlayedToItsResultAndBackToTheSelectScreen() {
		Game.fight(1);
		assertEquals(4, GameCanvas.mode);
		Car player = GameCanvas.players[0];
		// the player stands; the computer walks up and attacks until it has won two rounds
		Game.waitFor(() -> GameCanvas.currentState == 45, 130000);
		assertEquals(0, Game.canvas.roundWins[0]);
		assertEquals(2, Game.canvas.roundWins[1]);
		assertEquals(1, Game.canvas.winner());
		Game.press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.currentState == 10, 10000);
		// Leaving for the select screen drops the fighter's script data.
		assertNull(player.scriptData);
	}

	@Test
	public void pauseMenuTogglesOptionsAndResumes() {
		Game.fight(1);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(2, GameCanvas.currentState);
		assertSame(Game.canvas, GameCanvas.currentScreen);
		int x = GameCanvas.players[0].posX;
		boolean sound = GameCanvas.soundEnabled;
		// Row 1 toggles sound, and the second FIRE toggles it back; then RIGHT on row 3 sets hard
		// mode.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(!sound, GameCanvas.soundEnabled);
		Game.press(Game.FIRE);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		assertTrue(GameCanvas.hardMode);
		// nothing moves while the menu is open
		Game.canvas.keyPressed(Game.RIGHT);
		// Holding RIGHT for five frames while paused must not move the player.
		Game.frames(5);
		Game.canvas.keyReleased(Game.RIGHT);
		assertEquals(x, GameCanvas.players[0].posX);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(29, GameCanvas.currentState);
		assertNull(GameCanvas.currentScreen);
	}

	@Test
	public void trainingPauseMenuSetsTheComputersLevel() {
		Game.fight(2);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(3, GameCanvas.currentState);
		Game.press(Game.DOWN);
		// Rows 1 and 2 set selectedOptions, which Car.think uses to look up the computer's attack
		// rate in training.
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		assertArrayEquals(new int[]{3, 1}, GameCanvas.selectedOptions);
		// back to the fight from the first row
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals(29, GameCanvas.currentState);
	}

	@Test
	public void hidingAndShowingOpensThePauseMenuAndTheResultStillLeadsOn() {
		Game.fight(1);
		Game.canvas.hideNotify();
		Game.canvas.showNotify();
		Game.frames(2);
		// Hiding and showing during the fight opens the pause menu, state 2.
		assertEquals(2, GameCanvas.currentState);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(29, GameCanvas.currentState);
		for (int round = 0; round < 2; round++) {
			GameCanvas.players[1].life = 0;
			Game.frames(3);
		}
		assertEquals(45, GameCanvas.currentState);
		// At the result, hiding and showing must not stop FIRE from leading on to the select
		// screen.
		Game.canvas.hideNotify();
		Game.canvas.showNotify();
		Game.frames(2);
		Game.press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.currentState == 10, 10000);
	}

	static boolean playing(int track) {
		// A missing player array, or no player for the track, counts as not playing.
		Player player = GameCanvas.musicPlayers == null ? null : GameCanvas.musicPlayers[track];
		return player != null && player.getState() == Player.STARTED;
	}

	@Test
	public void musicSwitchedOnPlaysEachStatesTrackAndSwitchedOffStops() {
		Game.fight(1);
		// pause menu row 2 switches music on; the main menu row leads to the menu and its track
		Game.press(Game.SOFT_RIGHT);
		// Row 2 switches music on, and two rows lower is the main menu row.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertTrue(GameCanvas.musicEnabled);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor(() -> GameCanvas.currentState == 8, 10000);
		Game.frames(2);
		assertEquals(1, GameCanvas.activeMusic);
		// where the machine has an audio line, the track is really playing
		assertTrue(GameCanvas.musicPlayers[1] == null || playing(1));
		Game.fight(1);
		assertEquals(0, GameCanvas.activeMusic);
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertFalse(GameCanvas.musicEnabled);
		assertEquals(-1, GameCanvas.activeMusic);
		// Once music is switched off, none of tracks 0 to 4 is started.
		for (int track = 0; track < 5; track++) {
			assertFalse(playing(track));
		}
		Game.press(Game.SOFT_RIGHT);
	}

	@Test
	public void projectileFliesToTheOpponentAndHurtsIt() {
		Game.fight(1);
		Car computer = GameCanvas.players[1];
		// Stops the computer so that it stays where the shot reaches it.
		computer.controllable = false;
		GameCanvas.players[0].energy = 100;
		// Key 48 then FIRE enters a command costing 25, taking energy from 100 to 75.
		Game.press(48);
		Game.press(Game.FIRE);
		assertEquals(75, GameCanvas.players[0].energy);
		int slot = 0;
		while (GameCanvas.objectFlags[slot] == 0) {
			slot++;
		}
		assertSame(GameCanvas.players[0], GameCanvas.slotOwners[slot]);
		int at = slot;
		// Bit 4 of the flags clears when the object hits. The object then has done 10 damage and
		// stopped, and its slot is freed later.
		Game.waitFor(() -> (GameCanvas.objectFlags[at] & 4) == 0, 5000);
		assertEquals(100 - Car.OBJECT_DAMAGE, computer.life);
		assertEquals(0, GameCanvas.objectSpeedX[at]);
		Game.waitFor(() -> GameCanvas.objectFlags[at] == 0, 5000);
	}

	@Test
	public void cheatSequenceWinsTheRound() {
		Game.fight(1);
		for (int key : new int[]{54, 55, 49, 52, 57, 51}) {
			Game.press(key);
		}
		Game.frames(2);
		assertEquals(1, Game.canvas.roundWins[0]);
		// The match counter is reset once the sequence has fired.
		assertEquals(-1, GameCanvas.cheatMatched);
	}
}
