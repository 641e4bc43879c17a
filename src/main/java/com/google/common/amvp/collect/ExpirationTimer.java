/*
 * Holds one shared daemon Timer whose thread does not keep the JVM alive.
 */
package com.google.common.amvp.collect;

import java.util.Timer;

class ExpirationTimer {

    static Timer instance = new Timer(true);

}
