package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

public class Country extends RealmObject {

    public static class CountryList {
    }
}
