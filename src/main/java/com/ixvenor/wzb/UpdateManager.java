/*
 * Declares UpdateManager, a class with no fields or methods.
 */
package com.ixvenor.wzb;

public class UpdateManager {
}
