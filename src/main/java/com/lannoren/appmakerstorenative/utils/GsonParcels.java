package com.lannoren.appmakerstorenative.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.lannoren.appmakerstorenative.data.realm.RealmLong;
import com.lannoren.appmakerstorenative.data.realm.RealmString;
import com.lannoren.appmakerstorenative.di.ApiComponent;

import java.lang.reflect.Array;

/**
 * Parcels a model as its JSON, read back with the models' Gson; the wrapped values of Realm lists
 * are written bare, as that Gson reads them.
 */
public final class GsonParcels {

    /**
     * Built from the models' Gson so names and adapters match on both sides; the two serializers
     * write a RealmLong or RealmString as its bare value, 5 rather than an object holding 5.
     */
    private static final Gson GSON = ApiComponent.GSON.newBuilder()
            .registerTypeAdapter(RealmLong.class, (JsonSerializer<RealmLong>) (src, type, context) -> new JsonPrimitive(src.getValue()))
            .registerTypeAdapter(RealmString.class, (JsonSerializer<RealmString>) (src, type, context) -> new JsonPrimitive(src.getValue()))
            .create();

    private GsonParcels() {
    }

    public static void write(Parcel dest, Object model) {
        // The whole model travels as one string; read must be given a class this JSON maps back
        // into.
        dest.writeString(GSON.toJson(model));
    }

    public static <T> T read(Parcel source, Class<T> clazz) {
        return GSON.fromJson(source.readString(), clazz);
    }

    /** A model parcelled as its JSON: the Parcelable half that is the same for every model. */
    public interface Model extends Parcelable {
        @Override
        default int describeContents() {
            return 0;
        }

        @Override
        default void writeToParcel(Parcel dest, int flags) {
            // Every field this Gson serializes travels, and the flags are not used.
            write(dest, this);
        }
    }

    /** The CREATOR of a Model class. */
    public static <T> Parcelable.Creator<T> creator(final Class<T> clazz) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                return read(source, clazz);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                // An array of the model class itself, as Parcelable.Creator requires.
                return (T[]) Array.newInstance(clazz, size);
            }
        };
    }
}
