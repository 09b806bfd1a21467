package unnamed;

/**
 * Told by PhraseActivity's color picker when the picked color changes and when the picker closes.
 */
public interface ColorPickerListener {
    void onColorChanged(int color);

    void onColorDialogDismiss();
}
