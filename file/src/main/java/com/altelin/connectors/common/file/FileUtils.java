/*
 * Static helpers used to list and order data files: a breadth-first directory walk and an in-place
 * sort by modification time.
 */
package com.altelin.connectors.common.file;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public final class FileUtils {

  private FileUtils() {
    // no-op
  }

  /**
   * Breadth-first walk that tests the root and any directories against the filter too. Whatever
   * the filter accepts is returned in visiting order.
   */
  public static List<File> getAllFiles(File root, FileFilter filter) {
    List<File> ret = new ArrayList<File>();
    List<File> queue = new ArrayList<File>();
    queue.add(root);
    while (!queue.isEmpty()) {
      File file = queue.remove(0);
      if (filter.accept(file)) {
        ret.add(file);
      }
      if (null != file.listFiles()) {
        queue.addAll(Arrays.asList(file.listFiles()));
      }
    }

    return ret;
  }

  /**
   * @param files the list of files to sort
   * @return sorted list in <code>File.lastModified()</code> order
   */
  public static List<File> sortFiles(List<File> files) {
    // Sorts the caller's list in place, oldest first, and returns that same list.
    Collections.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
    return files;
  }

}
