/*
 * Checks partners from the profile menu of a profile made at first start with sound off: entering
 * a partner's birth date and optional time, the compatibility result, saving partners into slots
 * with a name and an optional phone number, reading them back after a restart, and keeping them
 * per profile. Tests run in name order on one MIDlet, and each continues from the stage the
 * previous one ended on, mostly the partner list (74) or the profile menu (50). textShown reads
 * the controller's animOffset, which the tests compare with fixed numbers after a result opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Partners: the compatibility test and its result, saving partners, reading them again. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartnerTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.toMainMenu(false);
		// SOFT2 below leaves the profile's summary for its profile menu, stage 50.
		Phone.profile(0, "15071985", "1430", "2", "66", "66", "2");   // Anna: Cancer, Scorpio rising
		Phone.press(Phone.SOFT2);
		Phone.await(50);
	}

	private static int textShown() throws Exception {
		// Read from the controller canvas; test1 and test4 both expect 30 for the same pair, so
		// stored partners reproduce the computed value.
		return ((Integer) Phone.field(Phone.canvas, "animOffset")).intValue();
	}

	/** From the profile menu: the partner's birth date, then the hint's OK. */
	private static void partnerDate(String date) throws Exception {
		// Assumes the profile menu with its first item highlighted; SELECT there opens the hint
		// (174), whose OK leads to date entry (52).
		Phone.press(Phone.SELECT);
		Phone.await(174);
		Phone.press(Phone.SELECT);
		Phone.await(52);
		Phone.digits(date);
		Phone.press(Phone.SELECT);
		Phone.await(53);
	}

	@Test
	public void test1CompatibilityWithTime() throws Exception {
		Phone.press(Phone.SELECT);
		Phone.await(174);
		Phone.press(Phone.SELECT);
		Phone.await(52);
		Phone.digits("31041990");
		Phone.press(Phone.SELECT);
		// 31 April is refused with the error note; OK on it returns to date entry.
		Phone.await(155);                    // not a date
		Phone.press(Phone.SELECT);
		Phone.await(52);
		Phone.digits("20031990");            // Pisces
		Phone.press(Phone.SELECT);
		Phone.await(53);
		Phone.digits("1230");                // Gemini rising
		Phone.press(Phone.SELECT);
		// A stage between time entry and the result; SELECT on it opens the result, stage 70.
		Phone.await(172);
		Phone.press(Phone.SELECT);
		Phone.await(70);
		// water with water is level 0, Scorpio with Gemini level 2: compatibility value 2
		assertEquals(30, textShown());
		assertTrue(Phone.screen(), Phone.screen().contains("Ideal\nMixed\n"));
		// SOFT1 on the result opens stage 71, where animOffset becomes 40.
		Phone.press(Phone.SOFT1);
		Phone.await(71);
		assertEquals(40, textShown());
	}

	@Test
	public void test2SavePartner() throws Exception {
		Phone.press(Phone.SOFT1);            // save
		Phone.await(75);
		Phone.press(Phone.SELECT);
		Phone.await(79);
		Phone.press(Phone.SELECT);
		// An empty name is refused with the same error note as a bad date.
		Phone.await(155);                    // no name
		Phone.press(Phone.SELECT);
		Phone.await(79);
		Phone.name("22", "666", "22");
		Phone.press(Phone.SELECT);
		Phone.await(78);
		// The phone number is typed on stage 78; SELECT then passes through 171 to the partner
		// list.
		Phone.digits("5551234");
		Phone.press(Phone.SELECT);
		Phone.await(171);
		Phone.press(Phone.SELECT);
		Phone.await(74);
		assertTrue(Phone.screen(), Phone.screen().startsWith("Bob\n- empty -\n"));
	}

	@Test
	public void test3SkippedTimeAndOccupiedSlot() throws Exception {
		Phone.press(Phone.SOFT2);
		Phone.await(50);
		partnerDate("10051988");             // Taurus, no time
		Phone.press(Phone.SELECT);
		Phone.await(172);                    // only the signs are compared
		// SOFT2 at stage 172 goes back to time entry instead of on to the result.
		Phone.press(Phone.SOFT2);
		Phone.await(53);                     // the other key returns to the time
		Phone.press(Phone.SELECT);
		Phone.await(172);
		Phone.press(Phone.SELECT);
		Phone.await(70);
		assertEquals(21, textShown());       // water with earth: level 1, signs only
		assertTrue(Phone.screen(), Phone.screen().contains("\nGood\n\n"));
		Phone.press(Phone.SOFT2);            // leaving unsaved asks
		Phone.await(157);
		Phone.press(Phone.SOFT1);
		Phone.await(75);
		// An occupied slot asks before overwriting (158); SOFT2 keeps Bob and returns to the slot
		// list.
		Phone.press(Phone.SELECT);           // Bob's slot
		Phone.await(158);
		Phone.press(Phone.SOFT2);            // not overwritten
		Phone.await(75);
		Phone.choose(1);
		Phone.await(79);
		Phone.name("22", "666", "22");
		Phone.press(Phone.SELECT);
		// A name already saved for this profile is refused, as for profile names.
		Phone.await(155);                    // Bob is taken
		Phone.press(Phone.SELECT);
		Phone.await(79);
		// Three LEFT presses clear the three typed letters before a new name is entered.
		for (int i = 0; i < 3; i++)
			Phone.press(Phone.LEFT);
		Phone.name("222", "999");
		Phone.press(Phone.SELECT);
		Phone.await(78);
		// SELECT with no phone typed is accepted, unlike an empty name.
		Phone.press(Phone.SELECT);
		Phone.await(171);
		Phone.press(Phone.SELECT);
		Phone.await(74);
		assertTrue(Phone.screen(), Phone.screen().startsWith("Bob\nCy\n- empty -\n"));
	}

	@Test
	public void test4SavedPartnersAfterRestart() throws Exception {
		Phone.choose(2);                     // an empty slot does not open
		// Selecting an empty slot leaves the stage unchanged, so a sleep and a stage check replace
		// await.
		Thread.sleep(1500);
		assertEquals(74, Phone.stage());
		Phone.press(Phone.SOFT2);
		Phone.await(50);
		Phone.press(Phone.SOFT2);
		Phone.await(-10);
		Phone.exit();
		// Restarting without clean keeps the saved partners in the record stores.
		Phone.start(false);
		Phone.await(22);
		Phone.press(Phone.SELECT);
		Phone.await(-10);
		Phone.press(Phone.SELECT);
		Phone.await(14);
		Phone.press(Phone.SELECT);
		Phone.await(50);
		Phone.choose(3);                     // partners
		Phone.await(74);
		Phone.press(Phone.SELECT);
		Phone.await(76);
		assertTrue(Phone.screen(), Phone.screen().contains("Bob\n\nCompatibility\nIdeal\nMixed\n\nSign:\nPisces\nAscendant:\nGemini\n\nPhone\n5551234\n\nBirth date:\n20/03/1990\nBirth time:\n12:30\n"));
		// SOFT1 on a stored partner computes the result again and gives the same 30 as in test1.
		Phone.press(Phone.SOFT1);
		Phone.await(70);
		assertEquals(30, textShown());
		Phone.press(Phone.SOFT2);
		Phone.await(76);
		Phone.press(Phone.SOFT2);
		Phone.await(74);
		Phone.choose(1);
		Phone.await(76);
		// With no birth time and no phone stored, both show "n /a".
		assertTrue(Phone.screen(), Phone.screen().contains("Cy\n\nCompatibility\nGood\n\n\nSign:\nTaurus\nAscendant:\nn /a\n\nPhone\nn /a\n"));
	}

	@Test
	public void test5PartnersKeptPerProfile() throws Exception {
		Phone.press(Phone.SOFT2);
		Phone.await(74);
		Phone.press(Phone.SOFT2);
		Phone.await(50);
		Phone.press(Phone.SOFT2);
		Phone.await(-10);
		// A second profile in slot 1 starts with an empty partner list, so partners are stored per
		// profile.
		Phone.profile(1, "01011980", "0800", "22", "666");
		Phone.press(Phone.SOFT2);
		Phone.await(50);
		Phone.choose(3);
		Phone.await(74);
		assertTrue(Phone.screen(), Phone.screen().startsWith("- empty -\n- empty -\n"));
		Phone.press(Phone.SOFT2);
		Phone.await(50);
		Phone.press(Phone.SOFT2);
		Phone.await(-10);
		Phone.press(Phone.SELECT);
		Phone.await(14);
		Phone.press(Phone.SELECT);           // Anna
		Phone.await(50);
		// The fifth profile menu item asks to delete the profile (154); SOFT1 confirms and returns
		// to the main menu.
		Phone.choose(4);
		Phone.await(154);
		Phone.press(Phone.SOFT1);
		Phone.await(-10);
		// After Anna's deletion, loadRecord on each of records 5 to 14 leaves savedPartnerName as
		// "#".
		for (int record = 5; record < 15; record++) {
			Phone.call(Phone.canvas, "loadRecord", Integer.valueOf(record));
			assertEquals("#", Phone.get("GameCanvas", "savedPartnerName"));
		}
	}
}
