/*
 * Holds one download entry filled from a token array: remote filename, local filename, size, and
 * an MD5 only when a fourth token exists.
 */
package com.zalvovan.revolutionthm;

class DownloadFileRequest {
	public String filename;
	public String localFilename;
	public long fileSize;
	public String MD5;
	public boolean isFullpak = false;
	
	public void ReadFromTokens(String[] tokens) {
		filename = tokens[0];
		localFilename = tokens[1];
		fileSize = Long.parseLong(tokens[2]);
		if (tokens.length - 3 > 0)
			MD5 = tokens[3];
	}
}
