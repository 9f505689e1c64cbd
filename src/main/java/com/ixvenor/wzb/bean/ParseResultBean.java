/*
 * Declares ParseResultBean, a class with no fields or methods.
 */
package com.ixvenor.wzb.bean;

public class ParseResultBean {
}
