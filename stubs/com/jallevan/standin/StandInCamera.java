/*
 * Stand-in IP camera for running and testing the app on this machine: a plain simulated device (not
 * a rebuild of any real firmware), bound to 127.0.0.1 only. It serves over HTTP the CGI requests the
 * app sends itself (snapshot.cgi and set_users.cgi for MJ cameras, CGIProxy.fcgi?cmd=snapPicture2 for
 * H.264 cameras) and the stand-in SDK's own requests under /standin/ (login, texts, PTZ, user change,
 * snapshot, video/audio streams, talk). It answers a LAN search on a loopback UDP port.
 *
 * Everything it says comes from its own state: accounts and sessions, pan/tilt/zoom position, frame
 * counter, motion settings and the number of talk frames received.
 *
 * Command line:
 *   java -Djava.awt.headless=true -cp CLASSPATH com.jallevan.standin.StandInCamera --name Cam1 --type h264 \
 *        --http-port 8081 --user admin:pass:2 --user guest:g:0
 * Options (all optional): --name, --type mj|h264, --product, --uid, --http-port (0 = free port),
 *   --search-port (base UDP port, default 10000; the first free one of 16 is taken; -1 = no search),
 *   --user name:pwd:level[:off] (level 0 visitor, 1 operator, 2 admin; ":off" makes a refused
 *   account; up to 8; default admin with an empty password), --max-sessions, --size WxH, --motion 0|1.
 * An H.264 camera serves its streams on a second port, the media port.
 *
 * Stand-in SDK protocol (HTTP/1.0 GET, key=value lines as answers): /standin/login?usr=&pwd= gives
 * result=0..3 and session=; every other /standin/ request carries session=. Streams
 * (/standin/video?kind=jpeg|h264&res=main|sub, /standin/audio) answer with frames of five big-endian
 * ints (kind, key, width, height, length) and the payload; /standin/talk is sent the other way as
 * (length, bytes) frames.
 */
package com.jallevan.standin;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.Picture;

public class StandInCamera {

    public static final int TYPE_MJ = 0;
    public static final int TYPE_H264 = 1;

    /** Frame kinds on the stream connections. */
    static final int KIND_JPEG = 1, KIND_H264 = 2, KIND_PCM = 3;

    private static final int SESSION_IDLE_MS = 30000;
    private static final int AUDIO_RATE = 8000, AUDIO_CHUNK_SAMPLES = 320; // 40 ms

    static final class Account {
        String name, pwd;
        int level;
        boolean enabled = true;

        Account(String name, String pwd, int level, boolean enabled) {
            this.name = name;
            this.pwd = pwd;
            this.level = level;
            this.enabled = enabled;
        }
    }

    static final class Session {
        final String id;
        String user;
        final int level;
        volatile long lastSeen = System.currentTimeMillis();
        final AtomicInteger streams = new AtomicInteger();

        Session(String id, String user, int level) {
            this.id = id;
            this.user = user;
            this.level = level;
        }
    }

    /** One video stream connection. */
    static final class VideoClient {
        final boolean h264, small;
        final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(60);
        volatile boolean wantKey = true;

        VideoClient(boolean h264, boolean small) {
            this.h264 = h264;
            this.small = small;
        }
    }

    // ---- settings ----
    private String name = "StandIn";
    private int type = TYPE_H264;
    private String product;
    private String uid = "";
    private String firmware = "1.0.0.1", hardware = "1.0.0.1";
    private int wantHttpPort = 0, wantSearchPort = 10000;
    private int width = 640, height = 360, fps = 10, maxSessions = 4, toneHz = 440;
    private final Account[] accounts = new Account[8];
    private int motionArmed = 1, motionSensitivity = 2, motionLinkage = 0, motionTriggerInterval = 1;
    private int patrolRate = 10, patrolUpRate = 10, patrolDownRate = 10, patrolLeftRate = 10, patrolRightRate = 10;
    private int patrolHRounds = 0, patrolVRounds = 0, centerOnStart = 0, ledMode = 1;

    // ---- runtime ----
    private volatile boolean running;
    private volatile int runId; // a restarted camera's frame loop replaces the old one
    private volatile ServerSocket http, media;
    private volatile DatagramSocket search;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<VideoClient> videoClients = new CopyOnWriteArrayList<>();
    private final Random random = new Random();
    private long frameNo;
    private double pan, tilt, zoom = 1;
    private int panDir, tiltDir, zoomDir;
    private long lastPtzNanos = System.nanoTime();
    private final AtomicLong talkFrames = new AtomicLong();
    private H264Encoder encoder;
    private ByteBuffer encodeBuffer;

    /** Takes the same options as the command line, e.g. new StandInCamera("--name", "Cam1", "--type", "mj"). */
    public StandInCamera(String... args) {
        int users = 0;
        for (int i = 0; i < args.length; i++) {
            String opt = args[i];
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("missing value for " + opt);
            }
            String val = args[++i];
            switch (opt) {
                case "--name": name = val; break;
                case "--type":
                    if (val.equalsIgnoreCase("mj") || val.equals("0")) {
                        type = TYPE_MJ;
                    } else if (val.equalsIgnoreCase("h264") || val.equals("1")) {
                        type = TYPE_H264;
                    } else {
                        throw new IllegalArgumentException("--type must be mj or h264");
                    }
                    break;
                case "--product": product = val; break;
                case "--uid": uid = val; break;
                case "--http-port": wantHttpPort = Integer.parseInt(val); break;
                case "--search-port": wantSearchPort = Integer.parseInt(val); break;
                case "--max-sessions": maxSessions = Integer.parseInt(val); break;
                case "--motion": motionArmed = Integer.parseInt(val) != 0 ? 1 : 0; break;
                case "--size": {
                    String[] wh = val.toLowerCase(Locale.ROOT).split("x");
                    width = Integer.parseInt(wh[0]) & ~1;
                    height = Integer.parseInt(wh[1]) & ~1;
                    if (width < 64 || height < 64 || width > 1920 || height > 1088) {
                        throw new IllegalArgumentException("--size must be between 64x64 and 1920x1088");
                    }
                    break;
                }
                case "--user": {
                    String[] p = val.split(":", -1);
                    if (p.length < 3 || p[0].isEmpty() || users >= 8) {
                        throw new IllegalArgumentException("--user name:pwd:level[:off], at most 8");
                    }
                    int level = Math.max(0, Math.min(2, Integer.parseInt(p[2])));
                    boolean enabled = !(p.length > 3 && p[3].equalsIgnoreCase("off"));
                    accounts[users++] = new Account(p[0], p[1], level, enabled);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown option " + opt);
            }
        }
        if (users == 0) {
            accounts[0] = new Account("admin", "", 2, true);
        }
        if (product == null) {
            product = type == TYPE_MJ ? "StandIn-MJ" : "StandIn-H264";
        }
    }

    // ---- life cycle ----

    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = bind(lo, wantHttpPort);
        media = null;
        if (type == TYPE_H264) {
            try {
                media = bind(lo, 0);
            } catch (IOException e) {
                closeQuietly(http);
                throw e;
            }
        }
        if (wantSearchPort > 0) {
            for (int p = wantSearchPort; p < wantSearchPort + 16 && search == null; p++) {
                try {
                    search = new DatagramSocket(new InetSocketAddress(lo, p));
                } catch (SocketException busy) {
                    // try the next port
                }
            }
            if (search == null) {
                System.err.println("StandInCamera " + name + ": no free search port from " + wantSearchPort);
            }
        }
        running = true;
        ServerSocket h = http, m = media;
        daemon(() -> acceptLoop(h), "standin-http-" + name);
        if (m != null) {
            daemon(() -> acceptLoop(m), "standin-media-" + name);
        }
        if (search != null) {
            DatagramSocket ds = search;
            daemon(() -> searchLoop(ds), "standin-search-" + name);
        }
        int id = ++runId;
        daemon(() -> frameLoop(id), "standin-frames-" + name);
    }

    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
            sessions.clear();
        }
        closeQuietly(http);
        closeQuietly(media);
        if (search != null) {
            search.close();
            search = null;
        }
        for (Socket s : open) {
            closeQuietly(s);
        }
    }

    private static ServerSocket bind(InetAddress lo, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(lo, port), 50);
        return s;
    }

    private static void daemon(Runnable r, String threadName) {
        Thread t = new Thread(r, threadName);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    // ---- getters for tests and the command line ----

    public boolean isRunning() { return running; }
    public int getHttpPort() { return http == null ? -1 : http.getLocalPort(); }
    /** The media port; an MJ camera has only its HTTP port. */
    public int getMediaPort() { return media == null ? getHttpPort() : media.getLocalPort(); }
    public int getSearchPort() { return search == null ? -1 : search.getLocalPort(); }
    public long getTalkFrames() { return talkFrames.get(); }
    public synchronized double getPan() { updatePtz(); return pan; }
    public synchronized double getZoom() { updatePtz(); return zoom; }
    public synchronized int getSessionCount() { expireSessions(); return sessions.size(); }

    /** The password of an account, or null when there is no such account. */
    public synchronized String getPassword(String user) {
        Account a = find(user);
        return a == null ? null : a.pwd;
    }

    // ---- accounts and sessions ----

    private Account find(String user) {
        if (user == null || user.isEmpty()) {
            return null;
        }
        for (Account a : accounts) {
            if (a != null && a.name.equals(user)) {
                return a;
            }
        }
        return null;
    }

    /** The account for a CGI request, or null when the name, password or account is not accepted. */
    private synchronized Account check(String user, String pwd) {
        Account a = find(user);
        if (a == null || !a.pwd.equals(pwd == null ? "" : pwd) || !a.enabled) {
            return null;
        }
        return a;
    }

    private void expireSessions() {
        long now = System.currentTimeMillis();
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            Session s = it.next();
            if (s.streams.get() == 0 && now - s.lastSeen > SESSION_IDLE_MS) {
                it.remove();
            }
        }
    }

    /** result 0 ok, 1 wrong user or password, 2 account refused, 3 too many sessions. */
    private synchronized String login(String user, String pwd) {
        Account a = find(user);
        if (a == null || !a.pwd.equals(pwd == null ? "" : pwd)) {
            return "result=1\n";
        }
        if (!a.enabled) {
            return "result=2\n";
        }
        expireSessions();
        if (sessions.size() >= maxSessions) {
            return "result=3\n";
        }
        String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Integer.toHexString(sessions.size());
        sessions.put(id, new Session(id, a.name, a.level));
        return "result=0\nsession=" + id + "\nlevel=" + a.level + "\ntype=" + type + "\n";
    }

    private synchronized Session session(String id) {
        Session s = id == null ? null : sessions.get(id);
        if (s != null) {
            s.lastSeen = System.currentTimeMillis();
        }
        return s;
    }

    private synchronized boolean alive(Session s) {
        return running && sessions.get(s.id) == s;
    }

    /** The SDK's ChangeUserInfo: the account oldUser with password oldPwd gets newUser / newPwd. */
    private synchronized boolean changeUser(Session s, String oldUser, String newUser, String oldPwd, String newPwd) {
        Account a = find(oldUser);
        if (a == null || !a.pwd.equals(oldPwd) || newUser == null || newUser.isEmpty() || newPwd == null) {
            return false;
        }
        if (s.level < 2 && !s.user.equals(oldUser)) {
            return false;
        }
        Account other = find(newUser);
        if (other != null && other != a) {
            return false;
        }
        a.name = newUser;
        a.pwd = newPwd;
        for (Session t : sessions.values()) {
            if (t.user.equals(oldUser)) {
                t.user = newUser;
            }
        }
        return true;
    }

    /** set_users.cgi: replaces the eight account slots; the caller must be an admin. */
    private synchronized int setUsers(Map<String, String> p) {
        Account caller = find(p.get("user"));
        if (caller == null || !caller.enabled || !caller.pwd.equals(p.getOrDefault("pwd", ""))) {
            return 401;
        }
        if (caller.level < 2) {
            return 403;
        }
        Account[] next = new Account[8];
        boolean admin = false;
        for (int i = 0; i < 8; i++) {
            String n = p.getOrDefault("user" + (i + 1), "");
            if (n.isEmpty()) {
                continue;
            }
            int level = 0;
            try {
                level = Math.max(0, Math.min(2, Integer.parseInt(p.getOrDefault("pri" + (i + 1), "0"))));
            } catch (NumberFormatException e) {
                level = 0;
            }
            boolean enabled = accounts[i] == null || !accounts[i].name.equals(n) || accounts[i].enabled;
            next[i] = new Account(n, p.getOrDefault("pwd" + (i + 1), ""), level, enabled);
            admin |= enabled && level == 2;
        }
        if (!admin) {
            return 400; // the camera keeps at least one admin account
        }
        System.arraycopy(next, 0, accounts, 0, 8);
        return 200;
    }

    // ---- pan / tilt / zoom ----

    private void updatePtz() {
        long now = System.nanoTime();
        double dt = (now - lastPtzNanos) / 1e9;
        lastPtzNanos = now;
        if (panDir != 0 || tiltDir != 0 || zoomDir != 0) {
            pan = Math.max(-170, Math.min(170, pan + panDir * 30 * dt));
            tilt = Math.max(-60, Math.min(60, tilt + tiltDir * 20 * dt));
            zoom = Math.max(1, Math.min(4, zoom + zoomDir * 1.0 * dt));
        }
    }

    private synchronized boolean ptz(Session s, String cmd) {
        if (s.level < 1) {
            return false;
        }
        updatePtz();
        switch (cmd) {
            case "up": panDir = 0; tiltDir = 1; break;
            case "down": panDir = 0; tiltDir = -1; break;
            case "left": panDir = -1; tiltDir = 0; break;
            case "right": panDir = 1; tiltDir = 0; break;
            case "upleft": panDir = -1; tiltDir = 1; break;
            case "upright": panDir = 1; tiltDir = 1; break;
            case "downleft": panDir = -1; tiltDir = -1; break;
            case "downright": panDir = 1; tiltDir = -1; break;
            case "stop": panDir = 0; tiltDir = 0; break;
            case "zoomin": zoomDir = 1; break;
            case "zoomout": zoomDir = -1; break;
            case "zoomstop": zoomDir = 0; break;
            default: return false;
        }
        return true;
    }

    private synchronized StandInScene.View view() {
        updatePtz();
        StandInScene.View v = new StandInScene.View();
        v.name = name;
        v.frame = frameNo;
        v.pan = pan;
        v.tilt = tilt;
        v.zoom = zoom;
        v.talkFrames = talkFrames.get();
        return v;
    }

    // ---- texts ----

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String mac() {
        int h = (name + "/" + uid + "/" + product).hashCode();
        return String.format(Locale.ROOT, "00:5A:%02X:%02X:%02X:%02X", (h >> 24) & 255, (h >> 16) & 255, (h >> 8) & 255, h & 255);
    }

    /** The state text in the MJ form: the app asks for it only from MJ cameras. */
    synchronized String stateText() {
        StringBuilder b = new StringBuilder();
        b.append("var led_mode=").append(ledMode).append(";\n");
        b.append("var ptz_disable_preset=").append(0).append(";\n");
        b.append("var ptz_patrol_rate=").append(patrolRate).append(";\n");
        b.append("var ptz_patrol_up_rate=").append(patrolUpRate).append(";\n");
        b.append("var ptz_patrol_down_rate=").append(patrolDownRate).append(";\n");
        b.append("var ptz_patrol_left_rate=").append(patrolLeftRate).append(";\n");
        b.append("var ptz_patrol_right_rate=").append(patrolRightRate).append(";\n");
        b.append("var ptz_patrol_h_rounds=").append(patrolHRounds).append(";\n");
        b.append("var ptz_patrol_v_rounds=").append(patrolVRounds).append(";\n");
        b.append("var ptz_center_onstart=").append(centerOnStart).append(";\n");
        return b.toString();
    }

    /** Alarm settings and accounts in the MJ form: the app asks for them only from MJ cameras. */
    synchronized String motionText(Session s) {
        StringBuilder b = new StringBuilder();
        b.append("var alarm_motion_armed=").append(motionArmed).append(";\n");
        b.append("var alarm_motion_sensitivity=").append(motionSensitivity).append(";\n");
        b.append("var alarm_motion_compensation=0;\n");
        b.append("var alarm_input_armed=0;\n");
        b.append("var alarm_ioin_level=1;\n");
        b.append("var alarm_sounddetect_armed=0;\n");
        b.append("var alarm_sounddetect_sensitivity=0;\n");
        b.append("var alarm_iolinkage=").append(motionLinkage).append(";\n");
        b.append("var alarm_preset=0;\n");
        b.append("var alarm_ioout_level=0;\n");
        b.append("var alarm_mail=0;\n");
        b.append("var alarm_upload_interval=").append(motionTriggerInterval).append(";\n");
        b.append("var alarm_http=0;\n");
        b.append("var alarm_http_url=;\n");
        b.append("var alarm_schedule_enable=0;\n");
        for (String day : new String[] {"sun", "mon", "tue", "wed", "thu", "fri", "sat"}) {
            for (int i = 0; i < 3; i++) {
                b.append("var alarm_schedule_").append(day).append('_').append(i).append("=0;\n");
            }
        }
        for (int i = 0; i < 8; i++) {
            Account a = accounts[i];
            b.append("var user").append(i + 1).append("_name=\"").append(a == null ? "" : a.name).append("\";\n");
            b.append("var user").append(i + 1).append("_pwd=\"").append(a == null || s.level < 2 ? "" : a.pwd).append("\";\n");
            b.append("var user").append(i + 1).append("_pri=").append(a == null ? 0 : a.level).append(";\n");
        }
        return b.toString();
    }

    /** Device info, in the XML the app's parser reads for both camera types. */
    synchronized String infoText() {
        Calendar c = Calendar.getInstance();
        return "<CGI_Result><result>0</result>"
                + "<productName>" + xml(product) + "</productName>"
                + "<devName>" + xml(name) + "</devName><mac>" + mac() + "</mac>"
                + "<year>" + c.get(Calendar.YEAR) + "</year><mon>" + (c.get(Calendar.MONTH) + 1) + "</mon>"
                + "<day>" + c.get(Calendar.DAY_OF_MONTH) + "</day><hour>" + c.get(Calendar.HOUR_OF_DAY) + "</hour>"
                + "<min>" + c.get(Calendar.MINUTE) + "</min><sec>" + c.get(Calendar.SECOND) + "</sec>"
                + "<firmwareVer>" + xml(firmware) + "</firmwareVer><hardwareVer>" + xml(hardware) + "</hardwareVer>"
                + "</CGI_Result>";
    }

    /** User list: each slot is the URL-encoded name, "%2B" and the level. */
    synchronized String usersText() {
        StringBuilder b = new StringBuilder("<CGI_Result><result>0</result>");
        for (int i = 0; i < 8; i++) {
            Account a = accounts[i];
            b.append("<usr").append(i + 1).append('>');
            if (a != null) {
                b.append(enc(a.name)).append("%2B").append(a.level);
            }
            b.append("</usr").append(i + 1).append('>');
        }
        return b.append("</CGI_Result>").toString();
    }

    // ---- HTTP ----

    private void acceptLoop(ServerSocket server) {
        while (running && !server.isClosed()) {
            try {
                Socket s = server.accept();
                daemon(() -> serve(s), "standin-conn-" + name);
            } catch (IOException e) {
                // closed by stop(), or a failed accept
            }
        }
    }

    private void serve(Socket s) {
        open.add(s);
        try {
            s.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String line = readLine(in);
            if (line == null) {
                return;
            }
            String[] parts = line.split(" ");
            if (parts.length < 2) {
                return;
            }
            String h;
            while ((h = readLine(in)) != null && !h.isEmpty()) {
                // headers are not needed
            }
            String target = parts[1];
            int qm = target.indexOf('?');
            String path = qm < 0 ? target : target.substring(0, qm);
            Map<String, String> p = parseQuery(qm < 0 ? "" : target.substring(qm + 1));
            route(path, p, in, out, s);
        } catch (IOException e) {
            // the client went away
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            open.remove(s);
            closeQuietly(s);
        }
    }

    private void route(String path, Map<String, String> p, InputStream in, OutputStream out, Socket s) throws IOException {
        if (path.equals("/snapshot.cgi") && type == TYPE_MJ) {
            if (check(p.get("user"), p.get("pwd")) == null) {
                send(out, 401, "text/plain", "401 Unauthorized\n");
            } else {
                send(out, 200, "image/jpeg", StandInScene.jpeg(StandInScene.draw(width, height, view())));
            }
            return;
        }
        if (path.equals("/set_users.cgi") && type == TYPE_MJ) {
            int code = setUsers(p);
            if (code == 400) {
                send(out, 200, "text/plain", "error: no admin account would be left\n");
            } else {
                send(out, code, "text/plain", code == 200 ? "ok\n" : code + "\n");
            }
            return;
        }
        if (path.equals("/cgi-bin/CGIProxy.fcgi") && type == TYPE_H264 && "snapPicture2".equals(p.get("cmd"))) {
            if (check(p.get("usr"), p.get("pwd")) == null) {
                send(out, 401, "text/plain", "401 Unauthorized\n");
            } else {
                send(out, 200, "image/jpeg", StandInScene.jpeg(StandInScene.draw(width, height, view())));
            }
            return;
        }
        if (path.equals("/standin/login")) {
            send(out, 200, "text/plain", login(p.get("usr"), p.get("pwd")));
            return;
        }
        if (!path.startsWith("/standin/")) {
            send(out, 404, "text/plain", "404 Not Found\n");
            return;
        }
        Session ses = session(p.get("session"));
        if (ses == null) {
            send(out, 403, "text/plain", "result=-1\n");
            return;
        }
        switch (path) {
            case "/standin/logout":
                synchronized (this) {
                    sessions.remove(ses.id);
                }
                send(out, 200, "text/plain", "result=0\n");
                break;
            case "/standin/ping":
                send(out, 200, "text/plain", "result=0\n");
                break;
            case "/standin/text": {
                String what = p.getOrDefault("what", "");
                String text;
                switch (what) {
                    case "state": text = stateText(); break;
                    case "motion": text = motionText(ses); break;
                    case "info": text = infoText(); break;
                    case "users": text = usersText(); break;
                    case "perm": text = "result=0\nlevel=" + ses.level + "\n"; break;
                    default: send(out, 404, "text/plain", "result=-1\n"); return;
                }
                send(out, 200, "text/plain", text);
                break;
            }
            case "/standin/ptz":
                send(out, 200, "text/plain", ptz(ses, p.getOrDefault("cmd", "")) ? "result=0\n" : "result=-1\n");
                break;
            case "/standin/chuser": {
                boolean ok = changeUser(ses, p.get("oldusr"), p.get("newusr"), p.getOrDefault("oldpwd", ""), p.get("newpwd"));
                send(out, 200, "text/plain", ok ? "result=0\n" : "result=-1\n");
                break;
            }
            case "/standin/snap":
                send(out, 200, "image/jpeg", StandInScene.jpeg(StandInScene.draw(width, height, view())));
                break;
            case "/standin/video":
                video(ses, p, out);
                break;
            case "/standin/audio":
                audio(ses, out);
                break;
            case "/standin/talk":
                s.setSoTimeout(0); // frames come whenever the user talks; the client closes the connection
                talk(ses, in);
                break;
            default:
                send(out, 404, "text/plain", "result=-1\n");
        }
    }

    private static void send(OutputStream out, int code, String contentType, String body) throws IOException {
        send(out, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, int code, String contentType, byte[] body) throws IOException {
        String reason = code == 200 ? "OK" : code == 401 ? "Unauthorized" : code == 403 ? "Forbidden" : "Not Found";
        String head = "HTTP/1.0 " + code + " " + reason + "\r\nContent-Type: " + contentType
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n"
                + (code == 401 ? "WWW-Authenticate: Basic realm=\"camera\"\r\n" : "") + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static void streamHead(OutputStream out) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    static byte[] packet(int kind, int key, int w, int h, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(20 + payload.length);
        b.putInt(kind).putInt(key).putInt(w).putInt(h).putInt(payload.length).put(payload);
        return b.array();
    }

    private void video(Session ses, Map<String, String> p, OutputStream out) throws IOException {
        boolean h264 = "h264".equals(p.get("kind"));
        VideoClient client = new VideoClient(h264, !h264 && "sub".equals(p.get("res")));
        ses.streams.incrementAndGet();
        videoClients.add(client);
        try {
            streamHead(out);
            while (alive(ses)) {
                byte[] pkt = client.queue.poll(500, TimeUnit.MILLISECONDS);
                if (pkt != null) {
                    out.write(pkt);
                    out.flush();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            videoClients.remove(client);
            ses.streams.decrementAndGet();
            ses.lastSeen = System.currentTimeMillis();
        }
    }

    /**
     * The audio stream is not captured sound: it is a generated sine tone at toneHz, sent as
     * 16-bit little-endian mono PCM at 8000 samples per second in chunks of 320 samples (40 ms
     * each). Sending is paced against the start time, so chunk n goes out about n times 40 ms
     * after the stream began.
     */
    private void audio(Session ses, OutputStream out) throws IOException {
        ses.streams.incrementAndGet();
        try {
            streamHead(out);
            long start = System.nanoTime();
            long samples = 0;
            while (alive(ses)) {
                byte[] pcm = new byte[AUDIO_CHUNK_SAMPLES * 2];
                for (int i = 0; i < AUDIO_CHUNK_SAMPLES; i++) {
                    double t = (samples + i) / (double) AUDIO_RATE;
                    int v = (int) Math.round(8000 * Math.sin(2 * Math.PI * toneHz * t));
                    pcm[2 * i] = (byte) v; // little-endian 16-bit
                    pcm[2 * i + 1] = (byte) (v >> 8);
                }
                samples += AUDIO_CHUNK_SAMPLES;
                out.write(packet(KIND_PCM, 1, AUDIO_RATE, 1, pcm));
                out.flush();
                long due = start + samples * 1_000_000_000L / AUDIO_RATE;
                long wait = (due - System.nanoTime()) / 1_000_000L;
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ses.streams.decrementAndGet();
            ses.lastSeen = System.currentTimeMillis();
        }
    }

    /**
     * Talk audio is read and thrown away, not played. Each (length, bytes) frame only raises
     * talkFrames and refreshes the session. A length of zero, below zero or above 65536 ends the
     * connection, and so does the end of the stream.
     */
    private void talk(Session ses, InputStream in) throws IOException {
        ses.streams.incrementAndGet();
        try {
            DataInputStream d = new DataInputStream(in);
            while (alive(ses)) {
                int len;
                try {
                    len = d.readInt();
                } catch (EOFException e) {
                    break;
                }
                if (len <= 0 || len > 65536) {
                    break;
                }
                d.readFully(new byte[len]);
                talkFrames.incrementAndGet();
                ses.lastSeen = System.currentTimeMillis();
            }
        } finally {
            ses.streams.decrementAndGet();
        }
    }

    // ---- picture production ----

    private void frameLoop(int id) {
        long period = 1000L / fps;
        long next = System.currentTimeMillis();
        while (running && runId == id) {
            next += period;
            long wait = next - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                next = System.currentTimeMillis(); // running late: the frame rate drops, no catching up
            }
            synchronized (this) {
                frameNo++;
                if (frameNo % fps == 0) {
                    expireSessions();
                }
            }
            if (videoClients.isEmpty()) {
                continue;
            }
            try {
                produce();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pictures are drawn by StandInScene from the current view (name, frame number, pan, tilt,
     * zoom and talk count), not taken from an image sensor. JPEG, half-size JPEG and H.264 frames
     * are made only when a connected client asks for that kind.
     */
    private void produce() {
        List<VideoClient> list = new ArrayList<>(videoClients); // connections may come and go meanwhile
        boolean needH264 = false, needMain = false, needSmall = false, key = false;
        for (VideoClient s : list) {
            if (s.h264) {
                needH264 = true;
                key |= s.wantKey;
            } else if (s.small) {
                needSmall = true;
            } else {
                needMain = true;
            }
        }
        StandInScene.View v = view();
        BufferedImage main = needMain || needH264 ? StandInScene.draw(width, height, v) : null;
        byte[] mainJpeg = needMain ? packet(KIND_JPEG, 1, width, height, StandInScene.jpeg(main)) : null;
        byte[] smallJpeg = null;
        if (needSmall) {
            int w = width / 2 & ~1, h = height / 2 & ~1;
            smallJpeg = packet(KIND_JPEG, 1, w, h, StandInScene.jpeg(StandInScene.draw(w, h, v)));
        }
        byte[] h264 = null;
        boolean isKey = false;
        if (needH264) {
            if (encoder == null) {
                encoder = H264Encoder.createH264Encoder();
                encoder.setKeyInterval(2 * fps);
                encoder.setMotionSearchRange(4); // keeps encoding cheap enough for a small machine
                encodeBuffer = ByteBuffer.allocate(width * height * 3);
            }
            Picture pic = StandInScene.yuv(main);
            encodeBuffer.clear();
            ByteBuffer data;
            if (key) {
                data = encoder.encodeIDRFrame(pic, encodeBuffer);
                isKey = true;
            } else {
                VideoEncoder.EncodedFrame f = encoder.encodeFrame(pic, encodeBuffer);
                data = f.getData();
                isKey = f.isKeyFrame();
            }
            byte[] bytes = new byte[data.remaining()];
            data.duplicate().get(bytes);
            h264 = packet(KIND_H264, isKey ? 1 : 0, width, height, bytes);
        }
        for (VideoClient s : list) {
            if (s.h264) {
                if (s.wantKey && !isKey) {
                    continue;
                }
                s.wantKey = false;
                if (!s.queue.offer(h264)) {
                    s.queue.clear(); // a slow reader restarts at the next key frame
                    s.wantKey = true;
                }
            } else {
                byte[] pkt = s.small ? smallJpeg : mainJpeg;
                if (!s.queue.offer(pkt)) {
                    s.queue.poll();
                    s.queue.offer(pkt);
                }
            }
        }
    }

    // ---- LAN search ----

    private void searchLoop(DatagramSocket search) {
        byte[] buf = new byte[512];
        while (running && !search.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                search.receive(in);
                String msg = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                if (!msg.startsWith("STANDIN-SEARCH") || !in.getAddress().isLoopbackAddress()) {
                    continue;
                }
                String answer = "STANDIN-DEVICE\nname=" + name + "\nuid=" + uid + "\ntype=" + type
                        + "\nip=127.0.0.1\nwebPort=" + getHttpPort() + "\nmediaPort=" + getMediaPort() + "\n";
                byte[] a = answer.getBytes(StandardCharsets.UTF_8);
                search.send(new DatagramPacket(a, a.length, in.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop(), or a bad packet
            }
        }
    }

    // ---- small helpers ----

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                b.write(c);
            }
            if (b.size() > 8192) {
                throw new IOException("line too long");
            }
        }
        if (c == -1 && b.size() == 0) {
            return null;
        }
        return b.toString("ISO-8859-1");
    }

    static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new HashMap<>();
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) {
                continue;
            }
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq);
            String v = eq < 0 ? "" : kv.substring(eq + 1);
            m.put(dec(k), dec(v));
        }
        return m;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    // ---- command line ----

    public static void main(String[] args) throws Exception {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        if (args.length > 0 && (args[0].equals("--help") || args[0].equals("-h"))) {
            System.out.println("StandInCamera [--name N] [--type mj|h264] [--product P] [--uid U] [--http-port N]"
                    + " [--search-port N] [--user name:pwd:level[:off]]... [--max-sessions N] [--size WxH] [--motion 0|1]");
            return;
        }
        StandInCamera cam;
        try {
            cam = new StandInCamera(args);
        } catch (IllegalArgumentException e) {
            System.err.println("StandInCamera: " + e.getMessage() + " (--help lists the options)");
            System.exit(2);
            return;
        }
        cam.start();
        Runtime.getRuntime().addShutdownHook(new Thread(cam::stop));
        List<String> users = new ArrayList<>();
        synchronized (cam) {
            for (Account a : cam.accounts) {
                if (a != null) {
                    users.add(a.name + "(" + a.level + (a.enabled ? "" : ",off") + ")");
                }
            }
        }
        System.out.println("StandInCamera " + cam.name + " type=" + (cam.type == TYPE_MJ ? "mj" : "h264")
                + " http=127.0.0.1:" + cam.getHttpPort() + " media=" + cam.getMediaPort()
                + " search=udp:" + cam.getSearchPort() + " uid=" + cam.uid + " users=" + users);
        while (cam.isRunning()) {
            Thread.sleep(1000);
        }
    }
}
