/*
 * Stand-in for the support library's AlertDialog under its shrunk name "c" (builder "c.a"), which no
 * registry serves. It holds no dialog code of its own: c.a builds the real support AlertDialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c
{
    public static class a
    {
        private final AlertDialog.Builder builder;

        public a(Context context)
        {
            builder = new AlertDialog.Builder(context);
        }

        /** The title. */
        public a a(int titleId)
        {
            builder.setTitle(titleId);
            return this;
        }

        /** The content view. */
        public a a(View view)
        {
            builder.setView(view);
            return this;
        }

        /** The message. */
        public a b(CharSequence message)
        {
            builder.setMessage(message);
            return this;
        }

        /** The positive button. */
        public a a(DialogInterface.OnClickListener listener)
        {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The negative button. */
        public a b(DialogInterface.OnClickListener listener)
        {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener)
        {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a()
        {
            return builder.create();
        }
    }
}
