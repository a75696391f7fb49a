/*
 * Stand-in for Nokia's full-screen canvas, which no package registry serves. It is a plain
 * MIDP Canvas that asks for the whole screen; only what the game calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, adding commands is not refused here.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
