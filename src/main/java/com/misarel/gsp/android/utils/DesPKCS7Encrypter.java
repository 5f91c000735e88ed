/*
 * Encrypts and decrypts streams with DES in CBC mode, where the cipher itself does no padding and
 * the stream methods add and strip PKCS7 padding by hand. Each instance holds one encrypting and
 * one decrypting cipher, initialised once with the same key and IV and reused by every call. Both
 * stream methods work one cipher block (8 bytes for DES) at a time and close the output stream
 * they are given.
 */
package com.misarel.gsp.android.utils;

import com.google.common.io.ByteStreams;
import com.misarel.gsp.android.base.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesPKCS7Encrypter {
	private static Logger logger = Logger.getLogger(DesPKCS7Encrypter.class.getName());

	Cipher ecipher;
	Cipher dcipher;

	/**
	 * DESKeySpec keeps only the first 8 key bytes and throws if fewer are given. For CBC the IV
	 * must be 8 bytes, or cipher init throws.
	 */
	DesPKCS7Encrypter(DESKeySpec keySpec, IvParameterSpec iv) throws Exception {
			Init(keySpec, iv);
	}
	
	public DesPKCS7Encrypter(byte[] desKey, byte[] iv) throws Exception {
		Init(desKey, iv);
	}
	    
	private void Init(SecretKey key, IvParameterSpec iv) throws Exception{
			// DES algorithm
			try{
			ecipher = Cipher.getInstance("DES/CBC/NoPadding");
			dcipher = Cipher.getInstance("DES/CBC/NoPadding");
			ecipher.init(Cipher.ENCRYPT_MODE, key, iv);
			dcipher.init(Cipher.DECRYPT_MODE, key, iv);
			}catch(Exception e)
			{
				throw e;
			}
	}

	
	private void Init(DESKeySpec keySpec, IvParameterSpec iv) throws Exception {
		
		SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret( keySpec );
		Init(key, iv);
	}
	
	private void Init(byte[] desKey, byte[] iv) throws Exception {
		DESKeySpec keySpec = new DESKeySpec(desKey);
		SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret( keySpec );
		
		Init(key, new IvParameterSpec(iv));
	}
	
	/**
	 * A one-byte lookahead finds the final block, and padding is checked only there. Blocks before
	 * the last are written whole. If the padding check fails, the last block is also written
	 * whole, so a bad or absent pad is kept rather than rejected.
	 */
	public void decrypt(InputStream input, OutputStream output) throws IOException {

		try {
			PushbackInputStream cipherIn = new PushbackInputStream(new CipherInputStream(input, dcipher));
			byte[] buf = new byte[dcipher.getBlockSize()];
			int bytes;
			int next;
			while ((bytes = cipherIn.read(buf)) >= 0) {
				// look one byte ahead: available() is zero between the cipher stream's chunks
				if ((next = cipherIn.read()) >= 0) {
					cipherIn.unread(next);
					output.write(buf, 0, bytes);
					continue;
				}
				// last block: strip PKCS7 padding if it is valid
				int count = buf[buf.length - 1];
				for (bytes = buf.length - count; 
						bytes >= 0 && bytes < buf.length && buf[bytes] == count; 
						bytes++)
					;

				if (bytes == buf.length) {
					output.write(buf, 0, buf.length - count);
				} else {
					output.write(buf);
				}
			}
			output.close();
		} catch (java.io.IOException e) {
			logger.e("Exception e in encrypt=", e); 
			System.out.println("Exception e in decrypt=" + e); 
			throw e;
		}
	}

	/**
	 * Padding example: 13 input bytes give one full block, then 5 bytes plus three 0x03. Input
	 * whose length is a multiple of 8 ends on a read of -1, which adds a whole block of 0x08.
	 * Closing the CipherOutputStream finishes the cipher and closes the caller's stream.
	 */
	public void encrypt(InputStream input, OutputStream output) throws IOException {

		try {
			output = new CipherOutputStream(output, ecipher);
			byte[] buf = new byte[ecipher.getBlockSize()];
			boolean lastBuf = false;
			while(!lastBuf)
			{
				int bytes = input.read(buf);
				// a short read is not the end of the data: fill the block first
				if (bytes > 0)
					bytes += ByteStreams.read(input, buf, bytes, buf.length - bytes);
				if (bytes == -1 || bytes< buf.length) {
					lastBuf = true;
					if (bytes == -1)
						bytes = 0;
					// PKCS7 padding
					byte count = (byte) (buf.length - bytes);
					for (; bytes < buf.length; bytes++)
						buf[bytes] = count;
				}
				output.write(buf);
			}
			output.close();
		} catch (java.io.IOException e) {
			logger.e("Exception e in encrypt=", e); 
			System.out.println("Exception e in encrypt=" +e); 
			throw e;
		}
	}
}
