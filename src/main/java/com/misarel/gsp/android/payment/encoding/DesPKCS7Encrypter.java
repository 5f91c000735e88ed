package com.misarel.gsp.android.payment.encoding;

import android.util.Log;

import com.google.common.io.ByteStreams;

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

/**
 * Runs DES/CBC with no cipher padding and adds and strips a PKCS7-style pad by hand. Each instance
 * reuses its two Cipher objects, so its calls must not overlap.
 */
public class DesPKCS7Encrypter {

	Cipher ecipher;

	Cipher dcipher;

	DesPKCS7Encrypter(DESKeySpec keyspec, IvParameterSpec iv) throws Exception {
		Init(keyspec, iv);
	}

	/**
	 * DESKeySpec needs at least 8 key bytes, and CBC init rejects an IV that is not 8 bytes long.
	 */
	DesPKCS7Encrypter(byte[] KeyDES, byte[] IVDES) throws Exception {
		Init(KeyDES, IVDES);
	}

	private void Init(SecretKey key, IvParameterSpec iv) throws Exception {
		try {
			ecipher = Cipher.getInstance("DES/CBC/NoPadding");
			dcipher = Cipher.getInstance("DES/CBC/NoPadding");

			// CBC requires an initialization vector
			ecipher.init(Cipher.ENCRYPT_MODE, key, iv);
			dcipher.init(Cipher.DECRYPT_MODE, key, iv);
		} catch (Exception e) {
			throw e;
		}
	}

	private void Init(DESKeySpec key, IvParameterSpec iv) throws Exception {
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey secretKey = keyFactory.generateSecret(key);
		Init(secretKey, iv);
	}

	private void Init(byte[] KeyDES, byte[] IVDES) throws Exception {
		DESKeySpec DESkeySpec = new DESKeySpec(KeyDES);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey secretKey = keyFactory.generateSecret(DESkeySpec);
		IvParameterSpec iv = new IvParameterSpec(IVDES);
		Init(secretKey, iv);
	}

	/**
	 * Consumes in and closes out when done.
	 */
	public void decrypt(InputStream in, OutputStream out) throws IOException {
		try {
			// Bytes read from in will be decrypted
			PushbackInputStream cipherIn = new PushbackInputStream(new CipherInputStream(in, dcipher));

			// Read in the decrypted bytes and write the cleartext to out
			int numRead = 0;
			int next;
			byte[] buf = new byte[dcipher.getBlockSize()];
			while ((numRead = cipherIn.read(buf)) >= 0) {
				// Look one byte ahead: available() is zero between the cipher stream's chunks
				if ((next = cipherIn.read()) >= 0) {
					cipherIn.unread(next);
					out.write(buf, 0, numRead);
				} else {
					// Check Padding
					byte padLength = buf[buf.length - 1];
					int i = buf.length - padLength;
					while (i >= 0 && i < buf.length) {
						if (buf[i] != padLength)
							break;
						i++;
					}
					if (i == buf.length)
						out.write(buf, 0, buf.length - padLength);
					else
						out.write(buf);
				}
			}
			out.close();
		} catch (IOException e) {
			Log.e("Exception e in encrypt=", e.toString());
			System.out.println("Exception e in decrypt=" + e);
			throw e;
		}
	}

	/**
	 * Output is always a whole number of blocks. 13 input bytes give one full block plus 5 bytes
	 * followed by three 0x03 bytes, and 16 bytes gain an extra block of eight 0x08. Closing out
	 * finishes the cipher and also closes the caller's stream.
	 */
	public void encrypt(InputStream in, OutputStream out) throws IOException {
		boolean finish = false;
		
		try {
			// Bytes written to out will be encrypted
			out = new CipherOutputStream(out, ecipher);

			// Read in the cleartext bytes and write to out to encrypt
			int numRead = 0;
			byte[] buf = new byte[ecipher.getBlockSize()];
			while (!finish) {
				numRead = in.read(buf);
				// A short read is not the end of the data: fill the block first
				if (numRead > 0)
					numRead += ByteStreams.read(in, buf, numRead, buf.length - numRead);
				if (numRead == -1 || numRead < buf.length) {
					finish = true;
					if (numRead == -1 )
						numRead = 0;
					byte padLength = (byte)(buf.length - numRead);
					for (int i = numRead; i < buf.length; i++)
						buf[i] = padLength;
				}
				out.write(buf);
			}
			out.close();
		} catch (IOException e) {
			Log.e("Exception e in encrypt=", e.toString());
			System.out.println("Exception e in encrypt=" + e);
			throw e;
		}
	}
}
