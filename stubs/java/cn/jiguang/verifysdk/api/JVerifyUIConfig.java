// Stand-in for the JVerification SDK's auth page UI config. The page is not drawn, so every
// setting is accepted and ignored.
package cn.jiguang.verifysdk.api;

import android.view.View;

import java.util.List;

public class JVerifyUIConfig {

    public static class Builder {

        /**
         * The view and callback are dropped, so in this stub no custom view appears and onClicked
         * never runs, unlike the JVerification SDK, which adds the view to its auth page and calls
         * back on clicks.
         */
        public Builder addCustomView(View view, boolean finishFlag, JVerifyUIClickCallback callback) {
            return this;
        }

        /**
         * Likewise the view for the privacy check dialog is dropped here and its callback never
         * fires.
         */
        public Builder addCustomViewToCheckDialog(View view, JVerifyUIClickCallback callback) {
            return this;
        }

        public JVerifyUIConfig build() {
            return new JVerifyUIConfig();
        }

        public Builder setAuthBGImgPath(String v) { return this; }
        public Builder setNavHidden(boolean v) { return this; }
        public Builder setNavText(String v) { return this; }
        public Builder setNavReturnBtnHidden(boolean v) { return this; }
        public Builder setNeedCloseAnim(boolean v) { return this; }
        public Builder setNeedStartAnim(boolean v) { return this; }
        public Builder setNavReturnBtnWidth(int v) { return this; }
        public Builder setNavReturnBtnHeight(int v) { return this; }
        public Builder setNavReturnImgPath(String v) { return this; }
        public Builder setNumberColor(int v) { return this; }
        public Builder setNumberSize(int v) { return this; }
        public Builder setLogoWidth(int v) { return this; }
        public Builder setLogoHeight(int v) { return this; }
        public Builder setLogoImgPath(String v) { return this; }
        public Builder setLogoHidden(boolean v) { return this; }
        public Builder setLogBtnText(String v) { return this; }
        public Builder setLogBtnTextColor(int v) { return this; }
        public Builder setLogBtnImgPath(String v) { return this; }
        public Builder setLogBtnHeight(int v) { return this; }
        public Builder setPrivacyNameAndUrlBeanList(List<PrivacyBean> list) { return this; }
        public Builder setPrivacyMarginL(int v) { return this; }
        public Builder setPrivacyMarginR(int v) { return this; }
        public Builder setPrivacyMarginB(int v) { return this; }
        public Builder setPrivacyWithBookTitleMark(boolean v) { return this; }
        public Builder setPrivacyUnderlineText(boolean v) { return this; }
        public Builder setPrivacyText(String start, String end) { return this; }
        public Builder setPrivacyTextSize(int v) { return this; }
        public Builder setAppPrivacyColor(int baseColor, int clauseColor) { return this; }
        public Builder setUncheckedImgPath(String v) { return this; }
        public Builder setCheckedImgPath(String v) { return this; }
        public Builder setPrivacyCheckboxSize(int v) { return this; }
        public Builder setSloganTextColor(int v) { return this; }
        public Builder setLogoOffsetY(int v) { return this; }
        public Builder setNumFieldOffsetY(int v) { return this; }
        public Builder setSloganOffsetY(int v) { return this; }
        public Builder setLogBtnOffsetY(int v) { return this; }
        public Builder setPrivacyStatusBarColorWithNav(boolean v) { return this; }
        public Builder setPrivacyStatusBarTransparent(boolean v) { return this; }
        public Builder setPrivacyState(boolean v) { return this; }
        public Builder setNavTransparent(boolean v) { return this; }
        public Builder setStatusBarHidden(boolean v) { return this; }
        public Builder setVirtualButtonHidden(boolean v) { return this; }
        public Builder setStatusBarTransparent(boolean v) { return this; }
        public Builder setVirtualButtonTransparent(boolean v) { return this; }
        public Builder setPrivacyVirtualButtonTransparent(boolean v) { return this; }
        public Builder setPrivacyVirtualButtonColor(int v) { return this; }
        public Builder setStatusBarDarkMode(boolean v) { return this; }
        public Builder setNavBarDarkMode(boolean v) { return this; }
        public Builder setPrivacyTextCenterGravity(boolean v) { return this; }
        public Builder enablePrivacyCheckDialog(boolean v) { return this; }
        public Builder setPrivacyCheckDialogBackgroundImgPath(String v) { return this; }
        public Builder setPrivacyCheckDialogTitleText(String v) { return this; }
        public Builder setPrivacyCheckDialogTitleTextBold(boolean v) { return this; }
        public Builder setPrivacyCheckDialogTitleTextSize(int v) { return this; }
        public Builder setPrivacyCheckDialogTitleTextColor(int v) { return this; }
        public Builder setPrivacyCheckDialogContentTextGravity(int v) { return this; }
        public Builder setPrivacyCheckDialogContentTextSize(int v) { return this; }
        public Builder setPrivacyCheckDialogContentTextPaddingL(int v) { return this; }
        public Builder setPrivacyCheckDialogContentTextPaddingT(int v) { return this; }
        public Builder setPrivacyCheckDialogContentTextPaddingR(int v) { return this; }
        public Builder setPrivacyCheckDialogContentTextPaddingB(int v) { return this; }
        public Builder setPrivacyCheckDialogLogBtnMarginT(int v) { return this; }
        public Builder setPrivacyCheckDialogLogBtnMarginB(int v) { return this; }
        public Builder setPrivacyCheckDialogLogBtnText(String v) { return this; }
        public Builder setPrivacyCheckDialogLogBtnImgPath(String v) { return this; }
        public Builder setPrivacyCheckDialogLogBtnMarginL(int v) { return this; }
        public Builder setPrivacyCheckDialoglogBtnTextColor(int v) { return this; }
        public Builder setPrivacyCheckDialogLogBtnWidth(int v) { return this; }
        public Builder setPrivacyCheckDialogLogBtnHeight(int v) { return this; }
        public Builder setPrivacyCheckDialogBackgroundColor(int v) { return this; }
        public Builder setAppLanguageType(int v) { return this; }
    }
}
