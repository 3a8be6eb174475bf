/*
 * Displays a favorite store list from a FavoriteEntity in a RecyclerView, with one footer row
 * always placed after the stores. getItemCount and getItemViewType together put the footer at the
 * position equal to the data size, or at 0 when data is null or empty. onCreateViewHolder inflates
 * the layout for the view type, and onBindViewHolder fills store rows with name, address, a dial
 * link, registration date and a delete button. Row and delete taps go to onClicked and
 * onDeleteClicked, empty hooks a subclass can override.
 */
package jp.garlaria.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.garlaria.R;
import jp.garlaria.models.FavoriteEntity;

/**
 * お気に入り店舗リストRecyclerViewAdapter
 */
public class FavoriteRecyclerViewAdapter extends RecyclerView.Adapter<FavoriteRecyclerViewAdapter.ViewHolder> {

    public FavoriteEntity getItems() {
        return mItems;
    }

    public void setItems(FavoriteEntity mItems) {
        this.mItems = mItems;
    }

    /**
     * Must be set through setItems before RecyclerView asks for the count; getItemCount and
     * getItemViewType dereference it without a null check.
     */
    private FavoriteEntity mItems;

    private final Context mContext;

    /**
     * Any other view type, including the default 0 from super.getItemViewType, inflates a store
     * row.
     */
    private static final int FOOTER_VIEW = 1;

    public FavoriteRecyclerViewAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public FavoriteRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == FOOTER_VIEW) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_favorite_footer, parent, false);
            return new FooterViewHolder(v);
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_favorite, parent, false);
        return new NormalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Any exception while binding is printed and swallowed, so a row can be left partly bound
        // instead of crashing the list.
        try {
            if (holder instanceof NormalViewHolder) {
                NormalViewHolder vh = (NormalViewHolder) holder;
                vh.bindView(position);

                final FavoriteEntity.Data entity = mItems.getData().get(position);

                vh.mStoreName.setText(entity.shop_name);
                vh.mPostalCode.setText("〒 " + entity.zip + " " + entity.pref);
                vh.mAddress.setText(entity.city + entity.address1 + entity.address2);
                // A tappable underlined number appears only when tel is non-empty and does not
                // start with the given prefix; otherwise text and listener are cleared so a
                // recycled row keeps no earlier store's dial action.
                if (!entity.tel.equals("") && !entity.tel.startsWith("\u5f53\u5e97\u306f")) {
                    SpannableString interContent = new SpannableString("TEL : " + entity.tel);
                    interContent.setSpan(
                            new UnderlineSpan(),
                            0,
                            interContent.length(),
                            0
                    );

                    vh.mTel.setText(interContent);
                    vh.mTel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + entity.tel)));
                        }
                    });
                } else {
                    vh.mTel.setText("");
                    vh.mTel.setOnClickListener(null);
                }

                if (1 < mItems.getData().size()) {
                    // 店舗が複数あるときはストアを削除できる
                    vh.mDeleteBtn.setVisibility(View.VISIBLE);
                } else {
                    // 店舗が1つのときはストアを削除できない
                    vh.mDeleteBtn.setVisibility(View.GONE);
                }

                // Parses regist_date in year-month-day hour:minute:second form, where H accepts a
                // one-digit hour, and shows it as year.month.day after the label; an unparsable
                // value leaves the date text empty.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:mm:ss", Locale.JAPAN);
                try {
                    Date date = sdf.parse(entity.regist_date);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.JAPAN);
                    vh.mRegistDate.setText("\u767b\u9332\u65e5 " + format.format(date));
                } catch (ParseException e) {
                    vh.mRegistDate.setText("");
                    e.printStackTrace();
                }

                vh.mDeleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time, not captured at bind time, so the
                        // hook gets the row's current place after insertions or removals; it can
                        // be RecyclerView.NO_POSITION while the row is being removed.
                        int pos = holder.getAdapterPosition();
                        onDeleteClicked(view, pos);
                    }
                });

                vh.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = holder.getAdapterPosition();
                        onClicked(v, pos);
                    }
                });

            } else if (holder instanceof FooterViewHolder) {
                FooterViewHolder vh = (FooterViewHolder) holder;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // One slot is added for the footer: null or empty data gives 1, the footer alone, and
        // three stores give 4.
        if (mItems.getData() == null) {
            return 1;
        }
        if (mItems.getData().size() == 0) {
            return 1;
        } else {
            return mItems.getData().size() + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mItems.getData() == null) {
            return FOOTER_VIEW;
        } else if (position == mItems.getData().size()) {
            return FOOTER_VIEW;
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * Called with the tapped row's current position; it does nothing unless a subclass overrides
     * it.
     */
    protected void onClicked(View view, int position) {

    }

    protected void onDeleteClicked(View view, int position) {

    }

    /**
     * Base holder shared by both row types so the adapter's type parameter covers them; bindView
     * is called for store rows and does nothing here.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);
        }

        public void bindView(int position) {

        }
    }

    /**
     * Holds the views looked up once per inflated store row, so rebinding does not repeat
     * findViewById.
     */
    public class NormalViewHolder extends ViewHolder {

        public final View mView;
        public final TextView mStoreName;
        public final TextView mPostalCode;
        public final TextView mAddress;
        public final TextView mTel;
        public final ImageButton mDeleteBtn;
        public final TextView mRegistDate;
        public final ImageView mStarIcon;

        public NormalViewHolder(View view) {
            super(view);
            mView = view;
            mStoreName = view.findViewById(R.id.store_name_text_view);
            mPostalCode = view.findViewById(R.id.postal_code_text_view);
            mAddress = view.findViewById(R.id.address_text_view);
            mTel = view.findViewById(R.id.tel_text_view);
            mDeleteBtn = view.findViewById(R.id.delete_btn);
            mRegistDate = view.findViewById(R.id.regist_text_view);
            mStarIcon = view.findViewById(R.id.star_icon);
        }
    }

    public class FooterViewHolder extends ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }
}
