package com.lanmenix.test;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the real TabHost code run, so the tab indicators stand in the TabWidget as on a device. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
