package com.prirero.android.fragments;

import androidx.annotation.NonNull;

import com.prirero.android.models.ds.SourceConsumer;

import java.util.List;
import java.util.Map;

/**
 * Hands the loaded repliers of a comment screen to its replier picker.
 */
public class RepliersSourceConsumer implements SourceConsumer {

    private final CommentFragment fragment;

    public RepliersSourceConsumer(CommentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSourceLoaded(@NonNull List<Map<String, Object>> repliers) {
        fragment.updateReplierRows(repliers);
    }
}
