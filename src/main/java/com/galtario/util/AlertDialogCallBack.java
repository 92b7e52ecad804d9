package com.galtario.util;

/**
 * Told which way the user closed a message shown by Util.showCallBackMessage.
 */
public interface AlertDialogCallBack {

	void onSubmit();

	void onCancel();
}
