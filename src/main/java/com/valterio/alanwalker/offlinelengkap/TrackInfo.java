/*
 * Plain mutable holder; fields left unset stay null, and year is text.
 */
package com.valterio.alanwalker.offlinelengkap;

/**
 * Artist, title, album and year of a track, as a track info lookup reports them.
 */
public class TrackInfo {
    public String artist;
    public String title;
    public String album;
    public String year;
}
