package com.lannoren.appmakerstorenative.data.network;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Reads the end user as the backend sends it, with its "birthdate" ("yyyy-MM-dd") made into
 * epoch milliseconds.
 */
public class RealmUserDeserializer implements JsonDeserializer<RealmUser> {

    /** The format of birthdates, as sent and as shown. */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * A plain Gson, not the context: the context would hand RealmUser back to this deserializer
     * and loop.
     */
    private static final Gson GSON = new Gson();

    @Override
    public RealmUser deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        RealmUser user = GSON.fromJson(json, RealmUser.class);
        // Only an object can hold a birthdate; a missing or JSON null one leaves birth unset.
        JsonElement birthdate = json.isJsonObject() ? json.getAsJsonObject().get("birthdate") : null;
        if (user != null && birthdate != null && !birthdate.isJsonNull()) {
            try {
                // SimpleDateFormat is not thread-safe and DATE_FORMAT is shared, so every use of
                // it locks on it.
                synchronized (DATE_FORMAT) {
                    user.setBirth(DATE_FORMAT.parse(birthdate.getAsString()).getTime());
                }
            } catch (ParseException ignored) {
                // An unreadable date counts as none.
            }
        }
        return user;
    }
}
