package app.weltanex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. It shows the LanguageCanvas first and creates the map canvas on the first
 * showMap call.
 */
public class WeltanexMidlet extends MIDlet implements CommandListener {

  private Display display;
  private RecordReader data;
  private MapCanvas mapCanvas;
  private LanguageCanvas mainView;
  private Command exitCommand;

  public WeltanexMidlet() {
    initObjects();
    initCommands();
  }

  private void initObjects() {
    // Database related objects
    data = new RecordReader();
    // Application view objects
    mainView = new LanguageCanvas(this);
  }

  private void initCommands() {
    exitCommand = new Command("EXIT", Command.EXIT, 1);
    mainView.addCommand(exitCommand);
  }

  public void startApp() {
    display = Display.getDisplay(this);
    display.setCurrent(mainView);
    mainView.repaint();
  }

  public void destroyApp(boolean unconditional) {
  }

  public void pauseApp() {
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == exitCommand) {
      destroyApp(false);
      notifyDestroyed();
    }
  }

  /**
   * Relies on display having been set in startApp. A found place starts a render, while a miss
   * only repaints the current view.
   */
  public final void showMap(boolean found) {
    if (mapCanvas == null) {
      mapCanvas = new MapCanvas(this);
    }
    display.setCurrent(mapCanvas);
    if (found) {
      mapCanvas.startThread();
    } else {
      mapCanvas.repaint();
    }
  }

  public final void searchPlace(final String query, final int width, final int height) {
    // The lookup runs on its own thread so commandAction returns at once.
    new Thread() {
      public final void run() {
        String target = null;  // record of matching place
        int x = 0;             // x coord. of place
        int y = 0;             // y coord. of place
        int mx = width / 2;    // cursor x coord. on view
        int my = height / 2;   // cursor y coord. on view
        int ox = 0;            // x offset of viewport
        int oy = 0;            // y offset of viewport

        // search for place coordinates in only one database
        if (data.open("/txt/find.txt")
                &&
                (query.length() > 0)) {
          // find place coordinates
          target = data.lookup(query);
          // point to place on map (if it was found)
          if (target != null) {
            // Fields 1 and 2 of the matched record are read as the place's x and y on the map at
            // zoom 100.
            x = RecordReader.parseIntOrNegative(RecordReader.getField(target, 1, ','));
            y = RecordReader.parseIntOrNegative(RecordReader.getField(target, 2, ','));
            // avoid viewport scrolling past map borders
            if (x > (width / 2)) {
              // not near left border
              ox = x - (width / 2);
              // Centres the place when possible. Example: width 240 and x 500 give offset 380 and
              // cursor x 120. With x 50, the offset stays 0 and the cursor is at 50.
              mx = width / 2;
            } else {
              // near left border
              mx = x;
            }
            if (y > (height / 2)) {
              // not near top border
              oy = y - (height / 2);
              my = height / 2;
            } else {
              // near top border
              my = y;
            }

            mapCanvas.setView((ox > 0 ? ox : 0),
                    (oy > 0 ? oy : 0), mx, my, true);

            // show map at 1:1 zoom pointing at found position
            showMap(true);

            return;
          }
        }
        showMap(false);

        return;
      }
    }.start();
  }

}
