package com.dralanor.lazyboard.Activities

import androidx.appcompat.app.AppCompatActivity

/** Placeholder so the keys list compiles on branch keys; the phrase branch brings the real screen. */
class PhraseActivity : AppCompatActivity()
