package app.media.list;

import android.net.Uri;

import java.io.Serializable;

/**
 * One image found on the page. It travels to MediaExplorerActivity inside the "objects" extra.
 */
public class MediaItem implements Serializable {

    public final String url;
    /** The last segment of the URL's path, or null where there is none, as in a data: URL. */
    public final String fileName;
    public boolean checked;

    public MediaItem(String url) {
        this.url = url;
        this.fileName = Uri.parse(url).getLastPathSegment();
    }
}
