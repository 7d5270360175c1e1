package com.gartedor.start.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

  public static void copy(final InputStream pIn, final OutputStream pOut) throws IOException {
    byte[] buffer = new byte[8192];
    int read;
    while ((read = pIn.read(buffer)) != -1) {
      pOut.write(buffer, 0, read);
    }
  }

  /**
   * Renames a file, replacing the target when it exists.
   * @return true on success
   */
  public static boolean renameTo(final File pSource, final File pTarget) {
    try {
      Files.move(pSource.toPath(), pTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    }
    catch (IOException e) {
      return false;
    }
  }

  /**
   * Reads lines of <code>key=value</code>, or of a bare parameter, which gives an empty value. Blank lines and lines
   * starting with # are skipped.
   * @return Pairs of key and value
   */
  public static List<String[]> parsePairs(final File pFile) throws IOException {
    List<String[]> pairList = new ArrayList<String[]>();
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(pFile), StandardCharsets.UTF_8))) {
      String line;
      while ((line = in.readLine()) != null) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
          continue;
        }
        int equals = line.indexOf('=');
        if (equals < 0) {
          pairList.add(new String[] { line, "" });
        }
        else {
          pairList.add(new String[] { line.substring(0, equals).trim(), line.substring(equals + 1).trim() });
        }
      }
    }
    return pairList;
  }

  /**
   * Adds every *.objt file found under a folder to the list.
   */
  public static void searchForObjtFiles(final File pFolder, final List<File> pFileList) {
    File[] files = pFolder.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isDirectory()) {
        searchForObjtFiles(file, pFileList);
      }
      else if (file.getName().endsWith(".objt")) {
        pFileList.add(file);
      }
    }
  }

  /**
   * Deletes a file, or a folder with all it holds.
   * @return true when nothing is left
   */
  public static boolean deleteRecursive(final File pFile) {
    File[] files = pFile.listFiles();
    if (files != null) {
      for (File file : files) {
        deleteRecursive(file);
      }
    }
    return pFile.delete() || !pFile.exists();
  }

  /**
   * Deletes the folders below a folder that are empty, or hold nothing but empty folders.
   * @return true when every such folder was deleted
   */
  public static boolean deleteEmptySubFolders(final File pFolder) {
    File[] files = pFolder.listFiles();
    boolean deleted = true;
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          deleted &= deleteEmptySubFolders(file);
          String[] rest = file.list();
          if (rest != null && rest.length == 0) {
            deleted &= file.delete();
          }
        }
      }
    }
    return deleted;
  }
}
