package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

public class InfoRating extends RealmObject {
}
