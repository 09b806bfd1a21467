package com.dralanor.lazyboard.Activities.folder_activity

import androidx.appcompat.app.AppCompatActivity

/** Placeholder so the keys list compiles on branch keys; the folder branch brings the real screen. */
class FolderActivity : AppCompatActivity()
