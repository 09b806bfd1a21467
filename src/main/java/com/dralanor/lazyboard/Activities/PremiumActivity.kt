package com.dralanor.lazyboard.Activities

import androidx.appcompat.app.AppCompatActivity

/** Placeholder so the keys list compiles on branch keys; the premium (lead) branch brings the real screen. */
class PremiumActivity : AppCompatActivity()
