/*
 * Holds one snapshot of a phrase being edited as an immutable value. equals and hashCode use all
 * nine fields, so two snapshots match only when texts, color, both selections, focus and the
 * unsaved flag are all the same.
 */
package unnamed;

import java.util.Objects;

/**
 * What PhraseActivity keeps of an edit in progress: the texts, the color, both selections, which
 * field had focus and whether there are unsaved changes.
 */
public final class PhraseDraft {
    /**
     * text, title and color must be non-null in any draft whose equals is called, because equals
     * calls their equals directly and throws NullPointerException on null. hashCode accepts null.
     */
    public final String text;
    public final String title;
    public final String color;
    /**
     * Selection offsets into text, and the two below are offsets into title; a caret has start
     * equal to end.
     */
    public final int textSelectionStart;
    public final int textSelectionEnd;
    public final int titleSelectionStart;
    public final int titleSelectionEnd;
    public final boolean titleFocused;
    public final boolean unsavedChanges;

    public PhraseDraft(String text, String title, String color, int textSelectionStart, int textSelectionEnd, int titleSelectionStart, int titleSelectionEnd, boolean titleFocused, boolean unsavedChanges) {
        this.text = text;
        this.title = title;
        this.color = color;
        this.textSelectionStart = textSelectionStart;
        this.textSelectionEnd = textSelectionEnd;
        this.titleSelectionStart = titleSelectionStart;
        this.titleSelectionEnd = titleSelectionEnd;
        this.titleFocused = titleFocused;
        this.unsavedChanges = unsavedChanges;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(other instanceof PhraseDraft)) {
            return false;
        }
        PhraseDraft draft = (PhraseDraft) other;
        // For example, two drafts that differ only in titleFocused are not equal.
        return text.equals(draft.text) && title.equals(draft.title) && color.equals(draft.color)
                && textSelectionStart == draft.textSelectionStart && textSelectionEnd == draft.textSelectionEnd
                && titleSelectionStart == draft.titleSelectionStart && titleSelectionEnd == draft.titleSelectionEnd
                && titleFocused == draft.titleFocused && unsavedChanges == draft.unsavedChanges;
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal drafts hash alike as HashMap
        // and HashSet require.
        return Objects.hash(text, title, color, textSelectionStart, textSelectionEnd, titleSelectionStart, titleSelectionEnd, titleFocused, unsavedChanges);
    }
}
