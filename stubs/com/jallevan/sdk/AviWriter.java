/*
 * Stand-in for the camera vendor's native SDK: the recorder's file writer. Writes a RIFF AVI with one
 * MJPG video stream and an idx1 index; sizes, frame count and frame rate are patched in on close.
 */
package com.jallevan.sdk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class AviWriter {
    private final RandomAccessFile f;
    /** Bytes up to and including the "movi" fourcc. */
    private static final int HEADER = 224;
    private final long moviStart; // file offset of the "movi" fourcc
    private ByteBuffer index = ByteBuffer.allocate(16 * 256).order(ByteOrder.LITTLE_ENDIAN);
    private int frames, width, height, maxFrame;
    private long firstNanos, lastNanos;
    private boolean closed;

    AviWriter(File file) throws IOException {
        f = new RandomAccessFile(file, "rw");
        f.setLength(0);
        f.write(new byte[HEADER]); // filled in by close()
        moviStart = HEADER - 4;
    }

    private void writeHeader() throws IOException {
        long end = f.length();
        // the frame rate is the one the frames arrived at
        double seconds = (lastNanos - firstNanos) / 1e9;
        double fps = frames > 1 && seconds > 0 ? Math.max(1, Math.min(60, (frames - 1) / seconds)) : 10;
        int scale = 1000, rate = (int) Math.round(fps * scale);
        int usPerFrame = (int) Math.round(1e6 / fps);
        ByteBuffer b = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
        fourcc(b, "RIFF"); b.putInt((int) (end - 8)); fourcc(b, "AVI ");
        fourcc(b, "LIST"); b.putInt(192); fourcc(b, "hdrl");
        fourcc(b, "avih"); b.putInt(56);
        b.putInt(usPerFrame); b.putInt(maxFrame * (int) Math.ceil(fps)); b.putInt(0); b.putInt(0x10); // AVIF_HASINDEX
        b.putInt(frames); b.putInt(0); b.putInt(1); b.putInt(maxFrame);
        b.putInt(width); b.putInt(height); b.putInt(0); b.putInt(0); b.putInt(0); b.putInt(0);
        fourcc(b, "LIST"); b.putInt(116); fourcc(b, "strl");
        fourcc(b, "strh"); b.putInt(56);
        fourcc(b, "vids"); fourcc(b, "MJPG"); b.putInt(0); b.putShort((short) 0); b.putShort((short) 0); b.putInt(0);
        b.putInt(scale); b.putInt(rate); b.putInt(0); b.putInt(frames); b.putInt(maxFrame); b.putInt(-1); b.putInt(0);
        b.putShort((short) 0); b.putShort((short) 0); b.putShort((short) width); b.putShort((short) height);
        fourcc(b, "strf"); b.putInt(40);
        b.putInt(40); b.putInt(width); b.putInt(height); b.putShort((short) 1); b.putShort((short) 24);
        fourcc(b, "MJPG"); b.putInt(width * height * 3); b.putInt(0); b.putInt(0); b.putInt(0); b.putInt(0);
        fourcc(b, "LIST"); b.putInt((int) (moviEnd - moviStart)); fourcc(b, "movi");
        f.seek(0);
        f.write(b.array());
    }

    private long moviEnd;

    private static void fourcc(ByteBuffer b, String s) {
        for (int i = 0; i < 4; i++) {
            b.put((byte) s.charAt(i));
        }
    }

    synchronized void addFrame(byte[] jpeg, int len, int w, int h) throws IOException {
        if (closed) {
            return;
        }
        if (width == 0) {
            width = w;
            height = h;
            firstNanos = System.nanoTime();
        }
        lastNanos = System.nanoTime();
        long pos = f.length();
        f.seek(pos);
        ByteBuffer c = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        fourcc(c, "00dc");
        c.putInt(len);
        f.write(c.array());
        f.write(jpeg, 0, len);
        if ((len & 1) == 1) {
            f.write(0);
        }
        if (index.remaining() < 16) {
            ByteBuffer bigger = ByteBuffer.allocate(index.capacity() * 2).order(ByteOrder.LITTLE_ENDIAN);
            index.flip();
            bigger.put(index);
            index = bigger;
        }
        fourcc(index, "00dc");
        index.putInt(0x10); // AVIIF_KEYFRAME
        index.putInt((int) (pos - moviStart));
        index.putInt(len);
        frames++;
        maxFrame = Math.max(maxFrame, len);
    }

    synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            moviEnd = f.length();
            f.seek(moviEnd);
            ByteBuffer c = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            fourcc(c, "idx1");
            c.putInt(index.position());
            f.write(c.array());
            f.write(index.array(), 0, index.position());
            writeHeader();
        } finally {
            f.close();
        }
    }
}
