package com.lannoren.appmakerstorenative.data.gadget_item;

import io.realm.RealmObject;

public class RealmAparatItem extends RealmObject {

    public static class RealmAparatItemsWrapper {
    }
}
