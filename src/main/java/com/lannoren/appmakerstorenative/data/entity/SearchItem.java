/*
 * Declares a type whose only member is an empty nested type.
 */
package com.lannoren.appmakerstorenative.data.entity;

public class SearchItem {

    public static class SearchItemsList {
    }
}
