/*
 * Hashes a file with MD5 on its own thread and compares the result, ignoring case, with an
 * expected hex string. The caller passes the path and the expected digest to the constructor,
 * starts the thread, waits for it, and then reads matched, actualMd5 or error. Any failure while
 * hashing is stored in error instead of leaving run, and matched then stays false.
 */
package com.zalvovan.revolutionthm;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Formatter;

class Md5Verifier extends Thread
{
    public String fileName = "";
    public String filePath = "";
    public String expectedMd5 = null;
    public String actualMd5 = null;
    public Exception error = null;
    public boolean matched = false;

    public boolean isMatched()
    {
        return this.matched;
    }

    /**
     * computeMd5 reuses this one buffer, so a single instance must not hash two files at the same
     * time.
     */
    byte[] buffer = new byte[8192];

    public Md5Verifier(String pFileName, String pFilePath, String pMd5)
    {
        this.fileName = pFileName;
        this.filePath = pFilePath;
        this.expectedMd5 = pMd5;
    }
    @Override
    public void run()
    {
        try
        {
            this.actualMd5 = this.toHex(computeMd5(filePath));
            if(actualMd5 != null)
            {
                // If expectedMd5 is null, the exception raised here is stored in error and matched
                // stays false.
                this.matched = this.expectedMd5.equalsIgnoreCase(actualMd5);
            }
        }
        catch(Exception e)
        {
            error = e;
        }
    }

    private String toHex(byte[] input)
    {
        Formatter f = new Formatter();
        for (byte c : input)
        {
            // Each byte becomes two uppercase hex digits, so a 16-byte MD5 gives 32 characters;
            // for example, the byte -1 prints as FF.
            f.format("%02X", c);
        }
        String md5 = f.toString();
        f.close();
        return md5;
    }

    public byte[] computeMd5(String filePath)
    {
        try
        {
            InputStream in = new FileInputStream(filePath);

            MessageDigest md = MessageDigest.getInstance("MD5");
            while (true)
            {
                // read returns -1 at end of file, which is the only exit from the loop; a zero
                // count is skipped without updating the digest.
                int r = in.read(buffer);
                if (r > 0)
                {
                    md.update(buffer, 0, r);
                }
                if (r == -1)
                {
                    break;
                }
            }
            in.close();

            return md.digest();
        }
        catch (Throwable t)
        {
            // Any failure, including a missing file or an unavailable algorithm, leaves as an
            // unchecked throw and ends up in run's catch as error.
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
