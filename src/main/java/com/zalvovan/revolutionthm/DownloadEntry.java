/*
 * Holds one downloadable file's name, URL, byte size and optional hash, read from an attribute row
 * in that fixed order.
 */
package com.zalvovan.revolutionthm;

class DownloadEntry
{
    public String name;
    public String url;
    public long size;
    public String hash;

    public void parse(String[] attributeList)
    {
        this.name = attributeList[0];
        this.url = attributeList[1];
        // A size that is not a valid long throws NumberFormatException, and hash stays null when a
        // row has only three fields.
        this.size = Long.parseLong(attributeList[2]);
        if (attributeList.length > 3)
        {
            this.hash = attributeList[3];
        }
    }
}
