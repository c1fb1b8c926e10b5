/*
 * Deletes the file at directory plus "/" plus fileName, returning false if it is absent or
 * deletion fails.
 */
package com.altelio.main.phr_util;

import java.io.File;

public class FileUtils {

    public static boolean deleteFile(String directory, String fileName){
        File file = new File(directory + '/' + fileName);
        if(!file.exists())
            return false;
        return file.delete();
    }
}
