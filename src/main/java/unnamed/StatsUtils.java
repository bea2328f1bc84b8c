/*
 * Helpers for the stats code: text cleanup for pipe-separated records, and timestamp formatting
 * used both for file names and for the expiry cutoff. They also pick the cache directory, measure
 * free space on the matching storage, and zip files. getCacheDirectory sets usingCache and
 * getAvailableSpace reads it, so free space reflects the storage picked by the most recent
 * directory lookup. Before any lookup, external storage is measured.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StatsUtils {

    private static boolean usingCache = false;

    private static String pipeEncoded;

    public static String escapePipes(String _text) {
        if (_text == null) {
            return "";
        }

        if (pipeEncoded == null) {
            try {
                // The encoded form is computed on the first call and reused afterwards;
                // URL-encoding "|" yields "%7C".
                pipeEncoded = URLEncoder.encode("|", "iso-8859-1");
            } catch (Exception ignore) {
            }
        }

        // Trims first, then replaces every pipe so a value cannot add fields to a pipe-separated
        // record; for example, " a|b " becomes "a%7Cb".
        return _text.trim().replaceAll("\\|", pipeEncoded);
    }

    public static String trimString(String text) {
        if (text == null) {
            return "";
        } else {
            return text.trim();
        }
    }

    public static String charFlag(char flag) {
        String strFlag = "";
        // The char value 0, which an unset char field holds, yields an empty string. Any other
        // character is upper-cased; for example, 'y' gives "Y" and 'x' gives "X".
        if (flag > 0) {
            if (flag == 'y') {
                strFlag = "Y";
            } else if (flag == 'n') {
                strFlag = "N";
            } else {
                strFlag = String.valueOf(flag).toUpperCase();
            }
        }
        return strFlag;
    }

    @SuppressLint("SimpleDateFormat")
    public static String timestampNow() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. The four S
        // letters pad milliseconds to four digits, so 123 ms appears as 0123. Names built this way
        // sort as text in time order.
        return new SimpleDateFormat("yyyyMMdd_HHmmssSSSS").format(new Date());
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyyMMdd_HHmmssSSSS").format(date);
    }

    public static String getCacheDirectory(Context context, String _dirName) {
        String cachePath = null;
        String sdCardStatus = Environment.getExternalStorageState();
        // External cache is used when storage is mounted and the app has an external cache
        // directory. Otherwise the internal cache is used if it exists.
        if (Environment.MEDIA_MOUNTED.equals(sdCardStatus)) {
            File file = context.getExternalCacheDir();
            if (file != null) {
                cachePath = file.getPath();
                usingCache = false;
            }
        }
        if (cachePath == null) {
            File file = context.getCacheDir();
            if (file != null && file.exists()) {
                cachePath = file.getPath();
                usingCache = true;
            }
        }
        return cachePath + File.separator + _dirName;
    }

    public static long getAvailableSpace() {
        if (usingCache) {
            return getInternalAvailableSpace();
        } else {
            return getExternalAvailableSpace();
        }
    }

    @SuppressWarnings("deprecation")
    private static long getInternalAvailableSpace() {
        final StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        final long blockSize = stat.getBlockSize();
        final long availableBlocks = stat.getAvailableBlocks();
        // Free bytes are available blocks times block size; for example, 1,000 × 4,096 =
        // 4,096,000. The data partition is measured, not the cache directory itself.
        return availableBlocks * blockSize;
    }

    @SuppressWarnings("deprecation")
    private static long getExternalAvailableSpace() {
        try {
            final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            final long blockSize = stat.getBlockSize();
            final long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } catch (Exception ignore) {
            // -1 tells writeContent to skip its low-space check.
            return -1;
        }
    }

    public static void zipFiles(Collection<File> resFileList, String zipFile)
            throws Exception {
        // Level -1 is the default Deflater compression, and the empty comment leaves the archive
        // without a comment.
        zipFiles(resFileList, zipFile, -1, "");
    }

    public static void zipFiles(Collection<File> resFileList, String zipFile,
                                int level, String comment) throws Exception {

        // try-with-resources closes the stream, which finishes the archive, even when adding an
        // entry throws.
        try (ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFile), 1024))) {
            zipout.setLevel(level);

            for (File resFile : resFileList) {
                addToZip(resFile, zipout, "");
            }

            zipout.setComment(comment);
        }
    }

    private static void addToZip(File resFile, ZipOutputStream zipout,
                                 String rootpath) throws Exception {
        // Top-level files are stored under their bare names, while nested files get their parent's
        // path as a prefix; for example, directory "a" holding "b.stats" gives the entry
        // a/b.stats.
        rootpath = rootpath
                + (rootpath.trim().length() == 0 ? "" : File.separator)
                + resFile.getName();
        if (resFile.isDirectory()) {
            File[] fileList = resFile.listFiles();
            for (File file : fileList) {
                addToZip(file, zipout, rootpath);
            }
        } else {
            byte buffer[] = new byte[1024];
            try (BufferedInputStream in = new BufferedInputStream(
                    new FileInputStream(resFile), 1024)) {
                zipout.putNextEntry(new ZipEntry(rootpath));
                int realLength;
                while ((realLength = in.read(buffer)) != -1) {
                    zipout.write(buffer, 0, realLength);
                }
            }
            // The entry is closed only after the input file has been fully copied and closed.
            zipout.flush();
            zipout.closeEntry();
        }
    }
}
