package app.weltanex;

import java.io.IOException;
import java.io.InputStream;

/** This class is responsible for retrieving and reading data
	from the language file (format KEY,STRING) */
public final class LanguageBundle {
	
	/** Used to read data from the database */
	private InputStream stream = null;
	/** A String Array as the language database */
	private static String[] strings;
	/** Used to decrypt data */
	private int xorKey = 1;
	
	/** Load the strings of the selected language
		@param useEnglish true for English, false for Romanian
		@return true if successful */
	public final boolean loadLanguage(boolean useEnglish) {
		closeStream();
		if (!useEnglish) {
			stream = openResource("/lng/rom.lng");
		} else {
			stream = openResource("/lng/eng.lng");
		}
		if (stream == null) {
			return false;
		}
		// The XOR key runs on across lines, so it restarts at 1 only when a file is opened; lines
		// must then be read in order from the first byte.
		xorKey = 1;
		readStrings();
		return true;
	}
	
	/** Open Data Bundle Resource from Storage
	@return the InputStream to get data from */
	private InputStream openResource(String name) {
		return getClass().getResourceAsStream(name);
	}
	
	/** Close an InputStream for Data Bundle Resource */
	private void closeStream() {
		try {
			if (stream != null) {
				stream.close();
			}
		// I/O Exception
		} catch (IOException e) {
			System.out.println("Exception: ioe (close stream menu)");
			System.out.println(e.getMessage());
		}
	}
	
	/** Read string data from a language file */
	private void readStrings() {
		// The first line holds the number of strings that follow, e.g. "3" and then three lines.
		int numStrings = Integer.parseInt(readLine());
		
		strings = new String[numStrings];
		for (int i = 0; i < numStrings; i++) {
			strings[i] = readLine();
		}
	}
	
	/** Read a single line of XOR-encoded text from a
	language file and drop the key in front of the first comma */
	private String readLine() {
		int value = 0;
		String readLine = new String();
		try {
			while ((value = stream.read()) != -1) {
				char character = (char) value;

				character = (char) (character ^ xorKey);
				// The key cycles 1, 2, ..., 255, then back to 1; 0 is never used.
				if (xorKey++ == 255) {
					xorKey = 1;
				}
				if (character == '\r') {
					continue;
				}
				if (character == '\n') {
					break;
				}
				readLine = readLine + character;
			}
		// I/O Exception
		} catch (IOException e) {
			System.out.println("Exception: ioe (read line menu)");
			System.out.println(e.getMessage());
		}
		if (readLine.compareTo("") != 0) {
			// Only the text up to the first comma is dropped: "K,A,B" gives "A,B", and a line
			// without a comma is kept whole.
			readLine = readLine.substring(readLine.indexOf(',') + 1);
		}
		return readLine;
	}
	
	/** Returns a specified string of the loaded language
		@param stringIndex the record from the language bundle file
		@return the output string from the language database file */
	public static String getString(int stringIndex) {
		// Static, so any caller gets the language that was loaded last, whichever instance loaded
		// it.
		return strings[stringIndex];
	}
}
