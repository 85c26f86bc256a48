package org.galvivik.podcastarmchairexpert;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The rows of the episode list: title, date and a status line with the play state of the current
 * episode, its download state and its saved position. Rows draw straight from the shared Playlist
 * and the cache, so a notifyDataSetChanged after their change is all a redraw needs. A tap and a
 * long press go to the listeners with the row's position.
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.ViewHolder> {

    public interface CreateContextMenuListener {
        void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo,
                               int position);
    }

    public interface ItemClickListener {
        void itemClicked(int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;
        final TextView mDate;
        final TextView mStatus;

        ViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.row_title);
            mDate = itemView.findViewById(R.id.row_date);
            mStatus = itemView.findViewById(R.id.row_status);
        }
    }

    private final Context mContext;
    private final CreateContextMenuListener mCreateContextMenuListener;
    private final ItemClickListener mItemClickListener;
    private final int mRowLayoutResId;
    private final DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private Playlist mPlaylist;
    private AudioCache mAudioCache;

    /**
     * The playlist and the cache may both be null; rows then show what is there.
     */
    public PodcastAdapter(Context context, CreateContextMenuListener createContextMenuListener,
                          ItemClickListener itemClickListener, Playlist playlist,
                          AudioCache audioCache, int rowLayoutResId) {
        mContext = context;
        mCreateContextMenuListener = createContextMenuListener;
        mItemClickListener = itemClickListener;
        mPlaylist = playlist;
        mAudioCache = audioCache;
        mRowLayoutResId = rowLayoutResId;
    }

    /**
     * Redraws the list with the new playlist.
     */
    public void setPlaylist(Playlist playlist) {
        mPlaylist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null detaches the cache; rows then show no download state or saved position.
     */
    public void setAudioCache(AudioCache audioCache) {
        mAudioCache = audioCache;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or the position is outside it.
     */
    public AudioItem getItem(int position) {
        return (mPlaylist != null) ? mPlaylist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (mPlaylist != null) ? mPlaylist.size() : 0;
    }

    /**
     * The listeners get the holder's current position, which is -1 for a row no longer bound.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mRowLayoutResId, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemClickListener.itemClicked(holder.getAdapterPosition());
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                mCreateContextMenuListener.createContextMenu(menu, v, menuInfo,
                        holder.getAdapterPosition());
            }
        });
        return holder;
    }

    /**
     * Without a title the file stands in. The current track's row is marked activated and
     * selected.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        String title = item.getTitle();
        if (title == null || title.length() == 0) {
            title = item.getFile();
        }
        holder.mTitle.setText(title);
        holder.mDate.setText(getDateText(item.getDate()));

        String status = getStatusText(position, item);
        holder.mStatus.setText(status);
        holder.mStatus.setVisibility((status.length() > 0) ? View.VISIBLE : View.GONE);

        boolean isCurrentTrack = mPlaylist.isCurrentTrack(position);
        holder.itemView.setActivated(isCurrentTrack);
        holder.itemView.setSelected(isCurrentTrack);
    }

    /**
     * A feed date in the medium date format, or the raw text if it cannot be parsed.
     */
    private String getDateText(String date) {
        if (date == null || date.length() == 0) {
            return "";
        }
        Date parsedDate = DateHelper.parseDate(date);
        return (parsedDate != null) ? mDateFormat.format(parsedDate) : date;
    }

    /**
     * Joins, in this order: the play state for the current track (buffering, playing or
     * streaming, paused), the download state (downloaded, queued, downloading) and the saved
     * position when the episode is not playing. Example: "Paused, Downloaded, 12:05".
     */
    private String getStatusText(int position, AudioItem item) {
        List<String> parts = new ArrayList<String>();
        String file = item.getFile();
        CacheItem.Status cacheStatus = (mAudioCache != null)
                ? mAudioCache.getStatus(file) : CacheItem.Status.NONE;

        boolean isPlaying = false;
        if (mPlaylist.isCurrentTrack(position)) {
            AudioService.State playerState = mPlaylist.getPlayerState();
            if (playerState == AudioService.State.Preparing) {
                parts.add(mContext.getString(R.string.buffering));
                isPlaying = true;
            } else if (playerState == AudioService.State.Playing) {
                CacheItem.Status playStatus = (cacheStatus == CacheItem.Status.STREAMING)
                        ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                parts.add(playStatus.toString(mContext));
                isPlaying = true;
            } else if (playerState == AudioService.State.Paused) {
                parts.add(CacheItem.Status.PAUSED.toString(mContext));
            }
        }

        if (mAudioCache != null) {
            if (mAudioCache.isCached(file)) {
                parts.add(CacheItem.Status.DOWNLOADED.toString(mContext));
            } else if (cacheStatus == CacheItem.Status.QUEUED ||
                    cacheStatus == CacheItem.Status.DOWNLOADING) {
                parts.add(cacheStatus.toString(mContext));
            }
            if (!isPlaying) {
                int seek = mAudioCache.getSeek(file);
                if (seek > 0) {
                    parts.add(MathUtils.formatCounterStringFromMillisecs(seek));
                }
            }
        }
        return TextUtils.join(", ", parts);
    }
}
