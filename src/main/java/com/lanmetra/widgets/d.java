package com.lanmetra.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListPopupWindow;

/**
 * A popup list of e items, each row showing the item's title, icon and check. A click asks the listener:
 * true keeps the list open with its rows refreshed, false closes it.
 */
public class d extends ListPopupWindow {

    private final ArrayAdapter<e> items;
    private a listener;

    public d(Context context, int width, int gravity) {
        super(context);
        items = new ArrayAdapter<e>(context, android.R.layout.simple_list_item_multiple_choice) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
                e item = getItem(position);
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
                if (listener != null && listener.onPopupItemClick(d.this, items.getItem(position))) {
                    items.notifyDataSetChanged();
                } else {
                    dismiss();
                }
            }
        });
    }

    public void a(a listener) {
        this.listener = listener;
    }

    /**
     * Clears the items.
     */
    public void a() {
        items.clear();
    }

    public void a(e item) {
        items.add(item);
    }

    public e a(int position) {
        return items.getItem(position);
    }

    /**
     * Shows the list at the anchor.
     */
    public void a(View anchor) {
        setAnchorView(anchor);
        show();
    }

    /**
     * @return the number of items.
     */
    public int b() {
        return items.getCount();
    }

    public interface a {

        boolean onPopupItemClick(d menu, e item);
    }
}
