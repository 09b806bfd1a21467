package com.dralanor.lazyboard.Activities.widgets.clipboard

import android.appwidget.AppWidgetProvider

/** The clipboard home-screen widget that FolderActivityKt tells to reload; no widget is declared. */
class ClipboardWidget : AppWidgetProvider()
