package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

public class TakeAwayTabsGadgetItems extends RealmObject {
}
