package com.lannoren.appmakerstorenative.data.entity;

public class DeliveryLocation {

    public static class DeliveryLocationList {
    }
}
