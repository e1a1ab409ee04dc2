/*
 * Adds nothing to SmitPosController but fixed constructor arguments; the package-private
 * constructor limits creation to smit.app.lib.
 */
package smit.app.lib;

import android.content.Context;

/**
 * The SM40's Pos: the serial-port controller with Smit's defaults (customer id 3, auth type AUTO).
 * Smit loads it by name.
 */
class Sm40Pos extends SmitPosController {

    Sm40Pos(Context context) {
        super(context, SmitConstant.COMMUNICATION_MODE_SERIAL_PORT, 3, SmitConstant.SMIT_AUTH_TYPE_AUTO);
    }
}
