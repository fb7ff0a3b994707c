package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.Application;

/**
 * Stand-in for the push-notification service's application base class, which can't be had here.
 * It registers with no push server and adds nothing to {@link Application}.
 */
public class AirBopApplication extends Application
{
}
