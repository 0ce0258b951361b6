/*
 * Builds dialogs from the basic_dialog layout through a fluent Builder; the dialog's constructor
 * is private, so create is the only way to get one. create inflates the layout and fills in the
 * title and message. It swaps in a content view if one was given, wires both buttons and shows
 * divider lines to match the buttons shown, then gives the layout to a new dialog. Builder setters
 * only store values, so their order does not matter and the last call for a field wins.
 */
package cn.bratatro.common.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.drabevia.android.app.R;

/**
 * The app's dialog, laid out by basic_dialog: a title, a message or a content view of the caller's,
 * and up to two buttons. A button runs its listener, which dismisses the dialog when it wants to;
 * a button without a listener just dismisses it.
 */
public class BasicDialog extends Dialog {

    private BasicDialog(Context context) {
        super(context);
        // Drops the window's own title bar, since the layout has its own title view. This must
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View contentView;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            // Looks the text up at once, using the builder's context.
            return setTitle(context.getText(titleId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /** The view takes the message's place. */
        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public BasicDialog create() {
            // Every create makes a new dialog and a new layout from the builder's current values.
            final BasicDialog dialog = new BasicDialog(context);
            View layout = View.inflate(context, R.layout.basic_dialog, null);

            TextView titleTv = (TextView) layout.findViewById(R.id.title);
            titleTv.setText(title);
            // A null or empty title hides its view.
            titleTv.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

            TextView messageTv = (TextView) layout.findViewById(R.id.message);
            messageTv.setText(message);
            messageTv.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
            // The content view takes the message view's position and layout params. The message
            // view is removed, so a message set alongside it never shows.
            if (contentView != null) {
                ViewGroup parent = (ViewGroup) messageTv.getParent();
                int index = parent.indexOfChild(messageTv);
                parent.removeViewAt(index);
                parent.addView(contentView, index, messageTv.getLayoutParams());
            }

            boolean hasPositive = setUpButton(dialog, (Button) layout.findViewById(R.id.positiveButton),
                    positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            boolean hasNegative = setUpButton(dialog, (Button) layout.findViewById(R.id.negativeButton),
                    negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            // The line above the buttons shows if either button does; the line between them shows
            // only when both do.
            layout.findViewById(R.id.btn_top_line)
                    .setVisibility(hasPositive || hasNegative ? View.VISIBLE : View.GONE);
            layout.findViewById(R.id.btn_middle_line)
                    .setVisibility(hasPositive && hasNegative ? View.VISIBLE : View.GONE);

            dialog.setContentView(layout);
            return dialog;
        }

        /** Shows the button when it has a text; returns whether it shows. */
        private boolean setUpButton(final BasicDialog dialog, Button button, CharSequence text,
                final DialogInterface.OnClickListener listener, final int which) {
            // Null or empty text hides the button; its click handler is set either way.
            boolean shown = !TextUtils.isEmpty(text);
            button.setVisibility(shown ? View.VISIBLE : View.GONE);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The dialog stays open unless the listener dismisses it. which is
                        // BUTTON_POSITIVE or BUTTON_NEGATIVE, as passed in by create.
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            return shown;
        }
    }
}
