/*
 * Backs a navigation drawer list with a fixed set of twelve entries, each pairing a title with a
 * target string, built once in the constructor. getCount and getView read only the adapter's own
 * items list, not the ArrayAdapter's internal storage. getView inflates a row or reuses a recycled
 * one, shows the title, and chooses between a close icon and an arrow icon. setItems swaps the
 * backing list without notifying observers.
 */
package jp.garlaria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import jp.garlaria.R;
import jp.garlaria.consts.PageType;
import jp.garlaria.models.DrawerList;
import jp.garlaria.network.DefaultParameter;
import jp.garlaria.utils.SharedPreferencesUtils;

/**
 * ドロワーリストAdapter
 */
public class DrawerLayoutArrayAdapter extends ArrayAdapter {

    /**
     * Obtained once in the constructor from the context's system service and reused for every row.
     */
    private LayoutInflater inflater;
    /**
     * Backing list read by getCount and getView; it, not the superclass's array, decides what rows
     * exist.
     */
    private ArrayList<DrawerList> items;
    private Context mContext;


    public ArrayList<DrawerList> getItems() {
        return items;
    }

    public void setItems(ArrayList<DrawerList> items) {
        this.items = items;
    }

    public DrawerLayoutArrayAdapter(@NonNull Context context, int resource) {
        super(context, resource);
        mContext = context;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Must run after mContext is assigned, because generateDrawerList reads the app version,
        // the stored app ID and string resources through it.
        items = generateDrawerList();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Only a null convertView is inflated; a recycled row is rebound, so both icons'
        // visibility must be set on every call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_drawer_list_item, parent, false);
        }

        DrawerList item = items.get(position);

        TextView title = convertView.findViewById(R.id.title_text_view);
        title.setText(item.getTitle());

        ImageView close = convertView.findViewById(R.id.close);
        ImageView back = convertView.findViewById(R.id.arrow);

        // The entry whose title equals this literal, which generateDrawerList places last at index
        // 11, shows the close icon; every other row shows the arrow, and changing that title in
        // one place breaks the match.
        if (item.getTitle().equals("\u9589\u3058\u308b")) {
            close.setVisibility(View.VISIBLE);
            back.setVisibility(View.GONE);
        } else {
            close.setVisibility(View.GONE);
            back.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private ArrayList<DrawerList> generateDrawerList() {

        ArrayList<DrawerList> list = new ArrayList<>();

        // The title and url arrays are filled by index, so index i in both describes one entry;
        // adding an entry means raising this size and filling both arrays.
        int size = 12;

        String[] title = new String[size];
        title[0] = "\u4f7f\u3044\u65b9";
        title[1] = "\u3088\u304f\u3042\u308b\u8cea\u554f";
        title[2] = "\u5229\u7528\u898f\u7d04";
        title[3] = "\u30d7\u30e9\u30a4\u30d0\u30b7\u30fc\u30dd\u30ea\u30b7\u30fc";
        title[4] = "\u304a\u554f\u3044\u5408\u308f\u305b";
        title[5] = "\u30e1\u30fc\u30eb\u30a2\u30c9\u30ec\u30b9\u5909\u66f4";
        title[6] = "\u30d1\u30b9\u30ef\u30fc\u30c9\u5909\u66f4";
        title[7] = "\u30ed\u30b0\u30a2\u30a6\u30c8";
        title[8] = "\u30a2\u30d7\u30ea\u4f1a\u54e1\u9000\u4f1a";
        title[9] = "\u65bd\u8a2d\u3054\u6848\u5185";
        title[10] = "\u30a2\u30df\u30e5\u30fc\u30ba\u30e1\u30f3\u30c8\u30ab\u30b8\u30ce\u30b8\u30af\u30fc";
        title[11] = "\u9589\u3058\u308b";

        String[] url = new String[size];
        // Entries 0, 5 and 6 append a value to the page URL: the app version for the first, the
        // stored app ID for the other two, read only when the list is built.
        url[0] = PageType.HOETO.getUrl() + DefaultParameter.getAppVersion(mContext);
        url[1] = PageType.FAQ.getUrl();
        url[2] = PageType.TERMS.getUrl();
        url[3] = PageType.PRIVACY.getUrl();
        url[4] = PageType.CONTACT.getUrl();
        url[5] = PageType.MAIL_CHANGE.getUrl() + SharedPreferencesUtils.loadAppIDSP(mContext);
        url[6] = PageType.PASSWORD_CHANGE.getUrl() + SharedPreferencesUtils.loadAppIDSP(mContext);
        // Entries 7 and 8 hold string resource text, not a page URL, so the url field does not
        // always hold a URL.
        url[7] = mContext.getString(R.string.alert_title_logout);
        url[8] = mContext.getString(R.string.alert_title_withdrawal);
        url[9] = PageType.FACILITY.getUrl();
        url[10] = PageType.AMUSEMENT.getUrl();
        // The last entry has an empty url.
        url[11] = "";

        for (int i = 0; i < size; i++) {
            DrawerList item = new DrawerList();
            item.setTitle(title[i]);
            item.setUrl(url[i]);
            list.add(item);
        }

        return list;
    }
}
