package com.lannoren.appmakerstorenative.gadgets.forecast.model;

public class ForecastItem {
}
