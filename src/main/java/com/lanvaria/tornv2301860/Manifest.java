package com.lanvaria.tornv2301860;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public final static class permission {
    /**
     * Permission name for C2D messages, scoped to this app's package.
     */
    public static final String C2D_MESSAGE="com.lanvaria.tornv2301860.permission.C2D_MESSAGE";
  }
}
