package com.lannoren.appmakerstorenative.data.gadget_item;

import io.realm.RealmObject;

public class RealmInformationItem extends RealmObject {
}
