package com.Lorvaza.sansinternet;

/** A file's tags; a tag the file does not have is null. */
final class TrackInfo
{
    String artist;
    String album;
    String year;
}
