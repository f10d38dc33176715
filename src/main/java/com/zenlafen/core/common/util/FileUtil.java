/*
 * Static helpers that read a file as text, copy files and folder trees, and delete a folder's
 * contents with or without the folder itself. The copy and delete walks recurse through
 * subfolders. copyFolder passes its exclusion list down on each call, so a skipped name is skipped
 * at every depth, not only at the top.
 */
package com.zenlafen.core.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil
{
    public static String readStringFromFile(File file) throws IOException
    {
        // Bytes are decoded with the platform's default charset, since no charset is given to the
        // String constructor.
        InputStream is = new FileInputStream(file);
        try
        {
            return new String(is.readAllBytes());
        }
        finally
        {
            is.close();
        }
    }

    public static void deleteDirectory(File dir)
    {
        deleteDirectory(dir, true);
    }

    /**
     * Deletes everything inside dir, and dir itself when deleteDir is true.
     */
    public static void deleteDirectory(File dir, boolean deleteDir)
    {
        // listFiles gives null when dir is missing or is not a directory; the loop is then skipped
        // and only the final delete can run.
        File[] children = dir.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                // Subfolders are emptied and removed first, because File.delete fails on a folder
                // that still has entries; failed deletes are not reported.
                if (child.isDirectory())
                    deleteDirectory(child, true);
                else
                    child.delete();
            }
        }
        // With deleteDir false, as in deleteDirectory(dir, false), dir is left standing but empty.
        if (deleteDir)
            dir.delete();
    }

    public static void copyFile(File src, File dst) throws IOException
    {
        InputStream is = new FileInputStream(src);
        // FileOutputStream creates dst or truncates an existing file, so the copy replaces
        // whatever dst held.
        OutputStream os = new FileOutputStream(dst);
        try
        {
            is.transferTo(os);
        }
        finally
        {
            is.close();
            os.close();
        }
    }

    public static void copyFolder(File src, File dst) throws IOException
    {
        copyFolder(src, dst, new String[0]);
    }

    /**
     * Copies the contents of src into dst, skipping every file or folder whose name starts with one of excludes.
     */
    public static void copyFolder(File src, File dst, String[] excludes) throws IOException
    {
        // dst is created before src is listed, so a missing or unreadable src still leaves an
        // empty dst.
        dst.mkdirs();
        File[] children = src.listFiles();
        if (children == null)
            return;
        for (File child : children)
        {
            // The test is a prefix match on the bare name, so ".DS" skips ".DS_Store", and ".svn"
            // skips a .svn folder together with everything under it.
            if (isExcluded(child.getName(), excludes))
                continue;
            File target = new File(dst, child.getName());
            if (child.isDirectory())
                copyFolder(child, target, excludes);
            else
                copyFile(child, target);
        }
    }

    private static boolean isExcluded(String name, String[] excludes)
    {
        // With an empty excludes array the loop never runs and nothing is excluded.
        for (String exclude : excludes)
        {
            if (name.startsWith(exclude))
                return true;
        }
        return false;
    }
}
