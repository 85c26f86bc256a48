/*
 * Stand-in for the support library's AlertDialog under the short name that the app's code imports.
 * Its builder a is the served AlertDialog.Builder with the short setter names the code calls.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {

    private c() {
    }

    public static class a extends AlertDialog.Builder {

        public a(Context context) {
            super(context);
        }

        public a a(int titleId) {
            setTitle(titleId);
            return this;
        }

        public a a(View view) {
            setView(view);
            return this;
        }

        public a b(CharSequence message) {
            setMessage(message);
            return this;
        }

        public a a(int textId, DialogInterface.OnClickListener listener) {
            setPositiveButton(textId, listener);
            return this;
        }

        public a b(int textId, DialogInterface.OnClickListener listener) {
            setNegativeButton(textId, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            setOnCancelListener(listener);
            return this;
        }

        public AlertDialog b() {
            return create();
        }
    }
}
