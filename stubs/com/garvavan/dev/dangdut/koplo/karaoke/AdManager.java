package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * Stand-in for the ad service, which can't be had here. It shows no ads.
 */
final class AdManager
{
    private AdManager()
    {
    }

    static void initialize()
    {
    }
}
