package com.lanmetra.widgets;

/**
 * An item of the popup list d: its id, title, icon (0: none) and check.
 */
public class e {

    private final int id;
    int titleRes;
    int iconRes;
    boolean checked;

    public e(int id, int titleRes, int iconRes) {
        this.id = id;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    public void a(int iconRes) {
        this.iconRes = iconRes;
    }

    public void a(boolean checked) {
        this.checked = checked;
    }

    public void b(int titleRes) {
        this.titleRes = titleRes;
    }

    public int c() {
        return id;
    }
}
