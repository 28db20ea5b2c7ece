/*
 * Receives dialog events, and every method is a no-op by default, so each flow overrides only the
 * events it handles.
 */
package com.landenex.android.agreement;

public interface landenexAgreementDialogCallback {
    default void onInit(landenexAgreementDialog agreementDialog,boolean agreementConfirmed){}
    default void onInitFailed(landenexAgreementDialog agreementDialog,String msg){}
    default void onClose(final landenexAgreementDialog dlg){}
    default void onAgree(final landenexAgreementDialog dlg){}
    default  void onDisagree(final landenexAgreementDialog dlg){}
}
