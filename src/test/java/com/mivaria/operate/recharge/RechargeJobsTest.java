/*
 * Robolectric tests of TheeOperate.recharge against the stub server's trade routes. setUp starts
 * an activity, clears the ApiRecharge singleton and the cloud client, and installs the payment app
 * package. Each test builds an order and taps the payment channel in the order dialog. It then
 * follows the started intents or OperateActivity results and reads the callback answers collected
 * as [success, code, message]. After leaveAndReturn the pay state comes from the server's
 * trade-query answer; in the cloud case it comes from the result the vending route returns.
 */
package com.mivaria.operate.recharge;

import static com.mivaria.operate.extension.ExtTestEnv.server;
import static com.mivaria.operate.extension.ExtTestEnv.settle;
import static com.mivaria.operate.extension.ExtTestEnv.waitCalls;
import static com.mivaria.operate.extension.ExtTestEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.cloud.CloudProvider;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.extension.ExtTestEnv;
import com.mivaria.operate.extension.ShadowInstantScroller;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.operate.ExtRoutes;

/** Game recharge from TheeOperate.recharge: WeChat H5 with the server's order state, zero pay, cloud pay, refused orders. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantScroller.class)
public class RechargeJobsTest {
    Activity activity;
    /**
     * Each recharge callback adds [success, code, message]; tests wait on the list's size.
     */
    final List<Object[]> answers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = ExtTestEnv.start("pay-1");
        // Dropped so that no order or dialog from an earlier test remains.
        ApiRecharge.instance = null;
        // update(null) clears any cloud client, so payment goes to the app unless
        // cloudClientWithPay sets a client.
        OperateProvider.getInstance().getCloudProvider().client.update(null);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Installing the payment app package lets the channel's intent target it.
        shadowOf(activity.getPackageManager()).installPackage(wechat);
    }

    static TheeOrder order(double amount, String cpOrderId) {
        // Goods name, server and role are fixed; only the amount and the cp order id vary between
        // tests.
        return new TheeOrder(amount, cpOrderId, "60元宝").serverId("s1").serverName("一服").roleId("r1").roleName("勇士").roleLevel("10");
    }

    void recharge(TheeOrder order) {
        TheeOperate.recharge(activity, order, (success, code, message) -> answers.add(new Object[]{success, code, message}));
    }

    void choose(String view) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicks a view by resource name in the latest dialog, which after a recharge is the order
        // dialog.
        dialog.findViewById(Res.id(view)).performClick();
    }

    Intent nextStarted() {
        ShadowActivity shadow = shadowOf(activity);
        Intent[] started = new Intent[1];
        // Polls until an activity start is recorded, then returns that intent.
        waitUntil(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void wechatH5PaysOnlyWhenServerSaysPaid() {
        recharge(order(6, "1001A1"));
        choose("thee_ope_pay_order_id_tv_wechat");
        Intent intent = nextStarted();
        // getPayId is the server order id, used to look up the stub order and its pay url.
        String orderId = ApiRecharge.getInstance().getOrder().getPayId();
        assertEquals("com.tencent.mm", intent.getPackage());
        // The intent's data is the url the server gave for this order.
        assertEquals(ExtRoutes.order(server, orderId).optString("url"), intent.getDataString());
        assertEquals("60元宝", server.last("trade-order").param("goods"));

        // Leaving and coming back triggers trade-query; the order is still unpaid, so the answer
        // is a failure with code 2.
        ExtTestEnv.leaveAndReturn();
        waitCalls("trade-query", 1);
        waitUntil(() -> answers.size() == 1);
        assertEquals(false, answers.get(0)[0]);
        assertEquals(2, answers.get(0)[1]);

        recharge(order(6, "1001A2"));
        choose("thee_ope_pay_order_id_tv_wechat");
        nextStarted();
        // markPaid makes the next trade-query report the order paid, which gives success with code
        // 0.
        ExtRoutes.markPaid(server, ApiRecharge.getInstance().getOrder().getPayId());
        ExtTestEnv.leaveAndReturn();
        waitUntil(() -> answers.size() == 2);
        assertEquals(true, answers.get(1)[0]);
        assertEquals(0, answers.get(1)[1]);
    }

    @Test
    public void zeroPayNeedsNoChannel() {
        // An amount of 0 completes without any channel choice, and money is sent as "0.0".
        recharge(order(0, "1001Z1"));
        waitUntil(() -> answers.size() == 1);
        assertEquals(true, answers.get(0)[0]);
        assertEquals("0.0", server.last("trade-order").param("money"));
    }

    @Test
    public void cloudPayAnswersThroughActivityResult() {
        CloudProvider cloud = cloudClientWithPay();

        recharge(order(6, "1001C1"));
        choose("thee_ope_pay_order_id_tv_wechat");
        Intent host = nextStarted();
        // The started intent opens OperateActivity, which starts the vending route for a result.
        Activity operate = Robolectric.buildActivity(OperateActivity.class, host).setup().get();
        ShadowActivity.IntentForResult route = shadowOf(operate).getNextStartedActivityForResult();
        assertNotNull(route);
        assertEquals("com.ssbq.vending.action.ROUTE", route.intent.getAction());
        assertEquals("sdk/iab", route.intent.getStringExtra("route"));
        // pay_impl 1 and order_id ask the vending app to pay this order.
        assertEquals(1, route.intent.getIntExtra("pay_impl", 0));
        String orderId = ApiRecharge.getInstance().getOrder().getPayId();
        assertEquals(orderId, route.intent.getStringExtra("order_id"));

        // result_code 0 with order_status 0 is delivered as a successful result.
        Intent result = new Intent().putExtra("result_code", 0)
                .putExtra("data", "{\"order_id\":\"" + orderId + "\",\"order_status\":0}");
        shadowOf(operate).receiveResult(route.intent, Activity.RESULT_OK, result);
        waitUntil(() -> answers.size() == 1);
        assertEquals(true, answers.get(0)[0]);
        assertEquals(0, answers.get(0)[1]);
        // Clears the cloud client this test set.
        cloud.client.update(null);
    }

    @Test
    public void cloudPayStillProcessingIsReportedAsProcessing() {
        CloudProvider cloud = cloudClientWithPay();
        recharge(order(6, "1001C3"));
        choose("thee_ope_pay_order_id_tv_wechat");
        Activity operate = Robolectric.buildActivity(OperateActivity.class, nextStarted()).setup().get();
        ShadowActivity.IntentForResult route = shadowOf(operate).getNextStartedActivityForResult();
        String orderId = ApiRecharge.getInstance().getOrder().getPayId();

        // result_code 2 leaves the pay status on the processing message and sends no answer.
        Intent result = new Intent().putExtra("result_code", 2)
                .putExtra("data", "{\"order_id\":\"" + orderId + "\"}");
        shadowOf(operate).receiveResult(route.intent, Activity.RESULT_OK, result);
        settle();
        String processing = Res.getString(Res.string("thee_ope_pay_status_processing_details"));
        assertEquals(processing, ApiRecharge.getInstance().getPayStatus().message);
        assertTrue(answers.isEmpty());
        cloud.client.update(null);
    }

    @Test
    public void aSecondChannelTapLeavesNoStaleInquiryForTheNextOrder() {
        recharge(order(6, "1001D1"));
        choose("thee_ope_pay_order_id_tv_wechat");
        nextStarted();
        // A second tap on the same channel starts the payment app again.
        ApiRecharge.getInstance().orderDialog.findViewById(Res.id("thee_ope_pay_order_id_tv_wechat")).performClick();
        nextStarted();
        ExtTestEnv.leaveAndReturn();
        // Coming back after two starts still gives only one answer.
        waitUntil(() -> answers.size() == 1);

        // The next order's return, with no channel chosen, must send no trade-query and no answer
        // left over from the earlier order.
        recharge(order(6, "1001D2"));
        ExtTestEnv.leaveAndReturn();
        settle();
        assertEquals(1, server.calls("trade-query").size());
        assertEquals(1, answers.size());
    }

    @Test
    public void cloudPayThatCannotLaunchAnswersAndCloses() {
        CloudProvider cloud = cloudClientWithPay();

        recharge(order(6, "1001C2"));
        choose("thee_ope_pay_order_id_tv_wechat");
        Intent host = nextStarted();
        // checkActivities(true) makes starting an activity that does not resolve throw, so the
        // cloud route cannot launch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // the cloud client cannot be started
        Activity operate = Robolectric.buildActivity(OperateActivity.class, host).setup().get();
        // The failed launch is answered with code 3 and "请求失败", and OperateActivity finishes.
        waitUntil(() -> answers.size() == 1);
        assertEquals(false, answers.get(0)[0]);
        assertEquals(3, answers.get(0)[1]);
        assertEquals("请求失败", answers.get(0)[2]);
        assertTrue(operate.isFinishing());
        cloud.client.update(null);
    }

    @Test
    public void badOrderIdsAreRefusedBeforeAnyRequest() {
        // A blank cp order id is refused at once, within the recharge call itself, with the
        // empty-mark message.
        recharge(order(6, ""));
        assertEquals(1, answers.size());
        assertEquals(false, answers.get(0)[0]);
        assertEquals(Res.getString(Res.string("thee_ope_pay_error_mark_empty")), answers.get(0)[2]);

        // An id with a space and "!" reaches the dialog, but choosing a channel refuses it with
        // code 5 and no trade-order request.
        recharge(order(6, "bad id!"));
        choose("thee_ope_pay_order_id_tv_wechat");
        waitUntil(() -> answers.size() == 2);
        assertEquals(5, answers.get(1)[1]);
        assertFalse((Boolean) answers.get(1)[0]);
        assertTrue(server.calls("trade-order").isEmpty());
    }

    /** A cloud client whose config (system type 1) routes payment through the vending app. */
    private CloudProvider cloudClientWithPay() {
        CloudProvider cloud = OperateProvider.getInstance().getCloudProvider();
        // feedClient gives a client id; cloud_system_type 1 makes the server's config report
        // system type 1.
        cloud.feedClient("{\"client_id\":\"client-1\"}");
        server.state.put("cloud_system_type", 1);
        cloud.notifyLogin();
        // Waits until the config fetched after notifyLogin reports system type 1.
        waitUntil(() -> cloud.getConfig() != null && cloud.getConfig().getSystemType() == 1);
        return cloud;
    }
}
