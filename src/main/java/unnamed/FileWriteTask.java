/*
 * Writes one joined batch into the StatsFiles' current file on its own thread. It reads
 * currentFile when it runs, not when it is queued, and logs failures instead of throwing.
 */
package unnamed;

class FileWriteTask implements Runnable {

    final StatsFiles files;
    final String content;

    FileWriteTask(StatsFiles files, String content) {
        this.files = files;
        this.content = content;
    }

    @Override
    public void run() {
        try {
            Logger.verbose(StatsFiles.TAG, "write to file");
            files.currentFile.writeBytes(content);
        } catch (Exception e) {
            Logger.warn(StatsFiles.TAG, "write content error: " + files.currentFile, e);
        }
    }
}
