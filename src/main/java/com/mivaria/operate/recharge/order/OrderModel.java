package com.mivaria.operate.recharge.order;

import android.text.TextUtils;

import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.support.Res;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * A game order: what the game asked for (money in yuan, its order id = mark, goods and role), the
 * pay channel chosen, and what the server answered (order id, totals).
 */
public class OrderModel {
    /**
     * Upper bound in yuan, inclusive.
     */
    public static final double MONEY_MAX = 50000;
    public static final int GOODS_MAX = 100;
    public static final Pattern MARK = Pattern.compile("[A-Za-z0-9_\\-]{1,64}");

    public final double money;
    public final String mark;
    public final String goods;
    public final String serverId;
    public final String serverName;
    public final String roleId;
    public final String roleName;
    public final String roleLevel;
    public String payChannel = "";
    public String orderId = "";
    public String memoGoods = "";
    public int totalMoney;
    /**
     * Both totals are the server's answer. They stay 0 until set and go back to 0 in prepare.
     */
    public double totalMoneyFloat;
    /** Set once the purchase has been reported (DistReporter). */
    public boolean pending;

    public OrderModel(TheeOrder order) {
        money = order.getAmount();
        mark = order.getCpOrderId();
        goods = order.getGoodsName();
        serverId = order.getServerId();
        serverName = order.getServerName();
        roleId = order.getRoleId();
        roleName = order.getRoleName();
        roleLevel = order.getRoleLevel();
    }

    /**
     * @return 0 when the game's order can be paid, else the string of the first fault
     */
    public int validate() {
        // The checks run in this order and the first fault wins, so an empty mark is reported
        // before any money fault.
        if (TextUtils.isEmpty(mark)) {
            return Res.string("thee_ope_pay_error_mark_empty");
        }
        // Zero passes here; isZeroPay tests for it.
        if (money < 0) {
            return Res.string("thee_ope_pay_error_money_exceed_limit_low");
        }
        if (money > MONEY_MAX) {
            return Res.string("thee_ope_pay_error_money_exceed_limit_up");
        }
        // At most two decimals are allowed. Example: 9.99 passes, 9.999 fails, and 10.50 strips to
        // scale 1. BigDecimal.valueOf takes the double's shortest string, so 0.1 stays 0.1.
        if (BigDecimal.valueOf(money).stripTrailingZeros().scale() > 2) {
            return Res.string("thee_ope_pay_error_money_long_decimals");
        }
        // Length is checked before emptiness, so an over-long name gets its own text.
        if (goods != null && goods.length() > GOODS_MAX) {
            return Res.string("thee_ope_pay_error_commodity_length_exceed");
        }
        // Null or empty goods, server id or role id all give the same text.
        if (TextUtils.isEmpty(goods) || TextUtils.isEmpty(serverId) || TextUtils.isEmpty(roleId)) {
            return Res.string("thee_ope_pay_status_failed_details_null");
        }
        return 0;
    }

    public boolean isZeroPay() {
        return money == 0;
    }

    /** The game's order id may only hold letters, digits, "_" and "-" (at most 64). */
    public boolean isMarkValid() {
        return mark != null && MARK.matcher(mark).matches();
    }

    /** The server's order must be for the goods the game asked for. */
    public boolean matchesMemoGoods() {
        // An empty memoGoods, meaning the server named no goods, passes.
        return TextUtils.isEmpty(memoGoods) || memoGoods.equals(goods);
    }

    public String getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(String payChannel) {
        // null becomes "", so the recharge_type put into the order params is never null.
        this.payChannel = payChannel == null ? "" : payChannel;
    }

    /** Clears what an earlier attempt got from the server, before the order is posted again. */
    public void prepare() {
        orderId = "";
        memoGoods = "";
        totalMoney = 0;
        totalMoneyFloat = 0;
        // pending is cleared too, so a new attempt starts unreported.
        pending = false;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setTotalMoney(int totalMoney) {
        this.totalMoney = totalMoney;
    }

    public void setTotalMoneyFloat(double totalMoneyFloat) {
        this.totalMoneyFloat = totalMoneyFloat;
    }

    public String getPayId() {
        return orderId;
    }

    public double getMoney() {
        return money;
    }

    public int getTotalMoney() {
        return totalMoney;
    }

    public double getTotalMoneyFloat() {
        return totalMoneyFloat;
    }

    public String getChannelId() {
        return payChannel;
    }

    public String getGoods() {
        return goods;
    }

    public String getMark() {
        return mark;
    }

    @Override
    public String toString() {
        return "OrderModel{money=" + money + ", mark=" + mark + ", goods=" + goods + ", channel=" + payChannel
                + ", orderId=" + orderId + '}';
    }
}
