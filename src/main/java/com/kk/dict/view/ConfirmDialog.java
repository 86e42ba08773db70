/*
 * An AlertDialog whose message, button texts and button listeners are given as resource ids and
 * listeners. The buttons are attached only in show, so texts and listeners set after the dialog is
 * shown take effect at the next show.
 */
package com.kk.dict.view;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A yes/no dialog whose texts are string resources.
 */
public class ConfirmDialog extends AlertDialog {
    /**
     * String resource ids, turned into text only when show runs.
     */
    private int positiveText;
    private int negativeText;
    private OnClickListener positiveListener;
    private OnClickListener negativeListener;
    
    public ConfirmDialog(Context context) {
        super(context);
    }
    
    public void setMessage(int resId) {
        setMessage(getContext().getText(resId));
    }
    
    public void setPositiveButton(int resId) {
        positiveText = resId;
    }
    
    public void setNegativeButton(int resId) {
        negativeText = resId;
    }
    
    public void setPositiveListener(OnClickListener listener) {
        positiveListener = listener;
    }
    
    public void setNegativeListener(OnClickListener listener) {
        negativeListener = listener;
    }
    
    @Override
    public void show() {
        // The listeners may still be null here; a null listener leaves the button without a
        // handler.
        setButton(BUTTON_POSITIVE, getContext().getText(positiveText), positiveListener);
        setButton(BUTTON_NEGATIVE, getContext().getText(negativeText), negativeListener);
        super.show();
    }
}
