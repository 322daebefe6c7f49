/*
 * Checked exception that carries the failing file name and its download status, so a caller can
 * react to each file.
 */
package com.zalvovan.revolutionthm;

class DownloadException extends Exception
{
    public String fileName;
    public DownloadFileStatus.Status status;

    DownloadException(String fileName, DownloadFileStatus.Status status)
    {
        // The status is turned into text with toString(), so a null status throws
        // NullPointerException here.
        super("Exception occured while downloading: " + fileName + " / " + status.toString());
        this.status = status;
        this.fileName = fileName;
    }
}
