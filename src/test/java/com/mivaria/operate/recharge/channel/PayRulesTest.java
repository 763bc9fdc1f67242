/*
 * Checks three pay-flow rules against the shared test environment. The first is which AbsPayImpl
 * subclass createImpl returns for a pay type under each cloud system type. The second is how
 * AliResultParser, WechatH5Raw and CloudCallResult turn raw results into codes and messages. The
 * third is how OrderModel validates amounts, details and order ids. setUp clears the cloud client
 * and installs a 6-unit order as the ApiRecharge current order, which createImpl reads.
 * channelChoice changes the fake server state and the client, then clears the client again.
 */
package com.mivaria.operate.recharge.channel;

import static com.mivaria.operate.extension.ExtTestEnv.server;
import static com.mivaria.operate.extension.ExtTestEnv.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.cloud.CloudCallResult;
import com.mivaria.operate.cloud.CloudConfig;
import com.mivaria.operate.cloud.CloudProvider;
import com.mivaria.operate.extension.ExtTestEnv;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.ApiRecharge;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the pay flow: channel choice, result mapping, order checks. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {
    /**
     * Cloud provider taken from the OperateProvider singleton in setUp; channelChoice feeds it a
     * client and fetches configs through it.
     */
    CloudProvider cloud;

    @Before
    public void setUp() {
        ExtTestEnv.start("pay-rules-1");
        cloud = OperateProvider.getInstance().getCloudProvider();
        // Clearing the client first makes the opening checks of channelChoice see the Local
        // implementations.
        cloud.client.update(null);
        // createImpl reads this current order, and its nonzero amount keeps the ZeroPayImpl case
        // out until channelChoice swaps in a zero order.
        ApiRecharge.getInstance().order = new OrderModel(order(6, "1001R1"));
    }

    /**
     * Server and role ids are set here because orderChecks shows that an order without them fails
     * validation with the details-null message.
     */
    static TheeOrder order(double amount, String cpOrderId) {
        return new TheeOrder(amount, cpOrderId, "月卡").serverId("s1").roleId("r1");
    }

    /**
     * Puts the system type into the fake server state, then fetches the config and blocks until
     * the callback has delivered it, so the next createImpl sees that type.
     */
    void cloudConfig(int systemType) {
        server.state.put("cloud_system_type", systemType);
        // One-element array so the lambda can store the callback data, since it may only capture
        // effectively final locals.
        CloudConfig[] config = new CloudConfig[1];
        cloud.fetchConfig((code, message, data) -> config[0] = data);
        waitUntil(() -> config[0] != null);
    }

    @Test
    public void channelChoice() {
        assertTrue(AbsPayImpl.createImpl("54") instanceof WechatH5Local);
        assertTrue(AbsPayImpl.createImpl("77") instanceof AliPayLocal);

        // A client id must be fed and the config registered before cloudConfig. After that, type 1
        // gives the Cloud classes, type 2 the Raw classes and type 3 no implementation.
        cloud.feedClient("{\"client_id\":\"client-1\"}");
        cloud.registerConfig();
        cloudConfig(1);
        assertTrue(AbsPayImpl.createImpl("54") instanceof WechatH5Cloud);
        assertTrue(AbsPayImpl.createImpl("71") instanceof AliPayH5Cloud);
        assertTrue(AbsPayImpl.createImpl("77") instanceof AliPayAppCloud);
        cloudConfig(2);
        assertTrue(AbsPayImpl.createImpl("54") instanceof WechatH5Raw);
        assertTrue(AbsPayImpl.createImpl("77") instanceof AliPayRaw);
        cloudConfig(3);
        assertNull(AbsPayImpl.createImpl("54"));

        // A zero amount gives ZeroPayImpl even under system type 3, where "54" otherwise gives
        // null.
        ApiRecharge.getInstance().order = new OrderModel(order(0, "1001R2"));
        assertTrue(AbsPayImpl.createImpl("54") instanceof ZeroPayImpl);
        cloud.client.update(null);
    }

    @Test
    public void resultMapping() {
        // Status and memo are read from the braces. 9000 maps to success with code 0, 6001 to 1,
        // 8000 to 2, and 4000 to an unsuccessful code 3 whose message is the memo text.
        AlResult<PayStatus> paid = AliResultParser.parse("resultStatus={9000};memo={};result={ok}");
        assertTrue(paid.success());
        assertEquals(0, paid.code());
        assertEquals(1, AliResultParser.parse("resultStatus={6001};memo={}").code());
        assertEquals(2, AliResultParser.parse("resultStatus={8000};memo={}").code());
        AlResult<PayStatus> failed = AliResultParser.parse("resultStatus={4000};memo={系统繁忙}");
        assertFalse(failed.success());
        assertEquals(3, failed.code());
        assertEquals("系统繁忙", failed.message());

        WechatH5Raw raw = new WechatH5Raw();
        // Status 1 keeps code 1, 3 maps to an unsuccessful result, and an unmapped 9 gives null.
        assertEquals(1, raw.toStatusResult(1).code());
        assertFalse(raw.toStatusResult(3).success());
        assertNull(raw.toStatusResult(9));

        // The result_code extra may be a string or an int. With no extra the code is 9.
        assertEquals(0, CloudCallResult.parseResultCode(new Intent().putExtra("result_code", "0")));
        assertEquals(4, CloudCallResult.parseResultCode(new Intent().putExtra("result_code", 4)));
        assertEquals(9, CloudCallResult.parseResultCode(new Intent()));
        // Broken data JSON leaves data null but keeps the parsed code 0.
        CloudCallResult result = CloudCallResult.fromIntent(new Intent().putExtra("result_code", 0).putExtra("data", "{broken"));
        assertEquals(0, result.code);
        assertNull(result.data);
    }

    @Test
    public void orderChecks() {
        // validate returns the string resource id of the failing rule, or 0 when the order passes.
        // Here -1 is too low, 50001 too high, 6.001 has too many decimals and a missing server or
        // role id fails, while 6.5 passes.
        assertEquals(Res.string("thee_ope_pay_error_money_exceed_limit_low"), new OrderModel(order(-1, "A1")).validate());
        assertEquals(Res.string("thee_ope_pay_error_money_exceed_limit_up"), new OrderModel(order(50001, "A1")).validate());
        assertEquals(Res.string("thee_ope_pay_error_money_long_decimals"), new OrderModel(order(6.001, "A1")).validate());
        assertEquals(Res.string("thee_ope_pay_status_failed_details_null"), new OrderModel(new TheeOrder(6, "A1", "月卡")).validate());
        assertEquals(0, new OrderModel(order(6.5, "A1")).validate());
        // Letters, digits, underscore and dash are accepted as in "1001_a-B", while a space makes
        // the id invalid.
        assertTrue(new OrderModel(order(6, "1001_a-B")).isMarkValid());
        assertFalse(new OrderModel(order(6, "1001 B")).isMarkValid());
    }
}
