/*
 * Shows a list of blocks as cards in a RecyclerView, reading the block list it is handed by
 * reference rather than from its own copy. A progress-bar footer row follows the last block while
 * setLoading(true) is in force, and getItemCount and getItemViewType both count it. Each bind
 * fills a CardViewHolder from the block's content map and its elements. Binding the last block
 * asks the EndlessScroll for that block's next page, at most once for each distinct page map.
 */
package com.prirero.android.adapters.recyclerviews;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.cardblock.elements.actions.ActionsElementConfig;
import com.prirero.android.cardblock.elements.actions.ActionsElementViewImpl;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.block.BlockInfo;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.image.ImageLoader;
import com.prirero.player.view.PrireRoPlayerView;

import java.util.List;
import java.util.Map;

/**
 * Draws the blocks of a blocks list as cards, in place over the shared list it is given, with a
 * loading footer while a page loads. Binding the last block asks the endless scroll for the next
 * page when the block carries one.
 */
public class BlocksListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A position below blocks.size() is a card; the one position after the cards is the loading
     * footer.
     */
    private static final int TYPE_CARD = 0;
    private static final int TYPE_LOADING = 1;

    private final List<BlockInfo> blocks;
    private final JsonNode directives;
    /**
     * While true, getItemCount adds one row for the footer.
     */
    private boolean loading;
    private EndlessScroll endlessScroll;
    /**
     * The next-page map last handed to loadMore. Because it is compared with equals, rebinding the
     * last card (for example when scrolling back to it) does not ask for the same page again.
     */
    private Map<String, Object> requestedPage;

    public BlocksListRecyclerAdapter(List<BlockInfo> blocks, JsonNode directives) {
        this.blocks = blocks;
        this.directives = directives;
    }

    public void setEndlessScroll(EndlessScroll endlessScroll) {
        this.endlessScroll = endlessScroll;
    }

    public void setLoading(boolean loading) {
        // The early return keeps the footer notifications paired. A second setLoading(true) would
        // otherwise announce a row that getItemCount does not add.
        if (this.loading == loading) return;
        this.loading = loading;
        if (loading) {
            // The footer sits right after the cards: with 10 blocks it is position 10 and the
            // count becomes 11.
            notifyItemInserted(blocks.size());
        } else {
            notifyItemRemoved(blocks.size());
        }
    }

    @Override
    public int getItemCount() {
        return blocks.size() + (loading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < blocks.size() ? TYPE_CARD : TYPE_LOADING;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING) {
            ProgressBar progressBar = new ProgressBar(parent.getContext());
            progressBar.setIndeterminate(true);
            progressBar.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // An anonymous subclass is used because RecyclerView.ViewHolder is abstract; the
            // footer needs no fields.
            return new RecyclerView.ViewHolder(progressBar) {
            };
        }
        return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_block_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The footer holder has nothing to bind.
        if (!(holder instanceof CardViewHolder)) return;
        BlockInfo block = blocks.get(position);
        ((CardViewHolder) holder).bind(block, directives);

        Map<String, Object> nextPage = block.getNextPage();
        // The request needs all of these: the last card, a next page on it, a scroll listener that
        // is not busy, and a page that differs from the one already requested.
        if (position == blocks.size() - 1 && nextPage != null && endlessScroll != null
                && !endlessScroll.isBusy() && !nextPage.equals(requestedPage)) {
            requestedPage = nextPage;
            // Not while the list is laying out: loadMore changes the adapter.
            holder.itemView.post(() -> endlessScroll.loadMore(nextPage));
        }
    }

    /**
     * A card: title, text and image from the block's content, a muted player for its media_url
     * (started by the autoplay listener), then its card elements.
     */
    static class CardViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView text;
        final ImageView image;
        final FrameLayout media;
        final LinearLayout elements;

        CardViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.card_title);
            text = itemView.findViewById(R.id.card_text);
            image = itemView.findViewById(R.id.card_image);
            media = itemView.findViewById(R.id.card_media);
            elements = itemView.findViewById(R.id.card_elements);
        }

        /**
         * String.valueOf turns non-string values such as numbers into text. A missing key stays
         * null, so the view shows nothing and is hidden.
         */
        private static String string(Map<String, Object> content, String key) {
            Object value = content.get(key);
            return value == null ? null : String.valueOf(value);
        }

        void bind(BlockInfo block, JsonNode directives) {
            Map<String, Object> content = block.getContent();
            title.setText(string(content, "title"));
            // Visibility is decided from the text just set, so both null and empty content hide
            // the view.
            title.setVisibility(TextUtils.isEmpty(title.getText()) ? View.GONE : View.VISIBLE);
            text.setText(string(content, "text"));
            text.setVisibility(TextUtils.isEmpty(text.getText()) ? View.GONE : View.VISIBLE);
            // Only the title is themed, using the card node of the directives.
            if (directives != null) {
                Themer.themeTextView("title", title, directives.path("card"));
            }

            String imageUrl = string(content, "image_url");
            image.setVisibility(TextUtils.isEmpty(imageUrl) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(imageUrl)) {
                ImageLoader.displayImage(imageUrl, image);
            }

            // Recycled holders still hold the previous block's player, so it is cleared before a
            // new one is added.
            media.removeAllViews();
            String mediaUrl = string(content, "media_url");
            media.setVisibility(TextUtils.isEmpty(mediaUrl) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(mediaUrl)) {
                PrireRoPlayerView playerView = new PrireRoPlayerView(media.getContext());
                // The media URL is kept as the view's tag; no controller is attached to the player
                // here.
                playerView.setTag(mediaUrl);
                media.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            // Only elements of type actions are drawn; elements of any other type are skipped.
            elements.removeAllViews();
            for (Map<String, Object> element : block.getElements()) {
                if ("actions".equals(element.get("type"))) {
                    ActionsElementViewImpl actions = new ActionsElementViewImpl();
                    actions.setCardElementConfig(ObjectMapperFactory.getObjectMapper().convertValue(element, ActionsElementConfig.class));
                    actions.setupView();
                    elements.addView(actions.getView());
                }
            }
        }
    }
}
