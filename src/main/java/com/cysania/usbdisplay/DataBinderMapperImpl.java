/*
 * Subclass of EdidParser whose static initializer maps the monitor_icon layout to 1 in a
 * SparseIntArray that is not kept in any field.
 */
package com.cysania.usbdisplay;

import android.util.SparseIntArray;

import com.cysania.usbdisplay.SM77X.R;

import unnamed.EdidParser;

public class DataBinderMapperImpl extends EdidParser {
    static {
        new SparseIntArray(1).put(R.layout.monitor_icon, 1);
    }
}
