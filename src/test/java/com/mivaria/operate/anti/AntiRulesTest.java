/*
 * Checks the anti-addiction rules held by the shared AntiPresenter and its model. The tests cover
 * which answer codes pass, restrict or forbid, how a signed answer sets the risk level, how the
 * foreground task adds up play time, what button actions do to dialogs, and how real-name input is
 * checked. Each test starts from ExtTestEnv.start, which inits the SDK and logs a player in.
 */
package com.mivaria.operate.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.mivaria.operate.anti.entity.AgaDialogEntity;
import com.mivaria.operate.anti.entity.AntiEntity;
import com.mivaria.operate.anti.entity.ButtonEntity;
import com.mivaria.operate.anti.entity.SupplementaryDialogEntity;
import com.mivaria.operate.anti.view.AgaDialog;
import com.mivaria.operate.anti.view.AuthDialog;
import com.mivaria.operate.anti.view.SupplementaryDialog;
import com.mivaria.operate.extension.ExtTestEnv;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.security.Sign;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rules under the anti-addiction jobs: answer codes, the sign check, the foreground timer, button actions, input checks. */
@RunWith(RobolectricTestRunner.class)
public class AntiRulesTest {
    Activity activity;
    AntiPresenter presenter;

    @Before
    public void setUp() {
        activity = ExtTestEnv.start("anti-rules-1");
        presenter = OperateProvider.getInstance().getAntiPresenter();
        // The presenter comes from the provider and lives for the whole run, so destroy, a null
        // listener, a non-adult status and a fresh health config keep one test's state out of the
        // next.
        presenter.destroy();
        presenter.model.listener = null;
        AdultStatusProvider.adult = false;
        OperateProvider.getInstance().getConfigModel().health = new ConfigModel.Health();
    }

    /**
     * Success is true and the entity is empty, so only the code drives the AgaStatus checks.
     */
    static AlResult<AntiEntity> code(int code) {
        return new AlResult<>(code, true, "", new AntiEntity());
    }

    @Test
    public void answerCodes() {
        // 100 and 200 both pass, and of the restricted codes only 200 also passes. So 201 to 203
        // are restricted without passing, 184 is both an error and forbidden, and 401 is forbidden
        // but 402 is not.
        for (int c : new int[]{100, 200}) {
            assertTrue(AgaStatus.isPassed(code(c)));
            assertFalse(AgaStatus.isError(code(c)));
        }
        assertFalse(AgaStatus.isRestricted(code(100)));
        for (int c : new int[]{200, 201, 202, 203}) {
            assertTrue(AgaStatus.isRestricted(code(c)));
        }
        assertFalse(AgaStatus.isPassed(code(201)));
        assertTrue(AgaStatus.isError(code(184)));
        assertTrue(AgaStatus.isForbidden(code(184)));
        assertTrue(AgaStatus.isForbidden(code(401)));
        assertFalse(AgaStatus.isForbidden(code(402)));

        // A 200 answer carrying token hb replaces the stored token. A 402 answer without a token
        // leaves it empty instead of keeping the old value.
        presenter.model.token = "old";
        presenter.model.handleResult(codeJson(200));
        assertEquals("hb", presenter.model.token);
        presenter.model.handleResult(codeJsonWithoutToken(402));
        assertEquals("", presenter.model.token);
    }

    /**
     * The result holds token hb and idcard_status 1; put's checked exception is rethrown
     * unchecked.
     */
    static JSONObject codeJson(int code) {
        try {
            return new JSONObject().put("code", code).put("result", new JSONObject().put("token", "hb").put("idcard_status", 1));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject codeJsonWithoutToken(int code) {
        try {
            return new JSONObject().put("code", code).put("result", new JSONObject().put("idcard_status", 2));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void signCheck() throws Exception {
        ConfigModel.Anti anti = OperateProvider.getInstance().getConfigModel().anti;
        anti.signSecret = "s3";
        JSONObject good = codeJson(200);
        // The sign is the md5 of the body's JSON text plus the secret, taken from a copy that has
        // no sign field. A matching sign lets verifySign set risk level 1.
        good.put("sign", Sign.md5(codeJson(200).toString() + "s3"));
        presenter.model.verifySign(good, 1);
        assertEquals(1, presenter.model.getRiskLevel());

        // Resetting to -1 first shows that verifySign leaves the level untouched for a forged
        // sign.
        presenter.model.riskLevel = -1;
        JSONObject bad = codeJson(200).put("sign", "forged");
        presenter.model.verifySign(bad, 1);
        assertEquals(-1, presenter.model.getRiskLevel());

        // With signRequired on, an unsigned answer is not applied and the level stays -1. With it
        // off, the same answer sets level 1.
        anti.signRequired = true;
        presenter.model.handleUnsigned(codeJson(200), 1);
        assertEquals(-1, presenter.model.getRiskLevel());
        anti.signRequired = false;
        presenter.model.handleUnsigned(codeJson(200), 1);
        assertEquals(1, presenter.model.getRiskLevel());
    }

    @Test
    public void timerCountsOnlyInForegroundWithoutPopup() {
        String uid = "anti-rules-1";
        AntiSharedPreferences.setDuration(uid, 0);
        List<Long> beats = new ArrayList<>();
        AntiForegroundTask task = new AntiForegroundTask(presenter);
        task.start(result -> beats.add(result.data()));
        // Two ticks each passing 5 reach the cycle of 10. So the stored duration reads 10 and
        // exactly one heartbeat carries 10.
        task.setCycle(10);
        task.observer.onTick(true, 0, 0, 5);
        task.observer.onTick(true, 0, 0, 5);
        assertEquals(10, AntiSharedPreferences.getDuration(uid));
        assertEquals(1, beats.size());
        assertEquals(10L, (long) beats.get(0));

        // Neither a tick while the time machine is inactive nor a tick while an anti dialog is
        // shown adds time, so the duration stays at 10.
        task.timeMachine.active = false;
        task.observer.onTick(false, 0, 0, 5);
        task.timeMachine.active = true;
        presenter.model.setDialogShown(true);
        task.observer.onTick(true, 0, 0, 5);
        assertEquals(10, AntiSharedPreferences.getDuration(uid));
        // Clearing the flag and stopping the task keeps the shared model and observer from
        // carrying into other tests.
        presenter.model.setDialogShown(false);
        task.stop();
    }

    @Test
    public void buttonActionsPopBackAndNewPopups() throws Exception {
        Dialog last = new Dialog(activity);
        Dialog current = new Dialog(activity);
        current.show();
        ButtonEntity popBack = ButtonEntity.from(new JSONObject().put("action", "pop_back"));
        // pop_back dismisses the current dialog and shows the last one again.
        presenter.handleButton(activity, current, last, popBack, null);
        assertFalse(current.isShowing());
        assertTrue(last.isShowing());

        SupplementaryDialogEntity guest = new SupplementaryDialogEntity();
        guest.parseJson(new JSONObject().put("title", "游客提示"));
        Map<String, Object> others = new HashMap<>();
        others.put("guest", guest);
        // new_popups looks its popup_key up in the map passed last and shows that entity as a
        // SupplementaryDialog.
        ButtonEntity newPopups = ButtonEntity.from(new JSONObject().put("action", "new_popups").put("popup_key", "guest"));
        presenter.handleButton(activity, last, null, newPopups, others);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SupplementaryDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offlineNoticeOfAnotherTypeKeepsTheOtherPopups() throws Exception {
        AntiEntity entity = new AntiEntity();
        // An offline notice of type 2 does not drop other_popups: the guest entry parsed with it
        // still opens a SupplementaryDialog.
        entity.parse(new JSONObject().put("offline", new JSONObject().put("type", 2))
                .put("other_popups", new JSONObject().put("guest", new JSONObject().put("type", 1).put("title", "游客提示"))));
        ButtonEntity newPopups = ButtonEntity.from(new JSONObject().put("action", "new_popups").put("popup_key", "guest"));
        presenter.handleButton(activity, null, null, newPopups, entity.getOtherPopups());
        assertTrue(ShadowDialog.getLatestDialog() instanceof SupplementaryDialog);
    }

    @Test
    public void countdownSwitchesToTheAfterStartTitle() throws Exception {
        AgaDialogEntity entity = new AgaDialogEntity();
        // Ten seconds in total with five remaining starts in the before-start phase, so the title
        // reads before_start_title.
        entity.parseJson(new JSONObject().put("title", "宵禁提醒")
                .put("total_seconds", 10).put("remaining_seconds", 5)
                .put("time_text", "%before_start%").put("time_template", "%sec%秒").put("remaining_template", "%sec%秒")
                .put("before_start_title", "距离宵禁开始").put("after_start_title", "<b>距离强制下线</b>"));
        presenter.showAgaDialog(entity, new HashMap<>());
        AgaDialog dialog = (AgaDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(Res.id("thee_ope_aga_id_tv_remaining_title"));
        assertEquals("距离宵禁开始", title.getText().toString());
        // A tick passing 6 moves past the start. The title then becomes after_start_title with its
        // bold tags rendered, not shown as text.
        dialog.countdownTask.onTick(true, 0, 6, 1);
        assertEquals("距离强制下线", title.getText().toString());
        dialog.cancelCountdown();
    }

    @Test
    public void realNameInputChecks() {
        // checkInput returns the resource of the failing rule, or 0 when both fields pass. An
        // empty name, a 21-character name, an empty id and a 17-character id each fail; an
        // 18-character id ending in X passes.
        assertEquals(Res.string("thee_ope_anti_bind_name_placeholder"), AuthDialog.checkInput("", "110101199001011234"));
        assertEquals(Res.string("thee_ope_anti_real_name_max"), AuthDialog.checkInput("名字名字名字名字名字名字名字名字名字名字名", "110101199001011234"));
        assertEquals(Res.string("thee_ope_anti_bind_id_hint"), AuthDialog.checkInput("张三", ""));
        assertEquals(Res.string("thee_ope_anti_id_card_max"), AuthDialog.checkInput("张三", "11010119900101123"));
        assertEquals(0, AuthDialog.checkInput("张三", "11010119900101123X"));
    }
}
