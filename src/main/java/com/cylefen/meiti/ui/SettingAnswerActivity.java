/*
 * Settings screen for answering questions. It loads each stored preference from App into its radio
 * buttons and toggles, then writes every user change back through App. Themes are stored as 0, 1
 * or 2, and text size as an index into SIZETEXT chosen from a dialog. Turning vibration on plays a
 * short test pattern through the Handler, which posts itself a delayed stop. The fullscreen toggle
 * also changes the window flags at once.
 */
package com.cylefen.meiti.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cylefen.meiti.App;
import com.cylefen.meiti.R;
import com.cylefen.meiti.ui.base.BaseActivity;

import java.text.MessageFormat;

/**
 * @Description: 答题设置页面
 */
public class SettingAnswerActivity extends BaseActivity {
    private RelativeLayout textSizeItem;
    /**
     * 字体大小文字
     */
    private TextView textsizeStr;

    private RadioButton themNormal;
    private RadioButton themGreen;
    private RadioButton themNight;

    private ToggleButton answer_vibration;
    private ToggleButton setting_auto_next;
    private ToggleButton tb3;
    private ToggleButton setting_light;
    private ToggleButton setting_fullscreen;

    //用于选择的字体大小
    public static final String[] SIZETEXT = {"小", "一般", "中", "大"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before any content is set, so this call comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_answer_activity);
        // initView looks up views by id, so it can only run after the layout has been inflated.
        initView();
        setHeadTitle("答题设置");
    }

    /**
     * Stays null until the first message with what 1, which is why the stop case checks it.
     */
    private Vibrator vibrator;

    /**
     * Runs on the thread that created the activity. Message 0 stops vibration and message 1 starts
     * the test pattern.
     */
    Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    if (vibrator != null) {
                        vibrator.cancel();
                    }
                    break;
                }
                case 1: {
                    vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                    // Values alternate off and on in milliseconds: wait 100, buzz 400, wait 100,
                    // buzz 400.
                    long[] pattern = {100, 400, 100, 400}; // 停止 开启 停止 开启
                    // A repeat index of 2 loops from the third value, so after the first 1000 ms
                    // pass the 100/400 cycle keeps repeating until it is cancelled.
                    vibrator.vibrate(pattern, 2); //从下标2处开始重复震动
                    cancelVibrator();
                }

            }
        }
    };

    /**
     * Posts message 0 so the repeating pattern stops about 2000 ms after it starts, without
     * blocking the UI thread.
     */
    public void cancelVibrator() {
        mHandle.sendEmptyMessageDelayed(0, 2000); // 2秒后关闭震动, 不阻塞主线程
    }

    private void initView() {
        answer_vibration = (ToggleButton) this.findViewById(R.id.setting_vibration);
        setting_auto_next = (ToggleButton) this.findViewById(R.id.setting_auto_next);
        tb3 = (ToggleButton) this.findViewById(R.id.tb3);
        setting_light = (ToggleButton) this.findViewById(R.id.setting_light);
        setting_fullscreen = (ToggleButton) this.findViewById(R.id.setting_fullscreen);
        textsizeStr = (TextView) this.findViewById(R.id.setting_sizetext_str);
        themNormal = (RadioButton) this.findViewById(R.id.setting_visible_normal);
        themGreen = (RadioButton) this.findViewById(R.id.setting_visible_green);
        themNight = (RadioButton) this.findViewById(R.id.setting_visible_night);
        // 设置字体大小
        textsizeStr.setText(MessageFormat.format(getString(R.string.setting_sizetext_current), SIZETEXT[App.getTextSizeMode(this)]));
        // Any value other than 0, 1 or 2 leaves no theme button checked.
        int them = App.getViewThem(this);
        // Checked states are restored before the listeners are attached, so restoring them writes
        // nothing back.
        if (them == 0) {
            themNormal.setChecked(true);
        } else if (them == 1) {
            themGreen.setChecked(true);
        } else if (them == 2) {
            themNight.setChecked(true);
        }
        // Events with isChecked false are ignored, so only the newly checked button stores its
        // theme value.
        themNormal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    App.setViewThem(SettingAnswerActivity.this, 0);
                }
            }
        });
        themGreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    App.setViewThem(SettingAnswerActivity.this, 1);
                }
            }
        });
        themNight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    App.setViewThem(SettingAnswerActivity.this, 2);
                }
            }
        });

        // These states are also restored before their listeners exist, so opening the screen
        // neither vibrates nor re-saves.
        answer_vibration.setChecked(App.isVibrate(this));
        setting_light.setChecked(App.getScreenLight(this));
        setting_fullscreen.setChecked(App.isFullscreen(this));
        answer_vibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the toggle plays the test vibration. Unchecking it stops any vibration
                // still running.
                mHandle.sendEmptyMessage(isChecked ? 1 : 0);
                App.setVibrate(SettingAnswerActivity.this, isChecked);
            }
        });

        setting_auto_next.setChecked(App.isAutoNext(this));
        setting_auto_next.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.setAutoNext(SettingAnswerActivity.this, isChecked);
            }
        });
        tb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        setting_light.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.setScreenLight(SettingAnswerActivity.this, isChecked);
            }
        });
        // Stores the choice and also applies it to this activity's window immediately.
        setting_fullscreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.setFullscreen(SettingAnswerActivity.this, isChecked);
                if (isChecked) {
                    setFullScreen();
                } else {
                    quitFullScreen();
                }
            }
        });
        textSizeItem = (RelativeLayout) this.findViewById(R.id.setting_sizetext);
        // Clicks on the text-size row are routed to onClick below.
        textSizeItem.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnIntent) {
    }


    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.setting_sizetext: {
                // The dialog lists its items in the same order as SIZETEXT, so the chosen position
                // maps straight to a mode; for example, picking the third item gives which 2.
                new MaterialDialog.Builder(this)
                        .title("字体设置")
                        .items(new String[]{"小", "一般", "中", "大"})
                        .itemsGravity(GravityEnum.CENTER)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                App.setTextSizeMode(SettingAnswerActivity.this, which);
                                // Rebuilds the label from the stored mode rather than from which,
                                // so the label shows what App holds; with which 2 it shows
                                // SIZETEXT[2].
                                textsizeStr.setText(MessageFormat.format(getString(R.string.setting_sizetext_current), SIZETEXT[App.getTextSizeMode(SettingAnswerActivity.this)]));

                            }
                        })
                        .show();
            }
            break;
        }
    }

    @Override
    protected int getBackBtnResId() {
        return R.drawable.back_btn;
    }

    /**
     * 设置全屏
     */
    private void setFullScreen() {
        // Passing FLAG_FULLSCREEN as both value and mask sets that one bit and leaves the other
        // flags unchanged.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 退出全屏
     */
    private void quitFullScreen() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Clears only the fullscreen bit and keeps the window's other flags.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        // Also clears the no-limits layout flag, so content is laid out within the system bars
        // again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

}
