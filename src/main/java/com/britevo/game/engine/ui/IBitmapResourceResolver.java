package com.britevo.game.engine.ui;

/**
 * Bitmap resource resolution acts as a factory for creating bitmap
 * assets for the renderer. It is required because of the hardware
 * accelerated rendering pipeline. In order to support a better decoupling
 * of engine/game biz logic we allow game itiles etc. to request asset as
 * opposed to creating them. The factory is then responsible for ensuring
 * sensible caching/memory management.
 */
public interface IBitmapResourceResolver
{
    /**
     * Takes a bitmap reference id and returns a shared reference, so callers request the asset
     * instead of creating it.
     */
    public BitmapReference resolveBitmapReference(int bitmapReference);
}
