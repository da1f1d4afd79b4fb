package com.lannoren.appmakerstorenative.data.gadget_item;

import io.realm.RealmObject;

public class RealmEventsItem extends RealmObject {
}
