import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A first start: the terms, the sound question and the welcome text lead to the main menu. */
public class StartTest {
	@Test
	public void firstStartReachesMainMenu() throws Exception {
		Phone.toMainMenu(false);
		// Answering no to the sound question leaves soundOn false.
		assertEquals(Boolean.FALSE, Phone.get("GameCanvas", "soundOn"));
		// The five items in the order Phone.menu counts them, wrapping after Exit.
		assertEquals("Profiles\nSettings\nHelp\nAbout\nExit\n", Phone.screen());
		assertFalse(Phone.ended());
	}
}
