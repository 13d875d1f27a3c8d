/*
 * Empty interface; it declares no methods, so implementing it only tags a type.
 */
package com.evdevel;

public interface Marker {
}
