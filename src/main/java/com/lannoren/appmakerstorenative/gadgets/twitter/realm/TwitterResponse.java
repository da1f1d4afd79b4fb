/*
 * Two empty classes: a response and its nested list type.
 */
package com.lannoren.appmakerstorenative.gadgets.twitter.realm;

public class TwitterResponse {

    public static class TwitterResponseList {
    }
}
