package com.kk.dict.view;

import android.content.Context;

/**
 * The framework's progress dialog, with its message given as a string resource.
 */
public class ProgressDialog extends android.app.ProgressDialog {
    
    public ProgressDialog(Context context) {
        super(context);
    }
    
    public void setMessage(int resId) {
        setMessage(getContext().getText(resId));
    }
}
