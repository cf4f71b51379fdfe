/**
 * All the tests draw for real (the start command saves a picture of the first screen), and so
 * share one Robolectric sandbox, and with it one stand-in server.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.teldatec;

import org.robolectric.annotation.GraphicsMode;
