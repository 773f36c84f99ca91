/*
 * Plain row of the bookmarks table; DbHelper fills id on insert.
 */
package com.zalberia.droidoverwifi;

/**
 * A bookmarked folder, shown in the web page's sidebar.
 */
public class DbBookmarkItem {
  public long id;
  public String type;
  public String name;
  public String url;
}
