/*
 * Adds nothing to WebviewActivity; a distinctly named activity with the same behaviour.
 */
package com.ralrovik.cameraconnectcast;

public class WebviewActivity_Purchase extends WebviewActivity
{
}
