package app.weltanex;

import static app.weltanex.Phone.TILE_EVEN;
import static app.weltanex.Phone.TILE_ODD;
import static javax.microedition.lcdui.Canvas.KEY_NUM0;
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM3;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM7;
import static javax.microedition.lcdui.Canvas.KEY_NUM9;
import static javax.microedition.lcdui.Canvas.KEY_POUND;
import static javax.microedition.lcdui.Canvas.KEY_STAR;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The place search on the map screen: the multi-tap editor and the look-up in /txt/find.txt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest {

  @BeforeClass
  public static void openMap() {
    Phone.start();
    // FIRE on the first screen opens the map. Each test below starts from the view the one before
    // it left.
    Phone.action(Canvas.FIRE);
    Phone.waitForMap(5, 5, TILE_EVEN);
  }

  @Test
  public void test1FoundPlaceIsShownAtZoom100UnderTheCursor() {
    // Iasi, 856,267: far from the borders, in the middle of the 176 x 176 view
    search(KEY_NUM4, KEY_NUM4, KEY_NUM4, KEY_NUM2, KEY_NUM7, KEY_NUM7, KEY_NUM7, KEY_NUM7);
    // At zoom 100 a unit is a pixel. 856 - 88 = 768 and 267 - 88 = 179 put the place at 88,88, and
    // the tile edge at 800 falls at pixel 32.
    Phone.waitForMap(31, 50, TILE_ODD);         // the view starts at 768,179
    assertEquals(TILE_EVEN, Phone.pixel(33, 50));
    assertEquals(TILE_ODD, Phone.pixel(33, 19));
    waitForCursor(88, 88);

    // Sighetu Marmatiei, 427,87: near the top border, the view stays at the top
    search(KEY_NUM6, KEY_NUM2, KEY_NUM7, KEY_NUM7, KEY_NUM7, KEY_NUM6);
    // 87 - 88 is below 0, so the top is held at 0. The cursor sits at 88,87, and the tile edge at
    // 400 falls at pixel 61.
    Phone.waitForMap(60, 50, TILE_ODD);         // the view starts at 339,0
    assertEquals(TILE_EVEN, Phone.pixel(62, 50));
    assertEquals(TILE_ODD, Phone.pixel(62, 102));
    waitForCursor(88, 87);

    // Sannicolau Mare, 50,522: near the left border, the view stays at the left
    search(KEY_NUM6, KEY_NUM6, KEY_NUM4, KEY_NUM4, KEY_NUM4, KEY_NUM2, KEY_NUM2, KEY_NUM2);
    // Likewise 50 - 88 is held at 0. That puts the cursor at 50,88 and the tile edge at 500 at
    // pixel 66.
    Phone.waitForMap(50, 64, TILE_EVEN);        // the view starts at 0,434
    assertEquals(TILE_ODD, Phone.pixel(50, 68));
    assertEquals(TILE_ODD, Phone.pixel(102, 64));
    waitForCursor(50, 88);
  }

  @Test
  public void test2EditorTypesByMultiTapStepsTheCaseAndDeletes() throws Exception {
    Phone.panel("Search", "editLoop");
    keys(KEY_NUM2, KEY_NUM2, KEY_NUM2, KEY_NUM2, KEY_NUM2); // a b c 2 a
    keys(KEY_NUM3);
    assertEquals("ad", typed());
    Thread.sleep(2100);                                     // the same key after two seconds
    keys(KEY_NUM3);
    assertEquals("add", typed());
    keys(KEY_STAR, KEY_NUM4);                               // A
    assertEquals("addG", typed());
    keys(KEY_STAR, KEY_NUM0, KEY_NUM2, KEY_NUM3);           // Aa: upper case after a space
    assertEquals("addG Ad", typed());
    keys(KEY_POUND);
    assertEquals("addG A", typed());
    keys(KEY_NUM3);                                         // after a delete the same key types anew
    assertEquals("addG Ad", typed());
    // Seven deletes remove the seven characters of "addG Ad".
    keys(KEY_POUND, KEY_POUND, KEY_POUND, KEY_POUND, KEY_POUND, KEY_POUND, KEY_POUND);
    assertEquals("", typed());
    keys(KEY_STAR);
    // The next test expects the Sannicolau Mare view still in place.
    Phone.command("Back");
  }

  @Test
  public void test3MissEmptyQueryAndBackLeaveTheMapAsItWas() throws Exception {
    Phone.waitForMap(50, 64, TILE_EVEN);        // the editor's thread has ended
    search(KEY_NUM7, KEY_NUM7, KEY_NUM5);       // "qj"
    // The pause lets the look-up thread start, so waitForMap cannot pass before the look-up has
    // run.
    Thread.sleep(1000);
    Phone.waitForMap(50, 64, TILE_EVEN);
    search(KEY_NUM9, KEY_NUM9, KEY_NUM9, KEY_NUM9, KEY_NUM9);  // "9": only in coordinates
    Thread.sleep(1000);
    Phone.waitForMap(50, 64, TILE_EVEN);
    search();
    Thread.sleep(1000);
    Phone.waitForMap(50, 64, TILE_EVEN);
    Phone.panel("Search", "editLoop");
    keys(KEY_NUM4, KEY_NUM4, KEY_NUM4, KEY_NUM2);  // "ia"
    Phone.command("Back");
    Phone.waitForMap(50, 64, TILE_EVEN);
    assertEquals(TILE_ODD, Phone.pixel(50, 68));
    assertEquals(TILE_ODD, Phone.pixel(102, 64));
  }

  private static void search(int... keys) {
    Phone.panel("Search", "editLoop");
    keys(keys);
    Phone.command("OK");
  }

  private static void keys(int... keys) {
    for (int key : keys) {
      Phone.key(key);
    }
  }

  private static String typed() throws Exception {
    // Reads the private field inputText of the current MapCanvas. The field's name must stay as it
    // is.
    Field inputText = MapCanvas.class.getDeclaredField("inputText");
    inputText.setAccessible(true);
    return (String) inputText.get(Phone.canvas());
  }

  /** Waits for the blinking arrow whose tip is at x, y on the map. */
  private static void waitForCursor(int x, int y) {
    Phone.waitFor("cursor at " + x + "," + y, () -> Phone.blinking(Phone.pixel(x - 1, y - 1)));
  }
}
