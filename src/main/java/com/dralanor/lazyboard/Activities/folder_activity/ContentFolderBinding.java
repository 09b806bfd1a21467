/*
 * Holds FolderActivity's handles on content_folder's views as plain mutable fields, which stay
 * null until assigned. The empty view is a BindingHolder, so its texts are reached through its
 * first, second and third fields.
 */
package com.dralanor.lazyboard.Activities.folder_activity;

import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.textfield.TextInputEditText;

/** The views of content_folder that FolderActivity keeps. */
public final class ContentFolderBinding {
    public AppCompatImageView arrowImageView;
    public BindingHolder emptyView;
    public AppCompatTextView folderIconTextView;
    public TextInputEditText folderNameEditText;
    public AppCompatCheckBox pastByOrderCheckBox;
    public ProgressBar progressBar;
}
