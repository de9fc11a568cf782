import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Profiles: created with their checks, read again after a restart, deleted. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest {
	/**
	 * The methods run in name order on one shared program and continue from each other's screens.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Phone.toMainMenu(false);
	}

	private static Object box() throws Exception {
		// On the entry stages the first sprite is the input box.
		return ((Object[]) Phone.field(Phone.get("GameCanvas", "scene"), "sprites"))[0];
	}

	private static String boxText() throws Exception {
		return (String) Phone.field(box(), "text");
	}

	/** Presses OK on an entry that is refused: the error note opens, and OK on it returns to the entry. */
	private static void refused(int entryStage, int noteStage) throws Exception {
		Phone.press(Phone.SELECT);
		Phone.await(noteStage);
		Phone.press(Phone.SELECT);
		Phone.await(entryStage);
	}

	@Test
	public void test1CreateProfile() throws Exception {
		Phone.press(Phone.SELECT);           // main menu: profiles
		Phone.await(14);
		assertEquals("- empty -\n- empty -\n- empty -\n", Phone.screen());
		Phone.press(Phone.SELECT);           // first slot
		Phone.await(174);
		Phone.press(Phone.SELECT);
		Phone.await(55);
		refused(55, 155);                    // empty name
		Phone.name("2", "66", "66", "2");
		// The box holds the name in lower case; the summary below shows it capitalised.
		assertEquals("anna", boxText());
		Phone.press(Phone.SELECT);
		Phone.await(56);
		Phone.digits("31041985");            // 31 April
		refused(56, 155);
		Phone.digits("15071985");
		assertEquals("15/07/1985", boxText());
		Phone.press(Phone.SELECT);           // sign animation, then the time
		Phone.await(57);
		refused(57, 156);                    // no time typed
		Phone.digits("1430");
		Phone.press(Phone.SELECT);           // ascendant animation, then the summary
		Phone.await(77);
		assertTrue(Phone.screen(), Phone.screen().contains("Name:\nAnna\n\nSign:\nCancer\nAscendant:\nScorpio\n\nBirth date:\n15/07/1985\nBirth time:\n14:30"));
		Phone.press(Phone.SOFT1);            // the sign's description
		Phone.await(73);
		assertTrue(Phone.screen(), Phone.screen().contains("Cancer\n22/06 - 22/07\n"));
	}

	@Test
	public void test2DuplicateNameRefused() throws Exception {
		Phone.press(Phone.SOFT1);            // description: to the profile menu
		Phone.await(50);
		Phone.press(Phone.SOFT2);            // back to the main menu
		Phone.await(-10);
		Phone.press(Phone.SELECT);
		Phone.await(14);
		assertEquals("Anna\n- empty -\n- empty -\n", Phone.screen());
		Phone.choose(1);
		Phone.await(174);
		Phone.press(Phone.SELECT);
		Phone.await(55);
		Phone.name("2", "66", "66", "2");
		// A name already used by a profile is refused and stays in the box for editing.
		refused(55, 155);
		assertEquals("anna", boxText());
	}

	@Test
	public void test3DateAndTimeEntryRules() throws Exception {
		// One LEFT removes one letter, so four empty the box after anna.
		for (int i = 0; i < 4; i++)
			Phone.press(Phone.LEFT);
		Phone.name("7");                     // a new name: p
		Phone.press(Phone.SELECT);
		Phone.await(56);
		Phone.digits("4");                   // no day starts with 4
		assertEquals("--/--/----", boxText());
		Phone.digits("32");                  // day 32 refused at its second digit
		assertEquals("3-/--/----", boxText());
		Phone.digits("013");                 // day 30, then month 13 refused likewise
		assertEquals("30/1-/----", boxText());
		Object box = box();
		// A leap year divides by 4, but not by 100 unless it also divides by 400: 2000 has 29
		// February, 1900 and 1999 have none.
		String[][] dates = {{"29/02/1999", "true"}, {"29/02/2000", "false"}, {"29/02/1900", "true"}, {"29/02/1996", "false"},
				{"31/06/1990", "true"}, {"31/11/1990", "true"}, {"31/08/1990", "false"}, {"30/04/1990", "false"}};
		for (String[] d : dates) {
			Phone.call(box, "setText", d[0]);
			// isValidDate gives true for a date that does not exist and false for one that does.
			assertEquals(d[0], Boolean.valueOf(d[1]), Phone.call(box, "isValidDate"));
		}
		Phone.call(box, "setText", "29/02/1999");
		refused(56, 155);
		Phone.call(box(), "setText", "20/01/1960");
		Phone.press(Phone.SELECT);
		Phone.await(57);
		Phone.digits("3");                   // no hour starts with 3
		Phone.digits("24");                  // hour 24 refused at its second digit
		Phone.digits("36");                  // minute 60 refused at its first digit
		assertEquals("23:--", boxText());
		// isValidTime is true for the unfinished 23:--, and that time is refused with note 156.
		assertEquals(Boolean.TRUE, Phone.call(box(), "isValidTime"));
		refused(57, 156);
	}

	@Test
	public void test4SignsAtCuspDays() throws Exception {
		// First and last days of each sign, indexed from Aries 0 to Pisces 11; Capricorn runs
		// across the new year.
		String[] first = {"21/03", "20/04", "21/05", "22/06", "23/07", "23/08", "23/09", "23/10", "22/11", "22/12", "20/01", "19/02"};
		String[] last = {"19/04", "20/05", "21/06", "22/07", "22/08", "22/09", "22/10", "21/11", "21/12", "19/01", "18/02", "20/03"};
		for (int sign = 0; sign < 12; sign++) {
			assertEquals(first[sign], sign, ((Byte) Phone.call(Phone.canvas, "getSignIndex", first[sign] + "/1990")).intValue());
			assertEquals(last[sign], sign, ((Byte) Phone.call(Phone.canvas, "getSignIndex", last[sign] + "/1990")).intValue());
		}
	}

	private static int ascendant(int sign, String time, String date) throws Exception {
		// findSign takes the sign as a byte; a boxed int would not match its parameter.
		return ((Byte) Phone.call(Phone.canvas, "findSign", Byte.valueOf((byte) sign), time, date)).intValue();
	}

	@Test
	public void test5AscendantAcrossMidnightAndSummerHour() throws Exception {
		// an Aries sun: the ninth sign after it, Capricorn, rises from 23:00 to 01:00
		assertEquals(9, ascendant(0, "23:30", "10/04/1970"));
		assertEquals(9, ascendant(0, "00:50", "10/04/1970"));
		// 01:00 itself already belongs to the next sign, Aquarius, 10.
		assertEquals(10, ascendant(0, "01:00", "10/04/1970"));
		// summer time is taken back an hour from 1976 on, not before
		assertEquals(7, ascendant(3, "14:30", "15/07/1985"));
		assertEquals(8, ascendant(3, "14:30", "15/07/1975"));
		// No summer hour is taken back in December, so 1985 gives 8 as well.
		assertEquals(8, ascendant(3, "14:30", "15/12/1985"));
		// 00:30 summer time on Leo's first day is 23:30 of Cancer's last
		assertEquals(0, ascendant(4, "00:30", "23/07/1985"));
	}

	@Test
	public void test6OpenedAfterRestart() throws Exception {
		Phone.press(Phone.SOFT2);            // time entry: back to the date
		Phone.await(56);
		Phone.press(Phone.SOFT2);            // back to the name
		Phone.await(55);
		Phone.press(Phone.SOFT2);            // to the main menu
		Phone.await(-10);
		Phone.exit();
		Phone.start(false);
		Phone.await(22);                     // no terms at a later start
		Phone.press(Phone.SELECT);
		Phone.await(-10);
		Phone.press(Phone.SELECT);
		Phone.await(14);
		assertEquals("Anna\n- empty -\n- empty -\n", Phone.screen());
		Phone.press(Phone.SELECT);
		Phone.await(50);
		// The casts make the expected values Bytes; an int would box to an Integer, which never
		// equals the stored Byte.
		assertEquals((byte) 3, Phone.get("GameCanvas", "profileSign"));
		assertEquals((byte) 7, Phone.get("GameCanvas", "profileAscendant"));
		Phone.choose(2);                     // my profile
		Phone.await(77);
		assertTrue(Phone.screen(), Phone.screen().contains("Anna\n\nSign:\nCancer\nAscendant:\nScorpio\n"));
	}

	@Test
	public void test7DeleteProfile() throws Exception {
		Phone.press(Phone.SOFT2);
		Phone.await(50);
		Phone.choose(2);                     // from my profile (2) on to delete profile (4)
		Phone.await(154);
		assertEquals("Delete profile\nAnna?\n", Phone.screen());
		Phone.press(Phone.SOFT1);
		Phone.await(-10);
		Phone.press(Phone.SELECT);
		Phone.await(14);
		// Deleting the only profile leaves all three slots empty.
		assertEquals("- empty -\n- empty -\n- empty -\n", Phone.screen());
	}
}
