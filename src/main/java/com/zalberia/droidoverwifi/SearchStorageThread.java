/*
 * Searches every storage root from server.getStoragePaths() recursively for files whose lowercased
 * name contains searchString, adding each hit's File to files and a type 2 DowFile to collection.
 * Each DowFile carries size, path, parent, name and date. The filter passed to FileUtils.listFiles
 * matches by name, while TrueFileFilter lets the search descend into every subdirectory; only
 * files, not directories, come back. An exception for one root, such as an unreadable path, drops
 * that root's results silently, and the loop moves on to the next root.
 */
package com.zalberia.droidoverwifi;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

final class SearchStorageThread extends Thread {
  final Collection files;
  final String searchString;
  final DowServer server;
  final ArrayList collection;

  SearchStorageThread(DowServer server, Collection files, String searchString, ArrayList collection) {
    this.server = server;
    this.files = files;
    this.searchString = searchString;
    this.collection = collection;
  }

  public void run() {
    DateFormat formatDate = DateFormat.getDateInstance();
    Iterator<Map.Entry<String, String>> it = server.getStoragePaths().entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, String> pairs = it.next();
      try {
        Collection<File> found = FileUtils.listFiles(new File(pairs.getValue()), new IOFileFilter() {
          @Override
          public boolean accept(File file) {
            // searchString is compared as given, so callers must lowercase it for the match to
            // ignore case.
            return file.getName().toLowerCase().contains(searchString);
          }

          @Override
          public boolean accept(File dir, String name) {
            return false;
          }
        }, TrueFileFilter.INSTANCE);
        files.addAll(found);
        for (Iterator<File> iterator = found.iterator(); iterator.hasNext();) {
          File hFile = iterator.next();
          DowFile d = new DowFile((short) 2);
          d.isize = hFile.length();
          d.size = d.isize != 0 ? FileUtils.byteCountToDisplaySize(d.isize) : "";
          d.uri = hFile.getPath();
          d.folder = hFile.getParentFile().getPath();
          d.name = hFile.getName();
          d.date = formatDate.format(hFile.lastModified());
          collection.add(d);
        }
      } catch (Exception e) {
      }
    }
  }
}
