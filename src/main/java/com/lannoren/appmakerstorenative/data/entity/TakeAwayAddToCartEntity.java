package com.lannoren.appmakerstorenative.data.entity;

public class TakeAwayAddToCartEntity {
}
