/*
 * Tests the recharge and VIP purchase flows up to the pay result. Packages are chosen on the
 * recharge screens and the order screen places an order with the backend server. WeChat's answer
 * is handed straight to WXPayEntryActivity through onResp. In the VIP test a success reply grants
 * nothing until the server marks the order paid, and cancel or error replies only show a toast.
 * setUp creates the paying user and initialises the WeChat API before any screen starts.
 */
package com.sellevik.social.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.sellevik.social.R;
import com.sellevik.social.entity.req.PreOrderReq;
import com.sellevik.social.utils.GsonUtils;
import com.sellevik.social.utils.WXPayUtils;
import com.sellevik.social.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayTest extends MeTest {
  /**
   * User id under which the server's latest order is looked up.
   */
  private String me;

  @Before
  public void setUp() {
    me = user("13800000050", "我");
    WXPayUtils.initWXApi(RuntimeEnvironment.getApplication()); // as the app does at start
  }

  /** WeChat hands WXPayEntryActivity the result of paying the order. */
  private WXPayEntryActivity payResult(int errCode, String errStr) {
    WXPayEntryActivity a = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
    PayResp resp = new PayResp();
    resp.errCode = errCode;
    resp.errStr = errStr;
    // The reply names this user's latest order, so the entry screen checks that order with the
    // server.
    resp.prepayId = server.lastOrder(me);
    a.onResp(resp);
    return a;
  }

  @Test
  public void coinRechargeOrdersTappedPackageAndAlipayAnswersUnpaid() {
    CoinRechargeActivity a = Robolectric.buildActivity(CoinRechargeActivity.class).setup().get();
    RecyclerView rv = a.findViewById(R.id.recycler_view);
    await(() -> rv.getAdapter().getItemCount() == 6);
    // The third package; the intent carries the order request as JSON under payInfo, asking for 68
    // coins.
    row(rv, 2).performClick();
    click(a, R.id.btn_pay);
    // Paying is refused until the recharge agreement is ticked.
    await(() -> a.getString(R.string.please_read_recharge_protocol).equals(toast()));
    click(a, R.id.tv_agree);
    click(a, R.id.btn_pay);
    Intent i = next(a);
    PreOrderReq req = GsonUtils.fromJson(i.getStringExtra("payInfo"), PreOrderReq.class);
    assertEquals(68, req.virtualCoinNum);

    PayOrderActivity pay = Robolectric.buildActivity(PayOrderActivity.class, i).setup().get();
    assertEquals("¥68.00", text(pay, R.id.tv_pay_money));
    click(pay, R.id.btn_confirm_pay); // WeChat Pay: the order is placed, WeChat is asked to pay it
    await(() -> server.lastOrder(me) != null);
    String wechatOrder = server.lastOrder(me);
    // Switching to Alipay places a new order; Alipay answers with code 4000, shown as a failure,
    // and no coins are credited.
    click(pay, R.id.rb_alipay);
    click(pay, R.id.btn_confirm_pay);
    await(() -> "支付失败， code = 4000".equals(toast()));
    assertTrue(!wechatOrder.equals(server.lastOrder(me)));
    assertEquals(0, server.userByPhone("13800000050").chargeCoin, 0);
  }

  @Test
  public void vipOrderIsGrantedOnlyOncePaid() {
    VipRechargeActivity a = Robolectric.buildActivity(VipRechargeActivity.class).setup().get();
    RecyclerView rv = a.findViewById(R.id.rv_vip_packages);
    // The second VIP package, priced 129.00 on the order screen.
    row(rv, 1).performClick();
    click(a, R.id.tv_agree);
    click(a, R.id.btn_pay);
    PayOrderActivity pay = Robolectric.buildActivity(PayOrderActivity.class, next(a)).setup().get();
    assertEquals("¥129.00", text(pay, R.id.tv_pay_money));
    click(pay, R.id.btn_confirm_pay);
    await(() -> server.lastOrder(me) != null);

    // An OK reply for an order the server has not marked paid gives the unpaid toast and no VIP.
    payResult(BaseResp.ErrCode.ERR_OK, null);
    await(() -> "订单未支付".equals(toast()));
    assertEquals(0, server.userByPhone("13800000050").isVip);

    // Once the server has the order paid, the same OK reply grants VIP and closes all three
    // screens.
    server.markPaid(server.lastOrder(me));
    WXPayEntryActivity paid = payResult(BaseResp.ErrCode.ERR_OK, null);
    await(() -> "支付成功".equals(toast()));
    assertEquals(1, server.userByPhone("13800000050").isVip);
    assertTrue(paid.isFinishing());
    assertTrue(pay.isFinishing()); // PayResultEvent closes the order and recharge screens
    assertTrue(a.isFinishing());
  }

  @Test
  public void wechatCancelAndFailureGrantNothing() {
    assertTrue(payResult(BaseResp.ErrCode.ERR_USER_CANCEL, null).isFinishing());
    await(() -> "你已取消支付".equals(toast()));
    // A failure with errStr shows that text; without it the toast falls back to the numeric error
    // code.
    payResult(BaseResp.ErrCode.ERR_COMM, "签名错误");
    await(() -> "支付失败：签名错误".equals(toast()));
    payResult(BaseResp.ErrCode.ERR_COMM, null);
    await(() -> ("支付失败：错误码" + BaseResp.ErrCode.ERR_COMM).equals(toast()));
  }
}
