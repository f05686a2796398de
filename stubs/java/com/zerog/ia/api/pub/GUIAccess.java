// Stand-in for the installer's access to its wizard window.
package com.zerog.ia.api.pub;

import java.awt.Frame;

public interface GUIAccess {
    Frame getFrame();
    void setNextButtonEnabled(boolean enabled);
    void setPreviousButtonEnabled(boolean enabled);
}
