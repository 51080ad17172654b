/*
 * Both makeText overloads end in the CharSequence one. It takes the toast that Robolectric's
 * shadow builds and sets the platform's text toast view on it, so getView() on a new text toast
 * returns that view under test.
 */
package com.alvalix.my;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host fix: on a device, an app that targets API 29 gets text toasts with a view (the app styles
 * every toast through getView()); Robolectric's toast shadow leaves the view out, so it is put back.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        toast.setView(ToastPresenter.getTextToastView(context, text));
        return toast;
    }

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        // The resource is turned into text first, so these toasts get the view too.
        return makeText(context, context.getResources().getText(resId), duration);
    }
}
