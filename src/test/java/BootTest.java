/*
 * Boots the emulator through Game.boot and checks the title state, the loaded text entries and an
 * image.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest {
	@Test
	public void bootsToTheTitleScreen() {
		Game.boot();
		assertEquals(6, GameCanvas.currentState);
		assertNotNull(GameCanvas.textData);
		assertEquals("Fighter", new String(GameCanvas.textData[161]));
		assertNotNull(GameCanvas.images[1]);
	}
}
