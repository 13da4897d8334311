package com.lanmetra.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The extra share targets: email and SMS.
 */
public final class ShareTargets {

    private ShareTargets() {
    }

    /**
     * @return an email intent carrying the text.
     */
    public static Intent getEmailIntent(Context context, String text) {
        // ACTION_SENDTO with a bare mailto: URI matches email apps and leaves the recipient empty.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * @return an SMS intent carrying the text.
     */
    public static Intent getSmsIntent(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        // SMS apps read the message from the "sms_body" extra, not from EXTRA_TEXT.
        intent.putExtra("sms_body", text);
        return intent;
    }
}
