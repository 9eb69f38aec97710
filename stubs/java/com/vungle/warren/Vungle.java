// Stand-in for the Vungle SDK's Vungle class: its consent states.
package com.vungle.warren;

public class Vungle {
    public enum Consent { OPTED_IN }
}
