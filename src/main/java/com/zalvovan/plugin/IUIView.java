/*
 * UIView plug-in contract: setLocation fixes the code range, show opens a view at one location and
 * reports to the listener, and close dismisses it.
 */
package com.zalvovan.plugin;

import com.zalvovan.UIView;

/**
 * A UIView plug-in: it shows the views whose codes fall in the range it is registered for.
 */
public interface IUIView extends PluginCallback {
    /**
     * The range of view codes from nmplugin.xml ("zone.page"), both ends inclusive.
     */
    void setLocation(int zone, int page);

    void show(int location, UIView.UIViewListener listener);

    void close();
}
