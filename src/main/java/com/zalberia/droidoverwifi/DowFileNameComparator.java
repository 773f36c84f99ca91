/*
 * Orders DowFile objects by their name field with case-sensitive String.compareTo, so "Zip" sorts
 * before "apk".
 */
package com.zalberia.droidoverwifi;

import java.util.Comparator;

class DowFileNameComparator implements Comparator<DowFile>
{
  final DowServer server;

  DowFileNameComparator(DowServer server)
  {
    this.server = server;
  }

  @Override
  public int compare(DowFile f1, DowFile f2)
  {
    return f1.name.compareTo(f2.name);
  }
}
