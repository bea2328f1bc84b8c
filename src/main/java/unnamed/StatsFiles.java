/*
 * Manages the directory of record files on disk. writeContent opens a new timestamp-named ".stats"
 * file when none is open or the current one has reached 1 MB, then writes the batch on a new
 * thread. prepareFiles lists the directory sorted by name, which is creation-time order. It keeps
 * the file being written out of the list, or first moves writing to a new file when fetching for
 * upload and the current file holds data. It then deletes non-stats and expired files and returns
 * at most the two oldest. The uploader calls deleteFiles on those after a successful post. The
 * public methods synchronise on this instance, so starting a new file and listing files for upload
 * never overlap.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class StatsFiles {

    static final String TAG = StatsFiles.class.getSimpleName();

    private String dirName;
    private String dirPath;
    /**
     * 1 × 1024 × 1024 = 1,048,576 bytes. The size is checked before each batch is written, so a
     * file can grow past this by up to one batch.
     */
    private long maxFileSize = 1 * 1024 * 1024L; // 1 MB

    /**
     * Volatile because FileWriteTask threads read it outside this object's lock.
     */
    volatile RandomAccessFile currentFile;

    private volatile String currentPath;

    public StatsFiles(Context context, String _dirName) {
        dirName = _dirName;
        dirPath = StatsUtils.getCacheDirectory(context, dirName);
        File dir = new File(dirPath);
        Logger.verbose(TAG, "StatisticsFiles: " + dirPath);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Logger.warn(TAG, "init path error: " + dirPath);
            }
        } else {
            // Files left over from earlier runs are purged at startup by the same rules used
            // before each upload.
            removeExpired(new ArrayList<File>(Arrays.asList(dir.listFiles())));
        }
    }

    public synchronized void writeContent(String content) {
        if (content == null || content.length() == 0) {
            Logger.info(TAG, "FWStatisticsFiles:: writeInBg content is null!");
            return;
        }
        try {
            long mem = StatsUtils.getAvailableSpace();
            // A value of zero or below, such as the -1 returned when the external query fails,
            // skips this check. Between 1 byte and 10 × 1024 × 1024 = 10,485,760 bytes free, the
            // batch is discarded.
            if (mem > 0 && mem < 10 * 1024 * 1024) {
                Logger.warn(TAG, "FWStatisticsFiles:: Insufficient Disk Space! :" + (mem / 1024 / 1024));
                return;
            }
            if (currentFile == null || currentFile.length() >= maxFileSize) {
                newFile();
            }
            // Each batch is written on its own new thread, so this method returns before the bytes
            // reach disk. Batches from two calls are not guaranteed to land in call order.
            new Thread(new FileWriteTask(this, content)).start();
        } catch (Exception e) {
            Logger.warn(TAG, "write content error: " + currentFile, e);
        }
    }

    /**
     * 取出待上传的文件
     */
    public synchronized List<File> zipFiles() {
        Logger.verbose(TAG, "zipFiles");
        return prepareFiles(true);
    }

    /**
     * 取可用于上传的文件,并清理不符合条件的文件
     */
    public synchronized List<File> prepareFiles(boolean isFetchZip) {
        List<File> fileList = null;
        try {
            /*
            * 当前文件不是空的, 新建一个新的文件 */
            File path = new File(dirPath);
            fileList = new ArrayList<File>(Arrays.asList(path.listFiles()));
            Collections.sort(fileList);
            if (isFetchZip) { //fetch zip file for upload
                // A current file holding data is closed off by starting a new file, so the old one
                // stays in the upload list. The new file was created after the directory was
                // listed, so it is not in fileList.
                if (currentFile != null && currentFile.length() > 0) {
                    newFile();
                } else {
                    removeFile(fileList, currentPath);
                }
            } else {
                removeFile(fileList, currentPath);
            }
            removeExpired(fileList);
            // The list is sorted ascending, so each round sends the two oldest files; for example,
            // five pending files take three upload rounds (2, 2, 1).
            if (fileList.size() > 2) { //no need fetch many files per post
                fileList = fileList.subList(0, 2);
            }
        } catch (Exception e) {
            Logger.warn(TAG, "zipFiles error: " + currentFile, e);
        }
        // Null only when listing failed before the list was built, for example when listFiles
        // returned null; callers check for this.
        return fileList;
    }

    public String getZipPath() {
        // The archive lands in the stats directory itself. Because its name does not end in
        // "stats", any leftover archive is deleted by the next expiry pass.
        return dirPath + File.separator + StatsUtils.timestampNow() + ".zip";
    }

    /**
     * 移除当前的写日志的文件,不用于上传
     */
    private void removeFile(List<File> fileList, String fileName) {
        try {
            for (File f : fileList) {
                // fileName is null until the first file has been opened, so nothing matches.
                // Breaking right after remove stops the loop before it iterates over the modified
                // list.
                if (f.getAbsolutePath().equals(fileName)) {
                    fileList.remove(f);
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 删除非统计文件及10天前的文件
     */
    private void removeExpired(List<File> fileList) {
        try {
            List<File> expired = new ArrayList<File>();
            for (File f : fileList) {
                // Any name not ending in "stats", such as a leftover .zip, is deleted.
                if (!f.getName().endsWith("stats")) {
                    expired.add(f);
                    try {
                        f.delete();
                    } catch (Exception e) {
                    }
                } else {
                    long d = 24 * 60 * 60 * 1000L;
                    long start = System.currentTimeMillis();
                    // The cutoff is now minus 10 × 86,400,000 ms, rounded down to a whole UTC day.
                    // It is formatted with the same pattern as file names, so comparing the
                    // strings compares the times.
                    start = (start - 10l * d) / d * d; //start day
                    String startDate = StatsUtils.formatDate(new Date(start));
                    if (f.getName().compareTo(startDate) < 0) {
                        expired.add(f);
                        try {
                            f.delete();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            fileList.removeAll(expired);
        } catch (Exception e) {
        }
    }

    /**
     * 删除指定的文件
     */
    public synchronized void deleteFiles(List<File> fileList) {
        try {
            for (File f : fileList) {
                try {
                    f.delete();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    private synchronized void newFile() {
        try {
            if (currentFile != null) {
                // The previous file is closed before the fields point to the new one. A
                // FileWriteTask that still holds the old reference will fail and only log the
                // error.
                currentFile.close();
            }
            currentPath = dirPath + File.separator + StatsUtils.timestampNow()
                    + "." + "stats";
            currentFile = new RandomAccessFile(currentPath, "rw");
        } catch (Exception e) {
            Logger.warn(TAG, "newFile error: " + currentFile, e);
        }
    }
}
