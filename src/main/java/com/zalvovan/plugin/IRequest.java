package com.zalvovan.plugin;

/**
 * A "Request" plug-in of nmplugin.xml.
 */
public interface IRequest extends PluginCallback {
}
