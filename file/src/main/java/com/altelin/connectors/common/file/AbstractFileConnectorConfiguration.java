/*
 * Holds the connector's settings: a data-directory string and two retention limits. The
 * data-directory string is parsed as one CSV line. Each non-blank entry becomes a FilePattern, and
 * getPatternFiles walks each pattern's root, keeping files that match both the pattern and the
 * caller's filter. validate rejects a configuration under which no readable file matches.
 */
package com.altelin.connectors.common.file;

import altelin.connectors.common.StringUtil;
import altelin.connectors.framework.spi.AbstractConfiguration;
import altelin.connectors.framework.spi.ConfigurationProperty;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public abstract class AbstractFileConnectorConfiguration extends AbstractConfiguration {

  private String dataDirectory;
  /**
   * -1 means the limit is off, since cleanup skips negative limits.
   */
  private int maxAgeInDays = -1;
  private int maxNumberOfFiles = -1;

  @ConfigurationProperty(order = 1, required = true, displayMessageKey = "DATA_DIR_DISPLAY",
      helpMessageKey = "DATA_DIR_HELP")
  public String getDataDirectory() {
    return dataDirectory;
  }

  public void setDataDirectory(String dataDirectory) {
    this.dataDirectory = dataDirectory;
  }

  /**
   * The patterns are rebuilt on every call; a CSV parse error becomes an IllegalArgumentException.
   */
  public List<FilePattern> getDataDirectoryPaths() {
    try {
      List<FilePattern> ret = Lists.newArrayList();
      for (String pattern : parseCfg(getDataDirectory())) {
        ret.add(new FilePattern(pattern));
      }

      return ret;
    } catch (IOException ioe) {
      throw new IllegalArgumentException(ioe);
    }
  }

  @ConfigurationProperty(order = 6, required = true, displayMessageKey = "MAX_AGE_IN_DAYS_DISPLAY",
      helpMessageKey = "MAX_AGE_IN_DAYS_HELP")
  public int getMaxAgeInDays() {
    return this.maxAgeInDays;
  }

  public void setMaxAgeInDays(int value) {
    this.maxAgeInDays = value;
  }

  @ConfigurationProperty(order = 7, required = true, displayMessageKey = "MAX_NUM_FILES_DISPLAY",
      helpMessageKey = "MAX_NUM_FILES_HELP")
  public int getMaxNumberOfFiles() {
    return this.maxNumberOfFiles;
  }

  public void setMaxNumberOfFiles(int value) {
    this.maxNumberOfFiles = value;
  }

  @Override
  public void validate() {
    @SuppressWarnings("unchecked")
    List<File> files = getPatternFiles(new FileFilter() {
      @Override
      public boolean accept(File file) {
        return file.isFile() && file.canRead();
      }
    });

    if (files.isEmpty()) {
      throw new IllegalStateException("There must be at least one readable file.");
    }
  }

  public List<File> getPatternFiles(FileFilter fileFilter) {
    List<File> files = Lists.newArrayList();
    for (FilePattern filePattern : getDataDirectoryPaths()) {
      @SuppressWarnings("unchecked")
      List<File> list = FileUtils.getAllFiles(filePattern.getRootDirectory(),
          filePattern);
      for (File file : list) {
        if (fileFilter.accept(file)) {
          files.add(file);
        }
      }
    }

    return files;
  }

  Iterable<String> parseCfg(String line) throws IOException {
    // The appended newline ends the single record the reader will read.
    CsvListReader reader = new CsvListReader(new StringReader(line + "\n"),
        CsvPreference.STANDARD_PREFERENCE);
    try {
      List<String> ret = reader.read();
      // Iterables.filter returns a lazy view over the list that was already read, so it stays
      // usable after the reader is closed. Entries that StringUtil.isNotBlank rejects are dropped.
      return Iterables.filter(ret, new Predicate<String>() {
        @Override
        public boolean apply(String input) {
          return StringUtil.isNotBlank(input);
        }
      });
    } finally {
      // Passing true logs and swallows an IOException raised on close.
      Closeables.close(reader, true);
    }
  }


}
