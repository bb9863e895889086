/*
 * Accepts only directories, so File.listFiles with this filter returns subfolders and skips plain
 * files.
 */
package com.ralrovik.cameraconnectcast.helper.directoryselector;

import java.io.File;
import java.io.FileFilter;

public class DirectoryFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        return pathname.isDirectory();
    }
}
