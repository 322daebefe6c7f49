/*
 * Holds a download state. IsError returns true for each Error-prefixed value and false for
 * NotStarted, Downloading, DownloadComplete and Complete.
 */
package com.zalvovan.revolutionthm;

class DownloadFileStatus {
    public enum Status {
        NotStarted,
        Downloading,
        DownloadComplete,
        Complete,
        ErrorCancelled,
        ErrorDiskFull,
        ErrorNetworkError,
        ErrorNotFound,
        ErrorMD5Mismatch,
        ErrorUnknown;

        public boolean IsError() {
            if (ErrorCancelled == this) return true;
            if (ErrorDiskFull == this) return true;
            if (ErrorNetworkError == this) return true;
            if (ErrorNotFound == this) return true;
            if (ErrorMD5Mismatch == this) return true;
            if (ErrorUnknown == this) return true;
            return false;
        }
    }

    public Status status;
}
