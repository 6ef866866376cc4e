/*
 * Stand-in for the camera vendor's native SDK: the static FSApi entry points the app calls, written
 * in plain Java against the stand-in camera (com.jallevan.standin.StandInCamera) over loopback HTTP
 * and a loopback UDP search. Only loopback addresses are contacted ("localhost", 127.x.x.x, ::1);
 * any other address is reported as a failed connection (flag 4) without being looked up.
 *
 * Channels are the app's slots 0..3. Results arrive as flags read with getStatusId(channel):
 * 0 login ok, 1 wrong user or password, 2 access denied, 3 too many users, 4 connect failed or
 * dropped, 6 snapshot saved, 19/20/21 MJ level visitor/operator/admin, 22/23 user change ok/failed,
 * 64 state, 66 motion config, 67 device info, 68 user list, 76 MJ permission ready.
 *
 * Settings (system properties): standin.search.port (default 10000), standin.search.ports (how
 * many ports from there on 127.0.0.1 are asked, default 16).
 */
package com.jallevan.sdk;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

public class FSApi {

    private static final int CHANNELS = 4;
    private static final int KIND_H264 = 2;
    private static final Pattern LOOPBACK_V4 = Pattern.compile("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");

    private static final Channel[] channels = new Channel[CHANNELS];
    private static final List<DevInfo> found = new ArrayList<>();
    private static Thread searchThread;
    private static Thread keepAlive;

    static {
        for (int i = 0; i < CHANNELS; i++) {
            channels[i] = new Channel(i);
        }
    }

    private FSApi() {
    }

    // =====================================================================================
    // set-up, login, status

    public static synchronized int Init() {
        if (keepAlive == null) {
            keepAlive = new Thread(FSApi::keepAliveLoop, "fsapi-keepalive");
            keepAlive.setDaemon(true);
            keepAlive.start();
        }
        return 0;
    }

    /**
     * Logs channel ch in, in the background; the result is flag 0, 1, 2, 3 or 4. devType 0 is an MJ
     * camera, 1 an H.264 camera; streamType 0 asks for the (JPEG) sub stream, 1 or more for the H.264
     * main stream. With an empty ip and a uid the camera is found through the LAN search.
     */
    public static int usrLogIn(int devType, String ip, String user, String pwd, int streamType,
                               int webPort, int mediaPort, String uid, int ch) {
        Channel c = channel(ch);
        if (c == null) {
            return -1;
        }
        Init();
        final int gen;
        synchronized (c) {
            c.reset();
            gen = c.gen;
            c.devType = devType;
            c.streamType = streamType;
            c.address = ip == null ? "" : ip.trim();
            c.webPort = webPort;
            c.mediaPort = mediaPort;
            c.user = user == null ? "" : user;
            c.pwd = pwd == null ? "" : pwd;
            c.uid = uid == null ? "" : uid.trim();
        }
        c.exec.execute(() -> login(c, gen));
        return 0;
    }

    public static int usrLogOut(int ch) {
        Channel c = channel(ch);
        if (c == null) {
            return -1;
        }
        synchronized (c) {
            c.reset();
        }
        return 0;
    }

    /** The next event flag of channel ch, or -1 when there is none. */
    public static int getStatusId(int ch) {
        Channel c = channel(ch);
        if (c == null) {
            return -1;
        }
        Integer flag = c.events.poll();
        return flag == null ? -1 : flag;
    }

    private static void login(Channel c, int gen) {
        String host;
        int web, med, type;
        String user, pwd, uid;
        synchronized (c) {
            if (c.gen != gen) {
                return;
            }
            uid = c.uid;
            host = c.address;
            web = c.webPort;
            med = c.mediaPort;
            type = c.devType;
            user = c.user;
            pwd = c.pwd;
        }
        // An address may come as "http://host:port/..."; the port in it wins over webPort.
        String h = host.replaceFirst("(?i)^[a-z]+://", "");
        int slash = h.indexOf('/');
        if (slash >= 0) {
            h = h.substring(0, slash);
        }
        int colon = h.lastIndexOf(':');
        if (colon > 0 && h.indexOf(':') == colon) {
            try {
                web = Integer.parseInt(h.substring(colon + 1));
            } catch (NumberFormatException ignored) {
                // keep webPort
            }
            h = h.substring(0, colon);
        }
        if (h.isEmpty() && !uid.isEmpty()) {
            DevInfo d = null;
            for (DevInfo i : search(2000, uid)) {
                if (uid.equals(i.uid)) {
                    d = i;
                }
            }
            if (d == null) {
                post(c, gen, 4);
                return;
            }
            h = d.ip;
            web = d.webPort;
            med = d.mediaPort;
        }
        String lh = loopback(h);
        if (lh == null || web <= 0 || web > 65535) {
            post(c, gen, 4);
            return;
        }
        if (med <= 0 || med > 65535 || type == 0) {
            med = web;
        }
        Map<String, String> r;
        try {
            r = kv(http(lh, web, "/standin/login?usr=" + enc(user) + "&pwd=" + enc(pwd)));
        } catch (IOException e) {
            post(c, gen, 4);
            return;
        }
        int result = num(r.get("result"), -1);
        if (result == 1 || result == 2 || result == 3) {
            post(c, gen, result);
            return;
        }
        String session = r.get("session");
        boolean ok = result == 0 && session != null && num(r.get("type"), -1) == type;
        if (ok && med != web) {
            // the media port has to answer as well
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(lh, med), 3000);
            } catch (IOException e) {
                ok = false;
            }
        }
        if (!ok) {
            if (session != null) {
                quietGet(lh, web, "/standin/logout?session=" + enc(session));
            }
            post(c, gen, 4);
            return;
        }
        synchronized (c) {
            if (c.gen != gen) {
                quietGet(lh, web, "/standin/logout?session=" + enc(session));
                return;
            }
            c.host = lh;
            c.httpPort = web;
            c.streamPort = med;
            c.session = session;
            c.level = num(r.get("level"), 0);
            c.events.add(0);
        }
    }

    // =====================================================================================
    // search

    /** Starts a LAN search in the background; getDevList gives what has answered so far. */
    public static synchronized int searchDev() {
        if (searchThread != null && searchThread.isAlive()) {
            return 0;
        }
        synchronized (found) {
            found.clear();
        }
        searchThread = new Thread(() -> search(3000, null), "fsapi-search");
        searchThread.setDaemon(true);
        searchThread.start();
        return 0;
    }

    public static DevInfo[] getDevList() {
        synchronized (found) {
            return found.toArray(new DevInfo[0]);
        }
    }

    /** Asks the search ports and collects answers for timeoutMs, or until wantUid has answered. */
    private static List<DevInfo> search(long timeoutMs, String wantUid) {
        List<DevInfo> list = new ArrayList<>();
        int base = Integer.getInteger("standin.search.port", 10000);
        int count = Math.max(1, Math.min(256, Integer.getInteger("standin.search.ports", 16)));
        try (DatagramSocket ds = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))) {
            InetAddress to = InetAddress.getByName("127.0.0.1");
            byte[] probe = "STANDIN-SEARCH 1\n".getBytes(StandardCharsets.UTF_8);
            for (int p = base; p < base + count && p <= 65535; p++) {
                ds.send(new DatagramPacket(probe, probe.length, to, p));
            }
            long end = System.currentTimeMillis() + timeoutMs;
            byte[] buf = new byte[1024];
            while (System.currentTimeMillis() < end) {
                ds.setSoTimeout((int) Math.max(1, Math.min(200, end - System.currentTimeMillis())));
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                try {
                    ds.receive(in);
                } catch (SocketTimeoutException e) {
                    continue;
                } catch (IOException e) {
                    continue; // e.g. port unreachable
                }
                String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                if (!text.startsWith("STANDIN-DEVICE")) {
                    continue;
                }
                Map<String, String> m = kv(text);
                DevInfo d = new DevInfo();
                d.devName = m.getOrDefault("name", "");
                d.uid = m.getOrDefault("uid", "");
                d.ip = m.getOrDefault("ip", in.getAddress().getHostAddress());
                d.devType = num(m.get("type"), 0);
                d.webPort = num(m.get("webPort"), 0);
                d.mediaPort = num(m.get("mediaPort"), d.webPort);
                boolean dup = false;
                for (DevInfo o : list) {
                    dup |= o.ip.equals(d.ip) && o.webPort == d.webPort;
                }
                if (dup) {
                    continue;
                }
                list.add(d);
                if (wantUid == null) {
                    synchronized (found) {
                        found.add(d);
                    }
                } else if (wantUid.equals(d.uid)) {
                    break;
                }
            }
        } catch (IOException e) {
            System.err.println("FSApi: search failed: " + e);
        }
        return list;
    }

    // =====================================================================================
    // video, audio, talk

    public static int startVideoStream(int ch) {
        Channel c = channel(ch);
        if (c == null) {
            return -1;
        }
        synchronized (c) {
            if (c.session == null) {
                return -1;
            }
            if (c.video == null) {
                String q;
                if (c.devType == 0) {
                    q = "kind=jpeg&res=main";
                } else if (c.streamType >= 1) {
                    q = "kind=h264&res=main";
                } else {
                    q = "kind=jpeg&res=sub";
                }
                // H.264 frames must all be kept (up to 10 s); of JPEG frames only the newest matter
                c.video = new Reader(c, "/standin/video?" + q, q.startsWith("kind=h264") ? 100 : 3);
                c.video.start();
            }
        }
        return 0;
    }

    public static int stopVideoStream(int ch) {
        Channel c = channel(ch);
        if (c == null) {
            return -1;
        }
        synchronized (c) {
            if (c.video != null) {
                c.video.close();
                c.video = null;
            }
        }
        return 0;
    }

    /** Hands over the next video frame of channel ch; dataLen is 0 when none is waiting. */
    public static int getVideoStreamData(AVStreamData sd, int ch) {
        Channel c = channel(ch);
        Reader r = c == null ? null : c.video;
        return take(r, sd);
    }

    public static int startAudioStream(int ch) {
        Channel c = channel(ch);
        if (c == null) {
            return -1;
        }
        synchronized (c) {
            if (c.session == null) {
                return -1;
            }
            if (c.audio == null) {
                c.audio = new Reader(c, "/standin/audio?x=1", 50);
                c.audio.start();
            }
        }
        return 0;
    }

    public static int stopAudioStream(int ch) {
        Channel c = channel(ch);
        if (c == null) {
            return -1;
        }
        synchronized (c) {
            if (c.audio != null) {
                c.audio.close();
                c.audio = null;
            }
        }
        return 0;
    }

    /** Hands over the next audio chunk (8 kHz 16-bit little-endian mono PCM) of channel ch. */
    public static int getAudioStreamData(AVStreamData sd, int ch) {
        Channel c = channel(ch);
        Reader r = c == null ? null : c.audio;
        return take(r, sd);
    }

    private static int take(Reader r, AVStreamData sd) {
        if (sd == null) {
            return -1;
        }
        Frame f = r == null ? null : r.queue.poll();
        if (f == null) {
            sd.dataLen = 0;
            sd.isKeyFrame = 0;
            return 0;
        }
        sd.data = f.data;
        sd.dataLen = f.data.length;
        sd.isKeyFrame = f.key;
        sd.videoWidth = f.width;
        sd.videoHeight = f.height;
        return sd.dataLen;
    }

    public static int startTalk(int ch) {
        Channel c = channel(ch);
        if (c == null) {
            return -1;
        }
        synchronized (c) {
            if (c.session == null) {
                return -1;
            }
            if (c.talk == null) {
                c.talk = new Talk();
            }
        }
        return 0;
    }

    public static int stopTalk(int ch) {
        Channel c = channel(ch);
        if (c == null) {
            return -1;
        }
        synchronized (c) {
            if (c.talk != null) {
                c.talk.close();
                c.talk = null;
            }
        }
        return 0;
    }

    /** Sends len bytes of 8 kHz 16-bit PCM to the camera's speaker (after startTalk). */
    public static int sendTalkFrame(byte[] data, int len, int ch) {
        Channel c = channel(ch);
        if (c == null || data == null || len <= 0 || len > data.length) {
            return -1;
        }
        Talk t;
        String host, session;
        int port;
        synchronized (c) {
            t = c.talk;
            host = c.host;
            port = c.streamPort;
            session = c.session;
        }
        if (t == null || session == null) {
            return -1;
        }
        return t.send(host, port, session, data, len) ? len : -1;
    }

    // =====================================================================================
    // recording and snapshots

    /** Records channel ch into dir/fileName as an MJPEG AVI until StopRecord. */
    public static int StartRecord(String dir, String fileName, int ch) {
        Channel c = channel(ch);
        if (c == null || dir == null || fileName == null) {
            return -1;
        }
        StopRecord(ch);
        synchronized (c) {
            if (c.session == null) {
                return -1;
            }
            try {
                File f = new File(dir, fileName);
                c.recorder = new Recorder(c, new AviWriter(f),
                        c.devType == 1 && c.streamType < 1 ? "/standin/video?kind=jpeg&res=sub" : "/standin/video?kind=jpeg&res=main");
            } catch (IOException e) {
                System.err.println("FSApi: cannot record: " + e);
                return -1;
            }
            c.recorder.start();
        }
        return 0;
    }

    public static int StopRecord(int ch) {
        Channel c = channel(ch);
        if (c == null) {
            return -1;
        }
        Recorder r;
        synchronized (c) {
            r = c.recorder;
            c.recorder = null;
        }
        if (r != null) {
            r.finish();
        }
        return 0;
    }

    /** Saves the camera's current picture as a JPEG in dir; flag 6 follows. */
    public static int snapPic(String dir, int ch) {
        Channel c = channel(ch);
        if (c == null || dir == null) {
            return -1;
        }
        int gen = c.gen();
        c.exec.execute(() -> {
            String[] t = target(c, gen);
            if (t == null) {
                return;
            }
            try {
                Resp r = get(t, "/standin/snap?res=main");
                if (r.code != 200) {
                    failed(c, gen);
                    return;
                }
                File d = new File(dir);
                d.mkdirs();
                Calendar cal = Calendar.getInstance();
                String base = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH)
                        + "-" + cal.get(Calendar.HOUR_OF_DAY) + "-" + cal.get(Calendar.MINUTE) + "-" + cal.get(Calendar.SECOND);
                File f = new File(d, base + ".jpg");
                for (int i = 1; f.exists(); i++) {
                    f = new File(d, base + "_" + i + ".jpg");
                }
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(r.body);
                }
                post(c, gen, 6);
            } catch (IOException e) {
                failed(c, gen);
            }
        });
        return 0;
    }

    // =====================================================================================
    // pan / tilt / zoom

    public static int ptzMoveUp(int ch) { return ptz(ch, "up"); }
    public static int ptzMoveDown(int ch) { return ptz(ch, "down"); }
    public static int ptzMoveLeft(int ch) { return ptz(ch, "left"); }
    public static int ptzMoveRight(int ch) { return ptz(ch, "right"); }
    public static int ptzMoveTopLeft(int ch) { return ptz(ch, "upleft"); }
    public static int ptzMoveTopRight(int ch) { return ptz(ch, "upright"); }
    public static int ptzMoveBottomLeft(int ch) { return ptz(ch, "downleft"); }
    public static int ptzMoveBottomRight(int ch) { return ptz(ch, "downright"); }
    public static int ptzStopRun(int ch) { return ptz(ch, "stop"); }
    public static int ZoomIn(int ch) { return ptz(ch, "zoomin"); }
    public static int ZoomOut(int ch) { return ptz(ch, "zoomout"); }
    public static int ZoomStop(int ch) { return ptz(ch, "zoomstop"); }

    private static int ptz(int ch, String cmd) {
        Channel c = channel(ch);
        if (c == null) {
            return -1;
        }
        int gen = c.gen();
        c.exec.execute(() -> {
            String[] t = target(c, gen);
            if (t == null) {
                return;
            }
            try {
                get(t, "/standin/ptz?cmd=" + cmd);
            } catch (IOException e) {
                failed(c, gen);
            }
        });
        return 0;
    }

    // =====================================================================================
    // camera texts and permissions

    public static int RequestUserPermissionMJ(int ch) {
        Channel c = channel(ch);
        if (c == null) {
            return -1;
        }
        int gen = c.gen();
        c.exec.execute(() -> {
            String[] t = target(c, gen);
            if (t == null) {
                return;
            }
            try {
                Resp r = get(t, "/standin/text?what=perm");
                int level = r.code == 200 ? num(kv(r.text()).get("level"), -1) : -1;
                if (level < 0 || level > 2) {
                    failed(c, gen);
                    return;
                }
                synchronized (c) {
                    if (c.gen != gen) {
                        return;
                    }
                    c.permissionMJ = level;
                    c.events.add(19 + level);
                    c.events.add(76);
                }
            } catch (IOException e) {
                failed(c, gen);
            }
        });
        return 0;
    }

    /** 0 visitor, 1 operator, 2 admin; -1 when not logged in. */
    public static int GetUserPermissionMJ(int ch) {
        Channel c = channel(ch);
        if (c == null) {
            return -1;
        }
        synchronized (c) {
            return c.permissionMJ >= 0 ? c.permissionMJ : c.level;
        }
    }

    /** 0 visitor, 1 operator, 2 admin (the level the camera gave at login); -1 when not logged in. */
    public static int GetUserPermissionH264(int ch) {
        Channel c = channel(ch);
        if (c == null) {
            return -1;
        }
        synchronized (c) {
            return c.level;
        }
    }

    public static int RequestUserList(int ch) { return requestText(ch, "users", 68); }
    public static int RequestDevState(int ch) { return requestText(ch, "state", 64); }
    public static int RequestMotionDetectConfig(int ch) { return requestText(ch, "motion", 66); }
    public static int RequestDevInfo(int ch) { return requestText(ch, "info", 67); }

    public static String GetUserList(int ch) { return text(ch, "users"); }
    public static String GetDevState(int ch) { return text(ch, "state"); }
    public static String GetMotionDetectConfig(int ch) { return text(ch, "motion"); }
    public static String GetDevInfo(int ch) { return text(ch, "info"); }

    private static String text(int ch, String what) {
        Channel c = channel(ch);
        if (c == null) {
            return "";
        }
        String s = c.texts.get(what);
        return s == null ? "" : s;
    }

    private static int requestText(int ch, String what, int flag) {
        Channel c = channel(ch);
        if (c == null) {
            return -1;
        }
        int gen = c.gen();
        c.exec.execute(() -> {
            String[] t = target(c, gen);
            if (t == null) {
                return;
            }
            try {
                Resp r = get(t, "/standin/text?what=" + what);
                if (r.code != 200) {
                    failed(c, gen);
                    return;
                }
                synchronized (c) {
                    if (c.gen != gen) {
                        return;
                    }
                    c.texts.put(what, r.text());
                    c.events.add(flag);
                }
            } catch (IOException e) {
                failed(c, gen);
            }
        });
        return 0;
    }

    /** Push notifications: this stand-in has no push service, so it only accepts the call. */
    public static int MessagePushRegister(String user, String pwd, int ch) {
        return 0;
    }

    /**
     * Changes the account oldUser (password oldPwd) on channel ch's camera to newUser / newPwd;
     * flag 22 when the camera took it, 23 when not. The change applies to later logins.
     */
    public static int ChangeUserInfo(String oldUser, String newUser, String oldPwd, String newPwd, int ch) {
        Channel c = channel(ch);
        if (c == null) {
            return -1;
        }
        int gen = c.gen();
        c.exec.execute(() -> {
            String[] t = target(c, gen);
            if (t == null) {
                post(c, gen, 23);
                return;
            }
            boolean ok;
            try {
                Resp r = get(t, "/standin/chuser?oldusr=" + enc(oldUser) + "&newusr=" + enc(newUser)
                        + "&oldpwd=" + enc(oldPwd) + "&newpwd=" + enc(newPwd));
                ok = r.code == 200 && num(kv(r.text()).get("result"), -1) == 0;
            } catch (IOException e) {
                ok = false;
            }
            if (ok) {
                synchronized (c) {
                    if (c.gen == gen && c.user.equals(oldUser)) {
                        c.user = newUser;
                        c.pwd = newPwd;
                    }
                }
            }
            post(c, gen, ok ? 22 : 23);
        });
        return 0;
    }

    // =====================================================================================
    // channel state

    private static final class Channel {
        final int index;
        final ExecutorService exec;
        final ConcurrentLinkedQueue<Integer> events = new ConcurrentLinkedQueue<>();
        final Map<String, String> texts = new java.util.concurrent.ConcurrentHashMap<>();
        int gen;
        // what the app asked for
        int devType, streamType, webPort, mediaPort;
        String address = "", user = "", pwd = "", uid = "";
        // what the login gave
        String host, session;
        int httpPort, streamPort, level = -1, permissionMJ = -1;
        volatile Reader video, audio; // read without the lock by the app's video and audio threads
        Talk talk;
        Recorder recorder;

        Channel(int index) {
            this.index = index;
            exec = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "fsapi-channel-" + index);
                t.setDaemon(true);
                return t;
            });
        }

        synchronized int gen() {
            return gen;
        }

        /** Closes everything of the current login and drops its pending flags (caller holds the lock). */
        void reset() {
            gen++;
            events.clear();
            texts.clear();
            if (video != null) {
                video.close();
                video = null;
            }
            if (audio != null) {
                audio.close();
                audio = null;
            }
            if (talk != null) {
                talk.close();
                talk = null;
            }
            if (recorder != null) {
                Recorder r = recorder;
                recorder = null;
                new Thread(r::finish, "fsapi-record-stop").start();
            }
            if (session != null) {
                String h = host, s = session;
                int p = httpPort;
                exec.execute(() -> quietGet(h, p, "/standin/logout?session=" + enc(s)));
            }
            session = null;
            host = null;
            level = -1;
            permissionMJ = -1;
        }
    }

    private static Channel channel(int ch) {
        return ch >= 0 && ch < CHANNELS ? channels[ch] : null;
    }

    private static void post(Channel c, int gen, int flag) {
        synchronized (c) {
            if (c.gen == gen) {
                c.events.add(flag);
            }
        }
    }

    /** A request of the current login could not reach the camera: reported as a drop (flag 4). */
    private static void failed(Channel c, int gen) {
        synchronized (c) {
            if (c.gen == gen && c.session != null) {
                c.events.add(4);
            }
        }
    }

    /** {host, port, session} of the login gen, or null when it is gone. */
    private static String[] target(Channel c, int gen) {
        synchronized (c) {
            if (c.gen != gen || c.session == null) {
                return null;
            }
            return new String[] {c.host, Integer.toString(c.httpPort), c.session};
        }
    }

    private static Resp get(String[] target, String pathQuery) throws IOException {
        return http(target[0], Integer.parseInt(target[1]), pathQuery + "&session=" + enc(target[2]));
    }

    /** Every 3 s each logged-in channel pings its camera; a failed ping is reported as flag 4. */
    private static void keepAliveLoop() {
        while (true) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                return;
            }
            for (Channel c : channels) {
                int gen = c.gen();
                String[] t = target(c, gen);
                if (t == null) {
                    continue;
                }
                boolean ok;
                try {
                    ok = get(t, "/standin/ping?x=1").code == 200;
                } catch (IOException e) {
                    ok = false;
                }
                synchronized (c) {
                    if (c.gen == gen && c.session != null && !ok) {
                        c.events.add(4);
                    }
                }
            }
        }
    }

    // =====================================================================================
    // stream connections

    private static final class Frame {
        final int key, width, height;
        final byte[] data;

        Frame(int key, int width, int height, byte[] data) {
            this.key = key;
            this.width = width;
            this.height = height;
            this.data = data;
        }
    }

    /** Reads one stream connection (video or audio) into a queue; reconnects while wanted. */
    private static class Reader extends Thread {
        final Channel c;
        final int gen;
        final String path;
        final LinkedBlockingQueue<Frame> queue;
        volatile boolean closed;
        private volatile Socket socket;
        private boolean waitKey = true;

        Reader(Channel c, String path, int capacity) {
            super("fsapi-stream-" + c.index);
            setDaemon(true);
            this.c = c;
            this.gen = c.gen;
            this.path = path;
            this.queue = new LinkedBlockingQueue<>(capacity);
        }

        @Override
        public void run() {
            while (!closed) {
                String host, session;
                int port;
                synchronized (c) {
                    if (c.gen != gen || c.session == null) {
                        return;
                    }
                    host = c.host;
                    port = c.streamPort;
                    session = c.session;
                }
                try (Socket s = open(host, port, "GET", path + "&session=" + enc(session))) {
                    socket = s;
                    if (closed) {
                        return;
                    }
                    DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 65536));
                    waitKey = true;
                    while (!closed) {
                        int kind = in.readInt(), key = in.readInt(), w = in.readInt(), h = in.readInt(), len = in.readInt();
                        if (len < 0 || len > 16 << 20) {
                            throw new IOException("bad frame");
                        }
                        byte[] data = new byte[len];
                        in.readFully(data);
                        deliver(new Frame(kind == KIND_H264 ? key : 1, w, h, data), kind == KIND_H264);
                    }
                } catch (IOException e) {
                    // camera gone or stream closed: try again shortly while still wanted
                }
                if (!closed) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        /** Whole frames are kept in order; H.264 after an overflow restarts at the next key frame. */
        void deliver(Frame f, boolean h264) {
            if (!h264) {
                while (!queue.offer(f)) {
                    queue.poll();
                }
                return;
            }
            if (waitKey && f.key != 1) {
                return;
            }
            waitKey = false;
            if (!queue.offer(f)) {
                queue.clear();
                waitKey = f.key != 1;
                if (!waitKey) {
                    queue.offer(f);
                }
            }
        }

        void close() {
            closed = true;
            closeQuietly(socket);
            interrupt();
        }
    }

    /** Records a JPEG stream into an AVI file. */
    private static final class Recorder extends Reader {
        final AviWriter avi;

        Recorder(Channel c, AviWriter avi, String path) {
            super(c, path, 1);
            setName("fsapi-record-" + c.index);
            this.avi = avi;
        }

        @Override
        void deliver(Frame f, boolean h264) {
            try {
                avi.addFrame(f.data, f.data.length, f.width, f.height);
            } catch (IOException e) {
                close();
            }
        }

        void finish() {
            close();
            try {
                join(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            try {
                avi.close();
            } catch (IOException e) {
                System.err.println("FSApi: cannot finish recording: " + e);
            }
        }
    }

    /** The talk connection; opened with the first frame, and again after a failure. */
    private static final class Talk {
        private Socket socket;
        private DataOutputStream out;
        private boolean closed;

        synchronized boolean send(String host, int port, String session, byte[] data, int len) {
            if (closed) {
                return false;
            }
            for (int attempt = 0; attempt < 2; attempt++) {
                try {
                    if (out == null) {
                        socket = new Socket();
                        socket.connect(new InetSocketAddress(host, port), 3000);
                        out = new DataOutputStream(socket.getOutputStream());
                        out.write(("POST /standin/talk?session=" + enc(session) + " HTTP/1.0\r\nHost: " + host + ":" + port
                                + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    }
                    out.writeInt(len);
                    out.write(data, 0, len);
                    out.flush();
                    return true;
                } catch (IOException e) {
                    closeQuietly(socket);
                    socket = null;
                    out = null;
                }
            }
            return false;
        }

        synchronized void close() {
            closed = true;
            closeQuietly(socket);
            socket = null;
            out = null;
        }
    }

    // =====================================================================================
    // loopback HTTP/1.0

    private static final class Resp {
        int code;
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** Only loopback addresses are used; anything else gives null (and is never looked up). */
    static String loopback(String host) {
        if (host == null) {
            return null;
        }
        String h = host.trim();
        if (h.startsWith("[") && h.endsWith("]")) {
            h = h.substring(1, h.length() - 1);
        }
        if (h.equalsIgnoreCase("localhost")) {
            return "127.0.0.1";
        }
        if (LOOPBACK_V4.matcher(h).matches() || h.equals("::1") || h.equals("0:0:0:0:0:0:0:1")) {
            return h;
        }
        return null;
    }

    private static Socket open(String host, int port, String method, String pathQuery) throws IOException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 3000);
            s.setSoTimeout(10000);
            OutputStream o = s.getOutputStream();
            o.write((method + " " + pathQuery + " HTTP/1.0\r\nHost: " + host + ":" + port + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            o.flush();
            InputStream in = s.getInputStream();
            String status = readLine(in);
            String[] parts = status == null ? new String[0] : status.split(" ");
            if (parts.length < 2 || !parts[1].equals("200")) {
                throw new IOException("camera answered " + status);
            }
            String h;
            while ((h = readLine(in)) != null && !h.isEmpty()) {
                // skip headers
            }
            return s;
        } catch (IOException e) {
            closeQuietly(s);
            throw e;
        }
    }

    private static Resp http(String host, int port, String pathQuery) throws IOException {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 3000);
            s.setSoTimeout(8000);
            OutputStream o = s.getOutputStream();
            o.write(("GET " + pathQuery + " HTTP/1.0\r\nHost: " + host + ":" + port + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            o.flush();
            InputStream in = new BufferedInputStream(s.getInputStream());
            String status = readLine(in);
            String[] parts = status == null ? new String[0] : status.split(" ");
            if (parts.length < 2) {
                throw new IOException("no HTTP answer");
            }
            Resp r = new Resp();
            r.code = num(parts[1], -1);
            String h;
            while ((h = readLine(in)) != null && !h.isEmpty()) {
                // skip headers
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                b.write(buf, 0, n);
            }
            r.body = b.toByteArray();
            return r;
        }
    }

    private static void quietGet(String host, int port, String pathQuery) {
        try {
            http(host, port, pathQuery);
        } catch (IOException ignored) {
            // best effort
        }
    }

    /** Reads one header line byte by byte, so nothing after the headers is consumed. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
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

    private static Map<String, String> kv(Resp r) {
        return kv(r.text());
    }

    private static Map<String, String> kv(String text) {
        Map<String, String> m = new HashMap<>();
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return m;
    }

    private static int num(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }
}
