/*
 * Shows a password prompt built from the dialog_enter_password layout and returns the dialog
 * already on screen. Pressing OK with an empty field opens a fresh prompt with the same title and
 * callbacks, so okAction_ only ever receives a non-empty password. Cancel runs the optional cancel
 * callback.
 */
package ru.cylevel.cx.android.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import ru.cylevel.cx.taxi.driver.R;
import ru.cylevel.cx.utils.Action0;
import ru.cylevel.cx.utils.Action1;

public class CxPasswordDialog {

    /**
     * okAction_ is called without a null check and must be given; cancelAction_ may be null. A
     * null title_ selects the default caption resource.
     */
    public static AlertDialog enterPassword(final Context context_, final String title_, final Action1<String> okAction_, final Action0 cancelAction_) {
        final View view = LayoutInflater.from(context_).inflate(R.layout.dialog_enter_password, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context_);
        builder.setView(view);
        if(title_ == null)
            builder.setIcon(R.drawable.art_100_pen).setTitle(R.string.caption_enter_password);
        else
            builder.setIcon(R.drawable.art_100_pen).setTitle(title_);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog_, int which_) {
                EditText txtPassword = (EditText)view.findViewById(R.id.text_password);
                String password = txtPassword.getText().toString();
                if(password == null || password.length() == 0) {
                    // The reopened prompt is a new dialog and is not returned to the original
                    // caller.
                    enterPassword(context_, title_, okAction_, cancelAction_);
                } else {
                    okAction_.perform(password);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog_, int whichButton_) {
                if(cancelAction_ != null) cancelAction_.perform();
            }
        });

        return builder.show();
    }
}
