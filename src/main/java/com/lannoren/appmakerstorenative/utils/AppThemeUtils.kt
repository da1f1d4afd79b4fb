/*
 * Builds background drawables from the colours held in the AppContentSettings singleton: plain and
 * rounded state lists for buttons, a bordered main background set directly on a view, and badge
 * shapes. Each call reads the settings again and creates new drawables, so a theme change shows up
 * on the next call. The rounded variants take their radius from rounded_button_corner and their
 * border width from one_dp. They stack a fill inset by one dp over an outer shape, so the outer
 * colour shows as a thin rim.
 */
package com.lannoren.appmakerstorenative.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RectShape
import android.graphics.drawable.shapes.RoundRectShape
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.view.View

import com.lannoren.appmakerstorenative.R

object AppThemeUtils {
    /**
     * Black when the settings mark the theme as light, white otherwise.
     */
    val inverseColor: Int
        get() = if (AppContentSettings.getInstance().isLight) Color.BLACK else Color.WHITE

    fun getStateListDrawable(): StateListDrawable {
        val settings = AppContentSettings.getInstance()
        val shape = RectShape()

        val disabledDrawable = ShapeDrawable(shape)
        disabledDrawable.paint.color = Color.LTGRAY
        val normalDrawable = ShapeDrawable(shape)
        normalDrawable.paint.color = settings.backgroundColor
        val pressedDrawable = ShapeDrawable(shape)
        pressedDrawable.paint.color = settings.secondaryBackgroundColor

        val stateListDrawable = StateListDrawable()
        // StateListDrawable uses the first entry whose states match, so disabled wins over pressed
        // and checked. The empty state set must come last, as the fallback.
        stateListDrawable.addState(intArrayOf(-android.R.attr.state_enabled), disabledDrawable)
        stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)
        // The checked state reuses the pressed drawable, so checked items look the same as pressed
        // ones.
        stateListDrawable.addState(intArrayOf(android.R.attr.state_checked), pressedDrawable)
        stateListDrawable.addState(intArrayOf(), normalDrawable)
        return stateListDrawable
    }

    fun getRoundedButtonDrawable(context: Context): StateListDrawable {
        val settings = AppContentSettings.getInstance()
        val radius = context.resources.getDimension(R.dimen.rounded_button_corner)
        // RoundRectShape needs eight values: an x and a y radius for each of the four corners.
        val outerR = floatArrayOf(radius, radius, radius, radius,
                radius, radius, radius, radius)
        val roundShape = RoundRectShape(outerR, null, null)

        val gray = ShapeDrawable(roundShape)
        gray.paint.color = ContextCompat.getColor(context, android.R.color.darker_gray)
        val normal = ShapeDrawable(roundShape)
        normal.paint.color = settings.backgroundColor
        val pressedD = ShapeDrawable(roundShape)
        pressedD.paint.color = settings.secondaryBackgroundColor
        val normalDimension = context.resources.getDimensionPixelSize(R.dimen.one_dp)

        // The gray layer fills the full bounds and the coloured fill is inset one dp on every
        // side, which leaves a one-dp gray border.
        val normalBorderedD = LayerDrawable(arrayOf<Drawable>(gray, InsetDrawable(normal, normalDimension)))
        val pressedBorderedD = LayerDrawable(arrayOf<Drawable>(gray, InsetDrawable(pressedD, normalDimension)))

        val stateListDrawable = StateListDrawable()
        // Only the pressed and default states are defined, so disabled or checked buttons show the
        // normal bordered look.
        stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), pressedBorderedD)
        stateListDrawable.addState(intArrayOf(), normalBorderedD)
        return stateListDrawable

    }

    fun setMainRoundedDrawable(context: Context, view: View) {
        val settings = AppContentSettings.getInstance()
        val radius = context.resources.getDimension(R.dimen.rounded_button_corner)
        val outerR = floatArrayOf(radius, radius, radius, radius,
                radius, radius, radius, radius)
        val roundShape = RoundRectShape(outerR, null, null)

        val normal = ShapeDrawable(roundShape)
        // Here the secondary main colour forms the outer rim and the main colour forms the inset
        // fill.
        normal.paint.color = settings.secondaryMainBackgroundColor
        val pressedD = ShapeDrawable(roundShape)
        pressedD.paint.color = settings.mainBackgroundColor
        val normalDimension = context.resources.getDimensionPixelSize(R.dimen.one_dp)

        // A plain LayerDrawable with no states, so the view looks the same when pressed.
        val drawable = LayerDrawable(arrayOf<Drawable>(normal, InsetDrawable(pressedD, normalDimension)))

        // setting a background resets the padding, so it is restored afterwards
        val paddingLeft = view.paddingLeft
        val paddingRight = view.paddingRight
        val paddingBottom = view.paddingBottom
        val paddingTop = view.paddingTop
        ViewCompat.setBackground(view, drawable)
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
    }

    fun getBadgeDrawable(context: Context): Drawable {
        val settings = AppContentSettings.getInstance()
        val radius = context.resources.getDimension(R.dimen.rounded_button_corner)
        val normalDimension = context.resources.getDimensionPixelSize(R.dimen.one_dp)

        // GradientDrawable draws rounded corners and a stroke itself, so the border needs no
        // layered shapes.
        val gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadius = radius
        gradientDrawable.setColor(settings.secondaryMainBackgroundColor)
        gradientDrawable.setStroke(normalDimension, ContextCompat.getColor(context, R.color.light_gray))
        return gradientDrawable
    }

    fun getColoredBadge(context: Context, color: Int): Drawable {
        // The corner radius comes from default_margin_small, not from the button corner dimension
        // used elsewhere.
        val badgeRadius = context.resources.getDimension(R.dimen.default_margin_small)
        val outerR = floatArrayOf(badgeRadius, badgeRadius, badgeRadius, badgeRadius,
                badgeRadius, badgeRadius, badgeRadius, badgeRadius)
        val roundShape = RoundRectShape(outerR, null, null)

        val shapeDrawable = ShapeDrawable(roundShape)
        shapeDrawable.paint.color = color
        return shapeDrawable
    }

}
