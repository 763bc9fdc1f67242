/*
 * Exercises the review popup and what follows it, against the stub server, after a login made in
 * setUp with the layer popups switched off. popupWith finds a view by resource id in the latest
 * popup window that is still showing, and the tests use it to follow the flow from the rating
 * popup to the H5 download or to the games popup. The games test finds the downloaded apk again
 * through the path WebkitDownloader projects for its URL and package. codeIn then reads the client
 * code from the zip comment as JSON.
 */
package com.mivaria.operate.impl.message.review;

import static com.mivaria.operate.account.AccountTestSupport.await;
import static com.mivaria.operate.account.AccountTestSupport.click;
import static com.mivaria.operate.dll.DllTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.dll.DllTestSupport;
import com.mivaria.operate.impl.support.download.AbsDownloadProgress;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import stubs.operate.OperateServer;

/**
 * The review popup after login: a good rating leads to the H5 download, a bad one to the games
 * popup, whose game is downloaded, gets the client code written in (by the channel writer), and is offered for install.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewJobsTest {

    @Before
    public void setUp() throws Exception {
        DllTestSupport.reset();
        // the SDK's directory is kept from an earlier test's app
        if (AlContext.options != null) {
            AlContext.options.mainDirPath = null;
        }
        // With the layer popups off, the latest popup window after login is the review popup.
        server().state.put("layer_popup_off", Boolean.TRUE);
        // Logs in last, after the server state is set, because login is what brings up the popups.
        DllTestSupport.loggedIn();
    }

    @After
    public void tearDown() {
        // Puts the default routes back, since one test replaces activity-floatLayer.
        DllTestSupport.reset();
        server().registerAll();
    }

    static View popupWith(String idName) {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Null when there is no latest popup or it is closed. The result can still be null when
        // the showing popup has no view with that id.
        if (p == null || !p.isShowing()) return null;
        View v = p.getContentView().findViewById(Res.id(idName));
        return v;
    }

    @Test
    public void goodRatingOffersTheH5Download() throws Exception {
        await(() -> popupWith("thee_ope_impl_evaluation_tv_positive") != null);
        // A positive rating must send assessment 1 to activity-evaluate and reveal the H5 download
        // container in the popup.
        click(popupWith("thee_ope_impl_evaluation_tv_positive"));
        await(() -> popupWith("thee_ope_impl_h5_download_container").getVisibility() == View.VISIBLE);
        assertEquals("1", server().last("activity-evaluate").param("assessment"));
    }

    @Test
    public void badRatingOffersGamesAndOneIsDownloadedForInstall() throws Exception {
        await(() -> popupWith("thee_ope_impl_evaluation_tv_negative") != null);
        // A negative rating leads to the games popup. The games request must carry aid 31.
        click(popupWith("thee_ope_impl_evaluation_tv_negative"));
        await(() -> popupWith("thee_ope_impl_games_tv_download") != null);
        assertEquals("31", server().last("activity-getDownloadGames").param("aid"));

        click(popupWith("thee_ope_impl_games_tv_download"));
        // Peeking leaves the started intent in the queue, so getNextStartedActivity below can take
        // the same one.
        await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The apk mime type marks the started intent as an install request for the downloaded
        // file.
        assertEquals("application/vnd.android.package-archive", install.getType());
        String url = server().domain() + "/files/game-a.apk";
        // The same projection of URL and package name that the download used gives back the file's
        // path.
        File apk = new File(WebkitDownloader.getProjection(url, "com.example.game.a").filepath());
        String code = codeIn(apk);
        assertNotNull(code);
        assertTrue(code.startsWith("cc"));
    }

    @Test
    public void aDownloadThatCouldNotStartCanBeTriedAgain() throws Exception {
        // Only the projected paths are needed here; nothing is downloaded before the first start.
        UrlProjection projection = WebkitDownloader.getProjection(server().domain() + "/files/game-b.apk", "com.example.game.b");
        new File(projection.tempFilepath()).mkdirs(); // the temp file can't be created
        List<Integer> codes = new ArrayList<>();
        // Records only the codes that finish the download, one for each start.
        AbsDownloadProgress progress = new AbsDownloadProgress() {
            @Override
            public void onFinished(AlResult<Void> result) {
                codes.add(result.code());
            }
        };
        // The same projection is started twice. Both starts must finish with code 3, so the first
        // failure leaves nothing behind that skips the second start or keeps it waiting.
        DownloadHandler.startDownload(projection, progress);
        DownloadHandler.startDownload(projection, progress);
        assertEquals(List.of(3, 3), codes);
    }

    @Test
    public void closingOneGamesPopupKeepsTheInstallReceiverOfTheOther() throws Exception {
        // Waits for the review popup, so the popups from login have settled before the games
        // popups are shown by hand.
        await(() -> popupWith("thee_ope_impl_evaluation_tv_negative") != null);
        GamesPopupWindowModel model = new GamesPopupWindowModel();
        model.parse(new JSONObject().put("top_text", "t").put("content", "c").put("download_games", new JSONArray())
                .put("bottom", new JSONObject().put("text", "b").put("apk_url", server().domain() + "/files/bottom.apk")));
        GamesPopupWindow.showGamesPopup(model, "1");
        // The first popup's close button is taken before the second popup replaces it as the
        // latest.
        View firstClose = popupWith("thee_ope_impl_download_iv_close");
        GamesPopupWindow.showGamesPopup(model, "1");
        click(firstClose);
        // Closing the first popup must keep the install receiver of the second, which is still
        // open.
        assertNotNull(GamesPopupWindow.getInstallReceiver());
        click(popupWith("thee_ope_impl_download_iv_close"));
        // Closing the last open games popup clears the receiver.
        assertNull(GamesPopupWindow.getInstallReceiver());
    }

    @Test
    public void anEvaluationWithNoButtonsIsShownWithoutThem() throws Exception {
        await(() -> popupWith("thee_ope_impl_evaluation_tv_negative") != null);
        // The replaced answer has an empty button array. The popup is fetched again after the
        // first evaluation is already up.
        server().route("activity-floatLayer", call -> OperateServer.Reply.ok(new JSONObject().put("id", 32)
                .put("body", new JSONObject().put("top", "t").put("content", "没有按钮").put("button", new JSONArray()))));
        PopupWindowController.fetchFloatLayer();
        // The await matches the new content text, because the earlier popup has the same view ids.
        await(() -> popupWith("thee_ope_impl_evaluation_tv_content") != null
                && "没有按钮".contentEquals(((TextView) popupWith("thee_ope_impl_evaluation_tv_content")).getText()));
        // Without buttons, the negative view stays in the layout but is GONE.
        assertEquals(View.GONE, popupWith("thee_ope_impl_evaluation_tv_negative").getVisibility());
    }

    /** The client code the channel writer put into the apk, or null. */
    static String codeIn(File apk) throws Exception {
        // The writer's data is the zip's comment, parsed as JSON, and authCode is taken from it.
        // An apk without a comment gives null.
        try (ZipFile zip = new ZipFile(apk)) {
            return zip.getComment() == null ? null : new JSONObject(zip.getComment()).getString("authCode");
        }
    }
}
