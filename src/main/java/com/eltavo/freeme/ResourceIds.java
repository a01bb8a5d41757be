/*
 * Holds a fixed array of four attribute resource ids inside a nested holder class.
 */
package com.eltavo.freeme;

public final class ResourceIds {
    public static final class AttrIds {
        public static final int[] attrIds = new int[] { 
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
    }
}
