/* Replacement for EasyNavigationBar's tab animations (library not served by a registry). */
package com.next.easynavigation.constant;

public enum Anim {
    ZoomIn
}
