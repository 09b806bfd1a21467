/*
 * Shows one folder's contents from the SQLite database behind DatabaseHelper: phrases, subfolders,
 * random-phrase folders, media folders and photos. The screen lets the user rename the folder,
 * pick its icon, and add, select, drag, search, move and delete items. On creation it opens the
 * folder passed in the intent, or inserts a new folder row at once when none is passed. allItems
 * is the folder's full list and visibleItems the shown one. Every position from the adapter or a
 * selection indexes visibleItems. The flags isSelecting and isDragging choose which menu
 * onCreateOptionsMenu builds, so each mode change ends with invalidateOptionsMenu. Loading,
 * filtering, selection toggling and photo import go through FolderActivityKt, and the trash folder
 * hides the add button and deletes for good.
 */
package com.dralanor.lazyboard.Activities.folder_activity;

import android.app.Activity;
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
import android.text.Editable;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralanor.lazyboard.Activities.DateAndTimeActivity;
import com.dralanor.lazyboard.Activities.FolderIconsActivity;
import com.dralanor.lazyboard.Activities.PhraseActivity;
import com.dralanor.lazyboard.Activities.PremiumActivity;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import app.backup.DatabaseHelper;
import app.backup.KeyboardSettings;
import app.backup.SpecialFolders;
import app.dialog.DragListener;
import app.dialog.KeyActionListener;
import app.folder.FolderActivityKt;
import app.keylist.KeyListAdapter;
import app.model.Folder;
import app.model.PhraseItem;
import app.model.PhraseItem.Kind;
import app.model.SavedItem;

public final class FolderActivity extends AppCompatActivity implements KeyActionListener, DragListener {
    /**
     * Request code for the icon picker; onActivityResult reads both an "icon" extra and a
     * "folder_selected" extra under this same code.
     */
    public static final int ICON_REQUEST_CODE = 0;
    /**
     * Null until assigned; while it is null, onDragStart ignores drag requests.
     */
    public ItemTouchHelper itemTouchHelper;

    public KeyListAdapter keysAdapter;

    /**
     * The folder on screen; onCreate leaves it non-null, and its string id is compared with the
     * trash and clipboard ids to switch behaviour.
     */
    public SavedItem currentFolder;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    /**
     * Read from the intent; only a random folder shows the paste-in-order checkbox.
     */
    public boolean isRandom;
    /**
     * Set by the first long press and cleared by refresh; while true, clicks toggle selection, the
     * selection menu is shown and onResume does not reload the list.
     */
    public boolean isSelecting;
    /**
     * Set by the drag menu item; while true, clicks are ignored and the toolbar shows no menu
     * items.
     */
    public boolean isDragging;
    public boolean isMediaFolder;
    /**
     * Can be a filtered subset during a search; refresh and the search close listener make it
     * refer to the same list object as allItems rather than a copy.
     */
    public List<PhraseItem> visibleItems = new ArrayList<>();
    public ArrayList<PhraseItem> allItems = new ArrayList<>();
    public final DatabaseHelper dbHelper = new DatabaseHelper(this, null);
    /**
     * Stays -1 only when the intent has no extras; it is passed on every insertFolder and
     * updateFolder call.
     */
    public int parentFolderId = -1;
    public FirebaseAnalytics firebaseAnalytics;
    public BindingHolder binding;
    public SearchView searchView;
    /**
     * Tracks the select-all toggle state; refresh resets it to false.
     */
    public boolean allSelected = false;
    public MenuItem removeMenuItem;
    /**
     * Kept distinct from ICON_REQUEST_CODE (0), so onActivityResult can tell a picked image from
     * an icon result.
     */
    public final int PICK_IMAGE_REQUEST_CODE = 1;
    public final int maxItemCount = 1000;
    public MenuItem selectAllMenuItem;
    public LinearLayoutCompat emptyStateLayout;

    public final KeyListAdapter getKeysAdapter() {
        return keysAdapter;
    }

    public final FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public final SearchView getSearchView() {
        return searchView;
    }

    /**
     * Depth-first delete of everything below folderId, leaving folderId's own row and phrases to
     * the caller. Example: A holds B and B holds C; a call on A finds B, recurses into B, deletes
     * C's phrases and row, then returns and deletes B's phrases and row.
     */
    public final void deleteFolderRecursive(String folderId) {
        // Fetch all subfolders of the current folder
        Cursor cursor = dbHelper.getSubfolderCursor(folderId);

        // Recursively delete all subfolders
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // Child folder rows carry their id in the "folderId" column.
            String subFolderId = cursor.getString(cursor.getColumnIndexOrThrow("folderId"));
            // The child count only decides whether to recurse; a childless folder would loop zero
            // times anyway. The cursor is closed before recursing so nested calls do not keep
            // extra cursors open.
            Cursor subCursor = dbHelper.getSubfolderCursor(subFolderId);
            int subCount = subCursor.getCount();
            subCursor.close();
            if (subCount > 0) {
                // Recursively call deleteFolderRecursive for sub-folders
                deleteFolderRecursive(subFolderId);
            }
            // Delete the sub-folder's phrases and the sub-folder itself
            dbHelper.deletePhrasesInFolder(subFolderId);
            dbHelper.deleteFolder(subFolderId);
        }
        cursor.close();
    }

    /**
     * Leaves selection and drag modes. The flags are cleared before setItems, so the adapter is
     * always rebuilt with dragging off, on the full list, as the rebuilt menu's search is closed.
     * The menu is rebuilt afterwards so onCreateOptionsMenu sees the cleared flags.
     */
    public final void refresh() {
        isSelecting = isDragging = allSelected = false;
        // Selection positions are no longer needed here, so the shown list can go back to the full
        // one.
        visibleItems = allItems;
        if (keysAdapter != null) {
            getKeysAdapter().updateKeys(visibleItems, MyApplication.isPro, dbHelper.getPhraseAndPhotoCount(), isDragging);
        }

        // In the trash the add button stays hidden, matching onCreate.
        if (!Objects.equals(currentFolder.getFolderId(), SpecialFolders.trashFolderId(FolderActivity.this))) {
            ((FloatingActionButton) getBinding().third).show();
        }
        invalidateOptionsMenu();
    }

    /**
     * Positions index into visibleItems, and any past its end are skipped. In the trash an empty list
     * means "erase everything in the trash". Outside the trash an empty list deletes nothing and
     * only reloads. Outside the trash, photos and media folders are still deleted for good, while
     * folders and phrases are only moved to the trash.
     */
    public final void deleteItems(List<Integer> items) {
        // Positions read from the list as shown; nothing may replace visibleItems until the loops
        // below finish.
        final List<Integer> selectedItems = items;
        // Inside the trash folder items are erased permanently
        if (Objects.equals(currentFolder.getFolderId(), SpecialFolders.trashFolderId(FolderActivity.this))) {
            // This local shadows the field of the same name; here it means "the caller passed no
            // positions".
            boolean allSelected = items.isEmpty();
            if (allSelected) {
                // Emptying the trash: folder and random folders lose their subtrees and phrases,
                // and media folders lose their photos. Their own rows go with the delete on
                // "folders" below.
                for (PhraseItem keyItem : allItems) {
                    if (keyItem.getKind() == Kind.Folder || keyItem.getKind() == Kind.RandomPhrase) {
                        deleteFolderRecursive(keyItem.getId());
                        dbHelper.deletePhrasesInFolder(keyItem.getId());
                    } else if (keyItem.getKind() == Kind.MediaFolder) {
                        dbHelper.deletePhotosForMedia(keyItem.getId());
                    }
                }
                // Phrases sitting directly in the trash.
                dbHelper.deletePhrasesInFolder(currentFolder.getFolderId());
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Removes every folder row whose parent is the trash, which covers the folders
                // handled in the loop above.
                db.delete("folders", "parentFolderId = ?", new String[]{currentFolder.getFolderId()});
                db.close();
            } else {
                for (int pos : selectedItems) {
                    // Stale positions past the end of the shown list are skipped rather than
                    // throwing.
                    if (pos < visibleItems.size()) {
                        PhraseItem keyItem = visibleItems.get(pos);
                        if (keyItem.getKind() == Kind.Folder || keyItem.getKind() == Kind.RandomPhrase) {
                            // The subtree goes first, then the folder row, then the folder's own
                            // phrases.
                            deleteFolderRecursive(keyItem.getId());
                            dbHelper.deleteFolder(keyItem.getId());
                            dbHelper.deletePhrasesInFolder(keyItem.getId());
                        } else if (keyItem.getKind() == Kind.MediaFolder) {
                            dbHelper.deleteFolder(keyItem.getId());
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            // A media folder's photos are keyed by mediaId, not by a folder id
                            // column.
                            db.delete("photos", "mediaId = ?", new String[]{keyItem.getId()});
                            db.close();
                        } else {
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            // Every other kind is treated as a phrase row and erased by phraseId.
                            db.delete("phrases", "phraseId = ?", new String[]{keyItem.getId()});
                            db.close();
                        }
                    }
                }
            }
        } else {
            for (int i : selectedItems) {
                if (i < visibleItems.size()) {
                    PhraseItem keyItem = visibleItems.get(i);
                    // Outside the trash a photo is deleted by photo_id, with no trash copy.
                    if (keyItem.getKind() == Kind.PHOTO) {
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        db.delete("photos", "photo_id = ?", new String[]{keyItem.getId()});
                        db.close();
                    } else if (keyItem.getKind() == Kind.MediaFolder) {
                        dbHelper.deleteFolder(keyItem.getId());
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        db.delete("photos", "mediaId = ?", new String[]{keyItem.getId()});
                        db.close();
                    } else if (keyItem.getKind() == Kind.Folder || keyItem.getKind() == Kind.RandomPhrase) {
                        // Folders move under the trash through moveFolder, keeping their contents
                        // attached.
                        dbHelper.moveFolder(keyItem.getId(), SpecialFolders.trashFolderId(this));
                    } else {
                        dbHelper.movePhrase(keyItem.getId(), SpecialFolders.trashFolderId(this));
                    }
                }
            }
        }
        // Runs only after both loops, since the positions above index the list as it was shown,
        // possibly filtered by a search; refresh also leaves selection mode and rebuilds the menu.
        refresh();
        getKeysAdapter().clearSelection();
        // The list is loaded afresh, filtered again by an active search, and the empty text shown
        // when nothing is left.
        FolderActivityKt.refreshList(this);
    }

    public final RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Builds a single-line dialog prefilled with currentName, with all of it selected so typing
     * replaces it. The keyboard is forced open at once. The positive button goes through
     * renameItem, which saves only when isPhoto is true; onItemClick passes a photo item's text as
     * keyId, and renameItem matches it against photo_path.
     */
    public final void showRenameDialog(String keyId, String currentName, boolean isPhoto) {
        final EditText input = new EditText(this);
        int maxLines = 1;
        input.setMaxLines(maxLines);
        input.setMinLines(1);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(currentName);
        input.setSelectAllOnFocus(true);
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up while the dialog opens, so both buttons hide it
        // explicitly.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.set_photo_name));
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.done), (dialog, which) -> renameItem(isPhoto, input, keyId, imm));
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> imm.hideSoftInputFromWindow(input.getWindowToken(), 0));
        builder.create().show();
    }

    public final LinearLayoutCompat getEmptyStateLayout() {
        return emptyStateLayout;
    }

    /**
     * Saves a photo's new title (a photo is matched by its path) and reloads the list.
     */
    public final void renameItem(boolean isPhoto, EditText input, String keyId, InputMethodManager imm) {
        // The keyboard is hidden before the isPhoto check, so a non-photo rename still closes it.
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        if (!isPhoto) return;
        ContentValues values = new ContentValues();
        values.put("photo_title", input.getText().toString());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Every photo row with this path gets the new title.
        db.update("photos", values, "photo_path = ?", new String[]{keyId});
        db.close();
        FolderActivityKt.refreshList(this);
    }

    @Override
    public final void onKeysChanged(List<PhraseItem> items) {
        for (PhraseItem item : items) {
            if (item.getKind() == Kind.Phrase) {
                // Move the phrase into the current folder
                ContentValues values = new ContentValues();
                values.put("title", item.getTitle());
                values.put("phrase", item.getText());
                values.put("timestamp", item.getCreatedDate());
                values.put("color", item.getColor());
                values.put("folderId", currentFolder.getFolderId());
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.update("phrases", values, "phraseId = ?", new String[]{item.getId()});
                db.close();
            }
        }
    }

    @Override
    public final void onFirstButtonClick(int pos) {
        // Logs the event, then sends the single position to openFolderSelector, the same path the
        // move menu item uses for a whole selection.
        new KeyboardSettings(this).new SettingsActions().logEvent(getFirebaseAnalytics(), "restore_item_fro_trash", new HashMap<>());
        FolderActivityKt.openFolderSelector(FolderActivity.this, Collections.singletonList(pos));
    }

    @Override
    public final void onUpgradeClick() {
        // Logs the tap before opening the premium screen.
        new KeyboardSettings(this).new SettingsActions().logEvent(getFirebaseAnalytics(), "get_premium_row_inside_folder", new HashMap<>());
        Intent premiumIntent = new Intent(FolderActivity.this, PremiumActivity.class);
        startActivity(premiumIntent);
    }

    @Override
    public final void onItemLongClick(int pos) {
        // The analytics bucket uses the same threshold of 8 as addItem's free limit. Example: a
        // count of 8 gives "more_than_8" and 7 gives "less_than_8".
        String status = "less_than_8";
        if (dbHelper.getPhraseAndPhotoCount() >= 8) status = "more_than_8";
        // A stale position returns before selection mode is entered.
        if (pos >= visibleItems.size()) return;
        // Only the first long press logs, enters selection mode, hides the add button and rebuilds
        // the menu; later ones only toggle the row.
        if (!isSelecting) {
            HashMap<String, String> myEvent = new HashMap<>();
            myEvent.put("current_phrases_count", status);
            new KeyboardSettings(this).new SettingsActions().logEvent(getFirebaseAnalytics(), "on_long_click_to_delete", myEvent);
            isSelecting = true;
            ((FloatingActionButton) getBinding().third).hide();
            invalidateOptionsMenu();
        }
        FolderActivityKt.onSelectionChanged(FolderActivity.this, pos);
    }

    @Override
    public final void onSecondButtonClick(final int pos) {
        // The dialog word is "phrase" only for Phrase items; every other kind, photos included, is
        // called a folder.
        PhraseItem keyItem = visibleItems.get(pos);
        boolean isArabic = Locale.getDefault().getLanguage().equals("ar");
        String word = getString(keyItem.getKind() == Kind.Phrase ? R.string.phrase : R.string.folder), message =
                getString(R.string.delete) + " " + word + " " + getString(R.string.permanently) + "?";
        // For an Arabic locale a fixed sentence replaces the assembled one, chosen by the same
        // phrase-or-not test.
        if (isArabic) {
            String arabicWord = keyItem.getKind() == Kind.Phrase ? "حذف العبارة نهائياً؟" : "حذف المجلد نهائياً؟";
            message = arabicWord;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(message);
        // Confirming sends the single position through deleteItems, which erases in the trash and
        // moves to the trash elsewhere.
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> deleteItems(Collections.singletonList(pos)));
        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ICON_REQUEST_CODE) {
            if (data != null && data.hasExtra("icon")) {
                String icon = data.getStringExtra("icon");
                // An empty or missing icon leaves the folder unchanged; a non-empty one updates
                // the header, the in-memory folder and its row.
                if (icon != null && icon.length() > 0) {
                    new KeyboardSettings(this).new SettingsActions().logEvent(getFirebaseAnalytics(), "icon_selected", new HashMap<>());
                    ((ContentFolderBinding) getBinding().second).folderIconTextView.setText(data.getStringExtra("icon"));
                    String selectedIcon = data.getStringExtra("icon");
                    currentFolder.setIcon(selectedIcon == null ? "" : selectedIcon);
                    dbHelper.updateFolder(currentFolder, parentFolderId);
                }
            }
            if (data != null && data.hasExtra("folder_selected")) {
                boolean isFolderSelected = data.getBooleanExtra("folder_selected", false);
                // Leaving selection mode before reloading matters here: onActivityResult runs just
                // before onResume, which skips its reload while isSelecting is true.
                if (isFolderSelected) {
                    refresh();
                    FolderActivityKt.refreshList(FolderActivity.this);
                }

            }
        } else if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                ((ContentFolderBinding) getBinding().second).progressBar.setVisibility(View.VISIBLE);
                FolderActivityKt.addPhoto(FolderActivity.this, imageUri);
            }
        }
    }

    /**
     * Writes the bitmap as a PNG into the app's external Pictures directory, named by the current
     * time in milliseconds, and returns its absolute path. The quality 100 has no effect for
     * lossless PNG, and try-with-resources closes the stream even if compress throws.
     */
    public final String saveBitmap(Bitmap bitmap) throws IOException {
        File file;
        File external = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        file = new File(external, System.currentTimeMillis() + ".png");
        try (FileOutputStream fos = new FileOutputStream(file)) {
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
        // The layout is inflated without a parent; setContentView attaches it further down.
        View rootView = getLayoutInflater().inflate(R.layout.activity_folder, null, false);
        View contentView = rootView.findViewById(R.id.content_folder);
        if (contentView == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.content_folder)));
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
        if (contentView.findViewById(R.id.appCompatTextView) == null) {
            missingId = R.id.appCompatTextView;
        } else if ((arrowImageView = contentView.findViewById(R.id.arrowImageView)) == null) {
            missingId = R.id.arrowImageView;
        } else if (contentView.findViewById(R.id.cardView) == null) {
            missingId = R.id.cardView;
        } else if ((emptyView = contentView.findViewById(R.id.empty_view)) == null) {
            missingId = R.id.empty_view;
        } else {
            // The empty-state block is bound as soon as it is found, before the remaining checks
            // run.
            emptyBinding = BindingHolder.bind(emptyView);
            if ((folderIconTextView = contentView.findViewById(R.id.folderIconTextView)) == null) {
                missingId = R.id.folderIconTextView;
            } else if ((folderNameEditText = contentView.findViewById(R.id.folderNameEditText)) == null) {
                missingId = R.id.folderNameEditText;
            } else if ((pastByOrderCheckBox = contentView.findViewById(R.id.pastByOrderCheckBox)) == null) {
                missingId = R.id.pastByOrderCheckBox;
            } else if (contentView.findViewById(R.id.phrasesFolderRecyclerView) == null) {
                missingId = R.id.phrasesFolderRecyclerView;
            } else if ((progressBar = contentView.findViewById(R.id.progressBar2)) == null) {
                missingId = R.id.progressBar2;
            }
        }
        if (missingId != 0) {
            // The exception names the first missing view's resource, so a layout mismatch fails at
            // once instead of at first use.
            throw new NullPointerException("Missing required view with ID: ".concat(contentView.getResources().getResourceName(missingId)));
        }
        ConstraintLayout contentLayout = (ConstraintLayout) contentView;
        ContentFolderBinding contentBinding = new ContentFolderBinding();
        contentBinding.arrowImageView = arrowImageView;
        contentBinding.emptyView = emptyBinding;
        contentBinding.folderIconTextView = folderIconTextView;
        contentBinding.folderNameEditText = folderNameEditText;
        contentBinding.pastByOrderCheckBox = pastByOrderCheckBox;
        contentBinding.progressBar = progressBar;
        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        if (fab == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.fab)));
        }
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        if (toolbar == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.toolbar)));
        }
        // Later code reads first as the toolbar, second as the content binding and third as the
        // add button.
        binding = new BindingHolder((CoordinatorLayout) rootView, contentBinding, fab, toolbar, 0);

        setContentView((CoordinatorLayout) getBinding().root);
        setSupportActionBar((Toolbar) getBinding().first);
        // With edge-to-edge drawing, the listener pads the root by the system bar insets so
        // content is not drawn under the status and navigation bars. It returns the insets
        // unconsumed so child views still receive them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener((CoordinatorLayout) getBinding().root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // setSupportActionBar above ensures an action bar exists here.
        getSupportActionBar().show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        emptyStateLayout = findViewById(R.id.emptyStateLayout);
        recyclerView = findViewById(R.id.phrasesFolderRecyclerView);
        // Without extras the defaults are 0, -1, false and false. When extras exist but a key is
        // missing, Bundle's getters return 0 or false, so parentFolderId then becomes 0, not -1.
        int foldersCount = getIntent().getExtras() != null ? getIntent().getExtras().getInt("foldersCount") : 0;
        parentFolderId = getIntent().getExtras() != null ? getIntent().getExtras().getInt("parentFolderId") : -1;
        isRandom = getIntent().getExtras() != null ? getIntent().getExtras().getBoolean("isRandom") : false;
        isMediaFolder = getIntent().getExtras() != null ? getIntent().getExtras().getBoolean("isMediaFolder") : false;
        // Default title for a new folder. Example: addItem passes 3 when the folder holds two
        // non-phrase items, giving the folder string followed by " 3".
        if (isMediaFolder) {
            String foldersCountString = getString(R.string.capital_media) + " " + foldersCount;
            contentBinding.folderNameEditText.setText(foldersCountString);
        } else {
            String foldersCountString = getString(R.string.capital_folder) + " " + foldersCount;
            contentBinding.folderNameEditText.setText(foldersCountString);
        }
        // A passed folder replaces the default title and icon with its own.
        if (getIntent().hasExtra("folder")) {
            Serializable serializable = getIntent().getExtras() != null ? getIntent().getExtras().getSerializable("folder") : null;
            currentFolder = serializable instanceof SavedItem ? (SavedItem) serializable : null;
            contentBinding.folderNameEditText.setText(currentFolder.getTitle());
            contentBinding.folderIconTextView.setText(currentFolder.getIcon());
        }

        // No folder was passed, so a new row is inserted as soon as the screen opens. The random
        // and media icon strings are markers, since onItemClick later decides isRandom and
        // isMediaFolder by comparing icons with them.
        if (currentFolder == null) {
            currentFolder = new SavedItem();
            if (isRandom) {
                contentBinding.folderIconTextView.setText("\uD83C\uDFB2");
                currentFolder.setIcon("\uD83C\uDFB2");
            } else if (isMediaFolder) {
                contentBinding.folderIconTextView.setText("\uD83C\uDF04");
                currentFolder.setIcon("\uD83C\uDF04");
            } else {
                // A plain folder keeps whatever icon the layout's view already shows.
                currentFolder.setIcon(contentBinding.folderIconTextView.getText().toString());
            }
            currentFolder.setTitle(String.valueOf(contentBinding.folderNameEditText.getText()));
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            // The pattern is Date.toString()'s, the one the sorter parses; the zone is written out
            // as UTC.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String currentTimeStamp = dateFormat.format(new Date()).toString();
            currentFolder.setCreatedDate(currentTimeStamp);
            // The returned row id, as a string, becomes the folder id; addItem parses it back with
            // Integer.parseInt.
            currentFolder.setFolderId(String.valueOf(dbHelper.insertFolder(currentFolder, parentFolderId)));
        }

        // Media folders and the trash swap the default empty text for their own; other folders
        // keep the layout's default.
        if (isMediaFolder) {
            ((AppCompatTextView) emptyBinding.second).setVisibility(View.GONE);
            ((AppCompatTextView) emptyBinding.first).setVisibility(View.VISIBLE);
        } else if (Objects.equals(currentFolder.getFolderId(), SpecialFolders.trashFolderId(this))) {
            ((AppCompatTextView) emptyBinding.second).setVisibility(View.GONE);
            ((AppCompatTextView) emptyBinding.third).setVisibility(View.VISIBLE);
        }

        // setChecked runs before the change listener is attached at the end of onCreate, so the
        // initial state writes nothing.
        if (!isRandom) {
            contentBinding.pastByOrderCheckBox.setVisibility(View.GONE);
        } else {
            contentBinding.pastByOrderCheckBox.setChecked(currentFolder != null ? currentFolder.getPasteInOrder() : false);
        }

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Each edit writes the title to the database. The watcher is added only after the
            // initial setText calls, so naming a new folder does not trigger an update.
            @Override
            public void afterTextChanged(Editable s) {
                currentFolder.setTitle(s.toString());
                dbHelper.updateFolder(currentFolder, parentFolderId);
            }
        };
        contentBinding.folderNameEditText.addTextChangedListener(textWatcher);

        // Returning true consumes the editor action after closing the keyboard and dropping focus.
        contentBinding.folderNameEditText.setOnEditorActionListener((v, actionId, event) -> {
            ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
            v.clearFocus();
            return true;
        });

        if (!Objects.equals(currentFolder.getFolderId(), SpecialFolders.trashFolderId(this))) {
            ((FloatingActionButton) getBinding().third).setOnClickListener(v -> addItem());
        } else {
            ((FloatingActionButton) getBinding().third).hide();
        }

        // The clipboard folder, the trash and any folder carrying the random or media icon cannot
        // change their icon. Only the clipboard and the trash also lock the name.
        if (Objects.equals(currentFolder.getFolderId(), SpecialFolders.clipboardFolderId(this)) || Objects.equals(currentFolder.getIcon(), "\uD83C\uDFB2") || Objects.equals(currentFolder.getIcon(), "\uD83C\uDF04") || Objects.equals(currentFolder.getFolderId(), SpecialFolders.trashFolderId(this))) {
            contentBinding.arrowImageView.setEnabled(false);
            contentBinding.folderIconTextView.setEnabled(false);
            if (Objects.equals(currentFolder.getFolderId(), SpecialFolders.clipboardFolderId(FolderActivity.this)))
                contentBinding.folderNameEditText.setEnabled(false);
            else if (Objects.equals(currentFolder.getFolderId(), SpecialFolders.trashFolderId(FolderActivity.this)))
                contentBinding.folderNameEditText.setEnabled(false);

        } else {
            // Only ordinary folders get the icon picker.
            contentBinding.arrowImageView.setOnClickListener(v -> openIconPicker());
            contentBinding.folderIconTextView.setOnClickListener(v -> openIconPicker());
        }


        // Each toggle of the checkbox is saved to the folder row right away.
        contentBinding.pastByOrderCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            currentFolder.setPasteInOrder(isChecked);
            dbHelper.updateFolder(currentFolder, parentFolderId);
        });
    }

    public final void openIconPicker() {
        Intent iconIntent = new Intent(this, FolderIconsActivity.class);
        // The current icon is sent along; the choice comes back in onActivityResult under
        // ICON_REQUEST_CODE.
        iconIntent.putExtra("icon", currentFolder.getIcon());
        startActivityForResult(iconIntent, ICON_REQUEST_CODE);
    }

    /**
     * The add button: past the free limit it opens the premium page; a media folder picks a photo
     * from the device, any other folder offers a new phrase or a subfolder.
     */
    public final void addItem() {
        // The shared count is refreshed first, so the limit uses current data. Example: 8 items
        // without Pro opens the premium page, while 7 goes on.
        MyApplication.phrasesCount = dbHelper.getPhraseAndPhotoCount();
        if (!MyApplication.isPro && MyApplication.phrasesCount >= 8) {
            startActivity(new Intent(this, PremiumActivity.class));
        } else if (isMediaFolder) {
            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickIntent.setType("image/*");
            startActivityForResult(pickIntent, PICK_IMAGE_REQUEST_CODE);
        } else {
            String[] choices = {getString(R.string.phrase), getString(R.string.folder)};
            new AlertDialog.Builder(this).setItems(choices, (dialog, which) -> {
                // Choice 0 edits a new phrase in this folder. Choice 1 opens a new FolderActivity
                // with no "folder" extra, so it inserts its own row under this one.
                Intent addIntent = new Intent(this, which == 0 ? PhraseActivity.class : FolderActivity.class);
                if (which == 0) addIntent.putExtra("folder", currentFolder);
                else addIntent.putExtra("parentFolderId", Integer.parseInt(currentFolder.getFolderId()));
                int folders = 0;
                // Every non-phrase item counts, photos included. Example: 3 phrases and 2 folders
                // give 2, so foldersCount is 3.
                for (PhraseItem item : allItems) if (item.getKind() != Kind.Phrase) folders++;
                addIntent.putExtra("foldersCount", folders + 1);
                startActivity(addIntent);
            }).show();
        }
    }

    @Override
    public final void onDragStart(RecyclerView.ViewHolder viewHolder) {
        if (itemTouchHelper != null) itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        if (isDragging) {
            // In drag mode nothing is inflated, leaving only the up arrow to end the mode.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            return true;
        } else if (isSelecting) {
            getMenuInflater().inflate(R.menu.selected_menu, menu);
            // Photos stay in their media folder: their ids are no phrase or folder ids to move.
            menu.findItem(R.id.menu_move).setVisible(!isMediaFolder);
            return true;
        }

        ((Toolbar) getBinding().first).setTitle(getString(R.string.capital_folder));
        // With no id the fallback is the Integer 0, which never equals a string id, so that case
        // takes the normal branch.
        Object folderId = currentFolder != null && currentFolder.getFolderId() != null ? currentFolder.getFolderId() : 0;
        if (!folderId.equals(SpecialFolders.trashFolderId(FolderActivity.this))) {
            getMenuInflater().inflate(R.menu.drag_drop_menu, menu);
            MenuItem searchItem = menu.findItem(R.id.menu_search);
            // The search view is replaced on each menu rebuild, and its listeners are attached
            // again each time.
            searchView = (SearchView) searchItem.getActionView();
            getSearchView().setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // The selection menu's rebuild collapses the search with an empty query; the
                    // selected positions still index the shown rows.
                    if (!isSelecting) FolderActivityKt.filterItems(FolderActivity.this, newText);
                    return false;
                }
            });
            // Closing the search shows the full list again, using the count cached in
            // MyApplication.phrasesCount.
            getSearchView().setOnCloseListener(() -> {
                visibleItems = allItems;
                getKeysAdapter().updateKeys(visibleItems, MyApplication.isPro, MyApplication.phrasesCount, isSelecting);
                return false;
            });
        } else {
            // In the trash the selection menu is shown without entering selection mode. Its remove
            // item asks to erase the trash, and its move item is hidden.
            getMenuInflater().inflate(R.menu.selected_menu, menu);
            removeMenuItem = menu.findItem(R.id.menu_remove);
            selectAllMenuItem = menu.findItem(R.id.select_all);
            MenuItem moveItem = menu.findItem(R.id.menu_move);
            moveItem.setVisible(false);
            // On an empty trash there is nothing to remove or select.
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
            String deleteMessage = "";
            // Media folders word the prompt in photos and as permanent. Example: 3 selected gives
            // the delete string, " 3 ", the plural photo word and the permanent string.
            if (isMediaFolder) {
                int selectedItems = getKeysAdapter().getSelectedItemCount();
                boolean isArabic = Locale.getDefault().getLanguage().equals("ar");
                String word = getString(selectedItems == 1 ? R.string.photo : R.string.photos);
                deleteMessage = getString(R.string.delete) + " " + selectedItems + " " + word + " " + getString(R.string.permanently) + "?";
                // Arabic uses fixed sentences for counts 1 and 2 and falls back to the assembled
                // message otherwise.
                if (isArabic) {
                    if (selectedItems == 1)
                        deleteMessage = "حذف صورة واحدة نهائياً؟";
                    else if (selectedItems == 2) deleteMessage = "حذف صورتان نهائياً؟";
                    else
                        deleteMessage = getString(R.string.delete) + " " + selectedItems + " " + word + " " + getString(R.string.permanently) + "?";
                }
            } else {
                if (Objects.equals(currentFolder.getFolderId(), SpecialFolders.trashFolderId(FolderActivity.this)))
                    deleteMessage = getString(R.string.are_you_sure_you_want_to_permanently_erase_the_items_in_the_trash);
                else {
                    int selectedItems = getKeysAdapter().getSelectedItemCount();
                    boolean isArabic = Locale.getDefault().getLanguage().equals("ar");
                    String word = getString(selectedItems == 1 ? R.string.phrase : R.string.phrases);
                    // Outside the trash the prompt speaks of moving to the trash. Example: 2
                    // selected gives the move string, " 2 ", the plural phrase word and the
                    // trash-folder string.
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
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCustomTitle(showAlertText);
            // The selected positions are read when Yes is tapped, not when the dialog opens.
            builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> deleteItems(getKeysAdapter().getSelectedItems()));
            builder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss());
            builder.show();
        } else if (menuId == R.id.menu_move) {
            List<Integer> selectedItems = getKeysAdapter().getSelectedItems();
            // Hands the current positions to the folder selector.
            FolderActivityKt.openFolderSelector(FolderActivity.this, selectedItems);
        } else if (menuId == R.id.menu_search) {
            // Only logs; the search view itself handles expanding.
            new KeyboardSettings(this).new SettingsActions().logEvent(getFirebaseAnalytics(), "search_in_folder", new HashMap<>());
        } else if (menuId == R.id.select_all) {
            if (keysAdapter != null) {
                if (!this.allSelected) {
                    // Toggles only unselected rows, so rows already selected stay selected.
                    // Example: 5 rows with 2 selected toggles 3, and the title then reads "5".
                    final int size = visibleItems.size();
                    for (int i = 0; i < size; i++) {
                        if (!getKeysAdapter().isSelected(i)) getKeysAdapter().toggleSelection(i);
                    }
                    getKeysAdapter().notifyDataSetChanged();
                } else {
                    getKeysAdapter().clearSelection();
                }
                this.allSelected = !this.allSelected;
                // selectAllMenuItem is assigned only when the trash menu is built, which is why it
                // is null-checked.
                if (selectAllMenuItem != null)
                    selectAllMenuItem.setTitle(this.allSelected ? getString(R.string.unselect_all) : getString(R.string.select_all));

                if (getKeysAdapter().getSelectedItemCount() > 0)
                    ((Toolbar) getBinding().first).setTitle(String.valueOf(getKeysAdapter().getSelectedItemCount()));
                else ((Toolbar) getBinding().first).setTitle(getString(R.string.capital_folder));
            }
        } else if (menuId == R.id.menu_drag) {
            if (keysAdapter != null) {
                // The adapter is rebuilt in drag mode first, then the menu is emptied and the add
                // button hidden.
                isDragging = true;
                getKeysAdapter().updateKeys(visibleItems, MyApplication.isPro, dbHelper.getPhraseAndPhotoCount(), isDragging);
                ((FloatingActionButton) getBinding().third).hide();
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
        // Reloads after returning from child screens, but not during a selection, whose positions
        // must keep matching the shown rows.
        if (currentFolder != null && !isSelecting)
            FolderActivityKt.refreshList(FolderActivity.this);

        //Log Phrases Count
        String status1 = "less_than_8";
        // Same 8-item bucket as onItemLongClick.
        if (dbHelper.getPhraseAndPhotoCount() >= 8) status1 = "more_than_8";
        getFirebaseAnalytics().setUserProperty("android_phrases_count", status1);
        // Build.ID is the platform build label.
        getFirebaseAnalytics().setUserProperty("android_id", Build.ID);
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // In selection or drag mode, up ends the mode instead of closing the screen.
        if (isSelecting || isDragging) {
            getKeysAdapter().clearSelection();
            refresh();
        } else finish();
        return true;
    }

    @Override
    public final void onItemClick(int pos) {
        // Rows cannot be opened or selected during a drag.
        if (isDragging) return;
        if (pos < visibleItems.size()) {
            if (isSelecting) {
                FolderActivityKt.onSelectionChanged(FolderActivity.this, pos);
                return;
            }

            PhraseItem keysItem = visibleItems.get(pos);
            // The three folder kinds open a nested FolderActivity built from the row's fields.
            // isRandom and isMediaFolder come from the icon markers, not from the kind.
            if (keysItem.getKind() == Kind.Folder || keysItem.getKind() == Kind.MediaFolder || keysItem.getKind() == Kind.RandomPhrase) {
                //That's The Folder
                Intent folderIntent = new Intent(FolderActivity.this, FolderActivity.class);
                SavedItem folder = new SavedItem();
                folder.setFolderId(keysItem.getId());
                folder.setTitle(keysItem.getTitle());
                folder.setCreatedDate(keysItem.getCreatedDate());
                folder.setIcon(keysItem.getIcon());
                folder.setPasteInOrder(keysItem.getPasteInOrder());
                folderIntent.putExtra("folder", folder);
                //If It's Random, Open As Random Folder
                folderIntent.putExtra("isRandom", Objects.equals(folder.getIcon(), "\uD83C\uDFB2"));
                folderIntent.putExtra("isMediaFolder", Objects.equals(folder.getIcon(), "\uD83C\uDF04"));
                // An empty parent id sends no extra, so the child reads parentFolderId as 0
                // through the Bundle default.
                if (keysItem.getParentFolderId().length() > 0)
                    folderIntent.putExtra("parentFolderId", Integer.parseInt(keysItem.getParentFolderId()));
                startActivity(folderIntent);
            } else {
                Folder phrase = new Folder();
                phrase.setId(keysItem.getId());
                phrase.setTitle(keysItem.getTitle());
                phrase.setText(keysItem.getText());
                phrase.setCreatedDate(keysItem.getCreatedDate());
                phrase.setColor(keysItem.getColor());
                // A colour of "-200" routes to DateAndTimeActivity, and it is checked before the
                // kind.
                if (phrase.getColor().equals("-200")) {
                    Intent calendarIntent = new Intent(FolderActivity.this, DateAndTimeActivity.class);
                    calendarIntent.putExtra("phrase", phrase);
                    calendarIntent.putExtra("folder", currentFolder);
                    startActivity(calendarIntent);
                } else if (keysItem.getKind() == Kind.Phrase) {
                    Intent phraseIntent = new Intent(FolderActivity.this, PhraseActivity.class);
                    phraseIntent.putExtra("phraseId", keysItem.getId());
                    phraseIntent.putExtra("folder", currentFolder);
                    startActivity(phraseIntent);
                } else if (keysItem.getKind() == Kind.PHOTO) {
                    // No dialog is attached to an activity that is finishing or destroyed.
                    if (!FolderActivity.this.isFinishing() && !FolderActivity.this.isDestroyed()) {
                        showRenameDialog(keysItem.getText(), keysItem.getTitle(), true);
                    }
                }
            }
        }
    }
}
