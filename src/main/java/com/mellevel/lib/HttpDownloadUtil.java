/*
 * Fetches URLs through HttpURLConnection, either as one string or into a local file. The
 * three-argument downFile returns early if the target already exists. Otherwise it opens the
 * stream with getInputStreamFormUrl, passes it to FileUtils.writeToSDfromInput, and closes it
 * afterwards, mapping the outcome to 1, 0 or -1.
 */
package com.mellevel.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloadUtil {
    /**
     * 根据URL获取内容，以字符串形式返回；失败时返回null
     * 
     * @param urlStr
     */
    public String downFile(String urlStr) {
        BufferedReader bf = null;
        // readLine drops line terminators, so "a\nb" comes back as "ab". The reader decodes with
        // the platform default charset.
        StringBuffer sb = new StringBuffer();
        try {
            URL url = new URL(urlStr);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            InputStreamReader isr = new InputStreamReader(
                    urlConn.getInputStream());
            bf = new BufferedReader(isr);
            String str = null;
            while ((str = bf.readLine()) != null) {
                sb.append(str);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Failure yields null, unlike an empty body, which yields "".
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Closing the BufferedReader also closes the wrapped reader and the connection's
                // stream.
                if (bf != null) {
                    bf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * 根据URL获取文件到本地SDCard
     * 
     * @param urlStr
     * @param path
     * @param fileName
     *            保存到本地SDCard的文件夹/文件名
     * @return 已存在：1;下载完成：0;下载失败：-1
     */
    public int downFile(String urlStr, String path, String fileName) {
        FileUtils fileUtils = new FileUtils();
        //检查sd卡上是否存在此文件
        if (fileUtils.isFileExist(path + fileName)) {//sd卡上存在此文件
            // Only existence is checked, with no network access and no content comparison.
            return 1;
        } else {//sd卡上不存在此文件
            //从url上下载
            InputStream input = getInputStreamFormUrl(urlStr);
            // A null stream means the connection failed, so nothing is written and the result
            // becomes -1.
            File resultFile = input == null ? null : fileUtils.writeToSDfromInput(path, fileName, input);
            try {
                // Closed here because writeToSDfromInput leaves the stream open.
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (resultFile == null) {
                return -1;
            }
        }


        return 0;

    }

    /**
     * 从指定Url获得文件流
     * 
     * @param urlStr
     */
    public InputStream getInputStreamFormUrl(String urlStr) {

        URL url;
        InputStream input = null;
        try {
            url = new URL(urlStr);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            // HttpURLConnection throws IOException here for error status codes, so those also end
            // in a printed trace and null. The caller must close a returned stream.
            input = urlConn.getInputStream();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return input;
    }

}
