/*
 * Three app tabs, each paired with a fixed label string.
 */
package com.gallador.journalthis.ui.screen

enum class AppTab(val label: String) {
    CAPTURE("Capture"),
    QUEUE("Queue"),
    SETTINGS("Settings")
}
