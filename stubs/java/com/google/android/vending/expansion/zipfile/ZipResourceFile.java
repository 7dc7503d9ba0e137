package com.google.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the expansion downloader library's zip reader, over java.util.zip: the entries of
 * one zip file with their stored CRC and lengths, and each entry's uncompressed contents.
 */
public class ZipResourceFile {

    public static final class ZipEntryRO {
        private final String mZipFileName;
        public final String mFileName;
        public final long mCRC32;
        public final long mCompressedLength;
        public final long mUncompressedLength;

        ZipEntryRO(String zipFileName, ZipEntry entry) {
            mZipFileName = zipFileName;
            mFileName = entry.getName();
            mCRC32 = entry.getCrc();
            mCompressedLength = entry.getCompressedSize();
            mUncompressedLength = entry.getSize();
        }

        public String getZipFileName() {
            return mZipFileName;
        }
    }

    private final ZipFile mZipFile;
    private final ZipEntryRO[] mEntries;

    public ZipResourceFile(String zipFileName) throws IOException {
        mZipFile = new ZipFile(zipFileName);
        ArrayList<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
        Enumeration<? extends ZipEntry> zipEntries = mZipFile.entries();
        while (zipEntries.hasMoreElements()) {
            entries.add(new ZipEntryRO(zipFileName, zipEntries.nextElement()));
        }
        mEntries = entries.toArray(new ZipEntryRO[entries.size()]);
    }

    public ZipEntryRO[] getAllEntries() {
        return mEntries;
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = mZipFile.getEntry(assetPath);
        return entry == null ? null : mZipFile.getInputStream(entry);
    }
}
