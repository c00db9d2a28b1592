package com.draveto.adana;

// Simple event data class to represent an event on a particular day.
public class DailyEvent {

    // Event title and description
    public String title;
    /**
     * In the calendar, title is filled from "konu" and desc from "aciklama".
     */
    public String desc;

}
