/*
 * Holds one JSONData.Manager for the package, created on the first getManager call and returned on
 * every later call.
 */
package fr.zalteno.locatme.internal;

import fr.zalteno.locatme.jsondata.JSONData;

abstract class Configuration {
    static private JSONData.Manager sManager;

    static JSONData.Manager getManager() {
        if ( sManager == null ) {
            sManager = new JSONData.Manager();
        }

        return sManager;
    }
}
