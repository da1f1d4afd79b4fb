package com.lannoren.appmakerstorenative.gadgets.stamp;

public class StampResponse {

    public static class StampCreate {
    }
}
