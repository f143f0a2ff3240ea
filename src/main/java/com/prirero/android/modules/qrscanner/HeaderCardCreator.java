/*
 * Builds the view of a scan result's header card from the content map of a BlockInfo.
 * createNewBlockView must run first: it inflates the layout into blockView, and setupBlockView and
 * themeBlockView then find their views by id in it. setupBlockView fills or hides the title, the
 * text and the image. Reload triggers and actions add nothing, and the input key is null.
 */
package com.prirero.android.modules.qrscanner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.prirero.android.R;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.BlockInfo;
import com.prirero.android.utils.image.ImageLoader;

import java.util.Map;

/**
 * Draws the header card of a scan result from its content: "title", "text" and "image_url".
 */
public class HeaderCardCreator extends BlockCreator {

    private final BlockInfo blockInfo;
    private ViewGroup blockView;

    HeaderCardCreator(BlockInfo blockInfo) {
        this.blockInfo = blockInfo;
    }

    /**
     * Inflates the card into parent's context; position is the card's place among the parent's
     * children when it is added.
     */
    public HeaderCardCreator createNewBlockView(ViewGroup parent, int position) {
        // Passing false for attachToRoot gives the view the parent's layout params without adding
        // it to the parent.
        blockView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.block_header_card, parent, false);
        // The tag keeps the card's position so the caller can read it back from the view.
        blockView.setTag(position);
        return this;
    }

    /**
     * The card shows only its own content, so no reload reaches it.
     */
    public BlockCreator registerReloadTriggers() {
        return this;
    }

    @Nullable
    @Override
    public String getBlockInputKey() {
        return null;
    }

    @Override
    public ViewGroup getBlockView() {
        return blockView;
    }

    @Override
    public BlockCreator setupBlockView() {
        Map<String, Object> content = blockInfo.getContent();
        setText(R.id.card_title, content.get("title"));
        setText(R.id.card_text, content.get("text"));
        ImageView image = blockView.findViewById(R.id.card_image);
        Object imageUrl = content.get("image_url");
        // With no "image_url" the image view is hidden. Otherwise it is shown only from the
        // loader's callback, once a drawable arrives.
        if (imageUrl == null) {
            image.setVisibility(View.GONE);
        } else {
            ImageLoader.displayImage(String.valueOf(imageUrl), image, drawable -> image.setVisibility(View.VISIBLE));
        }
        return this;
    }

    private void setText(int id, @Nullable Object text) {
        TextView view = blockView.findViewById(id);
        // A null value clears and hides the view. Any other value is shown through String.valueOf,
        // so a number 42 becomes "42".
        view.setText(text == null ? "" : String.valueOf(text));
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public BlockCreator themeBlockView() {
        ((TextView) blockView.findViewById(R.id.card_title)).setTextColor(Themer.getColorPrimary());
        return this;
    }

    @Override
    public BlockCreator setupActions() {
        return this;
    }
}
