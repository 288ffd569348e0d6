/*
 * Tests the file APIs (temporary and saved files, file info and digests) and the request, download
 * and upload tasks against an HttpServer started on a free local port. The test thread and the
 * server's handler thread share the two latches and the lastBody and lastType fields. This lets a
 * test hold a request open on the server, abort it, and inspect exactly what the client sent. Task
 * results arrive as dispatched event scripts rather than callbacks, so await polls Harness.events
 * while idling the main looper, and eventData cuts the JSON data out of each script.
 */
package com.privavel.traffic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.privavel.traffic.api.file.FileManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Saved files, HTTP request, download, upload (against a server on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class NetworkFileJobTest {
    /**
     * Created per test by serve and stopped in stop; it stays null in tests that never call serve.
     */
    private HttpServer server;
    /**
     * Blocks the /slow handler until stop counts it down or 10 s pass. This keeps that request in
     * flight long enough for the client to abort it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down once a /slow request reaches the handler, so the test aborts only a request the
     * server has actually received.
     */
    private final CountDownLatch arrived = new CountDownLatch(1);
    /**
     * Marked volatile because it is written on the server's handler thread and read on the test
     * thread.
     */
    private volatile String lastBody;
    private volatile String lastType;

    /** Server: /echo answers 201 with the body and headers X-A (twice); /slow waits; else the given bytes (/raw: no type). */
    private String serve(final byte[] file, final String fileType) throws Exception {
        // Port 0 lets the OS choose a free port, and the backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) {
                try {
                    InputStream in = ex.getRequestBody();
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] b = new byte[4096];
                    // Collects the whole request body so that the echo and the multipart checks
                    // see every byte the client wrote.
                    for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                    // ISO-8859-1 maps each byte to exactly one char, so even binary parts of an
                    // upload survive the conversion for contains checks.
                    lastBody = buf.toString("ISO-8859-1");
                    lastType = ex.getRequestHeaders().getFirst("Content-Type");
                    String path = ex.getRequestURI().getPath();
                    if (path.equals("/slow")) {
                        arrived.countDown();
                        release.await(10, TimeUnit.SECONDS);
                    }
                    // /echo answers "got " followed by the received body, and every other path
                    // answers with the fixed bytes given to serve.
                    byte[] out = path.equals("/echo") ? ("got " + lastBody).getBytes(StandardCharsets.UTF_8) : file;
                    if (path.equals("/echo")) {
                        // Two values under one name let requestTask check how the client joins a
                        // repeated header; the test expects "1,2".
                        ex.getResponseHeaders().add("X-A", "1");
                        ex.getResponseHeaders().add("X-A", "2");
                    }
                    // /raw never gets a Content-Type, even when serve was given one, to exercise
                    // naming a download without it.
                    if (fileType != null && !path.equals("/raw")) ex.getResponseHeaders().add("Content-Type", fileType);
                    // /echo answers 201 so the test can see that the real status code is passed
                    // through rather than assumed to be 200.
                    ex.sendResponseHeaders(path.equals("/echo") ? 201 : 200, out.length);
                    OutputStream os = ex.getResponseBody();
                    os.write(out);
                    os.close();
                } catch (Exception e) {
                    ex.close();
                }
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Releases a /slow handler that may still be waiting before the server stops, so no
        // handler thread stays blocked for the full 10 s.
        release.countDown();
        if (server != null) server.stop(0);
    }

    /** The last event of that name whose data carries idKey=id, waiting for it while idling the looper. */
    private static JSONObject await(Harness h, String event, String idKey, String id, String state) throws Exception {
        // Polls for up to 10 s and scans the newest event first, so it returns the latest match; a
        // null state accepts any state. Between polls it sleeps 20 ms and idles the main looper so
        // that results posted to the main thread get dispatched.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<String> all = Harness.events(h.service(), event);
            for (int i = all.size() - 1; i >= 0; i--) {
                JSONObject d = eventData(all.get(i), event);
                if (id.equals(d.optString(idKey)) && (state == null || state.equals(d.optString("state")))) return d;
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return null;
    }

    /**
     * Takes the text after the subscribeHandler prefix for this event, up to the ", undefined, {"
     * marker that follows the data argument, and parses it as JSON.
     */
    private static JSONObject eventData(String script, String event) {
        String head = "WeixinJSBridge.subscribeHandler(\"" + event + "\", ";
        String rest = script.substring(script.indexOf(head) + head.length());
        return Util.JSONObject(rest.substring(0, rest.indexOf(", undefined, {")));
    }

    private static File tempFile(Harness h, String name, String text) throws Exception {
        File dir = new File(FileManager.getInstance(h.activity).getTemporaryDirectoryForAppId(h.app().resource.appId));
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String errMsg(JSONObject res) {
        return res == null ? null : res.optString("errMsg");
    }

    /** How many of this process's open file descriptors point to the file. */
    private static int openDescriptors(File file) throws Exception {
        int n = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(file.getCanonicalPath())) n++;
        }
        return n;
    }

    @Test
    public void savedFiles() throws Exception {
        Harness h = Harness.started();
        ServiceJSDispatcher s = h.service();
        // "saved-3" is 7 bytes in UTF-8, which is the size expected below.
        tempFile(h, "temp_a.txt", "saved-3");
        h.invoke(s, "getFileInfo", "{\"filePath\":\"wxfile://temp_a.txt\"}", 2);
        JSONObject info = Harness.callback(s, 2);
        assertEquals("0ab82447ea32e61ad7513c9ade629f1f", info.optString("digest"));
        assertEquals(7, info.optInt("size"));
        // Asking for sha1 must give a different digest, 40 hex characters long, from the default
        // one checked above.
        h.invoke(s, "getFileInfo", "{\"filePath\":\"wxfile://temp_a.txt\",\"digestAlgorithm\":\"sha1\"}", 3);
        assertEquals("d59d6184dec498ff99b4fd35634662c2b8447407", Harness.callback(s, 3).optString("digest"));
        // Zero open descriptors shows that computing the digests left the file closed.
        assertEquals(0, openDescriptors(new File(FileManager.getInstance(h.activity).localPathForUrl("wxfile://temp_a.txt", h.app().resource.appId))));

        h.invoke(s, "saveFile", "{\"tempFilePath\":\"wxfile://temp_a.txt\"}", 4);
        String saved = Harness.callback(s, 4).optString("savedFilePath");
        // Saving gives a new wxfile path without the temp_ prefix but keeps the .txt extension.
        assertTrue(saved, saved.startsWith("wxfile://") && saved.endsWith(".txt") && !saved.contains("temp_"));
        h.invoke(s, "getSavedFileList", "{}", 5);
        JSONArray list = Harness.callback(s, 5).optJSONArray("fileList");
        boolean listed = false;
        for (int i = 0; i < list.length(); i++) {
            // The check passes if any listed entry has both the saved path and size 7.
            listed |= saved.equals(list.getJSONObject(i).optString("filePath")) && list.getJSONObject(i).optInt("size") == 7;
        }
        assertTrue(list.toString(), listed);
        h.invoke(s, "getSavedFileInfo", "{\"filePath\":\"" + saved + "\"}", 6);
        assertEquals(7, Harness.callback(s, 6).optInt("size"));
        h.invoke(s, "removeSavedFile", "{\"filePath\":\"" + saved + "\"}", 7);
        assertEquals("removeSavedFile:ok", errMsg(Harness.callback(s, 7)));
        h.invoke(s, "getSavedFileInfo", "{\"filePath\":\"" + saved + "\"}", 8);
        // After removal, the same path is reported as missing rather than as an error of another
        // kind.
        assertEquals("getSavedFileInfo:fail file not exists", errMsg(Harness.callback(s, 8)));
    }

    @Test
    public void requestTask() throws Exception {
        String base = serve(new byte[0], null);
        Harness h = Harness.started();
        // The data object is sent as a JSON body with the given content type. The server echoes
        // the body back, so the reply data reads "got {\"q\":1}".
        String ret = h.invoke(h.service(), "createRequestTask",
                "{\"url\":\"" + base + "/echo\",\"method\":\"POST\",\"data\":{\"q\":1},\"header\":{\"content-type\":\"application/json\"}}", 2);
        String id = Util.JSONObject(ret).optString("requestTaskId");
        JSONObject ev = await(h, "onRequestTaskStateChange", "requestTaskId", id, null);
        assertNotNull(ev);
        assertEquals("success", ev.optString("state"));
        assertEquals("got {\"q\":1}", ev.optString("data"));
        assertTrue(lastType, lastType.startsWith("application/json"));
        assertEquals(201, ev.optInt("statusCode"));
        // The reply header key is reported as "X-a", and the two X-A values are joined as "1,2".
        assertEquals("1,2", ev.optJSONObject("header").optString("X-a"));

        // abort a request the server holds
        ret = h.invoke(h.service(), "createRequestTask", "{\"url\":\"" + base + "/slow\"}", 3);
        id = Util.JSONObject(ret).optString("requestTaskId");
        // Waits until the server holds the /slow request, so that abort hits a request that is in
        // flight.
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        h.invoke(h.service(), "operateRequestTask", "{\"requestTaskId\":\"" + id + "\",\"operationType\":\"abort\"}", 4);
        // Uses awaitCallback with a 5000 ms limit because the operate callback is not checked for
        // straight after invoke.
        assertEquals("operateRequestTask:ok", errMsg(h.awaitCallback(h.service(), 4, 5000)));
        ev = await(h, "onRequestTaskStateChange", "requestTaskId", id, null);
        assertNotNull(ev);
        assertEquals("fail", ev.optString("state"));
        // An aborted task ends with state fail and errMsg "abort".
        assertEquals("abort", ev.optString("errMsg"));
    }

    @Test
    public void downloadTask() throws Exception {
        byte[] bytes = new byte[5000];
        // The int i*7 is cut to a byte so the content is not uniform. For example, i=40 gives 280,
        // which is stored as 24.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        String base = serve(bytes, "image/png");
        Harness h = Harness.started();
        String ret = h.invoke(h.service(), "createDownloadTask", "{\"url\":\"" + base + "/pic\"}", 2);
        String id = Util.JSONObject(ret).optString("downloadTaskId");
        JSONObject done = await(h, "onDownloadTaskStateChange", "downloadTaskId", id, "success");
        assertNotNull(Harness.events(h.service(), "onDownloadTaskStateChange").toString(), done);
        // Looked up after success. Because await returns the latest match, this checks the last
        // progressUpdate, which must report all 5000 bytes and a progress of 1.0.
        JSONObject progress = await(h, "onDownloadTaskStateChange", "downloadTaskId", id, "progressUpdate");
        assertEquals(5000, progress.optInt("totalBytesWritten"));
        assertEquals(1.0, progress.optDouble("progress"), 0.0);
        String path = done.optString("tempFilePath");
        // The image/png Content-Type gives the temporary file a .png extension and the temp_
        // prefix.
        assertTrue(path, path.startsWith("wxfile://temp_") && path.endsWith(".png"));
        String local = FileManager.getInstance(h.activity).localPathForUrl(path, h.app().resource.appId);
        assertArrayEquals(bytes, Files.readAllBytes(new File(local).toPath()));
        h.invoke(h.service(), "getFileInfo", "{\"filePath\":\"" + path + "\"}", 3);
        assertEquals(5000, Harness.callback(h.service(), 3).optInt("size"));

        // without a Content-Type the reported path still names the file
        id = Util.JSONObject(h.invoke(h.service(), "createDownloadTask", "{\"url\":\"" + base + "/raw\"}", 4)).optString("downloadTaskId");
        // /raw sends no Content-Type, yet the reported path must still resolve to a file holding
        // the same bytes.
        path = await(h, "onDownloadTaskStateChange", "downloadTaskId", id, "success").optString("tempFilePath");
        local = FileManager.getInstance(h.activity).localPathForUrl(path, h.app().resource.appId);
        assertArrayEquals(path, bytes, Files.readAllBytes(new File(local).toPath()));
    }

    @Test
    public void uploadTask() throws Exception {
        String base = serve("stored".getBytes(StandardCharsets.UTF_8), "text/plain");
        Harness h = Harness.started();
        tempFile(h, "temp_up.txt", "file-content");
        // Uploads a temporary file as the multipart part named "photo", with one extra form field.
        String ret = h.invoke(h.service(), "createUploadTask", "{\"url\":\"" + base + "/up\",\"filePath\":\"wxfile://temp_up.txt\","
                + "\"name\":\"photo\",\"formData\":{\"user\":\"ann\"}}", 2);
        String id = Util.JSONObject(ret).optString("uploadTaskId");
        JSONObject ev = await(h, "onUploadTaskStateChange", "uploadTaskId", id, "success");
        assertNotNull(Harness.events(h.service(), "onUploadTaskStateChange").toString(), ev);
        assertEquals("stored", ev.optString("data"));
        assertEquals(200, ev.optInt("statusCode"));
        assertTrue(lastType, lastType.startsWith("multipart/form-data"));
        // The file part carries the given part name and the file name taken from the path,
        // followed by the file's text.
        assertTrue(lastBody, lastBody.contains("name=\"photo\"; filename=\"temp_up.txt\"") && lastBody.contains("file-content"));
        assertTrue(lastBody, lastBody.contains("name=\"user\"") && lastBody.contains("ann"));
    }

    @Test
    public void errorPaths() throws Exception {
        Harness h = Harness.started();
        ServiceJSDispatcher s = h.service();
        // Argument errors from the create calls come back in invoke's return value, not through a
        // callback.
        assertEquals("createRequestTask:url is empty", errMsg(Util.JSONObject(h.invoke(s, "createRequestTask", "{}", 2))));
        assertEquals("createDownloadTask:url is empty", errMsg(Util.JSONObject(h.invoke(s, "createDownloadTask", "{}", 3))));
        assertEquals("createUploadTask:filePath required",
                errMsg(Util.JSONObject(h.invoke(s, "createUploadTask", "{\"url\":\"http://127.0.0.1:9/\"}", 4))));
        assertEquals("createUploadTask:file not exists", errMsg(Util.JSONObject(h.invoke(s, "createUploadTask",
                "{\"url\":\"http://127.0.0.1:9/\",\"filePath\":\"wxfile://temp_none.txt\"}", 5))));
        // For each kind the id key is the lowercased kind plus "TaskId". For example, "Download"
        // gives downloadTaskId and operateDownloadTask, using callback ids 10 to 12. An unknown id
        // fails with "<key> not exists".
        String[] ops = {"Request", "Download", "Upload"};
        for (int i = 0; i < ops.length; i++) {
            String key = ops[i].toLowerCase() + "TaskId";
            h.invoke(s, "operate" + ops[i] + "Task", "{\"" + key + "\":\"mnet:none:0\",\"operationType\":\"abort\"}", 10 + i);
            assertEquals("operate" + ops[i] + "Task:fail " + key + " not exists", errMsg(Harness.callback(s, 10 + i)));
        }
        tempFile(h, "temp_b.txt", "x");
        // A path that climbs out with ".." and comes back into the app's own temporary folder is
        // still refused by saveFile.
        h.invoke(s, "saveFile", "{\"tempFilePath\":\"wxfile://../" + h.app().resource.appId + "/temp_b.txt\"}", 20);
        assertEquals("saveFile:fail save file error", errMsg(Harness.callback(s, 20)));
        h.invoke(s, "getSavedFileInfo", "{\"filePath\":\"wxfile://../../x\"}", 21);
        assertEquals("getSavedFileInfo:fail file not exists", errMsg(Harness.callback(s, 21)));
        // A path without the wxfile scheme is reported to removeSavedFile as a missing filePath.
        h.invoke(s, "removeSavedFile", "{\"filePath\":\"/sdcard/x\"}", 22);
        assertEquals("removeSavedFile:fail filePath is required", errMsg(Harness.callback(s, 22)));
        h.invoke(s, "getFileInfo", "{\"filePath\":\"wxfile://temp_none.txt\"}", 23);
        assertEquals("getFileInfo:fail file not found", errMsg(Harness.callback(s, 23)));
        // a file:// path is served from the app's own folders only
        h.invoke(s, "getFileInfo", "{\"filePath\":\"file://" + tempFile(h, "temp_c.txt", "x") + "\"}", 24);
        assertEquals("getFileInfo:ok", errMsg(Harness.callback(s, 24)));
        // A file in the app's files directory, outside the folders the file APIs serve, is not
        // found by getFileInfo or getSavedFileInfo.
        File other = new File(h.activity.getFilesDir(), "notes.txt");
        Files.write(other.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        h.invoke(s, "getFileInfo", "{\"filePath\":\"file://" + other + "\"}", 25);
        assertEquals("getFileInfo:fail file not found", errMsg(Harness.callback(s, 25)));
        h.invoke(s, "getSavedFileInfo", "{\"filePath\":\"file://" + other + "\"}", 26);
        assertEquals("getSavedFileInfo:fail file not exists", errMsg(Harness.callback(s, 26)));
    }
}
