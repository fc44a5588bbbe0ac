package app.weltanex;

import static app.weltanex.Phone.BACKDROP;
import static app.weltanex.Phone.TILE_EVEN;
import static app.weltanex.Phone.TILE_ODD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map screen in English: the language choice that leads to it, zoom, pan, options and help. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapCanvasTest {

  @BeforeClass
  public static void startMidlet() {
    Phone.start();
  }

  @Test
  public void test1EnglishChoiceSwapsCommandAndFireOpensEnglishMap() {
    Phone.command("[Ro] / En");
    Phone.action(Canvas.LEFT);
    Phone.action(Canvas.RIGHT);
    // This FIRE only swaps the command's label and keeps the flag screen. The next FIRE opens the
    // map.
    Phone.action(Canvas.FIRE);
    assertTrue(Phone.labels().contains("Ro / [En]"));
    assertFalse(Phone.labels().contains("[Ro] / En"));
    assertEquals(0x012169, Phone.pixel(88, 88));

    Phone.action(Canvas.FIRE);
    // The top left tile is row 0, column 0, an even sum.
    Phone.waitForMap(5, 5, TILE_EVEN);
    assertTrue(Phone.labels().containsAll(Arrays.asList("Exit", "Search", "Options", "Help")));
  }

  @Test
  public void test2ZoomKeysChangeTheMapsExtent() {
    // zoom 10: the whole map, 110 x 110 pixels at the top left
    assertEquals(TILE_ODD, Phone.pixel(105, 50));
    assertEquals(BACKDROP, Phone.pixel(115, 50));
    assertEquals(BACKDROP, Phone.pixel(50, 115));
    Phone.key(Canvas.KEY_NUM1);
    Phone.waitForMap(170, 170, TILE_EVEN); // zoom 20: 220 pixels
    Phone.key(Canvas.KEY_NUM3);
    Phone.waitForMap(170, 170, BACKDROP);
    Phone.key(Canvas.KEY_STAR);
    Phone.waitForMap(150, 150, TILE_EVEN); // zoom 100: one tile is 100 pixels
    // A tile is as many pixels as the zoom, so 11 tiles span the map. At zoom 100, pixels 99 and
    // 101 lie in columns 0 and 1.
    assertEquals(TILE_EVEN, Phone.pixel(99, 50));
    assertEquals(TILE_ODD, Phone.pixel(101, 50));
    Phone.key(Canvas.KEY_POUND);
    Phone.waitForMap(150, 150, BACKDROP);
    assertEquals(TILE_ODD, Phone.pixel(105, 50));
  }

  @Test
  public void test3ArrowsPanAndStopAtTheBorders() {
    Phone.key(Canvas.KEY_NUM1);
    Phone.waitForMap(170, 170, TILE_EVEN);
    // zoom 20: 270 units to the right pass the border, the pan stops at 220 units
    Phone.action(Canvas.RIGHT);
    // At zoom 20 a pixel is 5 units, so the 220 units are 44 pixels. Pixel 17 shows map pixel 61:
    // column 3, row 2, odd.
    Phone.waitForMap(17, 50, TILE_ODD);
    assertEquals(TILE_EVEN, Phone.pixel(15, 50));
    // Pixel 175 shows map pixel 219, in the last column, so the pan went no further.
    assertEquals(TILE_EVEN, Phone.pixel(175, 50));
    Phone.action(Canvas.LEFT);
    Phone.waitForMap(17, 50, TILE_EVEN);

    Phone.key(Canvas.KEY_STAR);
    Phone.waitForMap(150, 150, TILE_EVEN);
    // zoom 100: 30 units, the first tile's edge moves from 100 to 70 pixels
    Phone.action(Canvas.RIGHT);
    Phone.waitForMap(75, 50, TILE_ODD);
    assertEquals(TILE_EVEN, Phone.pixel(65, 50));
    Phone.action(Canvas.LEFT);
    Phone.waitForMap(75, 50, TILE_EVEN);
    Phone.action(Canvas.DOWN);
    Phone.waitForMap(50, 75, TILE_ODD);
    // zoom 10 after a pan: the scroll is kept within the whole map
    Phone.key(Canvas.KEY_POUND);
    Phone.waitForMap(150, 150, BACKDROP);
    assertEquals(TILE_ODD, Phone.pixel(108, 50));
    // Had the 30 units of DOWN been kept, that is 3 pixels at zoom 10, this would show map pixel
    // 111, past the 110-pixel map.
    assertEquals(TILE_ODD, Phone.pixel(50, 108));
  }

  @Test
  public void test4OptionsOkRotatesTheMapAndBackRestores() {
    Phone.panel("Options", "optionLoop");
    Phone.action(Canvas.UP);     // from the options to the orientation's choices
    Phone.action(Canvas.RIGHT);  // rotated 90 degrees
    Phone.command("OK");
    Phone.waitForMap(5, 50, BACKDROP);
    assertEquals(TILE_EVEN, Phone.pixel(170, 5));

    Phone.panel("Options", "optionLoop");
    Phone.action(Canvas.UP);
    Phone.action(Canvas.RIGHT);  // rotated 180 degrees, given up
    Phone.command("Back");
    Phone.waitForMap(170, 5, TILE_EVEN);
    Phone.key(Canvas.KEY_NUM1);
    Phone.waitForMap(5, 50, TILE_EVEN);
    Phone.key(Canvas.KEY_NUM3);  // redrawn with the restored choice: still rotated 90
    Phone.waitForMap(5, 50, BACKDROP);
    assertEquals(TILE_EVEN, Phone.pixel(170, 5));
  }

  @Test
  public void test5HelpTypesItsTextAndOkClosesIt() {
    Phone.panel("Help", "helpLoop");
    // Waiting for the ink to grow shows that the text is typed over time, not drawn at once.
    Phone.waitFor("the help typed", () -> helpInk() > 0);
    int typed = helpInk();
    Phone.waitFor("more help typed", () -> helpInk() > typed);
    Phone.command("OK");
    Phone.waitForMap(88, 88, TILE_EVEN);
  }

  /** The pixels of text in the help banner's white line (yellow before it is drawn). */
  private static int helpInk() {
    int fontHeight = Font.getDefaultFont().getHeight();
    // Three lines of font height are centred on the 176-pixel screen, and this is the top of the
    // second. For example, height 16 gives (176 - 48) / 2 + 16 = 80.
    int top = (176 - 3 * fontHeight) / 2 + fontHeight;
    int[] screen = Phone.screen();
    int ink = 0;
    for (int y = top; y < top + fontHeight; y++) {
      for (int x = 16; x < 160; x++) {
        ink += screen[y * 176 + x] != 0xFFFFFF && screen[y * 176 + x] != 0xFFF000 ? 1 : 0;
      }
    }
    return ink;
  }
}
