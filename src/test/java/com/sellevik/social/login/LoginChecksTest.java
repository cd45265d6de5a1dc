/*
 * Each test opens a screen, types into its fields, taps, and compares the latest toast with a
 * string resource. The SMS test also asks the server whether a code was ever issued for the
 * refused number.
 */
package com.sellevik.social.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sellevik.social.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks the login form makes before it calls the server, and the server's refusal of a wrong code. */
@RunWith(RobolectricTestRunner.class)
public class LoginChecksTest extends AccountTest {

  @Test
  public void smsFormChecksPhoneAndCode() {
    LoginActivity login = open(LoginActivity.class);
    click(login, R.id.tv_agree);
    // Ten digits starting with 2: the form refuses it, so no code request reaches the server.
    type(login, R.id.et_user_account, "2380000000");
    click(login, R.id.tv_get_code);
    assertEquals(text(R.string.enter_phone_error), toast());
    assertNull(server.lastSmsCode("2380000000"));

    type(login, R.id.et_user_account, "13800000040");
    // A valid number but no code: login is refused with enter_code_hint.
    click(login, R.id.tv_login);
    assertEquals(text(R.string.enter_code_hint), toast());

    click(login, R.id.tv_get_code);
    await(() -> server.lastSmsCode("13800000040") != null);
    // Chooses a code that cannot match the one sent: 000000, or 000001 if 000000 was the code
    // sent.
    String wrong = server.lastSmsCode("13800000040").equals("000000") ? "000001" : "000000";
    type(login, R.id.et_code, wrong);
    click(login, R.id.tv_login);
    await(() -> "验证码错误".equals(toast()));
  }

  @Test
  public void passwordFormRejectsShortPassword() {
    LoginActivity login = open(LoginActivity.class);
    click(login, R.id.tv_chang_login_type);
    type(login, R.id.et_user_account, "13800000041");
    // Five characters is too short for the password form.
    type(login, R.id.et_password, "abc12");
    click(login, R.id.tv_login);
    assertEquals(text(R.string.enter_pass_error), toast());
  }

  @Test
  public void newPasswordNeedsLettersAndDigits() {
    SetPassActivity setPass = open(SetPassActivity.class);
    // Digits only and letters only are each refused with pass_rule.
    for (String pass : new String[] {"123456", "abcdef"}) {
      type(setPass, R.id.et_password, pass);
      click(setPass, R.id.tv_next);
      assertEquals(text(R.string.pass_rule), toast());
    }
  }
}
