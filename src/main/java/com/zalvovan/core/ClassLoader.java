/*
 * Creates and wires up the plugins listed in the app's res/xml/nmplugin.xml. Each recognised
 * element names a class in a className attribute. That class is loaded by name and its static
 * getInstance() is called. The result is checked against the interface for that element kind, then
 * registered with the matching manager, and with ActivityManager and SessionImpl when it needs
 * lifecycle or session callbacks. loadPlugin first registers the built-in plugins and then reads
 * the XML, while loadOnlyPluginClass reads only the XML. After one successful parse the XML is
 * never read again.
 */
package com.zalvovan.core;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.log.RequiredLog;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.ILogEvent;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.plugin.PluginCallback;
import com.zalvovan.push.impl.PushImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;

public class ClassLoader {
    private static final String logTag = ClassLoader.class.getName();
    /**
     * Set only when the whole document parses without an exception. A missing file or a failed
     * parse leaves it false, so a later call reads the XML again.
     */
    private boolean loaded = false;
    private static class ClassLoaderHolder {
        static final ClassLoader instance = new ClassLoader();
    }

    /**
     * Holder class that creates the singleton on the first getInstance call.
     */
    private static class DefaultInstanceHolder {
        static final ClassLoader instance = new ClassLoader();
    }

    public static ClassLoader getInstance() {
        return DefaultInstanceHolder.instance;
    }

    /**
     * PushImpl and RequiredLog get lifecycle and session callbacks. AppEventManager handles deep
     * links for the host app.event.manager, and TCPSessionManager is registered as a TCP session
     * with itself.
     */
    private void registerBuiltinPlugins() {
        registerRequest(PushImpl.getInstance());
        registerRequest(RequiredLog.getInstance());
        registerDeepLink("app.event.manager", AppEventManager.getInstance());
        registerTcpSession(TCPSessionManager.getInstance());
        // The manager connects the TCP session once the player has signed in.
        SessionImpl.getInstance().addCallback(TCPSessionManager.getInstance());
    }

    private ClassLoader() {
    }

    /**
     * Synchronized so two callers cannot parse at the same time; the second one waits, then sees
     * loaded and returns. A missing resource only logs, and loaded stays false.
     */
    private synchronized void loadPluginXml(Context context) {
        if (loaded) {
            return;
        }

        int id = context.getResources().getIdentifier("nmplugin", "xml",
                context.getPackageName());

        if (id == 0) {
            Log.e(logTag, "res/xml/nmplugin.xml file is not found.");
            return;
        }

        XmlPullParser parser = context.getResources().getXml(id);
        parsePluginXml(parser);
    }

    /**
     * Attribute names are matched case-insensitively, and a repeated className keeps the last
     * value. IChannel is passed to addCallback, so every channel also gets lifecycle events.
     */
    private void parseChannel(XmlPullParser parser) {
        String className = null;
        int count = parser.getAttributeCount();
        for (int i=0; i<count; i++) {
            String attributeName = parser.getAttributeName(i);
            if (attributeName.equalsIgnoreCase("className")) {
                className = parser.getAttributeValue(i);
            }
        }

        Object object = createInstance(className);
        if (object == null) {
            Log.e(logTag, "Create Channel Object failure: object is null");
            return;
        }

        if (object instanceof IChannel == false) {
            Log.e(logTag, "Create Channel Object failure: object is not IChannel");
            return;
        }

        registerChannel((IChannel) object);
    }

    private void registerChannel(IChannel channel) {
        ActivityManager.getInstance().addCallback(channel);
        ChannelManager.getInstance().registerChannel(channel);
    }

    /**
     * Transfers go only to TransferManager and get no lifecycle or session callbacks.
     */
    private void parseTransfer(XmlPullParser parser) {
        String className = null;

        int count = parser.getAttributeCount();
        for (int i=0; i<count; i++) {
            String attributeName = parser.getAttributeName(i);

            if (attributeName.equalsIgnoreCase("className")) {
                className = parser.getAttributeValue(i);
            }
        }

        Object object = createInstance(className);
        if (object == null) {
            Log.e(logTag, "Create Request Object failure: object is null");
            return;
        }

        if ((object instanceof ITransfer) == false) {
            Log.e(logTag, "Create Request Object failure: object is not ITransfer");
            return;
        }

        registerTransfer((ITransfer) object);
    }

    private void registerTransfer(ITransfer transfer) {
        TransferManager.getInstance().addTransfer(transfer);
    }
    
    /**
     * Unlike the other element kinds, the object is also cast to ApplicationCallback and
     * SessionCallback without a check. The class must implement both, because a failed cast is
     * caught only by parsePluginXml and ends the parse, which skips all later elements.
     */
    private void parseTcpSession(XmlPullParser parser) {
    	String className = null;
        
        int count = parser.getAttributeCount();
        for (int i=0; i<count; i++) {
            String attributeName = parser.getAttributeName(i);
            
            if (attributeName.equalsIgnoreCase("className")) {
                className = parser.getAttributeValue(i);
            } 
        }

        Object object = createInstance(className);
        if (object == null) {
            Log.e(logTag, "Create Request Object failure: object is null");
            return;
        }

        if ((object instanceof ITCPSession) == false) {
            Log.e(logTag, "Create Request Object failure: object is not ITCPSession");
            return;
        }

        registerTcpSession((ITCPSession) object);
        
        ActivityManager.getInstance().addCallback((ApplicationCallback) object);
        SessionImpl.getInstance().addCallback((SessionCallback) object);
    }

    private void registerTcpSession(ITCPSession itcpSession) {
        TCPSessionManager.getInstance().addSession(itcpSession);
    }

    /**
     * PluginCallback objects are handed to both ActivityManager and SessionImpl, so one
     * PluginCallback serves as both callback kinds.
     */
    private void parseRequest(XmlPullParser parser) {
        String className = null;
        
        int count = parser.getAttributeCount();
        for (int i=0; i<count; i++) {
            String attributeName = parser.getAttributeName(i);
            
            if (attributeName.equalsIgnoreCase("className")) {
                className = parser.getAttributeValue(i);
            } 
        }

        Object object = createInstance(className);
        if (object == null) {
            Log.e(logTag, "Create Request Object failure: object is null");
            return;
        }

        if ((object instanceof PluginCallback) == false) {
            Log.e(logTag, "Create Request Object failure: object is not IRequest");
            return;
        }

        registerRequest((PluginCallback) object);
    }

    private void registerRequest(PluginCallback pluginCallback) {
        ActivityManager.getInstance().addCallback(pluginCallback);
        SessionImpl.getInstance().addCallback(pluginCallback);
    }

    /**
     * Needs both className and location. The location check comes after instantiation, so
     * getInstance has already run even when the entry is rejected.
     */
    private void parseUIView(XmlPullParser parser) {
        String className = null;
        String location = null;
        
        int count = parser.getAttributeCount();
        for (int i=0; i<count; i++) {
            String attributeName = parser.getAttributeName(i);
            
            if (attributeName.equalsIgnoreCase("className")) {
                className = parser.getAttributeValue(i);
            } else if (attributeName.equalsIgnoreCase("location")) {
                location = parser.getAttributeValue(i);
            }
        }

        Object object = createInstance(className);
        if (object == null) {
            Log.e(logTag, "Create UIView Object failure: object is null");
            return;
        }

        if ((object instanceof IUIView) == false) {
            Log.e(logTag, "Create UIView Object failure: object is not IUIView");
            return;
        }

        if (location == null) {
            Log.e(logTag, "Location is null");
            return;
        }
        
        // "zone.page"; a missing part takes the value of the other
        int firstPos = location.indexOf(".");
        int zone;
        int page;
        
        // With no dot, one number sets both parts: "7" gives zone 7 and page 7.
        if ( -1 == firstPos ) {
            page = Integer.parseInt(location);
            zone = page;
        } else {
            // The zone is the text before the first dot, and the page is the text after the last
            // dot. "3.5" gives 3 and 5; "3." gives 3 and 3; ".4" gives 4 and 4; "1.2.3" gives 1
            // and 3, and the middle part is ignored. Text that is not a number throws
            // NumberFormatException, which ends the whole parse.
            int secondPos = location.lastIndexOf(".");
            zone = Integer.parseInt(firstPos > 0 ? location.substring(0, firstPos) : location.substring(secondPos + 1));
            page = zone;
            if ( secondPos + 1 < location.length() ) {
                page = Integer.parseInt(location.substring(secondPos + 1));
            }
        }
        
        registerUIView(zone, page, (IUIView) object);
    }

    /**
     * The location is set on the view before any manager can see it.
     */
    private void registerUIView(int zone, int page, IUIView uiView) {
        uiView.setLocation(zone, page);
        
        ActivityManager.getInstance().addCallback(uiView);
        SessionImpl.getInstance().addCallback(uiView);
        UIViewManager.getInstance().registerView(zone, page, uiView);
    }

    /**
     * Log events are registered only with LogImpl.
     */
    private void parseLogEvent(XmlPullParser parser) {
        String className = null;
        
        int count = parser.getAttributeCount();
        for (int i=0; i<count; i++) {
            String attributeName = parser.getAttributeName(i);
            
            if (attributeName.equalsIgnoreCase("className")) {
                className = parser.getAttributeValue(i);
            }
        }

        Object object = createInstance(className);
        if (object == null) {
            Log.e(logTag, "Create LogEvent Object failure: object is null");
            return;
        }

        if ((object instanceof ILogEvent) == false) {
            Log.e(logTag, "Create LogEvent Object failure: object is not ILogEvent");
            return;
        }

        registerLogEvent((ILogEvent) object);
    }

    private void registerLogEvent(ILogEvent logEvent) {
        LogImpl.getInstance().addLogEvent(logEvent);
    }

    /**
     * Needs both className and host; DeepLinkDispatcher routes intents from
     * ActivityManager.onNewIntent by this host.
     */
    private void parseDeepLink(XmlPullParser parser) {
        String className = null;
        String host = null;

        int count = parser.getAttributeCount();
        for (int i=0; i<count; i++) {
            String attributeName = parser.getAttributeName(i);
            if (attributeName.equalsIgnoreCase("className")) {
                className = parser.getAttributeValue(i);
            } else if (attributeName.equalsIgnoreCase("host")) {
                host = parser.getAttributeValue(i);
            }
        }

        Object object = createInstance(className);
        if (object == null) {
            Log.e(logTag, "Create DeepLink Object failure: object is null");
            return;
        }

        if ((object instanceof IDeepLink) == false) {
            Log.e(logTag, "Create DeepLink Object failure: object is not IDeepLink");
            return;
        }

        if (host == null) {
            Log.e(logTag, "Host is null");
            return;
        }

        registerDeepLink(host, (IDeepLink) object);
    }

    private void registerDeepLink(String host, IDeepLink deepLink) {
        DeepLinkDispatcher.getInstance().registerDeepLink(host, deepLink);
    }

    /**
     * Every plugin class must declare its own static, no-argument getInstance, because
     * getDeclaredMethod does not search superclasses. The four reflection failures are printed and
     * give null, which the callers log as "object is null". A non-static getInstance called with a
     * null receiver throws NullPointerException, which is not caught here.
     */
    private Object createInstance(String className) {
        if (className == null) {
            Log.w(logTag, "className is null");
            return null;
        }

        try {
            Class<?> clazz = Class.forName(className);
            Method method = clazz.getDeclaredMethod("getInstance");
            return method.invoke(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Element names are matched case-sensitively, unlike attribute names, and unknown elements are
     * skipped. Any exception stops the loop: elements already handled stay registered and loaded
     * stays false.
     */
    private void parsePluginXml(XmlPullParser parser) {
        try{
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String elementName = parser.getName();
                    switch(elementName) {
                        case "Channel":
                            parseChannel(parser);
                        	break;
                        case "Transfer":
                            parseTransfer(parser);
                        	break;
                        case "TCPSession":
                            parseTcpSession(parser);
                        	break;
                        case "Request":
                            parseRequest(parser);
                        	break;
                        case "UIView":
                            parseUIView(parser);
                        	break;
                        case "LogEvent":
                            parseLogEvent(parser);
                        	break;
                        case "DeepLink":
                            parseDeepLink(parser);
                        	break;
                        default:
                            break;
                    }
                }
                eventType = parser.next();
            }
            
            loaded = true;
        }catch(Exception e){
            Log.w(logTag, "nmplugin.xml file parsing fail.");
            e.printStackTrace();
        }
    }
    
    /**
     * Reads only nmplugin.xml and skips the built-in registrations.
     */
    public void loadOnlyPluginClass(Context context) {
    	loadPluginXml(context);
    }

    /**
     * Built-in plugins are registered on every call, before the XML is read, which happens only
     * once.
     */
    public void loadPlugin(Context context) {
        registerBuiltinPlugins();
        loadPluginXml(context);
    }
}
