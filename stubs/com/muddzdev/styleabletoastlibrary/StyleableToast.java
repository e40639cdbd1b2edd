package com.muddzdev.styleabletoastlibrary;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for the StyleableToast library, which no registry here serves: it shows the text as a
 * plain android.widget.Toast and leaves the style unapplied. Only the members this app calls.
 */
public class StyleableToast {
    private final Toast toast;

    private StyleableToast(Toast toast) {
        this.toast = toast;
    }

    public static StyleableToast makeText(Context context, String text, int style) {
        return new StyleableToast(Toast.makeText(context, text, Toast.LENGTH_SHORT));
    }

    public void show() {
        toast.show();
    }
}
