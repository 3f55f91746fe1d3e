/*
 * Static helpers that talk to the Shuyuan server. One logs in through ShuyuanLoginAssistant and
 * returns its response as given. The other sends an HTTP GET to the borrow API and returns the raw
 * response body as bytes, or null when it fails. Neither keeps state between calls; the device id
 * is read from the ReaderDataEntry singleton on each borrow request.
 */
package com.galvovex.apabi.reader.shuyuan;

import com.galvovex.apabi.reader.ReaderDataEntry;
import com.galvovex.apabi.reader.shuyuan.interaction.ShuyuanLoginAssistant;
import com.galvovex.apabi.reader.shuyuan.interaction.ShuyuanLoginRequest;
import com.galvovex.apabi.reader.shuyuan.interaction.ShuyuanLoginResponse;
import com.galvovex.apabi.util.BufferConvertUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BooksManager {

    public BooksManager() {
    }

    /**
     * Wraps the credentials in a four-argument ShuyuanLoginRequest with the last flag set to true
     * and returns whatever loginShuyuan produces, unchanged. The login dialog builds the
     * three-argument request instead.
     */
    public static ShuyuanLoginResponse getTokenByLogon(String baseUrl,
            String org, String username, String pwd) {
        ShuyuanLoginRequest request = new ShuyuanLoginRequest(org, username,
                pwd, true);
        ShuyuanLoginAssistant assistant = new ShuyuanLoginAssistant(request);
        ShuyuanLoginResponse response = assistant.loginShuyuan();
        return response;
    }

    /*
     * fileID: UID
     * ip: base url of the server, including scheme and port
     * token: token for access authority
     */
    public static byte[] getTriggerInfo(String fileID, String ip, String token) {
        // Check input params
        if (fileID == null || ip == null || token == null)
            return null;

        byte[] upgradeInfo = null;
        // The query is built by plain concatenation. ip must already hold the scheme, host and
        // port, since only the path and the parameters api, metaid, did, dtype, dpid and token are
        // appended.
        String reqString = ip + "/mobile.mvc?api=borrow"
                + "&metaid=" + fileID
                + "&did=" + ReaderDataEntry.getInstance().getDeviceId()
                + "&dtype=Android"
                + "&dpid=Android"
                + "&token=" + token;
        try {
            URL httpUrl = new URL(reqString);
            HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection(); // open the network connection 
            conn.setDoInput(true);                        // 设置是否从HttpUrlConnection读入，默认情况下是true;
            // Any status other than 200 goes to the else branch and returns null. Redirects and
            // errors are treated alike.
            int retCode = conn.getResponseCode();
            if (retCode == HttpURLConnection.HTTP_OK) {
                InputStream hInputStream = conn.getInputStream();
                int hcontentLength = conn.getContentLength();
                // The body is read when the server declares a positive length or no length (-1).
                // A declared length of 0 leaves the result null even on HTTP 200.
                if (hcontentLength > 0) {
                    upgradeInfo = new byte[hcontentLength];
                    int downloadSize = 0;
                    int counterReturn;
                    // Fills the buffer until it holds the declared length or read returns 0 or -1.
                    // If the stream ends early, the array keeps its full size with zeros at the
                    // end. For example, a length of 10 with reads of 6 and then -1 returns 10
                    // bytes, the last 4 of them zero.
                    while (downloadSize < hcontentLength
                            && (counterReturn = hInputStream.read(upgradeInfo,
                                    downloadSize, hcontentLength - downloadSize)) > 0) {
                        downloadSize += counterReturn;
                    }
                } else if (hcontentLength < 0) {
                    upgradeInfo = BufferConvertUtil.input2byte(hInputStream);
                }
                if (hInputStream != null)
                    hInputStream.close();
                conn.disconnect();
            } else {
                return null;
            }
        }
        catch (IOException e) {
            // Both catch blocks collapse every failure into null, so a caller cannot tell a
            // network error from a bad URL or a read error.
            return null;
        }
        catch (Exception e) {
            return null;
        }
        return upgradeInfo;
    }
}
