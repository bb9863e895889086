/*
 * Inherits LoginActivity unchanged; its logs carry this subclass's name as tag.
 */
package com.ralrovik.cameraconnectcast.aic;

public class LoginActivity_Connect extends LoginActivity
{
}
