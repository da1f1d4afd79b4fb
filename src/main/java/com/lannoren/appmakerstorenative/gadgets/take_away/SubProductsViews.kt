package com.lannoren.appmakerstorenative.gadgets.take_away

import android.widget.CheckBox
import android.widget.RadioGroup

import java.util.ArrayList

/**
 * Simple POJO class to save mapping between RadioGroup/ CheckBoxes and Group of SubProducts
 */
data class SubProductsViews(
    var isLimited: Int,
    var radioGroup: RadioGroup? = null,
    var checkBoxArrayList: ArrayList<CheckBox>? = null)
