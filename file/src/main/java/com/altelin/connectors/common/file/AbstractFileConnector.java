/*
 * Reads the data files matched by the configured patterns, oldest first, and hands each one to a
 * subclass's processFile. Each file is first renamed with ".locked" and processed under that name.
 * It is then moved to the name from buildProcessedFn, which is told whether processing succeeded,
 * or to that name plus ".duplicate" if the target already exists. Query and sync both go through
 * processFiles; only sync runs cleanup afterwards, which deletes ".processed" files by the
 * configured count and age limits. Every path reads the configuration, so init must run first.
 */
package com.altelin.connectors.common.file;

import altelin.connectors.common.logging.Log;
import altelin.connectors.framework.common.objects.ObjectClass;
import altelin.connectors.framework.common.objects.OperationOptions;
import altelin.connectors.framework.common.objects.ResultsHandler;
import altelin.connectors.framework.common.objects.SyncResultsHandler;
import altelin.connectors.framework.common.objects.SyncToken;
import altelin.connectors.framework.common.objects.filter.FilterTranslator;
import altelin.connectors.framework.spi.Configuration;
import altelin.connectors.framework.spi.Connector;
import altelin.connectors.framework.spi.operations.SchemaOp;
import altelin.connectors.framework.spi.operations.SearchOp;
import altelin.connectors.framework.spi.operations.SyncOp;

import com.altelin.connectors.common.EmptyFilterTranslator;
import com.altelin.connectors.common.HandlerWrapper;
import com.altelin.connectors.common.util.ConnectorUtils;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

public abstract class AbstractFileConnector implements Connector, SearchOp<String>, SyncOp,
    SchemaOp {

  /**
   * getPatternFiles rejects names ending in any of these four suffixes, so a file renamed by this
   * class is not picked up again as input.
   */
  public static final String FAILED_SUFFIX = ".failed";
  static final String DUPLICATE_SUFFIX = ".duplicate";
  public static final String PROCESSED_SUFFIX = ".processed";
  public static final String LOCKED_SUFFIX = ".locked";
  private static final Log log = Log.getLog(AbstractFileConnector.class);
  /**
   * Set by init and cleared by dispose; every other method dereferences it.
   */
  private AbstractFileConnectorConfiguration configuration;

  @Override
  public Configuration getConfiguration() {
    return configuration;
  }

  @Override
  public void init(final Configuration cfg) {
    this.configuration = (AbstractFileConnectorConfiguration) cfg;
  }

  @Override
  public void dispose() {
    this.configuration = null;
  }

  @Override
  public FilterTranslator<String> createFilterTranslator(ObjectClass objectClass,
      OperationOptions options) {
    return new EmptyFilterTranslator();
  }

  @Override
  public void executeQuery(ObjectClass oc, String query, ResultsHandler handler,
      OperationOptions options) {
    // Query passes no sync token and false, so it never triggers cleanup.
    processFiles(oc, null, new HandlerWrapper(handler), false);
  }

  @Override
  public SyncToken getLatestSyncToken(ObjectClass objClass) {
    // Long.MIN_VALUE lets every readable candidate through the modification-time filter, and the
    // sorted list ends with the most recently modified file.
    File lastFile = ConnectorUtils.last(getPatternFiles(Long.MIN_VALUE));
    // If no file qualifies, the token falls back to Long.MIN_VALUE.
    long lastModified = (lastFile == null) ? Long.MIN_VALUE : lastFile.lastModified();
    return new SyncToken(lastModified);
  }

  @Override
  public void sync(ObjectClass oc, SyncToken token, SyncResultsHandler handler,
      OperationOptions options) {
    processFiles(oc, token, new HandlerWrapper(handler), true);
  }

  protected void processFiles(ObjectClass oc, final SyncToken token, final HandlerWrapper handler,
      boolean delete) {
    // Only files modified strictly after the token's time are returned, in ascending modification
    // order, so each file is processed oldest first.
    for (File srcFile : getPatternFiles(ConnectorUtils.toLong(token))) {
      File parentFile = srcFile.getParentFile();
      // The file can vanish or change between listing and this point.
      if (!srcFile.isFile()) {
        log.warn("File not found, skipping {0}", srcFile.toString());
        continue;
      }
      // rename file to lock it
      File lockedFile = new File(parentFile, srcFile.getName() + LOCKED_SUFFIX);
      // The rename acts as a lock: if another run has already renamed the file, renameTo fails and
      // the file is skipped.
      boolean renamed = srcFile.renameTo(lockedFile);
      if (!renamed) {
        log.warn("Unable to lock file: {0}, skipping... ", srcFile.toString());
        continue;
      }
      boolean processed = true;
      try {
        // stop processing further files when processFile returns false
        if (!processFile(oc, lockedFile, handler)) {
          // The finally block still runs, so this file is moved before the loop ends; later files
          // keep their names and are not processed.
          break;
        }
      } catch (IOException ioe) {
        // An IOException only marks this file as failed, and the loop goes on with the next file.
        processed = false;
        log.error(ioe, "Failed to process file: {0}", lockedFile.toString());
      } catch (RuntimeException re) {
        // The file is renamed as failed, and the exception still ends the run.
        processed = false;
        throw re;
      } finally {
        try {
          // The name is built from the original srcFile, not the locked name, and resolved in the
          // same directory.
          String destinationName = buildProcessedFn(oc, srcFile, processed);
          File destinationFile = new File(parentFile, destinationName);
          // An existing file is never overwritten.
          if (destinationFile.exists()) {
            log.error("File already exists: {0}", destinationFile);
            File duplicateFile = new File(parentFile, destinationName + DUPLICATE_SUFFIX);
            log.ok("Renaming file {0} to {1}", srcFile.toString(), duplicateFile.toString());
            // The file stays under the ".duplicate" name.
            org.apache.commons.io.FileUtils.moveFile(lockedFile, duplicateFile);
          } else {
            log.ok("Renaming file {0} to {1}", srcFile.toString(), destinationFile.toString());
            org.apache.commons.io.FileUtils.moveFile(lockedFile, destinationFile);
          }
        } catch (IOException ioe) {
          // If the move fails, the file keeps its ".locked" name and later listings exclude it.
          log.error(ioe, "Failed to rename file: {0}", lockedFile.toString());
        }
      }
    }

    if (delete) {
      cleanup();
    }
  }

  /**
   * Returns a bare file name; the caller resolves it in the source file's directory, and processed
   * selects the success or failure name.
   */
  protected abstract String buildProcessedFn(ObjectClass oc, File srcFile, boolean processed);

  protected void cleanup() {
    // A negative value disables a limit, and both default to -1.
    int maxAgeInDays = configuration.getMaxAgeInDays();
    int maxRetainedFiles = configuration.getMaxNumberOfFiles();

    // Test if there is anything to do
    if (maxAgeInDays < 0 && maxRetainedFiles < 0) {
      return;
    }

    List<File> files = getProcessedFiles();
    if (files.isEmpty()) {
      return;
    }

    if (maxRetainedFiles >= 0) {
      // Example: 10 processed files and a limit of 3 give numToDelete = 7. The first seven entries
      // are removed from the list even if delete fails. The list is oldest first within each data
      // directory.
      int numToDelete = Math.max(files.size() - maxRetainedFiles, 0);
      for (int i = 0; (i < numToDelete) && !files.isEmpty(); i++) {
        File file = files.remove(0);
        log.ok("Deleting file: {0}", file.toString());
        boolean deleted = file.delete();
        if (deleted) {
          log.ok("Successfully deleted file: {0}", file.toString());
        }
      }
    }

    if (maxAgeInDays >= 0) {
      DateTime now = DateTime.now();
      for (File file : files) {
        // daysBetween counts whole days, so with a limit of 2 a file aged exactly two days is kept
        // and one aged three days is deleted. Only files left after the count step are checked.
        Days age = Days.daysBetween(new DateTime(file.lastModified()), now);
        log.ok("file: {0} is {1} days old", file.toString(), age.getDays());
        if (age.getDays() > maxAgeInDays) {
          log.ok("Deleting file: {0}", file.toString());
          boolean deleted = file.delete();
          if (deleted) {
            log.ok("Successfully deleted file: {0}", file.toString());
          }
        }
      }
    }
  }

  protected abstract boolean processFile(ObjectClass oc, File file, HandlerWrapper handler)
      throws IOException;

  @SuppressWarnings("unchecked")
  protected List<File> getPatternFiles(final Long lm) {
    return FileUtils.sortFiles(configuration.getPatternFiles(file ->
        file.canRead()
            && (file.lastModified() > lm)
            && !file.isHidden()
            && !file.getName().endsWith(PROCESSED_SUFFIX)
            && !file.getName().endsWith(FAILED_SUFFIX)
            && !file.getName().endsWith(LOCKED_SUFFIX)
            && !file.getName().endsWith(DUPLICATE_SUFFIX)
    ));
  }

  /**
   * Walks each pattern's whole root directory, not only the files that match the pattern, and
   * keeps every regular file whose name ends in ".processed".
   */
  protected List<File> getProcessedFiles() {
    List<File> files = Lists.newArrayList();
    for (FilePattern filePattern : configuration.getDataDirectoryPaths()) {
      files.addAll(FileUtils.sortFiles(
          FileUtils.getAllFiles(filePattern.getRootDirectory(), PROCESSED_FILTER)));
    }
    return files;
  }

  /**
   * Strips extensions repeatedly, so "a.tar.gz" becomes "a.tar" and then "a".
   */
  protected String getFileNameWithoutExtension(String fileName) {
    if (!"".equals(Files.getFileExtension(fileName))) {
      return getFileNameWithoutExtension(Files.getNameWithoutExtension(fileName));
    } else {
      return fileName;
    }
  }

  /**
   * Selects the files that cleanup may delete.
   */
  final static FileFilter PROCESSED_FILTER = file -> file.isFile() && file.getName().endsWith(PROCESSED_SUFFIX);

}
