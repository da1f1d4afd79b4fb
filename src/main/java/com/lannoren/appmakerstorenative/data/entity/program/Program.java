package com.lannoren.appmakerstorenative.data.entity.program;

import java.util.List;

/**
 * A program of a program gadget and its steps.
 */
public class Program {

    public long id;
    /**
     * Null, not empty, when the JSON has no "steps".
     */
    public List<Step> steps;

    /**
     * With no fields, Gson maps any JSON object to an empty instance.
     */
    public static class ProgramsList {
    }
}
