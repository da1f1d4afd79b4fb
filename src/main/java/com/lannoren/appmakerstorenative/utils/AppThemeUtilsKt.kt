/*
 * Sets a TextView's text to black or white depending on isLight, with a shadow of the opposite
 * colour, radius 2, offset one pixel right and down.
 */
@file:JvmName("AppThemeUtilsKt")

package com.lannoren.appmakerstorenative.utils

import android.graphics.Color
import android.widget.TextView

fun TextView.setInverseTextColorWithShadow(isLight: Boolean) {
    val color = if (isLight) Color.BLACK else Color.WHITE
    val shadowColor = if (isLight) Color.WHITE else Color.BLACK
    setTextColor(color)
    setShadowLayer(2.0f, 1.0f, 1.0f, shadowColor)
}
