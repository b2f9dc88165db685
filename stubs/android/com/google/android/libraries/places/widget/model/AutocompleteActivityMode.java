// Stand-in for the Places library's AutocompleteActivityMode (a Google service, not served here): the stand-in's search screen has one look.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN, OVERLAY
}
