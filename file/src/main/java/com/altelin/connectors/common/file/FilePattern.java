package com.altelin.connectors.common.file;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;

/**
 * One entry of the data directory setting: a path, absolute or relative to the working directory,
 * that may hold glob wildcards ({@code *}, {@code ?}, {@code [..]}, {@code {a,b}}, and {@code **}
 * across folders). Accepts the files whose absolute path matches the whole pattern.
 */
public class FilePattern implements FileFilter {

  private final PathMatcher matcher;
  private final File rootDirectory;

  public FilePattern(String pattern) {
    // Normalizing removes "." and ".." segments, so the pattern and accept compare paths in the
    // same form.
    Path path = Paths.get(pattern).toAbsolutePath().normalize();
    this.matcher = FileSystems.getDefault().getPathMatcher("glob:" + path);
    // The root is made of the leading segments that hold no wildcard; a plain path gives its
    // parent.
    Path root = path.getRoot();
    for (Path segment : path.getParent()) {
      if (segment.toString().matches(".*[*?\\[{].*")) {
        break;
      }
      root = root.resolve(segment);
    }
    this.rootDirectory = root.toFile();
  }

  /**
   * The folder under which every matching file lies.
   */
  public File getRootDirectory() {
    return rootDirectory;
  }

  @Override
  public boolean accept(File file) {
    // The candidate is made absolute and normalized the same way as the pattern, so relative paths
    // still match.
    return matcher.matches(file.toPath().toAbsolutePath().normalize());
  }
}
