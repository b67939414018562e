/*
 * Stand-in for material-dialogs' DialogAction (com.afollestad:material-dialogs): the three dialog
 * buttons. Here it names the buttons of the android.app.AlertDialog that MaterialDialog builds.
 */
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
