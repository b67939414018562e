/*
 * Base dialog that, when created, applies its outside-touch cancel flag and centres its window at
 * sizes from mWidth and mHeight, which default to 75% of the screen size in App.dm and can be
 * overridden by subclasses. It also offers helpers to hide or show the soft keyboard.
 */
package com.cylefen.meiti.dialog.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.cylefen.meiti.App;
import com.cylefen.meiti.R;

/**
 * 居中显示、按屏幕比例设置大小的基础Dialog
 */
public class BaseDialog extends Dialog {

    /**
     * Read only in onCreate, so changing it after the dialog is created has no effect on
     * outside-touch cancelling.
     */
    protected boolean canceled = true;
    public static final int THEME_DIALOG_NOTITLE = R.style.themeDialogNoTitle;

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int mTheme) {
        super(context, mTheme);
    }

    public BaseDialog(Context context, int mTheme, boolean canceled) {
        super(context, mTheme);
        this.canceled = canceled;
    }

    public BaseDialog(Context context, boolean canceled) {
        super(context);
        this.canceled = canceled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(canceled); // 点击窗口外部是否可以取消
        setSize();
    }

    public void hideSoftKeyboard(){
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // No view may have focus, in which case there is no window token and nothing is hidden.
        View v = getCurrentFocus();
        if(v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
    public void showSoftKeyboard(View v){
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is requested only when the input method manager reports itself active;
        // otherwise the call does nothing.
        if(imm.isActive()) {
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * 弹出的Dialog设置该Dialog的大小
     */
    private void setSize() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams windowLp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        // A non-positive value from an override, for example 0, falls back to WRAP_CONTENT, so the
        // window fits its content.
        if(mWidth() > 0){
            windowLp.width = mWidth();
        }else{
            windowLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if(mHeight() > 0){
            windowLp.height = mHeight();
        }else{
            windowLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // The edited attributes only take effect once they are written back to the window.
        dialogWindow.setAttributes(windowLp);
    }

    protected int mWidth(){
        // Truncated by the cast; a 1080 px wide screen gives 810 px.
        return (int)(App.dm.widthPixels*0.75);
    };
    protected int mHeight(){
        // A 1920 px tall screen gives 1440 px.
        return (int)(App.dm.heightPixels*0.75);
    };

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
