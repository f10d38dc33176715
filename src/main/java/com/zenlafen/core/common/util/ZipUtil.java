package com.zenlafen.core.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil
{
    /**
     * Zips the contents of dir into zip. Entry names start with dir's own name, unless that name is stripFolder:
     * zip(exploded, war, "exploded") gives WEB-INF/... and index.html at the root.
     */
    public static void zip(File dir, File zip, String stripFolder) throws IOException
    {
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        try
        {
            addEntries(zos, dir, dir.getName().equals(stripFolder) ? "" : dir.getName() + "/");
        }
        finally
        {
            zos.close();
        }
    }

    private static void addEntries(ZipOutputStream zos, File dir, String prefix) throws IOException
    {
        for (File child : dir.listFiles())
        {
            String name = prefix + child.getName();
            if (child.isDirectory())
            {
                zos.putNextEntry(new ZipEntry(name + "/"));
                addEntries(zos, child, name + "/");
                continue;
            }
            zos.putNextEntry(new ZipEntry(name));
            FileInputStream fis = new FileInputStream(child);
            try
            {
                fis.transferTo(zos);
            }
            finally
            {
                fis.close();
            }
        }
    }

    /**
     * Unzips zip into dir, dropping the first stripComponents folders of each entry's path;
     * entries that have no more than that are skipped.
     */
    public static void unzip(File zip, File dir, int stripComponents) throws IOException
    {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
        try
        {
            for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
            {
                String[] parts = entry.getName().split("/", stripComponents + 1);
                if (parts.length <= stripComponents || parts[stripComponents].length() == 0)
                    continue;
                File target = new File(dir, parts[stripComponents]);
                if (entry.isDirectory())
                {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(target);
                zis.transferTo(os);
                os.close();
            }
        }
        finally
        {
            zis.close();
        }
    }

    /**
     * The bytes of the first entry whose file name, at any depth, is name; null when there is none.
     */
    public static byte[] extractFile(File zip, String name) throws IOException
    {
        ZipFile zipFile = new ZipFile(zip);
        try
        {
            for (ZipEntry entry : Collections.list(zipFile.entries()))
            {
                String entryName = entry.getName();
                if (!entry.isDirectory() && entryName.substring(entryName.lastIndexOf('/') + 1).equals(name))
                    return zipFile.getInputStream(entry).readAllBytes();
            }
            return null;
        }
        finally
        {
            zipFile.close();
        }
    }
}
