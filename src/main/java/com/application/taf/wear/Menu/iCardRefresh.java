package com.application.taf.wear.Menu;

/**
 * A card of the Home screen that reloads what it shows when Home.Refresh() is called.
 */
public interface iCardRefresh {
    void Refresh();
}
