/*
 * Shows a consent dialog built in onCreate. Accepting records a preference flag, dismisses the
 * dialog and calls the activity's startPageInit, while declining ends the whole process.
 * showCancel is read only when onCreate runs, so it must be set before the dialog is first shown.
 */
package com.ellafen.app.client;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ellafen.app.MainActivity;
import com.ellafen.app.R;

public class AgreementDialog extends Dialog {
    MainActivity activity;
    /**
     * Read once in onCreate, so changing it after the dialog has been created neither hides nor
     * shows the decline button.
     */
    boolean showCancel = true;

    public AgreementDialog(MainActivity activity) {
        super(activity);
        this.activity = activity;
        // Touches outside the dialog do not dismiss it, so the choice has to come through the
        // buttons.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform rejects window feature requests
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.layout_agreement_dialog);
        final Button btnCancel = findViewById(R.id.btn_cancel);
        final Button btnOk = findViewById(R.id.btn_ok);
        final View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_ok) {
                    onOk(v);
                } else if (v.getId() == R.id.btn_cancel) {
                    onCancel(v);
                }
            }
        };
        TextView title = findViewById(R.id.title);
        TextView msg = findViewById(R.id.alert_message);

        btnOk.setText("同意并接受");
        btnCancel.setText("暂不同意");
        btnCancel.setOnClickListener(onClick);
        btnOk.setOnClickListener(onClick);
        title.setText("用户协议和隐私政策");
        SpannableString message = new SpannableString("请你务必审慎阅读、充分理解\"用户协议\"和\"隐私政策\"各条款，包括但不限于:为了更好的向你提供服务,我们需要收集你的设备标识、操作日志等信息用于分析、优化应用性能。你可阅读《用户协议》和《隐私政策》了解详细信息。如果你同意，请点击下面按钮开始接受我们的服务。");
        // The start and end values are UTF-16 character offsets into the message, with an
        // exclusive end. Any change to the wording shifts which characters become links, so both
        // pairs must be recounted.
        message.setSpan(new MyURLSpan("https://game.example/static/agreement/user.html",
                        activity.getResources().getColor(R.color.input_focus_color)),
                85, 91,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setSpan(new MyURLSpan("https://game.example/static/agreement/privacy.html",
                        activity.getResources().getColor(R.color.input_focus_color)),
                92, 98,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msg.setText(message);
        msg.setMovementMethod(LinkMovementMethod.getInstance());     //此处必须设置 使超链接生效
        if (showCancel) {
            btnCancel.setVisibility(View.VISIBLE);
        } else {
            btnCancel.setVisibility(View.GONE);
        }
    }

    public void onOk(View v) {

        // Writes firstRun as false with a synchronous commit before the dialog is dismissed and
        // page init starts; the boolean result of commit is not checked.
        SharedPreferences sp = activity.getSharedPreferences("share", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("firstRun", false);
        editor.commit();
        dismiss();
        activity.startPageInit();
    }

    public void onCancel(View v) {
        // Declining ends the process with status 0, so the firstRun flag is never written on this
        // path.
        System.exit(0);
    }

    interface CallBack {
        void confirm(Bundle bundle);

        void cancel(Bundle bundle);
    }
}
