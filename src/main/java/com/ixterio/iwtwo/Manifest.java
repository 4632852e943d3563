/*
 * Holds this app's C2D_MESSAGE permission name as a string constant.
 */
package com.ixterio.iwtwo;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="com.ixterio.iwtwo.permission.C2D_MESSAGE";
    }
}
