/*
 * Stand-in for the native H.264 decoder library the app ships with: the same members, in plain Java,
 * handing the work on to jcodec's H.264 decoder. One decoder per channel (0..3). Each call of
 * consumeNalUnitsFromDirectBuffer decodes one access unit (Annex B); decodeFrameToDirectBuffer writes
 * the last decoded picture as RGB565 (2 bytes a pixel, little-endian as Android's RGB_565 bitmaps hold
 * them) from index 0 of the buffer, without moving its position.
 */
package com.jallevan.H264;

import java.nio.ByteBuffer;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;

public class H264Decoder {

    private static final int CHANNELS = 4;

    private static final class Slot {
        org.jcodec.codecs.h264.H264Decoder decoder;
        byte[][] buffer;
        int bufferW, bufferH;
        Picture picture;
        int width, height;
        byte[] rgb;
    }

    private final Slot[] slots = new Slot[CHANNELS];

    public H264Decoder() {
        for (int i = 0; i < CHANNELS; i++) {
            slots[i] = new Slot();
        }
    }

    private Slot slot(int ch) {
        return ch >= 0 && ch < CHANNELS ? slots[ch] : null;
    }

    /** Creates the decoder of channel ch (codec 1 = H.264). Returns 1 when created. */
    public int DecoderInit(int codec, int ch) {
        Slot s = slot(ch);
        if (s == null) {
            return 0;
        }
        synchronized (s) {
            release(s.decoder);
            s.decoder = new org.jcodec.codecs.h264.H264Decoder();
            s.buffer = null;
            s.picture = null;
            s.width = 0;
            s.height = 0;
            return 1;
        }
    }

    public boolean IsCreate(int ch) {
        Slot s = slot(ch);
        if (s == null) {
            return false;
        }
        synchronized (s) {
            return s.decoder != null;
        }
    }

    /** Decodes one access unit of len bytes. Returns 1 when a picture came out, 0 when not, -1 without a decoder. */
    public int consumeNalUnitsFromDirectBuffer(byte[] data, int len, long timestamp, int ch) {
        Slot s = slot(ch);
        if (s == null || data == null || len <= 0) {
            return -1;
        }
        synchronized (s) {
            if (s.decoder == null) {
                return -1;
            }
            byte[] copy = new byte[Math.min(len, data.length)];
            System.arraycopy(data, 0, copy, 0, copy.length);
            try {
                if (hasSps(copy)) {
                    Size size = s.decoder.getCodecMeta(ByteBuffer.wrap(copy.clone())).getSize();
                    int w = (size.getWidth() + 15) & ~15, h = (size.getHeight() + 31) & ~31;
                    if (s.buffer == null || w != s.bufferW || h != s.bufferH) {
                        s.buffer = Picture.create(w, h, ColorSpace.YUV420).getData();
                        s.bufferW = w;
                        s.bufferH = h;
                    }
                    s.width = size.getWidth();
                    s.height = size.getHeight();
                }
                if (s.buffer == null) {
                    return 0; // no sequence parameters seen yet
                }
                Picture p = s.decoder.decodeFrame(ByteBuffer.wrap(copy), s.buffer);
                if (p == null) {
                    return 0;
                }
                s.picture = p;
                s.width = p.getCroppedWidth();
                s.height = p.getCroppedHeight();
                return 1;
            } catch (RuntimeException e) {
                return 0; // a broken or unsupported unit: keep the last picture
            }
        }
    }

    /** True when a decoded picture is there to be fetched. */
    public boolean isFrameReady(int ch) {
        Slot s = slot(ch);
        if (s == null) {
            return false;
        }
        synchronized (s) {
            return s.decoder != null && s.picture != null;
        }
    }

    /** Writes the last picture as RGB565 into out from index 0. Returns the bytes written, or -1. */
    public int decodeFrameToDirectBuffer(ByteBuffer out, int ch) {
        Slot s = slot(ch);
        if (s == null || out == null) {
            return -1;
        }
        synchronized (s) {
            Picture p = s.picture;
            if (s.decoder == null || p == null) {
                return -1;
            }
            int w = p.getCroppedWidth(), h = p.getCroppedHeight();
            int pixels = Math.min(w * h, out.capacity() / 2);
            if (s.rgb == null || s.rgb.length != pixels * 2) {
                s.rgb = new byte[pixels * 2];
            }
            byte[] rgb = s.rgb;
            byte[] py = p.getPlaneData(0), pu = p.getPlaneData(1), pv = p.getPlaneData(2);
            int ys = p.getPlaneWidth(0), cs = p.getPlaneWidth(1);
            int x0 = p.getStartX(), y0 = p.getStartY();
            for (int i = 0; i < pixels; i++) {
                int x = x0 + i % w, y = y0 + i / w;
                int yy = py[y * ys + x] + 128;
                int u = pu[(y >> 1) * cs + (x >> 1)];
                int v = pv[(y >> 1) * cs + (x >> 1)];
                // full-range YCbCr (samples are stored as value - 128)
                int r = clamp(yy + ((91881 * v) >> 16));
                int g = clamp(yy - ((22554 * u + 46802 * v) >> 16));
                int b = clamp(yy + ((116130 * u) >> 16));
                int px = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                rgb[2 * i] = (byte) px;
                rgb[2 * i + 1] = (byte) (px >> 8);
            }
            ByteBuffer dst = out.duplicate();
            dst.clear();
            dst.put(rgb, 0, pixels * 2);
            return pixels * 2;
        }
    }

    public int getWidth(int ch) {
        Slot s = slot(ch);
        if (s == null) {
            return 0;
        }
        synchronized (s) {
            return s.decoder == null ? 0 : s.width;
        }
    }

    public int getHeight(int ch) {
        Slot s = slot(ch);
        if (s == null) {
            return 0;
        }
        synchronized (s) {
            return s.decoder == null ? 0 : s.height;
        }
    }

    /** Releases the decoder of channel ch (the name is the one the app calls). */
    public void Destory(int ch) {
        Slot s = slot(ch);
        if (s == null) {
            return;
        }
        synchronized (s) {
            release(s.decoder);
            s.decoder = null;
            s.buffer = null;
            s.picture = null;
            s.rgb = null;
            s.width = 0;
            s.height = 0;
        }
    }

    /**
     * jcodec's decoder keeps a private slice-decoding thread pool that it never shuts down; it is
     * shut down here so that decoders the app creates and destroys do not leave idle threads behind.
     */
    private static void release(org.jcodec.codecs.h264.H264Decoder d) {
        if (d == null) {
            return;
        }
        try {
            java.lang.reflect.Field f = org.jcodec.codecs.h264.H264Decoder.class.getDeclaredField("tp");
            f.setAccessible(true);
            Object pool = f.get(d);
            if (pool instanceof java.util.concurrent.ExecutorService) {
                ((java.util.concurrent.ExecutorService) pool).shutdown();
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // another jcodec version: nothing to release
        }
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** True when the unit holds a sequence parameter set (NAL type 7) after a start code. */
    private static boolean hasSps(byte[] d) {
        for (int i = 0; i + 3 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1 && (d[i + 3] & 0x1f) == 7) {
                return true;
            }
        }
        return false;
    }
}
