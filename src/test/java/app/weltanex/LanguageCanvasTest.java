package app.weltanex;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first screen: the language choice, and EXIT on it. */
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
}
