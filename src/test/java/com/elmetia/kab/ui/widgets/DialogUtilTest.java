/*
 * Builds each kind of dialog DialogUtil makes in a bare activity and checks its cancelable flag,
 * texts and buttons. One recording listener is shared by all three dialogs, so the final list of
 * which values shows what clicks reached it and in what order.
 */
package com.elmetia.kab.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.elmetia.kab.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilTest {

    @Test
    public void dialogsShowTheirPartsAndReportClicks() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> clicks = new ArrayList<Integer>();
        // Collects the which value of every click the dialogs report, in order.
        DialogInterface.OnClickListener record = (d, which) -> clicks.add(which);

        // the progress dialog closes by its cancel button only
        Dialog progress = DialogUtil.showIndeterminateProgressDialog(a, 0, R.string.cancel, record);
        assertFalse(shadowOf(progress).isCancelable());
        // The text R.string.cancel appears in the dialog's android.R.id.text1 view.
        assertEquals(a.getText(R.string.cancel),
                ((TextView) progress.findViewById(android.R.id.text1)).getText());
        ((AlertDialog) progress).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper delivers the click before the next dialog is built.
        shadowOf(Looper.getMainLooper()).idle();

        // The two-button dialog gets the same recorder for its buttons and the default dismiss
        // listener.
        AlertDialog ask = (AlertDialog) DialogUtil.show2BtnDialogWithIconTitleMsg(a,
                android.R.drawable.ic_dialog_alert, "title", "msg", record, DialogUtil.defaultDismissListener);
        assertTrue(ask.isShowing());
        assertTrue(shadowOf(ask).isCancelable());
        assertEquals("msg", shadowOf(ask).getMessage());
        assertEquals(a.getText(R.string.ok), ask.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());

        AlertDialog list = (AlertDialog) DialogUtil.showListDialogWithStringitemsAndTitle(a,
                R.string.ok, new CharSequence[]{"x", "y"}, record);
        // Clicks the second item, which a list dialog reports with its index, 1, as which.
        shadowOf(list).clickOnItem(1);
        // Only one BUTTON_NEGATIVE is in the list, so only one of the two negative clicks reached
        // the recorder.
        assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE, 1), clicks);
    }
}
