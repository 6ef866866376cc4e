/*
 * Stand-in IP camera for running and testing the app on this machine: draws the camera's picture
 * (a simple landscape seen from the camera's pan/tilt/zoom position, with the camera's name, a frame
 * counter and the position written on it) and turns it into JPEG bytes or an H.264-ready YUV picture.
 * Text uses a small built-in 5x7 font, so no system fonts are needed (AWT is used headless).
 */
package com.jallevan.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

final class StandInScene {

    private StandInScene() {
    }

    /** Everything drawn on one frame. */
    static final class View {
        String name;
        long frame;
        double pan, tilt, zoom;
        long talkFrames;
    }

    /** Draws the view at w x h. The horizontal field of view is 60 degrees divided by the zoom. */
    static BufferedImage draw(int w, int h, View v) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        double ppd = w / (60.0 / v.zoom); // pixels per degree
        int horizon = clamp((int) Math.round(h / 2.0 - (0 - v.tilt) * ppd), 0, h);
        g.setColor(new Color(96, 150, 210));
        g.fillRect(0, 0, w, horizon);
        g.setColor(new Color(80, 120, 64));
        g.fillRect(0, horizon, w, h - horizon);

        // The sun stands at pan 10, elevation 8.
        int sx = (int) Math.round(w / 2.0 + wrap(10 - v.pan) * ppd);
        int sy = (int) Math.round(h / 2.0 - (8 - v.tilt) * ppd);
        int sr = (int) Math.max(3, Math.round(4 * ppd));
        g.setColor(new Color(250, 220, 60));
        g.fillOval(sx - sr, sy - sr, 2 * sr, 2 * sr);

        // A grid every 15 degrees, labelled every 30 degrees of pan.
        int scale = Math.max(1, h / 180);
        g.setColor(new Color(235, 235, 235));
        for (int a = -180; a < 180; a += 15) {
            int x = (int) Math.round(w / 2.0 + wrap(a - v.pan) * ppd);
            if (x < -40 || x > w + 40) {
                continue;
            }
            g.drawLine(x, 0, x, h);
            if (a % 30 == 0) {
                text(g, Integer.toString(a), x + 3, Math.max(2, horizon - 9 * scale), scale);
            }
        }
        for (int e = -90; e <= 90; e += 15) {
            int y = (int) Math.round(h / 2.0 - (e - v.tilt) * ppd);
            if (y >= 0 && y < h) {
                g.drawLine(0, y, w, y);
            }
        }
        // Cross hair in the middle.
        g.setColor(Color.RED);
        g.drawLine(w / 2 - 8 * scale, h / 2, w / 2 + 8 * scale, h / 2);
        g.drawLine(w / 2, h / 2 - 8 * scale, w / 2, h / 2 + 8 * scale);

        // Caption.
        int ts = Math.max(1, h / 120);
        int line = 9 * ts;
        g.setColor(new Color(0, 0, 0));
        g.fillRect(0, 0, w, line * 3 + 2 * ts);
        g.setColor(Color.WHITE);
        text(g, v.name, 2 * ts, ts, ts);
        text(g, "FRAME " + v.frame + (v.talkFrames > 0 ? "  TALK " + v.talkFrames : ""),
                2 * ts, ts + line, ts);
        text(g, String.format(Locale.ROOT, "PAN %+.1f TILT %+.1f ZOOM %.1fX", v.pan, v.tilt, v.zoom),
                2 * ts, ts + 2 * line, ts);
        g.dispose();
        return img;
    }

    static byte[] jpeg(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Full-range YUV 4:2:0 in jcodec's layout (samples stored as value - 128). */
    static Picture yuv(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
        Picture pic = Picture.create(w, h, ColorSpace.YUV420J);
        byte[] py = pic.getPlaneData(0), pu = pic.getPlaneData(1), pv = pic.getPlaneData(2);
        int yStride = pic.getPlaneWidth(0), cStride = pic.getPlaneWidth(1);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = rgb[y * w + x];
                int r = (c >> 16) & 255, gg = (c >> 8) & 255, b = c & 255;
                py[y * yStride + x] = (byte) (clamp((int) Math.round(0.299 * r + 0.587 * gg + 0.114 * b), 0, 255) - 128);
            }
        }
        for (int y = 0; y < (h + 1) / 2; y++) {
            for (int x = 0; x < (w + 1) / 2; x++) {
                int r = 0, gg = 0, b = 0, n = 0;
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int xx = Math.min(w - 1, 2 * x + dx), yy = Math.min(h - 1, 2 * y + dy);
                        int c = rgb[yy * w + xx];
                        r += (c >> 16) & 255;
                        gg += (c >> 8) & 255;
                        b += c & 255;
                        n++;
                    }
                }
                r /= n;
                gg /= n;
                b /= n;
                int u = (int) Math.round(-0.168736 * r - 0.331264 * gg + 0.5 * b + 128);
                int v = (int) Math.round(0.5 * r - 0.418688 * gg - 0.081312 * b + 128);
                pu[y * cStride + x] = (byte) (clamp(u, 0, 255) - 128);
                pv[y * cStride + x] = (byte) (clamp(v, 0, 255) - 128);
            }
        }
        return pic;
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** Angle difference folded into -180..180. */
    private static double wrap(double d) {
        d = d % 360;
        if (d < -180) {
            d += 360;
        } else if (d >= 180) {
            d -= 360;
        }
        return d;
    }

    // ---- a 5x7 font: each glyph is 7 rows of 5 pixels ----

    private static final Map<Character, String[]> FONT = new HashMap<>();

    static {
        String[] defs = {
            "0 01110 10001 10011 10101 11001 10001 01110", "1 00100 01100 00100 00100 00100 00100 01110",
            "2 01110 10001 00001 00010 00100 01000 11111", "3 11111 00010 00100 00010 00001 10001 01110",
            "4 00010 00110 01010 10010 11111 00010 00010", "5 11111 10000 11110 00001 00001 10001 01110",
            "6 00110 01000 10000 11110 10001 10001 01110", "7 11111 00001 00010 00100 01000 01000 01000",
            "8 01110 10001 10001 01110 10001 10001 01110", "9 01110 10001 10001 01111 00001 00010 01100",
            "A 01110 10001 10001 11111 10001 10001 10001", "B 11110 10001 10001 11110 10001 10001 11110",
            "C 01110 10001 10000 10000 10000 10001 01110", "D 11100 10010 10001 10001 10001 10010 11100",
            "E 11111 10000 10000 11110 10000 10000 11111", "F 11111 10000 10000 11110 10000 10000 10000",
            "G 01110 10001 10000 10111 10001 10001 01111", "H 10001 10001 10001 11111 10001 10001 10001",
            "I 01110 00100 00100 00100 00100 00100 01110", "J 00111 00010 00010 00010 00010 10010 01100",
            "K 10001 10010 10100 11000 10100 10010 10001", "L 10000 10000 10000 10000 10000 10000 11111",
            "M 10001 11011 10101 10101 10001 10001 10001", "N 10001 10001 11001 10101 10011 10001 10001",
            "O 01110 10001 10001 10001 10001 10001 01110", "P 11110 10001 10001 11110 10000 10000 10000",
            "Q 01110 10001 10001 10001 10101 10010 01101", "R 11110 10001 10001 11110 10100 10010 10001",
            "S 01111 10000 10000 01110 00001 00001 11110", "T 11111 00100 00100 00100 00100 00100 00100",
            "U 10001 10001 10001 10001 10001 10001 01110", "V 10001 10001 10001 10001 10001 01010 00100",
            "W 10001 10001 10001 10101 10101 10101 01010", "X 10001 10001 01010 00100 01010 10001 10001",
            "Y 10001 10001 10001 01010 00100 00100 00100", "Z 11111 00001 00010 00100 01000 10000 11111",
            ". 00000 00000 00000 00000 00000 01100 01100", "- 00000 00000 00000 11111 00000 00000 00000",
            "+ 00000 00100 00100 11111 00100 00100 00000", ": 00000 01100 01100 00000 01100 01100 00000",
            "= 00000 00000 11111 00000 11111 00000 00000", "/ 00000 00001 00010 00100 01000 10000 00000",
            "_ 00000 00000 00000 00000 00000 00000 11111", "? 01110 10001 00001 00010 00100 00000 00100",
        };
        for (String d : defs) {
            String[] parts = d.split(" ");
            String[] rows = new String[7];
            System.arraycopy(parts, 1, rows, 0, 7);
            FONT.put(parts[0].charAt(0), rows);
        }
    }

    /** Draws text with the built-in font; each font pixel is scale x scale. Lower case is drawn as upper case. */
    static void text(Graphics2D g, String s, int x, int y, int scale) {
        for (char ch : s.toUpperCase(Locale.ROOT).toCharArray()) {
            String[] rows = ch == ' ' ? null : FONT.getOrDefault(ch, FONT.get('?'));
            if (rows != null) {
                for (int r = 0; r < 7; r++) {
                    for (int c = 0; c < 5; c++) {
                        if (rows[r].charAt(c) == '1') {
                            g.fillRect(x + c * scale, y + r * scale, scale, scale);
                        }
                    }
                }
            }
            x += 6 * scale;
        }
    }
}
