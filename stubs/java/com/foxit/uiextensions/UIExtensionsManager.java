/*
 * Stand-in for the PDF SDK's UI extensions manager (no registry serves the SDK): it has no tools or
 * modules to hand out, and passes the links that the viewer control finds under a tap to its link
 * listener while links are enabled.
 */
package com.foxit.uiextensions;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.foxit.sdk.PDFViewCtrl;
import com.foxit.sdk.pdf.annots.Link;

public class UIExtensionsManager {

    public interface ILinkEventListener {
        boolean onLinkTapped(LinkInfo info);
    }

    public static class LinkInfo {
        public Object link;
    }

    private ILinkEventListener linkEventListener;
    private boolean linksEnabled;

    public UIExtensionsManager(Context context, ViewGroup parent, PDFViewCtrl viewCtrl) {
    }

    /**
     * Always null here, whereas the SDK returns the registered tool handler of that type.
     */
    public ToolHandler getToolHandlerByType(String type) {
        return null;
    }

    public void unregisterToolHandler(ToolHandler toolHandler) {
    }

    /**
     * Always null here, whereas the SDK returns the loaded module of that name.
     */
    public Module getModuleByName(String name) {
        return null;
    }

    public void enableLinks(boolean enabled) {
        linksEnabled = enabled;
    }

    public void setAttachedActivity(Activity activity) {
    }

    public void setLinkEventListener(ILinkEventListener listener) {
        linkEventListener = listener;
    }

    public void setLinkHighlightColor(int color) {
    }

    /** Called by the viewer control for a tapped link; true when the listener handled it. */
    public boolean onLinkTapped(Link link) {
        if (!linksEnabled || linkEventListener == null) {
            return false;
        }
        LinkInfo info = new LinkInfo();
        info.link = link;
        return linkEventListener.onLinkTapped(info);
    }
}
