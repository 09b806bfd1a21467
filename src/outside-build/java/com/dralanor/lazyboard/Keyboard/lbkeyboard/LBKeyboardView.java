/*
 * Builds an Android input view that shows the user's phrases grouped into folders, pages through
 * them with a view pager and a strip of folder icons, and inserts the chosen text into the editor.
 * The constructor inflates the layout, binds every required child view, restores a static snapshot
 * of root-level items if one exists, then starts the folder and search-phrase loads and attaches
 * click and touch handlers. Entering a subfolder pushes onto folderStack and selectedIndexStack
 * together, goBack pops both, and saveKeyboardState writes the root-level snapshot that the next
 * instance's constructor reads. Background loads are tracked by job fields and version counters,
 * which reloadKeyboard and onDetachedFromWindow increment and cancel.
 */
package com.dralanor.lazyboard.Keyboard.lbkeyboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dralanor.lazyboard.CustomViews.SafeLinearLayoutManager;
import com.dralanor.lazyboard.CustomViews.SafeViewPager;
import com.dralanor.lazyboard.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import unnamed.BackgroundDispatcher;
import unnamed.BackgroundJob;
import unnamed.BasePager;
import unnamed.CollectionUtils;
import unnamed.ContextHolder;
import unnamed.ControlsUtils;
import unnamed.CoroutineDispatcherBase;
import unnamed.CoroutineLauncher;
import unnamed.DbHandler;
import unnamed.DefaultRandom;
import unnamed.DispatchersHolder;
import unnamed.DrawableCache;
import unnamed.DrawableLoader;
import unnamed.ErrorUtils;
import unnamed.ExceptionHandler;
import unnamed.ExceptionHandlerKey;
import unnamed.Folder;
import unnamed.FolderItemsLoadedCallback;
import unnamed.FolderPagerAdapter;
import unnamed.InputViewSetup;
import unnamed.ItemsCountCheckTask;
import unnamed.KeyFeedback;
import unnamed.KeyFeedbackType;
import unnamed.KeyboardClickListener;
import unnamed.KeyboardItem;
import unnamed.KeyboardItemType;
import unnamed.KeyboardItemsAdapter;
import unnamed.KeyboardListener;
import unnamed.KeyboardLoader;
import unnamed.KeyboardLongClickListener;
import unnamed.KeyboardSavedState;
import unnamed.KeyboardState;
import unnamed.KeyboardSupport;
import unnamed.KeyboardTask;
import unnamed.KeyboardTouchListener;
import unnamed.KeyboardType;
import unnamed.KeyboardUi;
import unnamed.KeyboardUtils;
import unnamed.KeyboardViewBinding;
import unnamed.KeyboardViewUtils;
import unnamed.KeysType;
import unnamed.MapUtils;
import unnamed.PageChangeListener;
import unnamed.ParentJob;
import unnamed.Phrase;
import unnamed.PreferencesUtils;
import unnamed.RandomSource;
import unnamed.SearchResultAdapter;
import unnamed.ShiftState;
import unnamed.SimpleTouchListener;
import unnamed.StringUtils;
import unnamed.ThemeConfig;
import unnamed.ViewRunnable;

public final class LBKeyboardView extends LinearLayout implements SearchView.OnQueryTextListener {
    /**
     * Static, so the snapshot outlives this view. The constructor of the next instance restores
     * from it when its item list is non-empty, and saveKeyboardState replaces it only at the root
     * level with loaded, non-empty items.
     */
    public static KeyboardSavedState savedState;
    public KeyboardListener listener;
    /**
     * Chooses the PHOTO path in onKeyboardItemSelected. When false, an HTML image tag built from
     * the phrase text is inserted. When true, a background task is launched for the phrase's photo
     * path.
     */
    public boolean supportMedia;
    public int textBeforeCursorLength;
    /**
     * Null means the root level. saveKeyboardState takes a snapshot, and reloadKeyboard runs its
     * count check, only while this is null. With a folder set, reloadKeyboard returns to the root
     * instead.
     */
    public Folder currentFolder;
    public SearchResultAdapter searchResultAdapter;
    /**
     * Null until it is set, either by the constructor's restore path or through
     * setKeyboardItemsAdapter. getKeyboardItemsAdapter throws rather than return null.
     */
    public KeyboardItemsAdapter keyboardItemsAdapter;
    /**
     * Handles of the running background coroutines. reloadKeyboard checks the first two before it
     * starts a count check, and onDetachedFromWindow cancels all three.
     */
    public BackgroundJob keyboardItemsLoadJob;
    public BackgroundJob keyboardItemsCountCheckJob;
    public BackgroundJob searchPhrasesLoadJob;
    /**
     * Generation counters paired with the three jobs. A count-check launch, and every detach,
     * increments the matching counter, so a number captured by an earlier task no longer equals
     * the field.
     */
    public int keyboardItemsLoadVersion;
    public int keyboardItemsCountCheckVersion;
    public int searchPhrasesLoadVersion;
    /**
     * Set on every reloadKeyboard call. It is cleared only when the search keyboard is showing and
     * the search phrases are reloaded right away.
     */
    public boolean searchPhrasesStale;
    public ThemeConfig themeConfig;
    public boolean deleting;
    public int placeholderIndex;
    public int insertedPhrasesTop;
    /**
     * Reset to false at the start of reloadKeyboard. Otherwise it changes only through
     * setPhraseCommitInFlight.
     */
    public boolean phraseCommitInFlight;
    public long lastAutoSentPhraseAt;
    /**
     * Position of the subfolder item that was tapped, recorded when that subfolder is entered.
     */
    public int subfolderSelectedIndex;
    public KeysType keysType;
    public ShiftState shiftState;
    public KeyboardType keyboardType;
    public ArrayList<String> placeholders;
    public String placeholderFinishedText;
    public final SharedPreferences sharedPreferences;
    public ArrayList<String> insertedPhrases;
    public KeyboardState keyboardState;
    /**
     * Runs alongside folderStack. Each subfolder entry pushes the selectedIndex of the level being
     * left, and goBack pops it to restore that position. Its first element is the root-level
     * position, which reloadKeyboard uses when it jumps back to the root.
     */
    public ArrayList<Integer> selectedIndexStack;
    public final DbHandler dbHandler;
    /**
     * Final, so restoring and loading change its contents, never the reference. showKeyboardItems
     * copies it into the pager adapter, and the icons adapter is built on this same list.
     */
    public final ArrayList<KeyboardItem> keyboardItems;
    /**
     * Saved into the snapshot by saveKeyboardState, and restored in the constructor as a new
     * ArrayList built from the snapshot's list.
     */
    public ArrayList<Folder> randomFolders;
    public final ArrayList<Phrase> phrasesItems;
    /**
     * Path from the root to the open subfolder. The last element is the folder being shown, and an
     * empty list means the root.
     */
    public ArrayList<Folder> folderStack;
    public KeyboardViewBinding binding;
    public EditorInfo currentInputEditorInfo;
    /**
     * Created once in the constructor and never replaced. showKeyboardItems reattaches it if the
     * pager reports no adapter.
     */
    public final FolderPagerAdapter pagerAdapter;
    public int itemsCount;
    /**
     * True once root-level items are present, either restored from the snapshot or set through
     * setHasLoadedKeyboardItems. It gates both saveKeyboardState and the count-check branch of
     * reloadKeyboard.
     */
    public boolean hasLoadedKeyboardItems;
    /**
     * Current page at the shown level. The constructor clamps it into range when restoring, and
     * saveKeyboardState clamps its saved copy, but setSelectedIndex stores any value unchecked.
     */
    public int selectedIndex;
    /**
     * Raised in the constructor, before updateEmptyState runs, only when no snapshot was restored.
     * Afterwards it changes through setLoadingKeyboardItems.
     */
    public boolean loadingKeyboardItems;

    /**
     * Passes flags 14. Since 14 & 2 is 2, the three-argument constructor replaces the attribute
     * set, already null here, with null.
     */
    public LBKeyboardView(Context context) {
        this(context, null, 14);
    }

    /**
     * Passes flags 12. Since 12 & 2 is 0, the attribute set is kept and handed on to the full
     * constructor.
     */
    public LBKeyboardView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 12);
    }

    /**
     * Bit 2 of flags discards attributeSet. Every construction through this path starts with a
     * null EditorInfo.
     */
    public LBKeyboardView(Context context, AttributeSet attributeSet, int flags) {
        this(context, (flags & 2) != 0 ? null : attributeSet, null);
    }

    /**
     * Sets the initial state and inflates keyboard_view as this layout's child, then resolves each
     * required view by ID. Once the binding is set, it configures the input fields, restores any
     * snapshot, applies theme and layout, and requests the root and search-phrase loads. It then
     * shows the phrase or key keyboard according to keyboardState and attaches every listener.
     * editorInfo may be null, because it is only stored.
     */
    public LBKeyboardView(Context context, AttributeSet attrs, EditorInfo editorInfo) {
        super(context, attrs, 0);
        keysType = KeysType.alphabetic;
        shiftState = ShiftState.noneShift;
        // Starts as NONE, so reloadKeyboard does not reload search phrases right away until the
        // type has become SEARCH.
        keyboardType = KeyboardType.NONE;
        placeholders = new ArrayList<>();
        placeholderFinishedText = "";
        // Several methods below reopen the same preferences file, by the name PreferencesUtils
        // returns, through getContext instead of using this field.
        sharedPreferences = context.getSharedPreferences(PreferencesUtils.preferencesName(context), Context.MODE_PRIVATE);
        insertedPhrases = new ArrayList<>();
        // The initial value lb makes the constructor take its showPhrasesKeyboard branch.
        keyboardState = KeyboardState.lb;
        selectedIndexStack = new ArrayList<>();
        // Kept for the view's whole lifetime. The RandomPhrase path in onKeyboardItemSelected
        // opens and closes its own DbHandler instead.
        dbHandler = new DbHandler(context);
        keyboardItems = new ArrayList<>();
        randomFolders = new ArrayList<>();
        phrasesItems = new ArrayList<>();
        folderStack = new ArrayList<>();
        // attachToRoot is false, so the inflated root itself is returned and can be cast to
        // LinearLayoutCompat below. addView then attaches it as this layout's child.
        View view = LayoutInflater.from(context).inflate(R.layout.keyboard_view, this, false);
        addView(view);

        // `id` always holds the ID of the view being looked up. When a lookup returns null, the
        // error after the nested checks names that first missing view.
        int id = R.id.alphanumeric_keyboardButton;
        AppCompatButton alphanumericKeyboardButton = (AppCompatButton) KeyboardViewUtils.findChildViewById(view, id);
        if (alphanumericKeyboardButton != null) {
            id = R.id.alphanumeric_keyboard_layout;
            LinearLayoutCompat alphanumericKeyboardLayout = (LinearLayoutCompat) KeyboardViewUtils.findChildViewById(view, id);
            if (alphanumericKeyboardLayout != null) {
                id = R.id.backImageView;
                AppCompatImageView backImageView = (AppCompatImageView) KeyboardViewUtils.findChildViewById(view, id);
                if (backImageView != null) {
                    id = R.id.deleteCharImageView;
                    AppCompatImageView deleteCharImageView = (AppCompatImageView) KeyboardViewUtils.findChildViewById(view, id);
                    if (deleteCharImageView != null) {
                        id = R.id.dismiss_alpha_keyboard_imageView;
                        AppCompatImageView dismissAlphaKeyboardImageView = (AppCompatImageView) KeyboardViewUtils.findChildViewById(view, id);
                        if (dismissAlphaKeyboardImageView != null) {
                            id = R.id.emptyKeyboardTextView;
                            AppCompatTextView emptyKeyboardTextView = (AppCompatTextView) KeyboardViewUtils.findChildViewById(view, id);
                            if (emptyKeyboardTextView != null) {
                                id = R.id.folders_icons_layout;
                                LinearLayoutCompat foldersIconsLayout = (LinearLayoutCompat) KeyboardViewUtils.findChildViewById(view, id);
                                if (foldersIconsLayout != null) {
                                    id = R.id.iconsRecyclerView;
                                    RecyclerView iconsRecyclerView = (RecyclerView) KeyboardViewUtils.findChildViewById(view, id);
                                    if (iconsRecyclerView != null) {
                                        id = R.id.keyboardControlsLayout;
                                        LinearLayoutCompat keyboardControlsLayout = (LinearLayoutCompat) KeyboardViewUtils.findChildViewById(view, id);
                                        if (keyboardControlsLayout != null) {
                                            id = R.id.noMatchedPhrasesTextView;
                                            AppCompatTextView noMatchedPhrasesTextView = (AppCompatTextView) KeyboardViewUtils.findChildViewById(view, id);
                                            if (noMatchedPhrasesTextView != null) {
                                                id = R.id.openAppImageView;
                                                AppCompatImageView openAppImageView = (AppCompatImageView) KeyboardViewUtils.findChildViewById(view, id);
                                                if (openAppImageView != null) {
                                                    // The inflated root. It goes into the binding twice:
                                                    // once as the root, and once in the slot between
                                                    // openAppImageView and pastClipboardImageView.
                                                    LinearLayoutCompat rootView = (LinearLayoutCompat) view;
                                                    id = R.id.pastClipboardImageView;
                                                    AppCompatImageView pastClipboardImageView = (AppCompatImageView) KeyboardViewUtils.findChildViewById(view, id);
                                                    if (pastClipboardImageView != null) {
                                                        id = R.id.placeholderEditText;
                                                        AppCompatEditText placeholderEditText = (AppCompatEditText) KeyboardViewUtils.findChildViewById(view, id);
                                                        if (placeholderEditText != null) {
                                                            id = R.id.redoPhraseImageView;
                                                            AppCompatImageView redoPhraseImageView = (AppCompatImageView) KeyboardViewUtils.findChildViewById(view, id);
                                                            if (redoPhraseImageView != null) {
                                                                id = R.id.returnKeyImageView;
                                                                AppCompatImageView returnKeyImageView = (AppCompatImageView) KeyboardViewUtils.findChildViewById(view, id);
                                                                if (returnKeyImageView != null) {
                                                                    id = R.id.row0_linear_layout;
                                                                    LinearLayoutCompat row0LinearLayout = (LinearLayoutCompat) KeyboardViewUtils.findChildViewById(view, id);
                                                                    if (row0LinearLayout != null) {
                                                                        id = R.id.row1_linear_layout;
                                                                        LinearLayoutCompat row1LinearLayout = (LinearLayoutCompat) KeyboardViewUtils.findChildViewById(view, id);
                                                                        if (row1LinearLayout != null) {
                                                                            id = R.id.row2_linear_layout;
                                                                            LinearLayoutCompat row2LinearLayout = (LinearLayoutCompat) KeyboardViewUtils.findChildViewById(view, id);
                                                                            if (row2LinearLayout != null) {
                                                                                id = R.id.row3_linear_layout;
                                                                                LinearLayoutCompat row3LinearLayout = (LinearLayoutCompat) KeyboardViewUtils.findChildViewById(view, id);
                                                                                if (row3LinearLayout != null) {
                                                                                    id = R.id.row4_linear_layout;
                                                                                    LinearLayoutCompat row4LinearLayout = (LinearLayoutCompat) KeyboardViewUtils.findChildViewById(view, id);
                                                                                    if (row4LinearLayout != null) {
                                                                                        id = R.id.searchImageView;
                                                                                        AppCompatImageView searchImageView = (AppCompatImageView) KeyboardViewUtils.findChildViewById(view, id);
                                                                                        if (searchImageView != null) {
                                                                                            id = R.id.searchResultRecyclerView;
                                                                                            RecyclerView searchResultRecyclerView = (RecyclerView) KeyboardViewUtils.findChildViewById(view, id);
                                                                                            if (searchResultRecyclerView != null) {
                                                                                                id = R.id.searchView;
                                                                                                SearchView searchView = (SearchView) KeyboardViewUtils.findChildViewById(view, id);
                                                                                                if (searchView != null) {
                                                                                                    id = R.id.spaceButton;
                                                                                                    AppCompatButton spaceButton = (AppCompatButton) KeyboardViewUtils.findChildViewById(view, id);
                                                                                                    if (spaceButton != null) {
                                                                                                        id = R.id.switchKeyboardImageView;
                                                                                                        AppCompatImageView switchKeyboardImageView = (AppCompatImageView) KeyboardViewUtils.findChildViewById(view, id);
                                                                                                        if (switchKeyboardImageView != null) {
                                                                                                            id = R.id.undoPhraseImageView;
                                                                                                            AppCompatImageView undoPhraseImageView = (AppCompatImageView) KeyboardViewUtils.findChildViewById(view, id);
                                                                                                            if (undoPhraseImageView != null) {
                                                                                                                id = R.id.viewPager;
                                                                                                                SafeViewPager viewPager = (SafeViewPager) KeyboardViewUtils.findChildViewById(view, id);
                                                                                                                if (viewPager != null) {
                                                                                                                    // The binding must be stored here, before the first
                                                                                                                    // getBinding call below, because getBinding just
                                                                                                                    // returns the field.
                                                                                                                    setBinding(new KeyboardViewBinding(rootView,
                                                                                                                            alphanumericKeyboardButton,
                                                                                                                            alphanumericKeyboardLayout,
                                                                                                                            backImageView,
                                                                                                                            deleteCharImageView,
                                                                                                                            dismissAlphaKeyboardImageView,
                                                                                                                            emptyKeyboardTextView,
                                                                                                                            foldersIconsLayout,
                                                                                                                            iconsRecyclerView,
                                                                                                                            keyboardControlsLayout,
                                                                                                                            noMatchedPhrasesTextView,
                                                                                                                            openAppImageView,
                                                                                                                            rootView,
                                                                                                                            pastClipboardImageView,
                                                                                                                            placeholderEditText,
                                                                                                                            redoPhraseImageView,
                                                                                                                            returnKeyImageView,
                                                                                                                            row0LinearLayout,
                                                                                                                            row1LinearLayout,
                                                                                                                            row2LinearLayout,
                                                                                                                            row3LinearLayout,
                                                                                                                            row4LinearLayout,
                                                                                                                            searchImageView,
                                                                                                                            searchResultRecyclerView,
                                                                                                                            searchView,
                                                                                                                            spaceButton,
                                                                                                                            switchKeyboardImageView,
                                                                                                                            undoPhraseImageView,
                                                                                                                            viewPager));
                                                                                                                    // After setupPlaceholderEditText runs, long clicks
                                                                                                                    // on the placeholder field are turned off and its
                                                                                                                    // touches go to a SimpleTouchListener. The search
                                                                                                                    // view is set up in two steps, one before and one
                                                                                                                    // after this.
                                                                                                                    InputViewSetup.setupPlaceholderEditText(placeholderEditText);
                                                                                                                    InputViewSetup.setupSearchView(getBinding().searchView);
                                                                                                                    View placeholderInput = getBinding().placeholderEditText;
                                                                                                                    placeholderInput.setLongClickable(false);
                                                                                                                    placeholderInput.setOnTouchListener(new SimpleTouchListener(1));
                                                                                                                    InputViewSetup.setupSearchViewInput(getBinding().searchView);
                                                                                                                    // The only use of editorInfo in the constructor. It
                                                                                                                    // is stored before the pager adapter is created.
                                                                                                                    currentInputEditorInfo = editorInfo;
                                                                                                                    // The adapter gets this view and is attached to the
                                                                                                                    // pager before the restore step, because the restore
                                                                                                                    // refills the adapter's folderItemCounts map.
                                                                                                                    pagerAdapter = new FolderPagerAdapter(context, this);
                                                                                                                    getBinding().viewPager.setAdapter(pagerAdapter);
                                                                                                                    // The static snapshot is read here; it may have been
                                                                                                                    // left by an earlier instance of this view.
                                                                                                                    KeyboardSavedState restoredState = savedState;
                                                                                                                    boolean restored;
                                                                                                                    List savedKeyboardItems;
                                                                                                                    // Restoring needs a snapshot holding at least one
                                                                                                                    // item. A missing or empty snapshot falls through to
                                                                                                                    // a normal load, with the loading state shown.
                                                                                                                    if (restoredState != null && !(savedKeyboardItems = restoredState.keyboardItems).isEmpty()) {
                                                                                                                        itemsCount = restoredState.itemsCount;
                                                                                                                        randomFolders = new ArrayList<>(restoredState.randomFolders);
                                                                                                                        keyboardItems.clear();
                                                                                                                        keyboardItems.addAll(savedKeyboardItems);
                                                                                                                        hasLoadedKeyboardItems = true;
                                                                                                                        // Clamps the saved index into the restored list. For
                                                                                                                        // example, -3 becomes 0, and 9 with four items
                                                                                                                        // becomes 3.
                                                                                                                        int savedIndex = restoredState.selectedIndex;
                                                                                                                        if (savedIndex < 0) {
                                                                                                                            savedIndex = 0;
                                                                                                                        }
                                                                                                                        selectedIndex = savedIndex;
                                                                                                                        if (savedIndex >= keyboardItems.size()) {
                                                                                                                            int lastIndex = keyboardItems.size() - 1;
                                                                                                                            selectedIndex = lastIndex < 0 ? 0 : lastIndex;
                                                                                                                        }
                                                                                                                        // The adapter's own map is cleared and refilled from
                                                                                                                        // the snapshot, so the adapter keeps its existing
                                                                                                                        // map instance.
                                                                                                                        Map savedFolderItemCounts = restoredState.folderItemCounts;
                                                                                                                        LinkedHashMap folderItemCounts = pagerAdapter.folderItemCounts;
                                                                                                                        folderItemCounts.clear();
                                                                                                                        folderItemCounts.putAll(savedFolderItemCounts);
                                                                                                                        // The icons adapter is built on the same
                                                                                                                        // keyboardItems list. A layout manager is installed
                                                                                                                        // only if the list has none. The adapter learns the
                                                                                                                        // selected index before showKeyboardItems builds the
                                                                                                                        // pages.
                                                                                                                        setKeyboardItemsAdapter(new KeyboardItemsAdapter(keyboardItems, true, this));
                                                                                                                        RecyclerView iconsList = getBinding().iconsRecyclerView;
                                                                                                                        iconsList.setAdapter(getKeyboardItemsAdapter());
                                                                                                                        if (iconsList.getLayoutManager() == null) {
                                                                                                                            iconsList.getContext();
                                                                                                                            iconsList.setLayoutManager(new SafeLinearLayoutManager(0));
                                                                                                                        }
                                                                                                                        getKeyboardItemsAdapter().selectedIndex = selectedIndex;
                                                                                                                        // Flags 6 include bit 4, so the pager scrolls
                                                                                                                        // smoothly to selectedIndex. The null folder marks
                                                                                                                        // the pages as root Folder items.
                                                                                                                        showKeyboardItems(this, null, 6);
                                                                                                                        restored = true;
                                                                                                                    } else {
                                                                                                                        restored = false;
                                                                                                                    }
                                                                                                                    // Theme and layout are applied whether or not a
                                                                                                                    // snapshot was restored. themeConfig is not set
                                                                                                                    // here.
                                                                                                                    KeyboardUtils.applyKeyboardTheme(this);
                                                                                                                    KeyboardUtils.applyKeyboardLayout(this);
                                                                                                                    // Without a snapshot, the loading flag is raised
                                                                                                                    // first so that updateEmptyState sees it.
                                                                                                                    if (!restored) {
                                                                                                                        loadingKeyboardItems = true;
                                                                                                                        KeyboardUi.updateEmptyState(this);
                                                                                                                    }
                                                                                                                    // currentFolder is still null at this point, so this
                                                                                                                    // requests the root level. That happens even after a
                                                                                                                    // restore, which refreshes the restored items.
                                                                                                                    KeyboardLoader.loadFolder(this, currentFolder, new FolderItemsLoadedCallback(this, 2));
                                                                                                                    KeyboardLoader.loadSearchPhrases(this);
                                                                                                                    ControlsUtils.setupControls(this);
                                                                                                                    // Only lb, the initial value, shows the phrases
                                                                                                                    // keyboard. Any other state shows the key keyboard.
                                                                                                                    if (getKeyboardState() == KeyboardState.lb) {
                                                                                                                        KeyboardUi.showPhrasesKeyboard(this);
                                                                                                                    } else {
                                                                                                                        KeyboardUi.showKeysKeyboard(this);
                                                                                                                    }
                                                                                                                    // The pager's listener list is created on first use,
                                                                                                                    // and then this view's PageChangeListener is added
                                                                                                                    // to it.
                                                                                                                    BasePager pager = getBinding().viewPager;
                                                                                                                    PageChangeListener pageChangeListener = new PageChangeListener(this);
                                                                                                                    ArrayList pageChangeListeners = pager.pageChangeListeners;
                                                                                                                    if (pageChangeListeners == null) {
                                                                                                                        pageChangeListeners = new ArrayList();
                                                                                                                        pager.pageChangeListeners = pageChangeListeners;
                                                                                                                    }
                                                                                                                    pageChangeListeners.add(pageChangeListener);
                                                                                                                    // Each KeyboardClickListener gets this view and a
                                                                                                                    // different integer. The delete key and the
                                                                                                                    // alphanumeric layout use KeyboardTouchListener
                                                                                                                    // instead, with 0 and 1.
                                                                                                                    getBinding().switchKeyboardImageView.setOnClickListener(new KeyboardClickListener(this, 3));
                                                                                                                    getBinding().switchKeyboardImageView.setOnLongClickListener(new KeyboardLongClickListener(this));
                                                                                                                    getBinding().spaceButton.setOnClickListener(new KeyboardClickListener(this, 7));
                                                                                                                    getBinding().returnKeyImageView.setOnClickListener(new KeyboardClickListener(this, 9));
                                                                                                                    getBinding().deleteCharImageView.setOnTouchListener(new KeyboardTouchListener(0, this));
                                                                                                                    getBinding().undoPhraseImageView.setOnClickListener(new KeyboardClickListener(this, 2));
                                                                                                                    getBinding().redoPhraseImageView.setOnClickListener(new KeyboardClickListener(this, 4));
                                                                                                                    getBinding().backImageView.setOnClickListener(new KeyboardClickListener(this, 11));
                                                                                                                    getBinding().alphanumericKeyboardButton.setOnClickListener(new KeyboardClickListener(this, 8));
                                                                                                                    // The close button is found by resolving its
                                                                                                                    // framework ID at runtime from the full resource
                                                                                                                    // name. If the context or its resources are null,
                                                                                                                    // the ID stays 0.
                                                                                                                    Context searchViewContext = getBinding().searchView.getContext();
                                                                                                                    Resources resources;
                                                                                                                    int closeButtonId;
                                                                                                                    if (searchViewContext != null && (resources = searchViewContext.getResources()) != null) {
                                                                                                                        closeButtonId = resources.getIdentifier("android:id/search_close_btn", null, null);
                                                                                                                    } else {
                                                                                                                        closeButtonId = 0;
                                                                                                                    }
                                                                                                                    View closeButton = getBinding().searchView.findViewById(closeButtonId);
                                                                                                                    ((ImageView) closeButton).setOnClickListener(new KeyboardClickListener(this, 5));
                                                                                                                    getBinding().searchImageView.setOnClickListener(new KeyboardClickListener(this, 6));
                                                                                                                    getBinding().openAppImageView.setOnClickListener(new KeyboardClickListener(this, 0));
                                                                                                                    getBinding().dismissAlphaKeyboardImageView.setOnClickListener(new KeyboardClickListener(this, 10));
                                                                                                                    // Query text changes and submits go to this view's
                                                                                                                    // own onQueryTextChange and onQueryTextSubmit.
                                                                                                                    getBinding().searchView.setOnQueryTextListener(this);
                                                                                                                    getBinding().pastClipboardImageView.setOnClickListener(new KeyboardClickListener(this, 1));
                                                                                                                    getBinding().alphanumericKeyboardLayout.setOnTouchListener(new KeyboardTouchListener(1, this));
                                                                                                                    // Last step of the success path, after all listeners
                                                                                                                    // are attached. The constructor returns here and
                                                                                                                    // never reaches the failure code below.
                                                                                                                    KeyboardSupport.refreshState(this);
                                                                                                                    return;
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only when one of the lookups above returned null. `id` names that view.
        ErrorUtils.fail("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
        // A throw ends this path, so the constructor cannot finish with its final fields
        // unassigned. If fail returns normally, throw null raises a NullPointerException.
        throw null;
    }

    // Bit 4 of flags requests a smooth scroll to the selected page.
    public static void showKeyboardItems(LBKeyboardView keyboardView, Folder folder, int flags) {
        // Only bit 4 is read. Flags 6 from the constructor give 6 & 4 = 4, so the scroll is
        // smooth. Flags 2 would give 0, and the pager would jump without animation.
        boolean shouldSmoothScroll = (flags & 4) != 0;

        // A non-null folder marks the items as SubFolder, and null marks them as root Folder
        // items. The folder argument is used only for this choice.
        KeyboardItemType folderType = folder != null ? KeyboardItemType.SubFolder : KeyboardItemType.Folder;
        FolderPagerAdapter pagerAdapter = keyboardView.pagerAdapter;
        ArrayList<KeyboardItem> keyboardItems = keyboardView.keyboardItems;
        // Pending adapter changes are committed and the cached page views are dropped before the
        // item list is swapped, so old page views are not kept once the list changes.
        pagerAdapter.commitPendingChanges();
        pagerAdapter.pageViews.clear();
        // The adapter gets its own copy of the list. Later edits to keyboardItems do not reach it
        // until the next call.
        pagerAdapter.items = new ArrayList<>(keyboardItems);
        pagerAdapter.itemType = folderType;
        // The pager's observer is notified under the adapter's lock, and then the general
        // observable is notified, so both see the new list.
        synchronized (pagerAdapter) {
            DataSetObserver dataSetObserver = pagerAdapter.viewPagerObserver;
            if (dataSetObserver != null) {
                dataSetObserver.onChanged();
            }
        }
        pagerAdapter.dataSetObservable.notifyChanged();
        // Reattaches the shared adapter whenever the pager reports none.
        if (keyboardView.getBinding().viewPager.getAdapter() == null) {
            keyboardView.getBinding().viewPager.setAdapter(keyboardView.pagerAdapter);
        }
        // Updated after the new items are in place, so the empty state matches them.
        KeyboardUi.updateEmptyState(keyboardView);
        BasePager viewPager = keyboardView.getBinding().viewPager;
        int selectedIndex = keyboardView.selectedIndex;
        // populatePending is cleared before the jump to selectedIndex. The index is not checked
        // here against the new item count.
        viewPager.populatePending = false;
        viewPager.setCurrentItemInternal(selectedIndex, 0, shouldSmoothScroll, false);
        // The icon-list update is posted rather than run now, so it happens on a later pass of the
        // UI thread, after this method returns.
        keyboardView.getBinding().iconsRecyclerView.post(new ViewRunnable(14, keyboardView));
    }

    /**
     * Makes the top of folderStack the current folder, or the root when the stack is empty, and
     * loads that level's items. Callers that change the stack, such as goBack, set selectedIndex
     * before calling it.
     */
    public final void updateCurrentFolder() {
        Folder folder;
        if (folderStack.isEmpty()) {
            // The back button is hidden at the root level.
            getBinding().backImageView.setVisibility(View.GONE);
            folder = null;
            currentFolder = null;
        } else {
            // While a folder remains on the stack, the back button's visibility is left as it is.
            folder = (Folder) CollectionUtils.last(folderStack);
            currentFolder = folder;
        }
        KeyboardLoader.loadFolder(this, folder, new FolderItemsLoadedCallback(this, 3));
    }

    /**
     * Pops one level: the last folder, and the index saved when it was entered. With folderStack
     * [A, B] and selectedIndexStack [2, 5], the result is folderStack [A] and selectedIndex 5, and
     * folder A is loaded. An empty index stack gives index 0.
     */
    public final void goBack() {
        // The stack is replaced by a new list rather than trimmed in place.
        folderStack = new ArrayList<>(CollectionUtils.dropLast(1, folderStack));
        ArrayList<Integer> indexStack = selectedIndexStack;
        Integer poppedIndex = indexStack.isEmpty() ? null : indexStack.remove(indexStack.size() - 1);
        selectedIndex = poppedIndex != null ? poppedIndex.intValue() : 0;
        updateCurrentFolder();
    }

    /**
     * Acts on a tapped item according to its type. Folder and MediaFolder items move the pager to
     * position. PHOTO inserts an image tag or launches a photo task, SubFolder descends one level,
     * and RandomPhrase inserts one phrase from its folder. Any other type goes to
     * openKeyboardItem.
     */
    public final void onKeyboardItemSelected(KeyboardItem keyboardItem, int position) {
        ArrayList folders = keyboardItem.folders;
        ArrayList phrases = keyboardItem.phrases;
        // Feedback is requested before the type is checked, so every selection produces it.
        // requireNonNull throws at once if the view has no context.
        new KeyFeedback(new ContextHolder(Objects.requireNonNull(getContext()), 3)).perform(KeyFeedbackType.STANDARD_KEY, false);
        KeyboardItemType itemType = keyboardItem.type;
        if (itemType != KeyboardItemType.Folder && itemType != KeyboardItemType.MediaFolder) {
            if (itemType == KeyboardItemType.PHOTO) {
                // Without media support, the first phrase's text is wrapped in an HTML img tag
                // with width 400 and inserted. If that text is empty, a toast is shown instead.
                if (!supportMedia) {
                    if (((Phrase) CollectionUtils.first(phrases)).text.length() > 0) {
                        KeyboardViewUtils.insertText(this, "<img src=\"" + ((Phrase) CollectionUtils.first(phrases)).text + "\" width=\"400\"></img>", false);
                        return;
                    } else {
                        Toast.makeText(this.getContext(), this.getContext().getString(R.string.target_desnt_support_photos), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // With media support, only a non-null, non-empty photoPath starts the background
                // task. Otherwise control reaches the final return without doing anything.
                String photoPath = ((Phrase) CollectionUtils.first(phrases)).photoPath;
                if (photoPath != null && photoPath.length() != 0) {
                    CoroutineDispatcherBase dispatcher = DispatchersHolder.defaultDispatcher;
                    CoroutineLauncher.launch(KeyboardSupport.createScope(BackgroundDispatcher.instance), null, new KeyboardTask(photoPath, this,
                            null, 10), 3);
                    return;
                }
            } else {
                // Descending into a subfolder. Its first folder becomes the new top of
                // folderStack.
                if (itemType == KeyboardItemType.SubFolder) {
                    Context context = getContext();
                    context.getSharedPreferences(PreferencesUtils.preferencesName(context), Context.MODE_PRIVATE);
                    ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService("clipboard");
                    // With the "move_back_to_bottom" preference on, the back button is shown as
                    // soon as a subfolder is entered.
                    if (context.getSharedPreferences(PreferencesUtils.preferencesName(context), Context.MODE_PRIVATE).getBoolean("move_back_to_bottom", false)) {
                        getBinding().backImageView.setVisibility(View.VISIBLE);
                    }
                    // saveKeyboardState runs before currentFolder changes. At the root, the
                    // snapshot is therefore taken while currentFolder is still null; from a deeper
                    // level it saves nothing.
                    saveKeyboardState();
                    // The index pushed here is the one goBack later restores. Both stacks grow by
                    // one per entry, which keeps them aligned.
                    selectedIndexStack.add(Integer.valueOf(selectedIndex));
                    subfolderSelectedIndex = position;
                    folderStack.add((Folder) CollectionUtils.first(folders));
                    currentFolder = (Folder) CollectionUtils.first(folders);
                    // The new level opens at its first page.
                    selectedIndex = 0;
                    KeyboardLoader.loadFolder(this, currentFolder, new FolderItemsLoadedCallback(this, 4));
                    return;
                }
                // Types not handled in the branches above or below are passed to openKeyboardItem.
                if (itemType != KeyboardItemType.RandomPhrase) {
                    KeyboardViewUtils.openKeyboardItem(this, keyboardItem);
                    return;
                }
                // RandomPhrase reads every phrase text stored under the folder's name through a
                // new DbHandler. The finally block closes that handler even if the query throws.
                Context context = this.getContext();
                context.getSharedPreferences(PreferencesUtils.preferencesName(context), Context.MODE_PRIVATE);
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService("clipboard");
                String folderName = keyboardItem.folder.name;
                ArrayList<String> folderPhrases = new ArrayList<>();
                DbHandler db = new DbHandler(context);
                try {
                    Cursor cursor = db.getPhrasesCursor(folderName);
                    if (cursor != null) {
                        // If reading fails, the cursor is closed through closeFinally, which
                        // receives the original throwable, and the throwable is rethrown. On
                        // success the cursor is closed directly.
                        try {
                            while (cursor.moveToNext()) {
                                folderPhrases.add(cursor.getString(cursor.getColumnIndex("phrase")).toString());
                            }
                        } catch (Throwable th) {
                            KeyboardSupport.closeFinally(cursor, th);
                            throw th;
                        }
                        cursor.close();
                    }
                } finally {
                    db.close();
                }
                Folder folder = keyboardItem.folder;
                String nextPhrase = null;
                if (folder.sequential) {
                    // Sequential folders insert their phrases in order, wrapping around.
                    if (folderPhrases.isEmpty()) {
                        // With no phrases, the index is reset, so the next non-empty read starts
                        // at the first phrase.
                        folder.nextPhraseIndex = 0;
                    } else {
                        // Example: with three phrases and nextPhraseIndex 2, the third phrase is
                        // inserted and (2 + 1) % 3 = 0 is stored. An out-of-range stored value
                        // such as 5 is treated as 0, so 1 is stored.
                        int storedIndex = folder.nextPhraseIndex;
                        int index = storedIndex >= 0 && storedIndex < folderPhrases.size() ? storedIndex : 0;
                        folder.nextPhraseIndex = (index + 1) % folderPhrases.size();
                        nextPhrase = folderPhrases.get(index);
                    }
                    if (nextPhrase != null) {
                        KeyboardViewUtils.insertText(this, nextPhrase, false);
                        return;
                    }
                } else if (!folderPhrases.isEmpty()) {
                    // Non-sequential folders insert the phrase at the index that nextInt returns
                    // for the phrase count. An empty folder inserts nothing.
                    DefaultRandom defaultRandom = RandomSource.defaultRandom;
                    if (folderPhrases.isEmpty()) {
                        throw new NoSuchElementException("Collection is empty.");
                    }
                    int size = folderPhrases.size();
                    KeyboardViewUtils.insertText(this, folderPhrases.get(RandomSource.implementation.nextInt(size)), false);
                    return;
                }
            }
            // Reached by a PHOTO item with media support but no photo path, and by a RandomPhrase
            // folder with no phrases.
            return;
        }
        // For Folder and MediaFolder, the pager moves to position with its smooth flag fixed to
        // true. The icon adapter and selectedIndex are updated to match before the icons are
        // refreshed.
        BasePager viewPager = getBinding().viewPager;
        viewPager.populatePending = false;
        viewPager.setCurrentItemInternal(position, 0, true, false);
        getKeyboardItemsAdapter().selectedIndex = position;
        selectedIndex = position;
        getKeyboardItemsAdapter().refreshItems();
    }

    /**
     * Replaces the static snapshot only at the root level, after items have loaded, and when the
     * list is non-empty; in every other case the previous snapshot stays. It records itemsCount,
     * randomFolders, the items, a bounded selected index and the adapter's per-folder item counts.
     */
    public final void saveKeyboardState() {
        if (hasLoadedKeyboardItems && currentFolder == null) {
            ArrayList<KeyboardItem> items = keyboardItems;
            if (!items.isEmpty()) {
                FolderPagerAdapter adapter = pagerAdapter;
                // Pending adapter changes are committed before the index is computed, and again
                // before folderItemCounts is read, so the saved counts include them.
                adapter.commitPendingChanges();
                int lastIndex = items.size() - 1;
                // lastIndex is at least 0 here because items is non-empty. selectedIndex is passed
                // with lastIndex as its upper bound before it is saved.
                int clampedIndex = KeyboardLoader.coerceAtMost(selectedIndex, lastIndex < 0 ? 0 : lastIndex);
                adapter.commitPendingChanges();
                Map folderItemCounts = MapUtils.toMap(adapter.folderItemCounts);
                savedState = new KeyboardSavedState(itemsCount, CollectionUtils.toList(randomFolders), CollectionUtils.toList(items), clampedIndex, folderItemCounts);
            }
        }
    }

    /**
     * Refreshes the view after settings or content may have changed. It reapplies theme and layout
     * if their inputs changed. It then either runs a background count check at the root, or
     * returns to the root and reloads it. Finally it marks search phrases stale and refreshes the
     * controls.
     */
    public final void reloadKeyboard() {
        phraseCommitInFlight = false;
        Context context = getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(PreferencesUtils.preferencesName(context), Context.MODE_PRIVATE);
        // Built from the theme name (default "light"), the screen height in pixels, the
        // orientation, and the keyboard height preference (default "0.85"). A change in any one of
        // them, such as a rotation, reapplies theme and layout.
        ThemeConfig newThemeConfig = new ThemeConfig(sharedPreferences.getString("theme", "light"), context.getResources().getDisplayMetrics().heightPixels, context.getResources().getConfiguration().orientation, sharedPreferences.getString("keyboard_height", "0.85"));
        // themeConfig starts null, and the constructor applies the theme without setting it. The
        // first reload therefore always reapplies theme and layout, and only then stores the
        // config.
        if (!newThemeConfig.equals(themeConfig)) {
            KeyboardUtils.applyKeyboardTheme(this);
            KeyboardUtils.applyKeyboardLayout(this);
            themeConfig = newThemeConfig;
        }
        // At the root with items loaded, a count check starts only when neither a count check nor
        // a full load is active. Otherwise nothing is launched on this reload.
        if (hasLoadedKeyboardItems && currentFolder == null) {
            FolderItemsLoadedCallback callback = new FolderItemsLoadedCallback(this, 1);
            BackgroundJob countCheckJob = getKeyboardItemsCountCheckJob();
            if (countCheckJob == null || !countCheckJob.isActive()) {
                BackgroundJob loadJob = getKeyboardItemsLoadJob();
                if (loadJob == null || !loadJob.isActive()) {
                    // The counter is incremented and its new value is handed to the task. A later
                    // count-check launch or a detach increments it again, so an older task's
                    // number stops matching.
                    setKeyboardItemsCountCheckVersion(getKeyboardItemsCountCheckVersion() + 1);
                    int version = getKeyboardItemsCountCheckVersion();
                    ExceptionHandlerKey handlerKey = ExceptionHandlerKey.key;
                    ExceptionHandler exceptionHandler = new ExceptionHandler(handlerKey, 4);
                    CoroutineDispatcherBase defaultDispatcher = DispatchersHolder.defaultDispatcher;
                    BackgroundDispatcher dispatcher = BackgroundDispatcher.instance;
                    ParentJob parentJob = new ParentJob();
                    // The scope combines the background dispatcher, a new ParentJob and an
                    // exception handler. The returned job is stored, so the next reload and
                    // onDetachedFromWindow can reach it.
                    setKeyboardItemsCountCheckJob(CoroutineLauncher.launch(KeyboardSupport.createScope(KeyboardUi.plus(dispatcher, parentJob).plus(exceptionHandler)), null,
                            new ItemsCountCheckTask(this, version, callback, null), 3));
                }
            }
        } else {
            // Inside a subfolder, the root position is restored from the first entry of
            // selectedIndexStack; for [3, 1], selectedIndex becomes 3. At the root with nothing
            // loaded, selectedIndex is kept.
            if (currentFolder != null) {
                Integer rootIndex = (Integer) CollectionUtils.firstOrNull(selectedIndexStack);
                selectedIndex = rootIndex != null ? rootIndex.intValue() : selectedIndex;
            }
            // Both stacks are cleared together, the back button is hidden and the root level is
            // loaded.
            selectedIndexStack.clear();
            folderStack.clear();
            currentFolder = null;
            getBinding().backImageView.setVisibility(View.GONE);
            KeyboardLoader.loadFolder(this, null, new FolderItemsLoadedCallback(this, 0));
        }
        // The flag is set on every reload. It is consumed right away only while the search
        // keyboard is shown; otherwise it stays set.
        searchPhrasesStale = true;
        if (keyboardType == KeyboardType.SEARCH && getSearchPhrasesStale()) {
            setSearchPhrasesStale(false);
            KeyboardLoader.loadSearchPhrases(this);
        }
        // State and controls are refreshed last, after the loads have been requested.
        KeyboardSupport.refreshState(this);
        ControlsUtils.updateControls(this);
    }

    public final KeyboardViewBinding getBinding() {
        return binding;
    }

    public final Folder getCurrentFolder() {
        return currentFolder;
    }

    public final EditorInfo getCurrentInputEditorInfo() {
        return currentInputEditorInfo;
    }

    public final DbHandler getDbHandler() {
        return dbHandler;
    }

    public final boolean getHasLoadedKeyboardItems() {
        return hasLoadedKeyboardItems;
    }

    public final ArrayList<String> getInsertedPhrases() {
        return insertedPhrases;
    }

    public final int getInsertedPhrasesTop() {
        return insertedPhrasesTop;
    }

    public final int getItemsCount() {
        return itemsCount;
    }

    public final List<KeyboardItem> getKeyboardItems() {
        return keyboardItems;
    }

    /**
     * Never returns null. When the adapter is unset, it calls throwUninitialized and then throws.
     */
    public final KeyboardItemsAdapter getKeyboardItemsAdapter() {
        KeyboardItemsAdapter adapter = keyboardItemsAdapter;
        if (adapter == null) {
            KeyboardUtils.throwUninitialized("keyboardItemsAdapter");
            throw null;
        }
        return adapter;
    }

    public final BackgroundJob getKeyboardItemsCountCheckJob() {
        return keyboardItemsCountCheckJob;
    }

    public final int getKeyboardItemsCountCheckVersion() {
        return keyboardItemsCountCheckVersion;
    }

    public final BackgroundJob getKeyboardItemsLoadJob() {
        return keyboardItemsLoadJob;
    }

    public final int getKeyboardItemsLoadVersion() {
        return keyboardItemsLoadVersion;
    }

    public final KeyboardState getKeyboardState() {
        return keyboardState;
    }

    public final KeyboardType getKeyboardType() {
        return keyboardType;
    }

    public final KeysType getKeysType() {
        return keysType;
    }

    public final long getLastAutoSentPhraseAt() {
        return lastAutoSentPhraseAt;
    }

    public final KeyboardListener getListener() {
        return listener;
    }

    public final ArrayList<Phrase> getPhrasesItems() {
        return phrasesItems;
    }

    public final String getPlaceholderFinishedText() {
        return placeholderFinishedText;
    }

    public final int getPlaceholderIndex() {
        return placeholderIndex;
    }

    public final ArrayList<String> getPlaceholders() {
        return placeholders;
    }

    public final ArrayList<Folder> getRandomFolders() {
        return randomFolders;
    }

    public final BackgroundJob getSearchPhrasesLoadJob() {
        return searchPhrasesLoadJob;
    }

    public final int getSearchPhrasesLoadVersion() {
        return searchPhrasesLoadVersion;
    }

    public final boolean getSearchPhrasesStale() {
        return searchPhrasesStale;
    }

    /**
     * Same guard as getKeyboardItemsAdapter. Within this class, only setSearchResultAdapter
     * assigns the adapter.
     */
    public final SearchResultAdapter getSearchResultAdapter() {
        SearchResultAdapter adapter = searchResultAdapter;
        if (adapter == null) {
            KeyboardUtils.throwUninitialized("searchResultAdapter");
            throw null;
        }
        return adapter;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public final ShiftState getShiftState() {
        return shiftState;
    }

    /**
     * Maps ShiftState by ordinal. Ordinals 0, 1 and 2 each return their own symbol string; any
     * other ordinal reaches noWhenBranchMatched and returns null. The mapping follows the enum's
     * declaration order, so reordering ShiftState's constants changes which title each state gets.
     */
    public final String getShiftTitle() {
        int ordinal = shiftState.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal == 2) {
                    return "\u21ea";
                }
                ErrorUtils.noWhenBranchMatched();
                return null;
            }
            return "\u2b06\ufe0e";
        }
        return "\u21e7";
    }

    public final int getSubfolderSelectedIndex() {
        return subfolderSelectedIndex;
    }

    public final int getTextBeforeCursorLength() {
        return textBeforeCursorLength;
    }

    @Override
    public final void onDetachedFromWindow() {
        // The root snapshot is saved first, before the counters change and the jobs are cancelled.
        saveKeyboardState();
        // The counters are incremented as well as the jobs cancelled, so a task that finishes
        // anyway holds a number that no longer matches the field.
        keyboardItemsLoadVersion++;
        keyboardItemsCountCheckVersion++;
        searchPhrasesLoadVersion++;
        BackgroundJob loadJob = keyboardItemsLoadJob;
        if (loadJob != null) {
            loadJob.cancel(null);
        }
        BackgroundJob countCheckJob = keyboardItemsCountCheckJob;
        if (countCheckJob != null) {
            countCheckJob.cancel(null);
        }
        BackgroundJob searchJob = searchPhrasesLoadJob;
        if (searchJob != null) {
            searchJob.cancel(null);
        }
        // The superclass detach runs last, after every job has been cancelled.
        super.onDetachedFromWindow();
    }

    /**
     * Reads the first clipboard item as text. A RuntimeException while reading is swallowed and
     * treated as no clip. onClipboardQuery runs only when that text is non-blank and areEqual
     * reports it equal to query. With "hello" on the clipboard, a query of "hello" triggers it but
     * "hel" does not. Always returns true.
     */
    @Override
    public final boolean onQueryTextChange(String query) {
        Object systemService = getContext().getSystemService("clipboard");
        ClipboardManager clipboardManager = (ClipboardManager) systemService;
        String clipText = null;
        try {
            ClipData primaryClip = clipboardManager.getPrimaryClip();
            if (primaryClip != null) {
                if (primaryClip.getItemCount() > 0) {
                    ClipData.Item firstItem = primaryClip.getItemAt(0);
                    if (firstItem != null) {
                        CharSequence text = firstItem.getText();
                        if (text != null) {
                            clipText = text.toString();
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
        }
        if (clipText != null && !StringUtils.isBlank(clipText)) {
            if (KeyboardUtils.areEqual(clipText, query)) {
                KeyboardUi.onClipboardQuery(this, clipText);
            }
        }
        return true;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        return true;
    }

    /**
     * Called once, in the constructor. Every getBinding call depends on it having run.
     */
    public final void setBinding(KeyboardViewBinding keyboardViewBinding) {
        this.binding = keyboardViewBinding;
    }

    /**
     * Does not touch folderStack and reloads nothing. Null marks the root level for
     * saveKeyboardState and reloadKeyboard.
     */
    public final void setCurrentFolder(Folder folder) {
        this.currentFolder = folder;
    }

    /**
     * Only stores the value; setImeOptions takes its EditorInfo as an argument instead.
     */
    public final void setCurrentInputEditorInfo(EditorInfo editorInfo) {
        this.currentInputEditorInfo = editorInfo;
    }

    public final void setDeleting(boolean deleting) {
        this.deleting = deleting;
    }

    /**
     * Setting it to true enables snapshots and the count-check path of reloadKeyboard while at the
     * root.
     */
    public final void setHasLoadedKeyboardItems(boolean hasLoadedKeyboardItems) {
        this.hasLoadedKeyboardItems = hasLoadedKeyboardItems;
    }

    /**
     * Picks the return-key icon from the editor's action. If the second-to-last child of row 4 is
     * an AppCompatButton, it is updated too: its text in the plain return case, its background
     * otherwise. With fewer than two children, getChildAt receives a negative index and returns
     * null, so only the image view changes.
     */
    public final void setImeOptions(EditorInfo editorInfo) {
        ViewGroup row4LinearLayout = getBinding().row4LinearLayout;
        View childAt = row4LinearLayout.getChildAt(row4LinearLayout.getChildCount() - 2);
        AppCompatButton appCompatButton;
        if (childAt instanceof AppCompatButton) {
            appCompatButton = (AppCompatButton) childAt;
        } else {
            appCompatButton = null;
        }
        // Action id plus IME_FLAG_NO_ENTER_ACTION; with that flag set the plain return key is shown.
        int imeAction = editorInfo.imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        // Any action but GO, SEARCH, SEND, NEXT and DONE, including NONE and UNSPECIFIED, gets the
        // plain return icon.
        if (imeAction != EditorInfo.IME_ACTION_GO) {
            // For IME_ACTION_SEARCH combined with IME_FLAG_NO_EXTRACT_UI, the mask drops the
            // extract flag and the search icon is chosen. IME_ACTION_DONE combined with
            // IME_FLAG_NO_ENTER_ACTION keeps the flag, matches no action and falls through to the
            // return icon.
            if (imeAction != EditorInfo.IME_ACTION_SEARCH) {
                if (imeAction != EditorInfo.IME_ACTION_SEND) {
                    if (imeAction != EditorInfo.IME_ACTION_NEXT) {
                        if (imeAction != EditorInfo.IME_ACTION_DONE) {
                            // Plain return case: the button's text changes and its background is
                            // left as it was.
                            getBinding().returnKeyImageView.setImageResource(R.drawable.ic_keyboard_return_black_24dp);
                            if (appCompatButton != null) {
                                appCompatButton.setText("⏎");
                                return;
                            }
                            return;
                        }
                        // DONE uses the tick drawable, both on the image view and as the button's
                        // background.
                        getBinding().returnKeyImageView.setImageResource(R.drawable.ic_tick);
                        if (appCompatButton != null) {
                            Resources resources = getResources();
                            Resources.Theme theme = getContext().getTheme();
                            ThreadLocal typedValues = DrawableCache.typedValues;
                            // The button's background is loaded with the context's current theme.
                            // The same pattern repeats in the NEXT, SEND, SEARCH and GO branches.
                            appCompatButton.setBackground(DrawableLoader.getDrawable(resources, R.drawable.ic_tick, theme));
                            return;
                        }
                        return;
                    }
                    // NEXT uses the next-keyboard drawable for both views.
                    getBinding().returnKeyImageView.setImageResource(R.drawable.ic_next_keyboard);
                    if (appCompatButton != null) {
                        Resources resources = getResources();
                        Resources.Theme theme = getContext().getTheme();
                        ThreadLocal typedValues = DrawableCache.typedValues;
                        appCompatButton.setBackground(DrawableLoader.getDrawable(resources, R.drawable.ic_next_keyboard, theme));
                        return;
                    }
                    return;
                }
                // SEND uses the send drawable for both views.
                getBinding().returnKeyImageView.setImageResource(R.drawable.ic_send);
                if (appCompatButton != null) {
                    Resources resources = getResources();
                    Resources.Theme theme = getContext().getTheme();
                    ThreadLocal typedValues = DrawableCache.typedValues;
                    appCompatButton.setBackground(DrawableLoader.getDrawable(resources, R.drawable.ic_send, theme));
                    return;
                }
                return;
            }
            // SEARCH uses the search drawable for both views.
            getBinding().returnKeyImageView.setImageResource(R.drawable.ic_search);
            if (appCompatButton != null) {
                Resources resources = getResources();
                Resources.Theme theme = getContext().getTheme();
                ThreadLocal typedValues = DrawableCache.typedValues;
                appCompatButton.setBackground(DrawableLoader.getDrawable(resources, R.drawable.ic_search, theme));
                return;
            }
            return;
        }
        // GO, the outermost case, uses the right-arrow drawable. Unlike the other branches, it
        // finishes without an explicit return.
        getBinding().returnKeyImageView.setImageResource(R.drawable.ic_right_arrow_button);
        if (appCompatButton != null) {
            Resources resources = getResources();
            Resources.Theme theme = getContext().getTheme();
            ThreadLocal typedValues = DrawableCache.typedValues;
            appCompatButton.setBackground(DrawableLoader.getDrawable(resources, R.drawable.ic_right_arrow_button, theme));
        }
    }

    /**
     * Stores the caller's list itself; getInsertedPhrases then returns that same list.
     */
    public final void setInsertedPhrases(ArrayList<String> insertedPhrases) {
        this.insertedPhrases = insertedPhrases;
    }

    public final void setInsertedPhrasesTop(int insertedPhrasesTop) {
        this.insertedPhrasesTop = insertedPhrasesTop;
    }

    /**
     * Saved with the snapshot by saveKeyboardState and restored from it by the constructor.
     */
    public final void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }

    public final void setKeyboardItemsAdapter(KeyboardItemsAdapter adapter) {
        this.keyboardItemsAdapter = adapter;
    }

    /**
     * Stored so reloadKeyboard can tell whether a count check is active, and so
     * onDetachedFromWindow can cancel it.
     */
    public final void setKeyboardItemsCountCheckJob(BackgroundJob job) {
        this.keyboardItemsCountCheckJob = job;
    }

    /**
     * reloadKeyboard increments the counter through this setter before each launch;
     * onDetachedFromWindow increments the field directly.
     */
    public final void setKeyboardItemsCountCheckVersion(int keyboardItemsCountCheckVersion) {
        this.keyboardItemsCountCheckVersion = keyboardItemsCountCheckVersion;
    }

    /**
     * reloadKeyboard skips its count check while this job is active, and onDetachedFromWindow
     * cancels it.
     */
    public final void setKeyboardItemsLoadJob(BackgroundJob job) {
        this.keyboardItemsLoadJob = job;
    }

    public final void setKeyboardItemsLoadVersion(int keyboardItemsLoadVersion) {
        this.keyboardItemsLoadVersion = keyboardItemsLoadVersion;
    }

    /**
     * Only stores the state. The constructor reads it once to choose between the phrase and key
     * keyboards.
     */
    public final void setKeyboardState(KeyboardState state) {
        this.keyboardState = state;
    }

    /**
     * reloadKeyboard reloads search phrases right away only while this is SEARCH.
     */
    public final void setKeyboardType(KeyboardType type) {
        this.keyboardType = type;
    }

    public final void setKeysType(KeysType type) {
        this.keysType = type;
    }

    public final void setLastAutoSentPhraseAt(long lastAutoSentPhraseAt) {
        this.lastAutoSentPhraseAt = lastAutoSentPhraseAt;
    }

    public final void setListener(KeyboardListener keyboardListener) {
        this.listener = keyboardListener;
    }

    /**
     * No UI update happens here. The constructor calls updateEmptyState itself right after raising
     * this flag.
     */
    public final void setLoadingKeyboardItems(boolean loadingKeyboardItems) {
        this.loadingKeyboardItems = loadingKeyboardItems;
    }

    /**
     * reloadKeyboard resets this to false on each call.
     */
    public final void setPhraseCommitInFlight(boolean phraseCommitInFlight) {
        this.phraseCommitInFlight = phraseCommitInFlight;
    }

    public final void setPlaceholderFinishedText(String placeholderFinishedText) {
        this.placeholderFinishedText = placeholderFinishedText;
    }

    public final void setPlaceholderIndex(int placeholderIndex) {
        this.placeholderIndex = placeholderIndex;
    }

    public final void setPlaceholders(ArrayList<String> placeholders) {
        this.placeholders = placeholders;
    }

    /**
     * saveKeyboardState copies this list into the snapshot.
     */
    public final void setRandomFolders(ArrayList<Folder> randomFolders) {
        this.randomFolders = randomFolders;
    }

    public final void setSearchPhrasesLoadJob(BackgroundJob job) {
        this.searchPhrasesLoadJob = job;
    }

    public final void setSearchPhrasesLoadVersion(int searchPhrasesLoadVersion) {
        this.searchPhrasesLoadVersion = searchPhrasesLoadVersion;
    }

    /**
     * Cleared by reloadKeyboard when it reloads search phrases at once. Otherwise the value set
     * there stays for later readers.
     */
    public final void setSearchPhrasesStale(boolean searchPhrasesStale) {
        this.searchPhrasesStale = searchPhrasesStale;
    }

    public final void setSearchResultAdapter(SearchResultAdapter adapter) {
        this.searchResultAdapter = adapter;
    }

    /**
     * No clamping and no pager or adapter update here. showKeyboardItems and saveKeyboardState
     * read whatever value is stored.
     */
    public final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public final void setShiftState(ShiftState state) {
        this.shiftState = state;
    }

    public final void setSubfolderSelectedIndex(int subfolderSelectedIndex) {
        this.subfolderSelectedIndex = subfolderSelectedIndex;
    }

    /**
     * Read on every PHOTO selection, so a change applies from the next tap.
     */
    public final void setSupportMedia(boolean supportMedia) {
        this.supportMedia = supportMedia;
    }

    public final void setTextBeforeCursorLength(int textBeforeCursorLength) {
        this.textBeforeCursorLength = textBeforeCursorLength;
    }

}
