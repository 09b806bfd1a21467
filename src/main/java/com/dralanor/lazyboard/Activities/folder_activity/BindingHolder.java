package com.dralanor.lazyboard.Activities.folder_activity;

import android.view.View;

import com.dralanor.lazyboard.R;

/**
 * The folder screen's view bindings. activity_folder: root, second = content_folder's binding,
 * third = the add button, first = the toolbar. empty_view: first = the media text, second = the
 * default text, third = the trash text.
 */
public final class BindingHolder {
    public final Object root;
    public final Object first;
    public final Object second;
    public final Object third;

    public BindingHolder(Object root, Object second, Object third, Object first, int layout) {
        this.root = root;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static BindingHolder bind(View emptyView) {
        return new BindingHolder(emptyView, emptyView.findViewById(R.id.emptyDefaultTextView),
                emptyView.findViewById(R.id.emptyTrashTextView), emptyView.findViewById(R.id.emptyMediaTextView), 1);
    }
}
