package com.app.flowlauncher.widgets

/** A widget on the home screen, by id; negative ids are the launcher's own widgets. */
data class WidgetModel(val id: Int)
