package com.lannoren.appmakerstorenative.data.gadget_item;

import io.realm.RealmObject;

public class RealmTakeAwayItem extends RealmObject {

    public static class TakeAwayGadgetItemWrapper {
    }
}
