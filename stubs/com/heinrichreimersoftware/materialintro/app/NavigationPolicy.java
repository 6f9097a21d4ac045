// Small replacement for material-intro (com.heinrichreimersoftware.materialintro), not the real library:
// decides whether the intro's back/next buttons may leave a slide.
package com.heinrichreimersoftware.materialintro.app;

public interface NavigationPolicy {
    boolean canGoForward(int position);

    boolean canGoBackward(int position);
}
