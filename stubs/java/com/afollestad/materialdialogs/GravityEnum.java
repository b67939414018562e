/*
 * Stand-in for material-dialogs' GravityEnum (com.afollestad:material-dialogs): where the text of
 * list items sits. Here MaterialDialog maps it to android.view.Gravity on each item's TextView.
 */
package com.afollestad.materialdialogs;

public enum GravityEnum {
    START,
    CENTER,
    END
}
