package com.syrerio.dsm.ServerConfig;

import java.io.File;

/**
 *   Utility class for static methods related to files.
 */
public class DsmFileUtils {

	//   Initializer for the crypto registry name.
	public static final String REGISTRY_NAME = "&A1B2C3D4E5F&";

	//   Initializer for the registry file.
	public static final String REGISTRY_FILE = "dsmregistry.xml";

	public static final String TSM_GROUP_NAME = "tsmgroup";

        /**
         * This is compared case-insensitively with each directory name in getRoot.
         */
        private static final String EXPRESS_ROOT = "Express";

	//   Look-up table to translate hex characters to their string representation.
	private static final char[] _hexChar =  {	'0','1','2','3','4','5','6', 
						 '7','8','9','a','b','c',
						 'd','e','f' } ;

	/**
	 * Method used to find a named file in the tree that is pointed to by curDir.
	 * @param curDir File object describing the base directory to search.
	 * @param fileToFind String with the file name to look for.
	 * @return The absolute path of the file name if it is found, null if it isn't.
	 */
	public static String findFile(File curDir, String fileToFind) {
	
		//   At this point anything is possible.
		String name = null;
		//   List all files in this directory that was passed to us.
		File[] list = curDir.listFiles();
		//   Iterate through all the files in the list.
		if (list != null) {
			// The search is depth-first, and a subdirectory is searched fully before later
			// entries. The loop stops at the first match, so with duplicates the hit depends on
			// listFiles order. A directory with the wanted name is never matched, and an
			// unlistable directory yields null.
			for (int j = 0; j < list.length && name == null; j++) {
				//   See if the file in the list is a directory which we would have
				if (list[j].isDirectory()) {
					//   Recursively search this directory for the file passed to us.
					name = findFile(list[j], fileToFind);
				} else if (list[j].getName().equals(fileToFind)) {
					//   It is the file we want get its absolute path.
					name = list[j].getAbsolutePath();
				}
			}
		}
	
		return name;
	}
	/**
	 * Method to find the 'root' of the path passed in.  The root is the
	 * path up to and including the 'Express' directory, or the highest
	 * directory below the file system root if there is none.
	 * @param path String with the path to operate on.
	 * @return the path up to the Express directory.
	 */
	public static String getRoot(String path) {

        // For example, "/opt/Express/bin/x" gives "/opt/Express". With no Express, "/opt/a/b"
        // gives "/opt". The result is always absolute, even for a relative input.
        File temp = new File(path);
        String result = path;

        //   Loop until we run out of directories or we find the one we are looking for.
        boolean done = false;
        while (!done) {
            if (temp.getName().equalsIgnoreCase(EXPRESS_ROOT)) {
               // This is the directory we are looking for, we are done!
               result = temp.getAbsolutePath();
               done = true;
            } else if (temp.getParentFile() == null || temp.getParentFile().getParentFile() == null) {
                // This is the highest directory we can go to, change result to this
                // and exit the loop.
                result = temp.getAbsolutePath();
                done = true;
            } else {
                // We have not found Express yet and we have not run out of
                // directories to search.  Move up another level.
                temp = temp.getParentFile();
            }
        }


        return result;

	}
	
	/**
	 *   Method used to get the shaker to encrypt the password.
	 *   @param part1 The REGISTRY_NAME (&A1B2C3D4E5F&)
	 *   @param part2 The admin ID.
	 *   @return The shaker string to use on the encryptKey method.
	 */
	
	public static final String getShaker(String part1, String part2) {
		
		// The first four characters of each part are interleaved into 16: p1 forward with p2
		// backward, then p2 forward with p1 backward. For example, "abcd" and "wxyz" give
		// "azbycxdwwdxcybza".
		char[] key = new char[16];
		char[] p1 = GetCharArray(part1);
		char[] p2 = GetCharArray(part2);
		int i = 0;
		int j = 0;
		int k = 3;
		for (i = 0; i < 8; i += 2) {
			key[i]     = p1[j];
			key[i + 1] = p2[k];
			j++;
			k--;
		}
		for (i = 8, j = 0, k = 3; i < 16; i += 2) {
			key[i]     = p2[j];
			key[i + 1] = p1[k];
			j++;
			k--;
		}
		
		return new String(key);
	}
	
	//   Returns the first four characters of the input, padded with its first character if shorter.
	private static char[] GetCharArray(String input) {
		
		// The input must be non-empty, because padding reads its first character. For example,
		// "ab" gives "abaa".
		char[] result;
		int l = input.length();
		if (l < 4) {
			result = new char[4];
			char[] temp = input.toCharArray();
			int i = 0;
			for (i = 0; i < l; i++) {
				result[i] = temp[i];
			}
			for (i = l; i < 4; i++) {
				result[i] = temp[0];
			}
		} else {
			result = input.substring(0,4).toCharArray();
		}
		return result;
	}
	
	public static byte [] getBytes(String s) {
		
		// This parses hex pairs in either case, e.g. "0aFf" gives {0x0A, (byte)0xFF}. An odd
		// length or a non-hex character throws IllegalArgumentException.
		int stringLength = s.length();
		if ((stringLength & 0x1) != 0) {
			throw new IllegalArgumentException("GetBytes even number");
		}

		byte [] b = new byte [stringLength / 2];
		
		for (int i = 0, j= 0; i < stringLength; i += 2, j++) {
			int high = CharToNibble(s.charAt(i));
			int low  = CharToNibble(s.charAt(i + 1));
			b[j] = (byte)((high << 4) | low);
		}
		
		return b;
	}
	
	public static String toHexString(byte [] buffer) {
		
		StringBuffer sb = new StringBuffer(buffer.length * 2);
	    for (int i = 0; i < buffer.length; i++) {
	    	// Masking before the shift drops the sign extension of negative bytes, which would
	    	// otherwise give a negative index. The output is lowercase, two characters per byte.
	    	sb.append(_hexChar[( buffer[i] & 0xf0) >>> 4]) ;
	    	sb.append(_hexChar[  buffer[i] & 0x0f       ]) ;
	    }	    		
		return sb.toString();
	}
	
	private static int CharToNibble(char c) {
		
		if ('0' <= c && c <= '9') {
			return c - '0';
		}

		if ('a' <= c && c <= 'f') {
			return c - 'a' + 10;
		}

		if ('A' <= c && c <= 'F') {
			return c - 'A' + 10;
		}

		throw new IllegalArgumentException("Invalid character: " + c);
	}
}
