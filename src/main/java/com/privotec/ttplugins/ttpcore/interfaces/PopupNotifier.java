/*
 * Takes a PAUSE or RESUME request from a named requester; no implementation is given.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface PopupNotifier {
    enum Action {
        PAUSE,
        RESUME
    }

    void requestPopupAction(Action action, String requester);
}
