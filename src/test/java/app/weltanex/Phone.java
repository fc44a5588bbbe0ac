package app.weltanex;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Drives the MIDlet in MicroEmulator's headless device, as the phone's keys and soft keys would. */
final class Phone {

  static final int BACKDROP = 0x7FCBEF;
  static final int TILE_EVEN = 0x9CCC65; // tiles whose row + column is even
  static final int TILE_ODD = 0x558B2F;

  private Phone() {
  }

  /** Starts the MIDlet once for this JVM and waits for its language screen. */
  static void start() {
    // The MIDlet's classes must be the test's own. Otherwise the instanceof LanguageCanvas below
    // and the reflection on MapCanvas would meet different classes.
    Headless.main(new String[] {"--usesystemclassloader", "app.weltanex.WeltanexMidlet"});
    waitFor("language screen", () -> display().getCurrent() instanceof LanguageCanvas);
  }

  /** Waits until the MIDlet has ended: MicroEmulator then runs its launcher. */
  static void waitForExit() {
    waitFor("launcher", () -> MIDletBridge.getCurrentMIDlet().getClass().getName()
            .equals("org.microemu.app.launcher.Launcher"));
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static Canvas canvas() {
    return (Canvas) display().getCurrent();
  }

  /** Presses and releases a key, and waits until the screen has handled both events. */
  static void key(int keyCode) {
    display().keyPressed(keyCode);
    display().keyReleased(keyCode);
    CountDownLatch handled = new CountDownLatch(1);
    // callSerially runs only after the events queued before it are handled, so the latch shows
    // that both key events are done.
    display().getDisplay().callSerially(handled::countDown);
    try {
      if (!handled.await(10, TimeUnit.SECONDS)) {
        fail("the screen did not handle key " + keyCode);
      }
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  static void action(int gameAction) {
    // The current screen must be a Canvas. The key code is the device's code for that game action.
    key(canvas().getKeyCode(gameAction));
  }

  static List<String> labels() {
    List<String> labels = new ArrayList<String>();
    for (Object ui : display().getCurrentUI().getCommandsUI()) {
      labels.add(((CommandUI) ui).getCommand().getLabel());
    }
    return labels;
  }

  static void command(String label) {
    for (Object ui : display().getCurrentUI().getCommandsUI()) {
      Command command = ((CommandUI) ui).getCommand();
      if (command.getLabel().equals(label)) {
        // Fires the first command with this label, as if its soft key were pressed.
        display().commandAction(command, display().getCurrent());
        return;
      }
    }
    fail("no command " + label + " in " + labels());
  }

  /** What the current screen paints, as 0xRRGGBB pixels row by row. */
  static int[] screen() {
    Canvas canvas = canvas();
    int width = canvas.getWidth();
    Image shot = Image.createImage(width, canvas.getHeight());
    // Paints into an off-screen image, so each call repaints the whole current screen.
    display().paint(shot.getGraphics());
    int[] rgb = new int[width * shot.getHeight()];
    shot.getRGB(rgb, 0, width, 0, 0, width, shot.getHeight());
    for (int i = 0; i < rgb.length; i++) {
      // Drops the alpha byte so that pixels compare equal to the 0xRRGGBB constants.
      rgb[i] &= 0xFFFFFF;
    }
    return rgb;
  }

  static int pixel(int x, int y) {
    return screen()[y * canvas().getWidth() + x];
  }

  /** The methods in which the MIDlet's threads draw the map, run a panel or look up a place. */
  private static final String[] WORKERS = {"MapCanvas.renderMap", "MapCanvas.editLoop",
    "MapCanvas.optionLoop", "MapCanvas.helpLoop", "WeltanexMidlet$1.run"};

  /** Whether one of the MIDlet's threads is in the given method, as "Class.method". */
  static boolean running(String method) {
    // Searches every thread in the JVM. Only the package prefix is stripped, so inner classes keep
    // their $ suffix.
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement frame : stack) {
        if (method.equals(frame.getClassName().replace("app.weltanex.", "") + "." + frame.getMethodName())) {
          return true;
        }
      }
    }
    return false;
  }

  /** Presses a command that opens a panel in the banner, and waits for the panel's thread. */
  static void panel(String label, String loop) {
    command(label);
    waitFor(loop, () -> running("MapCanvas." + loop));
  }

  /** Waits until none of the MIDlet's threads is at work and the map is drawn, with its
      compass and with the given colour at x, y. */
  static void waitForMap(int x, int y, int colour) {
    waitFor(String.format("map with 0x%06X at %d,%d", colour, x, y), () -> {
      for (String worker : WORKERS) {
        // While a worker is still at work, the screen may be only partly drawn.
        if (running(worker)) {
          return false;
        }
      }
      int[] screen = screen();
      int width = canvas().getWidth();
      // Pixel 88,3 lies on the compass. Black or white there means the compass is drawn.
      int tip = screen[3 * width + 88];
      return screen[y * width + x] == colour && blinking(tip);
    });
  }

  /** Whether a pixel has one of the two colours in which the compass and the cursor blink. */
  static boolean blinking(int colour) {
    return colour == 0x000000 || colour == 0xFFFFFF;
  }

  static void waitFor(String what, BooleanSupplier condition) {
    // Gives up after 10 seconds and tests the condition every 50 ms. A slow condition stretches
    // each round.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
