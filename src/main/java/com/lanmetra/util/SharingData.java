package com.lanmetra.util;

import android.content.Intent;

import java.io.Serializable;

/**
 * The sharing data of a list: its title and link.
 */
public class SharingData implements Serializable {

    /**
     * Either field may be null. Every read goes through isNotEmpty or nonEmptyOr.
     */
    private final String title;
    private final String link;

    public SharingData(String title, String link) {
        this.title = title;
        this.link = link;
    }

    /**
     * @return true when sharing is allowed, that is when there is a link.
     */
    public boolean isSharingAllowed() {
        // Only the link decides. A title without a link cannot be shared.
        return StringChecks.isNotEmpty(link);
    }

    /**
     * @return the ACTION_SEND text/plain intent with the title as subject and getShareText() as text.
     */
    public Intent getShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, getShareText());
        return intent;
    }

    /**
     * @return the one-line text shared: the title and the link.
     */
    public String getShareText() {
        // "Sunday" and a link give "Sunday " plus the link. With no title the text is the bare
        // link. A title with no link gives the title and a trailing space.
        return StringChecks.isNotEmpty(title) ? title + " " + StringFallbacks.nonEmptyOr(link, "")
                : StringFallbacks.nonEmptyOr(link, "");
    }
}
