// Stand-in for the AirBop push-notification client's Application base class, which is not
// served by any registry: a plain Application, so that AndromoApplication starts.
package com.calralix.ins;

import android.app.Application;

public class AirBopApplication extends Application {
}
