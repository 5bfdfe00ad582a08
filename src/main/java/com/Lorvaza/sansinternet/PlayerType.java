package com.Lorvaza.sansinternet;

/** How the playback service plays a list. STREAM is first, so the PLAYER_TYPE extra 0 means it. */
public enum PlayerType
{
    STREAM
}
