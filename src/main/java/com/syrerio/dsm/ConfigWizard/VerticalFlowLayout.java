/*
 * Stacks the visible components of a container top to bottom, each at its preferred height and the
 * container's full inner width, and sizes the container to fit that stack.
 */
package com.syrerio.dsm.ConfigWizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the components of a panel out top to bottom, each at its preferred height and stretched to
 * the panel's width.
 */
public class VerticalFlowLayout implements LayoutManager
{
    /**
     * No per-component state is kept; both sizing and layout read parent.getComponents() on each
     * call, so add and remove need no bookkeeping.
     */
    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    /**
     * Example: visible children of 100x20 and 150x30 with insets of 5 on every side give 150+10
     * wide and 20+30+10 high, that is 160x60.
     */
    public Dimension preferredLayoutSize(Container parent)
    {
        Insets insets = parent.getInsets();
        int width = 0;
        int height = insets.top + insets.bottom;
        for (Component c : parent.getComponents())
        {
            if (!c.isVisible())
                continue;
            Dimension d = c.getPreferredSize();
            width = Math.max(width, d.width);
            height += d.height;
        }
        return new Dimension(width + insets.left + insets.right, height);
    }

    /**
     * Minimum equals preferred, so the container never reports that it can hold the stack in less
     * room.
     */
    public Dimension minimumLayoutSize(Container parent)
    {
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent)
    {
        Insets insets = parent.getInsets();
        int width = parent.getWidth() - insets.left - insets.right;
        int y = insets.top;
        for (Component c : parent.getComponents())
        {
            // Hidden components are skipped here as in preferredLayoutSize, so the two methods
            // agree and a hidden component takes no space.
            if (!c.isVisible())
                continue;
            int height = c.getPreferredSize().height;
            c.setBounds(insets.left, y, width, height);
            y += height;
        }
    }
}
