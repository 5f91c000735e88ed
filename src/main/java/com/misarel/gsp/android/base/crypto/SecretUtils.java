/*
 * Provides MD5 helpers and a symmetric scheme built on DesPKCS7Encrypter, keyed from the user
 * session key. The session key's 16-byte MD5 digest is split: the first 8 bytes are the key and
 * the last 8 bytes are the IV. encrypt puts the MD5 of the plaintext in front of it before
 * encrypting, and decrypt removes that prefix and checks it, so both ends must use this layout.
 * The Base64 wrappers return null whenever the inner call fails.
 */
package com.misarel.gsp.android.base.crypto;

import android.util.Base64;

import com.misarel.gsp.android.base.log.Logger;
import com.misarel.gsp.android.utils.DesPKCS7Encrypter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecretUtils {
    private static Logger logger = Logger.getLogger(SecretUtils.class.getName());
    /**
     * Returns the 16-byte MD5 digest of the input's UTF-8 bytes. A null input throws
     * NullPointerException, and a missing MD5 provider becomes a RuntimeException.
     */
    public static byte[] getMD5Byte(String input) {
        byte[] MD5Bytes = null;
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(input.getBytes("UTF-8"));
            byte[] result = md5.digest();
            MD5Bytes = result;
        } catch (NoSuchAlgorithmException e) {
            logger.e(e.getMessage(),e);
            throw new RuntimeException(e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            logger.e(e.getMessage(), e);
            MD5Bytes = md5.digest();
        }
        return MD5Bytes;
    }
    /**
     * Same digest as getMD5Byte, but over raw bytes, so no charset is involved.
     */
    public static byte[] getBytesMD5Byte(byte[] bytes) {
        byte[] MD5Bytes = null;
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(bytes);
            byte[] result = md5.digest();
            MD5Bytes = result;
        } catch (NoSuchAlgorithmException e) {
            logger.e(e.getMessage(),e);
            throw new RuntimeException(e.getMessage(), e);
        }
        return MD5Bytes;
    }


    /**
     * Returns the digest as 32 lowercase hex characters.
     */
    public static String getMD5Str(String input) {
        byte[] MD5Bytes = null;
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(input.getBytes("UTF-8"));
            byte[] result = md5.digest();
            MD5Bytes = result;
        } catch (NoSuchAlgorithmException e) {
            logger.e(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            logger.e(e.getMessage(), e);
            MD5Bytes = md5.digest();
        }
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < MD5Bytes.length; i++) {
            int val = ((int) MD5Bytes[i]) & 0xff;
            // Pads single-digit bytes with a zero: 0x0a becomes "0a", not "a", which keeps the
            // length fixed at 32.
            if (Integer.toHexString(val).length() == 1)
                hexValue.append("0").append(Integer.toHexString(val));
            else
                hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }
    public static void outputByte(byte[] bytes,String desc){
        String outputStr = "";
        for(int i = 0 ;i<bytes.length;i++){
            outputStr +=" "+bytes[i];
        }
    }
    /**
     * Reverses encrypt: derives the key and IV from the session key, decrypts, then checks the
     * leading 16-byte MD5 against the MD5 of the remaining bytes. Returns only the payload after
     * the prefix, or null on a mismatch or any exception.
     */
    public static byte[] decrypt(String userSessionKey, byte[] input) {
        byte[] row = new byte[0];
        byte[] key = getMD5Byte(userSessionKey);
        outputByte(key, "key");
        byte[] keyBytes = new byte[8];
        // Bytes 0–7 of the session-key digest form the key and bytes 8–15 form the IV, matching
        // encrypt.
        System.arraycopy(key, 0, keyBytes, 0, 8);
        byte[] ivBytes = new byte[8];
        System.arraycopy(key, 8, ivBytes, 0, 8);
        outputByte(keyBytes,"keyBytes");
        outputByte(ivBytes,"ivBytes");
        boolean isSuccess = false;
        try {
            DesPKCS7Encrypter encrypter = new DesPKCS7Encrypter(keyBytes, ivBytes);
            outputByte(input,"data");
            ByteArrayInputStream bis = new ByteArrayInputStream(input);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            encrypter.decrypt(bis, bos);
            row = bos.toByteArray();
            outputByte(row,"xdata");
            byte[] res_Data_md5 = new byte[16];
            // A decrypted block shorter than 16 bytes makes these copies throw. The catch below
            // turns that into a null result.
            System.arraycopy(row, 0, res_Data_md5, 0, 16);
            outputByte(res_Data_md5,"res_Data_md5");
            byte[] res_Data = new byte[row.length-16];
            System.arraycopy(row, 16, res_Data, 0, row.length-16);
            outputByte(res_Data,"res_Data");
            byte[] data_key = getBytesMD5Byte(res_Data);
            outputByte(data_key,"data_key");
            // For example, a 36-byte plaintext is split into a 16-byte checksum and a 20-byte
            // payload. The MD5 of those 20 bytes must equal the checksum.
            if (!MessageDigest.isEqual(res_Data_md5, data_key)) {
                return null;
            }
            isSuccess =  true;
            return res_Data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isSuccess) {
        } else {
            return null;
        }
        return null;
    }

    public static String decryptb64(String userSessionKey, byte[] input) {
        // Invalid Base64 input makes Android's Base64.decode throw IllegalArgumentException, which
        // is not caught here.
        byte[] row = decrypt(userSessionKey, Base64.decode(input, Base64.DEFAULT));
        // The bytes are decoded with the platform default charset.
        return row == null ? null : new String(row);
    }

    public static byte[] encrypt(String userSessionKey, byte[] input) {
        byte[] row = new byte[0];
        byte[] key = getMD5Byte(userSessionKey);
        outputByte(key,"key");
        byte[] res_Data_md5 = getBytesMD5Byte(input);
        outputByte(res_Data_md5,"res_Data_md5");

        // For example, a 20-byte input gives a 36-byte block before encryption: 16 bytes of MD5
        // followed by the input.
        byte[] data = new byte[res_Data_md5.length+input.length];

        System.arraycopy(res_Data_md5,0,data,0,16);
        System.arraycopy(input,0,data,16,input.length);
        outputByte(data,"Data_L");

        byte[] keyBytes = new byte[8];
        System.arraycopy(key, 0, keyBytes, 0, 8);
        byte[] ivBytes = new byte[8];
        System.arraycopy(key, 8, ivBytes, 0, 8);
        outputByte(keyBytes,"keyBytes");
        outputByte(ivBytes,"ivBytes");

        try {
            DesPKCS7Encrypter encrypter = new DesPKCS7Encrypter(keyBytes,ivBytes);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            encrypter.encrypt(bis, bos);
            outputByte(bos.toByteArray(),"des_res");
            row = bos.toByteArray();
            return row;
        } catch (Exception e) {
            // Any encryption failure is printed, and the method returns null.
            e.printStackTrace();
        }
        return null;
    }


    public static String encryptb64(String userSessionKey, byte[] input) {
        byte[] row = encrypt(userSessionKey, input);
        // Base64.DEFAULT wraps lines and adds a trailing newline, so the output can contain line
        // breaks.
        return row == null ? null : Base64.encodeToString(row, Base64.DEFAULT);
    }

}
