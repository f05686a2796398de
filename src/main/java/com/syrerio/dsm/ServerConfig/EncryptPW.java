package com.syrerio.dsm.ServerConfig;

import java.util.Locale;

/**
 * Utility class used to encrypt a password like what would happen
 * if the password was set in a dsm.opt file using the proper 
 * encryption algorithm.
 */
public abstract class EncryptPW {

	/**
	 *   Key type array.
	 */
	private static final int DEFAULT_KEY[] = {0x00000000, 0x00000000};
	
	/**
	 *   Registry name string.
	 */
	private static final String REGISTRY_NAME = "&A1B2C3D4E5F&";

	/**
	 *   Encrypt the password passed in.
	 *   @param admin The administrator ID to use for the encryption.
	 *   @param password The password to encrypt.
	 *   @return The encrypted password as a string
	 **/
	public static String encrypt(String admin, String password) {
		
		//   Create the string to store the results in.
		String encryptedPw = "";
		//   Get the 'lucky' string that we use for the shaker.
		String reverse = REGISTRY_NAME;
		//   Create the DesCipher object we need to encrypt with.
		DsmDesCipher cipher = new DsmDesCipher();
		//   Create the chain array needed for the cipher to work.
		int[] chain = { 0x55555555, 0x55555555 };
		//   create the return code to temporarily store the results.
		int rc = 0;

		//   Ensure that the admin id parm was set.
		if (admin != null && admin.trim().length() > 0) {
			//   Create the key for this admin id.
			int[] key = CreateKey(reverse, admin.trim().toUpperCase(Locale.ENGLISH));

			//   Get the bytes we need to encrypt.
			byte[] setBuffer = password.getBytes();
			//   Start the encryption process.
			rc = cipher.cipherData(DsmDesCipher.ENCRYPT, 
					key, 
					chain, 
					setBuffer, 
					setBuffer.length);

			// The key depends on the trimmed, upper-cased admin, so "Admin " and "ADMIN" encrypt
			// alike. Callers get "" both for a missing admin and for a nonzero rc.
			if (rc == 0) {
				//   Convert the encrypted bytes to hex digits.
				encryptedPw = DsmFileUtils.toHexString(setBuffer);
			}
		}
		/**
		 *   Return what we have.  If the encryption worked, this will be the 
		 *   encrypted password, and if the admin was not set or the encryption
		 *   did not work, then this is a zero length string.
		 */
		return encryptedPw;

	}

	/**
	 *   Create the key array used for the encryption.  This is only
	 *   used internally within this class.
	 *   @param part1 The lucky string.
	 *   @param admin The administrator's id.
	 *   @return The int array needed to encrypt the password.
	 */
	private static int[] CreateKey(String part1, String admin) {
		
		//   Create the shaker string needed for this admin id.
		String shaker = DsmFileUtils.getShaker(part1, admin);
		//   Get the bytes for the shaker.
		byte[] pwd = shaker.getBytes();
		//   Create a byte array needed for the key.
		byte[] byteKey = new byte[8];

		//   Create the DsmDesCipher object to use for the encryption process.
		DsmDesCipher cipherObj = new DsmDesCipher();

		// On failure the shared DEFAULT_KEY array itself is returned, so callers must not modify
		// the key.
		int[] key = new int[2];
		//   Now we are ready to encrypt the shaker to get the key.
		if (cipherObj.encryptKey(pwd, byteKey) == 0) {
			//   Get the 2 int values for the int array we are passing back.
			key[0] = DsmDesCipher.getFour(byteKey, 0);
			// The eight bytes of byteKey become two ints, from bytes 0-3 and 4-7.
			key[1] = DsmDesCipher.getFour(byteKey, 4);
		} else {
			//   We can't encrypt with the shaker, just use the default key.
			key = DEFAULT_KEY;
		}
		//   return the key array.
		return key;

	}

}
