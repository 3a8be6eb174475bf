/*
 * Shows store search results from a ShopEntity as list rows with name, address, a dial link,
 * distance, a favorite star and an optional vacancy button. setItems must be called before the
 * list reads the count, and getCount treats null data as no rows. Tapping the vacancy button
 * builds a shop detail URL, adding the stored user ID when one exists. MainActivity then replaces
 * the current fragment with a web view fragment for that URL.
 */
package jp.garlaria.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.garlaria.R;
import jp.garlaria.activityes.MainActivity;
import jp.garlaria.consts.PageType;
import jp.garlaria.consts.WebUrlConst;
import jp.garlaria.fragments.BaseWebViewFragment;
import jp.garlaria.models.ShopEntity;
import jp.garlaria.utils.SharedPreferencesUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 店舗検索結果のListAdapter
 */
public class StoreSearchArrayAdapter extends ArrayAdapter {

    /**
     * getCount and getView read this without a null check on the entity itself.
     */
    private ShopEntity items;
    private LayoutInflater inflater;
    private Context mContext;

    public void setItems(ShopEntity items) {
        this.items = items;
    }

    public ShopEntity getItems() {
        return items;
    }

    /**
     * Applies to every row; rows pick up a change only when they are next bound.
     */
    private boolean mIsVacant;

    public void setIsVacant(boolean isVacant) {
        mIsVacant = isVacant;
    }

    public StoreSearchArrayAdapter(
            @NonNull Context context, int resource) {
        super(context, resource);
        mContext = context;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Null data reports zero rows, so getView is never asked for a position.
        if (items.getData() == null) {
            return 0;
        } else {
            return items.getData().size();
        }
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Final so the click listeners below can capture it.
        final ShopEntity.Data entity = items.getData().get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_store_search_list_item, parent, false);
        }

        TextView storeName = convertView.findViewById(R.id.store_name_text_view);
        storeName.setText(entity.shop_name);
        TextView postalCode = convertView.findViewById(R.id.postal_code_text_view);
        postalCode.setText("〒 " + entity.zip + " " + entity.pref);
        TextView address = convertView.findViewById(R.id.address_text_view);
        address.setText(entity.city + entity.address1 + entity.address2);
        TextView tel = convertView.findViewById(R.id.tel_text_view);
        // A tappable underlined number appears only when tel is non-empty and does not start with
        // the given prefix; otherwise text and listener are cleared so a reused row keeps no
        // earlier dial action.
        if (!entity.tel.equals("") && !entity.tel.startsWith("\u5f53\u5e97\u306f")) {
            SpannableString interContent = new SpannableString("TEL : " + entity.tel);
            interContent.setSpan(
                    new UnderlineSpan(),
                    0,
                    interContent.length(),
                    0
            );

            tel.setText(interContent);
            tel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + entity.tel)));
                }
            });
        } else {
            tel.setText("");
            tel.setOnClickListener(null);
        }
        final TextView distance = convertView.findViewById(R.id.distance_text_view);
        // A blank distance clears the text so a reused row shows none.
        if (StringUtils.isNotBlank(entity.distance)) {
            distance.setText(entity.distance);
        } else {
            distance.setText("");
        }
        final ImageView star = convertView.findViewById(R.id.star_icon);
        // Only the exact string "1" shows the star; null or any other value hides it.
        if (StringUtils.equals("1", entity.is_favorite_shop)) {
            star.setVisibility(View.VISIBLE);
        } else {
            star.setVisibility(View.GONE);
        }
        RelativeLayout vacantLayout = convertView.findViewById(R.id.vacant_btn);
        if (mIsVacant) {
            vacantLayout.setVisibility(View.VISIBLE);
        } else {
            vacantLayout.setVisibility(View.GONE);
        }

        vacantLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When the stored ID is null or empty, no user_id parameter is added.
                String user_id = SharedPreferencesUtils.loadJiqooID(mContext);
                String parm = "";
                if (!TextUtils.isEmpty(user_id)) {
                    parm = "&user_id=" + user_id;
                }
                // With shop_id 42 and user ID u1 the URL is SHOP_DETAIL_PAGE_URL followed by
                // "42&user_id=u1#a_map", the anchor last; the cast below requires the adapter's
                // context to be a MainActivity.
                BaseWebViewFragment baseWebViewFragment =
                        BaseWebViewFragment.newInstance(WebUrlConst.SHOP_DETAIL_PAGE_URL + entity.shop_id + parm + "#a_map", PageType.SHOP.getId());
                // Relies on newInstance having set an arguments bundle; the shop name is added to
                // it.
                baseWebViewFragment.getArguments().putString("SHOP_NAME", entity.shop_name);
                ((MainActivity) mContext).replaceFragment(baseWebViewFragment);
            }
        });

        return convertView;
    }
}
