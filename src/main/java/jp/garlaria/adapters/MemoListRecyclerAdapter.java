/*
 * Lists Memo records from Realm results in a RecyclerView, each row showing the saved date, the
 * title and, when an image name is set, a thumbnail loaded from the app's image directory.
 * setItems must supply results before the list is shown, because getItemCount reads them directly.
 * remove deletes the memo's image file, then asks RealmManager to delete the memo; on success the
 * adapter queries all memos again, newest first, and redraws every row.
 */
package jp.garlaria.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;

import jp.garlaria.R;
import jp.garlaria.database.RealmManager;
import jp.garlaria.file.ImageFileManager;
import jp.garlaria.models.Memo;
import jp.garlaria.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class MemoListRecyclerAdapter extends RecyclerView.Adapter<MemoListRecyclerAdapter.ViewHolder> {
    private LayoutInflater inflater;
    /**
     * Replaced wholesale by setItems or after a delete succeeds.
     */
    private RealmResults<Memo> items;

    private Context mContext;

    public MemoListRecyclerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        mContext = context;
    }

    public void setItems(RealmResults<Memo> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public MemoListRecyclerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.layout_memo_recycler_list_item, viewGroup, false);
        return new MemoListRecyclerAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MemoListRecyclerAdapter.ViewHolder holder, int position) {
        Memo memo = items.get(position);

        holder.dateTextView.setText(DateUtils.convertToStringDate(memo.getSavedAt()));
        holder.titleTextView.setText(memo.getTitle());

        // A blank or null image name hides the thumbnail and clears its drawable, so a recycled
        // row does not show an earlier memo's image.
        if (StringUtils.isNotBlank(memo.getImageUrl())) {
            holder.thumbnailImageView.setVisibility(View.VISIBLE);
            // Image names are stored relative to ImageFileManager's directory, so the full file is
            // built from both parts.
            File dir = new File(ImageFileManager.getImageDirPath(mContext));
            File imageFile = new File(dir, memo.getImageUrl());

            // Picasso loads the file asynchronously, resizes it to the square thumbnail dimension
            // and crops from the center.
            Picasso.with(mContext)
                    .load(imageFile)
                    .resizeDimen(R.dimen.memo_thumbnail_size, R.dimen.memo_thumbnail_size)
                    .centerCrop()
                    .into(holder.thumbnailImageView);

        } else {
            holder.thumbnailImageView.setVisibility(View.GONE);
            holder.thumbnailImageView.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Memo getItem(int position) {
        return items.get(position);
    }

    public void remove(int position) {
        // The memo is read before the delete because its image name is needed to remove the file.
        Memo memo = items.get(position);

        ImageFileManager.deleteBitmapLocalStorage(mContext, memo.getImageUrl());

        RealmManager.deleteMemo(position, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                Realm realm = Realm.getDefaultInstance();
                // Sorted by savedAt descending, newest first; notifyDataSetChanged then redraws
                // all rows instead of animating one removal.
                items = realm.where(Memo.class).findAll().sort("savedAt", Sort.DESCENDING);
                realm.close();

                notifyDataSetChanged();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                // On failure the list is left as it was and only a log entry is written.
                Log.e("RealmError", "Failed to delete memo", error);
            }
        });
    }

    /**
     * Caches the three row views once per inflation.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailImageView;
        TextView dateTextView;
        TextView titleTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            thumbnailImageView = itemView.findViewById(R.id.thumbnail_image_view);
            dateTextView = itemView.findViewById(R.id.date_text_view);
            titleTextView = itemView.findViewById(R.id.title_text_view);
        }
    }
}
