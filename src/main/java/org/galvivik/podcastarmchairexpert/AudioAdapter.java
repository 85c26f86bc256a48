package org.galvivik.podcastarmchairexpert;

import android.content.Context;

/**
 * The rows of the list in the music, radio, audio and soundboard modes. The episode list never
 * builds it (it is fixed to podcast mode); it shows its rows as PodcastAdapter does, without a
 * cache. Its listener interfaces are its own types, which the screen implements beside
 * PodcastAdapter's.
 */
public class AudioAdapter extends PodcastAdapter {

    public interface CreateContextMenuListener extends PodcastAdapter.CreateContextMenuListener {
    }

    public interface ItemClickListener extends PodcastAdapter.ItemClickListener {
    }

    public AudioAdapter(Context context, CreateContextMenuListener createContextMenuListener,
                        ItemClickListener itemClickListener, Playlist playlist, int rowLayoutResId) {
        super(context, createContextMenuListener, itemClickListener, playlist, null, rowLayoutResId);
    }
}
