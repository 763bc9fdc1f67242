/*
 * Tests the chat page's JavaScript bridge on a bare AlWebView inside an activity whose IM session
 * is online. An upload ends in a call to one of the two function names passed in the request, with
 * the server's answer as the argument. Rotation requests change the game activity's requested
 * orientation, and returning to 0 fires the function registered for the rotate event. IM static
 * state is reset before and after each test so that handlers and callbacks do not carry over.
 */
package com.mivaria.operate.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.mivaria.operate.account.AccountTestSupport;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The chat page's bridge "ssbq_chat": file upload with the page's callbacks, and rotation (the
 * pushed messages: RedDotMentionTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJsInterfaceTest {

    private AlWebView webView;
    private ChatJsInterface bridge;

    @Before
    public void setUp() throws Exception {
        ImTestSupport.reset();
        Activity activity = ImTestSupport.startWithIm();
        webView = new AlWebView(activity);
        activity.setContentView(webView);
        bridge = new ChatJsInterface(webView);
    }

    @After
    public void tearDown() throws Exception {
        ImTestSupport.reset();
    }

    /**
     * Every bridge callback reaches the page by loading a javascript: URL, so the shadow's last
     * loaded URL is the latest call the page received.
     */
    private String lastJs() {
        return shadowOf(webView.webView).getLastLoadedUrl();
    }

    @Test
    public void uploadFileCallsThePageBackWithTheServersAnswer() throws Exception {
        File file = File.createTempFile("chat", ".png");
        // Exactly five bytes are written, so the size the server reports can be checked against a
        // known value.
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4, 5});

        bridge.uploadFile(new JSONObject().put("filePath", file.getAbsolutePath()).put("ext", "{\"w\":5}")
                .put("successFuncName", "onUp").put("failFuncName", "onUpFail").toString());

        AccountTestSupport.await(() -> lastJs() != null && lastJs().startsWith("javascript:onUp("));
        // Cuts off the javascript:onUp( prefix and the closing parenthesis, which leaves only the
        // argument, a JavaScript string literal.
        String answer = lastJs().substring("javascript:onUp(".length(), lastJs().length() - 1);
        // Putting that literal in as the value of a key lets JSONObject unescape it, and the
        // unescaped string is then parsed again as the result object.
        JSONObject result = new JSONObject(new JSONObject("{\"a\":" + answer + "}").getString("a"));
        assertEquals(0, result.getInt("code"));
        assertEquals(5, result.getJSONObject("result").getInt("size"));
        assertTrue(result.getJSONObject("result").getString("url").endsWith("/" + file.getName()));
    }

    @Test
    public void aMissingFileCallsTheFailureFunction() throws Exception {
        // The path does not exist, so the upload fails and the failure function name is the one
        // called back.
        bridge.uploadFile(new JSONObject().put("filePath", "/no/such/file.png").put("ext", "")
                .put("successFuncName", "onUp").put("failFuncName", "onUpFail").toString());

        AccountTestSupport.await(() -> lastJs() != null && lastJs().startsWith("javascript:onUpFail("));
    }

    @Test
    public void aRegisteredRotateEventGetsTheRotateBack() throws Exception {
        bridge.registerEvent(ChatJsInterface.ROTATE_EVENT, "onRotateBack");
        Activity game = OperateProvider.getInstance().getActivity();

        bridge.toggleRotate("90");
        // A request for 90 sets the game activity to portrait.
        AccountTestSupport.await(() -> game.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        bridge.toggleRotate("0");
        // Going back to 0 calls the registered function with no arguments and resets the requested
        // orientation to unspecified.
        AccountTestSupport.await(() -> "javascript:onRotateBack()".equals(lastJs()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, game.getRequestedOrientation());
    }
}
