package com.lannoren.appmakerstorenative.data.entity.program;

public class Participation {

    public static class ParticipationsList {
    }
}
