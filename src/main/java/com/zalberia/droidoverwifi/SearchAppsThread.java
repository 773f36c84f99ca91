/*
 * Collects a type 4 DowFile for every app from the server's DoWService whose lowercased name
 * contains searchString, copying the size, uri, package name, app name and date. searchString is
 * matched as given, so it must already be lower case, and the caller's collection is filled in
 * place.
 */
package com.zalberia.droidoverwifi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class SearchAppsThread extends Thread {
  final String searchString;
  final DowServer server;
  final ArrayList collection;

  SearchAppsThread(DowServer server, String searchString, ArrayList collection) {
    this.server = server;
    this.searchString = searchString;
    this.collection = collection;
  }

  public void run() {
    List<DoWApp> appList = server.getDowService().getAppList(server.imgCache);
    DoWApp app;
    for (Iterator<DoWApp> iterator = appList.iterator(); iterator.hasNext();) {
      app = iterator.next();
      if (app.appname.toLowerCase().contains(searchString)) {
        DowFile d = new DowFile((short) 4);
        d.size = app.size;
        d.uri = app.uri;
        d.folder = app.pname;
        d.name = app.appname;
        d.date = app.date;
        collection.add(d);
      }
    }
  }
}
