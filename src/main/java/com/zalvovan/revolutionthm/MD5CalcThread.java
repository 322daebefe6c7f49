/*
 * Computes a file's MD5 on a worker thread and compares it, ignoring case, with an expected hash.
 * The caller passes names and the expected hash to the constructor and starts the thread. After it
 * ends, the caller reads isMatched, MD5 or lastException; run hashes only localFilename, not
 * filename.
 */
package com.zalvovan.revolutionthm;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Formatter;

class MD5CalcThread extends Thread {
	public String filename = "";
	public String localFilename = "";
	public String originalMD5;
	public String MD5 = null;
	public Exception lastException = null;
	public MD5CalcThread(String filename, String localFilename, String originalMD5) {
		this.filename = filename;
		this.localFilename = localFilename;
		this.originalMD5 = originalMD5;
	}
	public boolean isMD5Matched = false;
	byte[] md5Buffer = new byte[8192];
	private String byteArray2Hex(final byte[] hash) {
	    Formatter formatter = new Formatter();
	    for (byte b : hash) {
	        // Two uppercase hex digits per byte: byte 0x0A becomes "0A", so a 16-byte digest gives
	        // 32 characters.
	        formatter.format("%02X", b);
	    }
	    String resultData = formatter.toString();
	    formatter.close();

	    return resultData;
	}

	public byte[] createChecksum(String filename) throws Exception {
	       InputStream fis =  new FileInputStream(filename);

	       MessageDigest complete = MessageDigest.getInstance("MD5");
	       int numRead;

	       // read returns -1 at end of file, and zero-length reads are skipped.
	       do {
	        numRead = fis.read(md5Buffer);
	        if (numRead > 0) {
	          complete.update(md5Buffer, 0, numRead);
	        }
	       } while (numRead != -1);

	       fis.close();
	       return complete.digest();
	 }
	public boolean isMatched() {
		return this.isMD5Matched;
	}
	public void run() { 
		try {
			byte[] b = createChecksum(localFilename);
			MD5 = byteArray2Hex(b);
			if (MD5 != null) {
				// A null originalMD5 throws here and is caught below, so isMD5Matched stays false
				// and lastException is set.
				this.isMD5Matched = originalMD5.equalsIgnoreCase(MD5); 
			}
		} catch (Exception e) {
			lastException = e;
		}
	} 
}
