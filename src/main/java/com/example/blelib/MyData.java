/*
 * Receives notified characteristic bytes and connection-state changes from the engine.
 */
package com.example.blelib;

public interface MyData {
	void todo(byte[] value);
	void todoConnected();
	void todoDisconnected_failed();
	void todoDisconnected();
    void todoConnecting();

}
