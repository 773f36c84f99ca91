/*
 * Gson writes each public field under its own name, so renaming a field changes the key the web
 * client reads; the constructors set only type, or type and name, and leave the other fields
 * unset.
 */
package com.zalberia.droidoverwifi;

/**
 * One entry of a server answer, written by Gson as the JSON that the web client reads. The type
 * code tells what it is: 1 folder, 2 file, 3 zip to download, 4 app, 100 up link, 101 error,
 * 103 battery, 201 done, 203 wrong password, 204 signed in, 300/301 total/free storage space.
 */
public class DowFile {
  public short type;
  public String name;
  public String uri;
  public String folder;
  public String size;
  public long isize;
  public String date;

  public DowFile() {
  }

  public DowFile(short type) {
    this.type = type;
  }

  public DowFile(short type, String name) {
    this.type = type;
    this.name = name;
  }
}
