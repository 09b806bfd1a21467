package app.dialog

import app.model.PhraseItem

/** What a KeyListAdapter row reports to its screen (the keys list or a folder). */
interface KeyActionListener {
    fun onItemClick(position: Int)
    fun onItemLongClick(position: Int)
    /** items whose stored order (timestamp) changed by a drag */
    fun onKeysChanged(items: List<PhraseItem>)
    fun onFirstButtonClick(position: Int)
    fun onSecondButtonClick(position: Int)
    fun onUpgradeClick()
}
