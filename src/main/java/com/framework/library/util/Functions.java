package com.framework.library.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.Toast;

/**
 * Small helpers shared by the framework's views and the app.
 */
public class Functions {

    public static int dipToPixels(Context context, int dips) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Offers to send a message (an e-mail, with the type "message/rfc822") through the apps that
     * can; shows errorMessage when none can.
     */
    public static void intentShare(Context context, String mimeType, String[] to, String[] cc,
                                   String subject, String text, String chooserTitle, String errorMessage) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(Intent.createChooser(intent, chooserTitle));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
