package com.syrerio.dsm.ServerConfig;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES encryption of the server's passwords: a key is made from a shaker string, and data is
 * encrypted in place with that key and a chain value, its length kept.
 */
public class DsmDesCipher
{
    /** Mode of cipherData that encrypts; any other decrypts. */
    public static final int ENCRYPT = 1;

    /**
     * Makes an 8-byte key from the input: the last block of the input encrypted in chain with its
     * own first 8 bytes as the key.
     * @return 0, or -1 when the input is shorter than 8 bytes or can't be encrypted
     */
    public int encryptKey(byte[] in, byte[] key8)
    {
        if (in.length < 8)
            return -1;
        try
        {
            Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
            // The first 8 bytes of the input are both the key and the first plaintext block; the
            // chain starts at zero.
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(in, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
            // NoPadding needs whole blocks, so the tail is dropped: 20 bytes encrypt 16, and
            // encrypted bytes 8 to 15 become the key.
            byte[] out = des.doFinal(in, 0, in.length - in.length % 8);
            System.arraycopy(out, out.length - 8, key8, 0, 8);
            return 0;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /** The big-endian int of the four bytes at an offset. */
    public static int getFour(byte[] b, int offset)
    {
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16) | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    private static byte[] toBytes(int[] pair)
    {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++)
            b[i] = (byte) (pair[i / 4] >>> (24 - 8 * (i % 4)));
        return b;
    }

    /**
     * Encrypts (mode ENCRYPT) or decrypts the first len bytes of buf in place, in 8-bit cipher
     * feedback with the chain value as the start, so the length is kept.
     * @return 0, or -1 when the cipher fails
     */
    public int cipherData(int mode, int[] key, int[] chain, byte[] buf, int len)
    {
        try
        {
            Cipher des = Cipher.getInstance("DES/CFB8/NoPadding");
            des.init(mode == ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(toBytes(key), "DES"), new IvParameterSpec(toBytes(chain)));
            // Input and output share buf; CFB8 without padding gives back exactly len bytes. A len
            // past buf throws and returns -1.
            des.doFinal(buf, 0, len, buf, 0);
            return 0;
        }
        catch (Exception e)
        {
            return -1;
        }
    }
}
