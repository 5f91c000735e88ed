/*
 * Encrypts and decrypts byte data with a key string. encrypt puts the data's 16-byte MD5 in front
 * of it and runs the result through DesPKCS7Encrypter, using a key and an IV both taken from the
 * MD5 of the key string. decrypt does the reverse and returns the payload only when its digest
 * matches that prefix. The b64 variants wrap both with Android Base64, and failures are logged and
 * give null.
 */
package com.misarel.gsp.android.utils;

import com.misarel.gsp.android.base.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecretUtils {

	/**
	 * Returns null when decryption throws or the digest check fails; if the decrypted output is
	 * shorter than 16 bytes, arraycopy throws, which is caught here and also gives null.
	 */
	public static byte[] decrypt(String strkey, byte[] data) {

		logger.d("decrypt start");

		byte[] key = getMD5Byte(strkey);

		logger.d("data.length = " + data.length);
		

		// first half of the key's MD5 is the DES key, second half the IV
		byte[] keyBytes = new byte[8];
		System.arraycopy(key, 0, keyBytes, 0, 8);

		byte[] ivBytes = new byte[8];
		System.arraycopy(key, 8, ivBytes, 0, 8);
		
		boolean res = true;
	    try {  
	    	DesPKCS7Encrypter encrypter = new DesPKCS7Encrypter(keyBytes,ivBytes);
	 
	        outputByte(data,"data");

            ByteArrayInputStream is = new ByteArrayInputStream(data);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            encrypter.decrypt(is, os);
            
            byte[] xdata = os.toByteArray();
            outputByte(xdata,"xdata");

	    	// decrypted data starts with a 16 byte MD5, followed by the payload
	    	byte[] res_Data_md5 = new byte[16];
            System.arraycopy(xdata, 0, res_Data_md5, 0, 16);
    		outputByte(res_Data_md5,"res_Data_md5");
    		
    		logger.d("res_Data_md5 len = " + res_Data_md5.length);
    		
    		
    		byte[] res_Data = new byte[xdata.length-16];
            System.arraycopy(xdata, 16, res_Data, 0, xdata.length-16);
    		outputByte(res_Data,"res_Data");
    		logger.d("res_Data len = " + res_Data.length);

    		
    		byte[] res_Data_key = getBytesMD5Byte(res_Data);
    		outputByte(res_Data_key,"data_key");
    		// Compares the stored and recomputed digests byte by byte; different lengths give
    		// false.
    		res = MessageDigest.isEqual(res_Data_md5, res_Data_key);
    	    
			if(res){ 				
				return  res_Data;    	
			}else{
				return null;
			}
	    }  
	    catch (Exception e) {
			logger.e("SecretUtils ",e);
			e.printStackTrace();
		}
	    return null;
	}

	/**
	 * str_b64 holds Base64 text as bytes. Malformed Base64 makes decode throw
	 * IllegalArgumentException to the caller, and the plaintext is turned into a String with the
	 * platform default charset.
	 */
	public static String decryptb64(String strkey, byte[] str_b64){

		
		logger.d("decryptb64 data.length" + str_b64.length);


		byte[] data = android.util.Base64.decode(str_b64, android.util.Base64.DEFAULT);
		logger.d("decryptb64 str_b64 length = " + data.length);

		data = decrypt(strkey, data);
		
		if(data == null){
			return null;
		}else{
			return new String(data);
		}
	}
	
	/**
	 * Returns null if encryption throws. Example: 10 bytes of input become 26 bytes (16 of digest
	 * plus 10 of data) before encryption.
	 */
	public static byte[] encrypt(String strkey, byte[] str_a) {
		
		logger.d("encrypt start");
		
		byte[] res_byte = null;
		
		byte[] key = getMD5Byte(strkey);
		logger.d("key len = " + key.length);
		
		logger.d("res_Data len = " + str_a.length);	
		
		byte[] res_Data_md5 = getBytesMD5Byte(str_a);
		outputByte(res_Data_md5,"res_Data_md5");
	
		// plaintext is prefixed with its own MD5 before encryption
		byte[] Data_L = new byte[res_Data_md5.length+str_a.length];
                
        // A fixed 16 is correct here because an MD5 digest is always 16 bytes long.
        System.arraycopy(res_Data_md5, 0, Data_L, 0, 16);
        System.arraycopy(str_a, 0, Data_L, 16, str_a.length);

		outputByte(Data_L,"Data_L");

		byte[] keyBytes = new byte[8];
		System.arraycopy(key, 0, keyBytes, 0, 8);

		byte[] ivBytes = new byte[8];
		System.arraycopy(key, 8, ivBytes, 0, 8);		
		
		logger.d("keyBytes len = " + keyBytes.length);
		logger.d("ivBytes len = " + ivBytes.length);

	    try {  
	    	DesPKCS7Encrypter encrypter = new DesPKCS7Encrypter(keyBytes,ivBytes);

            ByteArrayInputStream is = new ByteArrayInputStream(Data_L);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            encrypter.encrypt(is, os);
            
            byte[] des_res = os.toByteArray();

            outputByte(des_res,"des_res");
	        
			// Same bytes as des_res, taken again from the same stream.
			res_byte = os.toByteArray();		
			
	    }
	    catch (Exception e) {
			logger.e("SecretUtils ",e);
			e.printStackTrace();
		}
	    
		return res_byte;
	}
	

	/**
	 * DEFAULT mode wraps long output across lines, and decryptb64 accepts that form.
	 */
	public static String encryptb64(String strkey, byte[] str_a){
		byte[] data = encrypt(strkey, str_a);
		
		if(data == null){
			return null;
		}

		return android.util.Base64.encodeToString(data, android.util.Base64.DEFAULT);
	}
	
	
	private static Logger logger = Logger.getLogger(SecretUtils.class.getName()); 
	
	/**
	 * Gives the MD5 of the UTF-8 bytes as 32 lowercase hex characters, with each byte padded to
	 * two; for example byte 0x0a gives "0a". The process exits if MD5 is unavailable.
	 */
	private static String getMD5Str(String str) {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(str.getBytes("UTF-8"));
			
		} catch (NoSuchAlgorithmException e) {
			logger.e("NoSuchAlgorithmException",e);
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
		}   catch (UnsupportedEncodingException e) {
			logger.e("UnsupportedEncodingException",e);
			e.printStackTrace();
		}
		
		byte[] byteArray = messageDigest.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
				md5StrBuff.append("0").append(
						Integer.toHexString(0xFF & byteArray[i]));
			} else {
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
			}
		}
		return md5StrBuff.toString();
	}
	
	
	/**
	 * Raw 16-byte MD5 of the UTF-8 bytes of str, whose two halves become the key and IV.
	 */
	private static byte[] getMD5Byte(String str) {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(str.getBytes("UTF-8"));
			
		} catch (NoSuchAlgorithmException e) {
			logger.e("NoSuchAlgorithmException",e);
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
		}   catch (UnsupportedEncodingException e) {
			logger.e("UnsupportedEncodingException",e);
			e.printStackTrace();
		}
		
		return messageDigest.digest();
	}

	
	public static void outputByte(byte[] data,String name){
		// only the length: the bytes may be a secret or its plaintext
		logger.d(name + " len = " + data.length);
	}
	
	/**
	 * Raw 16-byte MD5 of the data itself, used for the integrity prefix.
	 */
	private static byte[] getBytesMD5Byte(byte[] data) {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(data);
			
		} catch (NoSuchAlgorithmException e) {
			logger.e("NoSuchAlgorithmException",e);
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
		} 

		
		byte[] byteArray = messageDigest.digest();
		
		return byteArray;
	}
}
