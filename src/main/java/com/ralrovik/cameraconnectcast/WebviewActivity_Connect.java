/*
 * Inherits all of WebviewActivity's behaviour unchanged, as a separate activity class.
 */
package com.ralrovik.cameraconnectcast;

public class WebviewActivity_Connect extends WebviewActivity
{
}
