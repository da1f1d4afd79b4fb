/*
 * Reports whether the build's application ID equals one fixed package name.
 */
package com.lannoren.appmakerstorenative.utils

import com.lannoren.appmakerstorenative.BuildConfig

class CustomAppVerifier {

    companion object {
        fun isWeGou(): Boolean = BuildConfig.APPLICATION_ID == "com.example.customapp"

    }
}
