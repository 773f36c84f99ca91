/*
 * Plain row of the log table; before and after fill before_path and after_path.
 */
package com.zalberia.droidoverwifi;

/**
 * One activity log entry: what was done, and the path before and after.
 */
public class DbLogItem {
  public String type;
  public String before;
  public String after;
}
