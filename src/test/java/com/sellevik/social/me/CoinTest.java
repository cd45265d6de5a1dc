/*
 * Exercises the coin screens against the backend server: the coin detail list and its paging over
 * recharges, the cash-out form with an SMS code, its prefill on a second visit with the
 * gift-income list, and the form's validation order. verified sets the server-side fields that
 * count as real-name verified and logs in again so the app holds them. Checks read labels, list
 * rows, toasts and the server's user record.
 */
package com.sellevik.social.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import backend.User;
import com.sellevik.social.R;
import com.sellevik.social.entity.req.PreOrderReq;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoinTest extends MeTest {

  private static void type(CashOutActivity a, int id, String s) {
    ((EditText) a.findViewById(id)).setText(s);
  }

  /** A verified user (as real-name verification leaves the server and the app) with gift income. */
  private User verified(String phone, double giftCoin) {
    // The server record is changed between user() and login(), so the second login brings these
    // values into the app.
    user(phone, "我");
    User u = server.userByPhone(phone);
    u.realName = "张三";
    u.idCard = "110101199003071234";
    // Gift and gold coin get the same amount; with 1000 the cash-out screen shows 100.00
    // available, a 10 to 1 rate.
    u.giftCoin = giftCoin;
    u.goldCoin = giftCoin;
    login(phone);
    return u;
  }

  @Test
  public void coinRecordsPageThroughRecharges() {
    String me = user("13800000060", "我");
    // Twenty-one paid recharges of 6 coins give one more record than the first page of 20 and a
    // balance of 21 × 6 = 126.00.
    for (int i = 0; i < 21; i++) {
      PreOrderReq req = new PreOrderReq(6, 6, 1, "", 6);
      req.payChannel = 1;
      post("charge/order/preOrder", req);
      // Only orders marked paid on the server count as recharges.
      server.markPaid(server.lastOrder(me));
    }
    // Logging in again picks up the credited balance.
    login("13800000060");
    CoinDetailActivity a = Robolectric.buildActivity(CoinDetailActivity.class).setup().get();
    assertEquals("126.00", text(a, R.id.tv_coin));
    RecyclerView rv = a.findViewById(R.id.recycler_view);
    await(() -> rv.getAdapter().getItemCount() == 20);
    assertEquals("金币明细-充值", rowText(rv, 0, R.id.tv_type));
    assertEquals("+6.00", rowText(rv, 0, R.id.tv_change_coin));
    // The list gets a fixed 1080x800 size and a layout so that scrolling far past its end reaches
    // the bottom and loads the 21st record.
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    rv.layout(0, 0, 1080, 800);
    rv.scrollBy(0, 100000);
    await(() -> rv.getAdapter().getItemCount() == 21);
    // This user never verified, so cash-out is refused with the real-name toast.
    click(a, R.id.tv_cash_out);
    await(() -> a.getString(R.string.need_real_auth).equals(toast()));
  }

  @Test
  public void cashOutWithSmsCodeThenPrefilledAndListedInGiftIncome() {
    User u = verified("13800000070", 1000);
    CoinDetailActivity coins = Robolectric.buildActivity(CoinDetailActivity.class).setup().get();
    click(coins, R.id.tv_cash_out);
    CashOutActivity a = open(coins, CashOutActivity.class);
    assertEquals("可提现余额：¥100.00", text(a, R.id.tv_available_balance));
    click(a, R.id.rb_wechat);
    type(a, R.id.et_withdraw_amount, "30");
    type(a, R.id.et_wechat_account, "13900000000");
    type(a, R.id.et_wechat_name, "张三");
    type(a, R.id.et_bank_phone, "13800000070");
    click(a, R.id.tv_get_code);
    // Waits until the server has issued a code and the button shows its resend label, meaning the
    // countdown has begun.
    await(() -> server.lastSmsCode("13800000070") != null && text(a, R.id.tv_get_code).startsWith("重新"));
    // Picks a code certain to differ from the real one: 111111 if the real code is 000000,
    // otherwise 000000, so the wrong-code toast always follows.
    type(a, R.id.et_code, "000000".equals(server.lastSmsCode("13800000070")) ? "111111" : "000000");
    click(a, R.id.btn_confirm_withdraw);
    await(() -> "验证码错误".equals(toast()));
    type(a, R.id.et_code, server.lastSmsCode("13800000070"));
    click(a, R.id.btn_confirm_withdraw);
    await(() -> "申请提交成功！".equals(toast()));
    // Withdrawing 30 at the 10 to 1 rate takes 300 from 1000 gift coin, leaving 700.
    assertEquals(700, u.giftCoin, 0);
    assertTrue(a.isFinishing());
    assertTrue(coins.isFinishing()); // CashOutEvent closes the coin screen

    // A fresh cash-out screen fills the WeChat account and name from the earlier submission.
    CashOutActivity again = Robolectric.buildActivity(CashOutActivity.class).setup().get();
    await(() -> text(again, R.id.et_wechat_account).equals("13900000000"));
    assertEquals("张三", text(again, R.id.et_wechat_name));
    click(again, R.id.tv_gift_list);
    GiftIncomeActivity gifts = open(again, GiftIncomeActivity.class);
    RecyclerView rv = gifts.findViewById(R.id.recycler_view);
    // The gift-income list holds only the withdrawal, shown as minus 300.00.
    await(() -> rv.getAdapter().getItemCount() == 1);
    assertEquals("金币明细-提现", rowText(rv, 0, R.id.tv_type));
    assertEquals("-300.00", rowText(rv, 0, R.id.tv_change_coin));
  }

  @Test
  public void cashOutValidation() {
    verified("13800000080", 1000);
    CashOutActivity a = Robolectric.buildActivity(CashOutActivity.class).setup().get();
    // The rows follow the order in which the form checks its fields, each filling every earlier
    // field so that only the next check fails.
    String[][] cases = {
        // amount, type, account, name, phone, code -> toast
        {"", "bank", "", "", "", "", "请输入提现金额"},
        {"0", "bank", "", "", "", "", "提现金额需大于0"},
        {"1", "alipay", "", "", "", "", a.getString(R.string.please_enter_alipay_account)},
        {"1", "alipay", "abc", "", "", "", a.getString(R.string.please_enter_real_name)},
        {"1", "alipay", "abc", "张三", "", "", "支付宝账号格式错误（手机号/邮箱）"},
        {"1", "wechat", "", "", "", "", a.getString(R.string.please_enter_wechat_account)},
        {"1", "wechat", "wx_id", "", "", "", a.getString(R.string.please_enter_real_name)},
        {"1", "wechat", "wx_id", "张三", "", "", "微信账号格式错误（手机号）"},
        {"1", "bank", "62220212345678901234", "", "", "", "请输入16-19位银行卡号"},
        {"1", "bank", "622202123456789", "", "", "", "请输入16-19位银行卡号"},
        {"1", "bank", "6222021234567890", "", "", "", "请输入持卡人姓名"},
        {"1", "bank", "6222021234567890", "张三", "12345", "", "请输入正确的手机号"},
        {"1", "alipay", "a@b.cn", "张三", "13800000080", "", a.getString(R.string.please_enter_code)},
    };
    for (String[] c : cases) {
      // The method is chosen first so that the account and name go into that method's own fields.
      a.findViewById(c[1].equals("alipay") ? R.id.rb_alipay : c[1].equals("wechat") ? R.id.rb_wechat : R.id.rb_bank_card)
          .performClick();
      type(a, R.id.et_withdraw_amount, c[0]);
      int account = c[1].equals("alipay") ? R.id.et_alipay_account : c[1].equals("wechat") ? R.id.et_wechat_account : R.id.et_bank_card_num;
      type(a, account, c[2]);
      type(a, c[1].equals("alipay") ? R.id.et_alipay_name : c[1].equals("wechat") ? R.id.et_wechat_name : R.id.et_card_holder, c[3]);
      type(a, R.id.et_bank_phone, c[4]);
      type(a, R.id.et_code, c[5]);
      click(a, R.id.btn_confirm_withdraw);
      await(() -> c[6].equals(toast()));
    }
    // The last bank number is still in its field, shown in groups of four.
    assertEquals("6222 0212 3456 7890", text(a, R.id.et_bank_card_num));
    // A ten-digit reserved phone is rejected as soon as a code is requested.
    type(a, R.id.et_bank_phone, "1380000008");
    click(a, R.id.tv_get_code);
    await(() -> "请输入正确的银行预留手机号".equals(toast()));
  }
}
