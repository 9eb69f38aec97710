/*
 * Holds one accessibility node's ID, its screen frame and its content description, each updated
 * through setters.
 */
package com.ea.ironmonkey;

import android.graphics.Rect;
import android.view.View;

public class OsirisAccessibilityInfo
{
    private static final String TAG = "osiris-android";

    /**
     * The initializer runs before the constructor body, so instances get IDs 0, 1, 2 and so on, in
     * creation order, from the shared static counter.
     */
    protected int m_NodeId = s_NodeCount ++;
    protected Rect m_Frame;
    protected String m_ContentDesc;
    protected static int s_NodeCount = 0;

    public int GetNodeID()
    {
        return m_NodeId;
    }

    public OsirisAccessibilityInfo(View view)
    {
        if (m_NodeId == -1)
        {
            m_NodeId = s_NodeCount++;
        }

        m_Frame = new Rect();
    }

    public void UpdateContentDesc(String newContentDesc)
    {
        m_ContentDesc = newContentDesc;
    }

    /**
     * Converts an origin and a size into edges: (10, 20, 100, 50) gives left 10, top 20, right 110
     * and bottom 70.
     */
    public void UpdateFrame(int x, int y, int width, int height)
    {
        // (left, top, right, bottom)

        m_Frame.set(x, y, (x+width), (y+height));
    }

    public String GetContentDesc() { return m_ContentDesc; }
    public Rect GetFrame() { return m_Frame; }
}
