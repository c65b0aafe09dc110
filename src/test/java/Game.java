/*
 * Runs one headless MicroEmulator for all tests and drives the game as a player would. boot starts
 * the emulator once, press holds a key across frames, fight and toMenu walk the screens, and pause
 * and resume stop and restart the loop for tests that call the canvas directly. Every wait polls
 * GameCanvas statics, which the tests share with the MIDlet because it is loaded by the system
 * class loader.
 */
import org.microemu.app.Headless;

// Test helper: one MIDlet for the whole run, started in MicroEmulator's headless mode.
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas canvas;

	/**
	 * Synchronized so that tests calling at the same time start only one emulator.
	 */
	static synchronized GameCanvas boot() {
		if (canvas == null) {
			// In-memory record stores keep saved data from outliving the run.
			new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "cMIDlet"})).start();
			waitFor(() -> cMIDlet.instance != null && cMIDlet.instance.canvas != null, 20000);
			canvas = cMIDlet.instance.canvas;
			waitFor(() -> GameCanvas.currentState == 6, 30000);
		}
		return canvas;
	}

	static void waitFor(java.util.function.BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Polls every 5 ms, and on timeout the error names the state reached.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out in state " + GameCanvas.currentState);
			}
			sleep(5);
		}
	}

	static void frames(int n) {
		// Counts frames of the game loop, so it times out while the loop is paused.
		int start = GameCanvas.frames;
		waitFor(() -> GameCanvas.frames >= start + n, 10000);
	}

	// A key held for two frames, then released.
	static void press(int keyCode) {
		// The key is held for two frames so the loop sees the press, and released for two so that
		// a following press counts as new.
		canvas.keyPressed(keyCode);
		frames(2);
		canvas.keyReleased(keyCode);
		frames(2);
	}

	// From the main menu through the select screens into a fight: menu row 0 arcade, 1 versus,
	// 2 training; the player takes character 0, the opponent character 1.
	static void fight(int row) {
		toMenu();
		MenuTest.toMenuRow(row);
		waitFor(() -> GameCanvas.currentState == 9, 2000);
		// FIRE takes the first character; RIGHT then FIRE takes the next one as opponent.
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		waitFor(() -> GameCanvas.currentState == 29, 10000);
		frames(2);
	}

	// Back to the main menu the way a player goes: from a fight through the pause menu's main
	// menu row, from a result through its key, from a select screen with the left soft key.
	static void toMenu() {
		boot();
		if (GameCanvas.currentState == 29) {
			press(SOFT_RIGHT);
			for (int row = 0; row < 4; row++) {
				press(DOWN);
			}
			press(FIRE);
		} else if (GameCanvas.currentState == 45) {
			press(FIRE);
		} else if (GameCanvas.currentState == 6 || GameCanvas.currentState == 7) {
			press(FIRE);
		}
		waitFor(() -> GameCanvas.currentState == 8 || GameCanvas.currentState == 9 || GameCanvas.currentState == 10, 10000);
		// SOFT_LEFT backs out one select screen at a time.
		while (GameCanvas.currentState != 8) {
			press(SOFT_LEFT);
		}
	}

	// Stops the game loop, so that a test can call the canvas directly; resume() starts it again.
	static GameCanvas pause() {
		boot();
		GameCanvas.suspended = true;
		// suspended is only a flag, so the wait gives the loop thread time to stop.
		sleep(150);
		return canvas;
	}

	static void resume() {
		canvas.updateScreen();
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Rethrown unchecked so that callers and lambdas need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
