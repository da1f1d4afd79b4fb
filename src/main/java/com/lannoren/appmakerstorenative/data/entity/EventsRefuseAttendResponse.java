package com.lannoren.appmakerstorenative.data.entity;

/**
 * The answer to a refused attendance; its arrival alone tells the screen to reload.
 */
public class EventsRefuseAttendResponse {
}
