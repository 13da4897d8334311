package com.lanmetra.util;

import android.content.Intent;

import java.io.Serializable;

/**
 * The sharing data of a list: its title and link.
 */
public class ar implements Serializable {

    private final String title;
    private final String link;

    public ar(String title, String link) {
        this.title = title;
        this.link = link;
    }

    /**
     * @return true when sharing is allowed, that is when there is a link.
     */
    public boolean a() {
        return StringChecks.isNotEmpty(link);
    }

    /**
     * @return the ACTION_SEND text/plain intent with the title as subject and d() as text.
     */
    public Intent b() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, d());
        return intent;
    }

    /**
     * @return the one-line text shared: the title and the link.
     */
    public String d() {
        return StringChecks.isNotEmpty(title) ? title + " " + StringFallbacks.nonEmptyOr(link, "")
                : StringFallbacks.nonEmptyOr(link, "");
    }
}
