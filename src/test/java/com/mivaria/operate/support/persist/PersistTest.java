/*
 * Round trips values through the SDK's persistence helpers under Robolectric: SdkPreference's
 * named preference files, PublicSetting on the default preferences, SdkFileIO's path and file
 * operations, and SdkSerialize's per-class object store. Before each test, setUp points the static
 * AlContext.context at the current application, and every call here runs after that.
 */
package com.mivaria.operate.support.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.mivaria.operate.support.AlContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.Serializable;

/** Round trips through SdkPreference, PublicSetting (the default preferences), SdkFileIO and SdkSerialize. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PersistTest {
    /**
     * The Robolectric application, used as the Context for PublicSetting.set,
     * SdkPreference.instance and the files directory.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AlContext.context = app;
    }

    @Test
    public void sdkPreferenceRoundTrip() {
        // A key that was never set gives the supplied default.
        assertEquals("none", SdkPreference.get("oaid", "none"));
        SdkPreference.set("oaid", "abc");
        SdkPreference.set("KEY_FIRST_START", false);
        assertEquals("abc", SdkPreference.get("oaid", ""));
        // The boolean written under KEY_FIRST_START reads back as false, not as the default true.
        assertFalse(SdkPreference.get("KEY_FIRST_START", true));
        // a key of another type gives the default
        assertEquals("d", SdkPreference.get("KEY_FIRST_START", "d"));
        // the file the pre-hook reads by name
        assertEquals("abc", SdkPreference.get(SdkPreference.instance(app, "operate_pref"), "oaid", ""));

        // A value written through instance(fab) is read back through a fresh instance(fab) call,
        // while a different name finds nothing and gives -1.
        SdkPreference.instance("fab").putFloat("pctX", 0.25f).apply();
        // A delta of 0 demands exactly 0.25f, which a binary float holds exactly.
        assertEquals(0.25f, SdkPreference.instance("fab").getFloat("pctX", -1f), 0f);
        assertEquals(-1f, SdkPreference.instance("other").getFloat("pctX", -1f), 0f);
    }

    @Test
    public void publicSettingIsTheDefaultPreferences() {
        // PublicSetting.set takes the Context explicitly, and the next assertion reads the raw
        // default SharedPreferences to show that this is where it writes.
        PublicSetting.set(app, "sdk_api_domain", "http://127.0.0.1:1");
        PublicSetting.set(app, "sdk_api_env", 2);
        PublicSetting.set(app, "sdk_username_login", true);
        assertEquals("http://127.0.0.1:1",
                PreferenceManager.getDefaultSharedPreferences(app).getString("sdk_api_domain", ""));
        // The int 2 reads back as the string 2 when the default is a string and as 2 when the
        // default is an int, so get follows the type of the default.
        assertEquals("2", PublicSetting.get("sdk_api_env", "0"));
        assertEquals(2, PublicSetting.get("sdk_api_env", 0));
        // A URL string cannot be read as an int, and the test expects the default 0 rather than an
        // exception.
        assertEquals(0, PublicSetting.get("sdk_api_domain", 0));
        assertTrue(PublicSetting.get("sdk_username_login", false));
        assertEquals("x", PublicSetting.get("missing", "x"));
    }

    @Test
    public void fileRoundTrip() {
        // join leaves a single separator at each boundary, so the files directory plus /a/ plus b
        // gives the files directory followed by /a/b.
        String dir = SdkFileIO.join(app.getFilesDir().getAbsolutePath(), "/a/", "b");
        assertEquals(app.getFilesDir().getAbsolutePath() + "/a/b", dir);
        String path = SdkFileIO.join(dir, "c.txt");
        // Before the file exists, read gives null and accessible gives false. touchIfNeed then
        // creates the file empty, even though a/b was not created first, so read gives the empty
        // string.
        assertNull(SdkFileIO.read(path));
        assertFalse(SdkFileIO.accessible(path));
        assertTrue(SdkFileIO.touchIfNeed(path));
        assertEquals("", SdkFileIO.read(path));
        // The second write, through the File overload, replaces the first content rather than
        // appending to it, as the later read of only md5:中文 shows.
        assertTrue(SdkFileIO.write(path, "md5:中"));
        assertTrue(SdkFileIO.write(new File(path), "md5:中文"));
        assertEquals("md5:中文", SdkFileIO.read(new File(path)));
        assertTrue(SdkFileIO.accessible(path));
        // rm on directory a also removes its b subdirectory and c.txt; mkdirsIfNeed then rebuilds
        // the whole chain as a directory.
        assertTrue(SdkFileIO.rm(SdkFileIO.join(app.getFilesDir().getAbsolutePath(), "a")));
        assertFalse(new File(dir).exists());
        assertTrue(SdkFileIO.mkdirsIfNeed(dir));
        assertTrue(new File(dir).isDirectory());
    }

    public static class Entity implements Serializable {
        public String token = "";
    }

    @Test
    public void serializeKeepsTheLastObjectPerClass() {
        // With nothing stored, deserialize does not return null: the test expects a new Entity
        // with its default empty token.
        assertEquals("", SdkSerialize.deserialize(Entity.class).token);
        Entity e = new Entity();
        e.token = "t1";
        SdkSerialize.serialize(e);
        assertEquals("t1", SdkSerialize.deserialize(Entity.class).token);
        // Serializing a new Entity (with the extra true argument) replaces t1, so deserialize
        // returns the last object stored for the class.
        SdkSerialize.serialize(new Entity(), true);
        assertEquals("", SdkSerialize.deserialize(Entity.class).token);
    }
}
