/*
 * Tests of the SDK's network, storage, upload and licence services against two servers:
 * LandevioServer, started before each test and stopped after it, which records multipart uploads
 * and answers licence calls, and a MockWebServer rule that serves canned bodies and error codes.
 * Helpers build the multipart MPHttpConfig, write byte files into the cache directory, find a port
 * nothing listens on and store server settings in the SDK's shared preferences. The upload-service
 * tests go from MPRecogReceiver to MPRecogService and then poll through TestSupport.until, because
 * the service finishes its work on other threads.
 */
package com.landevio.sdk;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landevio.sdk.mpbasecore.algorithm.MPAbsImgMatchRemote;
import com.landevio.sdk.mpbasecore.auth.MPAuthorityOnline;
import com.landevio.sdk.mpbasecore.auth.MPAuthorityRequest;
import com.landevio.sdk.mpbasecore.auth.MPAuthorityResponse;
import com.landevio.sdk.mpbasecore.auth.MPBaseOperateTools;
import com.landevio.sdk.mpbasecore.auth.MPBaseRequestParm;
import com.landevio.sdk.mpbasecore.auth.MPBaseResponse;
import com.landevio.sdk.mpbasecore.data.MPDataHelper;
import com.landevio.sdk.mpbasecore.data.MPDataInfo;
import com.landevio.sdk.mpbasecore.data.MPDataProvider;
import com.landevio.sdk.mpbasecore.data.MPRecogReceiver;
import com.landevio.sdk.mpbasecore.data.MPRecogService;
import com.landevio.sdk.mpbasecore.net.MPFile;
import com.landevio.sdk.mpbasecore.net.MPFileBuffer;
import com.landevio.sdk.mpbasecore.net.MPHttpClient;
import com.landevio.sdk.mpbasecore.net.MPHttpConfig;
import com.landevio.sdk.mpbasecore.net.MPNetParseResult;
import com.landevio.sdk.mpbasecore.util.MPUtils;
import com.landevio.server.LandevioServer;
import com.mitetia.mobile.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkServicesTest {
    /**
     * Used both in the config and in the hand-written text part, so both must carry the same value
     * for the server to split the parts.
     */
    private static final String BOUNDARY = "----mpsdk";

    /**
     * As a JUnit rule the mock server is started before each test and shut down after it.
     */
    @Rule
    public MockWebServer web = new MockWebServer();

    private Application app;
    private LandevioServer stand;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stand = LandevioServer.start();
    }

    @After
    public void tearDown() {
        stand.stop();
    }

    private String standUrl(String path) {
        return "http://" + stand.ip() + ":" + stand.port() + path;
    }

    /**
     * Binding port 0 makes the system pick a free port; try-with-resources closes the socket
     * before the number is returned, so a later connection to that port is refused unless another
     * process has taken it since.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The tests below pass 1 when the answer is XML and 0 when it is JSON; every config shares the
     * boundary, the multipart content type and a 5000 timeout.
     */
    private static MPHttpConfig multipart(int parseType) {
        MPHttpConfig config = new MPHttpConfig();
        config.boundary = BOUNDARY;
        config.contentType = "multipart/form-data";
        config.parseType = parseType;
        config.timeOut = 5000;
        return config;
    }

    /**
     * Overwrites any existing file of that name in the cache directory.
     */
    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void theHttpClientSendsTextFilesAndBuffersAsParts() throws Exception {
        byte[] photo = {1, 2, 3, 4};
        byte[] frame = {9, 8, 7};
        MPHttpClient client = new MPHttpClient(multipart(0));
        client.setupConnection(standUrl("/api/upload"), null);
        HashMap<String, Object> request = new HashMap<>();
        // The text carries its own boundary line and part header, which is how the JSON arrives at
        // the server as a form field named record.
        request.put("content_data", "\r\n--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"record\"\r\n\r\n{\"algType\":\"2\"}");
        request.put("file_list", new ArrayList<>(Arrays.asList(new MPFile(file("a.jpg", photo).getPath(), "image"))));
        request.put("byte_buffer", new ArrayList<>(Arrays.asList(new MPFileBuffer("image", "b.jpg", frame))));

        MPNetParseResult result = client.sendRequest(request);

        // The server's answer must contain the "000" code; its recorded upload holds the parsed
        // record and the images in order, the disk file first and the buffer second.
        assertTrue(result.getContentText(), result.getContentText().contains("\"000\""));
        LandevioServer.Upload upload = stand.uploads().get(0);
        assertEquals("2", upload.record.getString("algType"));
        assertArrayEquals(photo, upload.images.get(0));
        assertArrayEquals(frame, upload.images.get(1));
    }

    @Test
    public void answersAreParsedAndFailuresGiveNull() throws Exception {
        web.enqueue(new MockResponse().setBody("<?xml version=\"1.0\"?>\n<result><code>000</code><msg>ok</msg></result>"));
        MPHttpClient xml = new MPHttpClient(multipart(1));
        xml.setupConnection(web.url("/api").toString(), null);
        HashMap<String, Object> request = new HashMap<>();
        request.put("content_data", "x");
        // Only the requested keys are looked up in the XML answer, and a key the answer lacks is
        // absent from the map instead of mapped to null.
        HashMap<String, String> values = xml.sendRequest(request).getValues(new HashSet<>(Arrays.asList("code", "msg", "none")));
        assertEquals("000", values.get("code"));
        assertEquals("ok", values.get("msg"));
        assertFalse(values.containsKey("none"));

        // A 500 status and a refused connection both make sendRequest return null rather than
        // throw.
        web.enqueue(new MockResponse().setResponseCode(500).setBody("{}"));
        MPHttpClient json = new MPHttpClient(multipart(0));
        json.setupConnection(web.url("/api").toString(), null);
        assertNull(json.sendRequest(request));

        json.setupConnection("http://127.0.0.1:" + closedPort() + "/api", null);
        assertNull(json.sendRequest(request));
    }

    /** A remote match as the library's caller writes one: a record with one picture. */
    private static class RecordMatch extends MPAbsImgMatchRemote<String, String> {
        /**
         * The single file attached to every request this match sends.
         */
        private final MPFile picture;

        RecordMatch(String api, MPFile picture) {
            super(api, multipart(0), null);
            this.picture = picture;
        }

        @Override
        protected String generateTextContent(String record) {
            HashMap<String, String> text = new HashMap<>();
            text.put("record", record);
            return generateContentByTextMap(text);
        }

        @Override
        protected ArrayList<MPFile> generateAttachedFileList(String record) {
            return new ArrayList<>(Arrays.asList(picture));
        }

        @Override
        protected String generateMatchResult(MPNetParseResult result) {
            return result == null ? null : result.getContentText();
        }
    }

    @Test
    public void aRemoteMatchRunsThroughTheClient() throws Exception {
        // The first doImageMatch posts the record and the two-byte picture through the client; a
        // null record gives a null match, and the first recorded upload is the one from the real
        // record.
        RecordMatch match = new RecordMatch(standUrl("/api/upload"), new MPFile(file("face.jpg", new byte[]{5, 5}).getPath(), "image"));

        assertTrue(match.doImageMatch("{\"algType\":\"3\"}").contains("\"000\""));
        assertNull(match.doImageMatch(null));
        assertEquals("3", stand.uploads().get(0).record.getString("algType"));
        assertArrayEquals(new byte[]{5, 5}, stand.uploads().get(0).images.get(0));
    }

    @Test
    public void operateToolsMapAnswersAndDownload() throws Exception {
        MPBaseRequestParm register = new MPBaseRequestParm();
        register.type = MPBaseOperateTools.FLAG_API_DEVICE_REGISTER;
        register.ip = "127.0.0.1";
        register.port = String.valueOf(closedPort());
        register.device = new com.landevio.sdk.mpbasecore.auth.MPBaseDevice();
        MPBaseResponse none = MPBaseOperateTools.doPostRequest(register);
        assertEquals("-00001", none.code);
        assertEquals(MPBaseResponse.resultsMap.get("-00001"), none.msg);

        web.enqueue(new MockResponse().setBody("not json"));
        register.port = String.valueOf(web.getPort());
        assertEquals("-00002", MPBaseOperateTools.doPostRequest(register).code);

        // 25 * 1024 bytes is 25600 bytes, which the first message reports as 25 alongside code
        // 900; at least one 901 follows, the last message is 902 and the saved file matches byte
        // for byte.
        byte[] data = new byte[25 * 1024];
        Arrays.fill(data, (byte) 7);
        web.enqueue(new MockResponse().setBody(new Buffer().write(data)));
        MPBaseRequestParm download = new MPBaseRequestParm();
        download.downLoadUrl = web.url("/model.bin").toString();
        download.fileSavePath = new File(app.getCacheDir(), "model.bin").getPath();
        List<Integer> progress = new ArrayList<>();
        List<Object> sizes = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                progress.add(msg.what);
                sizes.add(msg.obj);
            }
        };
        MPBaseOperateTools.downLoadData(download, handler);
        // Idling runs the messages the download posted to the main-looper handler before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(900, (int) progress.get(0));
        assertEquals(25, sizes.get(0));
        assertTrue(progress.contains(901));
        assertEquals(902, (int) progress.get(progress.size() - 1));
        assertArrayEquals(data, Files.readAllBytes(new File(download.fileSavePath).toPath()));

        progress.clear();
        // A download from a closed port ends its messages with 903.
        download.downLoadUrl = "http://127.0.0.1:" + closedPort() + "/model.bin";
        MPBaseOperateTools.downLoadData(download, handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(903, (int) progress.get(progress.size() - 1));
    }

    /**
     * Fills every field a stored record needs, with imgData1 set to the uid's bytes so an uploaded
     * image can be traced to its record.
     */
    private static MPDataInfo record(String uid) {
        MPDataInfo info = new MPDataInfo();
        info.uid = uid;
        info.algType = "2";
        info.resultCode = "0";
        info.captureTime = "2026-12-17 10:00:00";
        info.detectResult = "pass";
        info.imgData1 = uid.getBytes();
        return info;
    }

    @Test
    public void theRecordStoreKeepsRecordsInSqlite() {
        MPDataProvider.insertData(app, record("u1"));
        MPDataProvider.insertData(app, record("u2"));
        MPDataProvider.insertData(app, record("u3"));

        assertEquals(3, MPDataProvider.getDataCounts(app));
        List<MPDataInfo> all = MPDataProvider.queryAll(app, null, null);
        assertEquals("u3", all.get(0).uid);
        assertEquals("u1", all.get(2).uid);
        assertArrayEquals("u1".getBytes(), all.get(2).imgData1);
        assertEquals("u2", MPDataProvider.queryByPosition(app, 1).uid);
        assertNull(MPDataProvider.queryByPosition(app, 3));

        ContentValues recog = new ContentValues();
        recog.put(MPDataProvider.RECORD_RECOG_RESULT, "matched");
        // An update through the content resolver, selected by uid, changes exactly one row.
        assertEquals(1, app.getContentResolver().update(MPDataProvider.URI, recog, MPDataProvider.RECORD_UID + "=?", new String[]{"u2"}));
        assertEquals("matched", MPDataProvider.queryAll(app, MPDataProvider.RECORD_UID + "=?", new String[]{"u2"}).get(0).recogResult);

        // deleteData returns the number of rows removed for the uid.
        assertEquals(1, MPDataProvider.deleteData(app, "u2"));
        assertEquals(2, MPDataProvider.getDataCounts(app));

        // a raised database version rebuilds the record table
        MPDataHelper helper = new MPDataHelper(app);
        // Calling onUpgrade from 1 to 2 directly empties the table, and the insert afterwards
        // succeeds, so the table is recreated and not just dropped.
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        assertEquals(0, MPDataProvider.getDataCounts(app));
        MPDataProvider.insertData(app, record("u4"));
        assertEquals("u4", MPDataProvider.queryByPosition(app, 0).uid);
    }

    /**
     * commit() writes synchronously, so the settings are stored before the upload service reads
     * them.
     */
    private void serverSettings(String ip, int port) {
        app.getSharedPreferences(MPUtils.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("serverIp", ip).putString("serverPort", String.valueOf(port)).commit();
    }

    /**
     * The receiver is expected to start MPRecogService; the started intent is taken from the
     * shadow application, checked for its target and delivered as one start command with flags 0
     * and start id 1.
     */
    private void runUploadService() {
        new MPRecogReceiver().onReceive(app, new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MPRecogService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MPRecogService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void theUploadServiceSendsEveryRecordAndSchedulesItsNextRun() throws Exception {
        serverSettings(stand.ip(), stand.port());
        MPDataProvider.insertData(app, record("r1"));
        MPDataProvider.insertData(app, record("r2"));

        runUploadService();

        // Polls until the service has emptied the store; the first upload carries r2's image, so
        // the newest record goes first, and each upload adds the capture time and package name to
        // the record.
        TestSupport.until("the records to be uploaded", () -> MPDataProvider.getDataCounts(app) == 0);
        List<LandevioServer.Upload> uploads = stand.uploads();
        assertEquals(2, uploads.size());
        assertEquals("2026-12-17 10:00:00", uploads.get(0).record.getString("captureTimeStr"));
        assertEquals(app.getPackageName(), uploads.get(0).record.getString("packageName"));
        assertArrayEquals("r2".getBytes(), uploads.get(0).images.get(0));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A finished run leaves an alarm scheduled for the next one.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void theUploadServiceKeepsRecordsWhileTheServerIsDown() throws Exception {
        serverSettings("127.0.0.1", closedPort());
        MPDataProvider.insertData(app, record("k1"));

        runUploadService();

        // Waits until the service logs its server check, then sleeps 200 ms to let it act on the
        // refused connection before the record count is read.
        TestSupport.until("the server check", () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.msg != null && item.msg.contains("isConnToServer->")) return true;
            }
            return false;
        });
        Thread.sleep(200);
        assertEquals(1, MPDataProvider.getDataCounts(app));
        assertTrue(stand.uploads().isEmpty());
    }

    @Test
    public void theDeviceLicenceIsRefused() {
        MPAuthorityRequest request = new MPAuthorityRequest();
        request.ip = stand.ip();
        request.port = String.valueOf(stand.port());
        request.businessCode = "b1";
        request.appPackageName = app.getPackageName();
        request.invalidDate = "2027-01-01";

        assertFalse(MPAuthorityOnline.isDeviceRegisted(app));
        MPAuthorityResponse registered = MPAuthorityOnline.devicesRegister(request);
        assertEquals(LandevioServer.LICENCE_REFUSED_CODE, registered.code);
        assertEquals("device is not licensed", registered.msg);
        assertNull(MPAuthorityOnline.getLicenseFile(request));
        assertFalse(MPAuthorityOnline.isDeviceRegisted(app));
    }
}
