/*
 * Loading dialog that inflates R.layout.dialog in onCreate and lets callers change the text of its
 * loading_text view through setLoadText.
 */
package com.cylefen.meiti.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.cylefen.meiti.R;
import com.cylefen.meiti.dialog.base.BaseDialog;

/**
 * 加载页
 */
public class LoadDialog extends BaseDialog{

    TextView loadText;

    public LoadDialog(Context context) {
        super(context,false);
    }

    public LoadDialog(Context context,int theme) {
        super(context,theme,false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);

        loadText = (TextView) findViewById(R.id.loading_text);
        setCancelable(true); // 允许返回键取消
    }

    /**
     * 设置加载提示文字
     *
     * @param content
     */
    public void setLoadText(String content){
        // loadText is bound only in onCreate, so text passed before the dialog is first created is
        // dropped and is not kept for later.
        if(loadText != null)  loadText.setText(content);
    }
}
