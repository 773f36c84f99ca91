/*
 * Runs the phone's HTTP file manager on top of NanoHTTPD. serve() takes the first path segment as
 * a command name and answers asset, app-icon and PIN requests without a session; when auto-pass is
 * on, it then checks the droidtoken cookie against this instance's random session token.
 * Authorized commands list, create, rename, move, copy, delete, zip and upload files and manage
 * bookmarks through DbHelper, replying with Gson-encoded DowFile objects. Any other path is served
 * straight from the file system as an HTML directory page, a downscaled image or raw bytes. The
 * hosting service must inject dowService, storagePaths and the address through the setters before
 * requests arrive, because serve() and listDirectory() dereference them directly. A Handler loop
 * samples the battery into batteryPct every 100 seconds, and imgCache holds bitmaps shared by
 * image previews and app icons.
 */
package com.zalberia.droidoverwifi;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.comparator.CompositeFileComparator;
import org.apache.commons.io.comparator.DirectoryFileComparator;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.comparator.SizeFileComparator;

/**
 * Simple HTTPD implementation
 * 
 */
public class DowServer extends NanoHTTPD {
  /**
   * Compile-time edition flag; its only use here is choosing version, and both outcomes of that
   * choice are the same string.
   */
  public final static boolean PRO = false;
  public final static String GOOGLE_STORE = "GOOGLE";
  public final static String OPERA_STORE = "OPERA";
  public final static String SLIDEME_STORE = "SLIDEME";
  /**
   * Fixed at compile time to GOOGLE_STORE, so the store-badge choice in listDirectory always takes
   * its first branch.
   */
  public final static String CURRENT_STORE = GOOGLE_STORE;
  /**
   * Suffix placed before the extension of every linked asset, e.g. "/dow_res/css/style" + version
   * + ".css" gives style.min.css; it is ".min" whatever PRO is.
   */
  private final static String version = (PRO == false) ? ".min" : ".min";

  /**
   * Kept only for getPortNumber; the socket listens on the port handed to the NanoHTTPD
   * constructor, and nothing here keeps the two values in step.
   */
  private int portNumber;
  /**
   * PIN checked by the authorize command and, when auto-pass is on, by the cookie gate; both
   * require it to be exactly 5 characters, so a null or differently sized password rejects every
   * login and every cookie.
   */
  private String password;
  /**
   * Random for each server instance and issued as the droidtoken cookie after a correct PIN; a new
   * DowServer gets a new token, so cookies issued by an earlier instance stop matching.
   */
  private final String sessionToken = UUID.randomUUID().toString();
  /**
   * After this many failed PIN attempts even the correct PIN is refused.
   */
  private final static int MAX_WRONG_PINS = 10;
  /**
   * Atomic because authorize requests can arrive on several threads at once; nothing in this class
   * resets it, so the lockout lasts as long as this instance.
   */
  private final AtomicInteger wrongPins = new AtomicInteger();
  /**
   * Base URL prefixed to every /dow_res link written into generated pages, and passed to the page
   * in the home_ip hidden field.
   */
  private String fullAddress;
  private Object ip;
  /**
   * When false, serve skips the cookie gate and isPass stays true, so every command is open
   * without a PIN.
   */
  private boolean generateAutoPass;
  /**
   * Controls whether the sidebar shows the Links section with a store badge.
   */
  private boolean enableGooglePlayIcon;
  /**
   * Maps a storage key to its root path; the key becomes a CSS class and part of an element id in
   * the sidebar, and the name of the stat entries in list replies. Both list and listDirectory
   * iterate it directly, so it must be set before either runs.
   */
  private HashMap<String, String> storagePaths;
  /**
   * Charge as a fraction from 0 to 1, not a percentage; stays 0 until the first battery sample has
   * run.
   */
  private float batteryPct = 0;
  /**
   * Created on the thread that builds the server and tied to that thread's Looper, which is where
   * battery sampling then runs.
   */
  private Handler batteryStatHandler = new Handler();
  private String phoneName = null;
  private String wifiName = null;
  /**
   * Well-known folders offered as sidebar shortcuts under the external storage root; each shortcut
   * is emitted only when its path is non-null, and downloadsPath is also where
   * download_file_folder writes its zip archives.
   */
  private String internalStoragePath = null;
  private String externalStoragePath = null;
  private String alarmsPath = null;
  private String DCIMPath = null;
  private String downloadsPath = null;
  private String moviesPath = null;
  private String musicPath = null;
  private String picturesPath = null;
  private String ringtonesPath = null;
  private String podcastsPath = null;
  private String notificationsPath = null;
  private String documentsPath = null;

  /**
   * Source of the Context for assets, preferences and battery broadcasts, and the target of app
   * uninstalls; every one of those uses reads it without a null check.
   */
  private DoWService dowService = null;
  /**
   * Synchronized because request threads and getAppList all read and write it; it holds app icons
   * keyed by package name and decoded image previews keyed by lowercased file path in the same
   * map.
   */
  Map<String, Bitmap> imgCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

  /**
   * The posted runnable does not run inside the constructor but later on this thread's Looper, so
   * setDowService must be called before that Looper reaches it, or the first sample fails on
   * dowService.
   */
  public DowServer(int portNo) {
    super(portNo);
    batteryStatHandler.post(batteryStatRunnable);
  }

  /**
   * Registering a null receiver for ACTION_BATTERY_CHANGED registers nothing and just returns the
   * last sticky battery Intent, which carries the current level and scale.
   */
  final Runnable batteryStatRunnable = new Runnable() {
    public void run() {
      IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      Intent batteryStatus = dowService.getApplicationContext().registerReceiver(null, ifilter);

      int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      // The float cast keeps the fraction: level 45 and scale 100 give 0.45, whereas integer
      // division would give 0 for any level below full.
      batteryPct = level / (float)scale;
      // Reposts itself every 100 000 ms (100 s), so a reported batteryPct can be up to that old.
      batteryStatHandler.postDelayed(this, 100000);
    }
  };

  @Override
  public void stop() {
    super.stop();
    // Removing the pending sample ends the self-reposting battery loop; without it the Handler
    // would keep sampling after the server stops.
    batteryStatHandler.removeCallbacks(batteryStatRunnable);
  }

  public void setNotificationsPath(String notifPath) {
    this.notificationsPath = notifPath;
  }

  public String getNotificationsPath() {
    return notificationsPath;
  }

  public void setDocumentsPath(String DocsPath) {
    this.documentsPath = DocsPath;
  }

  public String getDocumentsPath() {
    return documentsPath;
  }

  public DoWService getDowService() {
    return dowService;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getPassword() {
    return password;
  }

  public void setPortNumber(int portNumber) {
    this.portNumber = portNumber;
  }

  public int getPortNumber() {
    return portNumber;
  }

  public void setGenerateAutoPass(boolean b) {
    this.generateAutoPass = b;
  }

  public boolean isGenerateAutoPass() {
    return generateAutoPass;
  }

  public void setDowService(DoWService dowService) {
    this.dowService = dowService;
  }

  public void setFullAddress(String fullAddress) {
    this.fullAddress = fullAddress;
  }

  public String getFullAddress() {
    return fullAddress;
  }

  public void setIp(Object ip) {
    this.ip = ip;
  }

  public void setEnableGooglePlayIcon(boolean b) {
    this.enableGooglePlayIcon = b;
  }

  public boolean isEnableGooglePlayIcon() {
    return enableGooglePlayIcon;
  }

  /**
   * Keeps a reference to the caller's map rather than a copy, so later changes to that map show up
   * in list replies and the sidebar.
   */
  public void setStoragePaths(HashMap<String,String> storagePaths) {
    this.storagePaths = storagePaths;
  }
  public HashMap<String,String> getStoragePaths() {
    return storagePaths;
  }

  /**
   * Turns a percent-encoded path into a plain one; the argument must be non-null because replace
   * is called on it directly.
   */
  public static String decodeUri(String uri) {
    try {
      // Escaping # and ? first makes java.net.URI keep them inside the path instead of splitting
      // off a fragment or query; getPath then decodes every escape. Example: "/a%20b#1" becomes
      // "/a%20b%231" and then "/a b#1". Input the parser rejects, such as a string with a raw
      // space, comes back unchanged.
      URI u = new URI(uri.replace("#", "%23").replace("?", "%3F"));
      uri = u.getPath();
    } catch (URISyntaxException e) {
    }

    return uri;
  }

  /**
   * Dispatches on the first path segment. dow_res, app_icon and authorize are answered before the
   * session check; everything else passes the cookie gate, then one command branch builds
   * res_data, and requests no branch answered fall through to serving the path straight from the
   * file system.
   */
  @Override
  public Response serve(final IHTTPSession session) {
    Response res_data = null;
    String uri = session.getUri();
    // Only one leading slash is dropped and only when something follows it, so "/" stays "/" and
    // becomes its own command.
    if (uri.length() > 1 && uri.startsWith("/"))
      uri = uri.substring(1);

    // The command is the text before the first slash, lowercased: "dow_res/css/style.min.css"
    // gives "dow_res", and "list" gives "list".
    final String cmnd = ((uri.contains("/")) ? uri.substring(0, uri.indexOf("/")) : uri).toLowerCase();
    if (cmnd.toLowerCase().equals("dow_res")) {
      // assetManager.open receives the whole stripped uri, so the assets must sit under a dow_res
      // folder, e.g. dow_res/css/style.min.css.
      final AssetManager assetManager = dowService.getApplicationContext().getAssets();
      InputStream fis;
      try {
        fis = assetManager.open(uri);
      } catch (IOException e) {
        e.printStackTrace();
        // A missing asset still gets a 200 reply, with the body "OK" rather than an error status.
        return new Response(Response.Status.OK, "text/html", "OK");
      }
      // The type is picked from the extension only; anything else, including .ico and .png files,
      // goes out as text/plain.
      String mimeType = "text/plain";
      if (uri.endsWith(".css"))
        mimeType = "text/css";
      else if (uri.endsWith(".gif"))
        mimeType = "image/gif";
      else if (uri.endsWith(".js"))
        mimeType = "application/javascript";
      // Resources are served without authorization
      return new Response(Response.Status.OK, mimeType, fis);
    }
    else if (cmnd.toLowerCase().startsWith("app_icon")) {
      // The package key is the text after the last slash. Only icons already in imgCache are
      // answered, resized to 30×30 and re-encoded as JPEG at quality 80; an uncached key drops
      // through to the cookie gate and, matching no command, to the file-system branch at the end
      // with the full request path.
      String appPackage = uri.substring(uri.lastIndexOf('/') + 1, uri.length());
      if (imgCache.containsKey(appPackage)) {
        Bitmap bitmap = imgCache.get(appPackage);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap = Bitmap.createScaledBitmap(bitmap, 30, 30, false);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        InputStream fis = new ByteArrayInputStream(baos.toByteArray());
        if (fis != null)
          return new Response(Response.Status.OK, "application/octet-stream", fis);
      }
    }
    else if (cmnd.toLowerCase().equals("authorize")) {
      // The PIN arrives as the password parameter; this branch runs with no session, so it is how
      // a client obtains the cookie.
      String input_pass = session.getParms().get("password");
      // All four checks must hold: PIN present, exactly 5 characters, equal to the stored
      // password, and fewer than MAX_WRONG_PINS earlier failures. The cookie's value is
      // sessionToken, which the gate below compares against.
      if (input_pass != null && input_pass.length() == 5 && input_pass.equals(getPassword()) && wrongPins.get() < MAX_WRONG_PINS) {
        DowFile file = new DowFile((short) 204);
        Response result = new Response(Response.Status.OK, "html/json", new Gson().toJson(file));
        result.addHeader("set-cookie", "droidtoken=" + sessionToken + "; expires=" + NanoHTTPD.Cookie.getHTTPTime(1));
        return result;
      }
      else {
        DowFile file = new DowFile((short) 203);
        // The counter goes up on every failure, including after lockout. With the limit of 10, the
        // tenth wrong PIN brings the count to 10 and still says "Wrong password!", but from then
        // on the test above fails even for the right PIN, and each further try gets the lockout
        // message.
        file.name = wrongPins.incrementAndGet() <= MAX_WRONG_PINS ? "Wrong password!" : "Too many wrong pins: stop and start sharing on the phone";
        return new Response(Response.Status.OK, "html/json", new Gson().toJson(file));
      }
    }

    // Stays true unless the gate below rejects the request, and that rejection always returns, so
    // every branch after the gate runs with isPass true.
    boolean isPass = true;
    if (isGenerateAutoPass()) {
      CookieHandler ch = session.getCookies();
      String t = ch.read("droidtoken");
      String pass = this.getPassword();
      // Rejected when the cookie is missing or differs from sessionToken, or when the stored
      // password is absent or not 5 characters long.
      if (t == null || pass == null || pass.length() != 5 || !t.equals(sessionToken)) {
        isPass = false;

        // Requests that carry parameters get a JSON array holding one type 101 entry whose name is
        // the login form markup; plain page requests get the full login page from listDirectory,
        // which does not use its null uri and file when isPass is false.
        if (session.getParms().size() > 0) {
          DowFile file = new DowFile((short) 101);
          String html = "<div style='float:none;margin-left: auto;margin-right: auto; max-width:210px;'>" + "<div id='login' class='alert alert-block alert-info fade in'>"
              + "<h4><i class='fa fa-android fa-lg'></i> <strong>Droid<small>Over</small>Wifi</strong></h4>" + "<div class='input-group'>"
              + "<input type='text' style='text-align:center' class='form-control' id='password' name='password' placeholder='pin code'></input>" + "<span class='input-group-btn'>"
              + "<a href='javascript:void(0);' onclick='authorize();' class='btn btn-primary'>Sign in</button>" + "</span>" + "</div>" + "</div>" + "</div>"
              + "<script>$('.alert').alert();</script>";
          file.name = html;
          ArrayList collection = new ArrayList();
          collection.add(file);
          return new Response(Response.Status.OK, "text/json", new Gson().toJson(collection));
        }
        else
          return new Response(Response.Status.OK, "text/html", listDirectory(null, null, isPass));
      }
    }

    // The reply is one JSON array, in this order: the parent entry if any, one entry per child,
    // any error entries, two storage entries per storage path, then the battery entry.
    if (cmnd.toLowerCase().equals("list")) {
      ArrayList collection = new ArrayList();
      // dir_path, sort and size are all required, since decodeUri and the equals calls below call
      // methods on them directly.
      String dir_path = decodeUri(session.getParms().get("dir_path"));
      String sort_order = decodeUri(session.getParms().get("sort"));

      String is_size = decodeUri(session.getParms().get("size"));
      // Only the exact value "1" turns on folder-size computation.
      boolean is_folder_size = (is_size.equals("1")) ? true : false;
      File f = null;
      try {
        f = new File(dir_path);
        if (f.isDirectory()) {
          String up = null;
          // Parent path: drop the last character so a trailing slash is ignored, then cut just
          // after the previous '/', or '\' if there is no '/'. Example: "/sdcard/DCIM/" gives u
          // "/sdcard/DCIM", slash 7 and up "/sdcard/"; "/" itself is too short and gets no parent.
          if (dir_path.length() > 1) {
            String u = dir_path.substring(0, dir_path.length() - 1);

            int slash = u.lastIndexOf('/');
            if (slash == -1) {
              slash = u.lastIndexOf('\\');
            }
            if (slash >= 0 && slash < u.length()) {
              up = dir_path.substring(0, slash + 1);
            }
          }

          // Directories always come first, and the second comparator, if any, orders entries
          // within each group. An unrecognised sort code leaves only the directory rule, so within
          // each group entries keep the order listFiles returned.
          List<Comparator<File>> fileComparators = new LinkedList<Comparator<File>>();
          fileComparators.add(DirectoryFileComparator.DIRECTORY_COMPARATOR);
          // Sort codes: n and nd give name ascending and descending ignoring case, s largest first
          // and sd smallest first, m oldest first and md newest first.
          if (sort_order.equals("n")) {
            fileComparators.add(NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
          }
          else if (sort_order.equals("nd")) {
            fileComparators.add(NameFileComparator.NAME_INSENSITIVE_REVERSE);
          }
          else if (sort_order.equals("s")) {
            fileComparators.add(SizeFileComparator.SIZE_REVERSE);
          }
          else if (sort_order.equals("sd")) {
            fileComparators.add(SizeFileComparator.SIZE_COMPARATOR);
          }
          else if (sort_order.equals("m")) {
            fileComparators.add(LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
          }
          else if (sort_order.equals("md")) {
            fileComparators.add(LastModifiedFileComparator.LASTMODIFIED_REVERSE);
          }
          // listFiles gives null when the directory cannot be read; the code below then throws on
          // the null array, and the catch turns that into an error entry.
          File[] filesAllInOne = f.listFiles();
          CompositeFileComparator comparator = new CompositeFileComparator(fileComparators);
          comparator.sort(filesAllInOne);
          // Twenty worker threads, shared by the folder-size tasks of this one request.
          ExecutorService executor = Executors.newFixedThreadPool(20);

          // Nothing at all is added when there is no parent and the directory is empty.
          if (up != null || filesAllInOne.length > 0) {
            if (up != null) {
              DowFile d = new DowFile((short) 100);
              // The parent entry carries its path through encodeUri, so spaces and reserved
              // characters arrive percent-encoded, while the child entries below carry raw paths.
              d.uri = encodeUri(up);
              collection.add(d);
            }

            // Default-locale, date-only format, so the date strings depend on the device locale.
            DateFormat formatDate = DateFormat.getDateInstance();
            for (File hFile : filesAllInOne) {
              boolean isDir = hFile.isDirectory();
              DowFile d = new DowFile((isDir) ? (short) 1 : (short) 2);
              // Directories get isize 0 and an empty size string here; a zero-length file also
              // shows an empty size.
              d.isize = isDir ? 0 : hFile.length();
              d.size = d.isize != 0 ? FileUtils.byteCountToDisplaySize(d.isize) : "";
              d.uri = hFile.getPath();
              // Never null for a child returned by listFiles, since its parent is the directory
              // being listed.
              d.folder = hFile.getParentFile().getPath();
              d.name = hFile.getName();
              d.date = formatDate.format(hFile.lastModified());
              collection.add(d);

              // Each directory is handed with its DowFile to a RunnableDir task on the pool; the
              // tasks run in parallel, and the wait below holds the reply until all have finished.
              if (is_folder_size && isDir) {
                executor.execute(new RunnableDir(d, hFile));
              }
            }
            if (is_folder_size && executor != null) {
              // shutdown accepts no new tasks but lets queued ones finish; the empty loop spins
              // until the last one ends, so serialization sees their finished work.
              executor.shutdown();
              while (!executor.isTerminated()) {
                ;
              }
            }
            // Re-sorts by isize only when sizes were computed and a size order was asked for. This
            // pass drops the directories-first rule and also places the parent entry by its isize;
            // Collections.sort is stable, so equal sizes keep their earlier order.
            if (is_folder_size && sort_order.startsWith("s")) {
              Collections.sort(collection, new FileComparator(sort_order.equals("sd")));
            }
          }
        }
      } catch (Exception e) {
        // Any exception while listing, such as the null array above, becomes a type 101 entry
        // naming the path, and the rest of the reply is still built.
        DowFile d = new DowFile((short) 101);
        d.name = "Error reading directory: " + dir_path;
        collection.add(d);
      }

      // Checked even after a listing attempt has failed, so an unreadable directory yields both
      // the error entry above and this one.
      if (f == null || !f.canRead()) {
        DowFile d = new DowFile((short) 101);
        d.name = "DroidOverWifi does not have permissions to read directory: " + dir_path;
        collection.add(d);
      }

      // Each storage path contributes up to two entries through getStorageStat, available then
      // total; a path StatFs rejects contributes fewer.
      Iterator<Map.Entry<String, String>> it = getStoragePaths().entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, String> pairs = it.next();
        collection.addAll(getStorageStat(pairs.getKey(), pairs.getValue()));
      }
      DowFile batteryStat = new DowFile((short) 103);
      // Sent as the string form of the 0–1 fraction, e.g. "0.45".
      batteryStat.name = String.valueOf(batteryPct);
      collection.add(batteryStat);

      res_data = new Response(Response.Status.OK, "html/json", new Gson().toJson(collection));
    }
    else if (cmnd.toLowerCase().equals("create_folder") && isPass) {
      // When folder_path is empty, no directory is made and the reply is this object as the
      // no-argument constructor left it.
      DowFile result = new DowFile();
      String folder_path = decodeUri(session.getParms().get("folder_path"));

      if (folder_path != null && !folder_path.equals("")) {
        File fileOrDir = new File(folder_path);
        // mkdirs also creates missing parents, and it returns false if the directory already
        // exists, so an existing folder is reported as a failure.
        if (fileOrDir.mkdirs()) {
          result.type = 201;
        }
        else {
          result.type = 101;
          result.name = "Failed to create direcotry: " + folder_path;
        }
      }

      saveActivityLogItem(cmnd, "", folder_path);
      res_data = new Response(Response.Status.OK, "text/json", new Gson().toJson(result));
    }
    else if (cmnd.toLowerCase().equals("download_file_folder") && isPass) {
      // items is a ';'-separated list of encoded paths, each decoded separately; all are packed
      // into one zip, and the reply gives the client its path and name.
      String items = session.getParms().get("items");
      // The zip name embeds local time to the second in yyyyMMdd_HHmmss form, so two requests in
      // the same second target the same file.
      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
      String zip_name = "DroidOverWifi_" + timeStamp + ".zip";
      // Archives are written into downloadsPath, so that path must be set before this command is
      // used.
      String zip_uri = getDownloadsPath() + "/" + zip_name;
      DowFile zip_to_download = new DowFile((short) 3);
      try {
        ArrayList<String> filesToZip = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(items, ";");
        while (st.hasMoreTokens()) {
          String file_name = decodeUri(st.nextToken());
          if (file_name == null || file_name.length() == 0)
            continue;
          // Zip file or folder
          saveActivityLogItem(cmnd, "", file_name);
          filesToZip.add(file_name);
        }

        // createZip gets the paths in request order, and each becomes a top-level entry named
        // after its last path segment.
        createZip(filesToZip, zip_uri);
        zip_to_download.uri = zip_uri;
        zip_to_download.name = zip_name;

        // The log row is written only after the zip is complete; either IOException skips it.
        DbLogItem logItem = new DbLogItem();
        logItem.type = cmnd + "_zip";
        logItem.before = "";
        logItem.after = getDownloadsPath() + "/" + zip_to_download.name;
        DbHelper.get().insertLogItem(logItem);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        // Both failures turn the reply into a type 101 message; uri stays unset because the
        // assignments after createZip are skipped.
        zip_to_download.type = 101;
        zip_to_download.name = "Error creating zip files in: " + zip_uri;
      } catch (IOException e) {
        e.printStackTrace();
        zip_to_download.type = 101;
        zip_to_download.name = "Error creating zip files in: " + zip_uri;
      }
      res_data = new Response(Response.Status.OK, "text/json", new Gson().toJson(zip_to_download));
    }

    else if (cmnd.toLowerCase().equals("rename_file_folder") && isPass) {
      // Both parameters are full paths, so the client must send the complete new path, not just a
      // new name.
      String old_path = decodeUri(session.getParms().get("old_path"));
      String new_path = decodeUri(session.getParms().get("new_path"));
      File old = new File(old_path);
      boolean isDir = old.isDirectory();
      // renameTo reports failure by returning false rather than throwing, and it may fail when the
      // target lies on another file system.
      boolean success = old.renameTo(new File(new_path));

      DowFile result = new DowFile();
      if (success) {
        saveActivityLogItem(cmnd + (isDir ? "_dir" : "_file"), old_path, success ? new_path : result.name);
        result.type = 201;
      }
      else {
        result.type = 101;
        result.name = "Failed to rename file or direcotry to: " + new_path;
      }
      res_data = new Response(Response.Status.OK, "text/json", new Gson().toJson(result));
    }

    else if (cmnd.toLowerCase().equals("move_file_folder") && isPass) {
      // The destination gets a trailing slash so each item lands inside it: to "/sdcard/Music" and
      // item "/sdcard/a.mp3" give "/sdcard/Music/a.mp3".
      String to = decodeUri(session.getParms().get("to"));
      if (!to.endsWith("/"))
        to += "/";
      final String dest = to;
      // items is required, because the StringTokenizer is built on it directly.
      String items = session.getParms().get("items");
      StringTokenizer st = new StringTokenizer(items, ";");
      // One result object serves the whole batch: it starts as 201, and any failing task
      // overwrites its type and message, so a single failure marks the batch as failed while the
      // moves that succeeded stay done.
      final DowFile result = new DowFile((short) 201);

      // Start engines
      ExecutorService executor = Executors.newFixedThreadPool(20);
      while (st.hasMoreTokens()) {
        final String file_name = decodeUri(st.nextToken());
        if (file_name == null || file_name.length() == 0)
          continue;
        final File old_file = new File(file_name);
        final File new_file = new File(dest + old_file.getName());
        final boolean isDir = old_file.isDirectory();
        // The Thread subclass is used only as a Runnable: the pool calls its run method, and the
        // Thread itself is never started.
        executor.execute(new Thread() {
          public void run() {
            try {
              // moveDirectory and moveFile throw if the target already exists, which lands in the
              // catch below.
              if (isDir)
                FileUtils.moveDirectory(old_file, new_file);
              else
                FileUtils.moveFile(old_file, new_file);
              saveActivityLogItem(cmnd + (isDir ? "_dir" : "_file"), file_name, dest + old_file.getName());
            } catch (IOException e) {
              e.printStackTrace();
              result.type = 101;
              result.name = "Failed to move files or folders to: " + dest;
            }
          }
        });
      }
      // Waits for every queued move before replying, so the reply reflects all of them.
      if (executor != null) {
        executor.shutdown();
        while (!executor.isTerminated()) {
          ;
        }
      }
      res_data = new Response(Response.Status.OK, "text/json", new Gson().toJson(result));
    }

    else if (cmnd.toLowerCase().equals("copy_file_folder") && isPass) {
      // Copy mirrors move, except that the source stays in place and an existing target is written
      // over or merged into instead of causing a failure.
      String to = decodeUri(session.getParms().get("to"));
      if (!to.endsWith("/"))
        to += "/";
      final String dest = to;
      String items = session.getParms().get("items");
      StringTokenizer st = new StringTokenizer(items, ";");
      final DowFile result = new DowFile((short) 201);

      // Start engines
      ExecutorService executor = Executors.newFixedThreadPool(20);
      while (st.hasMoreTokens()) {
        final String file_name = decodeUri(st.nextToken());
        if (file_name == null || file_name.length() == 0)
          continue;
        final File old_file = new File(file_name);
        final File new_file = new File(dest + old_file.getName());
        final boolean isDir = old_file.isDirectory();
        executor.execute(new Thread() {
          public void run() {
            try {
              // copyDirectory recreates the folder at dest plus its own name, so the copy keeps
              // the source folder's name.
              if (isDir)
                FileUtils.copyDirectory(old_file, new_file);
              else
                FileUtils.copyFile(old_file, new_file);
              saveActivityLogItem(cmnd + (isDir ? "_dir" : "_file"), file_name, dest + old_file.getName());
            } catch (IOException e) {
              e.printStackTrace();
              result.type = 101;
              result.name = "Failed to copy files or folders to: " + dest;
            }
          }
        });
      }
      if (executor != null) {
        executor.shutdown();
        while (!executor.isTerminated()) {
          ;
        }
      }
      res_data = new Response(Response.Status.OK, "text/json", new Gson().toJson(result));
    }

    else if (cmnd.toLowerCase().equals("move_check") && isPass) {
      // Always answers "OK" and performs no check of its own.
      res_data = new Response(Response.Status.OK, "text/html", "OK");
    }

    else if (cmnd.toLowerCase().equals("data_dirs_json") && isPass) {
      // Returns only the names, not full paths, of the immediate subdirectories of move_path; a
      // path that is not a directory yields an empty array.
      String dir_path = decodeUri(session.getParms().get("move_path"));
      Collection collection = new ArrayList();
      try {
        File f = new File(dir_path);
        if (f.isDirectory()) {
          List<String> dirList = Arrays.asList(f.list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
              // list passes bare names, so each one is joined back onto dir before the directory
              // test.
              return new File(dir, name).isDirectory();
            }
          }));

          if (dirList.size() > 0) {
            Iterator<String> iterator = dirList.iterator();
            while (iterator.hasNext()) {
              DowFile d = new DowFile((short) 1);
              d.name = iterator.next();
              collection.add(d);
            }
          }
        }
      } finally {

      }
      res_data = new Response(Response.Status.OK, "text/json", new Gson().toJson(collection));
    }
    else if (cmnd.toLowerCase().equals("delete_file_folder") && isPass) {
      // path and type are required. type selects how items are removed: "app" uninstalls by
      // package name, "file" or "folder" deletes from disk, and any other value removes nothing.
      String to = decodeUri(session.getParms().get("path"));
      final String file_type = decodeUri(session.getParms().get("type"));
      if (!to.endsWith("/"))
        to += "/";
      String items = session.getParms().get("items");
      StringTokenizer st = new StringTokenizer(items, ";");
      // Synchronized because deletion tasks add to it from several pool threads at once.
      final Collection<DowFile> errors = Collections.synchronizedList(new ArrayList<DowFile>());

      // Start engines
      ExecutorService executor = Executors.newFixedThreadPool(20);
      while (st.hasMoreTokens()) {
        final String to_delete = decodeUri(st.nextToken());
        if (to_delete == null || to_delete.length() == 0)
          continue;

        if (file_type.equals("app")) {
          // Uninstalls run one by one on the request thread, outside the pool, and report nothing
          // into the errors list.
          getDowService().uninstallApp(to_delete);
          saveActivityLogItem(cmnd + "_app", file_type, to_delete);
        }
        else if (file_type.equals("file") || file_type.equals("folder")) {
          final File fileToDelete = new File(to_delete);
          // isDir is read before the task is queued, so the deletion method matches the item as it
          // was when the request arrived.
          final boolean isDir = fileToDelete.isDirectory();
          executor.execute(new Thread() {
            public void run() {
              try {
                // deleteDirectory removes the tree recursively; forceDelete throws if the file
                // does not exist, so an already-gone file is reported as an error.
                if (isDir)
                  FileUtils.deleteDirectory(fileToDelete);
                else
                  FileUtils.forceDelete(fileToDelete);
                saveActivityLogItem(cmnd + (isDir ? "_dir" : "_file"), file_type, to_delete);
              } catch (IOException e) {
                errors.add(new DowFile((short) 101, "Failed to delete file or directory: " + to_delete));
              }
            }
          });
        }
      }
      if (executor != null) {
        executor.shutdown();
        while (!executor.isTerminated()) {
          ;
        }
      }
      // An empty error list means success and is replaced by a single 201 entry, so the reply is
      // always a non-empty array.
      if (errors.size() == 0)
        errors.add(new DowFile((short) 201));
      res_data = new Response(Response.Status.OK, "text/json", new Gson().toJson(errors));
    }

    else if (cmnd.toLowerCase().equals("upload_file") && isPass) {
      // The multipart body is handed to the base class's serve; the activity log is written only
      // when that returns NOT_FOUND, and the client gets 201 whatever the outcome.
      Response postRes = super.serve(session);
      if (postRes.getStatus() == Response.Status.NOT_FOUND) {
        String name = decodeUri(session.getHeaders().get("filename"));
        String folder = decodeUri(session.getHeaders().get("path"));
        saveActivityLogItem(cmnd, folder, name);
      }
      DowFile result = new DowFile((short) 201);
      res_data = new Response(Response.Status.OK, "text/json", new Gson().toJson(result));
    }
    else if (cmnd.toLowerCase().equals("upload_folder") && isPass) {
      Response postRes = super.serve(session);
      // Name and target folder come from the filename and path request headers rather than from
      // form fields, and here they feed only the activity log.
      final String name = decodeUri(session.getHeaders().get("filename"));
      final String folder = decodeUri(session.getHeaders().get("path"));
      if (postRes.getStatus() == Response.Status.NOT_FOUND) {
        saveActivityLogItem(cmnd, folder, name);
      }
      DowFile result = new DowFile((short) 201);
      res_data = new Response(Response.Status.OK, "text/json", new Gson().toJson(result));
    }
    else if (cmnd.toLowerCase().equals("get_bookmarks") && isPass) {
      // Returns every stored bookmark as JSON, straight from DbHelper.
      List<DbBookmarkItem> bookMarkList = DbHelper.get().getAllBookmarkItems();
      res_data = new Response(Response.Status.OK, "text/json", new Gson().toJson(bookMarkList));
    }
    else if (cmnd.toLowerCase().equals("add_bookmark") && isPass) {
      String bookmarkName = decodeUri(session.getParms().get("bookmark_name"));
      String bookmarkUrl = decodeUri(session.getParms().get("bookmark_url"));

      DbBookmarkItem bookmarkItem = new DbBookmarkItem();
      // The item's type records the command name, "add_bookmark"; the reply is the full list
      // re-read after the insert, so the client can redraw without a second request.
      bookmarkItem.type = cmnd;
      bookmarkItem.name = bookmarkName;
      bookmarkItem.url = bookmarkUrl;
      DbHelper.get().insertBookmarkItem(bookmarkItem);

      List<DbBookmarkItem> bookMarkList = DbHelper.get().getAllBookmarkItems();
      res_data = new Response(Response.Status.OK, "text/json", new Gson().toJson(bookMarkList));
    }
    else if (cmnd.toLowerCase().equals("del_bookmark") && isPass) {
      String bookmarkId = decodeUri(session.getParms().get("bookmark_id"));
      // The id goes to DbHelper as the decoded string, and the reply is the list re-read after the
      // deletion.
      DbHelper.get().deleteBookmarkItem(bookmarkId);

      List<DbBookmarkItem> bookMarkList = DbHelper.get().getAllBookmarkItems();
      res_data = new Response(Response.Status.OK, "text/json", new Gson().toJson(bookMarkList));
    }
    else if (cmnd.toLowerCase().equals("search_file") && isPass) {
    }
    else if (cmnd.toLowerCase().equals("stat_battery") && isPass) {
      // The same battery entry that list appends, served on its own.
      DowFile d = new DowFile((short) 103);
      d.name = String.valueOf(batteryPct);
      res_data = new Response(Response.Status.OK, "text/json", new Gson().toJson(d));
    }

    else if (cmnd.toLowerCase().equals("app_list") && isPass) {
    }
    else if (cmnd.toLowerCase().equals("upload_apk") && isPass) {
    }
    else if (cmnd.toLowerCase().equals("get_history") && isPass) {

    }
    else if (cmnd.toLowerCase().equals("del_history") && isPass) {
    }

    // Reached whenever no branch above set res_data; the original request path, leading slash
    // included, is treated as a file-system path.
    if (res_data == null) {
      String html = "none";
      uri = session.getUri();
      File f = new File(uri);
      if (f.isDirectory()) {
        // Directories get the full HTML page; its file table is empty and is left for the page's
        // scripts to fill.
        html = listDirectory(session.getUri(), f, isPass);
      }
      else if (f.isFile()) {
        String mimeType = "application/octet-stream";
        InputStream fis;
        try {
          boolean download = session.getParms().containsKey("download");
          uri = uri.toLowerCase();
          // A download parameter with any value forces the raw bytes; otherwise .jpg, .png and
          // .bmp files are sent as downscaled JPEG previews. The test runs on the lowercased path,
          // so .JPG counts too.
          if (download || !(uri.endsWith(".jpg") || uri.endsWith(".png") || uri.endsWith(".bmp"))) {
            fis = new FileInputStream(f);
          }
          else {
            mimeType = "image/jpeg";
            Bitmap bitmap = null;
            // Previews are cached under the lowercased path, so paths that differ only in case
            // share one cache entry.
            if (imgCache.containsKey(uri)) {
              bitmap = imgCache.get(uri);
            }
            else {
              // A null from decodeFile is cached too; later requests then find the key and fall
              // back to the raw file each time.
              bitmap = decodeFile(f);
              imgCache.put(uri, bitmap);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Without a bitmap the raw file is sent, still labelled image/jpeg.
            if (bitmap != null) {
              bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
              fis = new ByteArrayInputStream(baos.toByteArray());
            }
            else
              fis = new FileInputStream(f);
          }
        } catch (FileNotFoundException e) {
          e.printStackTrace();
          // A failure to open the file falls back to a 200 text/html reply with the body "none".
          fis = null;
        }
        if (fis != null)
          return new Response(Response.Status.OK, mimeType, fis);
        else
          return new Response(Response.Status.OK, "text/html", html);
      }
      else {
        // Paths that are neither a file nor a directory get the standalone error page.
        html = getError();
      }
      res_data = new Response(Response.Status.OK, "text/html", html);
    }

    return res_data;

  }

  /**
   * Decodes an image downsampled by a power of two while both sides stay at least 80 pixels;
   * returns null if the file cannot be read or decoded.
   */
  private Bitmap decodeFile(File f) {
    Bitmap b = null;
    try {
      BitmapFactory.Options o = new BitmapFactory.Options();
      // The first pass only reads the image dimensions into o and allocates no pixels.
      o.inJustDecodeBounds = true;

      FileInputStream fis = new FileInputStream(f);
      BitmapFactory.decodeStream(fis, null, o);
      fis.close();

      int scale = 1;
      final int REQUIRED_SIZE = 80;
      // Doubles scale while halving once more would keep both sides at least 80. Example 1000×800:
      // scale 2 (500 and 400 pass), 4 (250, 200), 8 (125, 100), then 62 is below 80, so scale
      // stays 8 and the result is about 125×100.
      while (true) {
        if (o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE)
          scale *= 2;
        else
          break;
      }

      BitmapFactory.Options o2 = new BitmapFactory.Options();
      // inSampleSize keeps one pixel in scale along each side, so a value of 8 cuts memory use by
      // about 64 times.
      o2.inSampleSize = scale;
      fis = new FileInputStream(f);
      b = BitmapFactory.decodeStream(fis, null, o2);
      fis.close();

    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    }
    return b;
  }

  /**
   * Builds a standalone page whose only content is an error modal shown on load; its Got it button
   * links back to "/".
   */
  private String getError() {
    StringBuilder html_out = new StringBuilder("");
    html_out.append("<html>");
    {// header
      html_out.append("<head>");
      // Assets are loaded by absolute URL from fullAddress, with the version suffix.
      html_out.append("<link href='" + getFullAddress() + "/dow_res/css/style" + DowServer.version + ".css' rel='stylesheet'>");
      html_out.append("<script src='" + getFullAddress() + "/dow_res/js/jquery-latest" + DowServer.version + ".js' type='text/javascript'></script>");
      html_out.append("<link href='" + getFullAddress() + "/dow_res/css/bootstrap" + DowServer.version + ".css'  rel='stylesheet'>");
      html_out.append("<script src='" + getFullAddress() + "/dow_res/js/bootstrap" + DowServer.version + ".js'></script>");
      html_out.append("<link href='" + getFullAddress() + "/dow_res/css/font-awesome" + DowServer.version + ".css' rel='stylesheet'>");
      html_out.append("</head>");
    }

    html_out.append("<body>");
    {
      html_out.append("<div id='dow_error' class='modal fade in'>");
      html_out.append("<div class='modal-dialog'>");
      html_out.append("<div class='modal-content alert alert-block alert-danger '>");
      html_out.append("<div class='modal-header'>");
      html_out.append("<h4><i class='fa fa-bug fa-lg'></i> Uuups!</h4>");
      html_out.append("</div>");
      html_out.append("<div class='modal-body'>");
      html_out.append("<p><strong>DroidOverWifi thinks that your are trying to access wrong file or directory</strong></p>");
      html_out.append("<p><a class='btn btn-danger' href='/'>Got it!</a></p>");
      html_out.append("</div>");
      html_out.append("</div>");
      html_out.append("</div>");
      html_out.append("</div>");
      // Shows the modal through the Bootstrap plugin, which must already be loaded from the head.
      html_out.append("<script>$('#dow_error').modal('show');</script>");
    }
    html_out.append("</body>");
    html_out.append("</html>");
    return html_out.toString();
  }

  /**
   * Returns the final element; an empty array throws ArrayIndexOutOfBoundsException.
   */
  public static <T> T last(final T[] array) {
    return array[array.length - 1];
  }

  private void saveActivityLogItem(String type, String before, String after) {
  }

  /**
   * Builds the whole single-page UI as one HTML string. The head loads jQuery, Bootstrap, Font
   * Awesome, video.js and the code script from /dow_res. Without isPass only the login form
   * follows; otherwise the page has the sidebar, toolbar, modal dialogs, an empty file table and
   * upload forms, and uri feeds only the parent-directory link.
   */
  private String listDirectory(String uri, File f, boolean isPass) {
    StringBuilder html_out = new StringBuilder("<html lang='en'>");
    html_out.append("<meta http-equiv='content-type' content='text/html; charset=utf-8' />");
    {// header
      html_out.append("<head>");
      html_out.append("<title>DroidOverWifi:FREE</title>");

      html_out.append("<link href='" + getFullAddress() + "/dow_res/favicon.ico' rel='icon' type='image/ico' >");
      html_out.append("<link href='" + getFullAddress() + "/dow_res/css/style" + DowServer.version + ".css' rel='stylesheet'>");
      html_out.append("<script src='" + getFullAddress() + "/dow_res/js/jquery-latest" + DowServer.version + ".js' type='text/javascript'></script>");
      html_out.append("<link href='" + getFullAddress() + "/dow_res/css/bootstrap" + DowServer.version + ".css'  rel='stylesheet'>");
      html_out.append("<script src='" + getFullAddress() + "/dow_res/js/bootstrap" + DowServer.version + ".js'></script>");
      html_out.append("<link href='" + getFullAddress() + "/dow_res/css/font-awesome" + DowServer.version + ".css' rel='stylesheet'>");
      html_out.append("<link href='" + getFullAddress() + "/dow_res/video-js/video-js" + DowServer.version + ".css' rel='stylesheet'>");
      html_out.append("<script src='" + getFullAddress() + "/dow_res/video-js/video.js'></script>");
      // Must follow the video.js script, which defines videojs; it points the Flash fallback at
      // the copy served from /dow_res.
      html_out.append("<script>videojs.options.flash.swf = '" + getFullAddress() + "/dow_res/video-js/video-js.swf'</script>");
      html_out.append("<script src='" + getFullAddress() + "/dow_res/js/code" + DowServer.version + ".js'></script>");
      html_out.append("</head>");
    }

    // The login form's Sign in button calls authorize(), which the linked scripts must define,
    // with the PIN from the password field.
    if (!isPass) {// Login
      html_out.append("<body>");
      {
        html_out.append("<div class='container'>");
        html_out.append("<div class='row'>");
        html_out.append("<div style='float:none;margin-left: auto;margin-right: auto; max-width:210px;'>" + "<div id='login' class='alert alert-block alert-info fade in'>"
            + "<h4><i class='fa fa-android fa-lg'></i> <strong>Droid<small>Over</small>Wifi</strong></h4>" + "<div class='input-group'>"
            + "<input type='text' style='text-align:center' class='form-control' id='password' name='password' placeholder='pin code'></input>" + "<span class='input-group-btn'>"
            + "<a href='javascript:void(0);' onclick='authorize();' class='btn btn-primary'>Sign in</button>" + "</span>" + "</div>" + "</div>" + "</div>");
        html_out.append("</div>");
        html_out.append("</div>");
        // Pressing Enter anywhere on the page submits the PIN, and the PIN field gets focus on
        // load.
        html_out.append("<script>$('.alert').alert();$('#password').focus();$(document).keypress(function(e) {if(e.which == 13) {authorize();}});</script>");
      }
      html_out.append("</body>");
      html_out.append("</html>");

      return html_out.toString();
    }

    // Get up dir
    String up = null;
    // Parent path, worked out like the list command's but splitting on '/' only: "/sdcard/DCIM/"
    // gives "/sdcard/", and "/" gives none. uri must be non-null here, which holds because the
    // only caller passing null returns above.
    if (uri.length() > 1) {
      String u = uri.substring(0, uri.length() - 1);
      int slash = u.lastIndexOf('/');
      if (slash >= 0 && slash < u.length()) {
        up = uri.substring(0, slash + 1);
      }
    }

    html_out.append("<body>");
    {
      html_out.append("<div id='errors' style='position:fixed;top:5px;right:5px;'></div>");
      html_out.append("<div id='wrap'>");
      html_out.append("<div class='container-fluid'>");
      html_out.append("<div class='row-fluid'>");
      html_out.append("<div class='span'>");
      html_out.append("<div class='well sidebar-nav-fixed'>");
      {
        html_out.append("<ul class='nav nav-list'>");
        {// Show phone
          html_out.append("<li class='nav-header' style='cursor: pointer; cursor: hand;' onclick='$(\".profeatures\").slideToggle();'>");
          html_out.append("   <i class='fa fa-mobile-phone fa-lg' style='padding-top:5px;'></i>");
          html_out.append("    <div class='progress' style='float:right;width:90%;margin-bottom:0px;'>");
          // The progress bar starts at 0% width; the charge_state and charge_state_text ids let
          // the page scripts update it. Clicking the row toggles the .profeatures elements.
          html_out.append("       <div id='charge_state' class='progress-bar progress-bar-success' role='progressbar' aria-valuenow='40' aria-valuemin='0' aria-valuemax='100' style='width:0%'>");
          html_out.append("           <span style='position: absolute;display: block;width:90%;color: black;' ><strong>" + getPhoneName()
              + "</strong>: <span id='charge_state_text'>0%</span></span>");
          html_out.append("       </div>");
          html_out.append("   </div>");
          html_out.append("</li>");
        }

        {// Show bookmarks
          SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(dowService.getApplicationContext());
          // The collapse preference hides the bookmark entries at first; a click on the header
          // still toggles them.
          boolean bookmarksHide = sharedPref.getBoolean(SettingActivity.KEY_PREF_COLLAPSE_BOOKMARKS, false);

          String displayStr;
          if (bookmarksHide) {
            displayStr = "display:none";
          }
          else
            displayStr = "";

          // One list item per stored bookmark; its bookmark_id attribute and bookmark_<id> element
          // id let scripts find it by bookmark id.
          List<DbBookmarkItem> bookmarkItems = DbHelper.get().getAllBookmarkItems();
          String bookmarkStr = "";
          for (DbBookmarkItem item : bookmarkItems) {
            bookmarkStr += "<li class='left_menu_bookmark' bookmark_id='" + item.id + "' id='bookmark_" + item.id + "' style='" + displayStr + "'>";
            bookmarkStr += "<a href='javascript:void(0);'><i class='fa fa-star fa-lg' onclick=''>&nbsp;</i>";
            // the url as a JSON string, in which Gson escapes quotes, <, >, & and '
            bookmarkStr += "<span onclick='GetDirList(" + new Gson().toJson(item.url) + ")'>" + TextUtils.htmlEncode(item.name) + "</span>";
            bookmarkStr += "</a>";
            bookmarkStr += "</li>";
          }
          html_out.append("<li>&nbsp;</li>");
          html_out
              .append("<li class='nav-header bookmarks' style='cursor: pointer; cursor: hand;' onclick='$(\".left_menu_bookmark\").slideToggle();'><i class='fa fa-star-o fa-lg'></i>");
          html_out.append(" <strong>" + "Bookmarks" + "</strong> </li>");
          html_out.append(bookmarkStr);
          // Hidden input group that the link below reveals for naming a new bookmark.
          html_out.append("<div class='input-group' id='bookmark_add' style='display:none'>");
          html_out
              .append("<input type='text' style='text-align:center' class='form-control' id='bookmark_name' name='bookmark_name' placeholder='type name'></input>");
          html_out.append("<span class='input-group-btn'><a href='javascript:void(0);' onclick='addBookmark();' class='btn btn-primary'>Ok</button></span>");
          html_out.append("</div>");
          html_out.append("<a href='#' id='bookmark_name' onclick='showAddBookmarkDialog();'>bookmark folder</a>");
        }

        {// Show storages
          SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(dowService.getApplicationContext());
          // Same pattern as for bookmarks: the preference hides the shortcut links of the external
          // storage root at first.
          boolean storageHide = sharedPref.getBoolean(SettingActivity.KEY_PREF_COLLAPSE_STORAGE, false);

          String displayStr;
          if (storageHide) {
            displayStr = "display:none";
          }
          else
            displayStr = "";
          Iterator<Map.Entry<String, String>> it = getStoragePaths().entrySet().iterator();

          while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            html_out.append("<li>&nbsp;</li>");
            // Each header toggles the elements whose class is the storage key, so keys must be
            // valid CSS class names; the heading shows the root folder's last path segment.
            html_out.append("<li class='nav-header' style='cursor: pointer; cursor: hand;' onclick='$(\"." + pairs.getKey() + "\").slideToggle();'><i class='fa fa-hdd-o fa-lg'></i> <strong>"
                + "Storage" + "</strong>" + " (" + new File(pairs.getValue()).getName() + ")" + "</li>");

            // Only the root equal to the external storage path gets the Home link plus the
            // well-known folder shortcuts.
            if (getExternalStoragePath() != null && pairs.getValue().equals(getExternalStoragePath())) {
              if (getExternalStoragePath() != null) {
                html_out.append("<li class='left_menu " + pairs.getKey() + "' style='" + displayStr
                    + "'><a href='javascript:void(0);' onclick='GetDirList(\"");
                html_out.append(getExternalStoragePath()).append("\")' ><i class='fa fa-home fa-lg'></i> " + "Home" + "</a></li>");
              }

              // Folders
              if (getDownloadsPath() != null) {
                html_out.append("<li class='left_menu " + pairs.getKey() + "' style='" + displayStr
                    + "'><a href='javascript:void(0);' onclick='GetDirList(\"");
                html_out.append(getDownloadsPath()).append("\")'>" + "<i class='fa fa-download fa-lg'></i> " + "Downloads" + "</a></li>");
              }
              if (getDCIMPath() != null) {
                html_out.append("<li class='left_menu " + pairs.getKey() + "' style='" + displayStr
                    + "'><a href='javascript:void(0);' onclick='GetDirList(\"");
                html_out.append(getDCIMPath()).append("\")'>" + "<i class='fa fa-picture-o fa-lg'></i> " + "Gallery" + "</a></li>");
              }
              if (getPicturesPath() != null) {
                html_out.append("<li class='left_menu " + pairs.getKey() + "' style='" + displayStr
                    + "'><a href='javascript:void(0);' onclick='GetDirList(\"");
                html_out.append(getPicturesPath()).append("\")'>" + "<i class='fa fa-camera fa-lg'></i> " + "Pictures" + "</a></li>");
              }
              if (getMoviesPath() != null) {
                html_out.append("<li class='left_menu " + pairs.getKey() + "' style='" + displayStr
                    + "'><a href='javascript:void(0);' onclick='GetDirList(\"");
                html_out.append(getMoviesPath()).append("\")'>" + "<i class='fa fa-video-camera fa-lg'></i> " + "Movies" + "</a></li>");
              }
              if (getMusicPath() != null) {
                html_out.append("<li class='left_menu " + pairs.getKey() + "' style='" + displayStr
                    + "'><a href='javascript:void(0);' onclick='GetDirList(\"");
                html_out.append(getMusicPath()).append("\")'>" + "<i class='fa fa-music fa-lg'></i> " + "Music" + "</a></li>");
              }
              if (getDocumentsPath() != null) {
                html_out.append("<li class='left_menu " + pairs.getKey() + "' style='" + displayStr
                    + "'><a href='javascript:void(0);' onclick='GetDirList(\"");
                html_out.append(getDocumentsPath()).append("\")'>" + "<i class='fa fa-file fa-lg'></i> " + "Documents" + "</a></li>");
              }
              if (getPodcastsPath() != null) {
                html_out.append("<li class='left_menu " + pairs.getKey() + "' style='" + displayStr
                    + "'><a href='javascript:void(0);' onclick='GetDirList(\"");
                html_out.append(getPodcastsPath()).append("\")'>" + "<i class='fa fa-microphone fa-lg'></i> " + "Podcasts" + "</a></li>");
              }
              if (getNotificationsPath() != null) {
                html_out.append("<li class='left_menu " + pairs.getKey() + "' style='" + displayStr
                    + "'><a href='javascript:void(0);' onclick='GetDirList(\"");
                html_out.append(getNotificationsPath()).append("\")'>" + "<i class='fa fa-volume-up fa-lg'></i> " + "Notifications" + "</a></li>");
              }
              if (getRingtonesPath() != null) {
                html_out.append("<li class='left_menu " + pairs.getKey() + "' style='" + displayStr
                    + "'><a href='javascript:void(0);' onclick='GetDirList(\"");
                html_out.append(getRingtonesPath()).append("\")'>" + "<i class='fa fa-bullhorn fa-lg'></i> " + "Ringtones" + "</a></li>");
              }
              if (getAlarmsPath() != null) {
                html_out.append("<li class='left_menu " + pairs.getKey() + "' style='" + displayStr
                    + "'><a href='javascript:void(0);' onclick='GetDirList(\"");
                html_out.append(getAlarmsPath()).append("\")'>" + "<i class='fa fa-bell fa-lg'></i> " + "Alarms" + "</a></li>");
              }

              // Empty item with id size_append_ plus the key, left for the page scripts to fill.
              html_out.append("<li class='" + pairs.getKey() + "' id='size_append_" + pairs.getKey() + "'>&nbsp;</li>");
            }
            else {
              if (pairs.getValue() != null) {
                // Other roots get only a Home link, and it is always visible because no displayStr
                // is applied.
                html_out.append("<li class='left_menu " + pairs.getKey() + "'>" + "<a href='javascript:void(0);' onclick='GetDirList(\"");
                html_out.append(pairs.getValue()).append("\")' ><i class='fa fa-home fa-lg'></i> " + "Home" + "</a></li>");

                html_out.append("<li class='" + pairs.getKey() + "' id='size_append_" + pairs.getKey() + "'>&nbsp;</li>");
              }
            }
          }
        }

        {// Show WiFi
          html_out.append("<li class='nav-header'><i class='fa fa-signal fa-lg'></i> <strong>" + "WIFI" + "</strong></li>");
          html_out.append("<li>&nbsp;</li>");
          // Network name shown as a label; a null name prints as the text "null".
          html_out.append("<li><span class='label label-info' style='font-weight:bold;'>" + getWifiName() + "</span></li>");
        }

        {// Show links
          // The Links section appears only when enabled, and CURRENT_STORE decides which badge it
          // holds.
          if (isEnableGooglePlayIcon()) {
            html_out.append("<li>&nbsp;</li>");
            html_out.append("<li class='nav-header'><i class='fa fa-external-link fa-lg'></i> <strong>" + "Links" + "</strong></li>");
            html_out.append("<li>&nbsp;</li>");

            if (CURRENT_STORE.equals(GOOGLE_STORE)) {
              html_out
                  .append("<li><a href='https://play.google.com/store/apps/details?id=com.zalberia.droidoverwifipro'><img alt='Android app on Google Play' src='"
                      + getFullAddress() + "/dow_res/img/en_app_rgb_wo_45.png'/></a></li>");
            }
            else if (CURRENT_STORE.equals(OPERA_STORE)) {
              html_out
                  .append("<li><a href='http://apps.opera.com/badge.php?a=c&v=white&did=98969' target='blank'><img src='"
                      + getFullAddress()
                      + "/dow_res/img/opera_badge.png' width='140' alt='Opera Mobile Store'  title='Opera Mobile Store' class='img-responsive'/></a></li>");
            }
            else if (CURRENT_STORE.equals(SLIDEME_STORE)) {
              html_out
                  .append("<div style='margin:-5px 0;padding:0;font-size:small'>Get the <a href='http://slideme.org/application/droid-over-wifi-pro'>Droid Over Wifi</a> Android app from <a href='http://slideme.org/'>SlideME</a>.</div>");
            }
          }
        }

        html_out.append("</ul>");
      }
      html_out.append("</div>");
      html_out.append("</div>");
      {// Main part
        // Folder
        html_out.append("<div class='span9 span-fixed-sidebar'>");
        {
          html_out.append("<div id='row'>");
          {// file menu
            // Empty breadcrumb, filled by the page scripts.
            html_out.append("<h2><ol class='breadcrumb' id='bread'></ol></h2>");
            // The Upload, New Folder, Rename, Move, Copy and Delete buttons open modals by id
            // through data-target, so each target id must match a modal div defined below.
            html_out.append("<div class='btn-group file_menu' id='file_btn_menu'>");
            // Upload button
            html_out.append("<button style='font-weight:normal;' class='btn btn-default2' data-toggle='modal' data-target='#mf_up'>");
            html_out.append("<i class='fa fa-upload fa-lg'></i> " + "Upload" + "</button>");
            {// Download
              html_out.append("<button style='font-weight:normal;' class='btn btn-default2' onclick='DownloadFileOrDir(false);'>");
              html_out.append("<i class='fa fa-download fa-lg'></i> " + "Download" + "</button>");
            }
            {// Create dir

              html_out.append("<button style='font-weight:normal;' class='btn btn-default2' data-toggle='modal' data-target='#create_dir'>");
              html_out.append("<i class='fa fa-folder fa-lg'></i> New Folder" + "</button>");
            }
            {// rename file or folder

              html_out.append("<button style='font-weight:normal;' class='btn btn-default2' data-toggle='modal' data-target='#rf_dir'>");
              html_out.append("<i class='fa fa-pencil fa-lg'></i> " + "Rename" + "</button>");
            }
            {// move file or folder
              html_out.append("<button style='font-weight:normal;' class='btn btn-default2' data-toggle='modal' data-target='#mf_dir'>");
              html_out.append("<i class='fa fa-share fa-lg'></i> " + "Move" + "</button>");
            }
            {// copy file or folder
              html_out.append("<button style='font-weight:normal;' class='btn btn-default2' data-toggle='modal' data-target='#cp_dir'>");
              html_out.append("<i class='fa fa-files-o fa-lg'></i> " + "Copy" + "</button>");
            }
            {// delete file or folder
              html_out.append("<button style='font-weight:normal;' class='btn btn-default2' data-toggle='modal' data-target='#del_file_dir'>");
              html_out.append("<i class='fa fa-trash-o fa-lg'></i> " + "Delete" + "</button>");
            }
            {// folder size
              // Reloads the current folder through GetDirList with a third argument of 1, the same
              // value the list command's size parameter needs to turn on folder sizes.
              html_out
                  .append("<button style='font-weight:normal;' class='btn btn-default2' onclick='GetDirList(g_dir, \"same\", 1);' id='btn_folder_size'>");
              html_out.append("<i class='fa fa-bar-chart-o fa-lg'></i> " + "Size" + "</button>");
            }
            {// Gallery view
              html_out.append("<button style='font-weight:normal;' class='btn btn-default2' onclick='ToggleGallery();'>");
              html_out.append("<i class='fa fa-th fa-lg'></i> " + "Media View" + "</button>");
            }
            {
              html_out.append("<img src='" + getFullAddress() + "/dow_res/img/loader.gif' style='display:none' id='loading'/>");
            }
            html_out.append("</div>");
          }

          {// Errors info local modal div for popup
            html_out.append("<br>");
            // Page-level error and info modals; scripts set their text through the ids
            // dow_error_msg and dow_info_msg.
            html_out.append("<div id='dow_error' class='modal fade'>");
            html_out.append("<div class='modal-dialog'>");
            html_out.append("<div class='modal-content alert alert-block alert-danger '>");
            html_out.append("<div class='modal-header'>");
            html_out.append("<h4><i class='fa fa-bug fa-lg'></i> <strong>Uuups!</strong></h4>");
            html_out.append("</div>");
            html_out.append("<div class='modal-body'>");
            html_out.append("<p><strong  id='dow_error_msg'>DroidOverWifi thinks that your are trying to access wrong file or directory</strong></p>");
            html_out
                .append("<p><a class='btn btn-danger' href='javascript:void(0);' onclick=\"$('#dow_error').modal('hide');\"'>Got it!</a></p>");
            html_out.append("</div>");
            html_out.append("</div>");
            html_out.append("</div>");
            html_out.append("</div>");

            html_out.append("<div id='dow_info' class='modal fade'>");
            html_out.append("<div class='modal-dialog'>");
            html_out.append("<div class='modal-content alert alert-block alert-info '>");
            html_out.append("<div class='modal-header'>");
            html_out.append("<h4><i class='fa fa-info fa-lg'></i> <strong>Info!</strong></h4>");
            html_out.append("</div>");
            html_out.append("<div class='modal-body'>");
            html_out.append("<p><strong  id='dow_info_msg'>DroidOverWifi says</strong></p>");
            html_out.append("<p><a class='btn btn-default' href='javascript:void(0);' onclick=\"$('#dow_info').modal('hide');\"'>Got it!</a></p>");
            html_out.append("</div>");
            html_out.append("</div>");
            html_out.append("</div>");
            html_out.append("</div>");
          }

          {// Create folder modal div
            // Create-folder dialog: current_dir shows the target, current_dir_val holds it, and
            // Create calls CreateDir().
            html_out.append("<div id='create_dir' class='modal fade'>");
            html_out.append("<div class='modal-dialog'>");
            html_out.append("<div class='modal-content'>");
            {
              html_out.append("<div class='modal-header'>");
              html_out.append("<button type='button' class='close' aria-hidden='true' onclick=\"$('#create_dir').modal('hide');\" style='padding-bottom:5px;'>&times;</button>");
              html_out.append("<table class='table table-condensed' style='margin-bottom:2px;'>");
              html_out.append("<tr><td style='width:13%;color:#428bca'><strong>new folder:</strong></td><td> <ol class='breadcrumb' id='current_dir' style='display:inline;background-color:transparent;font-size:12px;'></ol></td></tr>");
              html_out.append("</table>");
              html_out.append("<input type='hidden' id='current_dir_val' value=''/>");
              html_out.append("</div>");
            }
            {
              html_out.append("<div class='modal-body'>");

              html_out.append("<div class='input-group'>");
              html_out.append("<span class='input-group-addon'><i class='fa fa-folder fa-lg'></i></span>");
              html_out
                  .append("<input type='text' class='form-control' placeholder='Enter new directory name' id='dir_name' onkeyup='ChangeNewDirectoryText(this.value);'>");
              html_out.append("<span class='input-group-btn'>");
              html_out.append("<button class='btn btn-primary' type='button' onclick='CreateDir();'>" + "Create" + "</button>");
              html_out.append("</span>");
              html_out.append("</div>");

              html_out.append("</div>");
            }
            html_out.append("</div>");
            html_out.append("</div>");
            html_out.append("</div>");
            html_out.append("</div>");
          }

          {// Rename modal div

            // Rename dialog: hidden inputs f_rename_old_val and f_rename_new_val hold the old and
            // new paths, and rename_file_folder expects both as complete paths.
            html_out.append("<div id='rf_dir' class='modal fade'>");
            html_out.append("<div class='modal-dialog'>");
            html_out.append("<div class='modal-content'>");
            {
              html_out.append("<div class='modal-header' style='padding-bottom:0px;'>");
              html_out
                  .append("<button type='button' class='close' aria-hidden='true' onclick=\"$('#rf_dir').modal('hide');\" style='padding-bottom:5px;'>&times;</button>");
              html_out.append("<table class='table table-condensed' style='margin-bottom:2px;'>");
              html_out.append("<tr><td style='width:5%;color:#428bca'><strong>from:</strong></td><td> <ol class='breadcrumb' id='f_rename_old' "
                  + "style='display:inline;background-color:transparent;font-size:12px;'></ol></td></tr>");
              html_out.append("<tr><td style='color:#428bca'><strong>to:</strong></td><td> <ol class='breadcrumb' id='f_rename_new' "
                  + "style='display:inline;background-color:transparent;font-size:12px;'></ol></td></tr>");
              html_out.append("</table>");
              html_out.append("<input type='hidden' id='f_rename_old_val' value=''/>");
              html_out.append("<input type='hidden' id='f_rename_new_val' value=''/>");
              html_out.append("</div>");
            }
            {
              html_out.append("<div class='modal-body'>");

              html_out.append("<div id='rename_msg' class='alert alert-info' style='display:none'></div>");
              html_out.append("<div class='input-group'>");
              html_out.append("<span class='input-group-addon'><i class='fa fa-pencil fa-lg'></i></span>");
              html_out
                  .append("<input type='text' class='form-control' placeholder='Enter new name' id='rf_dir_name' onkeyup='ChangeRenameFileText(this.value);'>");
              html_out.append("<span class='input-group-btn'>");
              html_out.append("<button class='btn btn-primary' type='button' id='rename_btn' onclick='RenameFile();'>" + "Rename" + "</button>");
              html_out.append("</span>");
              html_out.append("</div>");

              html_out.append("</div>");
            }
            html_out.append("</div>");
            html_out.append("</div>");
            html_out.append("</div>");
          }

          {// Move modal div
            // Move dialog: the destination field mfd_name sits above the absolutely positioned
            // typeahead list, layered at z-index 100.
            html_out.append("<div id='mf_dir' class='modal fade'>");
            html_out.append("<div class='modal-dialog'>");
            html_out.append("<div class='modal-content'>");
            {
              html_out.append("<div class='modal-header' style='padding-bottom:0px;'>");
              html_out
                  .append("<button type='button' class='close' aria-hidden='true' onclick=\"$('#mf_dir').modal('hide');\" style='padding-bottom:5px;'>&times;</button>");
              html_out.append("<table class='table table-condensed' style='margin-bottom:2px;'>");
              html_out.append("<tr><td style='width:5%;color:#428bca'><strong>from:</strong></td><td> <ol class='breadcrumb' id='move_current_path' "
                  + "style='display:inline;background-color:transparent;font-size:12px;'></ol></td></tr>");
              html_out.append("<tr><td style='width:5%;color:#428bca'><strong>to:</strong></td><td> <ol class='breadcrumb' id='new_path_append' "
                  + "style='display:inline;background-color:transparent;font-size:12px;'></ol></td></tr>");
              html_out.append("</table>");
              html_out.append("</div>");
            }
            {
              html_out.append("<div class='modal-body'>");

              html_out.append("<div id='move_msg' class='alert alert-info' style='display:none;'></div>");
              html_out.append("<div class='input-group'>");
              html_out.append("<span class='input-group-addon'><i class='fa fa-share fa-lg'></i></span>");
              html_out.append("<input type='text' class='form-control' placeholder='Enter move to location' id='mfd_name'>");
              html_out.append("<span class='input-group-btn' >");
              html_out.append("<button class='btn btn-primary' id='m_btn' type='button' onclick='PreMoveFile();'>" + "Move" + "</button>");
              html_out.append("</span>");
              html_out.append("</div>");

              html_out
                  .append("<ul class='nav nav-pills nav-stacked' id='typeahead' style=' background-color: #ffffff;position:absolute;z-index:100;width:480px;'></ul>");

              html_out.append("</div>");
            }
            html_out.append("</div>");
            html_out.append("</div>");
            html_out.append("</div>");
          }

          {// Copy modal div
            // Copy dialog with the same layout as Move under cp_ and cfd_ ids, so scripts can
            // drive the two dialogs separately.
            html_out.append("<div id='cp_dir' class='modal fade'>");
            html_out.append("<div class='modal-dialog'>");
            html_out.append("<div class='modal-content'>");
            {
              html_out.append("<div class='modal-header' style='padding-bottom:0px;'>");
              html_out
                  .append("<button type='button' class='close' aria-hidden='true' onclick=\"$('#cp_dir').modal('hide');\" style='padding-bottom:5px;'>&times;</button>");
              html_out.append("<table class='table table-condensed' style='margin-bottom:2px;'>");
              html_out.append("<tr><td style='width:5%;color:#428bca'><strong>from:</strong></td><td> <ol class='breadcrumb' id='cp_current_path' "
                  + "style='display:inline;background-color:transparent;font-size:12px;'></ol></td></tr>");
              html_out.append("<tr><td style='width:5%;color:#428bca'><strong>to:</strong></td><td> <ol class='breadcrumb' id='cp_new_path_append' "
                  + "style='display:inline;background-color:transparent;font-size:12px;'></ol></td></tr>");
              html_out.append("</table>");
              html_out.append("</div>");
            }
            {
              html_out.append("<div class='modal-body'>");

              html_out.append("<div id='cp_msg' class='alert alert-info' style='display:none;'></div>");
              html_out.append("<div class='input-group'>");
              html_out.append("<span class='input-group-addon'><i class='fa fa-files-o fa-lg'></i></span>");
              html_out.append("<input type='text' class='form-control' placeholder='Enter copy to location' id='cfd_name'>");
              html_out.append("<span class='input-group-btn' >");
              html_out.append("<button class='btn btn-primary' id='c_btn' type='button' onclick='PreCopyFile();'>" + "Copy" + "</button>");
              html_out.append("</span>");
              html_out.append("</div>");

              html_out
                  .append("<ul class='nav nav-pills nav-stacked' id='cp_typeahead' style=' background-color: #ffffff;position:absolute;z-index:100;width:480px;'></ul>");

              html_out.append("</div>");
            }
            html_out.append("</div>");
            html_out.append("</div>");
            html_out.append("</div>");
          }

          {// Delete file/folder modal div
            // Delete confirmation: del_files_list starts empty for the selected names, and the
            // button calls DeleteFileOrDir().
            html_out.append("<div id='del_file_dir' class='modal fade'>");
            html_out.append("<div class='modal-dialog'>");
            html_out.append("<div class='modal-content'>");
            {
              html_out.append("<div class='modal-header'>");
              html_out
                  .append("<button type='button' class='close' aria-hidden='true' onclick=\"$('#del_file_dir').modal('hide');\">&times;</button>");
              html_out.append("<i class='fa fa-trash-o fa-lg'></i> " + "<label>Delete files and folders</label>");
              html_out.append("</div>");
            }

            {
              html_out.append("<div class='modal-body'>");

              html_out.append("<div id='del_msg' class='alert alert-info' style='display:none;'></div>");

              html_out.append("<div class='input-group'>");
              html_out.append("<div id='del_files_list' class='alert alert-info'></div>");
              html_out.append("<button class='btn btn-primary' id='del_btn' type='button' onclick='DeleteFileOrDir();'>" + "Delete" + "</button>");
              html_out.append("</div>");

              html_out.append("</div>");

            }
            html_out.append("</div>");
            html_out.append("</div>");
            html_out.append("</div>");
          }

          {// Delete all history items modal div
            // History-clearing confirmation; none of the toolbar buttons targets it.
            html_out.append("<div id='del_file_history' class='modal fade'>");
            html_out.append("<div class='modal-dialog'>");
            html_out.append("<div class='modal-content'>");
            {
              html_out.append("<div class='modal-header'>");
              html_out
                  .append("<button type='button' class='close' aria-hidden='true' onclick=\"$('#del_file_history').modal('hide');\">&times;</button>");
              html_out.append("<i class='fa fa-trash-o fa-lg'></i> " + "<label>Delete all history</label>");
              html_out.append("</div>");
            }

            {
              html_out.append("<div class='modal-body'>");

              html_out
                  .append("<div id='del_history_msg' class='alert alert-warning' style=''>All history will be deleted for ever. Are you sure you want to continue?</div>");

              html_out.append("<div class='input-group'>");
              html_out.append("<button class='btn btn-primary' id='del_btn' type='button' onclick='DelHistory(true);'>" + "Yes, Delete" + "</button>");
              html_out.append("</div>");

              html_out.append("</div>");

            }
            html_out.append("</div>");
            html_out.append("</div>");
            html_out.append("</div>");
          }

          {// add file to upload queue, in modal div

            // Upload chooser: the file_type radio group offers file or folder before
            // UploadDialog() is called.
            html_out.append("<div id='mf_up' class='modal fade'>");
            html_out.append("<div class='modal-dialog'>");
            html_out.append("<div class='modal-content' style='width:370px;'>");
            {
              html_out.append("<div class='modal-header'>");
              html_out
                  .append("<button type='button' class='close' aria-hidden='true' onclick=\"$('#mf_up').modal('hide');\">&times;</button>");
              html_out.append("<i class='fa fa-upload fa-lg'></i> " + "<label>Select file type:</label>");
              html_out.append("</div>");
            }

            html_out.append("<div class='modal-body'>");

            html_out.append("<div id='' class=\"btn-group\" data-toggle=\"buttons\">");
            {
              html_out.append("<label class='btn btn-default2 active'>");
              html_out.append("<input type='radio' name='file_type' value='file' checked=''>");
              html_out.append("<i class='fa fa-file-o fa-lg'>&nbsp;</i>" + "File" + "</label>");
              html_out.append("<label class='btn btn-default2'>");
              html_out.append("<input type=\"radio\" name=\"file_type\" value=\"folder\">");
              html_out.append("<i class='fa fa-folder fa-lg'>&nbsp;</i>" + "Folder" + "</label>");
            }
            html_out.append("</div>");
            {
              html_out.append("<button class='btn btn-primary pull-right' type='button' onclick='UploadDialog();' id='up_btn'>" + "Choose" + "</button>");
            }
            html_out.append("</div>");
            html_out.append("</div>");
            html_out.append("</div>");
            html_out.append("</div>");
          }

          {// Download multiple files
            html_out.append("<br>");
            // Download dialog for several items: DownloadMultiple() asks for one archive, and
            // DownloadFileOrDir(true) fetches the items one by one.
            html_out.append("<div id='mf_dw' class='modal fade'>");
            html_out.append("<div class='modal-dialog'>");
            html_out.append("<div class='modal-content'>");
            {
              html_out.append("<div class='modal-header'>");
              html_out
                  .append("<button type='button' class='close' aria-hidden='true' onclick=\"$('#mf_dw').modal('hide');\">&times;</button>");
              html_out.append("<i class='fa fa-download fa-lg'></i> " + "<label>Download</label>");
              html_out.append("</div>");
            }

            {
              html_out.append("<div class='modal-body'>");

              html_out.append("<div id='mf_list' class='alert alert-info'></div>");
              html_out.append("<button class='btn btn-primary' type='button' onclick='DownloadMultiple();' id='dl_btn'>" + "Yes, do it please!" + "</button>");
              html_out.append("<button class='btn btn-default' type='button' onclick='DownloadFileOrDir(true);' id='dl_no_zip_btn'>"
                  + "No, download without ZIP one by one!" + "</button>");

              html_out.append("</div>");

            }
            html_out.append("</div>");
            html_out.append("</div>");
            html_out.append("</div>");
          }

          {// gallery field
            // Media view area, hidden until ToggleGallery runs; the counters img_cont, vid_cont
            // and mus_cont start at 0.
            html_out.append("<br>");
            html_out.append("<div style='width:100%'>");
            html_out.append("<div style='width:70%;float:left'>");
            html_out.append("<div id='gallery' style='display:none'>");
            {
              html_out.append("<button style='font-weight:normal;' class='btn btn-default2' onclick='ShowPictures();'>");
              html_out.append("<i class='fa fa-camera fa-lg'></i> " + "Show Pictures" + " (<span id='img_cont'>0</span>)</button>");
              html_out.append("<button style='font-weight:normal;' class='btn btn-default2' onclick='ShowVideos();'>");
              html_out.append("<i class='fa fa-video-camera fa-lg'></i> " + "Show Videos" + " (<span id='vid_cont'>0</span>)</button>");
              html_out.append("<button style='font-weight:normal;' class='btn btn-default2' onclick='ShowMusic();'>");
              html_out.append("<i class='fa fa-music fa-lg'></i> " + "Show Music" + " (<span id='mus_cont'>0</span>)</button>");

              html_out.append("<div id='videos' style='display:none'>");
              html_out.append("</div>");
              html_out.append("<br/>");
              html_out.append("<div id='images' style='display:none'>");
              html_out.append("</div>");
              html_out.append("<br/>");
              html_out.append("<div id='music' style='display:none'>");
              html_out.append("</div>");
            }
            html_out.append("</div>");
          }
          {// History field
            String historybar = "";
            html_out.append("<table class='table table-hover table-condensed file_list' style='max-width:1000px;'  id='file_list'>");
            {
              html_out.append("<thead><tr class='file_menu'><td class='first_row_width'></td><td>");
              html_out.append("<a href='javascript:void(0);' onclick=\"GetDirList('");
              if (up == null)
                up = "/";
              // The parent path goes into a single-quoted JavaScript string as is; at the root it
              // is "/".
              html_out.append(up).append("');\" id='up'><i class='fa fa-mail-reply fa-lg'></i> Previous directory</a></td>");
              html_out.append("<td style='width:10&#37;'>&nbsp;-</td>");
              html_out.append("<td style='width:20&#37;'>&nbsp;-</td>");
              html_out.append("</tr>");
            }
            {
              html_out.append("<tr class='file_menu'><th class='first_row_width'><input type='checkbox' id='select_all' onclick='SelectAll();'></th>");

              {
                // The header links pass n, s and m, the same codes the list command takes for name
                // ascending, largest size first and oldest date first.
                html_out.append("<th><a href='javascript:void(0);' onclick='GetDirList(g_dir, \"n\");'><i class='fa fa-sort fa-lg'></i> " + "Name" + "</a></th>");
                html_out.append("<th><a href='javascript:void(0);' onclick='GetDirList(g_dir, \"s\");'><i class='fa fa-sort fa-lg'></i> " + "Size" + "</a></th>");
                html_out.append("<th><a href='javascript:void(0);' onclick='GetDirList(g_dir, \"m\");'><i class='fa fa-sort fa-lg'></i> " + "Modified" + "</a></th>");
              }
              html_out.append("</tr>");
              html_out.append("</thead>");
            }
            {
              // Empty body; rows are added by the page scripts.
              html_out.append("<tbody>");
              html_out.append("</tbody>");
            }
            html_out.append("</table>");
            html_out.append("</div>");
            html_out.append(historybar);
          }
          html_out.append("</div>");
        }
        html_out.append("</div>");
      }

      html_out.append("</div>");
      html_out.append("</div>");

      html_out.append("<div style='position:fixed; right:0px;left:auto; width: 350px; bottom: 0px;'>");
      {// Upload file list
        html_out.append("<div class='panel panel-primary' style='z-index:150;width:320px;text-align:left;display:inline-block;margin-bottom:0px;'>");
        html_out.append("<div class='panel-heading' style='height:30px;'>");
        html_out.append("<i class='fa fa-upload fa-lg' onclick='ToggleUploadsDialog();' style='cursor: pointer; cursor: hand;'></i>");
        html_out.append("<i class='fa fa-trash-o fa-lg pull-right' onclick='DelComplitedAndFailedUploads();' style='cursor: pointer; cursor: hand;'></i>");
        html_out.append("</div>");

        html_out.append("<div class='panel-body' id='upload_files_bar' style='display:none;height:400px'>");
        {
          // Hidden forms that post multipart data to /upload_file and /upload_folder, the two
          // upload commands of serve; the folder picker's webkitdirectory, directory and
          // mozdirectory attributes let a whole folder be chosen.
          html_out.append("<form id='upload_file' action='/upload_file' method='POST' enctype='multipart/form-data' style='display:none'>");
          html_out.append("<fieldset>");
          {
            html_out.append("<div><input type='file' id='fileselect_file' name='fileselect_file[]' multiple='multiple' /></div>");
          }
          html_out.append("</fieldset>");
          html_out.append("</form>");
        }
        {
          html_out.append("<form id='upload_folder' action='/upload_folder' method='POST' enctype='multipart/form-data' style='display:none'>");
          html_out.append("<fieldset>");
          {
            html_out
                .append("<div><input type='file' id='fileselect_folder' name='fileselect_folder[]' multiple='multiple' webkitdirectory directory mozdirectory /></div>");
          }
          html_out.append("</fieldset>");
          html_out.append("</form>");
        }
        {
          html_out.append("<div id='messages' style='height:330px;overflow-y:auto;'>");
          html_out.append("</div>");

          html_out.append("<script>");
          // Both pickers hand their selection to FileSelectHandler together with the kind, "file"
          // or "folder".
          html_out.append("$('#fileselect_folder').change(" + " function(e){ FileSelectHandler(e, 'folder'); }" + ");");
          html_out.append("$('#fileselect_file').change(" + " function(e){ FileSelectHandler(e, 'file'); }" + ");");
          html_out.append("</script>");
        }
        html_out.append("</div> ");
        html_out.append("</div>");
      }
      html_out.append("</div>");

      // Hidden values for the page scripts: the external storage root and the server's base
      // address.
      html_out.append("<input type='hidden' id='home_link' value='" + getExternalStoragePath() + "'/>");
      html_out.append("<input type='hidden' id='home_ip' value='" + getFullAddress() + "'/>");
    }
    html_out.append("</body>");

    html_out.append("</html>");
    return html_out.toString();
  }

  /**
   * Percent-encodes each path segment but keeps '/' literal and writes spaces as %20, because
   * URLEncoder alone would turn a space into '+'. Example: "/sdcard/My Music/a+b" gives
   * "/sdcard/My%20Music/a%2Bb".
   */
  public String encodeUri(String uri) {
    String newUri = "";
    // The third argument true returns the delimiters as tokens, so they can be copied or replaced
    // instead of being dropped.
    StringTokenizer st = new StringTokenizer(uri, "/ ", true);
    while (st.hasMoreTokens()) {
      String tok = st.nextToken();
      if (tok.equals("/"))
        newUri += "/";
      else if (tok.equals(" "))
        newUri += "%20";
      else {
        try {
          newUri += URLEncoder.encode(tok, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
        }
      }
    }
    return newUri;
  }

  /**
   * True only for MEDIA_MOUNTED; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and counts as
   * unavailable.
   */
  static public boolean externalMemoryAvailable() {
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }

  /**
   * Free space on the file system that holds path, as a DowFile whose name is the storage key,
   * whose isize is the byte count and whose size is the display string. StatFs throws for an
   * invalid path, so the initial zero values are never returned.
   */
  public DowFile getAvailableMemorySize(String key, String path, short fileType) {
    DowFile d = new DowFile(fileType);
    d.name = key;
    d.isize = 0;
    d.size = "0";

    StatFs stat = new StatFs(path);
    long blockSize = stat.getBlockSize();
    long availableBlocks = stat.getAvailableBlocks();
    // Both factors are longs, since the int block size was widened on assignment, so the product
    // does not overflow: 4096-byte blocks × 1 000 000 is 4 096 000 000, beyond int range.
    d.isize = availableBlocks * blockSize;
    // byteCountToDisplaySize rounds down to whole units, so 4 096 000 000 bytes shows as "3 GB".
    d.size = FileUtils.byteCountToDisplaySize(d.isize);
    return d;
  }

  /**
   * Same as getAvailableMemorySize but multiplies the total block count, giving the file system's
   * full capacity.
   */
  public DowFile getTotalMemorySize(String key, String path, short fileType) {
    DowFile d = new DowFile(fileType);
    d.name = key;
    d.isize = 0;
    d.size = "0";

    StatFs stat = new StatFs(path);
    long blockSize = stat.getBlockSize();
    long totalBlocks = stat.getBlockCount();
    d.isize = totalBlocks * blockSize;
    d.size = FileUtils.byteCountToDisplaySize(d.isize);
    return d;
  }

  /**
   * Always returns a list, available (301) first and then total (300); if StatFs throws on the
   * first call the list is empty, and if it throws on the second the list holds only the first
   * entry.
   */
  public Collection<DowFile> getStorageStat(String key, String path) {
    Collection<DowFile> info = new LinkedList<DowFile>();
    try {
      info.add(getAvailableMemorySize(key, path, (short) 301));
      info.add(getTotalMemorySize(key, path, (short) 300));
    } catch (Exception e) {
    }

    return info;
  }

  /**
   * Writes all given paths into one archive at zipPath, replacing any file already there. Entries
   * use deflate level 0, so the archive is roughly the size of its inputs.
   */
  public static void createZip(ArrayList<String> files, String zipPath) throws IOException {
    FileOutputStream fOut = null;
    BufferedOutputStream bOut = null;
    ZipArchiveOutputStream tOut = null;
    try {
      fOut = new FileOutputStream(new File(zipPath));
      bOut = new BufferedOutputStream(fOut);
      tOut = new ZipArchiveOutputStream(bOut);
      // UTF-8 entry names keep non-ASCII file names intact inside the archive.
      tOut.setEncoding("UTF-8");
      tOut.setLevel(Deflater.NO_COMPRESSION);

      for (String fileName : files) {
        addFileToZip(tOut, fileName, "");
      }
    } finally {
      // The finally block finishes and closes the streams even when adding an entry threw, so a
      // partial archive is left at zipPath.
      if (tOut != null) {
        tOut.finish();
        tOut.close();
      }
      if (bOut != null)
        bOut.close();
      if (fOut != null)
        fOut.close();
    }
  }

  /**
   * Adds path under base and, for a directory, every descendant beneath it. Example: zipping
   * "/sdcard/DCIM" that holds a.jpg yields "DCIM/" and then "DCIM/a.jpg".
   */
  private static void addFileToZip(ZipArchiveOutputStream zOut, String path, String base) throws IOException {
    File f = new File(path);
    String entryName = base + f.getName();
    // An entry built from a File takes its modification time and, for a directory, gets the
    // trailing slash that marks a directory entry.
    ZipArchiveEntry zipEntry = new ZipArchiveEntry(f, entryName);
    zOut.putArchiveEntry(zipEntry);

    if (f.isFile()) {
      FileInputStream fInputStream = null;
      try {
        fInputStream = new FileInputStream(f);
        IOUtils.copy(fInputStream, zOut);
        // Closing the entry after the copy completes its data before the next entry is opened.
        zOut.closeArchiveEntry();
      } finally {
        IOUtils.closeQuietly(fInputStream);
      }
    }
    else {
      // A directory entry carries no data and must be closed before any child entry is opened,
      // because zip entries cannot nest.
      zOut.closeArchiveEntry();
      File[] children = f.listFiles();
      // listFiles gives null for an unreadable directory, which then appears in the archive with
      // no children.
      if (children != null) {
        for (File child : children) {
          // Children are passed as absolute paths, and the base grows by one folder name at each
          // level.
          addFileToZip(zOut, child.getAbsolutePath(), entryName + "/");
        }
      }
    }
  }

  public void setPhoneName(String phoneName) {
    this.phoneName = phoneName;
  }

  public String getPhoneName() {
    return phoneName;
  }

  public void setWifiName(String wifiName) {
    this.wifiName = wifiName;
  }

  public String getWifiName() {
    return wifiName;
  }

  public void setInternalStoragePath(String path) {
    this.internalStoragePath = path;
  }

  public String getInternalStoragePath() {
    return internalStoragePath;
  }

  public void setExternalStoragePath(String path) {
    this.externalStoragePath = path;
  }

  public String getExternalStoragePath() {
    return externalStoragePath;
  }

  public void setAlarmsPath(String path) {
    this.alarmsPath = path;
  }

  public String getAlarmsPath() {
    return alarmsPath;
  }

  public void setDCIMPath(String path) {
    this.DCIMPath = path;
  }

  public String getDCIMPath() {
    return DCIMPath;
  }

  public void setDownloadsPath(String path) {
    this.downloadsPath = path;
  }

  public String getDownloadsPath() {
    return downloadsPath;
  }

  public void setMoviesPath(String path) {
    this.moviesPath = path;
  }

  public String getMoviesPath() {
    return moviesPath;
  }

  public void setMusicPath(String path) {
    this.musicPath = path;
  }

  public String getMusicPath() {
    return musicPath;
  }

  public void setPicturesPath(String path) {
    this.picturesPath = path;
  }

  public String getPicturesPath() {
    return picturesPath;
  }

  public void setRingtonesPath(String path) {
    this.ringtonesPath = path;
  }

  public String getRingtonesPath() {
    return ringtonesPath;
  }

  public void setPodcastsPath(String path) {
    this.podcastsPath = path;
  }

  public String getPodcastsPath() {
    return podcastsPath;
  }

  /**
   * Orders list entries by isize alone: desc false puts larger sizes first, and desc true puts
   * smaller sizes first. serve passes true for "sd", so both size orders match the file
   * comparators used before sizes were known.
   */
  public class FileComparator implements Comparator<DowFile> {
    private boolean desc = false;

    FileComparator(boolean isDesc) {
      desc = isDesc;
    }

    /**
     * Example: isize 5 and 9 with desc false gives 1 because 5 < 9, so 9 sorts first; with desc
     * true it gives -1 and 5 sorts first. Equal sizes give 0.
     */
    @Override
    public int compare(DowFile o1, DowFile o2) {
      int result = 1;
      if (o1.isize > o2.isize)
        result = desc ? result : -1;
      else if (o1.isize < o2.isize)
        result = desc ? -1 : result;
      else
        result = 0;
      return result;
    }
  }
}
