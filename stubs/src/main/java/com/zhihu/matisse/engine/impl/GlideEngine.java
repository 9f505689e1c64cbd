/* Replacement for Matisse's Glide image engine (not served by a registry); the system picker draws its own thumbnails. */
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
