/*
 * Builds an alert dialog whose buttons come from its own inflated layout rather than from the base
 * builder. The constructor installs an inflated container as the dialog view, and setView inserts
 * caller views into that container. The button setters only record text and listener. The base
 * builder never receives these values. Those values are applied in show(), which must therefore be
 * the last call: it shows the dialog, looks up three TextViews by id, hides those with empty text
 * and wires the rest to call the stored listener and then dismiss.
 */
package ru.pellario.android.classes;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.pellario.android.R;

public class
        VerticalAlertDialogBuilder extends AlertDialog.Builder {

    /**
     * Listeners may be null; the button still dismisses the dialog when clicked.
     */
    DialogInterface.OnClickListener
        listenerPositiveButton,
        listenerNeutralButton,
        listenerNegativeButton;

    /**
     * Null or empty text makes show() hide the matching button.
     */
    CharSequence
        textPositiveButton = null,
            textNeutralButton = null,
            textNegativeButton = null;

    /**
     * Container inflated in the constructor; caller views passed to setView are added here.
     */
    ViewGroup view;

    public VerticalAlertDialogBuilder(Context context) {
        super(context, R.style.AppAlertDialogStyle);
        // Inflated with no parent, then handed to the base builder through super.setView, because
        // this class's own setView adds to the container instead of replacing it.
        view = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.vertical_dialog, null);
        super.setView(view);
    }

    @Override
    public AlertDialog.Builder setView(View v) {
        // Index 0 puts the new view before existing children, so a later call places its view
        // above an earlier one.
        view.addView(v, 0);
        return this;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence t,
                                     DialogInterface.OnClickListener l) {
        // Only stored, not passed to the base builder, so the label and listener take effect only
        // through show().
        textPositiveButton = t;
        listenerPositiveButton = l;
        return this;
    }

    @Override
    public AlertDialog.Builder setNeutralButton(CharSequence t,
                                    DialogInterface.OnClickListener l) {
        textNeutralButton = t;
        listenerNeutralButton = l;
        return this;
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence t,
                                     DialogInterface.OnClickListener l) {
        textNegativeButton = t;
        listenerNegativeButton = l;
        return this;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(int resId,
                                     DialogInterface.OnClickListener l) {
        // Resolves the string resource through the builder's context and delegates to the
        // CharSequence overload, so both forms share one storage path.
        return setPositiveButton(
                super.getContext().getText(resId), l);
    }

    @Override
    public AlertDialog.Builder setNeutralButton(int resId,
                                    DialogInterface.OnClickListener l) {
        return setNeutralButton(
                super.getContext().getText(resId), l);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(int resId,
                                     DialogInterface.OnClickListener l) {
        return setNegativeButton(
                super.getContext().getText(resId), l);
    }

    @Override
    public AlertDialog show() {
        // The dialog's views exist only after super.show(), so the lookups below must follow it.
        final AlertDialog dialog = super.show();

        TextView
                positiveButton = (TextView) dialog
                        .findViewById(R.id.button1),
                neutralButton = (TextView) dialog
                        .findViewById(R.id.button2),
                negativeButton = (TextView) dialog
                        .findViewById(R.id.button3);

        // TextUtils.isEmpty treats null and "" alike, and GONE removes the button from the layout
        // entirely.
        if(TextUtils.isEmpty(textPositiveButton))
            positiveButton.setVisibility(View.GONE);
        else {
            positiveButton.setText(textPositiveButton);
            positiveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The listener runs before dismiss, receiving the dialog and BUTTON_POSITIVE,
                    // the same order as the other two buttons.
                    if(listenerPositiveButton != null)
                        listenerPositiveButton
                                .onClick(dialog,
                                        DialogInterface.BUTTON_POSITIVE);
                    dialog.dismiss();
                }
            });
        }

        if(TextUtils.isEmpty(textNeutralButton))
            neutralButton.setVisibility(View.GONE);
        else {
            neutralButton.setText(textNeutralButton);
            neutralButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(listenerNeutralButton != null)
                        listenerNeutralButton
                                .onClick(dialog,
                                        DialogInterface.BUTTON_NEUTRAL);
                    dialog.dismiss();
                }
            });
        }

        if(TextUtils.isEmpty(textNegativeButton))
            negativeButton.setVisibility(View.GONE);
        else {
            negativeButton.setText(textNegativeButton);
            negativeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(listenerNegativeButton != null)
                        listenerNegativeButton
                                .onClick(dialog,
                                        DialogInterface.BUTTON_NEGATIVE);
                    dialog.dismiss();
                }
            });
        }
        return dialog;
    }
}
