package com.Lorvaza.sansinternet;

/**
 * A live stream's status, read from its server's Shoutcast-v1 status line
 * "current,status,peak,max,unique,bitrate,songtitle".
 */
final class StreamMetadata
{
    private static final StreamMetadata EMPTY = new StreamMetadata("0,0,0,0,0,0,");

    /** Non-zero when the stream is online. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    /** Reads a status line; throws a RuntimeException when the line is not one. */
    StreamMetadata(String statusLine)
    {
        // The title may hold commas, so it is the rest of the line after the sixth.
        String[] field = statusLine.trim().split(",", 7);
        currentListeners = Integer.parseInt(field[0]);
        status = Integer.parseInt(field[1]);
        peakListeners = Integer.parseInt(field[2]);
        maxListeners = Integer.parseInt(field[3]);
        uniqueListeners = Integer.parseInt(field[4]);
        bitrate = Integer.parseInt(field[5]);
        songTitle = field[6];
    }

    /** "No status": the screens compare with this instance by reference. */
    static StreamMetadata empty()
    {
        return EMPTY;
    }

    /** The title being streamed, "" when there is none. */
    String getSongTitle()
    {
        return songTitle;
    }
}
