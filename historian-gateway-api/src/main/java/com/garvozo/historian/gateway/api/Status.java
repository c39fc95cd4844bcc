/*
 * Three availability values: unavailable, available, or not supported.
 */
package com.garvozo.historian.gateway.api;

public enum Status {
    UNAVAILABLE,
    AVAILABLE,
    NOT_SUPPORTED
}
