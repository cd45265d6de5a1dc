/*
 * Registers in-memory handlers for the Me tab on a BackendServer; all state lives in this object's
 * maps and a single counter, nextNo, which numbers visits, orders, coin flows and face orders
 * alike.
 */
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Me tab's endpoints: visits, coin packages, orders and their confirmation, coin flows,
 * cash-out, real-name verification and account deletion. The confirm endpoints only report an
 * order paid once markPaid (called by tests alone: no payment channel is reachable) has set it.
 */
public class MeApi {

    private static final long[] CHARGE_VALUES = {6, 30, 68, 128, 328, 648};
    /** VIP packages the app offers: months -> price. */
    private static final Map<Long, Double> VIP_PRICES = new HashMap<>();

    static {
        VIP_PRICES.put(1L, 59.9);
        VIP_PRICES.put(3L, 129.0);
    }

    private final BackendServer s;
    private final FollowApi follow;
    /** visited userId -> visits (VisitorEntity), newest first, one per visitor. */
    private final Map<String, List<Map<String, Object>>> visits = new HashMap<>();
    private final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    /** CoinDetailEntity rows, newest first. */
    private final List<Map<String, Object>> flows = new ArrayList<>();
    /** userId -> saved payout accounts (CashInfoResp) by account type. */
    private final Map<String, Map<Integer, Map<String, Object>>> accounts = new HashMap<>();
    /** face orderNo -> {userId, realName, idCard} */
    private final Map<String, String[]> faceOrders = new HashMap<>();
    private long nextNo = 1;

    private MeApi(BackendServer s, FollowApi follow) {
        this.s = s;
        this.follow = follow;
    }

    public static MeApi register(BackendServer s, FollowApi follow) {
        MeApi me = new MeApi(s, follow);
        s.route("user/manager/getUserInfoByUserId", true, me::userInfoByUserId);
        s.route("visit/records/getVisitListByPage", true, me::visitList);
        s.route("charge/sort/getChargeList", true, c -> me.chargeList());
        s.route("charge/order/preOrder", true, me::preOrder);
        s.route("wechat/pay/wechatConfirmPay", true, me::confirmPay);
        s.route("alipay/order/aliPayConfirmPay", true, me::confirmPay);
        s.route("coin/flow/getCoinChargeList", true, c -> BackendServer.page(me.flows(c.user, false), c));
        s.route("withdrawal/manager/getGiftCoinDetailByPage", true, c -> BackendServer.page(me.flows(c.user, true), c));
        s.route("bank/list/getBankInfoList", true,
                c -> new ArrayList<>(me.accounts.getOrDefault(c.user.userId, new HashMap<>()).values()));
        s.route("withdrawal/manager/doWithDraw", true, me::withdraw);
        s.route("tencent/sdk/getFaceId", true, me::faceId);
        s.route("tencent/sdk/getFaceVerifyResult", true, me::faceResult);
        s.route("user/manager/userDestory", true, c -> {
            follow.forget(c.user.userId);
            s.destroy(c.user);
            return null;
        });
        return me;
    }

    /** Another user's profile; opening it records a visit of the caller. */
    private Object userInfoByUserId(BackendServer.Call c) {
        User u = s.userById(c.str("userId"));
        JsonObject info = u.info();
        info.addProperty("isFollowed", follow.follows(c.user.userId, u.userId) ? 1 : 0);
        if (u != c.user) {
            List<Map<String, Object>> list = visits.computeIfAbsent(u.userId, k -> new ArrayList<>());
            list.removeIf(v -> v.get("visitUserId").equals(c.user.userId));
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("id", nextNo++);
            v.put("visitedUserId", u.userId);
            v.put("visitUserId", c.user.userId);
            v.put("visitTime", BackendServer.time(s.now()));
            list.add(0, v);
            u.visitNum = list.size();
        }
        return info;
    }

    private Object visitList(BackendServer.Call c) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> v : visits.getOrDefault(c.user.userId, new ArrayList<>())) {
            User o = s.usersById.get((String) v.get("visitUserId"));
            if (o == null) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>(v);
            m.put("isFollowed", follow.follows(c.user.userId, o.userId) ? 1 : 0);
            m.put("visitHeadImg", o.headImg);
            m.put("visitNickName", o.nickName);
            m.put("userHobbies", FollowApi.hobbyNames(o));
            FollowApi.putPerson(m, o);
            rows.add(m);
        }
        return BackendServer.page(rows, c);
    }

    private Object chargeList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (long v : CHARGE_VALUES) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("chargeName", v + "金币");
            m.put("chargeValue", v);
            list.add(m);
        }
        return list;
    }

    /** PreOrderReq -> PayOrderResp. rechargeType 1: coins (chargeValue coins for chargeValue yuan); 2: VIP months. */
    private Object preOrder(BackendServer.Call c) {
        int type = c.body.get("rechargeType").getAsInt(), channel = c.body.get("payChannel").getAsInt();
        double price = c.body.get("actualPayAmount").getAsDouble();
        long num = c.body.get("virtualCoinNum").getAsLong();
        boolean known = type == 1 ? price == num && java.util.Arrays.stream(CHARGE_VALUES).anyMatch(v -> v == num)
                : type == 2 && VIP_PRICES.containsKey(num) && VIP_PRICES.get(num) == price;
        if (!known || channel != 1 && channel != 2) {
            throw new BackendServer.Fail(BackendServer.FAIL, "订单信息有误");
        }
        String no = "T" + s.now() + nextNo++;
        Map<String, Object> o = new HashMap<>();
        o.put("userId", c.user.userId);
        o.put("type", type);
        o.put("num", num);
        o.put("price", price);
        o.put("paid", false);
        orders.put(no, o);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("outTradeNo", no);
        r.put("nonceStr", Long.toHexString(s.now() * 31 + nextNo));
        r.put("timeStamp", String.valueOf(s.now() / 1000));
        // paySign is only a String hash of the order number and price, not a signature a payment
        // provider would accept; channel 2 merely adds the "sign=" prefix.
        r.put("paySign", (channel == 2 ? "sign=" : "") + Integer.toHexString((no + price).hashCode()));
        r.put("bizContent", String.format("{\"out_trade_no\":\"%s\",\"total_amount\":\"%.2f\",\"subject\":\"%s\"}",
                no, price, type == 1 ? num + "金币" : num + "个月会员"));
        return r;
    }

    private Object confirmPay(BackendServer.Call c) {
        Map<String, Object> o = orders.get(c.str("outTradeNo"));
        if (o == null || !o.get("userId").equals(c.user.userId)) {
            throw new BackendServer.Fail(BackendServer.FAIL, "订单不存在");
        }
        if (!(Boolean) o.get("paid")) {
            throw new BackendServer.Fail(BackendServer.FAIL, "订单未支付");
        }
        return null;
    }

    /** The order last placed by the user, or null. */
    String lastOrder(String userId) {
        String last = null;
        for (Map.Entry<String, Map<String, Object>> e : orders.entrySet()) {
            if (e.getValue().get("userId").equals(userId)) {
                last = e.getKey();
            }
        }
        return last;
    }

    /** Sets an order paid and grants it once: coins (with a recharge flow) or VIP. */
    void markPaid(String outTradeNo) {
        Map<String, Object> o = orders.get(outTradeNo);
        if ((Boolean) o.get("paid")) {
            return;
        }
        o.put("paid", true);
        User u = s.userById((String) o.get("userId"));
        long num = (Long) o.get("num");
        if ((Integer) o.get("type") == 1) {
            u.chargeCoin += num;
            u.goldCoin += num;
            flow(u, 3, 2, num, null);
        } else {
            u.isVip = 1;
        }
    }

    /** Records a coin flow (bizType 1 gift sent, 2 gift received, 3 recharge, 4 cash-out; inOutType 1 out, 2 in). */
    void flow(User u, int bizType, int inOutType, double amount, String fromUserId) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("id", nextNo++);
        f.put("userId", u.userId);
        f.put("createTime", BackendServer.time(s.now()));
        f.put("amount", amount);
        f.put("shouldAmount", amount);
        f.put("balance", u.goldCoin);
        f.put("inOutType", inOutType);
        f.put("bizType", bizType);
        f.put("fromUserId", fromUserId);
        flows.add(0, f);
    }

    /** The user's flows; gift only: those of the gift-income balance (gifts received, cash-outs). */
    private List<Object> flows(User u, boolean gift) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> f : flows) {
            int biz = (Integer) f.get("bizType");
            if (f.get("userId").equals(u.userId) && (!gift || biz == 2 || biz == 4)) {
                list.add(f);
            }
        }
        return list;
    }

    /** PayWithdrawReq: the SMS code sent to phoneNo, an amount (yuan, 10 gift coins each) within giftCoin. */
    private Object withdraw(BackendServer.Call c) {
        User u = c.user;
        if (u.realName == null || u.idCard == null) {
            throw new BackendServer.Fail(BackendServer.FAIL, "请先完成实名认证");
        }
        double coins;
        try {
            // Rate: 5 yuan asks for 50 gift coins, and any text that is not a number is refused.
            coins = Double.parseDouble(c.str("amount")) * 10;
        } catch (RuntimeException e) {
            throw new BackendServer.Fail(BackendServer.FAIL, "提现金额有误");
        }
        int type = c.body.get("payType").getAsInt();
        if (coins <= 0 || type < 1 || type > 3 || c.str("cardNo") == null || c.str("realName") == null) {
            throw new BackendServer.Fail(BackendServer.FAIL, "提现信息有误");
        }
        s.useSmsCode(c.str("phoneNo"), c.str("smsCode"));
        if (coins > u.giftCoin) {
            throw new BackendServer.Fail(BackendServer.FAIL, "可提现余额不足");
        }
        u.giftCoin -= coins;
        u.goldCoin -= coins;
        flow(u, 4, 1, coins, null);
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("userPhone", c.str("phoneNo"));
        a.put("userAccount", c.str("cardNo"));
        a.put("realName", c.str("realName"));
        a.put("id", type);
        a.put("accountType", type);
        a.put("cardName", c.str("bankName"));
        accounts.computeIfAbsent(u.userId, k -> new LinkedHashMap<>()).put(type, a);
        return null;
    }

    /** CardInfoReq -> AuthInfoResp: opens a face verification order for this name and ID number. */
    private Object faceId(BackendServer.Call c) {
        String name = c.str("realName"), idCard = c.str("idCard");
        if (name == null || name.length() < 2 || idCard == null || !idCard.matches("\\d{15}|\\d{17}[\\dXx]")) {
            throw new BackendServer.Fail(BackendServer.FAIL, "姓名或身份证号有误");
        }
        String orderNo = "F" + s.now() + nextNo++;
        faceOrders.put(orderNo, new String[]{c.user.userId, name, idCard});
        Map<String, Object> r = new LinkedHashMap<>();
        // The reply carries a fixed app id, an empty licence and a String hash as sign, so no
        // face-verification SDK can check it against a provider.
        r.put("appId", "IDA-FACE");
        r.put("orderNo", orderNo);
        r.put("faceId", "face" + nextNo++);
        r.put("licence", "");
        r.put("sign", Integer.toHexString((orderNo + idCard).hashCode()));
        r.put("nonce", Long.toHexString(s.now()));
        r.put("version", "1.0.0");
        return r;
    }

    /** UploadAuthResultReq -> AuthResultResp: the order's name and ID number become the user's. */
    private Object faceResult(BackendServer.Call c) {
        // No verification result from a provider is checked: presenting the caller's own open
        // order number is enough for its name and ID number to become the user's.
        String[] f = faceOrders.remove(c.str("orderNo"));
        if (f == null || !f[0].equals(c.user.userId)) {
            throw new BackendServer.Fail(BackendServer.FAIL, "认证订单不存在");
        }
        c.user.realName = f[1];
        c.user.idCard = f[2];
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", "0");
        return r;
    }
}
