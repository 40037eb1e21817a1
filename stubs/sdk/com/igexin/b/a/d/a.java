// Stand-in for an internal base class of the Getui push SDK (not served by any registry), extended by
// src/main/java/com/igexin/push/f/a/b.java. Empty on purpose: b defines its own methods.
package com.igexin.b.a.d;

public abstract class a {
    public a() {
    }
}
