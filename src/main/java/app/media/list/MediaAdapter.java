/*
 * Binds a shared list of MediaItem objects to the cells of a RecyclerView grid, one cell per item.
 * Each cell's checkbox writes its state back into the item and reports it to the
 * ItemCheckListener, so whoever holds the same list sees the change. A data:image URL is decoded
 * on the main thread while the cell is bound. Any other URL is fetched on a static two-thread pool
 * and posted back to the cell. There, the view's tag, set to the item's URL at bind time, decides
 * whether the cell still shows that item.
 */
package app.media.list;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrolia.mmd.R;

import net.ralmero.hostname.CertHostnameVerifier;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * The explorer's grid: each cell shows an item's image and its check state.
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.Holder> {

    public interface ItemCheckListener {
        void onItemCheckedChanged(MediaItem item, boolean checked);
    }

    /**
     * Shared by every adapter instance: at most two fetches run at once, and later ones wait in
     * the pool's queue.
     */
    private static final ExecutorService FETCHER = Executors.newFixedThreadPool(2);

    private final List<MediaItem> items;
    private final ItemCheckListener listener;

    public MediaAdapter(List<MediaItem> items, ItemCheckListener listener) {
        this.items = items;
        this.listener = listener;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final CheckBox check;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            check = view.findViewById(R.id.check);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        MediaItem item = items.get(position);
        // Cleared before setChecked so that the listener left from the cell's previous item does
        // not fire and copy this item's state into that item.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(item.checked);
        holder.check.setOnCheckedChangeListener((button, checked) -> {
            item.checked = checked;
            listener.onItemCheckedChanged(item, checked);
        });

        // Without this, a recycled cell would keep the previous item's image until the new one
        // arrives, or for good if the fetch fails.
        holder.image.setImageBitmap(null);
        holder.image.setTag(item.url);
        if (item.url.startsWith("data:image")) {
            // Only the text after the first comma is Base64, so "data:image/png;base64,AAAA"
            // decodes "AAAA". A null bitmap from bytes that cannot be decoded leaves the cell
            // empty.
            byte[] bytes = Base64.decode(item.url.substring(item.url.indexOf(",") + 1), Base64.DEFAULT);
            holder.image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            return;
        }
        FETCHER.execute(() -> {
            Bitmap bitmap = fetch(item.url);
            // The cell may have been bound to another item by the time the image arrives.
            holder.image.post(() -> {
                // The URL comparison drops a bitmap whose cell has since been rebound to a
                // different item; a null bitmap from a failed fetch is dropped as well.
                if (bitmap != null && item.url.equals(holder.image.getTag())) {
                    holder.image.setImageBitmap(bitmap);
                }
            });
        });
    }

    /**
     * Returns null on any exception from opening or reading the connection, and BitmapFactory also
     * gives null for data it cannot decode, so the caller needs only one null check.
     */
    private static Bitmap fetch(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            // Only HTTPS connections get CertHostnameVerifier; a plain HTTP URL is read with no
            // host check.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setHostnameVerifier(CertHostnameVerifier.INSTANCE);
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
