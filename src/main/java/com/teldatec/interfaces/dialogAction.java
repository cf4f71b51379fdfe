/*
 * Declares a callback that hands one MailsModel to its implementer.
 */
package com.teldatec.interfaces;

import com.teldatec.util.MailsModel;

public interface dialogAction {
    void getDialogAction(MailsModel mail);
}
