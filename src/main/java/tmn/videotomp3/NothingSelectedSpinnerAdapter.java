/*
 * Keeps a prompt in a spinner until the user picks an entry. Every position is shifted by one, and
 * row 0 is answered here, with a null item and the id -1. Everything else goes to the wrapped
 * adapter.
 */
package tmn.videotomp3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * This wraps a spinner's adapter with one prompt row in front. Row 0 shows the prompt text in the
 * closed spinner and the dropdown layout in the open list; rows 1 on are the wrapped adapter's
 * rows 0 on.
 */
public class NothingSelectedSpinnerAdapter extends BaseAdapter {

    private final SpinnerAdapter adapter;
    private final int nothing_layout;
    private final int nothing_dropdown_layout;
    private final String prompt;
    private final LayoutInflater inflater;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothing_layout,
            int nothing_dropdown_layout, String prompt, Context context) {
        this.adapter = adapter;
        this.nothing_layout = nothing_layout;
        this.nothing_dropdown_layout = nothing_dropdown_layout;
        this.prompt = prompt;
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        // One more row than the wrapped adapter, even when that adapter is empty.
        return adapter.getCount() + 1;
    }

    public Object getItem(int position) {
        return (position == 0) ? null : adapter.getItem(position - 1);
    }

    public long getItemId(int position) {
        return (position == 0) ? -1 : adapter.getItemId(position - 1);
    }

    // Views are not recycled, because the prompt row's layout differs from the wrapped rows'.
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position > 0) {
            // Passing null makes the wrapped adapter inflate a new row each time.
            return adapter.getView(position - 1, null, parent);
        }
        TextView v = (TextView) inflater.inflate(nothing_layout, parent, false);
        v.setText(prompt);
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position > 0) {
            return adapter.getDropDownView(position - 1, null, parent);
        }
        // The prompt's dropdown row gets no text; only its layout decides what it shows.
        return inflater.inflate(nothing_dropdown_layout, parent, false);
    }
}
