/*
 * Feeds a store search spinner from a StoreCheckBox list, using one layout for the closed spinner
 * and another for dropdown rows, both showing the item's name. The list given to the superclass
 * sets the base count, while getView, getDropDownView and getItem read the separate storeList, so
 * the two lists need matching sizes.
 */
package jp.garlaria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.garlaria.R;
import jp.garlaria.models.StoreCheckBox;

/**
 * 店舗検索のSpinnerAdapter
 */
public class SpinnerArrayAdapter extends ArrayAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Source of names and returned items; setItems replaces it without notifying observers.
     */
    private ArrayList<StoreCheckBox> items;

    public void setItems(ArrayList<StoreCheckBox> items) {
        this.items = items;
    }

    public SpinnerArrayAdapter(
            Context context, int resource, List items, ArrayList<StoreCheckBox> storeList) {
        // The row count comes from this list, not storeList, because getCount is not overridden.
        super(context, resource, items);
        this.items = storeList;
        this.context = context;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Nullable
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            // Inflated only when no recycled view is supplied.
            convertView = inflater.inflate(R.layout.layout_spinner_item, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.title_text_view);
        textView.setText(items.get(position).getName());

        return convertView;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            // The closed spinner uses a different layout from dropdown rows but the same text view
            // id.
            convertView = inflater.inflate(R.layout.layout_spinner_view, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.title_text_view);
        textView.setText(items.get(position).getName());

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        // Returns the StoreCheckBox at the position rather than the superclass list's element.
        return items.get(position);
    }
}
