/*
 * Builds a dialog from a shared frame layout and inflates the caller's layout into its content
 * area; the confirm button only dismisses, while cancel runs the optional callback first and then
 * dismisses.
 */
package com.caltania.contentdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pangyapp.R;

/** A dialog with a title, an icon, the given content layout and two buttons: confirm closes it, cancel runs the cancel callback and closes it. */
public class ContentDialog extends Dialog {
    private Runnable onCancelCallback;

    public ContentDialog(Context context, int layoutResId) {
        super(context);
        // Has to come before setContentView; it removes the platform title bar, and setTitle below
        // writes into the frame's own title view instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.content_dialog, null);
        // The caller's views are attached to the frame's content area, so findViewById on the
        // dialog finds them.
        inflater.inflate(layoutResId, (ViewGroup) view.findViewById(R.id.FLContent), true);
        view.findViewById(R.id.BTConfirm).setOnClickListener((v) -> dismiss());
        view.findViewById(R.id.BTCancel).setOnClickListener((v) -> {
            // When no callback is set, cancel just closes the dialog.
            if (onCancelCallback != null) onCancelCallback.run();
            dismiss();
        });
        setContentView(view);
    }

    @Override
    public void setTitle(int titleId) {
        ((TextView) findViewById(R.id.TVTitle)).setText(titleId);
    }

    public void setIcon(int iconResId) {
        ((ImageView) findViewById(R.id.IVIcon)).setImageResource(iconResId);
    }

    public void setOnCancelCallback(Runnable onCancelCallback) {
        this.onCancelCallback = onCancelCallback;
    }
}
