/*
 * Chooses Romanian on the language screen, opens its map and exits from it. Because the tests run
 * in name order, the second test depends on the first having left the map current with its
 * Romanian commands.
 */
package app.weltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map screen in Romanian, and Exit on it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RomanianMapTest {

  @BeforeClass
  public static void startMidlet() {
    Phone.start();
  }

  @Test
  public void test1RomanianChoiceShowsItsFlagAndStartOpensRomanianMap() {
    Phone.command("[Ro] / En");
    // UP and then FIRE leave the language screen showing, so the centre pixel is checked there
    // before Start opens the map.
    Phone.action(Canvas.UP);
    Phone.action(Canvas.FIRE);
    assertEquals(0xCE1126, Phone.pixel(88, 88));

    Phone.command("Start");
    Phone.waitForMap(5, 5, Phone.TILE_EVEN);
    assertTrue(Phone.labels().containsAll(Arrays.asList("Iesire", "Cauta", "Optiuni", "Ajutor")));
  }

  @Test
  public void test2ExitEndsTheMidlet() {
    Phone.command("Iesire");
    Phone.waitForExit();
  }
}
