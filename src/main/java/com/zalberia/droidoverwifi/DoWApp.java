/*
 * One entry built by getAppList; size and date are display strings.
 */
package com.zalberia.droidoverwifi;

/**
 * An installed app as DoWService lists it.
 */
public class DoWApp {
  public String appname;
  public String pname;
  public String uri;
  public String size;
  public String date;
}
