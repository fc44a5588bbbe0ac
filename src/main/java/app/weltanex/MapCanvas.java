/*
 * Shows a scrollable, zoomable map built from 11×11 tile images, and three panels drawn into a
 * banner image over it: multi-tap place search, options, and a scrolling help line. Key presses
 * and commands change shared fields such as scroll position, zoom, mode and option choices, then
 * call startThread. Each started thread runs run(), which dispatches on the current mode and keeps
 * busy set while it works. paint only copies the map buffer, rotated by the chosen orientation, or
 * the banner onto the screen. A search confirmed in the editor goes to the midlet, which later
 * calls setView and showMap to centre the found place.
 */
package app.weltanex;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * mode selects the behaviour: -1 before the first thread runs, 0 the map, 1 the search editor, 2
 * the options panel, 3 help; keyPressed, keyReleased, run, paint and commandAction all branch on
 * it.
 */
public final class MapCanvas extends Canvas implements CommandListener, Runnable {

  // midlet parent class
  private WeltanexMidlet midlet;
  // screen dimensions
  private int viewWidth, viewHeight;
  // map buffer
  private Image mapImage;
  /**
   * Size of mapImage: the view size, with width and height swapped for odd orientations;
   * getMaxScroll and renderMap measure against these values, not the view.
   */
  private int mapWidth, mapHeight;
  private Graphics mapGraphics;
  // info and logo panel
  private Image bannerImage;
  /**
   * The banner is viewWidth - 20 pixels wide and three font lines tall; the editor, options and
   * help layouts place text on those three rows.
   */
  private int bannerWidth, bannerHeight;
  private Graphics bannerGraphics;
  private Image logoImage;
  // basic commands
  private Command quitCommand, optionsCommand, searchCommand, helpCommand;
  private Command okCommand, backCommand;
  // map scroll position
  private int scrollX;
  /**
   * scrollX and scrollY are map units in which one tile spans 100 units at every zoom; tiles run
   * from index 0 to 10, so the map is 1100 units each way.
   */
  private int scrollY;
  // map level of detail (zoom percentage)
  private int zoom;
  // interface modes
  private int mode;
  // position of the found place cursor on the map buffer
  private int cursorX, cursorY;
  // thread locks
  private boolean arrowVisible, cursorVisible, logoShown, busy;
  // drawRegion transforms by keyboard orientation
  private int[] transforms = {
    Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270
  };
  /**
   * Index 0 to 3, copied from optionSelected[0] at each render; it picks the drawRegion transform
   * and shifts key directions in toGameDirection.
   */
  private int orientation = 0;
  // game actions in rotation order, repeated so they can be shifted by orientation
  private int[] keyActions = {
    Canvas.LEFT, Canvas.DOWN, Canvas.RIGHT, Canvas.UP,
    Canvas.LEFT, Canvas.DOWN, Canvas.RIGHT
  };
  // --------PLACE EDITOR VARIABLES-------
  private String editTitle;
  private String inputText = "";
  /**
   * Multi-tap table: row i serves key i + 1, and row 9 serves key 0; the last entry of most rows
   * is the digit itself.
   */
  private char[][] keyChars = {
    {'.', ',', ';', ':', '+', '-', '_', '?', '!', '\'', '(', ')', '1'},
    {'a', 'b', 'c', '2'},
    {'d', 'e', 'f', '3'},
    {'g', 'h', 'i', '4'},
    {'j', 'k', 'l', '5'},
    {'m', 'n', 'o', '6'},
    {'p', 'q', 'r', 's', '7'},
    {'t', 'u', 'v', '8'},
    {'w', 'x', 'y', 'z', '9'},
    {' ', '*', '#', '@', '0'}
  };
  /**
   * Position reached in each key's row while that key is being tapped repeatedly; typeChar resets
   * it to 0 when a new character starts.
   */
  private int[] keyIndex = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  /**
   * -1 means no key is in progress, so the next press always starts a new character and drawEditor
   * shows no preview.
   */
  private int lastKey = -1;
  /**
   * The character before the one being typed; sentence case capitalises when it is a space, and it
   * starts as a space so the first letter is capitalised.
   */
  private char lastChar = ' ';
  /**
   * Indexed by caseMode; drawEditor sizes its box around the widest label, " Aa ".
   */
  private String[] caseLabels = {" a ", " A ", " Aa "};
  private long lastKeyTime = 0;
  private long currentTime = 0;
  /**
   * Toggled by editLoop every 500 ms to blink the text cursor.
   */
  private boolean cursorBlink = false;
  private int caseMode = 0; // 0:lowercase; 1:uppercase; 2:sentence
  // ---------OPTION SELECTORS VARIABLES--------
  private String[] optionNames = {
    // 0
    LanguageBundle.getString(6),
    // 1
    LanguageBundle.getString(11),
    // 2
    LanguageBundle.getString(14)
  };
  /**
   * One row of choices per entry in optionNames; optionSelected[i] indexes row i.
   */
  private String[][] optionChoices = {{
      LanguageBundle.getString(7),
      LanguageBundle.getString(8),
      LanguageBundle.getString(9),
      LanguageBundle.getString(10)
    },{
      LanguageBundle.getString(12),
      LanguageBundle.getString(13)
    },{
      LanguageBundle.getString(15),
      LanguageBundle.getString(16)
    }
  };
  /**
   * The option currently displayed in the options panel, reset to 0 each time the panel opens.
   */
  private int optionIndex = 0;
  /**
   * Working choices: index 0 is used as the orientation, index 1 selects drawing each tile as it
   * loads (0) or a loading banner with one final repaint (1), and index 2 is passed to
   * setFullScreen.
   */
  private int[] optionSelected = new int[3];
  /**
   * Last confirmed choices; OK copies into it and Back copies it back, so changes cancelled with
   * Back are discarded.
   */
  private int[] savedSelected = new int[3];
  /**
   * true while left and right change the option shown, false while they change that option's
   * choice; up or down switches between the two.
   */
  private boolean optionRowMode = true;
  /**
   * Toggled by optionLoop so the arrows of the focused row blink.
   */
  private boolean showNavArrows = true;
  // ---------HELP SCREEN VARIABLES--------
  private String helpText = LanguageBundle.getString(18);
  /**
   * Number of help characters already moved into helpShown; drawHelp adds one per call.
   */
  private int helpPos = 0;
  private String helpShown = "";

  /**
   * initState must run first because initCommands and the thread rely on the buffers and mode it
   * sets; the first thread starts with mode -1 and becomes the blinking loop.
   */
  public MapCanvas(WeltanexMidlet midlet) {
    this.midlet = midlet;
    initState();
    initCommands();
    startThread();
  }

  /**
   * The order matters: setFullScreen sets the view size that createBuffer uses, and createBanner
   * reads the font from mapGraphics. mode starts at -1 and zoom at 10, the lowest detail.
   */
  private void initState() {
    setFullScreen(0);
    // graphics buffers
    createBuffer(0);
    createBanner();
    // initialize variables
    scrollX = 0;
    scrollY = 0;
    zoom = 10;
    mode = -1;
    cursorX = 0;
    cursorY = 0;
    editTitle = LanguageBundle.getString(5); // Edit title
    // threads flags
    busy = false;
    cursorVisible = false;
    arrowVisible = false;
    logoShown = false;
    try {
      // A failed load is only logged.
      logoImage = Image.createImage("/ico/djk-Weltanex.png");
    } catch (IOException ioe) {
      System.out.println("Exception: ioe (no img)");
      System.out.println(ioe.getMessage());
    }
  }

  /**
   * Any non-zero argument selects full screen; the size is read after the switch because the
   * canvas size can differ between the two modes.
   */
  private void setFullScreen(int fullScreen) {
    if (fullScreen == 0) {
      setFullScreenMode(false);
    } else {
      setFullScreenMode(true);
    }
    viewWidth = getWidth();
    viewHeight = getHeight();
  }

  /**
   * For odd orientations the buffer is built with width and height swapped, so the 90 or 270
   * degree drawRegion in paint yields an image the size of the view. The buffer is filled with
   * light blue, which stays visible wherever no tile is drawn.
   */
  private void createBuffer(int orientation) {
    // reverse orientation of buffer according to keyboard position
    if ((orientation % 2) == 0) {
      mapImage = Image.createImage(viewWidth, viewHeight);
    } else {
      mapImage = Image.createImage(viewHeight, viewWidth);
    }
    mapWidth = mapImage.getWidth();
    mapHeight = mapImage.getHeight();
    mapGraphics = mapImage.getGraphics();
    mapGraphics.setColor(0x7FCBEF);
    if ((orientation % 2) == 0) {
      mapGraphics.fillRect(0, 0, viewWidth, viewHeight);
    } else {
      mapGraphics.fillRect(0, 0, viewHeight, viewWidth);
    }
  }

  /**
   * Needs mapGraphics from createBuffer for its font; the banner is filled yellow with a dark blue
   * one-pixel border.
   */
  private void createBanner() {
    Font font = mapGraphics.getFont();
    int fontHeight = font.getHeight();
    bannerImage =
            Image.createImage(viewWidth - 20,
            3 * fontHeight);
    bannerWidth = bannerImage.getWidth();
    bannerHeight = bannerImage.getHeight();
    bannerGraphics = bannerImage.getGraphics();
    bannerGraphics.setColor(0xFFF000);
    bannerGraphics.fillRect(0, 0, bannerWidth, bannerHeight);
    bannerGraphics.setColor(0x004080);
    bannerGraphics.drawRect(0, 0, bannerWidth - 1, bannerHeight - 1);
  }

  /**
   * Clears the banner to its empty framed look before a panel is drawn into it. Like the other
   * drawing helpers it is synchronized on this canvas, so two of these helpers never draw at the
   * same time.
   */
  private synchronized void redrawBanner() {
    if (bannerImage == null) {
      createBanner();
    } else {
      bannerGraphics.setColor(0xFFF000);
      bannerGraphics.fillRect(0, 0, bannerWidth, bannerHeight);
      bannerGraphics.setColor(0x004080);
      bannerGraphics.drawRect(0, 0, bannerWidth - 1, bannerHeight - 1);
    }
  }

  private void initCommands() {
    // exit midlet
    quitCommand = new Command(LanguageBundle.getString(0),
            Command.EXIT, 1);
    // start city search editor
    searchCommand = new Command(LanguageBundle.getString(1),
            Command.SCREEN, 2);
    // open options panel
    optionsCommand = new Command(LanguageBundle.getString(2),
            Command.SCREEN, 3);
    // open help panel
    helpCommand = new Command(LanguageBundle.getString(17),
            Command.SCREEN, 4);
    okCommand = new Command(LanguageBundle.getString(4),
            Command.OK, 1);
    backCommand = new Command(LanguageBundle.getString(3),
            Command.BACK, 1);
    showMenuCommands();
    setCommandListener(this);
  }

  /**
   * Panels show only OK and Back; showMenuCommands swaps the map commands back.
   */
  private void showOkBack() {
    removeCommand(quitCommand);
    removeCommand(searchCommand);
    removeCommand(optionsCommand);
    removeCommand(helpCommand);
    addCommand(okCommand);
    addCommand(backCommand);
  }

  private void showMenuCommands() {
    removeCommand(okCommand);
    removeCommand(backCommand);
    addCommand(quitCommand);
    addCommand(searchCommand);
    addCommand(optionsCommand);
    addCommand(helpCommand);
  }

  public final void commandAction(Command command, Displayable displayable) {
    // Every command hides the found-place arrow.
    cursorVisible = false;
    // exit midlet
    if (command == quitCommand) {
      midlet.destroyApp(false);
      midlet.notifyDestroyed();
      return;
    }
    // start city search editor
    if (command == searchCommand && !busy) {
      mode = 1;
      redrawBanner();
      showOkBack();
      startThread();
      return;
    }
    // open options panel
    if (command == optionsCommand && !busy) {
      mode = 2;
      optionRowMode = true;
      optionIndex = 0;
      redrawBanner();
      showOkBack();
      startThread();
      return;
    }
    // open help screen panel
    if (command == helpCommand && !busy) {
      mode = 3;
      redrawBanner();
      showOkBack();
      startThread();
      return;
    }
    // confirm action
    if (command == okCommand) {
      // ok on Edit place (start search)
      if (mode == 1) {
        // mode changes first so the editor thread's loop ends. The search runs on the midlet's own
        // thread, which redraws the map through showMap, so no thread is started here.
        mode = 0;
        showMenuCommands();
        midlet.searchPlace(inputText, mapWidth, mapHeight);
        clearInput();
        return;
        // ok on option panel (save changes)
      } else if (mode == 2) {
        mode = 0;
        // Confirms the choices and starts a render so a new orientation or screen mode takes
        // effect.
        saveOptions();
        showMenuCommands();
        startThread();
        return;
        // ok on help screen panel (close)
      } else if (mode == 3) {
        mode = 0;
        // Resets the help ticker so the next opening starts from the first character.
        helpPos = 0;
        helpShown = "";
        showMenuCommands();
        startThread();
        return;
      }
      // cancel action
    } else if (command == backCommand) {
      // back on option panel (cancel changes)
      if (mode == 2) {
        restoreOptions();
      }
      // Back only repaints; the map is not rendered again, and in help mode helpPos is left as it
      // was, so help resumes where it stopped.
      mode = 0;
      showMenuCommands();
      repaint();
    }
  }

  /**
   * The map and options react on press, the editor on release.
   */
  public final void keyPressed(int keyCode) {

    if (mode == 0) {
      handleMapKey(keyCode);
    } else if (mode == 2) {
      handleOptionKey(keyCode);
    }
  }

  public final void keyReleased(int keyCode) {

    if (mode == 1) {
      handleEditKey(keyCode);
    }
  }

  /**
   * Pans or zooms, then starts a render; every edge check returns early, so no thread starts when
   * nothing changes.
   */
  private void handleMapKey(int keyCode) {

    // prevent keys from working until some operation is done
    if (busy) {
      return;
    }
    // disable map cursor arrow
    cursorVisible = false;
    // Turns the pressed direction into a map direction for the chosen orientation, so panning
    // follows the rotated picture.
    int action = toGameDirection(getGameAction(keyCode));
    // The step shrinks as detail grows: zoom 10 moves 300 units (three tiles), zoom 100 moves 30
    // units.
    int delta = (110 - zoom) * 3;
    // panning right
    if (action == Canvas.RIGHT) {
      // Equality only catches the exact limit; a larger value is pulled back by the clamp below.
      if (scrollX == getMaxScroll().getPosX()) {
        return; // at maximum able to pan
      }
      scrollX += delta;
      if (scrollX >= getMaxScroll().getPosX()) {
        scrollX = getMaxScroll().getPosX();
      }
      startThread();
      // panning left
    } else if (action == Canvas.LEFT) {
      if (scrollX == 0) {
        return;     // at minimum able to pan
      }
      scrollX -= delta;
      if (scrollX < 0) {
        scrollX = 0;
      }
      startThread();
      // panning up
    } else if (action == Canvas.UP) {
      if (scrollY == 0) {
        return;     // at minimum able to pan
      }
      scrollY -= delta;
      if (scrollY < 0) {
        scrollY = 0;
      }
      startThread();
      // panning down
    } else if (action == Canvas.DOWN) {
      if (scrollY == getMaxScroll().getPosY()) {
        return; // at maximum able to pan
      }
      scrollY += delta;
      if (scrollY >= getMaxScroll().getPosY()) {
        scrollY = getMaxScroll().getPosY();
      }
      startThread();
    }
    // zooming in
    if (keyCode == Canvas.KEY_NUM1) {
      if (zoom == 100) {
        return;     // at highest detail
      }
      zoom += 10;
      if (zoom > 100) {
        zoom = 100;
      }
      startThread();
      return;
      // zooming out
    }
    if (keyCode == Canvas.KEY_NUM3) {
      if (zoom == 10) {
        return;     // at lowest detail
      }
      zoom -= 10;
      if (zoom < 10) {
        zoom = 10;
      }
      // Zooming out shows more map, so the largest allowed scroll shrinks and the position must be
      // pulled back within it.
      if (scrollX >= getMaxScroll().getPosX()) {
        scrollX = getMaxScroll().getPosX();
      }
      if (scrollY >= getMaxScroll().getPosY()) {
        scrollY = getMaxScroll().getPosY();
      }
      startThread();
      return;
    }
    // # jumps straight to the lowest detail and * to the highest.
    if (keyCode == Canvas.KEY_POUND) {
      if (zoom == 10) {
        return;     // at lowest detail
      }
      zoom = 10;
      if (scrollX >= getMaxScroll().getPosX()) {
        scrollX = getMaxScroll().getPosX();
      }
      if (scrollY >= getMaxScroll().getPosY()) {
        scrollY = getMaxScroll().getPosY();
      }
      startThread();
      return;
    }
    if (keyCode == Canvas.KEY_STAR) {
      if (zoom == 100) {
        return;     // at highest detail
      }
      zoom = 100;
      startThread();
    }
  }

  /**
   * Uses the raw game action, not toGameDirection, so panel navigation ignores the map
   * orientation. Both lists wrap around at their ends.
   */
  private void handleOptionKey(int keyCode) {

    int action = getGameAction(keyCode);

    if (action == Canvas.RIGHT) {
      if (optionRowMode) {
        optionIndex += 1;
        if (optionIndex >= optionNames.length) {
          optionIndex = 0;
        }
      } else {
        optionSelected[optionIndex] += 1;
        if (optionSelected[optionIndex] >= optionChoices[optionIndex].length) {
          optionSelected[optionIndex] = 0;
        }
      }

    } else if (action == Canvas.LEFT) {
      if (optionRowMode) {
        optionIndex -= 1;
        if (optionIndex < 0) {
          optionIndex = optionNames.length - 1;
        }
      } else {
        optionSelected[optionIndex] -= 1;
        if (optionSelected[optionIndex] < 0) {
          optionSelected[optionIndex] = optionChoices[optionIndex].length - 1;
        }
      }

    } else if (action == Canvas.UP || action == Canvas.DOWN) {
      optionRowMode = !optionRowMode;
    }

    drawOptions();
  }

  /**
   * Digits 1 to 9 map to rows 0 to 8 of keyChars and 0 maps to row 9; the editor is redrawn after
   * every key.
   */
  private void handleEditKey(int keyCode) {

    if (keyCode == Canvas.KEY_NUM1) {
      typeChar(0);

    } else if (keyCode == Canvas.KEY_NUM2) {
      typeChar(1);

    } else if (keyCode == Canvas.KEY_NUM3) {
      typeChar(2);

    } else if (keyCode == Canvas.KEY_NUM4) {
      typeChar(3);

    } else if (keyCode == Canvas.KEY_NUM5) {
      typeChar(4);

    } else if (keyCode == Canvas.KEY_NUM6) {
      typeChar(5);

    } else if (keyCode == Canvas.KEY_NUM7) {
      typeChar(6);

    } else if (keyCode == Canvas.KEY_NUM8) {
      typeChar(7);

    } else if (keyCode == Canvas.KEY_NUM9) {
      typeChar(8);

    } else if (keyCode == Canvas.KEY_NUM0) {
      typeChar(9);

    } else if (keyCode == Canvas.KEY_STAR) {
      // Cycles lowercase, uppercase and sentence case.
      caseMode++;
      if (caseMode == 3) {
        caseMode = 0;
      }

    } else if (keyCode == Canvas.KEY_POUND) {
      deleteChar();
    }

    drawEditor();
  }

  /**
   * Each call starts a new thread; busy only makes key and command handlers ignore input, so
   * several threads can run at once.
   */
  public final void startThread() {
    new Thread(this).start();
  }

  /**
   * busy is set for the whole run, so paint and key handling treat the map as in progress. For
   * modes 1 to 3 that lasts until the mode changes.
   */
  public final void run() {

    busy = true;
    if (mode == -1) {
      blinkArrow();
    } else if (mode == 0) {
      renderMap();
    } else if (mode == 1) {
      editLoop();
    } else if (mode == 2) {
      optionLoop();
    } else if (mode == 3) {
      helpLoop();
    }
    busy = false;
  }

  /**
   * Rebuilds the whole buffer from tiles each time, so each render starts from a blank background.
   */
  private void renderMap() {
    // The loading banner is shown only at zoom 50 or lower, where more tiles have to be loaded and
    // scaled.
    if (optionSelected[1] == 1 && zoom <= 50) {
      showLoading();
    }

    // avoid changing buffer while paint methods are creating image from it
    setFullScreen(optionSelected[2]);
    orientation = optionSelected[0];
    createBuffer(orientation);
    // calculate top-left tile
    Point topLeftTile = getTopLeftTile();
    int tileRow = topLeftTile.getPosX();
    int tileColumn = topLeftTile.getPosY();
    // calculate top-left tile's offset on buffer
    Point topLeft = getTileOffset();
    // Drawing starts left of and above the buffer origin by the offset within the first tile, so a
    // partly scrolled tile is clipped at the edge.
    int originX = -topLeft.getPosX();
    int originY = -topLeft.getPosY();
    int offsetX = originX;
    int offsetY = originY;
    int r = tileRow;
    int c = tileColumn;
    if ((r <= 10) && (c <= 10)) {
      // draw map images on the buffer row by row
      do {
        // Set again for every tile because a run from another thread can clear busy when it ends.
        busy = true;
        Image tile = loadTile(r, c, zoom);
        mapGraphics.drawImage(tile, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        // Choice 0 draws progressively, repainting after every tile.
        if (optionSelected[1] == 0) {
          repaint();
        }
        offsetX += tile.getWidth();
        c++;
        // point to next row starting on left side
        if ((offsetX >= mapWidth) || (c > 10)) {
          offsetX = originX;
          c = tileColumn;
          offsetY += tile.getHeight();
          r++;
          // stop once the next row would be below the buffer
          if (offsetY >= mapHeight) {
            break;
          }
        }
      } while (r <= 10);
      // Choice 1 shows the result with a single repaint at the end.
      if (optionSelected[1] == 1) {
        repaint();
      }
    }
  }

  /**
   * Runs for the life of the canvas, from the first thread only. It clears busy because run set
   * it, then flips the compass colour about every second while the map is idle.
   */
  private void blinkArrow() {
    mode = 0;
    busy = false;
    while (true) {
      try {
        if (mode == 0 && !busy) {
          Thread.sleep(800);
          arrowVisible = !arrowVisible;
          repaint();
        }
        Thread.yield();
        Thread.sleep(200);
      } catch (InterruptedException ie) {
        System.out.println("Exception: ie (arrow thread)");
        System.out.println(ie.getMessage());
      }
    }
  }

  /**
   * Redraws the editor every 500 ms to blink the cursor until OK or Back changes the mode.
   */
  private void editLoop() {
    while (mode == 1) {
      try {
        cursorBlink = !cursorBlink;
        drawEditor();
        Thread.sleep(500);
      } catch (InterruptedException ie) {
        System.out.println("Exception: ie (edit thread)");
        System.out.println(ie.getMessage());
      }
    }
  }

  private void optionLoop() {
    while (mode == 2) {
      try {
        showNavArrows = !showNavArrows;
        drawOptions();
        Thread.sleep(500);
      } catch (InterruptedException ie) {
        System.out.println("Exception: ie (option thread)");
        System.out.println(ie.getMessage());
      }
    }
  }

  /**
   * Each 200 ms pass adds one help character, so the text scrolls in like a ticker.
   */
  private void helpLoop() {
    while (mode == 3) {
      try {
        drawHelp();
        Thread.sleep(200);
      } catch (InterruptedException ie) {
        System.out.println("Exception: ie (help thread)");
        System.out.println(ie.getMessage());
      }
    }
  }

  /**
   * Draws nothing itself except copies: the rotated buffer with compass and arrow, or the banner
   * centred on screen.
   */
  public final void paint(Graphics g) {

    if (mode == 0) {
      // do not display map image buffer if it's busy
      if (!busy) {
        g.drawRegion(mapImage, 0, 0, mapWidth, mapHeight, transforms[orientation], 0, 0,
                Graphics.TOP | Graphics.LEFT);
        drawCompass(g);
        if (cursorVisible) {
          drawArrow();
        }
      } else if (busy) {
        if (optionSelected[1] == 0) {
          g.drawRegion(mapImage, 0, 0, mapWidth, mapHeight, transforms[orientation], 0, 0,
                  Graphics.TOP | Graphics.LEFT);
        } else if (optionSelected[1] == 1
                && zoom <= 50
                && logoShown) {
          g.drawImage(bannerImage,
                  viewWidth / 2, (viewHeight - bannerHeight) / 2,
                  Graphics.HCENTER | Graphics.TOP);
          // Cleared so the banner is drawn once per showLoading call.
          logoShown = false;
        }
      }
    } else if (mode > 0) {
      g.drawImage(bannerImage,
              viewWidth / 2, (viewHeight - bannerHeight) / 2,
              Graphics.HCENTER | Graphics.TOP);
    }
  }

  /**
   * Four small triangles at the middle of each screen edge, black or white depending on the blink
   * state.
   */
  private synchronized void drawCompass(Graphics g) {
    if (arrowVisible) {
      g.setColor(0x000000);  // on
    } else {
      g.setColor(0xFFFFFF);  // off
    }
    int centerX = viewWidth / 2;
    int centerY = viewHeight / 2;
    g.fillTriangle(centerX, 0, centerX - 5, 5, centerX + 5, 5);
    g.fillTriangle(centerX, viewHeight, centerX - 5, viewHeight - 5, centerX + 5, viewHeight - 5);
    g.fillTriangle(0, centerY, 5, centerY - 5, 5, centerY + 5);
    g.fillTriangle(viewWidth, centerY, viewWidth - 5, centerY - 5, viewWidth - 5, centerY + 5);
  }

  /**
   * Recolours the banner to the map background and places the logo above its centre and the
   * loading text below it. serviceRepaints forces the paint before the tile loading that follows
   * can delay it.
   */
  private synchronized void showLoading() {

    bannerGraphics.setColor(0x7FCBEF);
    bannerGraphics.fillRect(0, 0, bannerWidth, bannerHeight);
    bannerGraphics.setColor(0x004080);
    bannerGraphics.drawRect(0, 0, bannerWidth - 1, bannerHeight - 1);

    bannerGraphics.drawImage(logoImage,
            bannerWidth / 2, bannerHeight / 2 - logoImage.getHeight(),
            Graphics.HCENTER | Graphics.TOP);
    bannerGraphics.drawString(LanguageBundle.getString(19),
            bannerWidth / 2, bannerHeight / 2, Graphics.HCENTER | Graphics.TOP);
    logoShown = true;

    repaint();
    serviceRepaints();
  }

  /**
   * Draws into the buffer, not the screen, so it shows on the next paint. Three lines form a shaft
   * from the upper left to the cursor, with a triangular head ending at it. The cursor is in
   * buffer coordinates set by setView.
   */
  private synchronized void drawArrow() {
    if (arrowVisible) {
      mapGraphics.setColor(0x000000);  // on
    } else {
      mapGraphics.setColor(0xFFFFFF);  // off
    }
    mapGraphics.drawLine(cursorX - 9, cursorY - 10, cursorX, cursorY - 1);
    mapGraphics.drawLine(cursorX - 10, cursorY - 10, cursorX, cursorY);
    mapGraphics.drawLine(cursorX - 11, cursorY - 10, cursorX - 1, cursorY);
    mapGraphics.fillTriangle(cursorX + 1, cursorY + 1, cursorX + 1, cursorY - 7, cursorX - 7, cursorY + 1);
  }

  /**
   * Uses the banner's three rows: title on top, input field in the middle (y from fontHeight to 2
   * × fontHeight), and on the bottom row the key preview at the left and the case label at the
   * right.
   */
  private synchronized void drawEditor() {

    Font font = bannerGraphics.getFont();
    int fontHeight = font.getHeight();
    bannerGraphics.setColor(0xFFF000);
    bannerGraphics.fillRect(0, 0, bannerWidth, bannerHeight);
    bannerGraphics.setColor(0x004080);
    bannerGraphics.drawRect(0, 0, bannerWidth - 1, bannerHeight - 1);

    bannerGraphics.setColor(0xFFFFFF);
    bannerGraphics.fillRect(5, (bannerHeight - font.getHeight()) / 2,
            bannerWidth - 10, font.getHeight());

    bannerGraphics.setColor(0x004080);
    bannerGraphics.drawString(editTitle, bannerWidth / 2, 0,
            Graphics.HCENTER | Graphics.TOP);
    bannerGraphics.drawString(caseLabels[caseMode], bannerWidth,
            (bannerHeight + font.getHeight()) / 2,
            Graphics.RIGHT | Graphics.TOP);

    int caseLabelWidth = font.stringWidth(caseLabels[2]);

    // Frames the case label in a box as wide as " Aa ", so the box does not change size between
    // modes.
    bannerGraphics.drawRect(bannerWidth - caseLabelWidth, bannerHeight - fontHeight,
            caseLabelWidth - 1, fontHeight - 1);

    if (lastKey != -1) {
      // compute last character(s) possible width
      int lastCharsWidth =
              font.charsWidth(keyChars[lastKey], keyIndex[lastKey],
              keyChars[lastKey].length - keyIndex[lastKey]);
      // print the key's remaining characters after the arrow
      bannerGraphics.drawChars(keyChars[lastKey], keyIndex[lastKey],
              keyChars[lastKey].length - keyIndex[lastKey],
              5 + lastCharsWidth + font.stringWidth("-> "),
              (bannerHeight + fontHeight) / 2,
              Graphics.RIGHT | Graphics.TOP);
      bannerGraphics.drawString("-> ", 5,
              (bannerHeight + font.getHeight()) / 2,
              Graphics.TOP | Graphics.LEFT);
    }

    // Keeps only the end of the input that fits, so the most recent characters stay visible.
    String displayText = fitText(font, inputText);
    if (cursorBlink) {
      bannerGraphics.drawString(displayText + "|",
              10, (bannerHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
    } else {
      bannerGraphics.drawString(displayText,
              10, (bannerHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
    }

    repaint();
  }

  /**
   * The option name goes in the top row and its current choice in the bottom row. Single arrows
   * mark the option and double arrows mark the choice. The arrows of the row being changed blink
   * with showNavArrows; the other row's arrows stay lit.
   */
  private synchronized void drawOptions() {

    Font font = bannerGraphics.getFont();
    int fontHeight = font.getHeight();
    bannerGraphics.setColor(0xFFF000);
    bannerGraphics.fillRect(0, 0, bannerWidth, bannerHeight);
    bannerGraphics.setColor(0x004080);
    bannerGraphics.drawRect(0, 0, bannerWidth - 1, bannerHeight - 1);

    bannerGraphics.drawString(optionNames[optionIndex], bannerWidth / 2, 5,
            Graphics.HCENTER | Graphics.TOP);
    bannerGraphics.drawString(optionChoices[optionIndex][optionSelected[optionIndex]],
            bannerWidth / 2, bannerHeight - fontHeight - 5,
            Graphics.HCENTER | Graphics.TOP);

    int stringWidth;
    // when selecting option
    if (optionRowMode) {
      // draw arrows near selected option
      if (showNavArrows) {
        stringWidth = font.stringWidth(optionNames[optionIndex]);
        bannerGraphics.drawString("< ", (bannerWidth - stringWidth) / 2, 5,
                Graphics.RIGHT | Graphics.TOP);
        bannerGraphics.drawString(" >", (bannerWidth + stringWidth) / 2, 5,
                Graphics.TOP | Graphics.LEFT);
      }
      // draw super arrows near selectable option
      stringWidth = font.stringWidth(optionChoices[optionIndex][optionSelected[optionIndex]]);
      bannerGraphics.drawString("<< ", (bannerWidth - stringWidth) / 2, bannerHeight - fontHeight - 5,
              Graphics.RIGHT | Graphics.TOP);
      bannerGraphics.drawString(" >>", (bannerWidth + stringWidth) / 2, bannerHeight - fontHeight - 5,
              Graphics.TOP | Graphics.LEFT);
      // when selecting choice
    } else {
      // draw super arrows near selectable choice
      if (showNavArrows) {
        stringWidth = font.stringWidth(optionChoices[optionIndex][optionSelected[optionIndex]]);
        bannerGraphics.drawString("<< ", (bannerWidth - stringWidth) / 2, bannerHeight - fontHeight - 5,
                Graphics.RIGHT | Graphics.TOP);
        bannerGraphics.drawString(" >>", (bannerWidth + stringWidth) / 2, bannerHeight - fontHeight - 5,
                Graphics.TOP | Graphics.LEFT);
      }
      // draw arrows near selected option
      stringWidth = font.stringWidth(optionNames[optionIndex]);
      bannerGraphics.drawString("< ", (bannerWidth - stringWidth) / 2, 5,
              Graphics.RIGHT | Graphics.TOP);
      bannerGraphics.drawString(" >", (bannerWidth + stringWidth) / 2, 5,
              Graphics.TOP | Graphics.LEFT);
    }

    repaint();
  }

  /**
   * Each call moves one more character of helpText into helpShown and trims it with fitText. The
   * line is right-aligned 10 pixels from the banner edge in the white middle strip. Once helpPos
   * reaches the end, the line stops changing.
   */
  private synchronized void drawHelp() {

    Font font = bannerGraphics.getFont();
    int fontHeight = font.getHeight();
    bannerGraphics.setColor(0xFFF000);
    bannerGraphics.fillRect(0, 0, bannerWidth, bannerHeight);

    bannerGraphics.setColor(0xFFFFFF);
    bannerGraphics.fillRect(5, fontHeight, bannerWidth - 10, fontHeight);

    bannerGraphics.setColor(0x004080);
    bannerGraphics.drawRect(0, 0, bannerWidth - 1, bannerHeight - 1);

    if (helpPos < helpText.length()) {
      helpShown += helpText.charAt(helpPos);
      helpPos++;
      helpShown = fitText(font, helpShown);
    }

    bannerGraphics.drawString(helpShown,
            bannerWidth - 10, fontHeight, Graphics.RIGHT | Graphics.TOP);

    repaint();
  }

  /**
   * Reads /map/r<row>c<column>.png. Unless zoom is 100, it scales the tile to zoom × zoom pixels,
   * so the zoom value is the drawn tile size. Returns null if the image cannot be read.
   */
  private Image loadTile(int row, int column, int zoom) {
    try {
      Image tile = Image.createImage("/map/r" + row + 'c' + column + ".png");
      if (zoom != 100) {
        tile = scaleImage(tile, zoom, zoom);
      }
      return tile;
    } catch (IOException ioe) {
      System.out.println("Exception: ioe (no img)");
      System.out.println(ioe.getMessage());
    }
    return null;
  }

  /**
   * Nearest-neighbour scaling in two passes, one for columns and one for rows. Each output column
   * or row is a one-pixel clip of the source shifted into place. Example: source width 100, target
   * 50, x 3 gives srcX 6; the image is drawn at x - 6 = -3, so source column 6 lands on column 3.
   * The last call returns an immutable copy.
   */
  private static Image scaleImage(Image img, int destWidth, int destHeight) {
    int srcX, srcY,
            srcWidth = img.getWidth(),
            srcHeight = img.getHeight();
    // width resize
    Image widthScaled = Image.createImage(destWidth, srcHeight);
    Graphics widthGraphics = widthScaled.getGraphics();
    for (int x = 0; x < destWidth; x++) {
      srcX = x * srcWidth / destWidth;
      widthGraphics.setClip(x, 0, 1, srcHeight);
      widthGraphics.drawImage(img, x - srcX, 0,
              Graphics.TOP | Graphics.LEFT);
    }
    // height resize
    Image bothScaled = Image.createImage(destWidth, destHeight);
    Graphics scaleGraphics = bothScaled.getGraphics();
    for (int y = 0; y < destHeight; y++) {
      srcY = y * srcHeight / destHeight;
      scaleGraphics.setClip(0, y, destWidth, 1);
      scaleGraphics.drawImage(widthScaled, 0, y - srcY,
              Graphics.TOP | Graphics.LEFT);
    }

    return Image.createImage(bothScaled, 0, 0, bothScaled.getWidth(), bothScaled.getHeight(), Sprite.TRANS_NONE);
  }

  private void saveOptions() {
    for (int i = 0; i < optionSelected.length; i++) {
      savedSelected[i] = optionSelected[i];
    }
  }

  private void restoreOptions() {
    for (int i = 0; i < optionSelected.length; i++) {
      optionSelected[i] = savedSelected[i];
    }
  }

  /**
   * Integer division by 100 units per tile; for example scrollX 250 is column 2.
   */
  private Point getTopLeftTile() {
    // tile at the top-left corner of the view, as (row, column)
    int tileColumn = scrollX / 100;
    int tileRow = scrollY / 100;

    return new Point(tileRow, tileColumn);
  }

  /**
   * Pixel offset inside the scaled first tile. Example: scrollX 250 at zoom 50 gives (50 × 50) /
   * 100 = 25 pixels.
   */
  private Point getTileOffset() {
    int x = (scrollX % 100) * zoom / 100;
    int y = (scrollY % 100) * zoom / 100;

    return new Point(x, y);
  }

  /**
   * 1100 units minus the units that fill the buffer at this zoom, clamped at 0. Example: mapWidth
   * 240 at zoom 100 gives 1100 - 200 - 40 = 860. At zoom 10, 24 tiles fit, which is more than the
   * map, so the result is 0.
   */
  private Point getMaxScroll() {
    int maxX = 1100 - ((100) * (mapWidth / zoom));
    int maxY = 1100 - ((100) * (mapHeight / zoom));

    int remainderX = mapWidth % zoom;
    if (remainderX > 0) {
      maxX -= (100 * (remainderX) / zoom);
    }

    int remainderY = mapHeight % zoom;
    if (remainderY > 0) {
      maxY -= (100 * (remainderY) / zoom);
    }

    return new Point((maxX > 0 ? maxX : 0), (maxY > 0 ? maxY : 0));
  }

  /**
   * Finds the pressed direction among the first four entries and steps forward by orientation.
   * Example: orientation 1 turns LEFT (index 0) into DOWN (index 1). Anything else returns -1,
   * which matches no pan branch.
   */
  private int toGameDirection(int realDirection) {
    int mod = 0;
    for (; mod < 4; mod++) {
      if (keyActions[mod] == realDirection) {
        break;
      }
    }
    if (mod < 4) {
      return keyActions[mod + orientation];
    }

    return -1;
  }

  /**
   * Forces zoom 100 so buffer pixels equal map units, which is the basis of the midlet's scroll
   * and cursor values. The new view is drawn only by a later render.
   */
  public final void setView(int scrollX, int scrollY,
          int cursorX, int cursorY,
          boolean cursorVisible) {

    this.scrollX = scrollX;
    this.scrollY = scrollY;
    this.cursorX = cursorX;
    this.cursorY = cursorY;
    this.cursorVisible = cursorVisible;
    this.zoom = 100;
  }

  /**
   * Multi-tap entry: a new press of another key appends a character, and a quick repeat of the
   * same key replaces the last one with the next character in its row.
   */
  private void typeChar(int keyNumber) {
    currentTime = System.currentTimeMillis();
    // 10 stands for "long enough ago", so pressing a different key always starts a new character.
    int elapsedSeconds = 10;
    if ((lastKey != -1) && (lastKey == keyNumber)) {
      elapsedSeconds = (int) (currentTime - lastKeyTime) / 1000;
    }

    char nowChar;
    // new character unless the same key was pressed again within 2 seconds
    if (elapsedSeconds > 1) {
      // reset character
      keyIndex[keyNumber] = 0;
      // find last character saved in buffer
      if (inputText.length() > 0) {
        // Captured before appending, so sentence case looks at the preceding character.
        lastChar = inputText.charAt(inputText.length() - 1);
      }
      nowChar = applyCase(keyChars[keyNumber][keyIndex[keyNumber]], caseMode);
      // append the new character
      inputText += nowChar;

    } else {
      // go to next character
      keyIndex[keyNumber]++;
      // if it reaches the end, return it to first character
      if (keyIndex[keyNumber] == keyChars[keyNumber].length) {
        keyIndex[keyNumber] = 0;
      }
      nowChar = applyCase(keyChars[keyNumber][keyIndex[keyNumber]], caseMode);
      // replace last character for new one
      if (inputText.length() > 0) {
        inputText = inputText.substring(0, inputText.length() - 1) + nowChar;
      }
    }
    lastKey = keyNumber;
    lastKeyTime = System.currentTimeMillis();
  }

  /**
   * Mode 0 keeps the character and mode 1 upper-cases it. Mode 2 upper-cases only after a space or
   * at the start. Characters without an uppercase form are unchanged.
   */
  private char applyCase(char original, int caseMode) {
    char modified = ' ';
    if (caseMode == 0) {
      modified = original;
    } else if (caseMode == 1) {
      modified = Character.toUpperCase(original);
    } else if (caseMode == 2) {
      if (lastChar == ' ') {
        modified = Character.toUpperCase(original);
      } else {
        modified = original;
      }
    }
    return modified;
  }

  /**
   * Clearing lastKey makes the next tap start a new character even on the same key. Emptying the
   * text resets lastChar, so sentence case capitalises again.
   */
  private void deleteChar() {
    lastKey = -1;
    if (inputText.length() == 0) {
      lastChar = ' ';
      currentTime = 0;
      lastKeyTime = 0;
      return;
    }
    inputText = inputText.substring(0, inputText.length() - 1);

    if (inputText.length() == 0) {
      lastChar = ' ';
      currentTime = 0;
      lastKeyTime = 0;
    }
  }

  /**
   * Returns the longest ending of the text narrower than bannerWidth - 20. Example: limit 200 and
   * ten-pixel characters in a 25-character text; the scan stops at index 5, where the ending is
   * 200 wide, and returns the last 19 characters.
   */
  private String fitText(Font font, String displayText) {
    // keep only the rightmost part of the text that fits in the banner
    int startPos;
    String widthText;
    if (font.stringWidth(displayText) >= (bannerWidth - 20)) {
      startPos = 0;
      widthText = displayText;
      for (startPos = displayText.length() - 1;
              startPos >= 0
              && font.stringWidth(widthText.substring(startPos)) < (bannerWidth - 20);
              startPos--) {
      }
      return displayText.substring(startPos + 1);
    } else {
      return displayText;
    }
  }

  /**
   * Called after a search is sent, so the editor starts empty with sentence case capitalising the
   * first letter.
   */
  private void clearInput() {
    inputText = "";
    lastKey = -1;
    lastChar = ' ';
    currentTime = 0;
    lastKeyTime = 0;
  }
}
