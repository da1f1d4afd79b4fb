/*
 * Holds a participation's id and its program, which Gson fills from the JSON key program_data.
 */
package com.lannoren.appmakerstorenative.data.entity.program;

import com.google.gson.annotations.SerializedName;

/**
 * A user's participation in a program.
 */
public class Participation {

    public long id;
    @SerializedName("program_data")
    public Program programData;

    public static class ParticipationsList {
    }
}
