// Small working stand-in for the unavailable com.bluejamesbond.text library, written for this
// app's callers, with only the members they call.
package com.bluejamesbond.text.style;

public enum TextAlignment {
    LEFT,
    JUSTIFIED
}
