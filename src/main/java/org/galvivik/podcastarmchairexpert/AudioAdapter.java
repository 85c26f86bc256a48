package org.galvivik.podcastarmchairexpert;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a plain audio list (not a podcast): the title, and for the current track its play
 * state. The list screen only builds it outside podcast mode, which this app never uses. Its
 * listener interfaces are its own types, separate from PodcastAdapter's.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.ViewHolder> {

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
            mTitle = (TextView) itemView.findViewById(R.id.row_title);
            mDate = (TextView) itemView.findViewById(R.id.row_date);
            mStatus = (TextView) itemView.findViewById(R.id.row_status);
        }
    }

    private final Context mContext;
    private final CreateContextMenuListener mCreateContextMenuListener;
    private final ItemClickListener mItemClickListener;
    private final int mRowLayoutResId;
    private Playlist mPlaylist;

    public AudioAdapter(Context context, CreateContextMenuListener createContextMenuListener,
                        ItemClickListener itemClickListener, Playlist playlist,
                        int rowLayoutResId) {
        mContext = context;
        mCreateContextMenuListener = createContextMenuListener;
        mItemClickListener = itemClickListener;
        mPlaylist = playlist;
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
     * Null when there is no playlist or the position is outside it.
     */
    public AudioItem getItem(int position) {
        return (mPlaylist != null) ? mPlaylist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (mPlaylist != null) ? mPlaylist.size() : 0;
    }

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
        holder.mDate.setVisibility(View.GONE);

        String status = "";
        boolean isCurrentTrack = mPlaylist.isCurrentTrack(position);
        if (isCurrentTrack) {
            AudioService.State playerState = mPlaylist.getPlayerState();
            if (playerState == AudioService.State.Playing) {
                status = CacheItem.Status.PLAYING.toString(mContext);
            } else if (playerState == AudioService.State.Paused) {
                status = CacheItem.Status.PAUSED.toString(mContext);
            }
        }
        holder.mStatus.setText(status);
        holder.mStatus.setVisibility((status.length() > 0) ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(isCurrentTrack);
        holder.itemView.setSelected(isCurrentTrack);
    }
}
