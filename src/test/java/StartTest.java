import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A first start: the terms, the sound question and the welcome text lead to the main menu. */
public class StartTest {
	@Test
	public void firstStartReachesMainMenu() throws Exception {
		Phone.start(true);
		Phone.await(21);
		Phone.press(Phone.SOFT1);
		Phone.await(20);
		Phone.press(Phone.SOFT2);
		Phone.await(22);
		Phone.press(Phone.SELECT);
		Phone.await(-10);
		assertEquals(Boolean.FALSE, Phone.get("GameCanvas", "soundOn"));
		assertEquals(5, ((Integer) Phone.field(Phone.get("GameCanvas", "scene"), "spriteCount")).intValue());
		assertTrue(!Phone.ended());
	}
}
