package com.lannoren.appmakerstorenative.data.entity.program;

public class Program {

    public static class ProgramsList {
    }
}
