package app.weltanex;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A Canvas class for the language selection */
public final class LanguageCanvas extends Canvas
	implements CommandListener, Runnable {
	
	/** A reference to the main Java ME Midlet */
	private WeltanexMidlet midlet;
	/** A LanguageBundle to load the selected language */
	private LanguageBundle language;
	/** The width of the Midlet Display Canvas */
	private int screenWidth;
	/** The height of the Midlet Display Canvas */
	private int screenHeight;
	/** The images of the application logo */
	private Image logoImage;
	/** The images of the Romania flag */
	private Image romaniaImage;
	/** The images of the Flag of the United Kingdom */
	private Image englishImage;
	/** The Command to use to start the application */
	private Command startCommand;
	/** The Command to use to select Romanian language */
	private Command romanianCommand;
	/** The Command to use to select English language */
	private Command englishCommand;
	/** The horizontal offset of the moving logo */
	private int logoX;
	/** The vertical offset of the moving logo */
	private int logoY;
	/** Flag to indicate that the language menu should be displayed */
	private boolean showMenu;
	/** Flag to indicate that English should be used */
	private boolean useEnglish;
	/** Flag to indicate that the animation thread is running */
	private boolean running;
		
	/** The constructor initializes the language selection canvas
		@param midlet a reference to the Java ME Midlet */
	public LanguageCanvas(WeltanexMidlet midlet) {
		this.midlet = midlet;
		
		// Create the language bundle
		language = new LanguageBundle();
		
		// Initialize this canvas
		init();
		// Commands are created after init(), so they are added even when an image fails to load
		// and no animation thread is started.
		createCommands();
	}
	
	/** Initialize the Midlet screen parameters and start the
		application logo animation thread */
	private void init() {
		// Get the dimensions of the Display Canvas
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Initialize the logo position at 0 (first) coordinate
		logoX = 0;
		logoY = 0;
		// Initialize some properties
		showMenu = false;
		useEnglish = true;
		running = true;
		// Load predefined Images
		try {
			logoImage = Image.createImage("/ico/djk-Weltanex.png");
			romaniaImage = Image.createImage("/ico/mapr.png");
			englishImage = Image.createImage("/ico/mape.png");
		// I/O Exception
		} catch (IOException e) {
			System.out.println("Exception: ioe (no img)");
			System.out.println(e.getMessage());
			// Returning here skips starting the animation thread, so the logo does not move.
			return;
		}
		// Start the animation thread
		Thread animate = new Thread(this);
		animate.start();
	}
	
	/** Initialize the Commands used by this program */
	private void createCommands() {
		// Create a new Command to Start the application
		startCommand = new Command("Start", Command.SCREEN, 1);
		// Add (display) this start game Command
		addCommand(startCommand);
		// Create the English language selection Command
		englishCommand = new Command("[Ro] / En", Command.SCREEN, 2);
		// Add (display) this language Command at the first start
		addCommand(englishCommand);
		// Create the Romanian language selection Command
		romanianCommand = new Command("Ro / [En]", Command.SCREEN, 2);
		// Register this Command Listener
		setCommandListener(this);
	}
	
	/** Run a Java Canvas Command
		@param command the Command object to execute
		@param displayable the parent MIDP Display object */
	public final void commandAction(Command command,
		Displayable displayable) {
		// If the START command was pressed
		if (command == startCommand) {
			// Clearing the flag ends the animation loop after its current sleep. The strings are
			// loaded before the map screen is shown.
			running = false;
			language.loadLanguage(useEnglish);
			// Show the map screen
			midlet.showMap(true);
		} else if (command == romanianCommand || command == englishCommand) {
			// Either language command only opens the menu; the choice is made with the keys and
			// confirmed with FIRE.
			showMenu = true;
			repaint();
		} else {
			// Any other command is passed on to the midlet.
			midlet.commandAction(command, displayable);
		}
	}
	
	/** Used to process user keypresses
		@param keyCode the virtual code of the key */
	public final void keyPressed(int keyCode) {
		// Check the game-action associated with this keycode value
		int keyAction = getGameAction(keyCode);
		if (!showMenu) {
			// If the FIRE Key was pressed
			if (keyAction == Canvas.FIRE) {
				// Same start path as the Start command, reached with FIRE while the menu is
				// hidden.
				running = false;
				language.loadLanguage(useEnglish);
				midlet.showMap(true);
			}
		// If the menu is displayed
		} else if (showMenu) {
			// If the LEFT or UP Key was pressed
			if (keyAction == Canvas.LEFT || keyAction == Canvas.UP) {
				// No repaint here; while the animation thread runs, the change shows at its next
				// redraw, within 200 ms.
				useEnglish = false;
			// If the RIGHT or DOWN Key was pressed
			} else if (keyAction == Canvas.RIGHT
				|| keyAction == Canvas.DOWN) {
				useEnglish = true;
			// If the FIRE Key was pressed
			} else if (keyAction == Canvas.FIRE) {
				// Update the displayed/selected Commands
				if (!useEnglish) {
					// Exactly one language command is kept on screen, and which one it is follows
					// the confirmed choice.
					removeCommand(romanianCommand);
					addCommand(englishCommand);
				} else if (useEnglish) {
					removeCommand(englishCommand);
					addCommand(romanianCommand);
				}
				showMenu = false;
				// Redraw the Canvas
				repaint();
			}
		}
	}
	
	/** This method is called by the Thread class when the Thread is
		started */
	public final void run() {
		// Repeat and animate the graphics while the app runs
		while (running) {
			try {
				// Redraw the screen every
				repaint();
				// .2 seconds
				Thread.sleep(200);
				// Move the logo
				logoX += screenWidth / 50;
				// Each 200 ms tick moves the logo 1/50 of the screen, e.g. 240 px wide gives 4 px
				// per tick. Below 50 px the step on that axis is 0.
				logoY += screenHeight / 50;
				// If the logo has crossed out of the display area
				if (logoX > screenWidth || logoY > screenHeight) {
					// Return to the first coordinate
					logoX = 0;
					// Both offsets reset together when either one passes its edge, so the four
					// logos on the edges stay in step.
					logoY = 0;
				}
			// Interrupted Exception
			} catch (InterruptedException e) {
				System.out.println("Exception: ie (logo thread)");
				System.out.println(e.getMessage());
			}
		}
	}
	
	/** Overrides the Canvas method to draw the language selection
		@param g the graphics object to create and draw the option
			pane for Language Selection */
	public final void paint(Graphics g) {
		// The backdrop is drawn first, so the menu, when shown, lies on top of it.
		drawBackdrop(g);
		if (showMenu) {
			drawLanguageMenu(g);
		}
	}
	
	/** Draw the default backdrop and the selected Image
		@param g the graphics object to create and draw the backdrop */
	private void drawBackdrop(Graphics g) {
		// Set the background color
		g.setColor(0x7FCBEF);
		// Fill the entire Canvas with a light blue background
		g.fillRect(0, 0, screenWidth, screenHeight);
		// If the flag to be displayed is Romanian
		if (!useEnglish) {
			// Center and draw the Romanian Flag
			g.drawImage(romaniaImage,
				(screenWidth - romaniaImage.getWidth()) / 2,
				(screenHeight - romaniaImage.getHeight()) / 2,
				Graphics.TOP | Graphics.LEFT);
		// If the flag to be displayed is English
		} else if (useEnglish) {
			// Center and draw the English Flag
			g.drawImage(englishImage,
				(screenWidth - englishImage.getWidth()) / 2,
				(screenHeight - englishImage.getHeight()) / 2,
				Graphics.TOP | Graphics.LEFT);
		}
		// Draw the logo moving along the 4 edges of the screen
		// Draw the logo on the top edge
		g.drawImage(logoImage, logoX, 0,
			Graphics.TOP | Graphics.LEFT);
		// Draw the logo on the right edge
		g.drawImage(logoImage,
			screenWidth - logoImage.getWidth(), logoY,
			Graphics.TOP | Graphics.LEFT);
		// Draw the logo on the bottom edge
		g.drawImage(logoImage,
			screenWidth - logoX, screenHeight - logoImage.getHeight(),
			Graphics.TOP | Graphics.RIGHT);
		// Draw the logo on the left edge
		g.drawImage(logoImage, 0, screenHeight - logoY,
			Graphics.BOTTOM | Graphics.LEFT);
	}
	
	/** Create an Image and draw a centered menu for Language Selection
		@param g the graphics object to create and draw the option
			pane for Language Selection */
	private void drawLanguageMenu(Graphics g) {
		// Get the current font and its height
		Font defaultFont = g.getFont();
		// The menu image is 20 px narrower than the screen and is drawn at x 10, leaving 10 px on
		// each side. It is three text lines tall, e.g. a 16 px font gives 48 px.
		int charHeight = defaultFont.getHeight();
		// Create an Image to draw the pop-up menu
		Image menuImage = Image.createImage(screenWidth - 20,
			charHeight * 3);
		// Get a Graphics object to draw the menu
		Graphics menuGraphics = menuImage.getGraphics();
		// Fill the entire menu with a yellow background
		menuGraphics.setColor(0xFFF000);
		menuGraphics.fillRect(0, 0, menuImage.getWidth(),
			menuImage.getHeight());
		// Draw a border for the menu window
		menuGraphics.setColor(0x004080);
		// One is taken from the size because drawRect covers one pixel more than its width and
		// height.
		menuGraphics.drawRect(0, 0, menuImage.getWidth() - 1, 
			menuImage.getHeight() - 1);
		// Draw a heading for the language selection radio buttons
		menuGraphics.drawString("Limba / Language",
			menuImage.getWidth() / 2, 5, Graphics.TOP | Graphics.HCENTER);
		// Draw the selectable language options
		menuGraphics.drawString("Ro", 22, menuImage.getHeight() -
			charHeight - 5, Graphics.TOP | Graphics.LEFT);
		menuGraphics.drawString("En", menuImage.getWidth() - 5,
			menuImage.getHeight() - charHeight - 5,
			Graphics.TOP | Graphics.RIGHT);
		// Draw a Circle for the radio buttons
		menuGraphics.drawArc(5, menuImage.getHeight() - charHeight - 5,
			12, 12, 0, 360);
		// Each 12 px ring ends 5 px before its label, mirroring the ring at x 5 and "Ro" at x 22.
		menuGraphics.drawArc(menuImage.getWidth() -
			defaultFont.stringWidth("En") - 22,
			menuImage.getHeight() - charHeight - 5, 12, 12, 0, 360);
		// Fill the Circle of the selected language
		if (!useEnglish) {
			// The 7 px dot is offset 3 px right and down from its 12 px ring, so it sits near the
			// ring's middle.
			menuGraphics.fillArc(8, menuImage.getHeight() - charHeight - 2,
			7, 7, 0, 360);
		} else if (useEnglish) {
			menuGraphics.fillArc(menuImage.getWidth() -
				defaultFont.stringWidth("En") - 19,
				menuImage.getHeight() - charHeight - 2, 7, 7, 0, 360);
		}
		// Find the middle of the main graphics object and determine
		// the top coordinate of the image
		g.drawImage(menuImage, 10,
			(screenHeight - menuImage.getHeight()) / 2, Graphics.TOP |
			Graphics.LEFT);
	}
}
