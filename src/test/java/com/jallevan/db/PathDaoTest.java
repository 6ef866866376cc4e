/*
 * Runs one shared scenario against both the video and the image path tables, which store a folder
 * name per device. Each DAO comes from a freshly reset helper and an empty database file, and
 * check drives it through insert, lookup, rename and delete in a fixed order, so each step depends
 * on the one before.
 */
package com.jallevan.db;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Video/ and Image/ folders: named by uid when there is one, else by ip; renamed and removed by path. */
@RunWith(RobolectricTestRunner.class)
public class PathDaoTest {
    @Test
    public void folderIsUidElseIpAndIsUpdatedAndDeletedByPath() {
        Context app = RuntimeEnvironment.getApplication();
        // Both helpers are static singletons; they are cleared before their database files are
        // deleted, so getInstance opens new, empty files.
        ReflectionHelpers.setStaticField(VideoPathDbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(ImagePathDbHelper.class, "instance", null);
        app.deleteDatabase("video.db");
        app.deleteDatabase("image.db");
        VideoPathDao video = new VideoPathDao(VideoPathDbHelper.getInstance(app).getWritableDatabase());
        ImagePathDao image = new ImagePathDao(ImagePathDbHelper.getInstance(app).getWritableDatabase());
        // Method references let the same check run on both DAOs, whose methods have different
        // names but the same shapes.
        check(video::insertVideoPath, video::getVideoPath, video::updateVideoPath, video::deleteVideoPath);
        check(image::insertImagePath, image::getImagePath, image::updateImagePath, image::deleteImagePath);
    }

    private static void check(BiConsumer<String, String> insert, BiFunction<String, String, String> get,
            BiConsumer<String, String> update, Consumer<String> delete) {
        // Nothing is stored yet, so the lookup gives null; check needs empty tables.
        assertNull(get.apply("10.0.0.1", ""));
        insert.accept("10.0.0.1", "");
        insert.accept("10.0.0.2", "UID-B");
        assertEquals("10.0.0.1", get.apply("10.0.0.1", ""));
        assertEquals("UID-B", get.apply("10.0.0.9", "UID-B")); // a uid is looked up without the ip

        update.accept("10.0.0.1", "Door");
        assertEquals("Door", get.apply("10.0.0.1", ""));
        // The uid row is untouched by the rename of the ip row.
        assertEquals("UID-B", get.apply("", "UID-B"));

        delete.accept("Door");
        assertNull(get.apply("10.0.0.1", ""));
        assertEquals("UID-B", get.apply("", "UID-B"));
    }
}
