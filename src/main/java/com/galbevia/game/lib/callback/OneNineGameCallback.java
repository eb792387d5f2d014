/*
 * Receives the outcome of a call: success with the answer text, failure, or cancel.
 */
package com.galbevia.game.lib.callback;

public interface OneNineGameCallback {
	void onOneNineGameSucess(String msg);

	void onOneNineGameFailure();

	void onOneNineGameCancel();
}
