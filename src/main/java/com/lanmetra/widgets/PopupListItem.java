/*
 * Holds one PopupList row: a fixed id, and a title, icon and check that the setters change in
 * place. PopupList reads the package-private fields when it draws a row, so changes appear only on
 * a redraw.
 */
package com.lanmetra.widgets;

/**
 * An item of the PopupList: its id, title, icon (0: none) and check.
 */
public class PopupListItem {

    private final int id;
    int titleRes;
    int iconRes;
    boolean checked;

    public PopupListItem(int id, int titleRes, int iconRes) {
        this.id = id;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    public void setIcon(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setTitle(int titleRes) {
        this.titleRes = titleRes;
    }

    public int getId() {
        return id;
    }
}
