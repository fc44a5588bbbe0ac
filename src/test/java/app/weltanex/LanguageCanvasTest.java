/*
 * Checks the first screen of one MIDlet that is started once for the whole class. The tests run in
 * name order, so the pixel checks happen before EXIT ends the MIDlet. The last test therefore
 * loads a new bundle directly instead of using the screen.
 */
package app.weltanex;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first screen: the language choice, EXIT on it, and the language bundle it loads. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageCanvasTest {

  @BeforeClass
  public static void startMidlet() {
    Phone.start();
  }

  @Test
  public void test1StartShowsBackdropWithFlagInTheMiddle() {
    assertEquals(Phone.BACKDROP, Phone.pixel(40, 60));
    assertEquals(0x012169, Phone.pixel(88, 88));
  }

  @Test
  public void test2ExitEndsTheMidlet() {
    Phone.command("EXIT");
    Phone.waitForExit();
  }

  @Test
  public void test3LanguageLoadedAgainReadsTheSameStrings() {
    LanguageBundle bundle = new LanguageBundle();
    bundle.loadLanguage(true);
    // A second load in a row must still give "Exit" at index 0.
    bundle.loadLanguage(true);
    assertEquals("Exit", LanguageBundle.getString(0));
  }
}
