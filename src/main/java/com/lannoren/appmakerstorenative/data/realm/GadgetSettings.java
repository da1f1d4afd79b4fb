package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmObject;

/**
 * The settings a gadget carries in its "settings" object.
 */
public class GadgetSettings extends RealmObject {
}
