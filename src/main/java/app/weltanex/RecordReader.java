package app.weltanex;

import java.io.IOException;
import java.io.InputStream;

/** This class is responsible for retrieving and reading data from
the character database files (format KEY,DATA) */
public final class RecordReader {
	
	/** Used to read data from the database */
	private InputStream stream = null;
	/** Used to decrypt data */
	private int xorKey = FILE_DECRYPTION_KEY;
	
	/** The initial XOR key used for decrypting data */
	private static final int FILE_DECRYPTION_KEY = 1;
	
	/** The constructor takes no parameters */
	RecordReader() {
		// empty method body
	}
	
	/** Open a new database
	@return true if successful */
	public final boolean open(String name) {
		closeStream();
		stream = openResource(name);
		if (stream == null) {
			return false;
		}
		// The XOR key runs on across reads, so it restarts only when a resource is opened; records
		// must be read in order from the start.
		xorKey = FILE_DECRYPTION_KEY;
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
	
	/** Read a single line of XOR-encoded text from a
		Database Resource. Lines end with a new line character
		@param skip the number of new lines to skip (0 if none)
		@return the next block of text from the database or null
			at the end of the stream */
	private String readLine(int skip) {
		int value = 0;
		String readLine = new String();
		try {
			while ((value = stream.read()) != -1) {
				char character = (char) value;
				
				character = (char) (character ^ xorKey);
				// The key cycles 1 to 255, then back to 1.
				if (xorKey++ == 255) {
					xorKey = 1;
				}
				if (character == '\r') {
					continue;
				}
				if (character == '\n') {
					// With skip n, n lines are dropped and the next one is returned.
					if (skip == 0) {
						break;
					}
					skip--;
					readLine = "";
				} else {
					readLine = readLine + character;
				}
			}
		// I/O Exception
		} catch (IOException e) {
			System.out.println("Exception: ioe (read line data)");
			System.out.println(e.getMessage());
		}
		// Text read before the end of the stream is dropped: a last line without a newline gives
		// null, not its text.
		return value == -1 ? null : readLine;
	}
	
	/** Read a block of XOR-encoded text from a
		Database Resource. Stops reading at a specified character
		@param skip the number of blocks or lines to skip (0 if none)
		@param stopAt the character where to stop reading
		@return the next block of text from the database or null
			at the end of the stream */
	private String readField(int skip, char stopAt) {
		int value = 0;
		String readField = new String();
		try {
			while ((value = stream.read()) != -1) {
				char character = (char) value;
				
				character = (char) (character ^ xorKey);
				if (xorKey++ == 255) {
					xorKey = 1;
				}
				// Unlike readLine, '\r' is kept here as data.
				if (character == stopAt) {
					if (skip == 0) {
						break;
					}
					skip--;
					readField = "";
				} else {
					readField = readField + character;
				}
			}
		// I/O Exception
		} catch (IOException e) {
			System.out.println("Exception: ioe (read field data)");
			System.out.println(e.getMessage());
		}
		return value == -1 ? null : readField;
	}
	
	/** Searches the record keys in the database for one containing
		a specified string (ignoring character case)
		@param key the string to look for
		@return the whole record (key and data) or null if it cannot
			be found */
	public final String lookup(String key) {
		String keyFound = new String();
		
        // Each pass reads a key up to the comma and then the rest of its line, leaving the stream
        // at the next record. Matching is by substring, so key "ab" matches a record key "xAby".
        while ((keyFound = readField(0, ',')) != null) {
			if (contains(keyFound, key, true)) {
				// The first match is returned and the stream stays after it. A later lookup
				// continues from there, and open() must be called again to search from the top.
				return keyFound + "," + readLine(0);
			}
			readLine(0);
		}
		return null;
	}
	
	/** Find a wanted field in a long string. Fields are delimited by
		specific characters (or CSV [comma-delimited fields])
		@param string the original string to split
		@param field the wanted field in the line (zero based)
		@param delim the character which delimits fields or ","
		@return the field as a new String or a blank */
	public static String getField(String string, int field,
		char delim) {
		int startPos = 0;
		int fieldPos = 0;
		// Skip the delimiters in front of the wanted field
		for (int i = 0; i < field; i++) {
			// Example: getField("a,b,c", 1, ',') gives "b", field 2 gives "c" and field 3 gives
			// "".
			startPos = string.indexOf(delim, startPos) + 1;
			// If a delimiter cannot be found, return a blank
			if (startPos == 0) {
				return "";
			}
		}
		// Save the position of the first character
		fieldPos = startPos;
		// Search for the next occurrence of the delimiter character
		startPos = string.indexOf(delim, startPos);
		// If no separator found for the start of the next field
		if (startPos == -1) {
			// Return a substring to the end of the line
			return string.substring(fieldPos);
		// Return a substring before the next separator character
		} else {
			return string.substring(fieldPos, startPos);
		}
	}
	
	/** Checks if a string contains another
		@param candidate the string which is searched
		@param key the string to look for in the candidate
		@param ignoreCase set to true to discard character case
		@return true if the key is contained in the candidate */
	private static boolean contains(String candidate, String key,
		boolean ignoreCase) {
		boolean found = false;
		
		// Discard the case when matching the characters
		if (ignoreCase) {
			candidate = candidate.toLowerCase();
			key = key.toLowerCase();
		}
		// An empty key always matches, since every string starts with "".
		while (candidate.length() >= key.length()) {
			if (candidate.startsWith(key)) {
				found = true;
				break;
			}
			candidate = candidate.substring(1);
		}
		return found;
	}
	
	/** Parse a string to an integer. Return a non-negative integer or
		-1 if it is negative or cannot be converted
		@param numberString the String with integer to convert
		@return the parsed integer or -1 if it cannot be parsed */
	public static int parseIntOrNegative(String numberString) {
		int result = 0;
		
		// Process the decimal string to a number
		try {
			// A null or non-numeric string throws here and also yields -1, as any negative number
			// does.
			result = Integer.parseInt(numberString);
			
			if (result < 0) {
				result = -1;
			}
			
		// Number Format Exception
		} catch (NumberFormatException e) {
			result = -1;
			System.out.println("Exception: nfe (parse str int)");
			System.out.println(e.getMessage());
		}
		return result;
	}
}
