/*
 * Sends pending stats files to the configured URL. After checking that the URL, devKey and appId
 * are set, it takes up to two files from StatsFiles and zips them into a timestamped archive in
 * the same directory. It then POSTs the archive bytes with devkey, callts (whole seconds), sign
 * and v headers. The archive is deleted once a response code arrives. The source files are deleted
 * only when the code is below 400 and the JSON body has code 1; otherwise they remain for a later
 * round. Returns the response body, or null when a setting is missing, there are no files, or any
 * step throws.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public class StatsUploader {
    private static final String TAG = StatsUploader.class.getSimpleName();

    private StatsFiles files;

    private String uploadUrl;
    private String devKey;
    private String appId;

    public StatsUploader(StatsFiles files) {
        this.files = files;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String url) {
        this.uploadUrl = url;
    }

    public void setDevKey(String devKey) {
        this.devKey = devKey;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String upload() {
        if (uploadUrl == null || uploadUrl.length() == 0) {
            Logger.warn(TAG, "uploadUrl is null");
            return null;
        }

        if (devKey == null || appId == null) {
            Logger.warn(TAG, "devKey or appId is null");
            return null;
        }

        HttpURLConnection conn = null;
        RandomAccessFile raf = null;
        try {
            // This call may also start a new current file in StatsFiles, so later writes go to a
            // file not included in this upload.
            List<File> fl = files.zipFiles();
            if (fl == null || fl.size() == 0) {
                return null;
            }

            String zip = files.getZipPath();
            StatsUtils.zipFiles(fl, zip);

            conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            raf = new RandomAccessFile(zip, "r");
            // The length is taken from the finished archive on disk, and the loop below sends
            // exactly that many bytes.
            conn.setRequestProperty("Content-length", "" + raf.length());
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            conn.setRequestProperty("Charset", "UTF-8");
            long time = System.currentTimeMillis();
            // Milliseconds become whole seconds by integer division, for example 12,345 ms becomes
            // 12. The same value goes into both the signature and callts, so the two agree.
            time /= 1000;
            // 签名: appId + devKey + 秒级时间戳 + 盐值
            String signStr = StringUtil.digest(appId + devKey + time + "<SIGN_SALT>");
            conn.setRequestProperty("devkey", devKey);
            conn.setRequestProperty("callts", time + "");
            conn.setRequestProperty("sign", signStr);
            conn.setRequestProperty("v", "1.0");
            OutputStream outputStream = conn.getOutputStream();
            byte[] buf = new byte[1024];
            int i = 0;
            // Streams the archive in 1 KB chunks rather than loading it into memory.
            while ((i = raf.read(buf)) != -1) {
                outputStream.write(buf, 0, i);
            }
            outputStream.close();
            raf.close();

            int statusCode = conn.getResponseCode();
            Logger.verbose(TAG, "upload api responseCode: " + statusCode);
            // The archive is removed before the body is read, so if reading fails only the source
            // files remain, and a later round zips them again.
            new File(zip).delete();

            String line;

            StringBuffer sb = new StringBuffer();
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), "utf-8"));
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            br.close();

            String serverResponse = sb.toString();
            try {
                JSONObject jo = new JSONObject(serverResponse);
                // Both checks must pass; a 2xx reply whose JSON lacks code 1, or whose body is not
                // JSON, keeps the files.
                if (statusCode < 400 && jo.getInt("code") == 1) {
                    files.deleteFiles(fl);
                }
            } catch (Exception e) {
                Logger.warn(TAG, "JSONObject::" + e.getLocalizedMessage(), e);
            }
            return serverResponse;
        } catch (Exception e) {
            Logger.warn(TAG, "", e);
        } finally {
            // Closing the file again is harmless; disconnect releases the connection's streams.
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
}
