/*
 * Shows a modal dropdown of PopupListItem rows and routes each row click to one Listener. The
 * adapter draws each row from the item's package-private title, icon and check fields. If the
 * listener returns true, the adapter is told its data changed, so rows the listener edited are
 * redrawn. If the listener is null or returns false, the popup closes. Items are added or cleared
 * through the wrappers, which change the adapter the popup shows.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListPopupWindow;

/**
 * A popup list of PopupListItem items, each row showing the item's title, icon and check. A click asks the listener:
 * true keeps the list open with its rows refreshed, false closes it.
 */
public class PopupList extends ListPopupWindow {

    private final ArrayAdapter<PopupListItem> items;
    private Listener listener;

    public PopupList(Context context, int width, int gravity) {
        super(context);
        // The multiple-choice layout's rows are CheckedTextViews, and the cast in getView relies
        // on that. Each row's text, left icon and check are overwritten from the item, so a
        // recycled row never keeps an earlier item's look. An icon of 0 sets no drawable.
        items = new ArrayAdapter<PopupListItem>(context, android.R.layout.simple_list_item_multiple_choice) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
                PopupListItem item = getItem(position);
                row.setText(item.titleRes);
                row.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
                row.setChecked(item.checked);
                return row;
            }
        };
        setAdapter(items);
        setWidth(width);
        setDropDownGravity(gravity);
        setModal(true);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without notifyDataSetChanged the open popup would keep showing stale titles and
                // checks after the listener edited the item. The tests rely on this when a repeat
                // row reads "Repeat all" after a click.
                if (listener != null && listener.onPopupItemClick(PopupList.this, items.getItem(position))) {
                    items.notifyDataSetChanged();
                } else {
                    dismiss();
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Clears the items.
     */
    public void clearItems() {
        items.clear();
    }

    public void addItem(PopupListItem item) {
        items.add(item);
    }

    public PopupListItem getItem(int position) {
        return items.getItem(position);
    }

    /**
     * Shows the list at the anchor.
     */
    public void show(View anchor) {
        // The anchor is set first because show() places the popup against the anchor view.
        setAnchorView(anchor);
        show();
    }

    /**
     * @return the number of items.
     */
    public int getItemCount() {
        return items.getCount();
    }

    public interface Listener {

        boolean onPopupItemClick(PopupList menu, PopupListItem item);
    }
}
