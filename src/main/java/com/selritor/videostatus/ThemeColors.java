/*
 * Holds a fixed array of six int ids as a public static field.
 */
package com.selritor.videostatus;

/**
 * Attribute resource ids.
 */
public final class ThemeColors
{
    public static final int[] resourceIds = { 2130903209, 2130903210, 2130903211, 2130903212, 2130903213, 2130903214 };

}
