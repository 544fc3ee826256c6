package com.lorlavio.tflow;

/** How the screens' audio is played. */
public enum PlayerType
{
    STREAM
}
