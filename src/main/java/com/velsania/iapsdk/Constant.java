/*
 * Empty interface that declares no constants and no methods.
 */
package com.velsania.iapsdk;

public interface Constant {
}
