package com.solverex.csgaccount;

/**
 * XMPP message settings.
 */
class XmppSettings {
    /**
     * Largest part, in characters, of a payload sent in one XMPP message.
     */
    static int partSize = 179000;
}
