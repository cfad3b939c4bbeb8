/*
 * Static helpers that build an AlertDialog, show it right away and return it so the caller can
 * dismiss it later. Optional parts are skipped when a resource id is 0 or a CharSequence is null.
 * Every helper except the two progress dialogs calls setCancelable(true) on the shown dialog. In
 * those helpers this overrides any setCancelable(false) given to the builder, so the dialog ends
 * up cancelable with the back key. Button listeners are passed straight to the builder.
 */
package com.elmetia.kab.ui.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elmetia.kab.R;

public class DialogUtil {

    /**
     * A shared listener that only closes the dialog it is attached to, usable for any button.
     */
    public static OnClickListener defaultDismissListener = new OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Closes the dialog and then ends the app's own process by its pid; killProcess stops the
     * process at once, so no later code or lifecycle callback runs.
     */
    public static OnClickListener DismissAndExitListener = new OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

    // 显示一个带取消按钮的圆形进度条
    public static Dialog showIndeterminateProgressDialog(Context context,
                                                         int title_res_id, int desc_res_id,
                                                         OnClickListener listener) {
        // Inflates the circular progress layout with no parent, because the dialog hosts it; its
        // text1 view shows the description.
        LayoutInflater factory = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.dialog_progress_circular, null);
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        // setCancelable(false) is never reset here, so the back key does nothing and only the
        // cancel button closes the dialog, after calling listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, listener)
                .setCancelable(false);

        // Android never uses 0 as a resource id, so 0 here means leave the title or description
        // out.
        if (title_res_id != 0)
            builder.setTitle(title_res_id);
        if (desc_res_id != 0)
            tv.setText(desc_res_id);

        // builder.show() creates the dialog, shows it and returns it in one step.
        return builder.show();
    }

    // 显示一个圆形进度条
    public static Dialog showIndeterminateProgressDialog(Context context,
                                                         int title_res_id, int desc_res_id) {
        // Same layout as above but with no button; the builder stays cancelable by default, so the
        // back key is the way to close it.
        LayoutInflater factory = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.dialog_progress_circular, null);
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(view);

        if (title_res_id != 0)
            builder.setTitle(title_res_id);
        if (desc_res_id != 0)
            tv.setText(desc_res_id);

        return builder.show();
    }

    /**
     * 显示一个含有图标、标题和一个自定义视图的dialog
     */
    public static Dialog show1BtnDialogWithIconTitleView(Context context,
                                                         int iconResId, CharSequence title, View view,
                                                         OnClickListener listener) {
        // One negative button with the platform cancel label; the title and view are optional.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setNegativeButton(android.R.string.cancel, listener)
                .setCancelable(false);
        if (iconResId != 0)
            builder.setIcon(iconResId);
        if (title != null)
            builder.setTitle(title);
        if (view != null)
            builder.setView(view);
        AlertDialog dialog = builder.show();
        // 使得AlertDialog以外的点也能关闭Dialog
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * 显示一个含有标题和消息的dialog
     */
    public static Dialog show1BtnDialogWithIconTitleMsg(Context context,
                                                        int iconResId, CharSequence title,
                                                        CharSequence msg, OnClickListener listener) {
        // One positive button with the platform OK label; the icon, title and message are each
        // optional.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(false);

        if (iconResId != 0)
            builder.setIcon(iconResId);
        if (title != null)
            builder.setTitle(title);
        if (msg != null)
            builder.setMessage(msg);
        AlertDialog dialog = builder.show();
        // 使得AlertDialog以外的点也能关闭Dialog
        dialog.setCancelable(true);
        return dialog;
    }

    public static Dialog show2BtnDialogWithIconTitleMsg(Context context,
                                                        int iconResId, CharSequence title,
                                                        CharSequence msg, OnClickListener listener_ok,
                                                        OnClickListener listener_cancel) {
        // These buttons use the app's own ok and cancel strings, not android.R.string.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setPositiveButton(R.string.ok, listener_ok)
                .setNegativeButton(R.string.cancel, listener_cancel)
                .setCancelable(false);

        if (iconResId != 0)
            builder.setIcon(iconResId);
        if (title != null)
            builder.setTitle(title);
        if (msg != null)
            builder.setMessage(msg);
        AlertDialog dialog = builder.show();

        // 使得AlertDialog以外的点也能关闭Dialog
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Same buttons as the helper above, but shows only a message, with no icon or title.
     */
    public static Dialog show2BtnDialogWithMsg(Context context,
                                               CharSequence msg, OnClickListener listener_ok,
                                               OnClickListener listener_cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setPositiveButton(R.string.ok, listener_ok)
                .setNegativeButton(R.string.cancel, listener_cancel)
                .setCancelable(false);

        if (msg != null)
            builder.setMessage(msg);
        AlertDialog dialog = builder.show();

        // 使得AlertDialog以外的点也能关闭Dialog
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * 显示一个含有图标、标题、消息和一个自定义视图的dialog
     */
    public static Dialog show2BtnDialogWithIconTitleView(Context context,
                                                         int iconResId, CharSequence title, CharSequence msg,
                                                         View view, OnClickListener listener1,
                                                         OnClickListener listener2) {
        // The view is set even when null. A button is added only for a non-null listener, so with
        // both null the dialog has no buttons. setCancelable(false) is chained only in the
        // negative-button branch.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(view);
        if (iconResId != 0)
            builder.setIcon(iconResId);
        if (listener1 != null)
            builder.setPositiveButton(android.R.string.ok, listener1);
        if (listener2 != null)
            builder.setNegativeButton(android.R.string.cancel, listener2)
                    .setCancelable(false);
        if (title != null)
            builder.setTitle(title);
        if (msg != null)
            builder.setMessage(msg);
        AlertDialog dialog = builder.show();
        // 使得AlertDialog以外的点也能关闭Dialog
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * 显示一个含有标题和消息的dialog，而且确定和取消按钮的文字也可以自己定
     */
    public static Dialog show2SelfDefineBtnDialogWithIconTitleMsg(
            Context context, int iconResId, CharSequence title,
            CharSequence text, CharSequence positiveText,
            CharSequence negativeText, OnClickListener listener_posi,
            OnClickListener listener_nega) {
        // Button labels come from the caller, and the builder is not made non-cancelable.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setPositiveButton(positiveText, listener_posi)
                .setNegativeButton(negativeText, listener_nega);
        if (iconResId != 0)
            builder.setIcon(iconResId);
        if (title != null)
            builder.setTitle(title);
        if (text != null)
            builder.setMessage(text);
        AlertDialog dialog = builder.show();
        // 使得AlertDialog以外的点也能关闭Dialog
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * 显示一个含有列表的对话框，列表的内容通过arrayId得到。
     */
    public static Dialog showListDialogWithArrayitems(Context context,
                                                      int arrayId, OnClickListener listener) {
        // The listener's which argument is the index of the tapped entry in the array resource,
        // and tapping an entry also closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(context).setItems(
                arrayId, listener).show();
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * 显示一个含有列表的对话框，列表的内容通过一个字符集合传递。
     */
    public static Dialog showListDialogWithStringitemsAndTitle(Context context,
                                                               int titleId, CharSequence[] items, OnClickListener listener) {
        // titleId goes straight to setTitle with no 0 check, so it must name a real string
        // resource.
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(titleId).setItems(
                items, listener).show();
        dialog.setCancelable(true);
        return dialog;
    }
}
