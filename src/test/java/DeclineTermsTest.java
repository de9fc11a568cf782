import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Declining the terms at the first start ends the program. */
public class DeclineTermsTest {
	@Test
	public void exitOnTermsEndsProgram() throws Exception {
		Phone.start(true);
		Phone.await(21);
		// The second soft key declines the terms; toMainMenu presses the first one to accept them.
		Phone.press(Phone.SOFT2);
		// The host may stop the MIDlet after press returns, so ending is polled up to the
		// deadline.
		long end = System.currentTimeMillis() + Phone.DEADLINE;
		while (!Phone.ended() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(Phone.ended());
	}
}
