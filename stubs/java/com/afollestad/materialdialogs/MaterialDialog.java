/*
 * Stand-in for material-dialogs' MaterialDialog (com.afollestad:material-dialogs; the served 0.9.6.0
 * needs appcompat-v7 and recyclerview-v7, which no reachable registry serves).
 * Here Builder.build() makes a real android.app.AlertDialog: title, icon, content, positive and
 * negative buttons with their callbacks, a list of items with its item callback (and the items'
 * gravity), an input field (hint, prefill, input type, length range, empty allowed or not) with
 * its callback, or a custom view inflated from a layout (optionally inside a ScrollView).
 * As in the library: the input callback runs when the positive button is clicked (after
 * onPositive), the positive button is disabled while the input is empty (unless allowed) or out of
 * its range, an input dialog without positiveText gets an "OK" button, and a click on a button
 * or an item dismisses the dialog. Only the members the app calls are here.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

public class MaterialDialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    private final Builder builder;
    private final AlertDialog dialog;
    private View customView;
    private EditText input;

    private MaterialDialog(final Builder builder) {
        this.builder = builder;
        final Context context = builder.context;
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        if (builder.title != null) {
            b.setTitle(builder.title);
        }
        if (builder.iconRes != 0) {
            b.setIcon(builder.iconRes);
        }
        if (builder.content != null) {
            b.setMessage(builder.content);
        }
        if (builder.items != null) {
            b.setAdapter(new ItemsAdapter(context, builder.items, builder.itemsGravity),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            if (builder.listCallback != null) {
                                ListView list = dialog.getListView();
                                View itemView = list == null ? null
                                        : list.getChildAt(which - list.getFirstVisiblePosition());
                                builder.listCallback.onSelection(MaterialDialog.this, itemView, which,
                                        builder.items[which]);
                            }
                        }
                    });
        }
        if (builder.inputCallback != null) {
            input = new EditText(context);
            input.setHint(builder.inputHint);
            if (builder.inputPrefill != null) {
                input.setText(builder.inputPrefill);
            }
            if (builder.inputType != -1) {
                input.setInputType(builder.inputType);
            }
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updatePositiveButton();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            b.setView(input);
            if (builder.positiveText == null) {
                builder.positiveText = context.getText(android.R.string.ok);
            }
        } else if (builder.customViewRes != 0) {
            customView = LayoutInflater.from(context).inflate(builder.customViewRes, null);
            if (builder.wrapInScrollView) {
                ScrollView scrollView = new ScrollView(context);
                scrollView.addView(customView);
                b.setView(scrollView);
            } else {
                b.setView(customView);
            }
        }
        if (builder.positiveText != null) {
            b.setPositiveButton(builder.positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (builder.onPositiveCallback != null) {
                        builder.onPositiveCallback.onClick(MaterialDialog.this, DialogAction.POSITIVE);
                    }
                    if (builder.inputCallback != null && input != null) {
                        builder.inputCallback.onInput(MaterialDialog.this, input.getText());
                    }
                }
            });
        }
        if (builder.negativeText != null) {
            b.setNegativeButton(builder.negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (builder.onNegativeCallback != null) {
                        builder.onNegativeCallback.onClick(MaterialDialog.this, DialogAction.NEGATIVE);
                    }
                }
            });
        }
        dialog = b.create();
    }

    public View getCustomView() {
        return customView;
    }

    public EditText getInputEditText() {
        return input;
    }

    /** The dialog's button for the action; null until the dialog has been shown. */
    public Button getActionButton(DialogAction which) {
        switch (which) {
            case POSITIVE:
                return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            case NEGATIVE:
                return dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            default:
                return dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        }
    }

    public void show() {
        dialog.show();
        updatePositiveButton();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void cancel() {
        dialog.cancel();
    }

    private void updatePositiveButton() {
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (input == null || positive == null) {
            return;
        }
        int length = input.getText().length();
        boolean enabled = builder.inputAllowEmpty || length > 0;
        if (builder.inputMaxLength > 0 && (length < builder.inputMinLength || length > builder.inputMaxLength)) {
            enabled = false;
        }
        positive.setEnabled(enabled);
    }

    private static class ItemsAdapter extends ArrayAdapter<CharSequence> {
        private final int gravity;

        ItemsAdapter(Context context, CharSequence[] items, GravityEnum itemsGravity) {
            super(context, android.R.layout.simple_list_item_1, android.R.id.text1, items);
            if (itemsGravity == GravityEnum.CENTER) {
                gravity = Gravity.CENTER;
            } else if (itemsGravity == GravityEnum.END) {
                gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            } else {
                gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView text = view.findViewById(android.R.id.text1);
            if (text != null) {
                text.setGravity(gravity);
            }
            return view;
        }
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private int iconRes;
        private CharSequence content;
        private CharSequence[] items;
        private GravityEnum itemsGravity = GravityEnum.START;
        private ListCallback listCallback;
        private int customViewRes;
        private boolean wrapInScrollView;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private SingleButtonCallback onPositiveCallback;
        private SingleButtonCallback onNegativeCallback;
        private int inputType = -1;
        private int inputMinLength;
        private int inputMaxLength = -1;
        private CharSequence inputHint;
        private CharSequence inputPrefill;
        private boolean inputAllowEmpty;
        private InputCallback inputCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder iconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder itemsGravity(GravityEnum gravity) {
            this.itemsGravity = gravity;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.listCallback = callback;
            return this;
        }

        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            this.customViewRes = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder positiveText(int textRes) {
            this.positiveText = context.getText(textRes);
            return this;
        }

        public Builder negativeText(int textRes) {
            this.negativeText = context.getText(textRes);
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositiveCallback = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegativeCallback = callback;
            return this;
        }

        public Builder inputType(int type) {
            this.inputType = type;
            return this;
        }

        public Builder inputRange(int minLength, int maxLength) {
            this.inputMinLength = minLength;
            this.inputMaxLength = maxLength;
            if (minLength > 0) {
                this.inputAllowEmpty = false;
            }
            return this;
        }

        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmptyInput,
                             InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputAllowEmpty = allowEmptyInput;
            this.inputCallback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
