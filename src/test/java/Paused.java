/*
 * Makes each test in a subclass run with the loop stopped by Game.pause and restarted by
 * Game.resume, with canvas ready for direct calls.
 */
import org.junit.After;
import org.junit.Before;

// Base of the tests that call the canvas directly: the game loop stops before each test and
// goes on after it.
public abstract class Paused {
	GameCanvas canvas;

	@Before
	public void stop() {
		canvas = Game.pause();
	}

	@After
	public void go() {
		Game.resume();
	}
}
