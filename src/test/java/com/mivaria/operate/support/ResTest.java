/*
 * Checks that Res turns a resource name and type into the id that getIdentifier gives in the
 * application package. It covers string, id, layout, anim and style. Lookups with an unknown name,
 * the wrong type or no context give 0.
 */
package com.mivaria.operate.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Res resolves by name in the app package. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Res reads the context from this static field, so it must be set before any lookup.
        AlContext.context = app;
    }

    @After
    public void tearDown() {
        // Cleared so the static context does not carry over into other test classes.
        AlContext.context = null;
    }

    @Test
    public void lookupByNameInTheAppPackage() {
        int text = Res.string("thee_action_confirm");
        assertTrue(text != 0);
        // Compared with getIdentifier in the app package to show that Res searches that package
        // and no other.
        assertEquals(app.getResources().getIdentifier("thee_action_confirm", "string", app.getPackageName()), text);
        assertEquals("确定", Res.getString(text));
        assertEquals(app.getResources().getIdentifier("thee_id_tv_positive", "id", app.getPackageName()), Res.id("thee_id_tv_positive"));
        assertTrue(Res.layout("thee_ope_support_dialog_confirm_layout") != 0);
        assertTrue(Res.anim("thee_ope_support_slide_in_left") != 0);
        // a style is looked up by its name with dots (R field thee_Theme_Dialog_Base)
        assertEquals(app.getResources().getIdentifier("thee.Theme.Dialog.Base", "style", app.getPackageName()),
                Res.style("thee.Theme.Dialog.Base"));
        assertTrue(Res.style("thee.Theme.Dialog.Base") != 0);
        // an unknown name, a wrong type and a lookup before the context is set give 0
        assertEquals(0, Res.string("thee_no_such_name"));
        // The name exists as a string, so a 0 here shows that the type is part of the lookup.
        assertEquals(0, Res.layout("thee_action_confirm"));
        AlContext.context = null;
        // With the context cleared, lookups return 0 and resource() returns null instead of
        // throwing.
        assertEquals(0, Res.string("thee_action_confirm"));
        assertNull(Res.resource());
    }
}
