/*
 * Single callback with no arguments, run by permission checks when the permission is held.
 */
package com.galbevia.game.lib.callback;

public interface PermissionCallback {
	void onCallback();
}
