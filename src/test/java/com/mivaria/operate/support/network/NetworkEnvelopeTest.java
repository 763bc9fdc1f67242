/*
 * Checks under Robolectric how Response.interpret2 turns an HTTP status and a parsed JSON body
 * into an AlResult with code, message and data, and which bodies a JSONLint built from chained
 * same and notEmpty rules accepts. AlContext.context is a static, so setUp points it at the
 * current application before each test.
 */
package com.mivaria.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.toolbox.JSONLint;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The {code, message, result} envelope as Response.interpret2 reads it, and the JSONLint rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkEnvelopeTest {

    @Before
    public void setUp() {
        AlContext.context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void successParsesResultObjectIntoModel() throws Exception {
        // A code of 0 counts as success, and the test expects only the object under result, not
        // the whole body, to reach the JSONModel, which is why ca is read straight from
        // data().json().
        AlResult<JSONModel> r = Response.interpret2(200,
                new JSONObject("{\"code\":0,\"message\":\"ok\",\"result\":{\"ca\":\"pem\"}}"), JSONModel.class);
        assertTrue(r.success());
        assertEquals(0, r.code());
        assertEquals("ok", r.message());
        assertEquals("pem", r.data().json().optString("ca"));

        // a result that is no object: the model gets the whole body
        r = Response.interpret2(200, new JSONObject("{\"code\":0,\"result\":12}"), JSONModel.class);
        assertTrue(r.success());
        // With no message key the test expects the default text success; because 12 is not an
        // object, the whole body becomes the model, and optInt on result reads the number.
        assertEquals("success", r.message());
        assertEquals(12, r.data().json().optInt("result"));
    }

    @Test
    public void failureKeepsServerCodeAndMessageElse188() throws Exception {
        // A nonzero code is a failure: the code and message come back as the server sent them, and
        // no data is built.
        AlResult<JSONModel> r = Response.interpret2(200,
                new JSONObject("{\"code\":10000,\"message\":\"agreed\"}"), JSONModel.class);
        assertFalse(r.success());
        assertEquals(10000, r.code());
        assertEquals("agreed", r.message());
        assertNull(r.data());

        // With no code key, the test expects the fixed code 188 with a generic failure text, even
        // though a result is present.
        r = Response.interpret2(200, new JSONObject("{\"result\":{}}"), JSONModel.class);
        assertFalse(r.success());
        assertEquals(188, r.code());
        assertEquals("网络请求失败，请稍后再试", r.message());

        // A null body also gives 188, but with a different message, so only the message tells a
        // null body from a body that lacks a code.
        r = Response.interpret2(200, null, JSONModel.class);
        assertEquals(188, r.code());
        assertEquals("数据解析失败", r.message());
    }

    @Test
    public void jsonLintRules() throws Exception {
        // Both rules must hold for on to pass: a nonzero code fails even when result is filled.
        JSONLint lint = new JSONLint().same(0, "code").notEmpty("result");
        assertTrue(lint.on(new JSONObject("{\"code\":0,\"result\":{\"a\":1}}")));
        // The string 0 matches the number 0, and a non-empty array counts as not empty.
        assertTrue(lint.on(new JSONObject("{\"code\":\"0\",\"result\":[1]}")));
        // A plain number under result counts as not empty.
        assertTrue(lint.on(new JSONObject("{\"code\":0,\"result\":5}")));
        assertFalse(lint.on(new JSONObject("{\"code\":1,\"result\":{\"a\":1}}")));
        assertFalse(lint.on(new JSONObject("{\"result\":{\"a\":1}}")));
        // An empty object, an empty array, an empty string and JSON null all count as empty, and a
        // null body fails without throwing.
        assertFalse(lint.on(new JSONObject("{\"code\":0,\"result\":{}}")));
        assertFalse(lint.on(new JSONObject("{\"code\":0,\"result\":[]}")));
        assertFalse(lint.on(new JSONObject("{\"code\":0,\"result\":\"\"}")));
        assertFalse(lint.on(new JSONObject("{\"code\":0,\"result\":null}")));
        assertFalse(lint.on(null));
    }
}
