/*
 * Lets the user edit an existing phrase or create a new one: its title, its text and a color, plus
 * placeholders put into the text from a popup menu. onCreate builds the view binding, loads the
 * phrase either by the "phraseId" extra from DatabaseHelper or from the serialized "phrase" extra,
 * and may then lay a restored draft over those fields. Colors come from preset buttons or from an
 * RGB slider dialog that reports back through ColorPickerListener, and colorHex holds the current
 * choice. savePhrase inserts or updates through DatabaseHelper. Across recreation the editor state
 * goes to a draft file, found again by an id kept in the saved-instance bundle and deleted once
 * the activity finishes.
 */
package com.dralanor.lazyboard.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.TextViewKt;

import app.backup.DatabaseHelper;
import app.model.Folder;
import app.model.SavedItem;
import com.dralanor.lazyboard.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import unnamed.ColorPickerListener;
import unnamed.ContentPhraseBinding;
import unnamed.DraftStore;
import unnamed.PhraseDraft;

/**
 * Implements ColorPickerListener so that showColorPicker can pass the activity itself as the
 * listener and get slider moves and the dialog's dismissal back in onColorChanged and
 * onColorDialogDismiss.
 */
public final class PhraseActivity extends AppCompatActivity implements ColorPickerListener {

    /**
     * Assigned once in onCreate, after every required view has been found. All other code reads it
     * through getBinding, so no method that touches views may run before that assignment.
     */
    public BindingHolder binding;
    /**
     * Resolved on the first getValue() call.
     */
    public final Lazy<DraftStore> draftStore = LazyKt.lazy(() -> new DraftStore(new File(getFilesDir(), "phrase_drafts")));
    /**
     * The phrase being edited, or null when a new one is being created. savePhrase uses this null
     * check to choose between update and insert, and loadPhrase expects it to be non-null.
     */
    public Folder phrase;
    /**
     * The folder a saved phrase goes into. It is set only from the optional "folder" extra, and
     * when it is null savePhrase uses the folder id "-1".
     */
    public SavedItem folder;
    /**
     * The current color as a "#RRGGBB"-style string. onCreate replaces the empty start value with
     * "#ffffff", and loadPhrase, draft restore, preset clicks and slider moves overwrite it in
     * turn.
     */
    public String colorHex = "";
    public FirebaseAnalytics analytics;
    public final DatabaseHelper phraseRepository = new DatabaseHelper(this, null);
    /**
     * A random id chosen per instance that names this editor's draft file. When onCreate restores
     * a draft it replaces this with the id found in the bundle, so the same file is overwritten on
     * the next save and deleted on finish.
     */
    public String draftId = UUID.randomUUID().toString();
    /**
     * The draft last written to disk or restored from it. onSaveInstanceState compares the current
     * state with it to skip writing an unchanged draft.
     */
    public PhraseDraft savedDraft;
    /**
     * Set by every edit of the phrase text, cleared by savePhrase and restored from a draft.
     * onSupportNavigateUp uses it to decide between closing at once and asking first.
     */
    public boolean hasUnsavedChanges;
    public boolean initialized;
    public static final int DEFAULT_VALUE = 0;

    /**
     * Returns the binding, or throws Kotlin's uninitialized-property exception when onCreate has
     * not assigned it yet.
     */
    public final BindingHolder getBinding() {
        BindingHolder holder = binding;
        if (holder != null) {
            return holder;
        }
        // This helper always throws, so the following throw is never reached and only lets the
        // method end without a return value.
        Intrinsics.throwUninitializedPropertyAccessException("binding");
        throw null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent and not attached, because the root is handed to setContentView
        // only after every required view has been found.
        View rootView = getLayoutInflater().inflate(R.layout.activity_phrase, null, false);
        // Kept so the exception thrown at the end of the method can name the content_phrase
        // resource when that view is absent.
        int missingId = R.id.content_phrase;
        View contentView = rootView.findViewById(R.id.content_phrase);
        if (contentView != null) {
            // Before each lookup this is moved to the id about to be checked. When a lookup
            // returns null the chain stops, and the exception thrown after it names exactly that
            // first missing child.
            int missingChildId = R.id.addVariable;
            AppCompatButton addVariableButton = contentView.findViewById(R.id.addVariable);
            if (addVariableButton != null) {
                missingChildId = R.id.color1;
                Button color1Button = contentView.findViewById(R.id.color1);
                if (color1Button != null) {
                    missingChildId = R.id.color10;
                    Button color10Button = contentView.findViewById(R.id.color10);
                    if (color10Button != null) {
                        missingChildId = R.id.color11;
                        Button color11Button = contentView.findViewById(R.id.color11);
                        if (color11Button != null) {
                            missingChildId = R.id.color12;
                            Button color12Button = contentView.findViewById(R.id.color12);
                            if (color12Button != null) {
                                missingChildId = R.id.color13;
                                Button color13Button = contentView.findViewById(R.id.color13);
                                if (color13Button != null) {
                                    missingChildId = R.id.color14;
                                    Button color14Button = contentView.findViewById(R.id.color14);
                                    if (color14Button != null) {
                                        missingChildId = R.id.color15;
                                        Button color15Button = contentView.findViewById(R.id.color15);
                                        if (color15Button != null) {
                                            missingChildId = R.id.color16;
                                            Button color16Button = contentView.findViewById(R.id.color16);
                                            if (color16Button != null) {
                                                missingChildId = R.id.color17;
                                                Button color17Button = contentView.findViewById(R.id.color17);
                                                if (color17Button != null) {
                                                    missingChildId = R.id.color18;
                                                    Button color18Button = contentView.findViewById(R.id.color18);
                                                    if (color18Button != null) {
                                                        missingChildId = R.id.color2;
                                                        Button color2Button = contentView.findViewById(R.id.color2);
                                                        if (color2Button != null) {
                                                            missingChildId = R.id.color3;
                                                            Button color3Button = contentView.findViewById(R.id.color3);
                                                            if (color3Button != null) {
                                                                missingChildId = R.id.color4;
                                                                Button color4Button = contentView.findViewById(R.id.color4);
                                                                if (color4Button != null) {
                                                                    missingChildId = R.id.color5;
                                                                    Button color5Button = contentView.findViewById(R.id.color5);
                                                                    if (color5Button != null) {
                                                                        missingChildId = R.id.color7;
                                                                        Button color7Button = contentView.findViewById(R.id.color7);
                                                                        if (color7Button != null) {
                                                                            missingChildId = R.id.color8;
                                                                            Button color8Button = contentView.findViewById(R.id.color8);
                                                                            if (color8Button != null) {
                                                                                missingChildId = R.id.color9;
                                                                                Button color9Button = contentView.findViewById(R.id.color9);
                                                                                if (color9Button != null) {
                                                                                    missingChildId = R.id.linearLayout2;
                                                                                    LinearLayout linearLayout = contentView.findViewById(R.id.linearLayout2);
                                                                                    if (linearLayout != null) {
                                                                                        missingChildId = R.id.phraseText;
                                                                                        TextInputEditText phraseTextInput = contentView.findViewById(R.id.phraseText);
                                                                                        if (phraseTextInput != null) {
                                                                                            missingChildId = R.id.phraseTextLayout;
                                                                                            TextInputLayout phraseTextLayout = contentView.findViewById(R.id.phraseTextLayout);
                                                                                            if (phraseTextLayout != null) {
                                                                                                missingChildId = R.id.phraseTitle;
                                                                                                TextInputEditText phraseTitleInput = contentView.findViewById(R.id.phraseTitle);
                                                                                                if (phraseTitleInput != null) {
                                                                                                    missingChildId = R.id.phraseTitleLayout;
                                                                                                    TextInputLayout phraseTitleLayout = contentView.findViewById(R.id.phraseTitleLayout);
                                                                                                    if (phraseTitleLayout != null) {
                                                                                                        missingChildId = R.id.pickColorButton;
                                                                                                        AppCompatImageButton pickColorButton = contentView.findViewById(R.id.pickColorButton);
                                                                                                        if (pickColorButton != null) {
                                                                                                            missingChildId = R.id.saveKey;
                                                                                                            Button saveButton = contentView.findViewById(R.id.saveKey);
                                                                                                            if (saveButton != null) {
                                                                                                                missingChildId = R.id.textView2;
                                                                                                                TextView textView = contentView.findViewById(R.id.textView2);
                                                                                                                if (textView != null) {
                                                                                                                    // Only some of the views are passed to the binding.
                                                                                                                    // The layout, the two TextInputLayouts and the label
                                                                                                                    // were still required to be present by the lookups
                                                                                                                    // above.
                                                                                                                    ContentPhraseBinding contentBinding = new ContentPhraseBinding((LinearLayoutCompat) contentView, addVariableButton, color1Button, color10Button, color11Button, color12Button, color13Button, color14Button, color15Button, color16Button, color17Button, color18Button, color2Button, color3Button, color4Button, color5Button, color7Button, color8Button, color9Button, phraseTextInput, phraseTitleInput, pickColorButton, saveButton);
                                                                                                                    int toolbarId = R.id.toolbar;
                                                                                                                    Toolbar toolbar = rootView.findViewById(R.id.toolbar);
                                                                                                                    if (toolbar != null) {
                                                                                                                        // The binding exists from here on, so from this
                                                                                                                        // point getBinding is safe to call.
                                                                                                                        this.binding = new BindingHolder((LinearLayoutCompat) rootView, contentBinding, toolbar, 5);
                                                                                                                        setContentView((LinearLayoutCompat) getBinding().root);
                                                                                                                        setSupportActionBar((Toolbar) getBinding().toolbar);
                                                                                                                        // Draws the window edge to edge, so the insets
                                                                                                                        // listener below is what keeps the content out from
                                                                                                                        // under the system bars.
                                                                                                                        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
                                                                                                                        LinearLayoutCompat linearLayoutCompat = (LinearLayoutCompat) getBinding().root;
                                                                                                                        // Pads the root by the union of the system bar and
                                                                                                                        // IME insets. When the keyboard opens, the bottom
                                                                                                                        // padding grows to its height and the save button
                                                                                                                        // stays visible. Returning the insets unchanged lets
                                                                                                                        // child views see them too.
                                                                                                                        ViewCompat.setOnApplyWindowInsetsListener(linearLayoutCompat, (v, insets) -> {
                                                                                                                            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
                                                                                                                            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                                                                                                                            return insets;
                                                                                                                        });
                                                                                                                        this.analytics = FirebaseAnalytics.getInstance(this);
                                                                                                                        // Shows the up arrow. Its press arrives in
                                                                                                                        // onSupportNavigateUp, the same method the back
                                                                                                                        // callback calls.
                                                                                                                        getSupportActionBar().show();
                                                                                                                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                                                                                                                        // The default color for a new phrase. loadPhrase or
                                                                                                                        // a restored draft may still replace it below.
                                                                                                                        this.colorHex = "#ffffff";
                                                                                                                        // A non-empty "phraseId" takes precedence over a
                                                                                                                        // serialized "phrase" extra. When neither is given
                                                                                                                        // the screen starts empty, as a new phrase.
                                                                                                                        String phraseId = getIntent().getStringExtra("phraseId");
                                                                                                                        if (phraseId == null || phraseId.length() == 0) {
                                                                                                                            // The phrase object travels whole in the intent
                                                                                                                            // instead of being looked up by id.
                                                                                                                            if (getIntent().hasExtra("phrase")) {
                                                                                                                                Bundle extras = getIntent().getExtras();
                                                                                                                                Serializable serializable = extras != null ? extras.getSerializable("phrase") : null;
                                                                                                                                // A value that is not a Folder leaves phrase as
                                                                                                                                // null.
                                                                                                                                this.phrase = serializable instanceof Folder ? (Folder) serializable : null;
                                                                                                                                loadPhrase();
                                                                                                                            }
                                                                                                                        } else {
                                                                                                                            // Looks the phrase up by id. A null result means it
                                                                                                                            // could not be found, and the screen closes after
                                                                                                                            // showing an error.
                                                                                                                            Folder loadedPhrase = this.phraseRepository.getPhrase(phraseId);
                                                                                                                            this.phrase = loadedPhrase;
                                                                                                                            if (loadedPhrase == null) {
                                                                                                                                Toast.makeText(this, R.string.there_is_an_error, Toast.LENGTH_LONG).show();
                                                                                                                                finish();
                                                                                                                                // Returning here skips all the wiring below. The
                                                                                                                                // activity is already finishing.
                                                                                                                                return;
                                                                                                                            }
                                                                                                                            loadPhrase();
                                                                                                                        }
                                                                                                                        // The folder is optional. A value that is not a
                                                                                                                        // SavedItem leaves it null.
                                                                                                                        if (getIntent().hasExtra("folder")) {
                                                                                                                            Bundle extras = getIntent().getExtras();
                                                                                                                            Serializable serializable = extras != null ? extras.getSerializable("folder") : null;
                                                                                                                            this.folder = serializable instanceof SavedItem ? (SavedItem) serializable : null;
                                                                                                                        }
                                                                                                                        // A bundle exists only on recreation. A draft id is
                                                                                                                        // in it only when onSaveInstanceState wrote or kept
                                                                                                                        // a draft on the previous instance.
                                                                                                                        if (savedInstanceState != null) {
                                                                                                                            String savedDraftId = savedInstanceState.getString("phrase_editor_draft_id");
                                                                                                                            if (savedDraftId != null) {
                                                                                                                                // The first getValue creates the DraftStore over the
                                                                                                                                // "phrase_drafts" directory inside the app's files
                                                                                                                                // directory.
                                                                                                                                DraftStore store = this.draftStore.getValue();
                                                                                                                                File draftFile = store.getDraftFile(savedDraftId);
                                                                                                                                PhraseDraft restoredDraft = null;
                                                                                                                                if (draftFile != null) {
                                                                                                                                    try {
                                                                                                                                        PhraseDraft readDraft = null;
                                                                                                                                        // The try-with-resources closes the stream even when
                                                                                                                                        // a read fails partway through.
                                                                                                                                        try (DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(draftFile), 8192))) {
                                                                                                                                            // Only drafts written in format version 1 are read
                                                                                                                                            if (stream.readInt() == 1) {
                                                                                                                                                // The read order must match the write order in
                                                                                                                                                // onSaveInstanceState exactly: three length-prefixed
                                                                                                                                                // strings (text, title, color), four selection ints,
                                                                                                                                                // then the title-focus and unsaved-changes flags.
                                                                                                                                                String draftText = DraftStore.readString(stream, draftFile);
                                                                                                                                                String draftTitle = DraftStore.readString(stream, draftFile);
                                                                                                                                                String draftColor = DraftStore.readString(stream, draftFile);
                                                                                                                                                int textSelectionStart = stream.readInt();
                                                                                                                                                int textSelectionEnd = stream.readInt();
                                                                                                                                                int titleSelectionStart = stream.readInt();
                                                                                                                                                int titleSelectionEnd = stream.readInt();
                                                                                                                                                boolean titleFocused = stream.readBoolean();
                                                                                                                                                boolean unsavedChanges = stream.readBoolean();
                                                                                                                                                readDraft = new PhraseDraft(draftText, draftTitle, draftColor, textSelectionStart, textSelectionEnd, titleSelectionStart, titleSelectionEnd, titleFocused, unsavedChanges);
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                        // Stays null when the version int is not 1, so a
                                                                                                                                        // file in another format is handled like a missing
                                                                                                                                        // one.
                                                                                                                                        restoredDraft = readDraft;
                                                                                                                                    } catch (IOException e) {
                                                                                                                                        // An unreadable draft is treated as missing
                                                                                                                                    }
                                                                                                                                }
                                                                                                                                // The draft is applied after loadPhrase, so its
                                                                                                                                // text, title and color override whatever the phrase
                                                                                                                                // supplied.
                                                                                                                                if (restoredDraft != null) {
                                                                                                                                    // Takes over the restored id so this instance keeps
                                                                                                                                    // using the same file rather than starting a second
                                                                                                                                    // one.
                                                                                                                                    this.draftId = savedDraftId;
                                                                                                                                    // Recorded as the saved draft, so an unchanged state
                                                                                                                                    // is not written again on the next
                                                                                                                                    // onSaveInstanceState.
                                                                                                                                    this.savedDraft = restoredDraft;
                                                                                                                                    ((ContentPhraseBinding) getBinding().content).phraseText.setText(restoredDraft.text);
                                                                                                                                    ((ContentPhraseBinding) getBinding().content).phraseTitle.setText(restoredDraft.title);
                                                                                                                                    this.colorHex = restoredDraft.color;
                                                                                                                                    this.hasUnsavedChanges = restoredDraft.unsavedChanges;
                                                                                                                                    TextInputEditText textInput = ((ContentPhraseBinding) getBinding().content).phraseText;
                                                                                                                                    TextInputEditText titleInput = ((ContentPhraseBinding) getBinding().content).phraseTitle;
                                                                                                                                    // Each selection end is clamped to the field's
                                                                                                                                    // actual length. A stored 12 on a 5-character text
                                                                                                                                    // becomes 5, and any negative value becomes 0, so
                                                                                                                                    // setSelection never gets an offset outside the
                                                                                                                                    // text.
                                                                                                                                    textInput.setSelection(Math.max(0, Math.min(restoredDraft.textSelectionStart, textInput.length())), Math.max(0, Math.min(restoredDraft.textSelectionEnd, textInput.length())));
                                                                                                                                    titleInput.setSelection(Math.max(0, Math.min(restoredDraft.titleSelectionStart, titleInput.length())), Math.max(0, Math.min(restoredDraft.titleSelectionEnd, titleInput.length())));
                                                                                                                                    if (restoredDraft.titleFocused) {
                                                                                                                                        titleInput.requestFocus();
                                                                                                                                    }
                                                                                                                                    // Puts the check mark on the restored color, or
                                                                                                                                    // paints the picker button when the color matches no
                                                                                                                                    // preset.
                                                                                                                                    updateColorCheck();
                                                                                                                                } else {
                                                                                                                                    // Reached when the bundle held an id but the file
                                                                                                                                    // was missing, unreadable or in another version. The
                                                                                                                                    // fields keep what loading gave them.
                                                                                                                                    Toast.makeText(this, R.string.there_is_an_error, Toast.LENGTH_LONG).show();
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                        // Sets the save button's first state before any edit
                                                                                                                        // happens. Later changes go through
                                                                                                                        // onPhraseTextChanged.
                                                                                                                        CharSequence text = ((ContentPhraseBinding) getBinding().content).phraseText.getText();
                                                                                                                        if (text.length() > 0) {
                                                                                                                            ((ContentPhraseBinding) getBinding().content).saveKey.setEnabled(true);
                                                                                                                            setEnabledTint();
                                                                                                                        } else {
                                                                                                                            setRoundedTint();
                                                                                                                        }
                                                                                                                        // Registered only after loading and restoring, so
                                                                                                                        // the setText calls above do not set
                                                                                                                        // hasUnsavedChanges. An untouched phrase can then be
                                                                                                                        // left without a prompt.
                                                                                                                        TextViewKt.doAfterTextChanged(((ContentPhraseBinding) getBinding().content).phraseText, this::onPhraseTextChanged);
                                                                                                                        // Sends system back to the same place as the up
                                                                                                                        // arrow, so the unsaved-changes prompt covers both.
                                                                                                                        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                                                                                                                            @Override
                                                                                                                            public void handleOnBackPressed() {
                                                                                                                                onSupportNavigateUp();
                                                                                                                            }
                                                                                                                        });
                                                                                                                        ((ContentPhraseBinding) getBinding().content).saveKey.setOnClickListener(v -> savePhrase());
                                                                                                                        ((ContentPhraseBinding) getBinding().content).pickColorButton.setOnClickListener(v -> showColorPicker(this));
                                                                                                                        // Anchored to the add-variable button, which shows
                                                                                                                        // it on click.
                                                                                                                        PopupMenu popupMenu = new PopupMenu(this, ((ContentPhraseBinding) getBinding().content).addVariable);
                                                                                                                        Menu menu = popupMenu.getMenu();
                                                                                                                        // The item ids 0 to 3 are the values onVariableClick
                                                                                                                        // switches on, so the order here and the branches
                                                                                                                        // there must stay in step.
                                                                                                                        menu.add(0, 0, 0, getString(R.string.custom_variable));
                                                                                                                        menu.add(0, 1, 0, getString(R.string.clipboard_variable));
                                                                                                                        menu.add(0, 2, 0, getString(R.string.cusrsor_variable));
                                                                                                                        menu.add(0, 3, 0, getString(R.string.date_variable));
                                                                                                                        // Registered during onCreate because the Activity
                                                                                                                        // Result API requires registration before the
                                                                                                                        // activity reaches STARTED. Registering later, on a
                                                                                                                        // menu click, would throw.
                                                                                                                        ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                                                                                                                            // The date and time screen answers with the chosen format.
                                                                                                                            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                                                                                                                                // Wraps the returned "format" extra as a DATE
                                                                                                                                // placeholder and inserts it at the cursor like the
                                                                                                                                // other variables.
                                                                                                                                insertVariable("{DATE: " + result.getData().getStringExtra("format") + "}");
                                                                                                                            }
                                                                                                                        });
                                                                                                                        // Hands the launcher along so the date item can
                                                                                                                        // start the date and time screen.
                                                                                                                        popupMenu.setOnMenuItemClickListener(item -> onVariableClick(item.getItemId(), resultLauncher));
                                                                                                                        ((ContentPhraseBinding) getBinding().content).addVariable.setOnClickListener(v -> popupMenu.show());
                                                                                                                        return;
                                                                                                                    }
                                                                                                                    // Reached only when every content view was found but
                                                                                                                    // the toolbar was not.
                                                                                                                    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(toolbarId)));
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
            // Names the first child id that came back null in the chain above.
            throw new NullPointerException("Missing required view with ID: ".concat(contentView.getResources().getResourceName(missingChildId)));
        }
        // Thrown when the content_phrase container itself is absent.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }

    /**
     * Colors the save button's background with rounded_Color through a PorterDuff SRC filter. It
     * is used while the text is empty.
     */
    public final void setRoundedTint() {
        Drawable background = ((ContentPhraseBinding) getBinding().content).saveKey.getBackground();
        background.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.rounded_Color, getTheme()), PorterDuff.Mode.SRC));
    }

    /**
     * The counterpart of setRoundedTint, using colorPrimaryDark while the text is non-empty.
     */
    public final void setEnabledTint() {
        Drawable background = ((ContentPhraseBinding) getBinding().content).saveKey.getBackground();
        background.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimaryDark, getTheme()), PorterDuff.Mode.SRC));
    }

    /**
     * Copies the phrase into the fields and puts the cursor at the end of the text. It needs
     * phrase to be non-null.
     */
    public final void loadPhrase() {
        ((ContentPhraseBinding) getBinding().content).phraseText.setText(this.phrase.getText());
        ((ContentPhraseBinding) getBinding().content).phraseText.setSelection(this.phrase.getText().length());
        ((ContentPhraseBinding) getBinding().content).phraseTitle.setText(this.phrase.getTitle());
        // Taken straight from the phrase with no check, so any string can arrive here.
        // updateColorCheck handles a value that is no preset and does not parse.
        this.colorHex = this.phrase.getColor();
        updateColorCheck();
    }

    /**
     * Removes the check mark from all 17 preset buttons, color1 to color5 and color7 to color18,
     * so that at most one of them shows a mark afterwards.
     */
    public final void clearColorMarks() {
        ((ContentPhraseBinding) getBinding().content).color1.setText("");
        ((ContentPhraseBinding) getBinding().content).color2.setText("");
        ((ContentPhraseBinding) getBinding().content).color3.setText("");
        ((ContentPhraseBinding) getBinding().content).color4.setText("");
        ((ContentPhraseBinding) getBinding().content).color5.setText("");
        ((ContentPhraseBinding) getBinding().content).color7.setText("");
        ((ContentPhraseBinding) getBinding().content).color8.setText("");
        ((ContentPhraseBinding) getBinding().content).color9.setText("");
        ((ContentPhraseBinding) getBinding().content).color10.setText("");
        ((ContentPhraseBinding) getBinding().content).color11.setText("");
        ((ContentPhraseBinding) getBinding().content).color12.setText("");
        ((ContentPhraseBinding) getBinding().content).color13.setText("");
        ((ContentPhraseBinding) getBinding().content).color14.setText("");
        ((ContentPhraseBinding) getBinding().content).color15.setText("");
        ((ContentPhraseBinding) getBinding().content).color16.setText("");
        ((ContentPhraseBinding) getBinding().content).color17.setText("");
        ((ContentPhraseBinding) getBinding().content).color18.setText("");
    }

    /**
     * Confirms leaving with unsaved changes. Only "leave" closes the screen.
     */
    public final void showUnsavedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.unsaved_changes));
        builder.setMessage(getString(R.string.unsaved_changes_message));
        builder.setPositiveButton(getString(R.string.leave), (dialog, which) -> finish());
        // A null listener makes "stay" just dismiss the dialog and leave the editor as it is.
        builder.setNegativeButton(getString(R.string.stay), null);
        builder.show();
    }

    /**
     * Marks the preset that matches colorHex. If none matches, the picker button shows the color
     * instead.
     */
    public final void updateColorCheck() {
        clearColorMarks();
        Locale locale = Locale.ROOT;
        // Lowercased with Locale.ROOT, and each preset is lowercased the same way, so the match
        // ignores case. The "#9C88FF" written by buttonClick matches the same preset as "#9c88ff"
        // coming from a stored phrase.
        String lowerCase = this.colorHex.toLowerCase(locale);
        if (lowerCase.equals("#ffffff".toLowerCase(locale))) {
            ((ContentPhraseBinding) getBinding().content).color1.setText("✓");
            // Each match returns at once, so the picker button keeps its current look whenever a
            // preset is chosen.
            return;
        }
        if (lowerCase.equals("#9C88FF".toLowerCase(locale))) {
            ((ContentPhraseBinding) getBinding().content).color2.setText("✓");
            return;
        }
        if (lowerCase.equals("#E1B12C".toLowerCase(locale))) {
            ((ContentPhraseBinding) getBinding().content).color3.setText("✓");
            return;
        }
        if (lowerCase.equals("#44BD32".toLowerCase(locale))) {
            ((ContentPhraseBinding) getBinding().content).color4.setText("✓");
            return;
        }
        if (lowerCase.equals("#E84393".toLowerCase(locale))) {
            ((ContentPhraseBinding) getBinding().content).color5.setText("✓");
            return;
        }
        if (lowerCase.equals("#1B78CC".toLowerCase(locale))) {
            ((ContentPhraseBinding) getBinding().content).color7.setText("✓");
            return;
        }
        if (lowerCase.equals("#0FBCF9".toLowerCase(locale))) {
            ((ContentPhraseBinding) getBinding().content).color8.setText("✓");
            return;
        }
        if (lowerCase.equals("#EF5777".toLowerCase(locale))) {
            ((ContentPhraseBinding) getBinding().content).color9.setText("✓");
            return;
        }
        if (lowerCase.equals("#BA68C8".toLowerCase(locale))) {
            ((ContentPhraseBinding) getBinding().content).color10.setText("✓");
            return;
        }
        if (lowerCase.equals("#C50A59".toLowerCase(locale))) {
            ((ContentPhraseBinding) getBinding().content).color11.setText("✓");
            return;
        }
        if (lowerCase.equals("#D62732".toLowerCase(locale))) {
            ((ContentPhraseBinding) getBinding().content).color12.setText("✓");
            return;
        }
        if (lowerCase.equals("#AEB345".toLowerCase(locale))) {
            ((ContentPhraseBinding) getBinding().content).color13.setText("✓");
            return;
        }
        if (lowerCase.equals("#649F47".toLowerCase(locale))) {
            ((ContentPhraseBinding) getBinding().content).color14.setText("✓");
            return;
        }
        if (lowerCase.equals("#1B7A6C".toLowerCase(locale))) {
            ((ContentPhraseBinding) getBinding().content).color15.setText("✓");
            return;
        }
        if (lowerCase.equals("#A1887F".toLowerCase(locale))) {
            ((ContentPhraseBinding) getBinding().content).color16.setText("✓");
            return;
        }
        if (lowerCase.equals("#FF8A65".toLowerCase(locale))) {
            ((ContentPhraseBinding) getBinding().content).color17.setText("✓");
            return;
        }
        if (lowerCase.equals("#2298A5".toLowerCase(locale))) {
            ((ContentPhraseBinding) getBinding().content).color18.setText("✓");
            return;
        }
        // A custom color is shown on the picker button instead of a preset mark
        int color = -1;
        try {
            // Color.parseColor throws IllegalArgumentException for any string it cannot read, and
            // the catch below keeps the -1.
            color = Color.parseColor(this.colorHex);
        } catch (IllegalArgumentException unused) {
        }
        ((ContentPhraseBinding) getBinding().content).pickColorButton.setBackgroundColor(color);
        ((ContentPhraseBinding) getBinding().content).pickColorButton.setColorFilter(ContextCompat.getColor(this, R.color.colorBlack));
    }

    /**
     * Gets a clicked preset color button: it clears the other marks, sets the picker button's icon
     * to white, and marks this button with a check. The view's background must be a ColorDrawable,
     * or the cast below throws ClassCastException.
     */
    public final void buttonClick(View view) {
        clearColorMarks();
        ((ContentPhraseBinding) getBinding().content).pickColorButton.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite));
        Drawable background = view.getBackground();
        // The mask drops the alpha byte and keeps RGB. A background of 0xFF44BD32 gives 0x44BD32.
        int colorInt = ((ColorDrawable) background).getColor() & 0xFFFFFF;
        // Produces six uppercase hex digits with leading zeros. The value 0x0000FF becomes
        // "#0000FF", not "#FF".
        this.colorHex = String.format("#%06X", colorInt);
        ((Button) view).setText("✓");
    }

    @Override
    public final void onColorChanged(int color) {
        // Stores the slider color with alpha dropped, in the same format as buttonClick.
        this.colorHex = String.format("#%06X", color & 0xFFFFFF);
        // Removes the marks so no preset appears chosen while a custom color is being set. The
        // picker button is repainted only when the dialog closes.
        clearColorMarks();
    }

    @Override
    public final void onColorDialogDismiss() {
        // Same fallback as updateColorCheck: -1 when colorHex does not parse.
        int color = -1;
        try {
            color = Color.parseColor(this.colorHex);
        } catch (IllegalArgumentException unused) {
        }
        ((ContentPhraseBinding) getBinding().content).pickColorButton.setBackgroundColor(color);
        ((ContentPhraseBinding) getBinding().content).pickColorButton.setColorFilter(ContextCompat.getColor(this, R.color.colorBlack));
    }

    @Override
    public final void onDestroy() {
        // isFinishing is false on a configuration-change recreation, so the draft file survives
        // for the next instance. It is deleted only when the editor is really closing.
        if (isFinishing()) {
            DraftStore store = this.draftStore.getValue();
            File draftFile = store.getDraftFile(this.draftId);
            if (draftFile != null) {
                // Removes the file for the current id, which after a restore is the restored id.
                draftFile.delete();
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        TextInputEditText textInput = ((ContentPhraseBinding) getBinding().content).phraseText;
        TextInputEditText titleInput = ((ContentPhraseBinding) getBinding().content).phraseTitle;
        String text = String.valueOf(textInput.getText());
        String title = String.valueOf(titleInput.getText());
        String color = this.colorHex;
        // Holds text, title, color, both selections, whether the title has focus, and the
        // unsaved-changes flag. These are the same fields onCreate reads back.
        PhraseDraft draft = new PhraseDraft(text, title, color, textInput.getSelectionStart(), textInput.getSelectionEnd(), titleInput.getSelectionStart(), titleInput.getSelectionEnd(), titleInput.hasFocus(), this.hasUnsavedChanges);
        // When the state equals the draft last written or restored, the file on disk is already
        // current. Only the id is put in the bundle.
        if (draft.equals(this.savedDraft)) {
            this.savedDraft = draft;
            bundle.putString("phrase_editor_draft_id", this.draftId);
        } else {
            DraftStore store = this.draftStore.getValue();
            String id = this.draftId;
            // The directory that holds the draft files. It is also where the temporary file is
            // created.
            File directory = store.directory;
            File draftFile = store.getDraftFile(id);
            boolean saved = false;
            if (draftFile != null) {
                // Written to a temporary file first so a failed write keeps the previous draft
                File tempFile = new File(directory, id.concat(".tmp"));
                try {
                    // Creates the draft directory on first use. If it neither exists nor can be
                    // made, nothing is written and saved stays false.
                    if (directory.isDirectory() || directory.mkdirs()) {
                        try (DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile), 8192))) {
                            // The version header that onCreate checks before reading anything
                            // else.
                            stream.writeInt(1);
                            // Each string is written as its UTF-8 byte count followed by the
                            // bytes. A 3-character title "Hi!" becomes the int 3 and 3 bytes,
                            // while "é" becomes the int 2 and 2 bytes, because the count is bytes
                            // and not characters.
                            for (String value : Arrays.asList(text, title, color)) {
                                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                                stream.writeInt(bytes.length);
                                stream.write(bytes);
                            }
                            stream.writeInt(draft.textSelectionStart);
                            stream.writeInt(draft.textSelectionEnd);
                            stream.writeInt(draft.titleSelectionStart);
                            stream.writeInt(draft.titleSelectionEnd);
                            stream.writeBoolean(draft.titleFocused);
                            stream.writeBoolean(draft.unsavedChanges);
                        }
                        // The finished file replaces the draft only by rename, so a write that
                        // fails partway leaves the previous draft as it was.
                        if (!tempFile.renameTo(draftFile)) {
                            throw new IOException("Cannot replace phrase draft");
                        }
                        saved = true;
                    }
                } catch (IOException e) {
                    // Reported to the user below
                } finally {
                    // Runs on every path. After a successful rename the temporary file no longer
                    // exists, and after a failure this removes the partial file.
                    tempFile.delete();
                }
            }
            // Only a successful write updates savedDraft. After a failure the next save compares
            // with the older draft and tries again.
            if (saved) {
                this.savedDraft = draft;
                bundle.putString("phrase_editor_draft_id", this.draftId);
            } else {
                // Even after a failed write, an earlier draft on disk is still worth restoring, so
                // its id is kept. With no earlier draft there is nothing to point the bundle at.
                if (this.savedDraft != null) {
                    bundle.putString("phrase_editor_draft_id", this.draftId);
                }
                Toast.makeText(this, R.string.there_is_an_error, Toast.LENGTH_LONG).show();
            }
        }
        // Called last, after the draft id has been put into the bundle.
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // Prompts only after an edit since the last save or load, including edits carried over in
        // a restored draft.
        if (this.hasUnsavedChanges) {
            showUnsavedDialog();
        } else {
            finish();
        }
        // Returns true so the up press counts as handled whichever branch ran.
        return true;
    }

    /**
     * Save is on only while the text is non-empty. Any edit of the text counts as an unsaved
     * change.
     */
    public final Unit onPhraseTextChanged(Editable text) {
        // Set on every text change, even one that leaves the text as it was, such as typing a
        // letter and deleting it.
        this.hasUnsavedChanges = true;
        ((ContentPhraseBinding) getBinding().content).saveKey.setEnabled(text != null && text.length() > 0);
        if (text != null && text.length() > 0) {
            setEnabledTint();
        } else {
            setRoundedTint();
        }
        // doAfterTextChanged takes a Kotlin function, and Java has to return Unit to satisfy its
        // signature.
        return Unit.INSTANCE;
    }

    /**
     * Updates the phrase being edited, or inserts a new one, in the folder the screen was opened
     * for (uncategorized, "-1", without one), then closes.
     */
    public final void savePhrase() {
        // An existing phrase is changed in place. Otherwise a fresh Folder is filled in.
        Folder item = this.phrase != null ? this.phrase : new Folder();
        item.setTitle(String.valueOf(((ContentPhraseBinding) getBinding().content).phraseTitle.getText()));
        item.setText(String.valueOf(((ContentPhraseBinding) getBinding().content).phraseText.getText()));
        item.setColor(this.colorHex);
        // Uses the folder's id, or "-1" when no folder extra came in.
        String folderId = this.folder != null ? this.folder.getFolderId() : "-1";
        if (this.phrase != null) {
            this.phraseRepository.updatePhrase(item, folderId);
        } else {
            // Only a new phrase gets a creation date, from Date.toString, so updates keep their
            // original one.
            item.setCreatedDate(new Date().toString());
            this.phraseRepository.insertPhrase(item, folderId);
        }
        // Cleared before finish, although the screen closes right away.
        this.hasUnsavedChanges = false;
        finish();
    }

    /**
     * A red, a green and a blue slider, starting from the current color. Each move reports the
     * color, and closing the dialog reports the dismissal.
     */
    public final void showColorPicker(ColorPickerListener listener) {
        // The sliders start from colorHex, or from -1 (all channels at 255) when colorHex does not
        // parse.
        int start = -1;
        try {
            start = Color.parseColor(this.colorHex);
        } catch (IllegalArgumentException unused) {
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // An array so the shared listener can read all three sliders, whichever one moved.
        SeekBar[] bars = new SeekBar[3];
        SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags report a color. The setProgress calls made while building the
                // dialog do not, so opening the picker leaves colorHex unchanged.
                if (fromUser) {
                    // Rebuilds an opaque color from the three current positions. With red 18,
                    // green 52 and blue 86 this gives 0xFF123456.
                    listener.onColorChanged(Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        // Adds the sliders in the order red, green, blue. The shift picks each channel: 16 for i =
        // 0, 8 for i = 1 and 0 for i = 2.
        for (int i = 0; i < 3; i++) {
            bars[i] = new SeekBar(this);
            // 255 is the top of one 8-bit channel, so each position maps straight onto a channel
            // value.
            bars[i].setMax(255);
            // Shifts the channel to the low byte and masks it. With start 0xFF123456 the positions
            // become 0x12, 0x34 and 0x56, and the alpha byte is ignored.
            bars[i].setProgress((start >> (16 - 8 * i)) & 255);
            bars[i].setOnSeekBarChangeListener(changeListener);
            layout.addView(bars[i]);
        }
        // OK has no listener of its own and only dismisses. Every way the dialog closes goes
        // through the dismiss listener, so the picker button is repainted each time.
        new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.ok, null).setOnDismissListener(dialog -> listener.onColorDialogDismiss()).show();
    }

    /**
     * Menu ids 0 to 3: a custom {{name}} (the name is selected, ready to be typed over), the
     * clipboard, the cursor, and a date whose format is chosen on the date and time screen.
     */
    public final boolean onVariableClick(int itemId, ActivityResultLauncher<Intent> launcher) {
        // Always returns true to tell PopupMenu the click was handled, including for an unknown
        // id.
        if (itemId == 0) {
            // Inserted first. Afterwards the cursor sits just past the closing braces.
            insertVariable("{{name}}");
            TextInputEditText textInput = ((ContentPhraseBinding) getBinding().content).phraseText;
            // "{{name}}" has 8 characters. Inserted at offset 10, it leaves the cursor at 18, and
            // 18 - 6 to 18 - 2 selects offsets 12 to 16, which is exactly "name".
            textInput.setSelection(textInput.getSelectionStart() - 6, textInput.getSelectionStart() - 2);
        } else if (itemId == 1) {
            insertVariable("%CLIPBOARD%");
        } else if (itemId == 2) {
            insertVariable("%CURSOR%");
        } else if (itemId == 3) {
            // This only starts the date and time screen. The DATE placeholder is inserted later by
            // the result callback registered in onCreate.
            launcher.launch(new Intent(this, DateAndTimeActivity.class));
        }
        return true;
    }

    /**
     * Replaces the selection of the phrase text (or inserts at the cursor) and puts the cursor
     * after the variable.
     */
    public final void insertVariable(String variable) {
        // Used both by the menu and by the date result. The text is then changed through its
        // Editable, which fires the text listener and marks unsaved changes.
        TextInputEditText textInput = ((ContentPhraseBinding) getBinding().content).phraseText;
        // min and max handle a selection made backwards, where start is after end. Clamping at 0
        // covers the -1 that TextView returns when there is no selection. A selection from 7 back
        // to 3 is replaced as 3 to 7.
        int start = Math.max(0, Math.min(textInput.getSelectionStart(), textInput.getSelectionEnd()));
        int end = Math.max(0, Math.max(textInput.getSelectionStart(), textInput.getSelectionEnd()));
        // When start equals end this inserts without removing anything.
        textInput.getText().replace(start, end, variable);
        // The cursor goes to the end of the inserted text. For "%CURSOR%" (8 characters) inserted
        // at 3, the cursor lands at 11.
        textInput.setSelection(start + variable.length());
    }

    /**
     * The activity_phrase views: the root, the content_phrase binding and the toolbar.
     */
    public static final class BindingHolder {
        /**
         * The fields are typed Object, so every reader casts: the root to LinearLayoutCompat,
         * content to ContentPhraseBinding and the toolbar to Toolbar.
         */
        public final Object root;
        public final Object content;
        public final Object toolbar;

        /**
         * Only the three views are stored. The int argument is not kept.
         */
        public BindingHolder(Object root, Object content, Object toolbar, int kind) {
            this.root = root;
            this.content = content;
            this.toolbar = toolbar;
        }
    }
}
