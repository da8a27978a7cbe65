/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.dalrevik.mod_near_pie.utilities;

public class AdManager {
}
