/*
 * Exposes elements that the native renderer draws as virtual views that Android accessibility
 * services can explore, focus and click, through ExploreByTouchHelper. Native code creates
 * OsirisAccessibilityInfo entries with CreateAccessibilityInfo, keeps each label and frame current
 * through the Update methods, and removes entries with RemoveAccessiblityInfoObj. The helper
 * callbacks read that shared list under this object's lock. Touch hits are resolved by a native
 * lookup, and its result is cached in m_LastHoveredChild for the id searches that follow. Whether
 * the host view draws follows whether spoken feedback with touch exploration is on.
 */
package com.ea.ironmonkey;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import java.util.ArrayList;
import java.util.List;

public class AccessibilityWrapper extends ExploreByTouchHelper {
    private final View m_View;
    /**
     * Every element created and not yet removed. Each read or change holds this object's monitor,
     * which is the same one the synchronized CreateAccessibilityInfo locks.
     */
    private final List<OsirisAccessibilityInfo> m_Nodes;
    private final AccessibilityManager m_AccessibilityManager;
    /**
     * The element last returned by the native hit test, or null. FindInfoByID checks it first, and
     * it is cleared when that element is removed.
     */
    protected OsirisAccessibilityInfo m_LastHoveredChild;
    private static final String TAG = "osiris-android";

    public AccessibilityWrapper(View host) {
        super(host);
        Log.v(TAG, "AccessibilityWrapper::AccessibilityWrapper");
        m_LastHoveredChild = null;
        m_Nodes = new ArrayList<>();
        m_View = host;
        m_AccessibilityManager = (AccessibilityManager) m_View.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The fields are set before the native hook and the status check run, because
        // IsVoiceOverActive reads m_AccessibilityManager.
        OnCreateAccessibilityWrapper();
        OnVoiceOverStatusChanged(IsVoiceOverActive());
    }

    public void OnVoiceOverStatusChanged(final boolean isEnabled) {
        // setWillNotDraw(true) lets the view skip its own drawing, so drawing is switched on only
        // while the feature is enabled. The change is posted to the UI thread because view state
        // belongs there.
        final boolean disableDrawingToMainView = !isEnabled;
        RunOnUiThread(new Runnable() {
           @Override
           public void run() {
             m_View.setWillNotDraw(disableDrawingToMainView);
           }
        });
    }

    public boolean IsVoiceOverActive() {
        // Both checks must hold, so an enabled service without touch exploration counts as
        // inactive.
        return m_AccessibilityManager.isEnabled() && m_AccessibilityManager.isTouchExplorationEnabled();
    }

    public boolean RemoveAccessiblityInfoObj(final OsirisAccessibilityInfo element) {
        boolean success = false;
        synchronized (AccessibilityWrapper.this) {
            success = m_Nodes.remove(element);
        }

        // Clearing the cache keeps FindInfoByID from returning an element that is no longer in the
        // list.
        if (element == m_LastHoveredChild) {
            m_LastHoveredChild = null;
        }

        // Check if the element being removed currently has accessibility focus.
        if (element.GetNodeID() == getAccessibilityFocusedVirtualViewId()) {
            // The id is read now, before the Runnable runs later on the UI thread.
            final int viewID = element.GetNodeID();
            RunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Tell the accessibility service that focus on the removed node has been cleared
                    AccessibilityWrapper.this.sendEventForVirtualView(viewID, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                }
            });
        }

        // This is false when the element was not in the list, although the cache and focus steps
        // above still run.
        return success;
    }

    public synchronized OsirisAccessibilityInfo CreateAccessibilityInfo() {
        Log.v(TAG, "AccessibilityWrapper::CreateAccessibilityInfo");
        OsirisAccessibilityInfo elem = new OsirisAccessibilityInfo(m_View);

        // The list grows in creation order, and FindInfoByID and getVisibleVirtualViews walk it in
        // that order.
        m_Nodes.add(elem);

        return elem;
    }

    public void UpdateContentDesc(OsirisAccessibilityInfo elem, String contentDesc){
        Log.v(TAG, "AccessibilityWrapper::UpdateContentDesc: " + contentDesc);
        elem.UpdateContentDesc(contentDesc);
    }

    public void UpdateFrame(OsirisAccessibilityInfo elem, int x, int y, int width, int height){
        elem.UpdateFrame(x,y,width,height);
    }

    protected OsirisAccessibilityInfo FindInfoByID(int virtualViewId) {

        // optimization: lots on these virtual view id searches are repetitive, so reuse the last hovered element
        if (m_LastHoveredChild != null && virtualViewId == m_LastHoveredChild.GetNodeID()) {
            return m_LastHoveredChild;
        }

        synchronized (AccessibilityWrapper.this) {
            // A linear search in which the first element with a matching id wins. When none
            // matches it returns null, and onPopulateNodeForVirtualView handles that with a
            // placeholder node.
            for (int i = 0, count = m_Nodes.size(); i < count; i++) {
                final OsirisAccessibilityInfo child = m_Nodes.get(i);
                if (child.GetNodeID() == virtualViewId) {
                    return child;
                }
            }
        }

        return null;
    }

    @Override
    protected int getVirtualViewAt(float x, float y) {
        // mapping visible elements that can be touched to integers.

        OsirisAccessibilityInfo elementToFocus = GetAccessibilityElementAt((int)x, (int)y);
        // The hit is cached so that a later populate call for the same id can skip the list
        // search.
        m_LastHoveredChild = elementToFocus;

        // This function doesn't care if the element is actually visible/hit testable or not.
        return  (elementToFocus != null ? elementToFocus.GetNodeID() : HOST_ID);
    }

    @Override
    protected void getVisibleVirtualViews(List<Integer> virtualViewIds) {
        synchronized (AccessibilityWrapper.this) {
            for (int i = 0, count = m_Nodes.size(); i < count; i++) {
                final OsirisAccessibilityInfo child = m_Nodes.get(i);
                // Every node is added regardless of its visibility.
                virtualViewIds.add(child.GetNodeID());
            }
        }
    }

    @Override
    protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
        boolean bHandled = false;
        // Only ACTION_CLICK is handled here, and any other action returns false.
        switch (action) {
            case AccessibilityNodeInfoCompat.ACTION_CLICK: {
                // Report the activation of the element as a click.
                sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_CLICKED);

                bHandled = true;
                break;
            }
        }

        return bHandled;
    }

    @Override
    protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
        final OsirisAccessibilityInfo child = FindInfoByID(virtualViewId);
        node.setPackageName(m_View.getContext().getPackageName());
        // Unknown ids are still reported, under a fixed class name, rather than failing.
        node.setClassName((child == null) ? "OsirisAccessibilityInfo" : child.getClass().getName());

        // Check our list of children for the node at the location that was received.
        if (child == null) {
            // ExploreByTouchHelper rejects a node that has neither text nor a content description,
            // or that lacks parent bounds, so each branch below sets a label and both bounds. For
            // example, an unknown id on a 1080 by 1920 view gets a node covering Rect(0, 0, 1080,
            // 1920).
            Log.v(TAG, "AccessibilityWrapper::onPopulateNodeForVirtualView: Couldn't find virtualViewId " + Integer.toString(virtualViewId));
            node.setText("Default label");
            Rect fsRect = new Rect(0, 0, m_View.getWidth(), m_View.getHeight());
            node.setBoundsInScreen(fsRect);
            node.setBoundsInParent(fsRect);
        } else {
            // Assign the render TouchElement label.
            String label = child.GetContentDesc();
            // The same frame serves as both the screen and the parent bounds, whichever branch
            // runs.
            Rect rect = child.GetFrame();
            if (label != null && label.isEmpty() == false) {
                node.setContentDescription(label);
                node.setBoundsInScreen(rect);
                node.setBoundsInParent(rect);
            } else {
                Log.v(TAG, "AccessibilityWrapper::onPopulateNodeForVirtualView: the label is empty for virtualViewId " + Integer.toString(virtualViewId));
                node.setText("Default label");
                node.setBoundsInScreen(rect);
                node.setBoundsInParent(rect);
            }
        }
    }

    // Edge callbacks

    private native void OnCreateAccessibilityWrapper();
    private native int GetRendererFrameID();
    /**
     * Native hit test used by getVirtualViewAt; null means no element is at that point.
     */
    private native OsirisAccessibilityInfo GetAccessibilityElementAt(int x, int y);

    protected final void RunOnUiThread(Runnable runnable) {
        // This depends on GameActivity.GetInstance() returning the running activity.
        GameActivity.GetInstance().runOnUiThread(runnable);
    }
}
