/*
 * Collects profile fields (avatar, nickname, birthday, gender, signature and, in first-time setup,
 * an invite code) and hands them to SetUserTagActivity without submitting the profile itself. The
 * IS_EDIT extra picks the mode. In edit mode, initData fills the form from LoginManager's stored
 * user and hides the invite code; otherwise only nickname and avatar are prefilled and the invite
 * code is shown. The avatar is picked from the gallery and uploaded with UploadFileUtils, and the
 * returned URL becomes headUrl. Birthdays come from a date picker that rejects ages under 18. A
 * SetUserInfoEvent on EventBus closes the page.
 */
package com.sellevik.social.login;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.entity.event.SetUserInfoEvent;
import com.sellevik.social.entity.resp.MyUserInfo;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.ToastUtils;
import com.sellevik.social.utils.UploadFileUtils;
import com.sellevik.social.utils.Uri2PathUtil;
import com.sellevik.social.view.ClearEditText;

import java.util.Calendar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设置个人信息界面
 */
public class SetUserInfoActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = SetUserInfoActivity.class.getName();
    public static final String IS_EDIT = "edit";
    /**
     * Request code that onActivityResult matches to recognise the gallery pick.
     */
    private static final int REQUEST_ALBUM = 101;
    private View layoutHeader;
    private ImageView ivHeader;
    private ClearEditText etNickname;
    private ClearEditText etSignature;
    private TextView tvBirthday;
    private ImageView ivCalendar;
    private TextView tvMale;
    private TextView tvFemale;
    private TextView tvNext;

    /**
     * Avatar URL, either stored or newly uploaded. doNext will not continue while it is empty, and
     * setSex swaps in a gender default picture only while it is empty.
     */
    private String headUrl;
    /**
     * Text in year-month-day form with dashes, set from the stored profile or the date picker;
     * doNext requires it.
     */
    private String birthday;

    private Calendar calendar;
    /**
     * Initial date for the picker; month is zero-based as in Calendar, so March is 2.
     */
    private int year, month, day;

    private boolean isEdit;
    private TextView tvTitle;
    private ClearEditText etInviteCode;
    private TextView tvInviteCode;

    /**
     *1男0女
     */
    private int sex = 1;

    @Override
    protected int getLayoutResId() {

        return R.layout.activity_set_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .transparentStatusBar()  //透明状态栏，不写默认透明色
                .fitsSystemWindows(true)
                .statusBarDarkFont(true)
                .init();
        // Paired with unRegisterEventBus in onDestroy.
        registerEventBus();
    }

    /**
     * Main-thread handler: a SetUserInfoEvent finishes this page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SetUserInfoEvent event) {
        finish();
    }

    public static void start(Activity activity, boolean isEdit) {
        Intent intent = new Intent(activity, SetUserInfoActivity.class);
        intent.putExtra(IS_EDIT, isEdit);
        ActionUtils.startActivity(activity, intent);
    }

    @Override
    protected void initView() {
        tvTitle = findViewById(R.id.tv_title);
        layoutHeader = findViewById(R.id.layout_header);
        layoutHeader.setOnClickListener(this);
        ivHeader = findViewById(R.id.iv_header);
        etNickname = findViewById(R.id.et_nickname);
        etSignature = findViewById(R.id.et_signature);
        etInviteCode = findViewById(R.id.et_invite_code);
        tvInviteCode = findViewById(R.id.tv_invite_code);
        tvBirthday = findViewById(R.id.tv_birthday);
        ivCalendar = findViewById(R.id.iv_calendar);
        ivCalendar.setOnClickListener(this);
        tvMale = findViewById(R.id.tv_male);
        tvMale.setOnClickListener(this);
        tvFemale = findViewById(R.id.tv_female);
        tvFemale.setOnClickListener(this);
        tvNext = findViewById(R.id.tv_next);
        tvNext.setOnClickListener(this);
        // Sets the picker's default date to today; in edit mode a stored birthday replaces it.
        initCalendar();
    }

    private void initCalendar() {
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    protected void initData() {
        isEdit = getIntent().getBooleanExtra(IS_EDIT, false);
        MyUserInfo userInfo = LoginManager.getUserInfo();
        // Edit mode needs a stored user; with isEdit set but no user, the else branch runs and the
        // page looks like first-time setup.
        if (userInfo != null && isEdit) {
            tvTitle.setText(R.string.edit_info);
            headUrl = userInfo.headImg;
            setHead();
            sex = userInfo.sex;
            setSex();
            etNickname.setText(userInfo.nickName);
            if (!TextUtils.isEmpty(userInfo.birthday)) {
                birthday = userInfo.birthday;
                tvBirthday.setText(birthday);
                // Splits on dashes, so "1995-03-07" gives year 1995, month 2 after the minus one,
                // and day 7 for the picker.
                String[] dateParts = birthday.split("-");
                year = Integer.parseInt(dateParts[0]);
                // 日期选择器的月份从0开始
                month = Integer.parseInt(dateParts[1]) - 1;
                day = Integer.parseInt(dateParts[2]);
            }
            if (!TextUtils.isEmpty(userInfo.selfIntroduce)) {
                etSignature.setText(userInfo.selfIntroduce);
            }
            // The invite code is asked for only in first-time setup; edit mode hides both its
            // label and its field.
            etInviteCode.setVisibility(View.GONE);
            tvInviteCode.setVisibility(View.GONE);
        } else {
            // When a user is stored, nickname and avatar are prefilled, but gender and birthday
            // are not.
            if (userInfo != null) {
                etNickname.setText(userInfo.nickName);
                headUrl = userInfo.headImg;
                setHead();
            }
            tvTitle.setText(R.string.set_info);
            etInviteCode.setVisibility(View.VISIBLE);
            tvInviteCode.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_header:
                // Opens an image picker; the chosen image comes back in onActivityResult under
                // REQUEST_ALBUM.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");//相片类型
                startActivityForResult(intent, REQUEST_ALBUM);
                break;
            case R.id.iv_calendar:
                showDatePicker();
                break;
            /**
             * 男
             */
            case R.id.tv_male:
                sex = 1;
                setSex();
                break;
            /**
             * 女
             */
            case R.id.tv_female:
                sex = 0;
                setSex();
                break;
            case R.id.tv_next:
                doNext();
                break;
        }
    }

    /**
     * Highlights the chosen gender with the selected background and purple text and resets the
     * other one to grey. The placeholder picture follows gender only while headUrl is empty, so an
     * avatar that was loaded is not replaced.
     */
    private void setSex() {
        if (sex == 1) {
            tvMale.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_gender_selected));
            tvMale.setTextColor(ContextCompat.getColor(this, R.color.color_6045FF));
            tvFemale.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_set_info));
            tvFemale.setTextColor(ContextCompat.getColor(this, R.color.color_95989F));
            if (TextUtils.isEmpty(headUrl)) {
                ivHeader.setImageResource(R.mipmap.ic_header_default);
            }
        } else {
            tvMale.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_set_info));
            tvMale.setTextColor(ContextCompat.getColor(this, R.color.color_95989F));
            tvFemale.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_gender_selected));
            tvFemale.setTextColor(ContextCompat.getColor(this, R.color.color_6045FF));
            if (TextUtils.isEmpty(headUrl)) {
                ivHeader.setImageResource(R.mipmap.ic_header_default_female);
            }
        }
    }

    private void setHead() {
        // Loads headUrl as a circle; if loading fails, the male default picture appears whatever
        // the gender.
        Glide.with(this).load(headUrl).circleCrop().error(R.mipmap.ic_header_default).into(ivHeader);
    }

    /**
     * Checks avatar, then nickname, then birthday, and stops at the first one missing; signature
     * and invite code may be empty.
     */
    private void doNext() {
        if (TextUtils.isEmpty(headUrl)) {
            ToastUtils.showShort(this, R.string.please_upload);
            return;
        }
        String nickname = etNickname.getText().toString();
        if (TextUtils.isEmpty(nickname)) {
            ToastUtils.showShort(this, R.string.please_enter_nickname);
            return;
        }
        if (TextUtils.isEmpty(birthday)) {
            ToastUtils.showShort(this, R.string.please_select_birth);
            return;
        }
        String  selfIntroduce=etSignature.getText().toString();
        String inviteCode = etInviteCode.getText().toString();
        // Everything goes to the next step; this activity is not finished here.
        SetUserTagActivity.start(this, isEdit, headUrl, nickname, birthday, sex,selfIntroduce, inviteCode);
    }

    /**
     * 日期选择器
     */
    private void showDatePicker() {
        // The lambda parameters shadow the fields, so year, month and dayOfMonth are the picked
        // date, while this.year and the others hold the stored one.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            Calendar nowCal = Calendar.getInstance();
            // Age in full years: both months are zero-based, so they compare directly. A pick 18
            // years back but one month later in the year than today gives 18 - 1 = 17, which is
            // rejected.
            int age = nowCal.get(Calendar.YEAR) - year;
            int nowMonth = nowCal.get(Calendar.MONTH);
            int nowDay = nowCal.get(Calendar.DAY_OF_MONTH);
            // 今年生日未到，周岁减一
            if (nowMonth < month || (nowMonth == month && nowDay < dayOfMonth)) {
                age--;
            }
            // A rejected pick leaves birthday, the text and the picker defaults unchanged.
            if (age < 18) {
                ToastUtils.showShort(this, "本应用仅限 18 周岁及以上用户使用，感谢理解～");
                return;
            }
            this.year = year;
            this.month = month;
            this.day = dayOfMonth;
            // Month goes back to one-based with zero padding, so month 0 and day 5 become
            // "-01-05", the same form that initData splits.
            birthday = String.format("%d-%02d-%02d", year, month + 1, dayOfMonth);
            tvBirthday.setText(birthday);
        }, year, month, day);
        // Limits picks to the range from January 1, 1900 up to now; the callback then enforces the
        // age of 18.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        Calendar c = Calendar.getInstance();
        c.set(1900, Calendar.JANUARY, 1);
        datePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis());
        datePickerDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result changes nothing.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_ALBUM) {
                Uri uri = data.getData();
                // Turns the content URI into a file path for the upload.
                String picPath = Uri2PathUtil.getFilePathFromUri(this, uri);
                UploadFileUtils.uploadSingleFile(this, picPath, new UploadFileUtils.UploadCallback() {
                    @Override
                    public void onSuccess(String url) {
                        // headUrl and the image are set on the UI thread, because setHead updates
                        // a view.
                        runOnUiThread(() -> {
                            headUrl = url;
                            setHead();
                        });
                    }

                    @Override
                    public void onFailure(String msg) {

                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches registerEventBus in onCreate.
        unRegisterEventBus();
    }
}
