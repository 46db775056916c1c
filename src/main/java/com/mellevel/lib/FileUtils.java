/*
 * File helpers that resolve every name against SDPath. The constructor sets SDPath to an empty
 * string, so names are used as given: absolute, or relative to the working directory.
 * writeToSDfromInput chains them: make the directory, create the file, copy the stream, and on an
 * I/O error delete the file and return null.
 */
package com.mellevel.lib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private String SDPath;

    public FileUtils() {
        SDPath = "";
    }

    /**
     * 在SD卡上创建文件
     */
    public File createSDFile(String fileName) {
        // Plain concatenation: a folder name must carry its own trailing separator, as in "dl/" +
        // "a.jpg".
        File file = new File(SDPath + fileName);
        try {
            // createNewFile returns false for an existing file, which is ignored, so that file is
            // reused. An IOException is only printed and the File is still returned.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();

        }
        return file;
    }

    /**
     * 在SD卡上创建目录
     * 
     * @param dirName
     */
    public File createSDDir(String dirName) {
        File dir = new File(SDPath + dirName);
        dir.mkdirs();//创建文件夹
        return dir;
    }

    /**
     * 判断文件是否存在
     * 
     * @param fileName
     */
    public boolean isFileExist(String fileName) {
        File file = new File(SDPath + fileName);
        return file.exists();
    }


    /**
     *
     * 将一个InputStream里面的数据写入到SD卡中
     * 失败时删除写了一半的文件并返回null
     */
    public File writeToSDfromInput(String path, String fileName,
    		InputStream input) {
    	createSDDir(path);
        // path and fileName are joined with no separator, so path must end with one. input is
        // never closed here; the caller owns it.
        File file = createSDFile(path + fileName);//创建文件　
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            // Copies in 4 KiB chunks.
            byte[] buffer = new byte[4 * 1024];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            output.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            file.delete();
            file = null;
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            file = null;
        } finally {
            // A failed close is only printed; the file is still returned.
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

}
