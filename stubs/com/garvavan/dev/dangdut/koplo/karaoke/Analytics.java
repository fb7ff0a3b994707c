/*
 * The flag starts true; disable ignores its context.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.content.Context;

/**
 * Stand-in for the analytics service, which can't be had here. It sends nothing and only keeps
 * whether analytics is enabled.
 */
final class Analytics
{
    private static boolean enabled = true;

    private Analytics()
    {
    }

    static void enable()
    {
        enabled = true;
    }

    static void disable(Context context)
    {
        enabled = false;
    }

    static boolean isEnabled()
    {
        return enabled;
    }
}
