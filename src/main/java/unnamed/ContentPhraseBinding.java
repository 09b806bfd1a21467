/*
 * Holds final references to content_phrase's views, all set once in the constructor. The swatch
 * buttons are seventeen fields, color1 to color18 with no color6. The constructor takes them in
 * the same string-sorted order as they are declared: 1, 10 to 18, 2 to 5, then 7 to 9. Since all
 * of them are typed Button, a caller passing them in numeric order compiles without error and
 * gives fields the wrong buttons.
 */
package unnamed;

import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.textfield.TextInputEditText;

/**
 * The views of the content_phrase layout that PhraseActivity uses.
 */
public final class ContentPhraseBinding {
    public final LinearLayoutCompat root;
    public final AppCompatButton addVariable;
    /**
     * Ten of the swatch buttons: color1, then color10 to color18.
     */
    public final Button color1, color10, color11, color12, color13, color14, color15, color16, color17, color18;
    /**
     * The other seven swatches. There is no color6 field.
     */
    public final Button color2, color3, color4, color5, color7, color8, color9;
    public final TextInputEditText phraseText;
    public final TextInputEditText phraseTitle;
    public final AppCompatImageButton pickColorButton;
    /**
     * A plain Button, while addVariable is an AppCompatButton; callers must pass views of these
     * exact types.
     */
    public final Button saveKey;

    /**
     * The argument order matches the declaration order, not the numeric order, so check each
     * swatch's position when adding or removing one.
     */
    public ContentPhraseBinding(LinearLayoutCompat root, AppCompatButton addVariable, Button color1, Button color10, Button color11, Button color12, Button color13, Button color14, Button color15, Button color16, Button color17, Button color18, Button color2, Button color3, Button color4, Button color5, Button color7, Button color8, Button color9, TextInputEditText phraseText, TextInputEditText phraseTitle, AppCompatImageButton pickColorButton, Button saveKey) {
        this.root = root;
        this.addVariable = addVariable;
        this.color1 = color1;
        this.color10 = color10;
        this.color11 = color11;
        this.color12 = color12;
        this.color13 = color13;
        this.color14 = color14;
        this.color15 = color15;
        this.color16 = color16;
        this.color17 = color17;
        this.color18 = color18;
        this.color2 = color2;
        this.color3 = color3;
        this.color4 = color4;
        this.color5 = color5;
        this.color7 = color7;
        this.color8 = color8;
        this.color9 = color9;
        this.phraseText = phraseText;
        this.phraseTitle = phraseTitle;
        this.pickColorButton = pickColorButton;
        this.saveKey = saveKey;
    }
}
