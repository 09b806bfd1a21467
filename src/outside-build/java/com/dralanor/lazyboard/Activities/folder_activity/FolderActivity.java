package com.dralanor.lazyboard.Activities.folder_activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dralanor.lazyboard.Activities.DateAndTimeActivity;
import com.dralanor.lazyboard.Activities.PhraseActivity;
import com.dralanor.lazyboard.Activities.PremiumActivity;
import com.dralanor.lazyboard.CustomViews.SafeLinearLayoutManager;
import com.dralanor.lazyboard.MyApplication;
import com.dralanor.lazyboard.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import unnamed.AnalyticsLogger;
import unnamed.BindingHolder;
import unnamed.ContentFolderBinding;
import unnamed.CursorHelper;
import unnamed.DatabaseHelper;
import unnamed.ErrorHelper;
import unnamed.Folder;
import unnamed.FolderActivityHelper;
import unnamed.FolderIds;
import unnamed.FolderItemsLoader;
import unnamed.ItemType;
import unnamed.KeyItem;
import unnamed.KeysAdapter;
import unnamed.KeysItemListener;
import unnamed.OnStartDragListener;
import unnamed.Phrase;
import unnamed.SelectionHelper;
import unnamed.ViewStyler;
import unnamed.b32;
import unnamed.ee2;
import unnamed.ft1;
import unnamed.gv1;
import unnamed.h80;
import unnamed.hu;
import unnamed.i80;
import unnamed.j80;
import unnamed.jj;
import unnamed.k31;
import unnamed.k80;
import unnamed.l80;
import unnamed.ly0;
import unnamed.m5;
import unnamed.m80;
import unnamed.n80;
import unnamed.na0;
import unnamed.o80;
import unnamed.p20;
import unnamed.p80;
import unnamed.q80;
import unnamed.t3;
import unnamed.wg0;

public final class FolderActivity extends m5 implements KeysItemListener, OnStartDragListener {
    public static final int ICON_REQUEST_CODE = 0;
    public wg0 itemTouchHelper;

    public KeysAdapter keysAdapter;

    public Folder currentFolder;
    public RecyclerView recyclerView;
    public SafeLinearLayoutManager layoutManager;
    public boolean isRandom;
    public boolean isSelecting;
    public boolean isDragging;
    public boolean isMediaFolder;
    public List<KeyItem> visibleItems = new ArrayList<>();
    public ArrayList<KeyItem> allItems = new ArrayList<>();
    public final DatabaseHelper dbHelper = new DatabaseHelper(this);
    /**
     * This stays -1 when the intent carries no extras.
     */
    public int parentFolderId = -1;
    public FirebaseAnalytics firebaseAnalytics;
    public BindingHolder binding;
    public SearchView searchView;
    public boolean allSelected = false;
    public MenuItem removeMenuItem;
    /**
     * This code differs from ICON_REQUEST_CODE so onActivityResult can tell the two results apart.
     */
    public final int PICK_IMAGE_REQUEST_CODE = 1;
    public final int maxItemCount = 1000;
    public MenuItem selectAllMenuItem;
    public LinearLayoutCompat emptyStateLayout;

    public final KeysAdapter getKeysAdapter() {
        return keysAdapter;
    }

    public final FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public final SearchView getSearchView() {
        return searchView;
    }

    /**
     * Deletes everything below folderId but leaves the folderId row itself to the caller. Each
     * subfolder is emptied depth-first before its own row is deleted. A folder with no subfolders
     * makes the loop run zero times.
     */
    public final void deleteFolderRecursive(String folderId) {
        // Fetch all subfolders of the current folder
        Cursor cursor = dbHelper.getSubFolders(folderId);

        // Recursively delete all subfolders
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String subFolderId = CursorHelper.getString(cursor, "folderId");
            // The recursive call is skipped when a subfolder has no children of its own. Its
            // phrases and row are still deleted on the next two lines.
            if (dbHelper.getSubFoldersCount(subFolderId) > 0) {
                // Recursively call deleteFolderRecursive for sub-folders
                deleteFolderRecursive(subFolderId);
            }
            // Delete the sub-folder's phrases and the sub-folder itself
            dbHelper.deletePhrasesInFolder(subFolderId);
            dbHelper.deleteFolder(subFolderId);
        }
    }

    /**
     * Leaves selection and drag modes. The flags are cleared before setItems, so the adapter is
     * always rebuilt with dragging off. The menu is rebuilt afterwards so onCreateOptionsMenu sees
     * the cleared flags.
     */
    public final void refresh() {
        isSelecting = isDragging = false;
        if (keysAdapter != null) {
            getKeysAdapter().setItems(allItems, MyApplication.isPremiumUser, dbHelper.hasMoreThanEightPhrases(), isDragging);
        }

        // Outside the trash the floating button is restored. In the trash it stays as onCreate
        // left it.
        if (!Objects.equals(currentFolder.folderId, FolderIds.getTrashFolderId(FolderActivity.this))) {
            ((FloatingActionButton) getBinding().third).f(true);
        }
        invalidateOptionsMenu();
    }

    /**
     * Positions index into allItems, and any past its end are skipped. In the trash an empty list
     * means "erase everything in the trash". Outside the trash an empty list deletes nothing and
     * only reloads. Outside the trash, photos and media folders are still deleted for good, while
     * folders and phrases are only moved to the trash.
     */
    public final void deleteItems(List<Integer> items) {
        final List<Integer> selectedItems = items;
        // Inside the trash folder items are erased permanently
        if (Objects.equals(currentFolder.folderId, FolderIds.getTrashFolderId(FolderActivity.this))) {
            boolean allSelected = items.isEmpty();
            if (allSelected) {
                for (KeyItem keyItem : allItems) {
                    if (keyItem.itemType == ItemType.Folder || keyItem.itemType == ItemType.RandomPhrase) {
                        // deleteFolderRecursive removes only descendants, not the folder row
                        // itself. Here that row goes with the parentFolderId delete below.
                        deleteFolderRecursive(keyItem.keyId);
                        dbHelper.deletePhrasesInFolder(keyItem.keyId);
                    }
                }
                dbHelper.deletePhrasesInFolder(currentFolder.folderId);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // One statement removes every direct child folder row of the trash. Their
                // descendants and phrases were already cleared in the loop above.
                db.delete("folders", "parentFolderId = ?", new String[]{currentFolder.folderId});
                db.close();
            } else {
                for (int pos : selectedItems) {
                    if (pos < allItems.size()) {
                        KeyItem keyItem = allItems.get(pos);
                        if (keyItem.itemType == ItemType.Folder || keyItem.itemType == ItemType.RandomPhrase) {
                            deleteFolderRecursive(keyItem.keyId);
                            // Descendants go first, then the folder row, then the phrases directly
                            // inside it.
                            dbHelper.deleteFolder(keyItem.keyId);
                            dbHelper.deletePhrasesInFolder(keyItem.keyId);
                        } else if (keyItem.itemType == ItemType.MediaFolder) {
                            dbHelper.deleteFolder(keyItem.keyId);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            // Photos of a media folder are matched by mediaId, while single photos
                            // are matched by photo_id below.
                            db.delete("photos", "mediaId = ?", new String[]{keyItem.keyId});
                            db.close();
                        } else {
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            db.delete("phrases", "phraseId = ?", new String[]{keyItem.keyId});
                            db.close();
                        }
                    }
                }
            }
        } else {
            for (int i : selectedItems) {
                if (i < allItems.size()) {
                    KeyItem keyItem = allItems.get(i);
                    if (keyItem.itemType == ItemType.PHOTO) {
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        db.delete("photos", "photo_id = ?", new String[]{keyItem.keyId});
                        db.close();
                    } else if (keyItem.itemType == ItemType.MediaFolder) {
                        dbHelper.deleteFolder(keyItem.keyId);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        db.delete("photos", "mediaId = ?", new String[]{keyItem.keyId});
                        db.close();
                    } else if (keyItem.itemType == ItemType.Folder || keyItem.itemType == ItemType.RandomPhrase) {
                        // Folders and phrases are moved into the trash folder rather than erased,
                        // which keeps them recoverable through restoreItem.
                        dbHelper.moveFolderTo(keyItem.keyId, FolderIds.getTrashFolderId(this));
                    } else {
                        dbHelper.movePhraseTo(keyItem.keyId, FolderIds.getTrashFolderId(this));
                    }
                }
            }
        }
        refresh();
        getKeysAdapter().clearSelection();
        // Both fields now point at one freshly loaded list, so a search filter that was active
        // before the delete is dropped.
        visibleItems = allItems = new FolderItemsLoader(11, new hu(this, 0)).loadItems(currentFolder.folderId);
        getKeysAdapter().setItems(visibleItems, MyApplication.isPremiumUser, dbHelper.hasMoreThanEightPhrases(), false);
    }

    public final RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public final void showRenameDialog(String keyId, String currentName, boolean isPhoto) {
        final EditText input = new EditText(this);
        int maxLines = 1;
        input.setMaxLines(maxLines);
        input.setMinLines(1);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(currentName);
        // The old name is selected on focus, so typing replaces it.
        input.setSelectAllOnFocus(true);
        ViewStyler.styleEditText(input);
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        b32 builder = new b32(this);
        ((t3) builder.m).e = getString(R.string.set_photo_name);
        ((t3) builder.m).r = input;
        builder.o(getString(R.string.done), new k80(isPhoto, FolderActivity.this, input, keyId, imm));
        builder.n(getString(R.string.cancel), new l80(imm, input, 0));
        builder.d().show();
    }

    public final LinearLayoutCompat getEmptyStateLayout() {
        return emptyStateLayout;
    }

    @Override
    public final void updatePhraseFolders(ArrayList<KeyItem> items) {
        for (KeyItem item : items) {
            if (item.itemType == ItemType.Phrase) {
                new Date().toString();
                // Move the phrase into the current folder
                ContentValues values = new ContentValues();
                values.put("title", item.title);
                values.put("phrase", item.content);
                values.put("timestamp", item.time);
                values.put("color", item.phraseColor);
                values.put("folderId", currentFolder.folderId);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.update("phrases", values, "phraseId = ?", new String[]{item.keyId});
                db.close();
            }
        }
    }

    @Override
    public final void restoreItem(int pos) {
        new AnalyticsLogger(new na0(FolderActivity.this, 3)).logEvent(getFirebaseAnalytics(), "restore_item_fro_trash", new HashMap<>());
        // Restoring reuses the move flow with a single-position selection.
        FolderActivityHelper.moveItems(FolderActivity.this, SelectionHelper.singleSelection(pos));
    }

    @Override
    public final void openPremiumPage() {
        Map<String, Object> myEvent = new HashMap<>();
        new AnalyticsLogger(new na0(FolderActivity.this, 3)).logEvent(getFirebaseAnalytics(), "get_premium_row_inside_folder", myEvent);
        Intent premiumIntent = new Intent(FolderActivity.this, PremiumActivity.class);
        startActivity(premiumIntent);
    }

    @Override
    public final void onItemLongClick(int pos) {
        String status = "less_than_8";
        if (dbHelper.hasMoreThanEightPhrases()) status = "more_than_8";
        // The phrase-count query above runs even when the position is out of range and the method
        // then returns.
        if (pos >= allItems.size()) return;
        if (!isSelecting) {
            Map<String, Object> myEvent = new HashMap<>();
            myEvent.put("current_phrases_count", status);
            new AnalyticsLogger(new na0(FolderActivity.this, 3)).logEvent(getFirebaseAnalytics(), "on_long_click_to_delete", myEvent);
            isSelecting = true;
            ((FloatingActionButton) getBinding().third).d(true);
            invalidateOptionsMenu();
        }
        FolderActivityHelper.toggleSelection(FolderActivity.this, pos);
    }

    @Override
    public final void showDeleteDialog(final int pos) {
        KeyItem keyItem = allItems.get(pos);
        boolean isArabic = Locale.getDefault().getLanguage().equals("ar");
        String word = getString(keyItem.itemType == ItemType.Phrase ? R.string.phrase : R.string.folder), message =
                getString(R.string.delete) + " " + word + " " + getString(R.string.permanently) + "?";
        // For Arabic a fixed sentence replaces the word-by-word message. Any non-phrase item is
        // called a folder.
        if (isArabic) {
            String arabicWord = keyItem.itemType == ItemType.Phrase ? "حذف العبارة نهائياً؟" : "حذف المجلد نهائياً؟";
            message = arabicWord;
        }
        b32 builder = new b32(this);
        ((t3) builder.m).c = android.R.drawable.ic_dialog_alert;
        ((t3) builder.m).e = message;
        builder.o(getString(R.string.yes), new o80(FolderActivity.this, pos));
        builder.n(getString(R.string.no), new n80(1));
        builder.p();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ICON_REQUEST_CODE) {
            if (data != null && data.hasExtra("icon")) {
                String icon = data.getStringExtra("icon");
                if (icon != null && icon.length() > 0) {
                    new AnalyticsLogger(new na0(FolderActivity.this, 3)).logEvent(getFirebaseAnalytics(), "icon_selected", new HashMap<>());
                    ((AppCompatTextView) ((ContentFolderBinding) getBinding().second).folderIconTextView).setText(data.getStringExtra("icon"));
                    String selectedIcon = data.getStringExtra("icon");
                    currentFolder.icon = selectedIcon == null ? "" : selectedIcon;
                    dbHelper.updateFolder(currentFolder, parentFolderId);
                }
            }
            if (data != null && data.hasExtra("folder_selected")) {
                boolean isFolderSelected = data.getBooleanExtra("folder_selected", false);
                if (isFolderSelected) {
                    // refresh runs before the reload so selection mode is already left when the
                    // items come back.
                    refresh();
                    FolderActivityHelper.reloadItems(FolderActivity.this);
                }

            }
        } else if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                ((ProgressBar) ((ContentFolderBinding) getBinding().second).progressBar).setVisibility(View.VISIBLE);
                gv1.v(ee2.m(FolderActivity.this), null, new jj(this, imageUri, null, 7), 3);
            }
        }
    }

    /**
     * Writes a PNG into the app's external Pictures directory and returns its absolute path. The
     * file name is the current time in milliseconds, so two saves in the same millisecond would
     * write one file. The stream is closed even if compress throws.
     */
    public final String saveBitmap(Bitmap bitmap) throws IOException {
        File file;
        File external = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        file = new File(external, System.currentTimeMillis() + ".png");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        String pathname = file.getAbsolutePath();
        return pathname;
    }

    public final BindingHolder getBinding() {
        return binding;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = getLayoutInflater().inflate(R.layout.activity_folder, null, false);
        View contentView = ft1.h(rootView, R.id.content_folder);
        if (contentView == null) {
            ErrorHelper.throwNullPointer("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.content_folder)));
            return;
        }

        // Bind the content layout, stopping at the first missing view
        int missingId = 0;
        AppCompatImageView arrowImageView = null;
        View emptyView = null;
        BindingHolder emptyBinding = null;
        AppCompatTextView folderIconTextView = null;
        TextInputEditText folderNameEditText = null;
        AppCompatCheckBox pastByOrderCheckBox = null;
        ProgressBar progressBar = null;
        // These views are only checked for presence and not kept. The recycler view is fetched
        // again with findViewById below.
        if ((AppCompatTextView) ft1.h(contentView, R.id.appCompatTextView) == null) {
            missingId = R.id.appCompatTextView;
        } else if ((arrowImageView = (AppCompatImageView) ft1.h(contentView, R.id.arrowImageView)) == null) {
            missingId = R.id.arrowImageView;
        } else if ((CardView) ft1.h(contentView, R.id.cardView) == null) {
            missingId = R.id.cardView;
        } else if ((emptyView = ft1.h(contentView, R.id.empty_view)) == null) {
            missingId = R.id.empty_view;
        } else {
            emptyBinding = BindingHolder.bind(emptyView);
            if ((folderIconTextView = (AppCompatTextView) ft1.h(contentView, R.id.folderIconTextView)) == null) {
                missingId = R.id.folderIconTextView;
            } else if ((folderNameEditText = (TextInputEditText) ft1.h(contentView, R.id.folderNameEditText)) == null) {
                missingId = R.id.folderNameEditText;
            } else if ((pastByOrderCheckBox = (AppCompatCheckBox) ft1.h(contentView, R.id.pastByOrderCheckBox)) == null) {
                missingId = R.id.pastByOrderCheckBox;
            } else if ((RecyclerView) ft1.h(contentView, R.id.phrasesFolderRecyclerView) == null) {
                missingId = R.id.phrasesFolderRecyclerView;
            } else if ((progressBar = (ProgressBar) ft1.h(contentView, R.id.progressBar2)) == null) {
                missingId = R.id.progressBar2;
            }
        }
        if (missingId != 0) {
            ErrorHelper.throwNullPointer("Missing required view with ID: ".concat(contentView.getResources().getResourceName(missingId)));
            return;
        }
        ConstraintLayout contentLayout = (ConstraintLayout) contentView;
        ContentFolderBinding contentBinding = new ContentFolderBinding();
        contentBinding.arrowImageView = arrowImageView;
        contentBinding.emptyView = emptyBinding;
        contentBinding.folderIconTextView = folderIconTextView;
        contentBinding.folderNameEditText = folderNameEditText;
        contentBinding.pastByOrderCheckBox = pastByOrderCheckBox;
        contentBinding.progressBar = progressBar;
        FloatingActionButton fab = (FloatingActionButton) ft1.h(rootView, R.id.fab);
        if (fab == null) {
            ErrorHelper.throwNullPointer("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.fab)));
            return;
        }
        Toolbar toolbar = (Toolbar) ft1.h(rootView, R.id.toolbar);
        if (toolbar == null) {
            ErrorHelper.throwNullPointer("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.toolbar)));
            return;
        }
        binding = new BindingHolder((CoordinatorLayout) rootView, contentBinding, fab, toolbar, 0);

        setContentView((CoordinatorLayout) getBinding().root);
        ViewStyler.styleEditText((TextInputEditText) contentBinding.folderNameEditText);
        E((Toolbar) getBinding().first);
        FolderActivityHelper.setupWindow(FolderActivity.this, false);
        FolderActivityHelper.setupRootView((CoordinatorLayout) getBinding().root);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        ft1 supportActionBar = v();
        supportActionBar.L();
        ft1 actionBar = v();
        actionBar.K(true);
        emptyStateLayout = findViewById(R.id.emptyStateLayout);
        recyclerView = findViewById(R.id.phrasesFolderRecyclerView);
        // Bundle.getInt returns 0 for a missing key, so parentFolderId is -1 only when the intent
        // has no extras at all. An intent that has extras but no "parentFolderId" yields 0, as
        // happens for subfolders opened from onItemClick whose item has an empty parent id.
        int foldersCount = getIntent().getExtras() != null ? getIntent().getExtras().getInt("foldersCount") : 0;
        parentFolderId = getIntent().getExtras() != null ? getIntent().getExtras().getInt("parentFolderId") : -1;
        isRandom = getIntent().getExtras() != null ? getIntent().getExtras().getBoolean("isRandom") : false;
        isMediaFolder = getIntent().getExtras() != null ? getIntent().getExtras().getBoolean("isMediaFolder") : false;
        // The default name is the capital label followed by foldersCount, for example the folder
        // label plus " 3" when 3 is passed. It is replaced when a folder extra is given.
        if (isMediaFolder) {
            String foldersCountString = getString(R.string.capital_media) + " " + foldersCount;
            ((TextInputEditText) contentBinding.folderNameEditText).setText(foldersCountString);
        } else {
            String foldersCountString = getString(R.string.capital_folder) + " " + foldersCount;
            ((TextInputEditText) contentBinding.folderNameEditText).setText(foldersCountString);
        }
        // An existing folder was passed in, and its stored name and icon replace the defaults.
        if (getIntent().hasExtra("folder")) {
            Serializable serializable = getIntent().getExtras() != null ? getIntent().getExtras().getSerializable("folder") : null;
            currentFolder = serializable instanceof Folder ? (Folder) serializable : null;
            ((TextInputEditText) contentBinding.folderNameEditText).setText(currentFolder.folderName);
            ((AppCompatTextView) contentBinding.folderIconTextView).setText(currentFolder.icon);
        }

        // No folder was passed in, so a new row is inserted right away. Just opening this screen
        // in that mode creates a folder, named and iconed from whatever the views hold at this
        // point.
        if (currentFolder == null) {
            currentFolder = new Folder();
            if (isRandom) {
                ((AppCompatTextView) contentBinding.folderIconTextView).setText("\uD83C\uDFB2");
                currentFolder.icon = "\uD83C\uDFB2";
            } else if (isMediaFolder) {
                ((AppCompatTextView) contentBinding.folderIconTextView).setText("\uD83C\uDF04");
                currentFolder.icon = "\uD83C\uDF04";
            } else {
                currentFolder.setIcon(((AppCompatTextView) contentBinding.folderIconTextView).getText().toString());
            }
            currentFolder.folderName = String.valueOf(((TextInputEditText) contentBinding.folderNameEditText).getText());
            getSharedPreferences(ly0.b(this), MODE_PRIVATE);
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // The pattern writes a literal 'Z', so the text is only correct because the formatter
            // is forced to UTC here. Removing this line would stamp local time labelled as UTC.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String currentTimeStamp = dateFormat.format(new Date()).toString();
            currentFolder.timestamp = currentTimeStamp;
            // The row id returned by insertFolder becomes the folder id as a string. Later trash
            // and main checks compare against this string.
            currentFolder.setFolderId(String.valueOf(dbHelper.insertFolder(currentFolder, parentFolderId)));
        }

        // Media and trash folders swap the default empty-state text for their own.
        if (isMediaFolder) {
            ((AppCompatTextView) emptyBinding.second).setVisibility(View.GONE);
            ((AppCompatTextView) emptyBinding.first).setVisibility(View.VISIBLE);
        } else if (Objects.equals(currentFolder.folderId, FolderIds.getTrashFolderId(this))) {
            ((AppCompatTextView) emptyBinding.second).setVisibility(View.GONE);
            ((AppCompatTextView) emptyBinding.third).setVisibility(View.VISIBLE);
        }

        // The paste-by-order checkbox is only shown for random folders.
        if (!isRandom) {
            ((AppCompatCheckBox) contentBinding.pastByOrderCheckBox).setVisibility(View.GONE);
        } else {
            ((AppCompatCheckBox) contentBinding.pastByOrderCheckBox).setChecked(currentFolder != null ? currentFolder.randomFolderStatus : false);
        }

        TextWatcher textWatcher = new p20(FolderActivity.this, 1);
        ((TextInputEditText) contentBinding.folderNameEditText).addTextChangedListener(textWatcher);

        ((TextInputEditText) contentBinding.folderNameEditText).setOnEditorActionListener(new j80(FolderActivity.this));

        // Only outside the trash does the floating button get a click handler.
        if (!Objects.equals(currentFolder.folderId, FolderIds.getTrashFolderId(this))) {
            String itemsCountString = "less_than_8";
            if (dbHelper.hasMoreThanEightPhrases()) itemsCountString = "more_than_8";
            final String finalItemsCountString = itemsCountString;
            ((FloatingActionButton) getBinding().third).setOnClickListener(new h80(FolderActivity.this, 2, finalItemsCountString));
        } else {
            ((FloatingActionButton) getBinding().third).d(true);
        }

        String phrasesCountString = "less_than_8";
        if (dbHelper.hasMoreThanEightPhrases()) phrasesCountString = "more_than_8";

        // Main, random, media and trash folders keep their icon locked. Only main and trash also
        // lock the name. Random and media folders are recognised by their icon string alone, so
        // any folder carrying one of those icons is locked the same way.
        if (Objects.equals(currentFolder.folderId, FolderIds.getMainFolderId(this)) || Objects.equals(currentFolder.icon, "\uD83C\uDFB2") || Objects.equals(currentFolder.icon, "\uD83C\uDF04") || Objects.equals(currentFolder.folderId, FolderIds.getTrashFolderId(this))) {
            ((AppCompatImageView) contentBinding.arrowImageView).setEnabled(false);
            ((AppCompatTextView) contentBinding.folderIconTextView).setEnabled(false);
            if (Objects.equals(currentFolder.folderId, FolderIds.getMainFolderId(FolderActivity.this)))
                ((TextInputEditText) contentBinding.folderNameEditText).setEnabled(false);
            else if (Objects.equals(currentFolder.folderId, FolderIds.getTrashFolderId(FolderActivity.this)))
                ((TextInputEditText) contentBinding.folderNameEditText).setEnabled(false);

        } else {
            String finalPhrasesCountString = phrasesCountString;
            ((AppCompatImageView) contentBinding.arrowImageView).setOnClickListener(new h80(FolderActivity.this, 0, finalPhrasesCountString));
            ((AppCompatTextView) contentBinding.folderIconTextView).setOnClickListener(new h80(FolderActivity.this, 1, finalPhrasesCountString));
        }


        ((AppCompatCheckBox) contentBinding.pastByOrderCheckBox).setOnCheckedChangeListener(new i80(FolderActivity.this, 0));
    }

    @Override
    public final void onStartDrag(k31 viewHolder) {
        // A drag request is ignored while no touch helper has been set.
        if (itemTouchHelper != null) itemTouchHelper.r(viewHolder);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        if (isDragging) {
            v().K(true);
            return true;
        } else if (isSelecting) {
            getMenuInflater().inflate(R.menu.selected_menu, menu);
            return true;
        }

        ((Toolbar) getBinding().first).setTitle(getString(R.string.capital_folder));
        // A missing folder or folder id falls back to 0, so the comparison below always has a
        // non-null receiver.
        Object folderId = currentFolder != null && currentFolder.folderId != null ? currentFolder.folderId : 0;
        if (!folderId.equals(FolderIds.getTrashFolderId(FolderActivity.this))) {
            getMenuInflater().inflate(R.menu.drag_drop_menu, menu);
            MenuItem searchItem = menu.findItem(R.id.menu_search);
            searchView = (SearchView) searchItem.getActionView();
            ViewStyler.styleSearchView(getSearchView());
            getSearchView().setOnQueryTextListener(new p80(0, FolderActivity.this));
            getSearchView().setOnCloseListener(new q80(0, FolderActivity.this));
        } else {
            getMenuInflater().inflate(R.menu.selected_menu, menu);
            removeMenuItem = menu.findItem(R.id.menu_remove);
            selectAllMenuItem = menu.findItem(R.id.select_all);
            MenuItem moveItem = menu.findItem(R.id.menu_move);
            moveItem.setVisible(false);
            // In the trash, moving is never offered. Remove and select-all appear only when there
            // is something to act on.
            if (visibleItems.isEmpty()) {
                if (removeMenuItem != null) removeMenuItem.setVisible(false);
                if (selectAllMenuItem != null) selectAllMenuItem.setVisible(false);
            } else {
                if (removeMenuItem != null) removeMenuItem.setVisible(true);
                if (selectAllMenuItem != null) selectAllMenuItem.setVisible(true);
            }
        }
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == R.id.menu_remove) {
            // This only builds the confirmation message. The chosen action runs from the dialog's
            // yes handler.
            String deleteMessage = "";
            if (isMediaFolder) {
                int selectedItems = getKeysAdapter().selectedItems.size();
                boolean isArabic = Locale.getDefault().getLanguage().equals("ar");
                String word = getString(selectedItems == 1 ? R.string.photo : R.string.photos);
                deleteMessage = getString(R.string.delete) + " " + selectedItems + " " + word + " " + getString(R.string.permanently) + "?";
                // Arabic gets fixed sentences for one and two items. Three or more fall back to
                // the concatenated form.
                if (isArabic) {
                    if (selectedItems == 1)
                        deleteMessage = "حذف صورة واحدة نهائياً؟";
                    else if (selectedItems == 2) deleteMessage = "حذف صورتان نهائياً؟";
                    else
                        deleteMessage = getString(R.string.move) + " " + selectedItems + " " + word + " " + getString(R.string.permanently) + "?";
                }
            } else {
                // In the trash the message speaks of the whole trash, not of a count.
                if (Objects.equals(currentFolder.folderId, FolderIds.getTrashFolderId(FolderActivity.this)))
                    deleteMessage = getString(R.string.are_you_sure_you_want_to_permanently_erase_the_items_in_the_trash);
                else {
                    int selectedItems = getKeysAdapter().selectedItems.size();
                    boolean isArabic = Locale.getDefault().getLanguage().equals("ar");
                    String word = getString(selectedItems == 1 ? R.string.phrase : R.string.phrases);
                    deleteMessage = getString(R.string.move) + " " + selectedItems + " " + word + " " + getString(R.string.to_trash_folder) + "?";
                    if (isArabic) {
                        if (selectedItems == 1)
                            deleteMessage = "نقل عبارة واحدة إلي مجلد المحذوفات؟";
                        else if (selectedItems == 2)
                            deleteMessage = "نقل عباراتان إلي مجلد المحذوفات؟";
                        else
                            deleteMessage = getString(R.string.move) + " " + selectedItems + " " + word + " " + getString(R.string.to_trash_folder) + "?";
                    }
                }
            }
            TextView showAlertText = new TextView(FolderActivity.this);
            showAlertText.setText(deleteMessage);
            showAlertText.setTextSize(18);
            showAlertText.setTextColor(Color.BLACK);
            showAlertText.setGravity(Gravity.CENTER);
            showAlertText.setPadding(5, 10, 5, 5);
            b32 builder = new b32(this);
            ((t3) builder.m).c = android.R.drawable.ic_dialog_alert;
            ((t3) builder.m).f = showAlertText;
            builder.o(getString(R.string.yes), new m80(FolderActivity.this, deleteMessage, 0));
            builder.n(getString(R.string.no), new n80(0));
            builder.p();
        } else if (menuId == R.id.menu_move) {
            SparseBooleanArray selectedItems = getKeysAdapter().getSelectedItems();
            FolderActivityHelper.moveItems(FolderActivity.this, selectedItems);
        } else if (menuId == R.id.menu_search) {
            Map<String, Object> myEvent = new HashMap<>();
            new AnalyticsLogger(new na0(FolderActivity.this, 3)).logEvent(getFirebaseAnalytics(), "search_in_folder", myEvent);
        } else if (menuId == R.id.select_all) {
            if (keysAdapter != null) {
                if (!this.allSelected) {
                    // Marks every adapter position from 0 to size-1, so with 5 items positions 0
                    // to 4 become selected. A second press clears them and restores the title.
                    final int size = getKeysAdapter().items.size();
                    for (int i = 0; i < size; i++) {
                        getKeysAdapter().selectedItems.put(i, true);
                    }
                    getKeysAdapter().d();
                } else {
                    getKeysAdapter().clearSelection();
                }
                this.allSelected = !this.allSelected;
                if (selectAllMenuItem != null)
                    selectAllMenuItem.setTitle(this.allSelected ? getString(R.string.unselect_all) : getString(R.string.select_all));

                // The toolbar shows the number selected, or the folder title when nothing is
                // selected.
                if (getKeysAdapter().selectedItems.size() > 0)
                    ((Toolbar) getBinding().first).setTitle(String.valueOf(getKeysAdapter().selectedItems.size()));
                else ((Toolbar) getBinding().first).setTitle(getString(R.string.capital_folder));
            }
        } else if (menuId == R.id.menu_drag) {
            if (keysAdapter != null) {
                // Drag mode works on visibleItems, and the menu rebuild below empties the toolbar
                // menu.
                isDragging = true;
                getKeysAdapter().setItems(visibleItems, MyApplication.isPremiumUser, dbHelper.hasMoreThanEightPhrases(), isDragging);
                ((FloatingActionButton) getBinding().third).d(true);
                invalidateOptionsMenu();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (currentFolder != null && !isSelecting)
            FolderActivityHelper.reloadItems(FolderActivity.this);

        //Log Phrases Count
        String status1 = "less_than_8";
        if (dbHelper.hasMoreThanEightPhrases()) status1 = "more_than_8";
        getFirebaseAnalytics().setUserProperty("android_phrases_count", status1);
        // Build.ID names the OS build, so every device on the same build reports the same value
        // for this property.
        String ANDROID_ID = Build.ID;
        getFirebaseAnalytics().setUserProperty("android_id", ANDROID_ID);
    }

    @Override
    public final boolean D() {
        if (isSelecting || isDragging) {
            getKeysAdapter().clearSelection();
            refresh();
        } else finish();
        return true;
    }

    @Override
    public final void onItemClick(int pos) {
        if (isDragging) return;
        if (pos < visibleItems.size()) {
            if (isSelecting) {
                FolderActivityHelper.toggleSelection(FolderActivity.this, pos);
                return;
            }

            KeyItem keysItem = visibleItems.get(pos);
            if (keysItem.itemType == ItemType.Folder || keysItem.itemType == ItemType.MediaFolder || keysItem.itemType == ItemType.RandomPhrase) {
                //That's The Folder
                Intent folderIntent = new Intent(FolderActivity.this, FolderActivity.class);
                Folder folder = new Folder();
                folder.folderId = keysItem.keyId;
                folder.folderName = keysItem.title;
                folder.timestamp = keysItem.time;
                folder.icon = keysItem.word;
                folderIntent.putExtra("folder", folder);
                //If It's Random, Open As Random Folder
                folderIntent.putExtra("isRandom", Objects.equals(folder.icon, "\uD83C\uDFB2"));
                // Integer.parseInt throws on a non-numeric parent id. An empty id is skipped,
                // which leaves the child with parentFolderId 0.
                if (keysItem.parentFolderId.length() > 0)
                    folderIntent.putExtra("parentFolderId", Integer.parseInt(keysItem.parentFolderId));
                startActivity(folderIntent);
            } else {
                KeyItem keysItems = visibleItems.get(pos);
                Phrase phrase = new Phrase();
                phrase.phraseId = keysItems.keyId;
                phrase.title = keysItems.title;
                phrase.phrase = keysItems.content;
                phrase.timestamp = keysItems.time;
                phrase.color = keysItems.phraseColor;
                // Color "-200" marks a date-and-time phrase. It is checked before the item type,
                // so such an item opens DateAndTimeActivity whatever its type.
                if (phrase.color.equals("-200")) {
                    Intent calendarIntent = new Intent(FolderActivity.this, DateAndTimeActivity.class);
                    calendarIntent.putExtra("phrase", phrase);
                    calendarIntent.putExtra("folder", currentFolder);
                    startActivity(calendarIntent);
                } else if (keysItems.itemType == ItemType.Phrase) {
                    Intent phraseIntent = new Intent(FolderActivity.this, PhraseActivity.class);
                    phraseIntent.putExtra("phraseId", keysItems.keyId);
                    phraseIntent.putExtra("folder", currentFolder);
                    startActivity(phraseIntent);
                } else if (keysItems.itemType == ItemType.PHOTO) {
                    if (!FolderActivity.this.isFinishing() && !FolderActivity.this.isDestroyed()) {
                        // For photos the item content is passed as the key id and the title as the
                        // current name.
                        showRenameDialog(keysItems.content, keysItems.title, true);
                    }
                }
            }
        }
    }
}
