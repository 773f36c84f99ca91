package com.zalberia.droidoverwifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The web side: HTTP on 127.0.0.1 against the DowServer that DoWService starts. */
@RunWith(RobolectricTestRunner.class)
public class DowServerTest {
  private Context app;
  private ServiceController<DoWService> service;
  private String base;
  private String pin;
  private String token;
  private File home;
  private File dir;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Phone.setUp();
    int port;
    // Port 0 lets the system choose a free port; the socket is closed at once so the service can
    // bind it.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // onStartCommand reads the port from this preference, so the server listens on the port just
    // found.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SettingActivity.KEY_PREF_PORT_NUMBER, String.valueOf(port)).commit();
    app.startService(new Intent(app, DoWService.class));
    service = Phone.startRequestedService();
    List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    // The service sends the PIN in its last broadcast; auto-password defaults to on, so the PIN
    // has five digits.
    pin = broadcasts.get(broadcasts.size() - 1).getStringExtra(Main.PASSWORD);
    base = "http://127.0.0.1:" + port;
    String cookie = open("/authorize?password=" + pin, false).getHeaderField("set-cookie");
    // Keeps only name=value from the Set-Cookie header, dropping the attributes after the first
    // semicolon, so it can be sent back as a Cookie header.
    token = cookie.substring(0, cookie.indexOf(';'));
    home = Environment.getExternalStorageDirectory();
    dir = new File(home, "work");
    write(new File(dir, "b.txt"), "bbb");
    write(new File(dir, "A.txt"), "a");
    write(new File(dir, "sub/inner.txt"), "12345678");
    // Makes A.txt the oldest fixture, so sorting by modified time has a known order.
    new File(dir, "A.txt").setLastModified(1000000000000L);
  }

  @After
  public void tearDown() {
    // Stops the server and frees the port before the next test builds a new service.
    service.destroy();
  }

  private static void write(File file, String text) throws Exception {
    FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
  }

  private HttpURLConnection open(String path, boolean signedIn) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
    // Without the cookie the request behaves like one from a browser that has not signed in.
    if (signedIn)
      connection.setRequestProperty("Cookie", token);
    return connection;
  }

  private static String read(HttpURLConnection connection) throws Exception {
    try (InputStream in = connection.getInputStream()) {
      return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
  }

  private String get(String path) throws Exception {
    return read(open(path, true));
  }

  private JsonElement json(String path) throws Exception {
    return JsonParser.parseString(get(path));
  }

  private int type(String path) throws Exception {
    JsonElement answer = json(path);
    // Commands answer either one object or an array; for an array the first row's type is taken.
    return (answer.isJsonArray() ? answer.getAsJsonArray().get(0) : answer).getAsJsonObject().get("type").getAsInt();
  }

  private JsonArray list(String folder, String sort, int size) throws Exception {
    return json("/list?dir_path=" + folder + "&sort=" + sort + "&size=" + size).getAsJsonArray();
  }

  private static List<String> names(JsonArray rows, int type) {
    List<String> names = new ArrayList<String>();
    for (JsonElement row : rows)
      if (row.getAsJsonObject().get("type").getAsInt() == type)
        names.add(row.getAsJsonObject().get("name").getAsString());
    return names;
  }

  @Test
  public void pinSignsInAndWrongPinIsRefused() throws Exception {
    // Picks a wrong PIN that is sure to differ from the real one.
    String wrongPin = "/authorize?password=" + (pin.equals("00000") ? "11111" : "00000");
    JsonObject wrong = JsonParser.parseString(read(open(wrongPin, false))).getAsJsonObject();
    assertEquals(203, wrong.get("type").getAsInt());
    assertEquals("Wrong password!", wrong.get("name").getAsString());
    HttpURLConnection right = open("/authorize?password=" + pin, false);
    assertTrue(read(right).contains("204"));
    assertEquals(token, right.getHeaderField("set-cookie").substring(0, token.length()));
    // The session cookie is not the PIN, and a cookie that carries the PIN is refused with the PIN
    // prompt.
    assertFalse(token.contains(pin));
    HttpURLConnection pinCookie = open("/stat_battery", false);
    pinCookie.setRequestProperty("Cookie", "droidtoken=" + pin);
    assertTrue(read(pinCookie).contains("pin code"));
    String page = read(open("/", false));
    assertTrue(page.contains("pin code") && page.contains("authorize()"));
    // A command sent without the cookie gets a type 101 error instead of running.
    String command = read(open("/list?dir_path=" + dir + "&sort=n&size=0", false));
    assertTrue(command.contains("\"type\":101") && command.contains("pin code"));
    // Nine more wrong tries make ten in all, after which even the correct PIN is answered with
    // 203.
    for (int i = 0; i < 9; i++)
      read(open(wrongPin, false));
    assertTrue(read(open("/authorize?password=" + pin, false)).contains("203"));
  }

  @Test
  public void listShowsUpLinkFoldersFilesStorageAndBattery() throws Exception {
    JsonArray rows = list(dir.getPath(), "n", 0);
    assertEquals(100, rows.get(0).getAsJsonObject().get("type").getAsInt());
    // Row 0 is the up link, whose uri is the parent folder with a trailing slash.
    assertEquals(home.getPath() + "/", rows.get(0).getAsJsonObject().get("uri").getAsString());
    assertEquals(Collections.singletonList("sub"), names(rows, 1));
    assertEquals(List.of("A.txt", "b.txt"), names(rows, 2));
    // The storage row is named by the key that DoWService put into storagePaths.
    assertEquals(List.of("sdcard"), names(rows, 301));
    assertTrue(rows.get(rows.size() - 2).getAsJsonObject().get("isize").getAsLong() > 0);
    assertEquals(List.of("0.8"), names(rows, 103));
    // Fetching a folder path directly, rather than through /list, returns the HTML page, which
    // carries the home folder.
    assertTrue(get(home.getPath()).contains("id='home_link' value='" + home.getPath() + "'"));
  }

  @Test
  public void sortOrdersKeepFoldersFirst() throws Exception {
    // b.txt holds 3 bytes and A.txt 1, and A.txt is the oldest: nd reverses the name order, s puts
    // the larger file first, sd the smaller, m the older and md the newer.
    assertEquals(List.of("b.txt", "A.txt"), names(list(dir.getPath(), "nd", 0), 2));
    assertEquals(List.of("b.txt", "A.txt"), names(list(dir.getPath(), "s", 0), 2));
    assertEquals(List.of("A.txt", "b.txt"), names(list(dir.getPath(), "sd", 0), 2));
    assertEquals(List.of("A.txt", "b.txt"), names(list(dir.getPath(), "m", 0), 2));
    assertEquals(List.of("b.txt", "A.txt"), names(list(dir.getPath(), "md", 0), 2));
    // Even in md order the folder sits right after the up link at row 0.
    assertEquals("sub", list(dir.getPath(), "md", 0).get(1).getAsJsonObject().get("name").getAsString());
  }

  @Test
  public void folderSizesAreMeasuredAndSortedWithFiles() throws Exception {
    // With size=1 the server measures folders, so sub gets the 8 bytes of inner.txt and sorts
    // among the files, ahead of b.txt (3) and A.txt (1).
    JsonArray rows = list(dir.getPath(), "s", 1);
    JsonObject sub = rows.get(0).getAsJsonObject();
    assertEquals("sub", sub.get("name").getAsString());
    assertEquals(8, sub.get("isize").getAsLong());
    assertEquals(List.of("b.txt", "A.txt"), names(rows, 2));
    assertEquals("A.txt", list(dir.getPath(), "sd", 1).get(1).getAsJsonObject().get("name").getAsString());
  }

  @Test
  public void unreadableFolderAnswersAnError() throws Exception {
    // A folder that does not exist answers a single 101 row that mentions permissions.
    List<String> errors = names(list(dir.getPath() + "/missing", "n", 0), 101);
    assertEquals(1, errors.size());
    assertTrue(errors.get(0).contains("permissions"));
  }

  @Test
  public void fileOpensAndDownloadsAndImagesComeAsJpeg() throws Exception {
    assertEquals("bbb", get(dir.getPath() + "/b.txt"));
    assertEquals("bbb", get(dir.getPath() + "/b.txt?download"));
    File picture = new File(dir, "p.png");
    try (OutputStream out = new FileOutputStream(picture)) {
      Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // A PNG is served as image/jpeg when viewed, but adding ?download serves it as
    // application/octet-stream.
    assertEquals("image/jpeg", open(picture.getPath(), true).getContentType());
    assertEquals("application/octet-stream", open(picture.getPath() + "?download", true).getContentType());
  }

  @Test
  public void createFolderAndFailure() throws Exception {
    // Both missing levels, new and deeper, are created by one request.
    assertEquals(201, type("/create_folder?folder_path=" + dir + "/new/deeper"));
    assertTrue(new File(dir, "new/deeper").isDirectory());
    JsonObject again = json("/create_folder?folder_path=" + dir + "/new/deeper").getAsJsonObject();
    // Creating a folder that already exists is reported as an error.
    assertEquals(101, again.get("type").getAsInt());
  }

  @Test
  public void renameAndFailedRename() throws Exception {
    assertEquals(201, type("/rename_file_folder?old_path=" + dir + "/b.txt&new_path=" + dir + "/c.txt"));
    assertEquals("bbb", FileUtils.readFileToString(new File(dir, "c.txt"), StandardCharsets.UTF_8));
    // b.txt was renamed away above, so renaming it a second time fails.
    assertEquals(101, type("/rename_file_folder?old_path=" + dir + "/b.txt&new_path=" + dir + "/d.txt"));
  }

  @Test
  public void moveWithFolderHints() throws Exception {
    // data_dirs_json lists the subfolders of move_path as type 1 rows, which here is only sub.
    assertEquals(List.of("sub"), names(json("/data_dirs_json?move_path=" + dir).getAsJsonArray(), 1));
    // Items are joined by semicolons, and a trailing semicolon is accepted.
    assertEquals(201, type("/move_file_folder?to=" + dir + "/sub&items=" + dir + "/A.txt;" + dir + "/b.txt;"));
    assertArrayEquals(new String[] { "A.txt", "b.txt", "inner.txt" }, sorted(new File(dir, "sub").list()));
    assertFalse(new File(dir, "A.txt").exists());
    assertEquals(101, type("/move_file_folder?to=" + dir + "/sub&items=" + dir + "/gone.txt"));
  }

  private static String[] sorted(String[] names) {
    // File.list gives no fixed order, so the names are sorted before comparing.
    java.util.Arrays.sort(names);
    return names;
  }

  @Test
  public void copyFilesAndFolders() throws Exception {
    assertEquals(201, type("/copy_file_folder?to=" + home + "&items=" + dir + "/sub;" + dir + "/b.txt"));
    assertTrue(new File(home, "sub/inner.txt").isFile() && new File(home, "b.txt").isFile());
    // Copying leaves the sources in place.
    assertTrue(new File(dir, "sub/inner.txt").isFile() && new File(dir, "b.txt").isFile());
  }

  @Test
  public void deleteFilesFoldersAndApps() throws Exception {
    write(new File(dir, "A.txt#2"), "x");
    // The # in A.txt#2 is sent as %23, since a raw # would start the URL fragment and never reach
    // the server; sub is removed along with its content.
    assertEquals(201, type("/delete_file_folder?path=" + dir + "&type=file&items=" + dir + "/b.txt;" + dir + "/sub;" + dir + "/A.txt%232"));
    assertArrayEquals(new String[] { "A.txt" }, dir.list());
    assertEquals(101, type("/delete_file_folder?path=" + dir + "&type=file&items=" + dir + "/gone.txt"));
    // With type=app the items are package names handed to DoWService.uninstallApp, which shows up
    // here as the started uninstall activity.
    type("/delete_file_folder?path=x&type=app&items=com.example.app");
    Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
    assertEquals(Uri.parse("package:com.example.app"), uninstall.getData());
  }

  @Test
  public void severalItemsDownloadAsOneZip() throws Exception {
    JsonObject zip = json("/download_file_folder?items=" + dir + "/sub;" + dir + "/b.txt").getAsJsonObject();
    // Several items come back as one type 3 row whose uri is a zip file in the public Downloads
    // folder.
    assertEquals(3, zip.get("type").getAsInt());
    File file = new File(zip.get("uri").getAsString());
    assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.getParentFile());
    List<String> entries = new ArrayList<String>();
    try (ZipFile zipFile = new ZipFile(file)) {
      for (ZipEntry entry : Collections.list(zipFile.entries()))
        entries.add(entry.getName());
    }
    // Entries follow the request order, and a folder gets its own entry before its files.
    assertEquals(List.of("sub/", "sub/inner.txt", "b.txt"), entries);
    // The zip itself downloads through the ordinary file path at its full length.
    assertEquals(file.length(), IOUtils.toByteArray(open(file.getPath() + "?download", true).getInputStream()).length);
  }

  private void upload(String command, String folder, String name, String content) throws Exception {
    HttpURLConnection post = open("/" + command, true);
    post.setDoOutput(true);
    post.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
    // The target folder and the file name travel URL-encoded in the path and filename headers; the
    // part's own filename x is not the name the file is saved under.
    post.setRequestProperty("path", Uri.encode(folder));
    post.setRequestProperty("filename", Uri.encode(name));
    String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"x\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--XyZ--\r\n";
    post.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    assertTrue(read(post).contains("201"));
  }

  @Test
  public void uploadFilesAndFolders() throws Exception {
    upload("upload_file", dir.getPath(), "new file.txt", "uploaded");
    assertEquals("uploaded", FileUtils.readFileToString(new File(dir, "new file.txt"), StandardCharsets.UTF_8));
    // Slashes in the name make the server create album and 2024 under the target folder.
    upload("upload_folder", dir.getPath(), "album/2024/one.txt", "one");
    assertEquals("one", FileUtils.readFileToString(new File(dir, "album/2024/one.txt"), StandardCharsets.UTF_8));
  }

  @Test
  public void bookmarksAreAddedListedShownAndDeleted() throws Exception {
    // The name and url hold HTML and quote characters, percent-encoded for the URL.
    JsonArray added = json("/add_bookmark?bookmark_name=%3Cb%3EWork%3C/b%3E&bookmark_url=" + dir + "/%22x%22").getAsJsonArray();
    JsonObject bookmark = added.get(0).getAsJsonObject();
    assertEquals("<b>Work</b>", bookmark.get("name").getAsString());
    assertEquals(dir.getPath() + "/\"x\"", bookmark.get("url").getAsString());
    // add_bookmark answers with the full bookmark list, the same list get_bookmarks returns.
    assertEquals(added, json("/get_bookmarks"));
    // The JSON keeps the raw text, but the page escapes the name as HTML entities and
    // backslash-escapes the quotes inside the GetDirList string.
    assertTrue(get(home.getPath()).contains("GetDirList(\"" + dir + "/\\\"x\\\"\")'>&lt;b&gt;Work&lt;/b&gt;</span>"));
    // del_bookmark answers with the remaining list, which is empty after removing the only
    // bookmark.
    assertEquals(0, json("/del_bookmark?bookmark_id=" + bookmark.get("id").getAsString()).getAsJsonArray().size());
  }

  @Test
  public void searchListsEachFileOnceOverSeveralStorages() throws Exception {
    write(new File(home, "other/x.txt"), "x");
    // This server is never started; it only supplies storage roots to the search.
    DowServer server = new DowServer(0);
    server.setDowService(service.get());
    HashMap<String, String> storages = new HashMap<String, String>();
    // The two roots, dir/sub and home/other, hold one .txt file each.
    storages.put("sdcard", dir + "/sub");
    storages.put("other", home + "/other");
    server.setStoragePaths(storages);
    ArrayList<DowFile> found = new ArrayList<DowFile>();
    // run() is called directly, so the search finishes on this thread before found is checked.
    new SearchStorageThread(server, new ArrayList<File>(), ".txt", found).run();
    assertEquals(2, found.size());
  }

  @Test
  public void batteryLevel() throws Exception {
    JsonObject battery = json("/stat_battery").getAsJsonObject();
    assertEquals(103, battery.get("type").getAsInt());
    // The level comes back as a fraction in the name field.
    assertEquals("0.8", battery.get("name").getAsString());
  }

  @Test
  public void resourcesComeFromTheAssets() throws Exception {
    // Files under /dow_res are served without a cookie.
    HttpURLConnection script = open("/dow_res/js/jquery-latest.min.js", false);
    assertEquals("application/javascript", script.getContentType());
    assertTrue(read(script).contains("jQuery"));
  }

  @Test
  public void wrongPathAnswersUuups() throws Exception {
    // A path that does not exist answers with a page containing Uuups! rather than an HTTP error
    // status.
    assertTrue(get(dir.getPath() + "/nothing/here").contains("Uuups!"));
  }
}
